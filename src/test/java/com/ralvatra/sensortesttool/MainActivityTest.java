/*
 * Robolectric tests that launch MainActivity and drive its Optical SNR screen by clicking its
 * buttons or calling its sensor callbacks directly. They then poll what can be observed: step
 * text, button states, the result line, whether a HotzoneView window exists, whether a thread
 * named "OpticalSnr" is alive, and log lines by tag. Every wait goes through waitFor, which keeps
 * running the main looper so that posted answers and runOnUiThread updates are handled. Teardown
 * waits for the test's thread to end, so the next test starts without one.
 */
package com.ralvatra.sensortesttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.TextView;

import com.ralvatra.extension.util.FpcError;
import com.ralvatra.sensortesttool.views.HotzoneView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralvatra.sensortesttool");
        // Checks that the package's launcher intent resolves to MainActivity, so the test opens
        // the same activity a user would.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so onCreate has already
        // started the test when it returns.
        mController = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        mActivity = mController.get();
        waitFor(() -> stepIs(R.string.snr_test_state_not_set));
    }

    @After
    public void leave() {
        // Some tests destroy the activity themselves, and teardown skips the lifecycle calls in
        // that case.
        if (!mActivity.isDestroyed()) {
            mController.pause().stop().destroy();
        }
        // testThreadAlive matches by name across the whole process, so a thread left over from one
        // test would make the next test's checks wrong.
        waitFor(() -> !testThreadAlive());
    }

    @Test
    public void launchShowsNotSetWithOnlyStartEnabled() {
        assertTrue(button(R.id.snr_start_button).isEnabled());
        assertFalse(button(R.id.snr_capture_white_button).isEnabled());
        assertFalse(button(R.id.snr_capture_black_button).isEnabled());
        assertFalse(button(R.id.snr_capture_bar_button).isEnabled());
        assertFalse(hotzoneShown());
    }

    @Test
    public void calibrationCapturesWhiteAndBlackAtBothLevelsThenStartsTheBarTarget() {
        calibrate();
        // Captures (states 3 and 5) and finish (6) ran at DIM too; the saves (7, 8) ran at DARK.
        for (String step : new String[] {"0 (in state 3)", "1 (in state 3)", "0 (in state 5)", "1 (in state 5)",
                "0 (in state 6)", "1 (in state 6)", "0 (in state 7)", "0 (in state 8)"}) {
            assertTrue(step, logged("OpticalSnr", "Illumination set for brightness " + step));
        }
        // After calibration the hotzone remains on screen for the bar target.
        assertTrue(hotzoneShown());
    }

    @Test
    public void barCaptureEndsWithPassShownAndTheTestStopped() {
        calibrate();
        click(R.id.snr_capture_bar_button);
        // PASS comes from the sensor test's answer, which is posted on the main looper and handled
        // while waitFor idles it.
        waitFor(() -> resultText().equals("PASS"));
        waitFor(() -> !hotzoneShown() && !testThreadAlive());
    }

    @Test
    public void sensorStateErrorResetsTheCalibrationAndStartWorksAgain() {
        startCalibration();
        // Called directly, as the sensor library would report it; with FPC_ERROR_STATE the test
        // expects a return to the not-set step rather than an end.
        mActivity.mTest.onCalibrationFailed(new FpcError(7, FpcError.Error.FPC_ERROR_STATE));
        waitFor(() -> stepIs(R.string.snr_test_state_not_set) && button(R.id.snr_start_button).isEnabled());
        assertFalse(hotzoneShown());
        assertEquals(mActivity.getString(R.string.snr_test_start), button(R.id.snr_start_button).getText().toString());
        calibrate();
        // An empty result line shows the earlier error never completed the test.
        assertEquals("", resultText());
    }

    @Test
    public void sensorStateErrorRestartsTheBarTarget() {
        calibrate();
        mActivity.mTest.onCalibrationFailed(new FpcError(7, FpcError.Error.FPC_ERROR_STATE));
        // Once calibrated, the same error is expected to take the state from 18 back to 9, with
        // the bar capture offered again.
        waitFor(() -> logged("OpticalSnr", "State: 18 -> 9") && button(R.id.snr_capture_bar_button).isEnabled());
        click(R.id.snr_capture_bar_button);
        waitFor(() -> resultText().equals("PASS"));
    }

    @Test
    public void otherSensorErrorEndsTheTestWithError() {
        startCalibration();
        // A null external enum takes the other path: the test is expected to end with ERROR.
        mActivity.mTest.onCalibrationFailed(new FpcError(5, null));
        // Code 5 is shown as eight hex digits, 0x00000005.
        waitFor(() -> resultText().equals("ERROR\nCalibration failed with error code 0x00000005"));
        // Logged under the test case's own log tag, separate from the "OpticalSnr" tag used for
        // state lines.
        assertTrue(logged("optical_snr_test", "Calibration failed with error code 0x00000005"));
        waitFor(() -> !hotzoneShown() && !testThreadAlive());
    }

    @Test
    public void failedIlluminationLevelEndsTheTestWithError() {
        mActivity.mTest.onIlluminationLevelFailed(new FpcError(-1, null));
        // Code -1 is shown as its 32-bit two's-complement hex value, 0xffffffff.
        waitFor(() -> resultText().equals("ERROR\nSet illumination level failed with error code 0xffffffff"));
        assertTrue(logged("optical_snr_test", "Set illumination level failed with error code 0xffffffff"));
        // Start after the end: only the calibration that can't be made is reported.
        click(R.id.snr_start_button);
        waitFor(() -> logged("optical_snr_test", "Failed to init calibration"));
        assertEquals("ERROR\nFailed to init calibration", resultText());
        assertFalse(logged("optical_snr_test", "Failed to init illumination tuner"));
    }

    @Test
    public void leavingCancelsTheTestAndDropsQueuedSteps() {
        startCalibration();
        // Queued, not yet handled, when the activity is left.
        button(R.id.snr_capture_white_button).performClick();
        // Destroying the activity calls onDestroy, which cancels the test before the queued click
        // is handled.
        mController.pause().stop().destroy();
        waitFor(() -> !hotzoneShown() && !testThreadAlive());
        assertEquals("CANCELLED", resultText());
        // The white capture would have moved the state from 2 to 3, so the absence of this line
        // shows the queued step was dropped.
        assertFalse(logged("OpticalSnr", "State: 2 -> 3"));
    }

    private void startCalibration() {
        click(R.id.snr_start_button);
        // The hotzone is a separate window, so it is looked for through hotzoneShown, not in the
        // activity's views.
        waitFor(() -> button(R.id.snr_capture_white_button).isEnabled() && hotzoneShown());
    }

    private void calibrate() {
        startCalibration();
        assertTrue(stepIs(R.string.snr_test_state_prepare_white));
        click(R.id.snr_capture_white_button);
        waitFor(() -> button(R.id.snr_capture_black_button).isEnabled());
        assertTrue(stepIs(R.string.snr_test_state_prepare_black));
        click(R.id.snr_capture_black_button);
        waitFor(() -> button(R.id.snr_capture_bar_button).isEnabled());
        assertTrue(stepIs(R.string.snr_test_state_prepare_bar));
    }

    private Button button(int id) {
        return mActivity.findViewById(id);
    }

    private void click(int id) {
        // Asserting that the button is enabled makes a step fail when the screen doesn't offer it.
        assertTrue(button(id).isEnabled());
        button(id).performClick();
    }

    private boolean stepIs(int textId) {
        TextView step = mActivity.findViewById(R.id.snr_test_step_text);
        return mActivity.getString(textId).equals(step.getText().toString());
    }

    private String resultText() {
        return mActivity.mResultText.getText().toString();
    }

    private static boolean hotzoneShown() {
        // HotzoneView is added through the WindowManager, so it appears among the global window
        // views and not in the activity's own tree.
        return WindowManagerGlobal.getInstance().getWindowViews().stream().anyMatch(v -> v instanceof HotzoneView);
    }

    private static boolean testThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "OpticalSnr".equals(t.getName()));
    }

    private static boolean logged(String tag, String msg) {
        // Messages must match exactly, so a prefix or substring does not count.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> msg.equals(log.msg));
    }

    /**
     * Runs the main looper, while the sensor's stand-ins answer on the test's thread, until the
     * condition holds.
     */
    private static void waitFor(BooleanSupplier condition) {
        // Any wait that has not finished after 5 seconds fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Runs the main-looper work queued so far, including posted answers and UI updates,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives the test's own thread time to move on between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
