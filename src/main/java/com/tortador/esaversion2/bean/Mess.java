/*
 * Pairs a command code, which the send queue checks for duplicates, with the built frame bytes;
 * the array is kept by reference, not copied.
 */
package com.tortador.esaversion2.bean;

import java.io.Serializable;

public class Mess implements Serializable {
    private int cmd;
    private byte[] mess;

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public byte[] getMess() {
        return mess;
    }

    public void setMess(byte[] mess) {
        this.mess = mess;
    }

    public Mess(int cmd, byte[] data) {
        this.cmd = cmd;
        this.mess = data;
    }
}
