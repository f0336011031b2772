/*
 * Fills the screen with a DecoratedBarcodeView and asks it for a single decode. The camera runs
 * only between onResume and onPause. When a barcode is read, its text goes back to the caller
 * under the extra "code" and the activity finishes.
 */
package com.dortabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.dortabex.Utils.Constant;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * Shows the camera preview and returns the first decoded barcode as the extra "code".
 */
public class ScanActivity extends AppCompatActivity implements BarcodeCallback {
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeView = new DecoratedBarcodeView(this);
        setContentView(barcodeView);
        // decodeSingle stops after the first barcode, so barcodeResult runs once per scan.
        barcodeView.decodeSingle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // The result code sent back is SCAN_PRODUCT_REQUEST_CODE rather than RESULT_OK, so a
        // caller that checks for RESULT_OK will not match it.
        setResult(Constant.SCAN_PRODUCT_REQUEST_CODE, new Intent().putExtra("code", result.getText()));
        finish();
    }

    /**
     * Candidate points are ignored, and only the decoded result is used.
     */
    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
