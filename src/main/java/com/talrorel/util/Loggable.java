package com.talrorel.util;

/**
 * What a session, model or conduit logs to. The levels from the finest are watch, trace, debug,
 * info, warn and error.
 */

public interface Loggable {

    void watch(String message);

    void trace(String message);

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    /**
     * Only watch, debug and info have an enabled check. Trace, warn and error have none.
     */
    boolean isWatchEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
