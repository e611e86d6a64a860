package com.tortador.esaversion2.event;

/**
 * Asks a service to connect again: 1 for server 1, 2 for server 2.
 */
public class ErrorCodeEvent {
    private int status;

    public ErrorCodeEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
