/*
 * Hosts the Optical SNR test case: onCreate builds it with this activity as its controller, shows
 * its view with a result line over the bottom and runs it at once. Results come back through
 * onTestComplete, and onDestroy cancels the test so it ends when the activity goes.
 */
package com.ralvatra.sensortesttool;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvatra.extension.sensortest.FingerprintSensorTest;
import com.ralvatra.extension.sensortest.SensorTestResult;
import com.ralvatra.sensortesttool.testcases.manual.OpticalSnr;

/**
 * The launcher activity: shows the Optical SNR test, runs it and shows its result.
 */
public class MainActivity extends Activity implements ITestController {
    private final FingerprintSensorTest mSensorTest = new FingerprintSensorTest();
    OpticalSnr mTest;
    TextView mResultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTest = new OpticalSnr(findViewById(android.R.id.content), this);
        setContentView(mTest.getView());
        mResultText = new TextView(this);
        mResultText.setTextSize(20);
        // Added after setContentView, so the line lies over the test's screen at the bottom
        // instead of replacing it.
        addContentView(mResultText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mTest.run();
    }

    @Override
    protected void onDestroy() {
        mTest.cancel();
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public FingerprintSensorTest getSensorTest() {
        return mSensorTest;
    }

    @Override
    public void onTestComplete(SensorTestResult result) {
        StringBuilder text = new StringBuilder(result.resultCode.name());
        // Only non-empty details get a line: an ERROR carrying the text "x failed" reads "ERROR\nx
        // failed", and a PASS with neither detail reads "PASS".
        for (String detail : new String[] {result.resultString, result.errorString}) {
            if (!TextUtils.isEmpty(detail)) {
                text.append('\n').append(detail);
            }
        }
        // Posted to the UI thread because results may arrive from any thread.
        runOnUiThread(() -> mResultText.setText(text));
    }
}
