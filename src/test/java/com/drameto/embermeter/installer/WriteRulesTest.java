/*
 * Tests the configuration rules applied before writing to a meter: DinConfig.validateForWrite
 * returns -1 when a config may be written, else a message resource, and may rewrite load types,
 * mark summed channels and set the fifth channel. ChannelConfig and DinConfig readiness is traced
 * step by step. The last test queues a whole config in EmberMeterConfigWrite and walks its write
 * commands one at a time, decoding each COBS frame to check its header and value and acknowledging
 * it before the next one is released.
 */
package com.drameto.embermeter.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drameto.embermeter.installer.util.COBS_Util;
import com.drameto.embermeter.installer.util.ChannelConfig;
import com.drameto.embermeter.installer.util.Common;
import com.drameto.embermeter.installer.util.Constants.CmdType;
import com.drameto.embermeter.installer.util.DinConfig;
import com.drameto.embermeter.installer.util.EmberMeterConfigWrite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WriteRulesTest {

    /**
     * Load types go to channels named "1" upward, in order; channels not given keep DinConfig's
     * defaults.
     */
    private static DinConfig config(int... loadTypes) {
        DinConfig config = new DinConfig(5);
        for (int i = 0; i < loadTypes.length; i++) {
            config.setLoadType(String.valueOf(i + 1), loadTypes[i]);
        }
        return config;
    }

    /**
     * One digit per channel for the first four, e.g. "1010" when channels 1 and 3 are summed.
     */
    private static String summed(DinConfig config) {
        String summed = "";
        for (int i = 0; i < 4; i++) {
            summed += config.getChannel(i).getSummedByte();
        }
        return summed;
    }

    @Test
    public void aConfigPastTheLimitsOrWithTwoGroupsIsRefused() {
        assertEquals(R.string.configuration_is_not_valid_msg, config(0x20, 0x20, 0x21, 0x41).validateForWrite());
        DinConfig multiPhase = config(0x43, 0x43, 0x43, 0x40, 0x43);
        assertEquals(R.string.configuration_is_not_valid_msg, multiPhase.validateForWrite());
        // Two pairs of equal types give the other message, configuration_is_not_valid_msg_1,
        // rather than the generic one.
        assertEquals(R.string.configuration_is_not_valid_msg_1, config(0x10, 0x10, 0x20, 0x20).validateForWrite());
    }

    @Test
    public void aGroupOfTwoOrMoreIsSummedAndSetsTheFifthChannel() {
        // The two 0x10 channels become 0x40 and are marked summed ("1010"), and channel index 4
        // takes the group's type 0x10; 0x42 and 0x01 stay as they were.
        DinConfig singlePhase = config(0x10, 0x42, 0x10, 0x01);
        assertEquals(-1, singlePhase.validateForWrite());
        assertArrayEquals(new byte[]{0x40, 0x42, 0x40, 0x01}, MeterProtocolTest.loadTypes(singlePhase));
        assertEquals("1010", summed(singlePhase));
        assertEquals(0x10, singlePhase.getChannel(4).getLoadType());

        // A DinConfig built with 4 still has a channel at index 4, which takes the group's type.
        DinConfig fourChannels = new DinConfig(4);
        fourChannels.setLoadType("1", 0x10);
        fourChannels.setLoadType("2", 0x10);
        assertEquals(-1, fourChannels.validateForWrite());
        assertEquals(0x10, fourChannels.getChannel(4).getLoadType());

        // Channels of types 0x21, 0x20 and 0x21 all become 0x41 and summed, and channel index 4
        // takes 0x21.
        DinConfig solar = config(0x21, 0x20, 0x21, 0x01);
        assertEquals(-1, solar.validateForWrite());
        assertArrayEquals(new byte[]{0x41, 0x41, 0x41, 0x01}, MeterProtocolTest.loadTypes(solar));
        assertEquals("1110", summed(solar));
        assertEquals(0x21, solar.getChannel(4).getLoadType());

        // No two channels share a type, so nothing is summed and channel index 4 ends up 0x02.
        DinConfig single = config(0x10, 0x20, 0x43, 0x44);
        assertEquals(-1, single.validateForWrite());
        assertEquals("0000", summed(single));
        assertEquals(0x02, single.getChannel(4).getLoadType());
    }

    @Test
    public void aChannelIsReadyWithItsTypeAndTheCtOrDevicesItNeeds() {
        // 0x01 is ready on its own, 0x10 also needs a CT type, and 0x30 also needs a device count.
        ChannelConfig channel = new ChannelConfig("");
        assertFalse(channel.IsReadyForWrite());
        channel.setLoadType((byte) 0x01, false);
        assertTrue(channel.IsReadyForWrite());
        channel.setLoadType((byte) 0x10, false);
        assertFalse(channel.IsReadyForWrite());
        channel.setCTType(16026, false);
        assertTrue(channel.IsReadyForWrite());
        channel.setLoadType((byte) 0x30, false);
        assertFalse(channel.IsReadyForWrite());
        channel.setControlledLoadDevices(4);
        assertTrue(channel.IsReadyForWrite());

        DinConfig config = config(0x01, 0x01, 0x01, 0x01);
        // All four channels are ready, but the config also needs a coupon code.
        assertFalse(config.IsReadyForWrite());
        config.setCouponCode("IND");
        assertTrue(config.IsReadyForWrite());
    }

    @Test
    public void everyAttributeIsWrittenInItsOrderEachOnItsOwnAcknowledgement() {
        DinConfig config = config(0x10, 0x30, 0x01, 0x01, 0x02);
        config.setName("1", "Main");
        config.setControlledLoadDevices("2", 5);
        config.setCTType("1", 16026);
        config.setDIN(2);
        config.setCouponCode("IND");
        config.setInstallerID("QNM7WX");
        EmberMeterConfigWrite write = new EmberMeterConfigWrite();
        write.resetAllCmd(config);

        // Each row holds the command type, the cluster byte, the first attribute id and the number
        // of writes, so the 26 values run 0-4 types, 5-9 names, 10-13 compo, 14-17 summed, 18-21
        // CT, 22 DIN, 23 coupon, 24 installer ID and 25 date.
        Object[][] steps = {{CmdType.TYPE, 0, 0x20, 5}, {CmdType.NAME, 0, 0x30, 5}, {CmdType.COMPO, 0, 0x40, 4},
                {CmdType.SUMMED, 0, 0x10, 4}, {CmdType.CT_TYPE, 1, 0x01, 4}, {CmdType.DIN_ID, 0, 0x03, 1},
                {CmdType.COUPON, 0, 0x02, 1}, {CmdType.INSTALL_ID, 0, 0x00, 1}, {CmdType.INSTALL_DATE, 0, 0x01, 1}};
        List<byte[]> values = new ArrayList<>();
        for (Object[] step : steps) {
            for (int position = 0; position < (int) step[3]; position++) {
                // The decoded frame's first byte is the command length, so copyOf keeps only the
                // command and drops what follows it.
                byte[] cmd = COBS_Util.cobs_decode(write.getConfigWriteCommand());
                cmd = Arrays.copyOf(cmd, cmd[0]);
                // Write command 0x21, then 0xFD, the cluster, 0 and the attribute id (row start
                // plus position); the value begins at byte 6.
                byte[] header = {0x21, (byte) 0xFD, (byte) (int) step[1], 0, (byte) (position + (int) step[2])};
                assertArrayEquals(header, Arrays.copyOfRange(cmd, 1, 6));
                values.add(Arrays.copyOfRange(cmd, 6, cmd.length));
                // An acknowledgement for the wrong position must not release the next command;
                // only the matching one at 442 does.
                write.clearInProgressFlag((CmdType) step[0], position + 1);
                assertNull(write.getConfigWriteCommand());
                write.clearInProgressFlag((CmdType) step[0], position);
            }
        }
        assertNull(write.getConfigWriteCommand());
        assertTrue(EmberMeterConfigWrite.IsWriteFinish());
        assertArrayEquals(new byte[]{0x10}, values.get(0));
        assertArrayEquals("Main".getBytes(), values.get(5));
        // Value 11 is channel 2's compo: 5 devices as four little-endian bytes.
        assertArrayEquals(new byte[]{5, 0, 0, 0}, values.get(11));
        // Value 18 is channel 1's CT type: 16026 is 0x3E9A, sent low byte first.
        assertArrayEquals(new byte[]{(byte) 0x9A, 0x3E, 0, 0}, values.get(18));
        assertArrayEquals(new byte[]{2}, values.get(22));
        assertArrayEquals("IND".getBytes(), values.get(23));
        assertArrayEquals("QNM7WX".getBytes(), values.get(24));
        assertEquals(4, values.get(25).length);
        assertEquals(946684800000L, Common.getMilliForYear2000("UTC"));
    }
}
