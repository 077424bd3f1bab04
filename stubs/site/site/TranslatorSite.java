// Stand-in for the translator site that TranslateBing and SoundDownloaderBing talk to, which can't
// be had here: a small HTTP server on 127.0.0.1 that sets the session cookies, translates with
// Debian's apertium and speaks with espeak-ng and lame. Header names go out exactly as written,
// since the app looks its cookies up under "Set-Cookie". Translations go out gzipped when the
// request accepts gzip, as web servers do.
package site;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * Answers plain HTTP on a loopback port the system picks (url() gives it), where the real site is
 * reached over HTTPS at its public host, and reads only one request on each connection before
 * closing it. Translation covers only the language pairs installed for apertium, whose mode is
 * named from the three-letter codes of the from and to parameters. A missing pair, like any other
 * failure of a helper program, comes back as a 500 carrying the exception message instead of a
 * translation.
 */
public class TranslatorSite implements Closeable {
    static final String EMPTY_LINE = "-777-";

    private final ServerSocket server;

    public TranslatorSite() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "translator-site");
        thread.setDaemon(true);
        thread.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> handle(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = readLine(in).split(" ");
            int length = 0;
            boolean gzip = false;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                String header = line.toLowerCase(Locale.ROOT);
                if (header.startsWith("content-length:"))
                    length = Integer.parseInt(line.substring(15).trim());
                gzip |= header.startsWith("accept-encoding:") && header.contains("gzip");
            }
            byte[] body = in.readNBytes(length);
            URI uri = URI.create(request[1]);
            Map<String, String> query = query(uri.getRawQuery());
            OutputStream out = socket.getOutputStream();
            try {
                switch (uri.getPath()) {
                    case "/translator/":
                        respond(out, "200 OK", "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8),
                                "Set-Cookie: mtstkn=" + UUID.randomUUID() + "; path=/",
                                "Set-Cookie: MUID=" + UUID.randomUUID() + "; path=/",
                                "Set-Cookie: MUIDB=" + UUID.randomUUID() + "; path=/");
                        break;
                    case "/translator/api/Translate/TranslateArray":
                        byte[] json = translate(query.get("from"), query.get("to"), new String(body, StandardCharsets.UTF_8));
                        if (gzip)
                            respond(out, "200 OK", "application/json", gzip(json), "Content-Encoding: gzip");
                        else
                            respond(out, "200 OK", "application/json", json);
                        break;
                    case "/translator/api/language/Speak":
                        respond(out, "200 OK", "audio/mpeg", speak(query.get("locale"), query.get("text")));
                        break;
                    default:
                        respond(out, "404 Not Found", "text/plain", new byte[0]);
                }
            } catch (Exception e) {
                respond(out, "500 Internal Server Error", "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    /**
     * Translates each item's text with apertium; the empty-line placeholder comes back as it went.
     */
    static byte[] translate(String from, String to, String body) throws Exception {
        String mode = new Locale(from).getISO3Language() + "-" + new Locale(to).getISO3Language();
        JSONArray items = new JSONArray(body);
        JSONArray translated = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            String text = items.getJSONObject(i).getString("text");
            if (!text.equals(EMPTY_LINE))
                text = new String(run(text, "apertium", "-u", mode), StandardCharsets.UTF_8).trim();
            translated.put(new JSONObject().put("text", text));
        }
        return new JSONObject().put("items", translated).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * MP3 speech of the text in the locale's language.
     */
    static byte[] speak(String locale, String text) throws IOException {
        String voice = locale.split("-")[0].toLowerCase(Locale.ROOT);
        return run(text, "bash", "-c", "espeak-ng -v \"$0\" --stdout | lame --quiet - -", voice);
    }

    private static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(bytes);
        }
        return zipped.toByteArray();
    }

    private static byte[] run(String input, String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        byte[] output = process.getInputStream().readAllBytes();
        try {
            if (process.waitFor() != 0)
                throw new IOException(command[0] + " failed for " + String.join(" ", command));
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return output;
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, String... headers) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + "\r\n");
        for (String header : headers)
            head.append(header).append("\r\n");
        head.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length)
                .append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r')
                line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
