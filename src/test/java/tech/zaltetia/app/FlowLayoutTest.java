package tech.zaltetia.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    private static View box(final int w, final int h) {
        return new View(RuntimeEnvironment.getApplication()) {
            @Override protected void onMeasure(int ws, int hs) { setMeasuredDimension(w, h); }
        };
    }

    @Test
    public void wrapsWhenFullAndCentresEachRow() {
        FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication(), 10, 8);
        flow.addView(box(100, 40));
        flow.addView(box(120, 50));
        flow.addView(box(90, 30));
        flow.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(50 + 8 + 30, flow.getMeasuredHeight());
        flow.layout(0, 0, 300, flow.getMeasuredHeight());
        // first row 100 + 10 + 120 = 230 wide, from x 35; the 40-tall child centred in 50
        assertEquals(35, flow.getChildAt(0).getLeft());
        assertEquals(5, flow.getChildAt(0).getTop());
        assertEquals(145, flow.getChildAt(1).getLeft());
        // 90 would pass 300, so it starts a second row, centred at x 105
        assertEquals(105, flow.getChildAt(2).getLeft());
        assertEquals(58, flow.getChildAt(2).getTop());
    }
}
