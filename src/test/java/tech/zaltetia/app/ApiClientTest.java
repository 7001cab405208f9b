package tech.zaltetia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the backend calls, against a local TLS server standing where the backend is and
 * giving the queued replies (status and body, always sent chunked in two parts).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private static HttpsServer server;
    private static final Queue<Object[]> replies = new ConcurrentLinkedQueue<Object[]>();
    private static final AtomicInteger requests = new AtomicInteger();

    /** Started from the first test, once Robolectric has set up TLS, as the app's calls see it. */
    private static void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            requests.incrementAndGet();
            Object[] reply = replies.remove();
            byte[] body = ((String) reply[1]).getBytes("UTF-8");
            x.sendResponseHeaders((Integer) reply[0], 0);
            OutputStream out = x.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            out.write(body, body.length / 2, body.length - body.length / 2);
            x.close();
        });
        server.start();
    }

    @AfterClass public static void stop() { server.stop(0); }

    @Before public void reset() throws Exception {
        if (server == null) listen();
        replies.clear();
        requests.set(0);
    }

    private static void reply(int code, String body) { replies.add(new Object[] {code, body}); }

    private static String content(String text) throws Exception {
        return new JSONObject().put("content", text).toString();
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><body>" + body + "</body></html>";
    }

    @Test
    public void extractHtmlUnwrapsFencesAndKeepsCutDocuments() {
        assertEquals(page("hi"), ApiClient.extractHtml("Sure:\n```html\n" + page("hi") + "\n```\nDone."));
        assertNull(ApiClient.extractHtml("Sorry, I can only describe the page."));
        assertEquals("<html><body><p>cut", ApiClient.extractHtml("Here: <html><body><p>cut"));
    }

    @Test
    public void generateWebsiteRetriesOnceOnlyAfterATransientFailure() throws Exception {
        reply(502, "bad gateway");
        reply(200, content("```html\n" + page("A page long enough to count as one.") + "\n```"));
        assertEquals(page("A page long enough to count as one."), ApiClient.generateWebsite("a page"));
        assertEquals(2, requests.get());

        reply(500, "boom");
        assertEquals("HTTP 500: boom",
                assertThrows(IOException.class, () -> ApiClient.generateWebsite("a page")).getMessage());
        assertEquals(3, requests.get());
    }

    @Test
    public void generateWebsiteContinuesACutDocumentAndRefusesATinyOne() throws Exception {
        String cut = "<!doctype html><html><body><p>A document that stops before it closes";
        reply(200, content(cut));
        reply(200, content("</p></body></html>"));
        assertEquals(cut + "\n</p></body></html>", ApiClient.generateWebsite("a page"));

        reply(200, content("<html><body>hi</body></html>"));
        assertEquals("no html",
                assertThrows(IOException.class, () -> ApiClient.generateWebsite("a page")).getMessage());
    }

    @Test
    public void generateImageRefusesTinyAndNonImageBodies() {
        reply(200, "\u0089PNG short");
        assertEquals("bad image size",
                assertThrows(IOException.class, () -> ApiClient.generateImage("fox")).getMessage());
        reply(200, new String(new char[200]).replace('\0', 'x'));
        assertEquals("not an image",
                assertThrows(IOException.class, () -> ApiClient.generateImage("fox")).getMessage());
    }

    @Test
    public void askAboutFileChecksTheTextBeforeAnyRequestAndChatRefusesEmptyAnswers() throws Exception {
        assertEquals("no text", assertThrows(IOException.class,
                () -> ApiClient.askAboutFile("Why?", "a.txt", "  \n")).getMessage());
        String tooLong = new String(new char[2401]).replace('\0', 'x');
        assertEquals("file too long", assertThrows(IOException.class,
                () -> ApiClient.askAboutFile("Why?", "a.txt", tooLong)).getMessage());
        assertEquals(0, requests.get());

        reply(200, content("   "));
        assertEquals("Empty answer", assertThrows(IOException.class,
                () -> ApiClient.chat(new org.json.JSONArray(), "hindi")).getMessage());
    }

    @Test
    public void postReassemblesChunksAndRefusesAnotherHostName() throws Exception {
        reply(201, "hello, chunked world");
        Http.Resp r = Http.post("https://api.assistant.example/v1/chat", "{}");
        assertEquals(201, r.code);
        assertArrayEquals("hello, chunked world".getBytes("UTF-8"), r.body);

        reply(200, "{}");
        String otherName = "https://" + InetAddress.getLoopbackAddress().getHostAddress() + "/v1/chat";
        assertEquals("hostname mismatch",
                assertThrows(IOException.class, () -> Http.post(otherName, "{}")).getMessage());
    }
}
