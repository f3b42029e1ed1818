package com.talrorel;

/**
 * The symbols shared by the user interfaces.
 */

public interface Symbols {
}
