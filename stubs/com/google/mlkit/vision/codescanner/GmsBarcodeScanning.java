// Stand-in for Google Play services' code scanner client, which hands each scan to the phone's
// camera screen; no machine here has one. Only the members that MainActivity calls.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public class GmsBarcodeScanning {
    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner(options);
    }
}
