package com.ralvatra.sensortesttool.testcases;

import android.view.View;

import com.ralvatra.extension.sensortest.SensorTestResult;
import com.ralvatra.sensortesttool.ITestController;

/**
 * A test case with a screen. The app shows getView() and calls run(); the test ends through
 * onTestComplete, which hands its result to the controller.
 */
public abstract class AUITestCase {
    private final String mName;
    private final ITestController mController;
    private final TestLog mLog;
    private boolean mManual;

    public AUITestCase(String name, String id, ITestController controller) {
        mName = name;
        mController = controller;
        mLog = new TestLog(id);
    }

    public abstract View getView();

    public abstract String getDescription();

    protected abstract void runTest() throws Exception;

    /**
     * Runs the test. An exception from runTest() ends it with ERROR.
     */
    public void run() {
        try {
            runTest();
        } catch (Exception e) {
            String error = mName + " failed: " + e;
            mLog.reportError(error);
            onTestComplete(new SensorTestResult(SensorTestResult.ResultCode.ERROR, error));
        }
    }

    public void cancel() {
        onTestComplete(new SensorTestResult(SensorTestResult.ResultCode.CANCELLED));
    }

    /**
     * May be called on any thread.
     */
    protected void onTestComplete(SensorTestResult result) {
        mController.onTestComplete(result);
    }

    public void setManual(boolean manual) {
        mManual = manual;
    }

    public ITestController getController() {
        return mController;
    }

    public TestLog getLog() {
        return mLog;
    }
}
