/*
 * Links the shared user-interface adapter to a 3270 session shown in Swing. createSession makes
 * Session3270 objects, and the navigation and field methods cast getSession() to Session3270 and
 * pass their calls through. getPositionInfo builds a text summary of one screen position. There
 * are three constructors: one takes a given window and session, one wraps an existing session with
 * an optional window, and one starts from a user and profile with a new JFrameWindow3270. main
 * uses the third with development mode on. Product, version and isEval return fixed values.
 */
package com.talrorel.ui.swing;

import com.talrorel.AbstractSession;
import com.talrorel.Field;
import com.talrorel.Location;
import com.talrorel.Session3270;
import com.talrorel.ui.AbstractUserInterfaceAdapter;
import com.talrorel.ui.ProfileConstants;
import com.talrorel.ui.WindowView;
import com.talrorel.util.TalrorelException;

import java.util.Properties;

import javax.swing.JOptionPane;

public class Swing3270Adapter
        extends AbstractUserInterfaceAdapter {
    
    /**
     * The short product name.
     */
    protected static final String PRODUCT_NAME = "Swing 3270";
    
    /**
     * Passes the window and session to the parent unchanged.
     */
    public Swing3270Adapter(final WindowView win,
            final Session3270 ses)
            throws TalrorelException {
        
        super(win, ses);
        
    }
    
    /**
     * Wraps an existing session. A JFrameWindow3270 is created only when the "window" property is
     * true, and the adapter is then opened, marked connected and shows the session's screen.
     */
    public Swing3270Adapter(final Session3270 ses)
            throws TalrorelException {
        
        super(null, ses);
        
        // The "window" property defaults to false, so by default no window is created.
        if (getProps().getBoolean("window", false)) {
            myWindow = new JFrameWindow3270();
            myWindow.setAdapter(this);
        }
        
        open(null);
        
        setConnected(true);
        
        // Without a window the adapter is still opened and marked connected, but nothing is shown.
        if (myWindow != null) {
            myWindow.begin();
            update();
        }
    }
    
    protected Swing3270Adapter(final String userName,
            final String profileName, final boolean development)
            throws TalrorelException {
        
        // The parent receives a new JFrameWindow3270 along with the user, profile and development
        // flag.
        super(new JFrameWindow3270(), userName, profileName, development);
        
    }
    
    /**
     * The properties are passed to the new Session3270 as given.
     */
    protected AbstractSession createSession(final String sessionName,
            final Properties props) throws TalrorelException {
        
        return new Session3270(sessionName, props);
    }
    
    /**
     * Builds the text shown for a screen position: row, column, field details and the screen CRC.
     * A TalrorelException is ignored, so the CRC stays 0 and the field block is left out.
     */
    public String getPositionInfo(final int row, final int column) {
        long crc = 0;
        final StringBuilder sb = new StringBuilder();
        // fld and pos stay null and 0 when the session lookup throws or no field contains the
        // location.
        Field fld = null;
        int pos = 0;
        
        try {
            final Session3270 ses = (Session3270)getSession();
            crc = ses.getCrc32();
            final Location loc = ses.createLocation(row, column);
            
            final Field[] fields = ses.readFields();
            // The first field that gives a non-negative offset for the location wins, and pos
            // keeps that offset within the field.
            for (int i = 0; i < fields.length; i++) {
                pos = fields[i].getOffset(loc);
                if (pos >= 0) {
                    fld = fields[i];
                    break;
                }
            }
        } catch (TalrorelException x) {
            //ignore
        }
        
        sb.append("Row: ").append(row).append('\n');
        sb.append("Column: ").append(column).append("\n\n");
        
        // A field numbered 0 gets no field block, just like a missing field.
        if (fld != null && fld.getFieldNumber() != 0) {
            sb.append("Field Number: ").append(fld.getFieldNumber())
            .append('\n');
            sb.append("Field Offset: ").append(pos).append('\n');
            sb.append("Field Length (no attribute): ")
            .append(fld.getValue().length()).append("\n\n");
            
            sb.append("Intensified: ").append(fld.isIntensified())
            .append('\n');
            sb.append("Modified: ").append(fld.isModified()).append('\n');
            sb.append("Numeric: ").append(fld.isNumeric()).append('\n');
            sb.append("Protected: ").append(fld.isProtected()).append('\n');
            sb.append("Selectable: ").append(fld.isSelectable()).append('\n');
            sb.append("Visible: ").append(fld.isVisible()).append("\n\n");
        }
        
        // Printed in lower-case hex without padding. Example: a CRC of 255 prints as "0xff".
        sb.append("Screen CRC: 0x").append(Long.toHexString(crc)).append(
                "\n\n");
        
        return sb.toString();
    }
    
    /**
     * Casts assume getSession() returns the Session3270 that createSession builds.
     */
    protected void previousScreen()
            throws TalrorelException {
        ((Session3270)getSession()).previousScreen();
    }
    
    protected void nextScreen()
            throws TalrorelException {
        ((Session3270)getSession()).nextScreen();
    }
    
    /**
     * The offset and length arrays are passed to the session unchanged.
     */
    public int getPositionField(final int position, final int[] offset,
            final int[] length)
            throws TalrorelException {
        return ((Session3270) getSession()).getPositionField(position, offset,
                length);
    }
    
    public String readField(final int field, final int offset,
            final int length)
            throws TalrorelException {
        return ((Session3270) getSession()).readField(field, offset,
                length);
    }
    
    public String getProduct() {
        return "3270";
    }
    
    public String getVersion() {
        return "5.4.10";
    }
    
    public boolean isEval() {
        return true;
    }
    
    public String getProductName() {
        return PRODUCT_NAME;
    }
    
    /**
     * Compares references: false while getProductName returns this class's own PRODUCT_NAME
     * object, true for any other string object a subclass returns.
     */
    public boolean isCustom() {
        if (getProductName() == PRODUCT_NAME) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Arguments are "-Dname=value" pairs, which set system properties, plus at most one profile
     * name. A second profile name or a -D argument without an "=" fails with the usage message and
     * exits with code 1; the value is all that follows the first "=" and may be empty.
     */
    public static void main(String[] args) {
        try {
            String profileName = null;
            
            for (int i = 0; i < args.length; i++) {
                if (args[i].startsWith("-D")) {
                    // A limit of 2 splits only at the first "=". Example: "-Dname=a=b" gives
                    // "-Dname" and "a=b".
                    String[] arr = args[i].split("=", 2);
                    
                    if (arr.length != 2) {
                        throw new TalrorelException("Usage: [-D<property>=<value>] [profile]");
                    }
                    
                    // substring(2) drops the leading "-D" from the property name.
                    System.setProperty(arr[0].substring(2), arr[1]);
                    
                    continue;
                }
                
                if (profileName != null) {
                    throw new TalrorelException("Usage: [-D<property>=<value>] [profile]");
                }
                
                profileName = args[i];
            }
            
            if (profileName == null) {
                profileName = ProfileConstants.DEFAULT_PROFILE;
            }
            
            // The user name is fixed to "swing3270" and development mode is on, unlike the branded
            // subclass.
            new Swing3270Adapter("swing3270", profileName, true);
        } catch (TalrorelException x) {
            // A fresh JFrameWindow3270 is created only to own the error dialog, since the adapter
            // failed to construct.
            notify(new JFrameWindow3270(), JOptionPane.ERROR_MESSAGE,
                    PRODUCT_NAME + " Error", x.getMessage() + "\n");
            printExceptions(x);
            System.exit(1);
        }
    }
    
}
