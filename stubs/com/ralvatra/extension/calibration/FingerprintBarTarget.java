/*
 * Stand-in for the sensor's extension library. The fingerprint sensor is a device that is not
 * here: every step of the bar target succeeds and answers onCalibrationDone(), posted on the looper
 * given to createInstance, as the calibration stand-in answers.
 */
package com.ralvatra.extension.calibration;

import android.os.Looper;

public class FingerprintBarTarget {

    public interface BarTargetCallback extends FingerprintCalibration.CalibrationCallback {
    }

    private final FingerprintCalibration mDevice;

    private FingerprintBarTarget(Looper looper, BarTargetCallback callback) {
        mDevice = FingerprintCalibration.createInstance(looper, callback);
    }

    public static FingerprintBarTarget createInstance(Looper looper, BarTargetCallback callback) {
        return new FingerprintBarTarget(looper, callback);
    }

    public void start() {
        mDevice.start();
    }

    public void capture(int brightnessLevel) {
        mDevice.capture(0, brightnessLevel);
    }

    public void finish(int brightnessLevel) {
        mDevice.finish(brightnessLevel);
    }

    public void cancel() {
        mDevice.cancel();
    }
}
