package com.ralvatra.sensortesttool;

import android.content.Context;

import com.ralvatra.extension.sensortest.FingerprintSensorTest;
import com.ralvatra.extension.sensortest.SensorTestResult;

/**
 * What a test case reaches of the app that runs it.
 */
public interface ITestController {
    Context getContext();

    FingerprintSensorTest getSensorTest();

    /**
     * A test case hands its result on here, from whichever thread ends it.
     */
    void onTestComplete(SensorTestResult result);
}
