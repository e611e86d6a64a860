package com.tortador.esaversion2.event;

/**
 * A reply frame from a server: its command, its status and the data it carried.
 */
public class CommandEvent {
    private int cmd;
    private int status;
    private byte[] data;

    public CommandEvent(int cmd, int status, byte[] data) {
        this.cmd = cmd;
        this.status = status;
        this.data = data;
    }

    public int getCmd() {
        return cmd;
    }

    public byte[] getData() {
        return data;
    }
}
