/*
 * Stand-in for the sensor's extension library. The fingerprint sensor and its service are a device
 * that is not here: every step succeeds and answers onCalibrationDone(), posted on the looper given
 * to createInstance, never on the caller's own stack.
 */
package com.ralvatra.extension.calibration;

import android.os.Handler;
import android.os.Looper;

import com.ralvatra.extension.util.FpcError;

public class FingerprintCalibration {

    public interface CalibrationCallback {
        void onCalibrationDone();

        void onCalibrationFailed(FpcError error);
    }

    private final Handler mHandler;
    private final CalibrationCallback mCallback;

    private FingerprintCalibration(Looper looper, CalibrationCallback callback) {
        mHandler = new Handler(looper);
        mCallback = callback;
    }

    public static FingerprintCalibration createInstance(Looper looper, CalibrationCallback callback) {
        return new FingerprintCalibration(looper, callback);
    }

    public void start() {
        answerDone();
    }

    public void capture(int type, int brightnessLevel) {
        answerDone();
    }

    public void finish(int brightnessLevel) {
        answerDone();
    }

    public void saveDecrypted(int brightnessLevel) {
        answerDone();
    }

    public void save(int brightnessLevel) {
        answerDone();
    }

    public void cancel() {
        answerDone();
    }

    private void answerDone() {
        mHandler.post(mCallback::onCalibrationDone);
    }
}
