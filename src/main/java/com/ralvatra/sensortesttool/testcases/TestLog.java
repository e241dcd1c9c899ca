package com.ralvatra.sensortesttool.testcases;

import com.ralvatra.sensortesttool.logging.Logger;

/**
 * The log of one test case: its errors go to the Android log under the test's id.
 */
public class TestLog {
    private final Logger mLogger;

    TestLog(String testId) {
        mLogger = new Logger(testId);
    }

    public void reportError(String error) {
        mLogger.e(error);
    }
}
