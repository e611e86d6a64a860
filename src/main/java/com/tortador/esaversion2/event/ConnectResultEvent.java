package com.tortador.esaversion2.event;

/**
 * Posted when a connection to a server succeeds.
 */
public class ConnectResultEvent {
    private int status;

    public ConnectResultEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
