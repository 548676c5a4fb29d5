package com.android.democustomer;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * A full-screen QR scanner, started by the scannerlink link for request 3131. A decoded code ends
 * it with RESULT_OK and the code's text in WEBAPP_URL.
 */
public class SimpleScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    public ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        setResult(RESULT_OK, new Intent().putExtra("WEBAPP_URL", rawResult.getText()));
        finish();
    }
}
