package com.talrorel.util;

import java.util.Date;

/**
 * Logs the messages of one session to standard error. The level is taken from the property
 * talrorel.logLevel (watch, trace, debug, info, warn or error; warn by default).
 */

public class Logger implements Loggable {

    /**
     * The line separator.
     */

    public static final String NL = System.getProperty("line.separator");

    /**
     * The level names, finest first.
     */

    private static final String[] LEVELS = {"WATCH", "TRACE", "DEBUG", "INFO", "WARN", "ERROR"};

    /**
     * The session name.
     */

    private String myName;

    /**
     * The index of the finest level logged.
     */

    private int myLevel;

    /**
     * Constructor.
     * @param name the session name.
     * @param properties the session properties.
     */

    public Logger(String name, TalrorelProperties properties) {
        // Lookup ignores case and surrounding blanks, e.g. " debug " gives 2; an unknown name
        // gives -1.
        myName = name;
        myLevel = java.util.Arrays.asList(LEVELS).indexOf(
            properties.get("talrorel.logLevel", "warn").trim().toUpperCase());
        if (myLevel < 0) {
            // An unknown level falls back to WARN, index 4, which is also the default.
            myLevel = 4;
        }
    }

    private void log(int level, String message) {
        // A message prints only at or above the finest level logged; at WARN only warn and error
        // print.
        if (level >= myLevel) {
            System.err.println(new Date() + " " + LEVELS[level] + " [" + myName + "] " + message);
        }
    }

    public void watch(String message) {
        log(0, message);
    }

    public void trace(String message) {
        log(1, message);
    }

    public void debug(String message) {
        log(2, message);
    }

    public void info(String message) {
        log(3, message);
    }

    public void warn(String message) {
        log(4, message);
    }

    public void error(String message) {
        log(5, message);
    }

    public boolean isWatchEnabled() {
        return myLevel <= 0;
    }

    public boolean isDebugEnabled() {
        return myLevel <= 2;
    }

    public boolean isInfoEnabled() {
        return myLevel <= 3;
    }
}
