// Stand-in for the library's PHP page on the computer, which is not in this repository: a small
// working replacement on the JDK's HTTP server, written from what MainActivity sends and reads.
// Alone it runs as: PhpServer [port] [station] [secret], and prints its pairing QR code's text.
package php;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PhpServer {
    /** Each received scan as "STATION scan_type scan_value (device_name)". */
    public final List<String> scans = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final String station;
    private final String secret;

    public PhpServer(int port, String station, String secret) throws IOException {
        this.station = station;
        this.secret = secret;
        // Bound to the loopback address only; a backlog of 0 leaves the queue length to the system
        // default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // HttpServer matches contexts by path prefix, so any path under this one also reaches
        // handle.
        http.createContext("/perpustakaan/api.php", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        // Defaults are port 8080, station PERPUS01 and a random UUID as the secret.
        PhpServer server = new PhpServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "PERPUS01", args.length > 2 ? args[2] : UUID.randomUUID().toString());
        System.out.println("QR Pairing: " + server.pairingText());
    }

    public String pairingText() {
        // The port is read from the bound address, so a server made with port 0 reports the real
        // one.
        String api = "http://localhost:" + http.getAddress().getPort() + "/perpustakaan/api.php";
        // Each field is URL-encoded, so a "|" inside the secret becomes %7C and cannot add a part:
        // "rahasia|perpus|2026" is sent as "rahasia%7Cperpus%7C2026".
        return "SMKI_PERPUS_PAIR|" + URLEncoder.encode(api, UTF_8) + "|" + URLEncoder.encode(station, UTF_8)
                + "|" + URLEncoder.encode(secret, UTF_8);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String message;
        try {
            message = respond(ex);
        } catch (Refused e) {
            code = e.code;
            message = e.getMessage();
        } catch (Exception e) {
            code = 400;
            message = "Body bukan JSON yang valid.";
        }
        // success is true only for status 200, and quote() escapes the message; a wrong key gives
        // {"success":false,"message":"X-API-KEY salah."}.
        byte[] bytes = ("{\"success\":" + (code == 200) + ",\"message\":" + JSONObject.quote(message) + "}").getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private String respond(HttpExchange ex) throws Exception {
        // The key is checked before the method, so every request without the right key gets 401,
        // with a missing or empty key told apart from a wrong one.
        String key = ex.getRequestHeaders().getFirst("X-API-KEY");
        if (key == null || key.isEmpty()) throw new Refused(401, "X-API-KEY tidak dikirim.");
        if (!key.equals(secret)) throw new Refused(401, "X-API-KEY salah.");
        if ("GET".equals(ex.getRequestMethod())) {
            String query = ex.getRequestURI().getQuery();
            // action=health must be a whole query parameter: "action=health&x=1" passes,
            // "action=healthy" does not.
            if (query == null || !Arrays.asList(query.split("&")).contains("action=health")) throw new Refused(400, "Aksi tidak dikenal.");
            return "Server perpustakaan aktif untuk Station " + station + ".";
        }
        // Every method other than GET is read as a JSON body.
        JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        // optString gives "" for an absent key, so a missing field fails these checks instead of
        // throwing.
        if (!"remote_push".equals(body.optString("action"))) throw new Refused(400, "Aksi tidak dikenal.");
        if (!station.equals(body.optString("station"))) throw new Refused(403, "Station tidak cocok.");
        String type = body.optString("scan_type");
        if (!List.of("member", "book", "return").contains(type)) throw new Refused(422, "scan_type tidak valid.");
        // The value is trimmed before the empty check, so "  " is refused and stored values carry
        // no outer spaces.
        String value = body.optString("scan_value").trim();
        if (value.isEmpty()) throw new Refused(422, "scan_value kosong.");
        String device = body.optString("device_name");
        String line = station + " " + type + " " + value + " (" + device + ")";
        // The handler runs on the server's thread while tests read scans on theirs, which the
        // copy-on-write list allows.
        scans.add(line);
        System.out.println("SCAN " + line);
        return "Scan " + type + " '" + value + "' dari " + device + " diterima.";
    }

    private static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
