/*
 * Stand-in for the sensor's extension library: the input of a sensor test run, with its limits as
 * "key=value;" pairs.
 */
package com.ralvatra.extension.sensortest;

public class SensorTestInput {
    public final String name;
    public String testLimitsKeyValuePair;

    public SensorTestInput(String name) {
        this.name = name;
    }
}
