package com.talrorel;

import com.talrorel.telnet.ModelVt;
import com.talrorel.ui.SwingVt;
import com.talrorel.ui.UserInterface;
import com.talrorel.util.Loggable;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.util.Properties;

/**
 * Screen scraper for VT terminals over telnet. A talrorel.host of "file:name" replays a recorded
 * host stream from the file.
 */

public class SessionVt extends AbstractSession {

    public SessionVt(String name, Properties properties) throws TalrorelException {
        super(name, properties);
    }

    public SessionVt(String name) throws TalrorelException {
        this(name, (Properties)null);
    }

    @Override
    AbstractModel createModel(TalrorelProperties properties, Loggable logger)
        throws TalrorelException {
        return new ModelVt(properties, logger);
    }

    /**
     * A viewer window of the session when the property window is true.
     */

    @Override
    protected UserInterface createUi() throws TalrorelException {
        // Without window=true there is no viewer, and null is returned.
        if (myProperties.getBoolean("window", false)) {
            return new SwingVt(this);
        }
        return null;
    }

    @Override
    void openModel() throws TalrorelException {
        String host = myProperties.get("talrorel.host", "");
        // A "file:" host replays a recording, and substring(5) drops exactly those five
        // characters, so "file:run.log" opens "run.log". Any other host, including the empty
        // default, connects.
        if (host.startsWith("file:")) {
            ((ModelVt)myModel).open(host.substring(5));
        } else {
            myModel.connect();
        }
    }
}
