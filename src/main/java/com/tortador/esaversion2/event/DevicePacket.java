package com.tortador.esaversion2.event;

import com.tortador.esaversion2.util.ByteUtils;

/**
 * A request to send: "$$", length L = 8 + data length, cmd, zero, status 0, the data, then the
 * checksum of bytes 2 to 2 + L - 1. All numbers little-endian; L + 4 bytes in all.
 */
public class DevicePacket {
    private int cmd;
    private byte[] data;

    public DevicePacket(int cmd, byte[] data) {
        this.cmd = cmd;
        this.data = data;
    }

    public int getCmd() {
        return cmd;
    }

    public byte[] build() {
        int len = 8 + data.length;
        byte[] frame = new byte[len + 4];
        int[] pos = {0};
        ByteUtils.writeByte((byte) '$', frame, pos);
        ByteUtils.writeByte((byte) '$', frame, pos);
        ByteUtils.writeShort((short) len, frame, pos);
        ByteUtils.writeShort((short) cmd, frame, pos);
        ByteUtils.writeShort((short) 0, frame, pos);
        ByteUtils.writeShort((short) 0, frame, pos);
        System.arraycopy(data, 0, frame, pos[0], data.length);
        pos[0] += data.length;
        ByteUtils.writeShort(ByteUtils.computeChecksum(frame, 2, len), frame, pos);
        return frame;
    }
}
