package com.talrorel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * The properties of one session. They are read from the file &lt;name&gt;.properties when it
 * exists, then from the system properties, then from the environment when {@link #USE_ENV} is
 * set (TALROREL_HOST gives talrorel.host), then from the properties handed in; a later source
 * overrides an earlier one.
 */

public class TalrorelProperties {

    /**
     * The value of a true property.
     */

    public static final String TRUE = "true";

    /**
     * The value of a false property.
     */

    public static final String FALSE = "false";

    /**
     * True if the environment is read by properties built from now on.
     */

    public static boolean USE_ENV = false;

    /**
     * The properties.
     */

    private Properties myProperties = new Properties();

    /**
     * Constructor.
     * @param name the session name.
     */

    public TalrorelProperties(String name) throws TalrorelException {
        this(name, null);
    }

    /**
     * Constructor.
     * @param name the session name.
     * @param properties the properties handed in, or null.
     */

    public TalrorelProperties(String name, Properties properties) throws TalrorelException {
        // The file is resolved against the working directory, e.g. name "s3270test" reads
        // s3270test.properties. A missing file is not an error.
        File file = new File(name + ".properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                myProperties.load(in);
            } catch (IOException e) {
                // An unreadable file gets code 1, the same code as an unset or invalid property.
                throw new TalrorelException(1, "Cannot read " + file, e);
            }
        }
        // System properties override the file. They are copied now, so later System.setProperty
        // calls are not seen by this object.
        myProperties.putAll(System.getProperties());
        if (USE_ENV) {
            // Only TALROREL_ variables are read. TALROREL_LOG_LEVEL gives talrorel.log.level, so
            // names with capitals such as talrorel.logLevel cannot come from the environment.
            for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
                if (entry.getKey().startsWith("TALROREL_")) {
                    myProperties.setProperty(entry.getKey().toLowerCase().replace('_', '.'),
                        entry.getValue());
                }
            }
        }
        if (properties != null) {
            // Properties handed in go last and override every other source.
            myProperties.putAll(properties);
        }
    }

    /**
     * Get a property that must be set.
     */

    public String get(String name) throws TalrorelException {
        String value = myProperties.getProperty(name);
        if (value == null) {
            throw new TalrorelException(1, "Property " + name + " not set");
        }
        return value;
    }

    /**
     * Get a property or the default when it is not set.
     */

    public String get(String name, String def) {
        return myProperties.getProperty(name, def);
    }

    /**
     * Set a property.
     */

    public void set(String name, String value) {
        myProperties.setProperty(name, value);
    }

    /**
     * Get a boolean property or the default when it is not set.
     */

    public boolean getBoolean(String name, boolean def) {
        String value = myProperties.getProperty(name);
        // Only "true" in any case is true. Any other set value, even "yes", gives false rather
        // than the default.
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    /**
     * Get a number of zero or more that must be set.
     */

    public int getCardinal(String name) throws TalrorelException {
        return toCardinal(name, get(name), 0);
    }

    /**
     * Get a number of zero or more, or the default when it is not set.
     */

    public int getCardinal(String name, int def) throws TalrorelException {
        String value = myProperties.getProperty(name);
        // An empty value counts as set, so it fails parsing instead of giving the default.
        return value == null ? def : toCardinal(name, value, 0);
    }

    /**
     * Get a timeout in milliseconds that must be set.
     */

    public int getTimeout(String name) throws TalrorelException {
        return getCardinal(name);
    }

    /**
     * Get a timeout in milliseconds, or the default when it is not set.
     */

    public int getTimeout(String name, int def) throws TalrorelException {
        return getCardinal(name, def);
    }

    /**
     * Get a field number, counted from 1.
     */

    public int getField(String name) throws TalrorelException {
        // Field numbers start at 1, so 0 is rejected.
        return toCardinal(name, get(name), 1);
    }

    /**
     * Get an offset in a field, counted from 1.
     */

    public int getOffset(String name) throws TalrorelException {
        return toCardinal(name, get(name), 1);
    }

    /**
     * min is 0 for counts and timeouts and 1 for field numbers and offsets.
     */
    private static int toCardinal(String name, String value, int min) throws TalrorelException {
        try {
            int number = Integer.parseInt(value.trim());
            if (number >= min) {
                return number;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        // A non-number and a number below min both end here with code 1, e.g. "-5" with min 0 or
        // "0" with min 1.
        throw new TalrorelException(1, "Invalid value " + value + " of property " + name);
    }
}
