/*
 * Runs a manual, button-paced optical fingerprint calibration and bar-target capture as a state
 * machine on a handler bound to the main looper. Every state change arrives as a SET_STATE,
 * SET_STATE_KEEP_BRIGHTNESS_LEVEL or SAVE_DONE message, so mState and mBrightnessLevel are written
 * only while the UI handler runs a message. A working state first asks the illumination tuner for
 * a level. The tuner's onIlluminationLevelSet then triggers the capture, finish or save for that
 * state, and onCalibrationDone posts the next state. Capture and finish steps run once at DARK and
 * again at DIM before the machine moves on. The calibration, bar target and tuner are built on a
 * HandlerThread made in runTest and are all dropped in onTestComplete.
 */
package com.ralvatra.sensortesttool.testcases.manual;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralvatra.extension.calibration.FingerprintBarTarget;
import com.ralvatra.extension.calibration.FingerprintCalibration;
import com.ralvatra.extension.calibration.IlluminationTuner;
import com.ralvatra.extension.sensortest.FingerprintSensorTest;
import com.ralvatra.extension.sensortest.SensorTest;
import com.ralvatra.extension.sensortest.SensorTestInput;
import com.ralvatra.extension.sensortest.SensorTestResult;
import com.ralvatra.extension.util.FpcError;
import com.ralvatra.sensortesttool.FingerprintSensorTestListenerAdapter;
import com.ralvatra.sensortesttool.ITestController;
import com.ralvatra.sensortesttool.R;
import com.ralvatra.sensortesttool.logging.Logger;
import com.ralvatra.sensortesttool.testcases.AUITestCase;
import com.ralvatra.sensortesttool.tools.Disk;
import com.ralvatra.sensortesttool.views.HotzoneView;

import tools.xml.GVisitor;
import tools.xml.IXMLNode;
import tools.xml.XMLParser;

/**
 * Implements all three helper callback interfaces and passes itself to each createInstance, so
 * every helper result lands in the callback methods below.
 */
public class OpticalSnr extends AUITestCase implements FingerprintCalibration.CalibrationCallback,
        FingerprintBarTarget.BarTargetCallback, IlluminationTuner.IlluminationTuningCallback {

    // Capture types passed to FingerprintCalibration.capture()
    private static final int WHITE = 1;
    private static final int BLACK = 0;

    /**
     * Used only to supply layout params when inflating; a parent that is not a ViewGroup inflates
     * with none.
     */
    private final ViewParent mViewParent;
    private final Logger mLogger;
    /**
     * Window the hotzone overlay is added to and removed from.
     */
    private final WindowManager mWindowManager;
    /**
     * Bound to the main looper in the constructor; state, brightness, hotzone and button changes
     * all run as its messages.
     */
    private Handler mUiHandler;

    private View mView;
    private TextView mTestStepText;
    private Button mStartButton;
    private Button mCaptureWhiteButton;
    private Button mCaptureBlackButton;
    private Button mCaptureBarButton;
    /**
     * Created lazily in getView; until then the hotzone add and remove steps return at once.
     */
    private HotzoneView mHotzone;
    /**
     * Holds a TestState value, starting at NOT_SET (0).
     */
    private int mState;
    /**
     * BrightnessLevel of the pass in progress; a step runs at DARK, then at DIM, and the level
     * returns to DARK when the step is left.
     */
    private int mBrightnessLevel;
    /**
     * The three helpers below are built on the test thread's looper, read under the lock on this,
     * and nulled together in onTestComplete.
     */
    private FingerprintCalibration mCalibration;
    private FingerprintBarTarget mBarTarget;
    private IlluminationTuner mIlluminationTuner;
    /**
     * Its looper is what the helpers are created on, so each init fails while this is null;
     * guarded by the lock on this.
     */
    private HandlerThread mTestHandlerThread;

    public OpticalSnr(ViewParent viewParent, ITestController controller) {
        super("Optical SNR Capture", "optical_snr_test", controller);
        mViewParent = viewParent;
        setManual(true);
        // Must exist before getView, since initButtons posts to it.
        mUiHandler = new UiHandler(controller.getContext().getMainLooper());
        mLogger = new Logger(OpticalSnr.class.getSimpleName());
        mWindowManager = controller.getContext().getSystemService(WindowManager.class);
    }

    @Override
    public View getView() {
        // Inflated once; later calls return the same view and buttons.
        if (null == mView) {
            LayoutInflater layoutInflater = LayoutInflater.from(getController().getContext());
            // attachToRoot is false: the parent only provides layout params and the caller adds
            // the view.
            mView = layoutInflater.inflate(R.layout.view_testcase_optical_snr, (mViewParent instanceof ViewGroup) ? (ViewGroup) mViewParent : null, false);
            mTestStepText = mView.findViewById(R.id.snr_test_step_text);
            initButtons();
        }
        if (null == mHotzone) {
            mHotzone = new HotzoneView(getController().getContext());
        }
        return mView;
    }

    private void initButtons() {
        if (null == mView)
            return;
        // Each button only posts a state change; the work happens when the UI handler runs it.
        mStartButton = mView.findViewById(R.id.snr_start_button);
        mStartButton.setOnClickListener(view -> { onClickStartButton(); });
        mCaptureWhiteButton = mView.findViewById(R.id.snr_capture_white_button);
        mCaptureWhiteButton.setOnClickListener(view -> { setState(TestState.CAPTURE_WHITE); });
        mCaptureBlackButton = mView.findViewById(R.id.snr_capture_black_button);
        mCaptureBlackButton.setOnClickListener(view -> { setState(TestState.CAPTURE_BLACK); });
        mCaptureBarButton = mView.findViewById(R.id.snr_capture_bar_button);
        mCaptureBarButton.setOnClickListener(view -> { setState(TestState.CAPTURE_BAR); });
        // Posted rather than called, so enabling follows mState on the main looper.
        mUiHandler.sendEmptyMessage(MessageId.UPDATE_BUTTONS);
    }

    @Override
    protected void runTest() throws Exception {
        // Posts RESET_STATE, which enters NOT_SET at DARK when the UI handler runs it.
        resetState();

        synchronized (this) {
            // An already running thread is reused; without it, pressing start fails with "Failed
            // to init calibration".
            if (null == mTestHandlerThread) {
                mTestHandlerThread = new HandlerThread(this.getClass().getSimpleName());
                mTestHandlerThread.start();
            }
        }
    }

    @Override
    public void cancel() {
        // Drops every queued state, button and illumination message so no pending step runs after
        // the cancel.
        mUiHandler.removeCallbacksAndMessages(null);
        super.cancel();
    }

    @Override
    protected void onTestComplete(final SensorTestResult result) {
        // Posted because onTestComplete is also reached from helper and sensor-test callbacks; the
        // overlay is removed on the main looper.
        mUiHandler.sendEmptyMessage(MessageId.REMOVE_HOTZONE_VIEW);

        // With the helpers nulled, later steps see null and skip their calls; a new runTest starts
        // a fresh thread.
        synchronized (this) {
            mCalibration = null;
            mBarTarget = null;
            mIlluminationTuner = null;

            if (null != mTestHandlerThread) {
                mTestHandlerThread.quit();
                mTestHandlerThread = null;
            }
        }

        super.onTestComplete(result);
    }

    /**
     * In a RESET state the button cancels the current helper; in any other state it starts
     * calibration.
     */
    void onClickStartButton() {
        if (TestState.RESET_CALIBRATION == mState) {
            setState(TestState.CANCEL_CALIBRATION);
        } else if (TestState.RESET_BAR == mState) {
            setState(TestState.CANCEL_BAR);
        } else {
            setState(TestState.INIT_CALIBRATION);
        }
    }

    void setState(int state) {
        // Uses DARK as the brightness target, which is always met, so the state is entered on the
        // first message.
        Message.obtain(mUiHandler, MessageId.SET_STATE, state, BrightnessLevel.DARK).sendToTarget();
    }

    private void setStateWhenAtBrightnessLevel(int state, int targetBrightnessLevel){
        // arg2 is the brightness the state waits for. With a target of DIM from DARK, the first
        // message only steps brightness to DIM and repeats the current step; the next one, at DIM,
        // resets to DARK and enters the state.
        Message.obtain(mUiHandler, MessageId.SET_STATE, state, targetBrightnessLevel).sendToTarget();
    }

    private void setStateKeepBrightnessLevel(int state) {
        // Leaves mBrightnessLevel as it is, so finish and save steps stay in the pass they were
        // reached in.
        Message.obtain(mUiHandler, MessageId.SET_STATE_KEEP_BRIGHTNESS_LEVEL, state, 0).sendToTarget();
    }

    private void resetState() {
        // RESET_STATE is the SET_STATE id; the empty message carries 0 as both state and target,
        // giving NOT_SET at DARK.
        mUiHandler.sendEmptyMessage(MessageId.RESET_STATE);
    }

    private int getIlluminationLevel() {
        // DIM maps to tuner level 2; DARK, and any other value, to 0.
        return (BrightnessLevel.DIM == mBrightnessLevel) ? 2 : 0;
    }

    boolean onHandleUiMessage(Message msg) {
        // Returns false for unknown ids; UiHandler ignores the result.
        switch (msg.what) {
            case MessageId.SET_STATE:
                onHandleSetState(msg.arg1, msg.arg2);
                break;
            case MessageId.UPDATE_BUTTONS:
                onHandleUpdateButtons();
                break;
            case MessageId.REMOVE_HOTZONE_VIEW:
                onHandleRemoveHotzoneView();
                break;
            case MessageId.ILLUMINATION_LEVEL_SET:
                onHandleIlluminationLevelSet();
                break;
            case MessageId.SET_STATE_KEEP_BRIGHTNESS_LEVEL:
                onHandleSetStateKeepBrightnessLevel(msg.arg1);
                break;
            case MessageId.SAVE_DONE:
                onHandleSaveDone();
                break;
            default:
                return false;
        }
        return true;
    }

    private void onHandleSetState(int targetState, int targetBrightnessLevel) {
        // A target of DARK, as from plain setState, is always met because brightness never goes
        // below DARK. Example: CAPTURE_WHITE done at DARK with target DIM steps to DIM and
        // captures again; done at DIM, it enters PREPARE_BLACK with brightness back at DARK.
        if (mBrightnessLevel >= targetBrightnessLevel) {
            // Target brightness reached: move to the target state
            mBrightnessLevel = BrightnessLevel.DARK;
            onHandleSetStateKeepBrightnessLevel(targetState);
        } else {
            // Next brightness (state unchanged)
            int prevBrightnessLevel = mBrightnessLevel;
            mBrightnessLevel = prevBrightnessLevel + 1;
            onHandleBrightnessLevelChanged(prevBrightnessLevel);
        }
    }

    /**
     * Entry side effects run only when the state actually changes; hotzone, text and buttons
     * refresh on every call.
     */
    private void onHandleSetStateKeepBrightnessLevel(int targetState) {
        int prevState = mState;
        mState = targetState;
        if (targetState != prevState) {
            onHandleStateChanged(prevState);
        }
        onHandleHotzoneView();
        onHandleUpdateStateText();
        onHandleUpdateButtons();
    }

    private void onHandleStateChanged(int previousState) {
        // Fields are read once so each case works on the values seen at entry, even if a step it
        // triggers ends the test and nulls them.
        FingerprintCalibration calibration = mCalibration;
        FingerprintBarTarget barTarget = mBarTarget;
        IlluminationTuner illuminationTuner = mIlluminationTuner;
        mLogger.i(Logger.format("State: %d -> %d", previousState, mState));
        switch (mState) {
            case TestState.INIT_CALIBRATION:
                onHandleInitCalibration();
                // The tuner is created after calibration.start(). It is not used until the first
                // capture. A failed init has already ended the test, so no tuner is made then.
                if (null != mCalibration) {
                    onHandleInitIlluminationTuner();
                }
                break;
            // These states only set the tuner level; their actual work starts when
            // onIlluminationLevelSet answers. With no tuner, no step follows.
            case TestState.CAPTURE_WHITE:
            case TestState.CAPTURE_BLACK:
            case TestState.FINISH_CALIBRATION:
            case TestState.SAVE_DECRYPTED_CALIBRATION:
            case TestState.SAVE_CALIBRATION:
            case TestState.CAPTURE_BAR:
            case TestState.FINISH_BAR:
            case TestState.SAVE_BAR:
                if (null != illuminationTuner) {
                    illuminationTuner.setLevel(getIlluminationLevel());
                }
                break;
            case TestState.INIT_BAR:
                onHandleInitBarTarget();
                break;
            case TestState.CALCULATE_SNR:
                onHandleCalculateSNR();
                break;
            case TestState.RESET_CALIBRATION:
                mStartButton.setText(R.string.snr_test_reset_calibration);
                // Posts the cancel at once, so this state lasts only until that message runs; the
                // button text is already set for it.
                setState(TestState.CANCEL_CALIBRATION);
                break;
            case TestState.RESET_BAR:
                mStartButton.setText(R.string.snr_test_reset_bar);
                setState(TestState.CANCEL_BAR);
                break;
            // The helper's onCalibrationDone in this state resets the machine to NOT_SET.
            case TestState.CANCEL_CALIBRATION:
                mStartButton.setText(R.string.snr_test_start);
                if (null != calibration) {
                    calibration.cancel();
                }
                break;
            // The helper's onCalibrationDone in this state restarts the bar target through
            // INIT_BAR.
            case TestState.CANCEL_BAR:
                if (null != barTarget) {
                    barTarget.cancel();
                }
                break;
            case TestState.COMPLETE:
                onHandleTestSuccess();
                break;
        }
    }

    /**
     * Runs the current state's step at mBrightnessLevel once the tuner confirms; each helper
     * answers through onCalibrationDone or onCalibrationFailed.
     */
    private void onHandleIlluminationLevelSet() {
        FingerprintCalibration calibration = mCalibration;
        FingerprintBarTarget barTarget = mBarTarget;
        mLogger.i(Logger.format("Illumination set for brightness %d (in state %d)", mBrightnessLevel, mState));
        switch (mState) {
            case TestState.CAPTURE_WHITE:
                if (null != calibration) {
                    calibration.capture(WHITE, mBrightnessLevel);
                }
                break;
            case TestState.CAPTURE_BLACK:
                if (null != calibration) {
                    calibration.capture(BLACK, mBrightnessLevel);
                }
                break;
            case TestState.FINISH_CALIBRATION:
                if (null != calibration) {
                    calibration.finish(mBrightnessLevel);
                }
                break;
            case TestState.SAVE_DECRYPTED_CALIBRATION:
                if (null != calibration) {
                    // At DIM the decrypted save is skipped and reported done, moving on to
                    // SAVE_CALIBRATION still at DIM.
                    if (BrightnessLevel.DARK == mBrightnessLevel) {
                        calibration.saveDecrypted(mBrightnessLevel);
                    } else {
                        // Only the DARK level is saved
                        onCalibrationDone();
                    }
                }
                break;
            case TestState.SAVE_CALIBRATION:
                if (null != calibration) {
                    if (BrightnessLevel.DARK == mBrightnessLevel) {
                        calibration.save(mBrightnessLevel);
                    } else {
                        // Only the DARK level is saved
                        onCalibrationDone();
                    }
                }
                break;
            case TestState.CAPTURE_BAR:
                if (null != barTarget) {
                    barTarget.capture(mBrightnessLevel);
                }
                break;
            case TestState.FINISH_BAR:
                if (null != barTarget) {
                    barTarget.finish(mBrightnessLevel);
                }
                break;
            case TestState.SAVE_BAR:
                // No helper call: SAVE_BAR reports done at once, which posts SAVE_DONE.
                if (null != barTarget) {
                    onCalibrationDone();
                }
                break;
        }
    }

    /**
     * Setting a level makes the tuner answer with onIlluminationLevelSet, which reruns the
     * unchanged state's step at the new brightness.
     */
    private void onHandleBrightnessLevelChanged(int prevBrightnessLevel) {
        IlluminationTuner tuner = mIlluminationTuner;
        mLogger.i(Logger.format("brightness: %d -> %d", prevBrightnessLevel, mBrightnessLevel));
        if (null != tuner) {
            tuner.setLevel(getIlluminationLevel());
        }
    }

    /**
     * Example: SAVE_CALIBRATION done at DARK steps to DIM and returns to FINISH_CALIBRATION; done
     * at DIM it resets to DARK and enters INIT_BAR. SAVE_BAR likewise ends in COMPLETE.
     */
    private void onHandleSaveDone() {
        int repeatState;
        int nextState;
        switch (mState) {
            case TestState.SAVE_CALIBRATION:
                repeatState = TestState.FINISH_CALIBRATION;
                nextState = TestState.INIT_BAR;
                break;
            case TestState.SAVE_BAR:
                repeatState = TestState.FINISH_BAR;
                nextState = TestState.COMPLETE;
                break;
            default:
                mLogger.e(Logger.format("Save done unexpected in state %d", mState));
                return;
        }
        // DIM is the last pass; reaching it means both brightness levels have been saved.
        if (mBrightnessLevel >= BrightnessLevel.DIM) {
            mBrightnessLevel = BrightnessLevel.DARK;
        } else {
            // Next brightness: repeat the step
            mBrightnessLevel += 1;
            nextState = repeatState;
        }
        onHandleSetStateKeepBrightnessLevel(nextState);
    }

    private void onHandleTestSuccess() {
        onTestComplete(new SensorTestResult(SensorTestResult.ResultCode.PASS));
    }

    private void onHandleTestFailed(String msg) {
        // Reported before ending the test, which drops the helpers and quits the thread.
        getLog().reportError(msg);
        onTestComplete(new SensorTestResult(SensorTestResult.ResultCode.ERROR, msg));
    }

    /**
     * Creates the calibration at most once per test; while the handler thread is null nothing is
     * built and the test fails.
     */
    private void onHandleInitCalibration() {
        FingerprintCalibration calibration;
        synchronized (this) {
            if (null == mCalibration) {
                if (null != mTestHandlerThread) {
                    mCalibration = FingerprintCalibration.createInstance(mTestHandlerThread.getLooper(), this);
                }
            }
            calibration = mCalibration;
        }
        if (null == calibration) {
            onHandleTestFailed("Failed to init calibration");
            return;
        }
        // Called outside the lock; its onCalibrationDone in INIT_CALIBRATION leads to
        // PREPARE_WHITE.
        calibration.start();
    }

    /**
     * Entered from SAVE_DONE after calibration and from CANCEL_BAR; its onCalibrationDone in
     * INIT_BAR leads to PREPARE_BAR.
     */
    private void onHandleInitBarTarget() {
        FingerprintBarTarget barTarget;
        synchronized (this) {
            if (null == mBarTarget) {
                if (null != mTestHandlerThread) {
                    mBarTarget = FingerprintBarTarget.createInstance(mTestHandlerThread.getLooper(), this);
                }
            }
            barTarget = mBarTarget;
        }
        if (null == barTarget) {
            onHandleTestFailed("Failed to init barTarget");
            return;
        }
        barTarget.start();
    }

    /**
     * Unlike the other inits nothing is started here; the tuner is first used when a capture state
     * sets a level.
     */
    private void onHandleInitIlluminationTuner() {
        IlluminationTuner tuner;
        synchronized (this) {
            if (null == mIlluminationTuner) {
                if (null != mTestHandlerThread) {
                    mIlluminationTuner = IlluminationTuner.createInstance(mTestHandlerThread.getLooper(), this);
                }
            }
            tuner = mIlluminationTuner;
        }
        if (null == tuner) {
            onHandleTestFailed("Failed to init illumination tuner");
        }
    }

    /**
     * Runs each sensor test named "Optical SNR" with limits read from an external XML file; a PASS
     * result posts SAVE_CALIBRATION, any other result ends the test with that result.
     */
    private void onHandleCalculateSNR() {
        try {
            for (SensorTest sensorTest : new FingerprintSensorTest().getSensorTests()) {
                if (sensorTest.name.equals("Optical SNR")) {
                    SensorTestInput sensorTestInput = new SensorTestInput("test");

                    StringBuilder sb = new StringBuilder();
                    try {
                        // A missing or malformed file is only logged; the test then runs with
                        // whatever limits were appended before the failure, possibly none.
                        XMLParser.parseString(Disk.readExternalTextFile("fpc_sensortest_test_limits.xml"))
                                .get("Test", new GVisitor<IXMLNode>() {
                            @Override
                            public void visit(IXMLNode node) {
                                // Only Test nodes whose name matches the sensor test, ignoring
                                // case, contribute their Limit children.
                                if (sensorTest.name.equalsIgnoreCase(node.getValue("name"))) {
                                    node.get("Limit", new GVisitor<IXMLNode>() {
                                        @Override
                                        public void visit(IXMLNode node) {
                                            sb.append(node.getValue("key"));
                                            sb.append("=");
                                            sb.append(node.getValue("value"));
                                            sb.append(";");
                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception e) {
                        mLogger.w("Exception: " + e);
                    }

                    // The whole string is lowercased, keys and values alike: a Limit with key
                    // MaxNoise and value 12 becomes "maxnoise=12;".
                    sensorTestInput.testLimitsKeyValuePair = sb.toString().toLowerCase();
                    // Asynchronous: the listener's onResult, not this method, picks the next step.
                    getController().getSensorTest().runSensorTest(new FingerprintSensorTestListenerAdapter() {
                        @Override
                        public void onResult(SensorTestResult result) {
                            if (result.resultCode == SensorTestResult.ResultCode.PASS) {
                                setState(TestState.SAVE_CALIBRATION);
                            } else {
                                onTestComplete(result);
                            }
                        }
                    }, sensorTest, sensorTestInput);
                }
            }
            // Reached without a RemoteException, including when no test has the matching name, in
            // which case nothing is run and no state is posted.
            return;
        } catch (RemoteException e) {
            // Reported as a failed SNR calculation below
        }
        getLog().reportError("Error when calculating SNR");
        onTestComplete(new SensorTestResult(SensorTestResult.ResultCode.ERROR));
    }

    private void onHandleHotzoneView() {
        if (null == mHotzone)
            return;
        // The overlay is shown in every state except NOT_SET and RESET_CALIBRATION.
        if (TestState.NOT_SET != mState && TestState.RESET_CALIBRATION != mState) {
            mHotzone.addTo(mWindowManager);
        } else {
            mHotzone.removeFromWindow();
        }
    }

    private void onHandleUpdateButtons() {
        // Start is enabled only when idle or waiting for a calibration reset; each capture button
        // only in its own PREPARE state.
        mStartButton.setEnabled((TestState.NOT_SET == mState) ||
                                (TestState.RESET_CALIBRATION == mState));
        mCaptureWhiteButton.setEnabled(TestState.PREPARE_WHITE == mState);
        mCaptureBlackButton.setEnabled(TestState.PREPARE_BLACK == mState);
        mCaptureBarButton.setEnabled(TestState.PREPARE_BAR == mState);
    }

    private void onHandleUpdateStateText() {
        int textId;
        // States without a case here, such as FINISH_CALIBRATION, SAVE_BAR, RESET_BAR and
        // COMPLETE, show the not-set text.
        switch (mState) {
            case TestState.INIT_CALIBRATION:
            case TestState.INIT_BAR:
                textId = R.string.snr_test_state_init;
                break;
            case TestState.PREPARE_WHITE:
                textId = R.string.snr_test_state_prepare_white;
                break;
            case TestState.CAPTURE_WHITE:
            case TestState.CAPTURE_BLACK:
            case TestState.CAPTURE_BAR:
                textId = R.string.snr_test_state_capture_in_progress;
                break;
            case TestState.PREPARE_BLACK:
                textId = R.string.snr_test_state_prepare_black;
                break;
            case TestState.SAVE_CALIBRATION:
            case TestState.FINISH_BAR:
                textId = R.string.snr_test_state_save_calibration;
                break;
            case TestState.PREPARE_BAR:
                textId = R.string.snr_test_state_prepare_bar;
                break;
            case TestState.CALCULATE_SNR:
                textId = R.string.snr_test_state_calculate_snr;
                break;
            case TestState.CANCEL_CALIBRATION:
            case TestState.CANCEL_BAR:
                textId = R.string.snr_test_state_reset;
                break;
            case TestState.RESET_CALIBRATION:
                textId = R.string.snr_test_state_calibration_need_reset;
                break;
            default:
                textId = R.string.snr_test_state_not_set;
                break;
        }
        mTestStepText.setText(textId);
    }

    private void onHandleRemoveHotzoneView() {
        if (null == mHotzone)
            return;
        mHotzone.removeFromWindow();
    }

    @Override
    public void onCalibrationDone() {
        mLogger.v(Logger.format("onCalibrationDone state:%d", mState));
        switch (mState) {
            case TestState.INIT_CALIBRATION:
                setState(TestState.PREPARE_WHITE);
                break;
            case TestState.CAPTURE_WHITE:
                setStateWhenAtBrightnessLevel(TestState.PREPARE_BLACK, BrightnessLevel.DIM);
                break;
            case TestState.CAPTURE_BLACK:
                setStateWhenAtBrightnessLevel(TestState.FINISH_CALIBRATION, BrightnessLevel.DIM);
                break;
            case TestState.FINISH_CALIBRATION:
                setStateKeepBrightnessLevel(TestState.SAVE_DECRYPTED_CALIBRATION);
                break;
            case TestState.SAVE_DECRYPTED_CALIBRATION:
                setStateKeepBrightnessLevel(TestState.SAVE_CALIBRATION);
                break;
            case TestState.SAVE_CALIBRATION:
            case TestState.SAVE_BAR:
                // Brightness stepping for saves is left to onHandleSaveDone on the UI handler.
                mUiHandler.sendEmptyMessage(MessageId.SAVE_DONE);
                break;
            case TestState.INIT_BAR:
                setState(TestState.PREPARE_BAR);
                break;
            case TestState.CAPTURE_BAR:
                setStateWhenAtBrightnessLevel(TestState.FINISH_BAR, BrightnessLevel.DIM);
                break;
            case TestState.FINISH_BAR:
                setStateKeepBrightnessLevel(TestState.SAVE_BAR);
                break;
            case TestState.CALCULATE_SNR:
                setState(TestState.SAVE_CALIBRATION);
                break;
            case TestState.RESET_BAR:
                setState(TestState.CANCEL_BAR);
                break;
            case TestState.CANCEL_CALIBRATION:
                // Back to NOT_SET at DARK, which enables the start button again.
                resetState();
                break;
            case TestState.CANCEL_BAR:
                setState(TestState.INIT_BAR);
                break;
        }
    }

    @Override
    public void onCalibrationFailed(final FpcError error) {
        // The code is shown as eight hex digits, e.g. 255 gives 0x000000ff.
        String errorStr = Logger.format("Calibration failed with error code 0x%08x", error.getErrorCode());
        // An FPC_ERROR_STATE rejection outside a cancel becomes a reset request, not a failure:
        // bar states reset the bar target, all other states the calibration. Any other error, or
        // one during a cancel, ends the test with the error code.
        if (FpcError.Error.FPC_ERROR_STATE == error.getExternalEnum()) {
            if ((TestState.CANCEL_CALIBRATION != mState) && (TestState.CANCEL_BAR != mState)) {
                // Rejected outside of a cancel: ask for a reset of the bar target or the calibration
                mLogger.e("Calibration rejected - wrong state." + mState);
                if ((TestState.PREPARE_BAR == mState) || (TestState.INIT_BAR == mState)) {
                    setState(TestState.RESET_BAR);
                } else {
                    setState(TestState.RESET_CALIBRATION);
                }
                return;
            }
        }

        mLogger.e(errorStr);
        getLog().reportError(errorStr);
        onTestComplete(new SensorTestResult(SensorTestResult.ResultCode.ERROR, "", error.getErrorCode(), errorStr));
    }

    @Override
    public void onIlluminationLevelSet() {
        // Posted so the step for the current state runs on the UI handler.
        mUiHandler.sendEmptyMessage(MessageId.ILLUMINATION_LEVEL_SET);
    }

    @Override
    public void onIlluminationLevelFailed(final FpcError error) {
        // Any tuner failure ends the test; nothing retries the level.
        String errorStr = Logger.format("Set illumination level failed with error code 0x%08x", error.getErrorCode());
        mLogger.e(errorStr);
        getLog().reportError(errorStr);
        onTestComplete(new SensorTestResult(SensorTestResult.ResultCode.ERROR, "", error.getErrorCode(), errorStr));
    }

    @Override
    public String getDescription() {
        return "Optical SNR user interactive test";
    }

    private class UiHandler extends Handler {
        UiHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Exceptions from a message are logged and swallowed, so the main looper keeps running
            // and the state stays where it was.
            try {
                onHandleUiMessage(msg);
            } catch (Exception e) {
                mLogger.e("Unhandled Exception in UI Handler callback", e);
            }
        }
    }

    private static class MessageId {
        static final int SET_STATE = 1;
        static final int UPDATE_BUTTONS = 2;
        static final int REMOVE_HOTZONE_VIEW = 3;
        static final int ILLUMINATION_LEVEL_SET = 4;
        static final int SET_STATE_KEEP_BRIGHTNESS_LEVEL = 5;
        static final int SAVE_DONE = 6;
        /**
         * Alias for SET_STATE; see resetState for why an empty message means NOT_SET at DARK.
         */
        static final int RESET_STATE = SET_STATE;
    }

    private static class TestState {
        /**
         * Must stay 0, since RESET_STATE's empty message carries 0 as the state; the other values
         * are only compared for equality.
         */
        static final int NOT_SET = 0;
        static final int INIT_CALIBRATION = 1;
        static final int PREPARE_WHITE = 2;
        static final int CAPTURE_WHITE = 3;
        static final int PREPARE_BLACK = 4;
        static final int CAPTURE_BLACK = 5;
        static final int FINISH_CALIBRATION = 6;
        static final int SAVE_DECRYPTED_CALIBRATION = 7;
        static final int SAVE_CALIBRATION = 8;
        static final int INIT_BAR = 9;
        static final int PREPARE_BAR = 10;
        static final int CAPTURE_BAR = 11;
        static final int FINISH_BAR = 12;
        static final int SAVE_BAR = 13;
        static final int CALCULATE_SNR = 14;
        static final int RESET_CALIBRATION = 15;
        static final int RESET_BAR = 16;
        static final int CANCEL_CALIBRATION = 17;
        static final int CANCEL_BAR = 18;
        static final int COMPLETE = 19;
    }

    /**
     * Order matters: the code compares with >= and steps with += 1. DARK must stay 0, since
     * RESET_STATE's empty message carries 0 as the target and expects an immediate switch.
     */
    private static class BrightnessLevel {
        static final int DARK = 0;
        /**
         * The highest level: onHandleSaveDone and every DIM target treat it as the final pass.
         */
        static final int DIM = 1;
    }
}
