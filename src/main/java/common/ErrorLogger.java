package common;

import logging.Logger;

/** Records unexpected errors of a component's step in the app's log. */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void log(String component, String stage, String message) {
        Logger.e(component, stage + ": " + message);
    }
}
