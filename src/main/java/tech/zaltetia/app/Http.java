/*
 * Sends one JSON POST per call over a new TLS socket, checks the server's host name, writes a
 * hand-formed HTTP/1.1 request with Connection: close, and reads until the server closes the
 * stream. The bytes are split at the first blank line into headers and body; status, content type
 * and the chunked flag come from the headers, and dechunk rebuilds a chunked body.
 */
package tech.zaltetia.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Minimal HTTPS POST over raw TLS sockets. This sends a hand-built HTTP/1.1
 * request over an SSLSocket, handles chunked encoding, and returns the
 * status + body.
 */
public class Http {

    /**
     * A reply with no content-type header leaves contentType empty.
     */
    public static class Resp {
        public int code;
        public String contentType = "";
        public byte[] body = new byte[0];
    }

    public static Resp post(String urlStr, String json) throws IOException {
        URL url = new URL(urlStr);
        String host = url.getHost();
        // getPort() returns -1 when the URL names no port, so the HTTPS default 443 is used.
        int port = url.getPort() == -1 ? 443 : url.getPort();
        // getFile() keeps any query string, so the request line carries both path and query.
        String path = url.getFile();
        if (path == null || path.isEmpty()) path = "/";

        SSLSocket sock = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
        // Connecting times out after 20 seconds, and each later read after 75 seconds without
        // data.
        sock.connect(new InetSocketAddress(host, port), 20000);
        sock.setSoTimeout(75000);
        sock.startHandshake();
        // Raw SSL sockets do not check the certificate's host name on their own.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sock.getSession())) {
            sock.close();
            throw new IOException("hostname mismatch");
        }

        // Content-Length must count UTF-8 bytes, not characters, so it is taken from this array.
        byte[] body = json.getBytes("UTF-8");
        StringBuilder req = new StringBuilder();
        req.append("POST ").append(path).append(" HTTP/1.1\r\n")
           .append("Host: ").append(host).append("\r\n")
           .append("Content-Type: application/json; charset=utf-8\r\n")
           .append("Origin: https://app.assistant.example\r\n")
           .append("Accept: application/json, image/*\r\n")
           .append("Content-Length: ").append(body.length).append("\r\n")
           .append("Connection: close\r\n\r\n");
        OutputStream out = sock.getOutputStream();
        out.write(req.toString().getBytes("UTF-8"));
        out.write(body);
        out.flush();

        // Read everything until the server closes the connection.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = sock.getInputStream();
        byte[] tmp = new byte[8192];
        int n;
        while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
        sock.close();

        byte[] all = buf.toByteArray();
        // headerEnd is the index of the first CRLF CRLF, and the body starts 4 bytes after it.
        int headerEnd = find(all, "\r\n\r\n".getBytes("UTF-8"));
        if (headerEnd < 0) throw new IOException("bad response");
        String headerStr = new String(all, 0, headerEnd, "UTF-8");
        byte[] rawBody = new byte[all.length - headerEnd - 4];
        System.arraycopy(all, headerEnd + 4, rawBody, 0, rawBody.length);

        String[] lines = headerStr.split("\r\n");
        Resp resp = new Resp();
        // A status line such as "HTTP/1.1 200 OK" splits so that status[1] holds the code.
        String[] status = lines[0].split(" ");
        if (status.length < 2) throw new IOException("bad status line");
        resp.code = Integer.parseInt(status[1]);
        boolean chunked = false;
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c < 0) continue;
            // Header names are compared in lowercase because HTTP header names are
            // case-insensitive.
            String k = lines[i].substring(0, c).trim().toLowerCase(Locale.US);
            String v = lines[i].substring(c + 1).trim();
            if (k.equals("content-type")) resp.contentType = v;
            if (k.equals("transfer-encoding") && v.toLowerCase(Locale.US).contains("chunked")) chunked = true;
        }
        resp.body = chunked ? dechunk(rawBody) : rawBody;
        return resp;
    }

    /**
     * Plain byte search returning the first index where the whole needle matches, or -1.
     */
    private static int find(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /**
     * Example: "5" CRLF "hello" CRLF "0" CRLF CRLF reads size 5, copies hello, skips its CRLF,
     * then stops at the zero-size chunk; trailers after it are dropped.
     */
    private static byte[] dechunk(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < data.length) {
            // read hex size until CRLF
            int lineEnd = pos;
            while (lineEnd + 1 < data.length && !(data[lineEnd] == '\r' && data[lineEnd + 1] == '\n')) lineEnd++;
            // No CRLF left means an incomplete size line, so decoding stops with what was already
            // copied.
            if (lineEnd + 1 >= data.length) break;
            String sizeLine = new String(data, pos, lineEnd - pos, "UTF-8").trim();
            int semi = sizeLine.indexOf(';');
            // Chunk extensions after a semicolon are ignored.
            if (semi >= 0) sizeLine = sizeLine.substring(0, semi);
            int size;
            // A size line that is not hex ends decoding instead of throwing.
            try { size = Integer.parseInt(sizeLine.trim(), 16); } catch (NumberFormatException e) { break; }
            pos = lineEnd + 2;
            if (size == 0) break;
            // A chunk cut short by the connection is clipped to the remaining bytes rather than
            // failing.
            if (pos + size > data.length) size = data.length - pos;
            out.write(data, pos, size);
            pos += size + 2; // skip chunk data + CRLF
        }
        return out.toByteArray();
    }
}
