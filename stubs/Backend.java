/*
 * Stand-in for the app's backend, https://api.assistant.example, which cannot be had here: an
 * assistant model behind /v1/chat, /v1/code and /v1/image. A plain JDK HTTPS server on this
 * machine's loopback port 443 (stubs/hosts points the name here), answering each POST from what it
 * was sent: chat repeats the last user message with the number of messages received; a question
 * about a file answers with the file's sentence sharing the most words with it; code returns a
 * short page titled with the description, fenced with a line of prose; image renders the prompt
 * on a colour taken from it as a PNG. A body it cannot read gets 400.
 * Run: java -cp <android-all jar, for org.json> stubs/Backend.java <keystore.p12> <password>
 * (the tests and stubs/start run it with the keystore the build makes).
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {

    interface Answer { byte[] from(JSONObject request) throws Exception; }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve(server, "/v1/chat", Backend::chat);
        serve(server, "/v1/code", Backend::code);
        serve(server, "/v1/image", Backend::image);
        server.start();
        System.out.println("stand-in backend listening on port 443");
    }

    static void serve(HttpsServer server, String path, Answer answer) {
        server.createContext(path, x -> {
            byte[] body;
            int code = 200;
            try {
                body = answer.from(new JSONObject(
                        new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                code = 400;
                body = ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
            x.getResponseHeaders().set("Content-Type", path.endsWith("image") && code == 200
                    ? "image/png" : "application/json");
            x.sendResponseHeaders(code, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
    }

    static byte[] content(String text) throws Exception {
        return new JSONObject().put("content", text).toString().getBytes(StandardCharsets.UTF_8);
    }

    static String lastUser(JSONObject request) throws Exception {
        JSONArray messages = request.getJSONArray("messages");
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject m = messages.getJSONObject(i);
            if (m.getString("role").equals("user")) return m.getString("content");
        }
        throw new IllegalArgumentException("no user message");
    }

    static byte[] chat(JSONObject request) throws Exception {
        String said = lastUser(request);
        if (said.startsWith("{\"question\":")) return file(new JSONObject(said));
        int n = request.getJSONArray("messages").length();
        return content("You said \"" + said + "\". This chat has " + n + " message"
                + (n == 1 ? "" : "s") + " so far.");
    }

    /** The document's sentence sharing the most words (of four letters or more) with the question. */
    static byte[] file(JSONObject asked) throws Exception {
        JSONObject doc = asked.getJSONObject("current_document");
        Set<String> words = words(asked.getString("question"));
        String best = null;
        int most = 0;
        for (String sentence : doc.getString("text").split("(?<=[.!?])\\s+")) {
            Set<String> shared = words(sentence);
            shared.retainAll(words);
            if (shared.size() > most) { most = shared.size(); best = sentence.trim(); }
        }
        String name = doc.optString("filename", "the file");
        return content(best == null ? "The information is not in the supplied text of " + name + "."
                : "From " + name + ": " + best);
    }

    static Set<String> words(String text) {
        Set<String> out = new HashSet<>();
        for (String w : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) if (w.length() > 3) out.add(w);
        return out;
    }

    static byte[] code(JSONObject request) throws Exception {
        String asked = lastUser(request);
        if (asked.startsWith("Continue this HTML document")) return content("</body>\n</html>");
        int cut = asked.indexOf(" Keep the whole HTML document compact");
        String title = (cut >= 0 ? asked.substring(0, cut) : asked).replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return content("Here is your page:\n```html\n<!doctype html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>" + title + "</title></head>\n<body><h1>" + title + "</h1>\n<p>A page about "
                + title + ".</p></body>\n</html>\n```\nIt is one self-contained file.");
    }

    static byte[] image(JSONObject request) throws Exception {
        String prompt = request.getString("prompt");
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Arrays.hashCode(prompt.getBytes(StandardCharsets.UTF_8)) & 0x7F7F7F));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(prompt, 12, 134);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }
}
