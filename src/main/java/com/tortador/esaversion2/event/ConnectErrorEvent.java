package com.tortador.esaversion2.event;

/**
 * Posted when a connection to a server fails.
 */
public class ConnectErrorEvent {
}
