package com.tortador.esaversion2.event;

/**
 * A bare value between screens; 2 asks the users list to load again.
 */
public class ValueEvent {
    public int value;

    public ValueEvent(int value) {
        this.value = value;
    }
}
