/*
 * Stand-in for the sensor's extension library: the result of a test, with the error's code and
 * text where there is one.
 */
package com.ralvatra.extension.sensortest;

public class SensorTestResult {

    public enum ResultCode {
        PASS,
        ERROR,
        CANCELLED
    }

    public final ResultCode resultCode;
    public final String resultString;
    public final int errorCode;
    public final String errorString;

    public SensorTestResult(ResultCode resultCode) {
        this(resultCode, null);
    }

    public SensorTestResult(ResultCode resultCode, String resultString) {
        this(resultCode, resultString, 0, null);
    }

    public SensorTestResult(ResultCode resultCode, String resultString, int errorCode, String errorString) {
        this.resultCode = resultCode;
        this.resultString = resultString;
        this.errorCode = errorCode;
        this.errorString = errorString;
    }
}
