package standin.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

/**
 * A small HTTP/1.1 server on 127.0.0.1 for the storage stand-in (part of {@link StorageStandIn}).
 * It is used instead of com.sun.net.httpserver because that one capitalises response header names
 * ("X-oss-next-append-position"), while the Aliyun OSS SDK looks its x-oss-* headers up by their
 * lower-case names, as the real service sends them. Keep-alive, Content-Length and chunked request
 * bodies; with an SSLContext it serves https.
 */
class HttpPort {

    interface Handler {
        Response handle(Request request) throws IOException;
    }

    static class Request {
        String method;
        /** raw (still percent-encoded) path and query */
        String path;
        String query;
        /** header names in lower case */
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    static class Response {
        final int status;
        /** sent as given: lower-case names, as the real services send them */
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Response(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final ServerSocket serverSocket;
    private final Handler handler;

    HttpPort(int port, SSLContext ssl, Handler handler) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        this.serverSocket = ssl == null ? new ServerSocket(port, 50, loopback)
                : ssl.getServerSocketFactory().createServerSocket(port, 50, loopback);
        this.handler = handler;
        Thread acceptor = new Thread(this::accept, "storage-stand-in-" + port());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket), "storage-stand-in-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                Request request = read(in);
                if (request == null) {
                    return;
                }
                Response response;
                try {
                    response = handler.handle(request);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    response = new Response(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
                write(out, request, response);
                if ("close".equalsIgnoreCase(request.header("Connection"))) {
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, an idle timeout or a broken request: drop the connection
        }
    }

    private static Request read(InputStream in) throws IOException {
        String line = line(in);
        if (line == null || line.isEmpty()) {
            return null;
        }
        String[] parts = line.split(" ");
        Request request = new Request();
        request.method = parts[0];
        int question = parts[1].indexOf('?');
        request.path = question < 0 ? parts[1] : parts[1].substring(0, question);
        request.query = question < 0 ? null : parts[1].substring(question + 1);
        while (!(line = line(in)).isEmpty()) {
            int colon = line.indexOf(':');
            request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        // No interim "100 Continue" is ever written when a request carries "Expect: 100-continue",
        // unlike an HTTP/1.1 origin server. A client sending that header holds its body back until
        // its own wait runs out.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(request.header("Transfer-Encoding"))) {
            int size;
            while ((size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0) {
                body.write(in.readNBytes(size));
                line(in);
            }
            while (!line(in).isEmpty()) {
                // trailers
            }
        } else if (request.header("Content-Length") != null) {
            body.write(in.readNBytes(Integer.parseInt(request.header("Content-Length"))));
        }
        request.body = body.toByteArray();
        return request;
    }

    /** One CRLF-ended line (ISO-8859-1), or null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int end = line.length();
                return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
            }
            line.append((char) c);
        }
        if (line.length() == 0) {
            return null;
        }
        throw new IOException("truncated line");
    }

    private static void write(OutputStream out, Request request, Response response) throws IOException {
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(' ')
                .append(reason(response.status)).append("\r\n");
        Map<String, String> headers = new LinkedHashMap<>(response.headers);
        headers.putIfAbsent("date", date.format(new Date()));
        if (response.status != 204 && response.status != 304) {
            headers.putIfAbsent("content-length", String.valueOf(response.body == null ? 0 : response.body.length));
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (response.body != null && !request.method.equals("HEAD")) {
            out.write(response.body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 416: return "Range Not Satisfiable";
            default: return "Status";
        }
    }
}
