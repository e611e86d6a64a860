/*
 * Checks the rules the network code rests on, with no server involved: RingBuffer, the frame
 * layout from DevicePacket, and the checksum and fixed-width string and int fields from ByteUtils.
 * It also covers rank lookups in CodeString and the device list kept by OnlineDeviceManager. Each
 * test holds worked numbers that any change to these rules has to keep.
 */
package com.tortador.esaversion2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tortador.esaversion2.base.OnlineDeviceManager;
import com.tortador.esaversion2.bean.CodeString;
import com.tortador.esaversion2.event.DevicePacket;
import com.tortador.esaversion2.util.ByteUtils;
import com.tortador.esaversion2.util.RingBuffer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: the receive buffer, the frame and its fields, the ranks, the device list.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void ringBufferWrapsDropsWhatDoesNotFitAndIgnoresLongSkips() {
        // Trace with capacity 8: writing 6 and skipping 5 leaves [6], and 4 more make 5 bytes;
        // peek(8) returns only those 5 and removes none. Writing 4 more would need 9, and the size
        // stays 5, so that write keeps nothing. skip(6) asks for more than the 5 held and changes
        // nothing; skip(5) empties the buffer, and peek then gives an empty array.
        RingBuffer buffer = new RingBuffer(8);
        buffer.write(new byte[]{1, 2, 3, 4, 5, 6});
        buffer.skip(5);
        buffer.write(new byte[]{7, 8, 9, 10});
        assertArrayEquals(new byte[]{6, 7, 8, 9, 10}, buffer.peek(8));
        buffer.write(new byte[]{11, 12, 13, 14});
        assertEquals(5, buffer.size());
        buffer.skip(6);
        assertEquals(5, buffer.size());
        buffer.skip(5);
        assertEquals(0, buffer.peek(4).length);
    }

    @Test
    public void frameCarriesItsFieldsAndAChecksumOverTheLength() {
        // A 3-byte payload gives 15 bytes: '$' at 0, the length 11 at 2, the command at 4, then
        // the payload, and at 13 the checksum of the 11 bytes starting at 2. The command 0x8010
        // comes back as a negative short.
        byte[] frame = new DevicePacket(0x8010, new byte[]{1, 2, 3}).build();
        assertEquals(15, frame.length);
        assertEquals('$', frame[0]);
        assertEquals(11, ByteUtils.readShortAt(frame, 2));
        assertEquals((short) 0x8010, ByteUtils.readShortAt(frame, 4));
        assertEquals(ByteUtils.computeChecksum(frame, 2, 11), ByteUtils.readShortAt(frame, 13));
        // An odd last byte counts as a low byte, and carries fold back in.
        assertEquals((short) ~0x0201, ByteUtils.computeChecksum(new byte[]{1, 2}, 0, 2));
        // A lone byte 5 is taken as the low byte, 0x0005, then inverted.
        assertEquals((short) ~0x0005, ByteUtils.computeChecksum(new byte[]{5}, 0, 1));
        // 0xFFFF plus 0x0002 is 0x10001; folding the carry back in gives 0x0002, which is then
        // inverted.
        assertEquals((short) ~0x0002, ByteUtils.computeChecksum(new byte[]{-1, -1, 2, 0}, 0, 4));
    }

    @Test
    public void fixedWidthFieldsAreCutOrPaddedAndReadBackTrimmed() {
        // 24 bytes hold a 16-byte field, a 4-byte field and a 4-byte int. pos is a one-slot array
        // that each call moves on by the width it wrote or read.
        byte[] data = new byte[24];
        int[] pos = {0};
        ByteUtils.writeGbkString("CG7-0001-TOO-LONG-NAME", 16, data, pos);
        ByteUtils.writeGbkString("ab", 4, data, pos);
        ByteUtils.writeInt(-2, data, pos);
        assertEquals(24, pos[0]);
        pos[0] = 0;
        // The 22-character name was cut to its first 16 bytes, and "ab" comes back without its 2
        // padding bytes.
        assertEquals("CG7-0001-TOO-LON", ByteUtils.readGbkString(data, pos, 16));
        assertEquals("ab", ByteUtils.readGbkString(data, pos, 4));
        assertEquals(-2, ByteUtils.readInt(data, pos));
    }

    @Test
    public void ranksListThoseBelowAndMapBack() {
        RuntimeEnvironment.getApplication();
        // With true, rank 0x10 lists itself and the ranks below it, 0x20 and 0x100; rank 0x100
        // with false has none.
        String[] names = CodeString.getPriorityNames(0x10, true);
        assertEquals(Arrays.asList(CodeString.getPriorityName(0x10), CodeString.getPriorityName(0x20),
                CodeString.getPriorityName(0x100)), Arrays.asList(names));
        assertEquals(0, CodeString.getPriorityNames(0x100, false).length);
        assertEquals(0x20, CodeString.getPriorityCode(names[1]));
        // Unknown names and codes map to -1.
        assertEquals(-1, CodeString.getPriorityCode("nobody"));
        assertEquals(-1, CodeString.getPriorityIcon(0x03));
    }

    @Test
    public void deviceListKeepsKnownStatesAndDropsMissingDevices() {
        // getInstance gives one shared manager, so earlier state may still be in it; updateDevices
        // replaces the list.
        OnlineDeviceManager manager = OnlineDeviceManager.getInstance();
        manager.updateDevices(Arrays.asList("A", "B"));
        manager.setDeviceState("A", 2);
        // C is not listed yet when its state is set.
        manager.setDeviceState("C", 5);
        manager.updateDevices(Arrays.asList("A", "C"));
        assertEquals(2, manager.getDeviceState("A"));
        // A keeps its state 2 across the update. C, newly listed, starts at 0, so the 5 set
        // earlier was not kept. B is dropped.
        assertEquals(0, manager.getDeviceState("C"));
        assertEquals(false, manager.onlineDevices.containsKey("B"));
    }
}
