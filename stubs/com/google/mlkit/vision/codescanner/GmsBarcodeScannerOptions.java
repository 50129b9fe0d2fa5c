// Stand-in for the code scanner's options (see GmsBarcodeScanning): the formats it reads.
package com.google.mlkit.vision.codescanner;

import java.util.HashSet;
import java.util.Set;

public class GmsBarcodeScannerOptions {
    final Set<Integer> formats = new HashSet<>();

    public static class Builder {
        private final GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions();

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            options.formats.add(format);
            for (int f : moreFormats) options.formats.add(f);
            return this;
        }

        /**
         * Does nothing here; the real builder turns on auto-zoom.
         */
        public Builder enableAutoZoom() {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return options;
        }
    }
}
