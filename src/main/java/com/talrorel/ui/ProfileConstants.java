package com.talrorel.ui;

/**
 * Constants of profiles.
 */

public interface ProfileConstants {

    /**
     * The profile opened when none is named.
     */

    String DEFAULT_PROFILE = "default";
}
