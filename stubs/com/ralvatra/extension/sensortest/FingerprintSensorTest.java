/*
 * Stand-in for the sensor's extension library. The sensor's self tests run on a device that is not
 * here: it lists one test, "Optical SNR", and every run passes, answered on the main looper.
 */
package com.ralvatra.extension.sensortest;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.Collections;
import java.util.List;

public class FingerprintSensorTest {

    public List<SensorTest> getSensorTests() throws RemoteException {
        return Collections.singletonList(new SensorTest("Optical SNR"));
    }

    public void runSensorTest(FingerprintSensorTestListener listener, SensorTest test, SensorTestInput input)
            throws RemoteException {
        SensorTestResult result = new SensorTestResult(SensorTestResult.ResultCode.PASS);
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(result));
    }
}
