/*
 * Stand-in for the sensor's extension library: one of the sensor's self tests.
 */
package com.ralvatra.extension.sensortest;

public class SensorTest {
    public final String name;

    public SensorTest(String name) {
        this.name = name;
    }
}
