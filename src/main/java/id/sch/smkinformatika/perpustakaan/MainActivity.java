/*
 * Turns the phone into a remote barcode scanner for a library server. A pairing QR supplies a
 * server URL, a station code and a key, which are checked and then stored in private
 * SharedPreferences. Once all three are stored, the scan and test buttons are enabled. Each scan
 * opens the Google code scanner and posts the value as JSON, with the key in an X-API-KEY header.
 * Network calls run one at a time on a background thread, and readResponse must find a JSON reply
 * with success true before the status text is updated on the UI thread.
 */
package id.sch.smkinformatika.perpustakaan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Preference file holding the pairing; resetPairing clears every key in it, so anything else
     * stored here would be wiped too.
     */
    private static final String PREFS = "perpus_wireless_v3";
    /**
     * Marker that separates a pairing QR from an ordinary barcode; scanPairingQr requires it and
     * scanAndSend refuses it.
     */
    private static final String PAIR_PREFIX = "SMKI_PERPUS_PAIR|";
    private static final String KEY_API = "api_url";
    private static final String KEY_STATION = "station";
    private static final String KEY_SECRET = "api_key";

    /**
     * A single worker thread, so health checks and scan uploads run strictly in submission order
     * and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private GmsBarcodeScanner scanner;
    private TextView txtPairInfo;
    private TextView txtStatus;
    private Button btnTest;
    private Button btnScanMember;
    private Button btnScanBook;
    private Button btnScanReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        txtPairInfo = findViewById(R.id.txtPairInfo);
        txtStatus = findViewById(R.id.txtStatus);
        Button btnPair = findViewById(R.id.btnPair);
        btnTest = findViewById(R.id.btnTest);
        Button btnReset = findViewById(R.id.btnReset);
        btnScanMember = findViewById(R.id.btnScanMember);
        btnScanBook = findViewById(R.id.btnScanBook);
        btnScanReturn = findViewById(R.id.btnScanReturn);

        // Restricts detection to these five barcode formats and lets the scanner zoom in on small
        // or distant codes.
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                        Barcode.FORMAT_CODE_128,
                        Barcode.FORMAT_QR_CODE,
                        Barcode.FORMAT_EAN_13,
                        Barcode.FORMAT_EAN_8,
                        Barcode.FORMAT_CODE_39
                )
                .enableAutoZoom()
                .build();
        scanner = GmsBarcodeScanning.getClient(this, options);

        btnPair.setOnClickListener(v -> scanPairingQr());
        btnTest.setOnClickListener(v -> testConnection());
        btnReset.setOnClickListener(v -> resetPairing());
        btnScanMember.setOnClickListener(v -> scanAndSend("member", "kartu anggota / NIS"));
        btnScanBook.setOnClickListener(v -> scanAndSend("book", "buku peminjaman"));
        btnScanReturn.setOnClickListener(v -> scanAndSend("return", "pengembalian"));

        // Sets button enablement and the pairing banner from what is already stored, so an earlier
        // pairing carries over when the activity is created again.
        refreshPairState();
    }

    @Override
    protected void onDestroy() {
        // Drops queued requests and attempts to interrupt the running one before the activity goes
        // away.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void scanPairingQr() {
        status("Arahkan kamera ke QR Pairing pada halaman PHP komputer...");
        scanner.startScan()
                .addOnSuccessListener(barcode -> {
                    String raw = barcode.getRawValue();
                    // Either case returns early without touching any stored pairing.
                    if (raw == null || !raw.startsWith(PAIR_PREFIX)) {
                        status("QR yang discan bukan QR Pairing Perpustakaan.");
                        return;
                    }

                    try {
                        // Pairing QR layout: prefix|api url|station|secret, each part URL-encoded
                        String[] p = raw.split("\\|", -1);
                        if (p.length != 4) throw new Exception("Format pairing tidak lengkap.");
                        // Decoding runs after splitting, so an encoded %7C inside a part cannot
                        // add an extra split.
                        String api = URLDecoder.decode(p[1], StandardCharsets.UTF_8.name());
                        String station = URLDecoder.decode(p[2], StandardCharsets.UTF_8.name());
                        String secret = URLDecoder.decode(p[3], StandardCharsets.UTF_8.name());

                        if (!URLUtil.isHttpUrl(api) && !URLUtil.isHttpsUrl(api)) throw new Exception("Alamat server tidak valid.");
                        // The station must be 2 to 30 characters from uppercase letters, digits,
                        // underscore or hyphen: "ST-01" passes, while "st01" fails.
                        if (!station.matches("[A-Z0-9_-]{2,30}")) throw new Exception("Station Code tidak valid.");
                        if (secret.length() < 16) throw new Exception("Kunci pairing tidak valid.");

                        // Values are stored only after all three checks pass, so a bad QR leaves
                        // any earlier pairing intact.
                        prefs.edit()
                                .putString(KEY_API, api)
                                .putString(KEY_STATION, station)
                                .putString(KEY_SECRET, secret)
                                .apply();
                        refreshPairState();
                        status("PAIRING BERHASIL ✓\nStation: " + station + "\nSekarang APK siap menjadi scanner untuk PHP komputer.");
                        // Checks the new server right away; its result replaces the success
                        // message once the background call finishes.
                        testConnection();
                    } catch (Exception e) {
                        status("Pairing gagal: " + e.getMessage());
                    }
                })
                .addOnCanceledListener(() -> status("Pairing dibatalkan."))
                .addOnFailureListener(e -> status("Scanner pairing gagal: " + e.getMessage()));
    }

    private void resetPairing() {
        // clear() removes all three keys, so isPaired turns false and refreshPairState disables
        // the scan and test buttons.
        prefs.edit().clear().apply();
        refreshPairState();
        status("Pairing dihapus. Klik PAIR DENGAN KOMPUTER untuk menghubungkan kembali.");
    }

    private boolean isPaired() {
        // Missing keys default to an empty string, so a pairing with only some values stored
        // counts as unpaired.
        return !prefs.getString(KEY_API, "").isEmpty()
                && !prefs.getString(KEY_STATION, "").isEmpty()
                && !prefs.getString(KEY_SECRET, "").isEmpty();
    }

    private void refreshPairState() {
        boolean paired = isPaired();
        btnScanMember.setEnabled(paired);
        btnScanBook.setEnabled(paired);
        btnScanReturn.setEnabled(paired);
        btnTest.setEnabled(paired);
        if (paired) {
            String station = prefs.getString(KEY_STATION, "-");
            String api = prefs.getString(KEY_API, "");
            String host = api;
            // If the stored URL cannot be parsed, the whole stored string is shown in place of a
            // host.
            try { host = new URL(api).getHost(); } catch (Exception ignored) {}
            txtPairInfo.setText("TERHUBUNG ✓  Station " + station + "\nServer: " + host);
            txtPairInfo.setTextColor(0xFF137333);
        } else {
            txtPairInfo.setText("Belum terhubung ke komputer.");
            txtPairInfo.setTextColor(0xFFB42318);
        }
    }

    private void testConnection() {
        if (!isPaired()) { status("Belum pairing dengan komputer."); return; }
        // Values are read here on the UI thread and captured by the lambda, so the worker thread
        // never reads prefs.
        String api = prefs.getString(KEY_API, "");
        String key = prefs.getString(KEY_SECRET, "");
        String station = prefs.getString(KEY_STATION, "");
        status("Menguji server untuk Station " + station + "...");

        executor.execute(() -> {
            try {
                // The action parameter is joined with & when the URL already has a query,
                // otherwise with ?: api.php becomes api.php?action=health, and api.php?r=x becomes
                // api.php?r=x&action=health.
                HttpURLConnection conn = open(api + (api.contains("?") ? "&" : "?") + "action=health", "GET", key);
                JSONObject root = readResponse(conn);
                runOnUiThread(() -> status("KONEKSI OK ✓\n" + root.optString("message", "Server aktif.") + "\nStation: " + station));
            } catch (Exception e) {
                // Covers network errors as well as a reply without success true, whose text comes
                // from readResponse.
                runOnUiThread(() -> status("Koneksi gagal: " + e.getMessage()));
            }
        });
    }

    private void scanAndSend(String type, String label) {
        if (!isPaired()) { status("Belum pairing dengan komputer."); return; }
        status("Membuka scanner " + label + "...");
        scanner.startScan()
                .addOnSuccessListener(barcode -> {
                    String raw = barcode.getRawValue();
                    // Null and blank values are rejected; the value sent on is trimmed, so " 123 "
                    // goes out as "123".
                    if (raw == null || raw.trim().isEmpty()) {
                        status("Barcode terbaca tetapi nilainya kosong.");
                        return;
                    }
                    // A pairing QR scanned here is refused so that it is not pushed to the server
                    // as a scan.
                    if (raw.startsWith(PAIR_PREFIX)) {
                        status("Itu QR Pairing. Gunakan tombol PAIR DENGAN KOMPUTER untuk QR tersebut.");
                        return;
                    }
                    sendScan(type, raw.trim());
                })
                .addOnCanceledListener(() -> status("Scan dibatalkan."))
                .addOnFailureListener(e -> status("Scanner gagal: " + e.getMessage()));
    }

    /**
     * Only reached through scanAndSend, which has already checked that all three values are
     * stored.
     */
    private void sendScan(String type, String value) {
        String api = prefs.getString(KEY_API, "");
        String station = prefs.getString(KEY_STATION, "");
        String key = prefs.getString(KEY_SECRET, "");
        status("Terbaca: " + value + "\nMengirim ke PHP Station " + station + "...");

        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "remote_push");
                body.put("station", station);
                body.put("scan_type", type);
                body.put("scan_value", value);
                body.put("device_name", deviceName());

                HttpURLConnection conn = open(api, "POST", key);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // The fixed length is the UTF-8 byte count, not the character count, so values
                // with non-ASCII characters get a correct Content-Length.
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = conn.getOutputStream()) { os.write(bytes); }
                JSONObject root = readResponse(conn);
                // Any type other than member or book is labelled as a return.
                String mode = "member".equals(type) ? "ANGGOTA / NIS" : ("book".equals(type) ? "BUKU PEMINJAMAN" : "PENGEMBALIAN");
                String msg = "TERKIRIM KE PHP ✓\nStation: " + station + "\nMode: " + mode + "\nHasil: " + value + "\n\n" + root.optString("message", "Scan diterima server.");
                // The message is built first so the UI lambda captures a single final value.
                runOnUiThread(() -> status(msg));
            } catch (Exception e) {
                runOnUiThread(() -> status("Gagal mengirim scan: " + e.getMessage()));
            }
        });
    }

    /**
     * Only configures the request; the network exchange starts later at getOutputStream or
     * getResponseCode. Timeouts are in milliseconds: 12 s to connect and 15 s per read.
     */
    private HttpURLConnection open(String url, String method, String key) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(15000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("X-API-KEY", key);
        return conn;
    }

    private JSONObject readResponse(HttpURLConnection conn) throws Exception {
        int code = conn.getResponseCode();
        // 2xx and 3xx replies are read from the normal stream and all others from the error
        // stream, so a JSON error body from the server can still be parsed.
        InputStream stream = code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream();
        // getErrorStream can return null when the failed reply carries no body.
        if (stream == null) throw new Exception("Server tidak memberi respons. HTTP " + code);
        StringBuilder text = new StringBuilder();
        // readLine drops line breaks, so a body that spans several lines is joined into one
        // string, which still parses as JSON. The finally block disconnects even when reading
        // fails.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) text.append(line);
        } finally { conn.disconnect(); }
        JSONObject root;
        try { root = new JSONObject(text.toString()); }
        catch (Exception e) { throw new Exception("Respons server bukan JSON. HTTP " + code); }
        // A reply counts as success only with "success": true; otherwise the server's message, or
        // a fallback naming the HTTP code, becomes the exception text shown to the user.
        if (!root.optBoolean("success", false)) throw new Exception(root.optString("message", "Permintaan gagal. HTTP " + code));
        return root;
    }

    private String deviceName() {
        // Falls back to fixed words when a Build field is null, so the device name is never null.
        String manufacturer = Build.MANUFACTURER == null ? "Android" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "Device" : Build.MODEL;
        return manufacturer + " " + model;
    }

    /**
     * Touches a view, so it must run on the UI thread; background work reaches it only through
     * runOnUiThread.
     */
    private void status(String message) {
        txtStatus.setText(message);
    }
}
