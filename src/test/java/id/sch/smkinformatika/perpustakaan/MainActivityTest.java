/*
 * Drives MainActivity under Robolectric against a PhpServer on a free loopback port, covering
 * pairing, the connection test, reset and the three scan buttons. Each camera read is queued with
 * GmsBarcodeScanner.show before its button is pressed, and Phone.press clicks, then idles the main
 * looper until the status stops ending with "...", so the text read next is the app's settled
 * answer. Scans that went through are checked by what the server's scans list recorded, and
 * refused ones by that list staying empty.
 */
package id.sch.smkinformatika.perpustakaan;

import android.app.Activity;
import android.os.Build;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import php.PhpServer;

import static id.sch.smkinformatika.perpustakaan.Phone.press;
import static id.sch.smkinformatika.perpustakaan.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // The secret holds bars: the pairing text carries them as %7C, which must not add a part.
    private static final String SECRET = "rahasia|perpus|2026";
    /**
     * These buttons must be disabled until a pairing succeeds and again after reset; btnPair is
     * not listed because it has to work while unpaired.
     */
    private static final int[] GUARDED = {R.id.btnTest, R.id.btnScanMember, R.id.btnScanBook, R.id.btnScanReturn};
    private PhpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; pairingText() reads the bound port back, so
        // the app is always given the right address.
        server = new PhpServer(0, "PERPUS01", SECRET);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        // Without this each test would leave a server bound to its port.
        server.stop();
    }

    /**
     * The code is queued before the press because the scanner takes the next queued code when the
     * button starts a scan; with nothing queued the scan comes back cancelled.
     */
    private String show(int button, int format, String code) throws Exception {
        GmsBarcodeScanner.show(format, code);
        press(activity, button);
        return text(activity, R.id.txtStatus);
    }

    private String pair(String code) throws Exception {
        return show(R.id.btnPair, Barcode.FORMAT_QR_CODE, code);
    }

    private void assertGuarded(boolean enabled) {
        for (int id : GUARDED) assertEquals(enabled, activity.findViewById(id).isEnabled());
    }

    @Test
    public void opensUnpaired() {
        assertEquals("Belum terhubung ke komputer.", text(activity, R.id.txtPairInfo));
        assertGuarded(false);
    }

    @Test
    public void pairsAndTestsTheConnection() throws Exception {
        // The server's health message sits between the OK line and the station line, so this
        // status shows the app reached the server right after pairing.
        assertEquals("KONEKSI OK ✓\nServer perpustakaan aktif untuk Station PERPUS01.\nStation: PERPUS01", pair(server.pairingText()));
        // localhost is the host of the API address carried in the pairing text.
        assertEquals("TERHUBUNG ✓  Station PERPUS01\nServer: localhost", text(activity, R.id.txtPairInfo));
        assertGuarded(true);
    }

    @Test
    public void testButtonShowsTheServersAnswer() throws Exception {
        pair(server.pairingText());
        press(activity, R.id.btnTest);
        assertTrue(text(activity, R.id.txtStatus).startsWith("KONEKSI OK ✓\n"));

        // Changing the secret's last part makes the app's key differ from the server's, so the
        // server answers 401 and the app shows that server message.
        pair(server.pairingText().replace("2026", "0000"));
        press(activity, R.id.btnTest);
        assertEquals("Koneksi gagal: X-API-KEY salah.", text(activity, R.id.txtStatus));
    }

    @Test
    public void resetForgetsThePairing() throws Exception {
        pair(server.pairingText());
        press(activity, R.id.btnReset);
        assertEquals("Belum terhubung ke komputer.", text(activity, R.id.txtPairInfo));
        assertGuarded(false);
    }

    @Test
    public void sendsMemberBookAndReturnScans() throws Exception {
        pair(server.pairingText());
        assertTrue(show(R.id.btnScanMember, Barcode.FORMAT_CODE_128, "12345").contains("Mode: ANGGOTA / NIS"));
        // A non-ASCII value must arrive whole.
        assertTrue(show(R.id.btnScanBook, Barcode.FORMAT_EAN_13, "Café 978").contains("Mode: BUKU PEMINJAMAN"));
        assertTrue(show(R.id.btnScanReturn, Barcode.FORMAT_CODE_39, "B-0001").contains("Mode: PENGEMBALIAN"));
        // The server stores device_name in parentheses after the value, so the expected lines end
        // with this text.
        String device = " (" + Build.MANUFACTURER + " " + Build.MODEL + ")";
        assertEquals(List.of("PERPUS01 member 12345" + device, "PERPUS01 book Café 978" + device,
                "PERPUS01 return B-0001" + device), server.scans);
    }

    @Test
    public void refusedPairingKeepsTheEarlierOne() throws Exception {
        pair(server.pairingText());
        String info = text(activity, R.id.txtPairInfo);
        // Each refused text below changes one thing: no pairing prefix, five parts, an ftp
        // address, the station "st+1", then a 15-character key where the others carry 16.
        assertEquals("QR yang discan bukan QR Pairing Perpustakaan.", pair("https://perpus.example/"));
        assertEquals("Pairing gagal: Format pairing tidak lengkap.", pair("SMKI_PERPUS_PAIR|http%3A%2F%2Fa|ST|x|y"));
        assertEquals("Pairing gagal: Alamat server tidak valid.", pair("SMKI_PERPUS_PAIR|ftp%3A%2F%2Fa|ST|0123456789abcdef"));
        assertEquals("Pairing gagal: Station Code tidak valid.", pair("SMKI_PERPUS_PAIR|http%3A%2F%2Fa|st+1|0123456789abcdef"));
        assertEquals("Pairing gagal: Kunci pairing tidak valid.", pair("SMKI_PERPUS_PAIR|http%3A%2F%2Fa|ST|0123456789abcde"));
        // Nothing is queued, so the scan is cancelled.
        press(activity, R.id.btnPair);
        assertEquals("Pairing dibatalkan.", text(activity, R.id.txtStatus));
        // After every refusal and the cancel, the earlier pairing is still the one shown.
        assertEquals(info, text(activity, R.id.txtPairInfo));
    }

    @Test
    public void refusedScansAreNotSent() throws Exception {
        pair(server.pairingText());
        // The book scan accepts a QR read but refuses one holding pairing text.
        assertTrue(show(R.id.btnScanBook, Barcode.FORMAT_QR_CODE, server.pairingText()).startsWith("Itu QR Pairing."));
        // A value of only spaces counts as empty.
        assertEquals("Barcode terbaca tetapi nilainya kosong.", show(R.id.btnScanBook, Barcode.FORMAT_CODE_128, "  "));
        press(activity, R.id.btnScanMember);
        assertEquals("Scan dibatalkan.", text(activity, R.id.txtStatus));
        // None of the three refused or cancelled scans reached the server.
        assertTrue(server.scans.isEmpty());
    }
}
