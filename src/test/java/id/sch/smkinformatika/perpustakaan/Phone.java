package id.sch.smkinformatika.perpustakaan;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric is the phone. Each input line names a button and, for pair and the
 * scans, what the camera is shown, e.g. "book CODE_128 9786020000001"; it presses that button,
 * waits for the app's answer and prints the pair info and the status.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    static final Map<String, Integer> BUTTONS = Map.of("pair", R.id.btnPair, "test", R.id.btnTest,
            "reset", R.id.btnReset, "member", R.id.btnScanMember, "book", R.id.btnScanBook,
            "return", R.id.btnScanReturn);

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        System.out.println("Tombol: pair|test|reset|member|book|return [FORMAT teks]");
        for (String line = ""; line != null; line = in.readLine()) {
            String[] p = line.trim().split("\\s+", 3);
            if (!BUTTONS.containsKey(p[0])) {
                if (!p[0].isEmpty()) System.out.println("Tombol tidak dikenal: " + p[0]);
            } else if (!activity.findViewById(BUTTONS.get(p[0])).isEnabled()) {
                System.out.println("Tombol " + p[0] + " nonaktif.");
            } else {
                try {
                    if (p.length > 1) GmsBarcodeScanner.show(Barcode.class.getField("FORMAT_" + p[1]).getInt(null), p.length > 2 ? p[2] : "");
                    press(activity, BUTTONS.get(p[0]));
                } catch (NoSuchFieldException e) {
                    System.out.println("Format tidak dikenal: " + p[1]);
                }
            }
            System.out.print("[" + text(activity, R.id.txtPairInfo) + "]\n" + text(activity, R.id.txtStatus) + "\n> ");
        }
    }

    /** Presses a button and waits until the app has answered: no status ends with "..." then. */
    static void press(Activity activity, int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 400 && text(activity, R.id.txtStatus).endsWith("..."); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
