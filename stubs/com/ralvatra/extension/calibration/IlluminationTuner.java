/*
 * Stand-in for the sensor's extension library. The display's illumination under the sensor is a
 * device that is not here: every level is set and answers onIlluminationLevelSet(), posted on the
 * looper given to createInstance.
 */
package com.ralvatra.extension.calibration;

import android.os.Handler;
import android.os.Looper;

import com.ralvatra.extension.util.FpcError;

public class IlluminationTuner {

    public interface IlluminationTuningCallback {
        void onIlluminationLevelSet();

        void onIlluminationLevelFailed(FpcError error);
    }

    private final Handler mHandler;
    private final IlluminationTuningCallback mCallback;

    private IlluminationTuner(Looper looper, IlluminationTuningCallback callback) {
        mHandler = new Handler(looper);
        mCallback = callback;
    }

    public static IlluminationTuner createInstance(Looper looper, IlluminationTuningCallback callback) {
        return new IlluminationTuner(looper, callback);
    }

    public void setLevel(int level) {
        mHandler.post(mCallback::onIlluminationLevelSet);
    }
}
