package com.solviria.mid.elk;

/** A failed report: a code and message, or the exception that ended it. */
public class CommonException extends Exception {
    private final int code;

    public CommonException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CommonException(Exception cause) {
        super(cause.getMessage(), cause);
        this.code = -1;
    }

    public int getCode() {
        return code;
    }
}
