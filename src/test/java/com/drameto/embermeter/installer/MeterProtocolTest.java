/*
 * Tests the meter protocol below the screens: frame checks on received bytes, the order of config
 * read commands, and how the fifth channel's type changes the other channels. It also tests COBS
 * framing of long runs and the connection check. receive feeds a frame byte by byte through
 * EmberMeterCommands.processResponse and returns the broadcasts it caused.
 */
package com.drameto.embermeter.installer;

import static com.drameto.embermeter.installer.TestSupport.start;
import static com.drameto.embermeter.installer.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.drameto.embermeter.installer.activities.MainActivity;
import com.drameto.embermeter.installer.meter.EmberMeterStandIn;
import com.drameto.embermeter.installer.meter.ShadowReaderConnection;
import com.drameto.embermeter.installer.util.COBS_Util;
import com.drameto.embermeter.installer.util.Constants.CmdType;
import com.drameto.embermeter.installer.util.DinConfig;
import com.drameto.embermeter.installer.util.EmberMeterCommands;
import com.drameto.embermeter.installer.util.EmberMeterConfigRead;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class MeterProtocolTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.stop();
    }

    private List<Intent> receive(byte[] frame) {
        // Cleared first, so only this frame's broadcasts are returned.
        shadowOf(app).clearBroadcastIntents();
        // A zero byte, the COBS frame delimiter, goes first so the frame is read from its start.
        EmberMeterCommands.processResponse((byte) 0, app);
        for (byte b : frame) {
            EmberMeterCommands.processResponse(b, app);
        }
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void onlyFramesWithTheirLengthAndCrcRightAreTakenIn() {
        byte[] mac = {1, 2, 3, 4, 5, 6, 7, 8};
        // The first byte equals the answer's length, 10 here. The badLength case below sets it to
        // 9 and must be dropped.
        byte[] answer = {10, 0x01, 1, 2, 3, 4, 5, 6, 7, 8};
        List<Intent> intents = receive(EmberMeterCommands.generateCommand(answer));
        assertEquals(1, intents.size());
        assertEquals("embermeter_mac_addr", intents.get(0).getStringExtra("data_type"));
        assertArrayEquals(mac, intents.get(0).getByteArrayExtra("extra_data"));

        byte[] badCrc = EmberMeterCommands.generateCommand(answer);
        // Flipping one bit near the frame's end, in the CRC, must drop the whole frame.
        badCrc[badCrc.length - 2] ^= 0x10;
        assertEquals(0, receive(badCrc).size());

        byte[] badLength = answer.clone();
        badLength[0] = 9;
        assertEquals(0, receive(EmberMeterCommands.generateCommand(badLength)).size());
    }

    @Test
    public void theConfigIsReadInItsOrderAndALateAnswerSkipsNoStep() {
        EmberMeterConfigRead read = new EmberMeterConfigRead();
        // Each step is a command type and how many positions it reads, 29 commands in all.
        Object[][] steps = {{CmdType.ADDR, 1}, {CmdType.COUPON, 1}, {CmdType.TYPE, 5}, {CmdType.NAME, 5},
                {CmdType.COMPO, 4}, {CmdType.CT_TYPE, 4}, {CmdType.MEAUS, 4}, {CmdType.DIN_ID, 1}, {CmdType.TARIFF, 4}};
        byte[][] first = {{3, 0x01, (byte) 0xA5}, {6, 0x20, (byte) 0xFD, 0, 0, 0x02}, {6, 0x20, (byte) 0xFD, 0, 0, 0x20},
                {6, 0x20, (byte) 0xFD, 0, 0, 0x30}, {6, 0x20, (byte) 0xFD, 0, 0, 0x40}, {6, 0x20, (byte) 0xFD, 1, 0, 0x01},
                {4, 0x10, 1, 2}, {6, 0x20, (byte) 0xFD, 0, 0, 0x03}, {6, 0x20, (byte) 0xFD, 0, 0, 0x50}};
        shadowOf(app).clearBroadcastIntents();
        for (int s = 0; s < steps.length; s++) {
            CmdType type = (CmdType) steps[s][0];
            for (int position = 0; position < (int) steps[s][1]; position++) {
                // cmd[0] gives how many leading bytes of the decoded command to compare.
                byte[] cmd = COBS_Util.cobs_decode(read.getConfigReadCommand());
                if (position == 0) {
                    assertArrayEquals(type.name(), first[s], Arrays.copyOf(cmd, cmd[0]));
                }
                // Clears for the wrong position or type must not advance the read, so no new
                // command is given while the current one waits.
                read.clearInProgressFlag(type, position + 1, app);
                read.clearInProgressFlag(CmdType.NAME == type ? CmdType.TYPE : CmdType.NAME, position, app);
                assertEquals(null, read.getConfigReadCommand());
                // Only the matching clear moves the read on to its next command.
                read.clearInProgressFlag(type, position, app);
            }
        }
        assertTrue(read.IsReadFinish());
        assertEquals("embermeter_config_update", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void theFifthChannelsTypeReplacesThePhaseAndSolarTypesOfTheOthers() {
        DinConfig config = new DinConfig(5);
        byte[] types = {0x40, 0x41, 0x40, 0x10};
        for (int i = 0; i < 4; i++) {
            config.processChannelTypeResponse(new byte[]{(byte) 0xFD, 0, 0, (byte) (0x20 + i), types[i]}, i, app);
        }
        // A fifth-channel type of 0x43 turns the channels holding 0x40 into 0x43 and leaves 0x41
        // and 0x10 alone.
        config.processChannelTypeResponse(new byte[]{(byte) 0xFD, 0, 0, 0x24, 0x43}, 4, app);
        assertArrayEquals(new byte[]{0x43, 0x41, 0x43, 0x10}, loadTypes(config));

        // A later 0x21 turns the 0x41 channel into 0x21, while 0x43 and 0x10 stay.
        config.processChannelTypeResponse(new byte[]{(byte) 0xFD, 0, 0, 0x24, 0x21}, 4, app);
        assertArrayEquals(new byte[]{0x43, 0x21, 0x43, 0x10}, loadTypes(config));
    }

    @Test
    public void aRunOfMoreThan254NonzeroBytesIsFramedInFullChunks() {
        byte[] run = new byte[600];
        Arrays.fill(run, (byte) 0x11);
        byte[] frame = COBS_Util.cobs_encode(run);
        assertEquals(604, frame.length);
        // Each full chunk is a 0xFF code byte and 254 data bytes, so the second code byte sits at
        // index 255.
        assertEquals((byte) 0xFF, frame[0]);
        assertEquals((byte) 0xFF, frame[255]);
        // Decoding yields the 600 bytes plus a trailing zero, 601 in all.
        assertArrayEquals(Arrays.copyOf(run, 601), COBS_Util.cobs_decode(frame));
    }

    static byte[] loadTypes(DinConfig config) {
        byte[] types = new byte[4];
        for (int i = 0; i < 4; i++) {
            types[i] = config.getChannel(i).getLoadType();
        }
        return types;
    }

    @Test
    public void theConnectionCheckSaysWhetherTheReaderOrTheMetersAnswerIsMissing() {
        MainActivity activity = start();
        assertEquals(R.string.usb_reader_not_connected, activity.validateEmberMeterConnection());
        EmberMeterStandIn meter = EmberMeterStandIn.example();
        meter.answering = false;
        meter.plugIn(activity);
        // With the meter silent the reader opens but no MAC arrives, so the check names the
        // missing answer.
        waitFor("the reader", () -> activity.validateEmberMeterConnection()
                == R.string.please_face_infrared_sensor_to_embermetre_when_light_are_flashing);
        meter.answering = true;
        waitFor("the meter's MAC", () -> activity.validateEmberMeterConnection() == -1);
        assertArrayEquals(meter.mac, activity.getCurrentMACAddr());
    }
}
