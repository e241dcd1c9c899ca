/*
 * Stand-in for the sensor's extension library: what a sensor test run answers.
 */
package com.ralvatra.extension.sensortest;

public interface FingerprintSensorTestListener {
    void onResult(SensorTestResult result);
}
