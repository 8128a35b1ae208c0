/*
 * Full-screen barcode scanning screen built on the ZXing embedded CaptureManager. onCreate wires
 * the manager to the layout's DecoratedBarcodeView, lets it read its options from the launching
 * intent and any saved state, and starts decoding. Each later lifecycle callback forwards to the
 * manager after the superclass runs.
 */
package cl.sii.boletadehonorariosdigital.Activities;

import android.os.Bundle;
import android.view.WindowManager;

import cl.sii.boletadehonorariosdigital.BaseActivity;
import cl.sii.boletadehonorariosdigital.R;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ScannerActivity extends BaseActivity {
    private DecoratedBarcodeView barcodeView;
    private CaptureManager capture;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Set before the layout is inflated, so the camera view is shown without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_scanner);
        this.barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        this.capture = new CaptureManager(this, this.barcodeView);
        this.capture.initializeFromIntent(getIntent(), icicle);
        this.capture.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // capture is created in onCreate, so these forwards rely on onCreate having completed.
        this.capture.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.capture.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.capture.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.capture.onSaveInstanceState(outState);
    }
}
