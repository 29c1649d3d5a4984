package com.drameto.embermeter.installer;

import static com.drameto.embermeter.installer.TestSupport.click;
import static com.drameto.embermeter.installer.TestSupport.find;
import static com.drameto.embermeter.installer.TestSupport.login;
import static com.drameto.embermeter.installer.TestSupport.screen;
import static com.drameto.embermeter.installer.TestSupport.start;
import static com.drameto.embermeter.installer.TestSupport.text;
import static com.drameto.embermeter.installer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.drameto.embermeter.installer.activities.MainActivity;
import com.drameto.embermeter.installer.meter.EmberMeterStandIn;
import com.drameto.embermeter.installer.meter.ShadowReaderConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class TestExistingTest {
    /**
     * Expected text for EmberMeterStandIn.example(): its raw powers 12345, 2500, 800 and 0 appear
     * as 12.35, 2.50, 0.80 and 0.00 Watts, and its DIN value 1 as Submeter 1.
     */
    static final String EXAMPLE_DIN_SCREEN = "Home\nSubmeter 1\nIND\n"
            + "Main Feed\nHouse\n100 Amp Feed\n12.35 Watts\n"
            + "Solar 1\nRoof\n50 Amp Feed\n2.50 Watts\n"
            + "Controlled Load 1\nElectric Hot Water\n25 Amp Clamp\n0.80 Watts\n"
            + "Not Connected\n50 Amp Feed\n0.00 Watts\n"
            + "Modify\nConfigure Next DIN\n";

    @After
    public void tearDown() {
        // Destroys the activity and clears the shared controller, so the next test builds a fresh
        // one.
        TestSupport.stop();
    }

    static void openDinScreen() {
        click(R.id.installer_landing_test_existing);
        waitForDinScreen();
    }

    static void waitForDinScreen() {
        // The screen is filled from the app's meter threads, so this polls rather than idling
        // once; find also searches a shown dialog.
        waitFor("the DIN screen", () -> find(R.id.test_existing_din_din) != null);
    }

    static void waitForPower() {
        int[] ids = {R.id.test_existing_din_meas_1, R.id.test_existing_din_meas_2,
                R.id.test_existing_din_meas_3, R.id.test_existing_din_meas_4};
        // Every one of the four measurement views must have text, since screen() would otherwise
        // list their hints and the comparison would fail.
        waitFor("each channel's power", () -> Arrays.stream(ids).allMatch(id -> text(id).length() > 0));
    }

    @Test
    public void testExistingShowsTheMetersConfigAndPower() {
        // Here the reader is present from launch; the next test plugs it in while the app is
        // already waiting.
        EmberMeterStandIn.example().plugIn(RuntimeEnvironment.getApplication());
        start();
        login("QNM7WX");
        openDinScreen();
        waitForPower();
        assertEquals(EXAMPLE_DIN_SCREEN, screen());
    }

    @Test
    public void withNoReaderTestExistingWaitsThenOpensOnceAMeterIsPluggedIn() {
        MainActivity activity = start();
        login("QNM7WX");
        click(R.id.installer_landing_test_existing);
        assertEquals("Connecting\nPlease connect the USB infrared reader\n20\n", screen());
        // Advancing the main looper's clock by 5 seconds takes the countdown from 20 to 15.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("15", text(R.id.installer_landing_progress_text));

        EmberMeterStandIn.example().plugIn(activity);
        waitForDinScreen();
        assertEquals("Submeter 1", text(R.id.test_existing_din_din));
    }

    @Test
    public void aMeterFoundWhileTheAppIsInTheBackgroundOpensTheDinScreen() {
        MainActivity activity = start();
        login("QNM7WX");
        click(R.id.installer_landing_test_existing);
        // Backgrounds the activity as Android does, so the meter is found while the activity is
        // stopped.
        TestSupport.controller.pause().stop().saveInstanceState(new Bundle());

        EmberMeterStandIn.example().plugIn(activity);
        // The DIN view is awaited before resuming, so the screen opens while the activity is still
        // stopped.
        waitForDinScreen();
        TestSupport.controller.start().resume();
        assertEquals("Submeter 1", text(R.id.test_existing_din_din));
    }

    @Test
    public void theWaitingOverlayClosesOnBackAndAfterItsCountdown() {
        MainActivity activity = start();
        login("QNM7WX");
        click(R.id.installer_landing_test_existing);
        activity.onBackPressed();
        TestSupport.idle();
        // Back closes the overlay and leaves the landing screen.
        assertEquals(LoginLandingTest.LANDING, screen());

        click(R.id.installer_landing_test_existing);
        // Running the full 20 second countdown closes the overlay without a meter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(LoginLandingTest.LANDING, screen());
    }
}
