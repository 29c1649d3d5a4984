/*
 * Robolectric tests of the configure-new and modify screens writing a config to a meter attached
 * through ShadowReaderConnection. Each test drives the UI with the TestSupport helpers, then
 * checks the meter's attributes map through key and the text the screens show. They cover a write
 * that waits for a reader, a MAC check that refuses another meter, coupon codes kept in
 * preferences, and greyed-out load types for the next DIN. They also cover a write paused in the
 * background and a write ended by a silent meter. tearDown stops TestSupport after each test.
 */
package com.drameto.embermeter.installer;

import static com.drameto.embermeter.installer.TestSupport.click;
import static com.drameto.embermeter.installer.TestSupport.enter;
import static com.drameto.embermeter.installer.TestSupport.find;
import static com.drameto.embermeter.installer.TestSupport.login;
import static com.drameto.embermeter.installer.TestSupport.pick;
import static com.drameto.embermeter.installer.TestSupport.screen;
import static com.drameto.embermeter.installer.TestSupport.start;
import static com.drameto.embermeter.installer.TestSupport.text;
import static com.drameto.embermeter.installer.TestSupport.type;
import static com.drameto.embermeter.installer.TestSupport.waitFor;
import static com.drameto.embermeter.installer.meter.EmberMeterStandIn.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drameto.embermeter.installer.activities.MainActivity;
import com.drameto.embermeter.installer.meter.EmberMeterStandIn;
import com.drameto.embermeter.installer.meter.ShadowReaderConnection;
import com.drameto.embermeter.installer.util.HexData;
import com.drameto.embermeter.installer.util.PrefUtil;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class ConfigureWriteTest {
    private EmberMeterStandIn meter;
    private MainActivity activity;

    @After
    public void tearDown() {
        TestSupport.stop();
    }

    private void startWithMeter() {
        meter = EmberMeterStandIn.example();
        activity = start();
        // The meter is plugged in right after start and before login, so its MAC can already
        // arrive while the landing screen opens.
        meter.plugIn(activity);
        login("QNM7WX");
    }

    /**
     * channel runs from 1 to 4. A null name skips the name, and a negative ctType skips the CT
     * type, as for a channel with no load.
     */
    private void channel(int channel, int loadType, String name, int ctType) {
        int[][] ids = {{R.id.configure_new_load_type_1, R.id.configure_new_name_1, R.id.configure_new_ct_type_1},
                {R.id.configure_new_load_type_2, R.id.configure_new_name_2, R.id.configure_new_ct_type_2},
                {R.id.configure_new_load_type_3, R.id.configure_new_name_3, R.id.configure_new_ct_type_3},
                {R.id.configure_new_load_type_4, R.id.configure_new_name_4, R.id.configure_new_ct_type_4}};
        click(ids[channel - 1][0]);
        pick(loadType);
        if (name != null) {
            click(ids[channel - 1][1]);
            enter(name);
        }
        if (ctType >= 0) {
            click(ids[channel - 1][2]);
            pick(ctType);
        }
    }

    /**
     * Clicks write and returns once the DIN screen is back, which is how a finished write shows.
     */
    private void waitForWrite() {
        click(R.id.configure_new_write);
        TestExistingTest.waitForDinScreen();
    }

    @Test
    public void configureNewWaitsForAMeterThenWritesTheConfigAndShowsWhatTheMeterHolds() {
        activity = start();
        login("QNM7WX");
        click(R.id.installer_landing_configure_new);
        // Write stays disabled until the DIN, the coupon code and each channel's fields are set.
        assertFalse(find(R.id.configure_new_write).isEnabled());
        click(R.id.configuration_new_din);
        pick(2);
        click(R.id.configuration_new_coupon_code);
        pick(R.id.coupon_code_list_view, 0);
        channel(1, 1, "Kitchen", 0);
        channel(2, 2, "Garage", 2);
        // Channel 3 gets its name from two picks in the name dialog confirmed with button1, and
        // write stays disabled until its CT type is chosen.
        click(R.id.configure_new_load_type_3);
        pick(4);
        click(R.id.configure_new_name_3);
        pick(1);
        pick(2);
        click(android.R.id.button1);
        assertFalse(find(R.id.configure_new_write).isEnabled());
        click(R.id.configure_new_ct_type_3);
        pick(3);
        channel(4, 0, null, -1);
        assertTrue(find(R.id.configure_new_write).isEnabled());
        click(R.id.configure_new_write);
        // With no reader yet, the write waits on the connecting dialog instead of failing.
        assertEquals("Connecting\nPlease connect the USB infrared reader\n20\n", screen());
        // The activity is stopped with its state saved while the write waits, and plugging the
        // meter in must still finish the write.
        TestSupport.controller.pause().stop().saveInstanceState(new Bundle());

        meter = EmberMeterStandIn.example();
        meter.plugIn(activity);
        TestExistingTest.waitForDinScreen();
        TestSupport.controller.start().resume();
        assertArrayEquals(new byte[]{3}, meter.attributes.get(key(0, 0x03)));
        // Each assert checks one attribute written from the form; for example, the channel 1 name
        // is stored as the raw bytes of "Kitchen".
        assertArrayEquals("Kitchen".getBytes(), meter.attributes.get(key(0, 0x30)));
        assertArrayEquals(new byte[]{6, 0, 0, 0}, meter.attributes.get(key(0, 0x42)));
        // 4813 is stored least significant byte first, just as HexData.intToByteArrayReverse packs
        // it.
        assertArrayEquals(HexData.intToByteArrayReverse(4813), meter.attributes.get(key(1, 0x03)));
        assertArrayEquals(new byte[]{0x02}, meter.attributes.get(key(0, 0x24)));
        assertArrayEquals("QNM7WX".getBytes(), meter.attributes.get(key(0, 0x00)));
        assertEquals(4, meter.attributes.get(key(0, 0x01)).length);
        // The write also uploads the config under the meter's MAC, written as hex with no
        // separator.
        Map<?, ?> uploaded = (Map<?, ?>) FirebaseDatabase.getInstance().values.get("embermeter/0013A200415B3C01");
        assertEquals(3, uploaded.get("din_id"));
        assertEquals("QNM7WX", uploaded.get("i_id"));

        // After the write, the DIN screen fills in power from the meter's measurement answers.
        TestExistingTest.waitForPower();
        assertEquals("Home\nSubmeter 3\nIND\n"
                + "Main Feed\nKitchen\n100 Amp Feed\n12.35 Watts\n"
                + "Solar 1\nGarage\n50 Amp Feed\n2.50 Watts\n"
                + "Controlled Load 1\nPool, Spa\n25 Amp Clamp\n0.80 Watts\n"
                + "Not Connected\n50 Amp Feed\n0.00 Watts\n"
                + "Modify\nConfigure Next DIN\n", screen());
    }

    @Test
    public void couponCodesAreListedAddedDeletedAndKeptInPreferences() {
        startWithMeter();
        click(R.id.installer_landing_configure_new);
        click(R.id.configuration_new_coupon_code);
        assertEquals("Edit\nIND\nDelete\nOK\n", screen());
        click(R.id.zones_button);
        type(R.id.coupon_code_add_new, "abc");
        click(R.id.coupon_code_add_btn);
        // Codes are kept in upper case, so "abc" is stored as "ABC".
        assertEquals(new HashSet<>(Arrays.asList("IND", "ABC")), PrefUtil.getCouponCodes(activity));

        click(R.id.zones_button);
        ListView list = (ListView) find(R.id.coupon_code_list_view);
        View row = list.getChildAt(0);
        String deleted = ((TextView) row.findViewById(R.id.list_item_name)).getText().toString();
        TestSupport.tap(row.findViewById(R.id.list_item_delete_label));
        // Tapping the delete label slides the row left to show its delete button.
        assertTrue(((ViewGroup.MarginLayoutParams) row.findViewById(R.id.list_item_row).getLayoutParams()).leftMargin < 0);
        row.findViewById(R.id.list_item_delete_btn).performClick();
        click(R.id.zones_button);
        Set<String> kept = PrefUtil.getCouponCodes(activity);
        assertEquals(1, kept.size());
        assertFalse(kept.contains(deleted));

        // Picking the one code left puts it into the coupon code field.
        pick(R.id.coupon_code_list_view, 0);
        assertEquals(kept.iterator().next(), text(R.id.configuration_new_coupon_code));
    }

    @Test
    public void modifyWritesTheConfigBackToItsOwnMeterOnly() {
        startWithMeter();
        TestExistingTest.openDinScreen();
        click(R.id.test_existing_din_modify);
        assertEquals("Submeter 1", text(R.id.configuration_new_din));
        assertEquals("House", text(R.id.configure_new_name_1));
        assertTrue(find(R.id.configure_new_write).isEnabled());

        byte[] mac = meter.mac;
        // A different MAC makes the meter answer as another device. The write must then refuse and
        // leave every attribute as it was.
        meter.mac = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        waitFor("the other meter", () -> activity.getCurrentMACAddr()[0] == 1);
        Map<Integer, byte[]> before = new HashMap<>(meter.attributes);
        click(R.id.configure_new_write);
        assertEquals("Invalid Meter\nThis config belongs to another EmberMeter\n20\n", screen());
        TestSupport.idle();
        assertEquals(before, meter.attributes);

        meter.mac = mac;
        waitFor("the meter", () -> activity.getCurrentMACAddr()[0] == 0);
        waitForWrite();
        // Compared by reference: the write replaced the stored name array even though the name is
        // still House.
        assertTrue(meter.attributes.get(key(0, 0x30)) != before.get(key(0, 0x30)));
        assertEquals("House", text(R.id.test_existing_din_name_1));
    }

    @Test
    public void configureNextDinOpensOnTheNextDinWithTheUsedLoadTypesGreyedOut() {
        startWithMeter();
        TestExistingTest.openDinScreen();
        click(R.id.test_existing_din_config_next);
        assertEquals("Submeter 2", text(R.id.configuration_new_din));
        assertEquals("IND", text(R.id.configuration_new_coupon_code));

        click(R.id.configure_new_load_type_1);
        ListAdapter types = ((AlertDialog) TestSupport.shownDialog()).getListView().getAdapter();
        boolean[] enabled = new boolean[types.getCount()];
        for (int i = 0; i < enabled.length; i++) {
            enabled[i] = types.isEnabled(i);
        }
        // Entries 1, 2 and 4 of the 14 load types are disabled, greyed out as already used.
        assertArrayEquals(new boolean[]{true, false, false, true, false, true, true, true, true, true, true, true, true, true}, enabled);
        click(android.R.id.button2);

        click(R.id.configuration_new_din);
        pick(1);
        assertEquals("Submeter 3", text(R.id.configuration_new_din));
    }

    @Test
    public void aWriteLeftForTheBackgroundStopsThereAndStartsAgainOnReturn() throws InterruptedException {
        startWithMeter();
        TestExistingTest.openDinScreen();
        click(R.id.test_existing_din_modify);
        // With the meter silent, the first write command still lands but gets no answer, so the
        // write stays on that step.
        meter.answering = false;
        byte[] type = meter.attributes.get(key(0, 0x20));
        click(R.id.configure_new_write);
        // Array references show each new command, because a resend stores a new array.
        waitFor("the first command", () -> meter.attributes.get(key(0, 0x20)) != type);
        TestSupport.controller.pause();
        byte[] sent = meter.attributes.get(key(0, 0x20));
        // The same array after three seconds paused proves nothing was resent while in the
        // background.
        Thread.sleep(3000);
        assertSame(sent, meter.attributes.get(key(0, 0x20)));

        meter.answering = true;
        TestSupport.controller.resume();
        TestExistingTest.waitForDinScreen();
        assertNotSame(sent, meter.attributes.get(key(0, 0x20)));
    }

    @Test
    public void aMeterThatStopsAnsweringEndsTheWriteInTheFailedDialog() {
        startWithMeter();
        TestExistingTest.openDinScreen();
        click(R.id.test_existing_din_modify);
        meter.answering = false;
        click(R.id.configure_new_write);
        // After 21 seconds the dialog still says Updating; the failed dialog appears only later,
        // within the write's own limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(screen().startsWith("Updating\n"));
        waitFor("the write's time limit", 60, () -> screen().startsWith("Write EmberMeter Failed\n"));
    }
}
