package com.tortador.esaversion2.event;

import com.tortador.esaversion2.bean.CodeString;

/**
 * A reply frame with a non-zero status: the command it answers and the error code.
 */
public class CodePair {
    private int code;
    private int value;

    public CodePair(int code, int value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return value;
    }

    public String describe() {
        return CodeString.getCommandText(code) + ": " + CodeString.getErrorText(value);
    }
}
