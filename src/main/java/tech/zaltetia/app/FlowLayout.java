/*
 * Places children left to right in rows, wrapping when the next child would pass the width, and
 * centers each row horizontally and each child vertically in its row. onMeasure and onLayout both
 * call rows(), so they split children into the same rows as long as the width matches.
 */
package tech.zaltetia.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Centered flow container: children fill a row until full, then wrap; each row
 *  is centered horizontally. */
public class FlowLayout extends ViewGroup {
    private final int hGap, vGap;
    public FlowLayout(Context c, int hGap, int vGap) { super(c); this.hGap = hGap; this.vGap = vGap; }

    /**
     * start is the first child's index, width includes the gaps between children, and height is
     * the tallest child.
     */
    private static class Row { int start, count, width, height; }

    private List<Row> rows(int maxW) {
        List<Row> out = new ArrayList<Row>();
        Row r = new Row();
        int w = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
            // Example with maxW 300, hGap 10 and widths 100, 120, 90: the running widths are 100
            // and 230, then 330 > 300 starts a second row holding the 90.
            int add = r.count == 0 ? cw : (w + hGap + cw);
            // A first child wider than maxW still gets a row of its own, because wrapping needs
            // count > 0.
            if (r.count > 0 && add > maxW) {           // wrap to a new row
                out.add(r); r = new Row(); r.start = i; r.count = 1;
                r.width = cw; r.height = ch; w = cw;
            } else { r.count++; r.width = (w = add); if (ch > r.height) r.height = ch; }
        }
        if (r.count > 0) out.add(r);
        return out;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // A zero width, as with an unspecified spec, falls back to 1080 so rows can still be
        // formed.
        if (w <= 0) w = 1080;
        int h = 0;                   // children get their own width, at most the whole line
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        List<Row> rows = rows(w);
        for (Row r : rows) h += r.height;
        // Two rows of heights 40 and 50 with vGap 8 give 98; the height spec is ignored.
        if (rows.size() > 1) h += vGap * (rows.size() - 1);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = 0, width = getWidth();
        for (Row row : rows(width)) {
            // In the example above the 230-wide row starts at x 35 and the second row at 105;
            // Math.max pins an over-wide row to the left edge.
            int x = Math.max(0, (width - row.width) / 2);
            for (int i = row.start; i < row.start + row.count; i++) {
                View c = getChildAt(i);
                int ch = c.getMeasuredHeight();
                // A 30-tall child in a 50-tall row is placed 10 below the row top.
                c.layout(x, y + (row.height - ch) / 2, x + c.getMeasuredWidth(), y + (row.height - ch) / 2 + ch);
                x += c.getMeasuredWidth() + hGap;
            }
            y += row.height + vGap;
        }
    }
}
