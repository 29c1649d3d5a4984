package com.drameto.embermeter.installer;

import com.drameto.embermeter.installer.meter.EmberMeterStandIn;
import com.drameto.embermeter.installer.meter.ShadowReaderConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's start command: MainActivity on Robolectric, with the meter stand-in plugged in
 * unless -Dmeter=none; prints the texts of the screen it opens on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class StartApp {
    @Test
    public void start() {
        if (!"none".equals(System.getProperty("meter"))) {
            EmberMeterStandIn.example().plugIn(RuntimeEnvironment.getApplication());
        }
        TestSupport.start();
        System.out.println("=== " + TestSupport.controller.get().getTitle() + " ===");
        System.out.print(TestSupport.screen());
        TestSupport.stop();
    }
}
