package com.ralvatra.sensortesttool;

import com.ralvatra.extension.sensortest.FingerprintSensorTestListener;
import com.ralvatra.extension.sensortest.SensorTestResult;

/**
 * The sensor test listener with empty bodies, for callers that override only what they need.
 */
public class FingerprintSensorTestListenerAdapter implements FingerprintSensorTestListener {
    @Override
    public void onResult(SensorTestResult result) {
    }
}
