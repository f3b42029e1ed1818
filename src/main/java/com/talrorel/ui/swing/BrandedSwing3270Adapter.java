/*
 * Starts the 3270 emulator under its own product name. main reads the command line the same way as
 * the parent and then builds the adapter, which runs the rest of the start-up. If a
 * TalrorelException reaches main, an error dialog titled with this class's product name is shown,
 * the exceptions are printed and the process exits with code 1.
 */
package com.talrorel.ui.swing;

import com.talrorel.ui.ProfileConstants;
import com.talrorel.util.TalrorelException;

import javax.swing.JOptionPane;

public class BrandedSwing3270Adapter
extends Swing3270Adapter
{
    
    /**
     * The short product name.
     */
    protected static final String PRODUCT_NAME = "Talrorel 3270";
    
    /**
     * Private, so main is the only place that creates this adapter.
     */
    private BrandedSwing3270Adapter(final String userName,
            final String profileName, final boolean development)
            throws TalrorelException {
        
        super(userName, profileName, development);
        
    }
    
    public String getProductName() {
        return PRODUCT_NAME;
    }

    public boolean isCustom() {
        // Compares references, not text: this gives false while getProductName returns this
        // class's own PRODUCT_NAME object. A subclass that returns any other string object gets
        // true.
        if (getProductName() == PRODUCT_NAME) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Parses arguments the same way as the parent's main. It then uses the user.name system
     * property as the user name and passes false for development.
     */
    public static void main(String[] args) {
        // The loop below matches Swing3270Adapter.main: "-D" arguments set system properties, at
        // most one other argument names the profile, and a missing profile falls back to
        // ProfileConstants.DEFAULT_PROFILE.
        try {
            String profileName = null;
            
            for (int i = 0; i < args.length; i++) {
                if (args[i].startsWith("-D")) {
                    String[] arr = args[i].split("=", 2);
                    
                    if (arr.length != 2) {
                        throw new TalrorelException("Usage: [-D<property>=<value>] [profile]");
                    }
                    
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
            
            new BrandedSwing3270Adapter(System.getProperty("user.name"),
                    profileName, false);
        } catch (TalrorelException x) {
            // A new JFrameWindow3270 is created just to own the error dialog, since the adapter
            // may not have been built.
            notify(new JFrameWindow3270(), JOptionPane.ERROR_MESSAGE,
                    PRODUCT_NAME + " Error", x.getMessage() + "\n");
            printExceptions(x);
            System.exit(1);
        }
    }
    
}
