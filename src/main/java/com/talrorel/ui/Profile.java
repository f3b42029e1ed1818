package com.talrorel.ui;

import com.talrorel.util.I18n;
import com.talrorel.util.TalrorelException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A named set of connection properties (host, port, terminal, ...), kept in the file
 * &lt;name&gt;.profile of the directory .talrorel in the user's home directory. The profile named
 * {@link ProfileConstants#DEFAULT_PROFILE} is used when none is named and may not exist yet; an
 * unnamed profile is new and has the default values. With talrorel.emulator.profile or
 * connectDialog false no profile file is read or written; with talrorel.emulator.readOnly true
 * none is written.
 */

public class Profile implements ProfileConstants {

    /**
     * The suffix of profile files.
     */

    public static final String SUFFIX = ".profile";

    /**
     * Gives the title and the file dialogs. It is null in a profile built by the no-argument
     * constructor.
     */
    private final WindowView myWindow;

    /**
     * Supplies the settings that switch profiles off or make them read-only, and receives the
     * values of a loaded file.
     */
    private final AbstractUserInterfaceAdapter myAdapter;

    /**
     * The name shown in the title, or null for an unnamed or the default profile.
     */

    private String myName;

    /**
     * The file, or null while the profile has not been saved.
     */

    private File myFile;

    /**
     * Never null, because load and create replace it with a new object instead of clearing it.
     */
    private Properties myProperties = new Properties();

    private boolean myIsNew;

    /**
     * Constructor.
     * @param window the window.
     * @param adapter the adapter of the window.
     * @param name the name or file of the profile to read, or null for a new one.
     * @throws TalrorelException if the profile file cannot be read.
     */

    public Profile(WindowView window, AbstractUserInterfaceAdapter adapter, String name)
        throws TalrorelException {
        myWindow = window;
        myAdapter = adapter;
        // A null name skips the settings check, so the no-argument constructor never touches its
        // null adapter here.
        if (name == null) {
            myIsNew = true;
        } else if (isEnabled()) {
            myFile = toFile(name);
            // A named profile other than the default must exist, since load throws when the file
            // cannot be read. The default profile is read only if its file is there, and its name
            // stays null.
            if (!DEFAULT_PROFILE.equals(name)) {
                load(myFile);
                myName = toName(myFile);
            } else if (myFile.isFile()) {
                load(myFile);
            }
        }
    }

    /**
     * Constructor for the older frame (ui.AbstractSwing), which has no window view or adapter: a
     * new profile that holds the connect dialog's values.
     */

    public Profile() throws TalrorelException {
        this(null, null, null);
    }

    /**
     * The directory of profile files.
     */

    public static File getDirectory() {
        return new File(System.getProperty("user.home"), ".talrorel");
    }

    private static File toFile(String name) {
        // A name that ends in the suffix or holds a separator is taken as a path. For example,
        // "work" gives work.profile in getDirectory(), while "work.profile" is relative to the
        // working directory.
        if (name.endsWith(SUFFIX) || name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0) {
            return new File(name);
        }
        return new File(getDirectory(), name + SUFFIX);
    }

    private static String toName(File file) {
        String name = file.getName();
        // For example, "work.profile" gives "work". A name without the suffix is kept whole.
        return name.endsWith(SUFFIX) ? name.substring(0, name.length() - SUFFIX.length()) : name;
    }

    private boolean isEnabled() {
        // Both settings default to true, so profiles are on unless one of them is set false.
        return myAdapter.getProps().getBoolean("talrorel.emulator.profile", true)
            && myAdapter.getProps().getBoolean("connectDialog", true);
    }

    private boolean isWritable() {
        return isEnabled() && !myAdapter.getProps().getBoolean("talrorel.emulator.readOnly", false);
    }

    /**
     * Read the file; its values also go to the adapter's properties, where the connect dialog
     * reads them.
     */

    private void load(File file) throws TalrorelException {
        // The file is read into a new object first, so a failed read leaves the current values and
        // the adapter's settings untouched.
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException | IllegalArgumentException e) {
            throw new TalrorelException(1, "Cannot read profile " + file, e);
        }
        myProperties = properties;
        // Keys missing from the file keep their present value in the adapter's settings.
        for (String key : properties.stringPropertyNames()) {
            myAdapter.getProps().set(key, properties.getProperty(key));
        }
        myIsNew = false;
    }

    private void store(File file) throws TalrorelException {
        // The result of mkdirs is not checked. A directory that cannot be made shows up as the
        // IOException below.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            myProperties.store(out, myAdapter.getProductName() + " profile");
        } catch (IOException e) {
            throw new TalrorelException(1, "Cannot write profile " + file, e);
        }
        myIsNew = false;
    }

    /**
     * Get the name, or null for an unnamed or the default profile.
     */

    public String getName() {
        return myName;
    }

    /**
     * Get the connection properties; the connect dialog writes its values here.
     */

    public Properties getProperties() {
        return myProperties;
    }

    /**
     * Is this a new profile, whose connect dialog starts with the default values.
     */

    public boolean isNew() {
        return myIsNew;
    }

    /**
     * Does the profile name a host, so it can connect without the connect dialog.
     */

    public boolean isConfigured() {
        // A host of only blanks counts as none.
        return myProperties.getProperty("talrorel.host", "").trim().length() > 0;
    }

    /**
     * Make this a new unnamed profile.
     */

    public void create() throws TalrorelException {
        // When profiles are off or read-only, the current profile is kept as it is.
        if (!isWritable()) {
            return;
        }
        myName = null;
        myFile = null;
        myProperties = new Properties();
        myIsNew = true;
        myWindow.setTitle();
    }

    /**
     * Choose a profile file and read it.
     * @return true if a profile was read, false if none was chosen.
     */

    public boolean open() throws TalrorelException {
        if (!isEnabled()) {
            return false;
        }
        String path = myWindow.showOpenDialog(getDirectory().getPath(),
            I18n.getText("gui.dialog.open_profile.title"), SUFFIX,
            I18n.getText("gui.dialog.open_profile.button"), I18n.getText("gui.tip.open"));
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // load runs before myFile and myName change, so a file that cannot be read leaves the open
        // profile as it was.
        load(file);
        myFile = file;
        myName = toName(file);
        myWindow.setTitle();
        return true;
    }

    /**
     * Write the profile to its file, or choose one when it has none.
     */

    public void save() throws TalrorelException {
        // A profile without a file goes to saveAs, which makes its own writability check.
        if (myFile == null) {
            saveAs();
        } else if (isWritable()) {
            store(myFile);
        }
    }

    /**
     * Choose a file and write the profile to it.
     */

    public void saveAs() throws TalrorelException {
        if (!isWritable()) {
            return;
        }
        // The directory is made first so the save dialog can start in it.
        getDirectory().mkdirs();
        String path = myWindow.showSaveDialog(getDirectory().getPath(),
            I18n.getText("gui.dialog.save_profile.title"), SUFFIX,
            I18n.getText("gui.dialog.save_profile.button"), I18n.getText("gui.tip.save"),
            myFile == null ? null : myFile.getPath());
        if (path == null) {
            return;
        }
        // The suffix is added when missing, so "work" is saved as "work.profile".
        File file = new File(path.endsWith(SUFFIX) ? path : path + SUFFIX);
        // The file is written before myFile changes, so a failed write keeps the old file and
        // name.
        store(file);
        myFile = file;
        myName = toName(file);
        myWindow.setTitle();
    }

    /**
     * Close the profile. Its file is only open while it is read or written, so nothing is held.
     */

    public void close() throws TalrorelException {
    }
}
