// Stand-in for the code scanner (see GmsBarcodeScanning). Its camera sees what show() puts in
// front of it: startScan() takes the next code, and backs out (cancelled) when there is none or
// its format is not among the options' formats.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import java.lang.reflect.Proxy;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GmsBarcodeScanner {
    private static final Queue<Object[]> CAMERA = new ConcurrentLinkedQueue<>();
    private final GmsBarcodeScannerOptions options;

    GmsBarcodeScanner(GmsBarcodeScannerOptions options) {
        this.options = options;
    }

    /** Puts a code with one of Barcode's FORMAT_ constants in front of the camera. */
    public static void show(int format, String text) {
        CAMERA.add(new Object[] {format, text});
    }

    public Task<Barcode> startScan() {
        Object[] code = CAMERA.poll();
        if (code == null || !options.formats.contains(code[0])) return Tasks.forCanceled();
        BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(),
                new Class<?>[] {BarcodeSource.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getFormat": return code[0];
                        case "getValueType": return Barcode.TYPE_TEXT;
                        case "getRawValue":
                        case "getDisplayValue": return code[1];
                        default: return null;
                    }
                });
        return Tasks.forResult(new Barcode(source));
    }
}
