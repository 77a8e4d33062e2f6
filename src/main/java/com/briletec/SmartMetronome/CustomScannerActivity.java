/*
 * Replaces the scanner library's default screen with this app's layout and adds a close button
 * that finishes the screen. It returns the layout's barcode view for the library to drive.
 */
package com.briletec.SmartMetronome;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * QR scan screen started by ProgramFragment through IntentIntegrator. The decoded text goes back
 * as the library's scan result.
 */
public class CustomScannerActivity extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_custom_scanner);
        findViewById(R.id.btnCloseInReadQRCode).setOnClickListener(view -> finish());
        return findViewById(R.id.zxing_barcode_scanner);
    }
}
