package com.talrorel.util;

/**
 * The exception thrown by sessions, models and conduits. It carries an error code that the user
 * interfaces act on, the text of the error and, optionally, the exception that caused it.
 */

public class TalrorelException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The error code.
     */

    private int myError;

    /**
     * The text of the error.
     */

    private String myText;

    /**
     * The nested exception, or null.
     */

    private Throwable myException;

    /**
     * Constructor with a text only; the error code is 0.
     * @param text the text.
     */

    public TalrorelException(String text) {
        this(0, text, null);
    }

    /**
     * Constructor wrapping another exception; the error code is 0.
     * @param exception the nested exception.
     */

    public TalrorelException(Throwable exception) {
        // The text is exception.toString(), so a null exception throws NullPointerException here.
        this(0, exception.toString(), exception);
    }

    /**
     * Constructor with an error code and a text.
     * @param error the error code.
     * @param text the text.
     */

    public TalrorelException(int error, String text) {
        this(error, text, null);
    }

    /**
     * Constructor with an error code, a text and a nested exception.
     * @param error the error code.
     * @param text the text.
     * @param exception the nested exception.
     */

    public TalrorelException(int error, String text, Throwable exception) {
        // Passing text and cause to super keeps getCause and the printed stack trace in step with
        // the fields.
        super(text, exception);
        myError = error;
        myText = text;
        myException = exception;
    }

    /**
     * Get the error code.
     */

    public int getError() {
        return myError;
    }

    /**
     * Get the text of the error.
     */

    public String getText() {
        return myText;
    }

    /**
     * Get the nested exception.
     */

    public Throwable getException() {
        return myException;
    }

    /**
     * Is there a nested exception.
     */

    public boolean hasException() {
        return myException != null;
    }

    /**
     * The message holds the error code and the text.
     */

    @Override
    public String getMessage() {
        // This differs from getText: code 10 and text "bad" give "Error 10: bad".
        return "Error " + myError + ": " + myText;
    }
}
