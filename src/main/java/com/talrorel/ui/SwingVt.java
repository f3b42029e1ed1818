/*
 * Provides the VT100-style terminal window: a Swing frame that creates a SessionVt and a PanelVt
 * and, before opening the session, can show a modal "Open Session" dialog. connect() fills the
 * dialog from the session properties, blocks while it is shown, checks what was entered and writes
 * it back to the same properties. It then calls open() on the session. The connect listeners and
 * connect() itself share the myIsCancelled flag under MUTEX to tell Cancel or window close apart
 * from OK or Enter. translateEscapes turns backslash sequences typed for the answerback into real
 * characters before they are stored.
 */
package com.talrorel.ui;

import com.talrorel.AbstractSession;
import com.talrorel.SessionVt;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Implements the VT100 version of {@link com.talrorel.ui.AbstractSwing AbstractSwing}.
 *
 */
public class SwingVt extends AbstractSwing {

/**
 * File Filter class for key stores.
 *
 */
final class KeyFilter extends FileFilter {

    /**
     * Accepts directories so the chooser can still browse into them; other files pass only when
     * the name ends in ".key" or ".keystore", compared case-sensitively.
     */
    public boolean accept(File file) {
        String filename = file.getName();

        if (!filename.endsWith(".key") && !filename.endsWith(".keystore") && !file.isDirectory())
            return false;
        return true;
    }

    public String getDescription() {
        return "*.key; *.keystore";
    }

} // End of KeyFilter

    private static final long serialVersionUID = 8232842762834275507L;
    /**
     * Lock for myIsCancelled, which the dialog's Cancel and window-closing listeners set and
     * connect() reads after the modal dialog returns.
     */
    private final Object MUTEX = new Object();
    /**
     * Order matters: indexes below MIN_VT220 are VT100-type terminals, fixed at 24 rows, and
     * indexes from MIN_VT220 on allow the row count to change. The saved terminal property is
     * matched against this array by prefix.
     */
    protected static final String[] TERMINALS = { "VT100", "DEC-VT100", "ANSI", "XTERM", "VT220", "DEC-VT220" };
    /**
     * Index of "VT220" in TERMINALS; entries at or after it enable the Rows spinner.
     */
    protected static final int MIN_VT220 = 4;
    /**
     * Bounds of the Rows spinner, also checked again after the dialog closes; 24 is also the value
     * forced for VT100-type terminals.
     */
    protected static final int MIN_ROWS = 24;
    protected static final int MAX_ROWS = 51;
    /**
     * True only when the last dialog was closed with Cancel or the window's close box; connect()
     * clears it each time before the dialog is shown.
     */
    private boolean myIsCancelled;

    public SwingVt() {
    }

    protected SwingVt(String name) throws TalrorelException {
        super(name);
    }

    protected SwingVt(Object o) throws TalrorelException {
        super(o);
    }

    public SwingVt(SessionVt session) throws TalrorelException {
        super(session);
    }

    /**
     * Builds the VT session for this window and sets its "window" property to "false" before
     * handing it back.
     */
    protected AbstractSession createSession(String name) throws TalrorelException {
        AbstractSession session = new SessionVt(name);

        session.getProperties().set("window", "false");
        return session;
    }

    protected AbstractPanel createPanel() throws TalrorelException {
        return new PanelVt(this);
    }

    /**
     * This window adds no menus, menu items or buttons; each of these hooks returns null.
     */
    protected JMenu addMenu(JMenu menu) {
        return null;
    }

    protected JMenuItem addMenuItem(JMenuItem menuItem) {
        return null;
    }

    /**
     * Supplies the status-area components by position: 0 is the time display in development mode
     * or the cursor display otherwise, and 1 is an empty filler. 2 is the pause control in
     * development mode or another filler; any other index gets null.
     */
    protected JComponent addUserComponent(int index) {
        JComponent c = null;

        switch (index) {
            case 0:
                if (isDevelopment())
                    c = getTimeComponent();
                else
                    c = getCursorComponent();
                break;
            case 1:
                c = createEmptyComponent();
                break;
            case 2:
                if (isDevelopment())
                    c = getPauseComponent();
                else
                    c = createEmptyComponent();
                break;
        }
        return c;
    }

    protected JButton addButton(JButton button) {
        return null;
    }

    private String translateEscapes(String text) {
        // Translate backslash escapes.
        if (text == null)
            return null;
        int next = 0;
        // Text without any backslash is returned as the same object, with no copy made.
        if ((next = text.indexOf('\\')) != -1) {
            int start = 0;
            char[] chars = text.toCharArray();
            char ch = '\000';
            int len = text.length();
            StringBuffer result = new StringBuffer(len);
            do {
                // Copies the plain run before the backslash; start then moves past the backslash
                // so each branch below only has to step it over the escape letter. Trace for
                // "ab\r": "ab" is copied, next and start become 3, 'r' appends a carriage return,
                // and start becomes 4.
                result.append(chars, start, next - start);
                next++;
                start = next;
                // A backslash at the very end has no letter after it, so it is kept as is. start
                // equals len here, so the final tail copy appends nothing.
                if (next >= len) {
                    result.append('\\');
                    break;
                }
                ch = chars[next];
                if (ch == 'n') {
                    result.append('\n');
                    start++;
                } else if (ch == 'r') {
                    result.append('\r');
                    start++;
                } else if (ch == 't') {
                    result.append('\t');
                    start++;
                } else if (ch == 'f') {
                    result.append('\f');
                    start++;
                } else if (ch == 'b') {
                    result.append('\b');
                    start++;
                } else if (ch == '\\') {
                    result.append('\\');
                    start++;
                } else if (ch == 'u' && text.substring(next + 1).matches("(?s)[0-9A-Fa-f]{4}.*")) {     // unicode
                    // Skip the 'u' and take the four hex digits that follow. start ends just past
                    // them. Without four hex digits the escape is kept as it is, as below.
                    start++;
                    result.append((char)Integer.parseInt(text.substring(start, start + 4), 16));
                    start += 4;
                } else {
                    // Unknown escapes keep both the backslash and the letter, so "\q" stays "\q".
                    result.append('\\');
                    result.append(chars[next]);
                    start++;
                }
            } while ((next = text.indexOf('\\', start)) != -1);
            result.append(chars, start, len - start);
            return result.toString();
        }
        return text;
    }

    /**
     * Returns true only if the session opened. If the "connectDialog" property is false, the
     * dialog is skipped and the session opens with the current properties. A TalrorelException goes
     * to the panel and the method returns false.
     */
    protected boolean connect() {
        // Becomes true only after open() returns without throwing; every exit before that reports
        // false.
        boolean connected = false;

        try {
            // Bring up the connect dialog.
            TalrorelProperties properties = getSession().getProperties();

            // With "connectDialog" set to false none of the dialog code runs and the session opens
            // with the properties as they stand.
            if (properties.getBoolean("connectDialog", true)) {
                synchronized (MUTEX) {
                    myIsCancelled = false;
                }

                // The dialog is modal, so setVisible(true) further down blocks until some listener
                // hides it.
                final JDialog dialog = new JDialog(this, "Open Session", true);
                dialog.getContentPane().setLayout(new BorderLayout());
                dialog.setResizable(false);
                // The close box does not dispose the dialog; the listener below instead marks the
                // attempt as cancelled and hides it.
                dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                dialog.addWindowListener(new WindowAdapter() {

                    public void windowClosing(WindowEvent event) {
                        synchronized(MUTEX) {
                            myIsCancelled = true;
                            dialog.setVisible(false);
                        }
                    }

                });

                // Shared by the OK button and the text fields: Enter hides the dialog without
                // setting myIsCancelled, so it acts like OK.
                KeyAdapter finished = new KeyAdapter() {

                    public void keyPressed(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_ENTER)
                            dialog.setVisible(false);
                    }

                };

                // Set up button panel.
                JButton ok = new JButton("OK");
                ok.setFont(CONTROL_FONT);
                ok.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        dialog.setVisible(false);
                    }

                });
                ok.addKeyListener(finished);

                JButton cancel = new JButton("Cancel");
                cancel.setFont(CONTROL_FONT);
                cancel.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        synchronized(MUTEX) {
                            myIsCancelled = true;
                            dialog.setVisible(false);
                        }
                    }

                });

                JPanel panel;
                JLabel label;

                panel = new JPanel();
                panel.add(Box.createHorizontalGlue());
                panel.add(ok);
                panel.add(cancel);
                panel.add(Box.createHorizontalGlue());

                dialog.getContentPane().add(panel, BorderLayout.SOUTH);

                // Set up the top panel.
                panel = new JPanel();
                // Twelve rows of label and field pairs: one blank pair at the top, then host,
                // port, auto reconnect, answerback, newline mode, autowrap, SSL, key file, key
                // password, rows and terminal.
                panel.setLayout(new GridLayout(12, 2));
                panel.add(Box.createHorizontalGlue());
                panel.add(Box.createHorizontalGlue());

                // Add host, port, auto reconnect, answerback, newline mode, and autowrap to dialog.
                label = new JLabel("Host:"); 
                label.setFont(CONTROL_FONT);
                label.setForeground(Color.black);

                panel.add(label);

                final JTextField host = new JTextField();
                host.setText(properties.get("talrorel.host", ""));
                host.setFont(TEXT_FONT);
                host.addKeyListener(finished);

                panel.add(host); 

                label = new JLabel("Port:");
                label.setFont(CONTROL_FONT);
                label.setForeground(Color.black);

                panel.add(label);

                JPanel panel2 = new JPanel();
                panel2.setLayout(new GridLayout(1, 1));

                final JTextField port = new JTextField();
                port.setFont(TEXT_FONT);
                // If the SSL box below starts checked, this text is replaced by the port property
                // with the SSL default instead.
                port.setText(properties.get("talrorel.port", DEFAULT_PORT));
                port.addKeyListener(finished);

                panel2.add(port);
                panel2.add(Box.createHorizontalGlue());
                panel2.add(Box.createHorizontalGlue());
                panel.add(panel2);

                label = new JLabel("Auto Reconnect:");
                label.setFont(CONTROL_FONT);
                label.setForeground(Color.black);

                panel.add(label);

                final JCheckBox autoReconnect = new JCheckBox();
                autoReconnect.setBorder(null);

                if (properties.getBoolean("talrorel.autoReconnect", false))
                    autoReconnect.setSelected(true);
                panel.add(autoReconnect);

                label = new JLabel("Answerback:");
                label.setFont(CONTROL_FONT);
                label.setForeground(Color.black);

                panel.add(label);

                JTextField answerback = new JTextField();
                answerback.setFont(TEXT_FONT);
                // The answerback, key file and password fields borrow the host field's preferred
                // size so the columns line up.
                answerback.setPreferredSize(host.getPreferredSize());
                // Stored after translateEscapes, so escapes such as \r can be typed here.
                answerback.setText(properties.get("answerback", ""));
                answerback.addKeyListener(finished);

                panel.add(answerback);

                label = new JLabel("Newline Mode:");
                label.setFont(CONTROL_FONT);
                label.setForeground(Color.black);

                panel.add(label);

                JCheckBox newline = new JCheckBox();
                newline.setBorder(null);
                newline.setSelected(properties.getBoolean("newlineMode", true));

                panel.add(newline);

                label = new JLabel("Autowrap:");
                label.setFont(CONTROL_FONT);
                label.setForeground(Color.black);

                panel.add(label);

                JCheckBox autowrap = new JCheckBox();
                autowrap.setBorder(null);
                autowrap.setSelected(properties.getBoolean("autowrap", true));

                panel.add(autowrap);

                // Add SSL and Key File to dialog.
                label = new JLabel("SSL:");
                label.setFont(CONTROL_FONT);
                label.setForeground(Color.black);

                panel.add(label);

                final JCheckBox sslCheckBox = new JCheckBox();
                sslCheckBox.setBorder(null);
                if (properties.getBoolean("talrorel.ssl", false)) {
                    sslCheckBox.setSelected(true);
                    port.setText(properties.get("talrorel.port", DEFAULT_SSL_PORT));
                }

                panel.add(sslCheckBox);

                label = new JLabel("SSL Key File:");
                label.setFont(CONTROL_FONT);
                label.setForeground(Color.black);

                panel.add(label);

                final JTextField sslKey = new JTextField();
                sslKey.setFont(TEXT_FONT);
                sslKey.setPreferredSize(host.getPreferredSize());
                // The key file field, its Select button and the password field are enabled only
                // while SSL is checked, both now and through the SSL listener further down.
                sslKey.setEnabled(sslCheckBox.isSelected());
                sslKey.setText(properties.get("talrorel.ssl.keyFile", ""));
                sslKey.addKeyListener(finished);

                panel2 = new JPanel();
                panel2.setLayout(new BorderLayout());

                final JButton selectButton = new JButton("Select");
                selectButton.setEnabled(sslCheckBox.isSelected());
                selectButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        JFileChooser fc = new JFileChooser(".");

                        fc.setDialogTitle("Select a Key File");
                        fc.addChoosableFileFilter(new KeyFilter());
                        fc.setApproveButtonText("Select");
                        fc.setApproveButtonToolTipText("Selects a key file");

                        // On approval the canonical path of the chosen file goes into the key file
                        // field; if that path cannot be resolved the field is left unchanged.
                        if (fc.showOpenDialog(SwingVt.this) == JFileChooser.APPROVE_OPTION)
                            try {
                                sslKey.setText(fc.getSelectedFile().getCanonicalPath());
                            } catch (IOException e) {
                            }
                    }

                });
                selectButton.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
                panel2.add(selectButton, BorderLayout.EAST);
                panel2.add(sslKey, BorderLayout.CENTER);

                panel.add(panel2);

                label = new JLabel("SSL Key Password:");
                label.setFont(CONTROL_FONT);
                label.setForeground(Color.black);

                panel.add(label);

                final JPasswordField sslPassword = new JPasswordField();
                sslPassword.setFont(TEXT_FONT);
                sslPassword.setPreferredSize(host.getPreferredSize());
                sslPassword.setEnabled(sslCheckBox.isSelected());
                sslPassword.setText(properties.get("talrorel.ssl.keyPassword", ""));
                sslPassword.addKeyListener(finished);

                panel.add(sslPassword);

                // Toggling SSL sets the enabled state of the key controls and always replaces the
                // port text with the plain or SSL default port, even if a port was typed.
                sslCheckBox.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        String defaultPort = DEFAULT_PORT;
    
                        if (sslCheckBox.isSelected())
                            defaultPort = DEFAULT_SSL_PORT;

                        sslKey.setEnabled(sslCheckBox.isSelected());
                        sslPassword.setEnabled(sslCheckBox.isSelected());
                        selectButton.setEnabled(sslCheckBox.isSelected());
                        port.setText(defaultPort);
                    }

                });

                // Determine terminal index.
                String tty = properties.get("talrorel.terminal", "").toUpperCase();
                // The first TERMINALS entry that starts with the saved terminal name, upper-cased,
                // is chosen. "VT2" picks VT220 (index 4) and "DEC" picks DEC-VT100 (index 1). An
                // empty or unmatched name leaves index 0, VT100.
                int ttyIndex = 0;

                for(int i = 0; i < TERMINALS.length; i++)
                    if(TERMINALS[i].startsWith(tty)) {
                        ttyIndex = i;
                        break;
                    }

                label = new JLabel("Rows:");
                label.setFont(CONTROL_FONT);
                label.setForeground(Color.black);

                panel.add(label);

                // A saved row count below MIN_ROWS, or any saved count when a VT100-type terminal
                // is chosen, becomes 24. For example 40 rows with XTERM (index 3) gives 24, while
                // with VT220 it stays 40.
                int defaultRows = properties.getCardinal("talrorel.rows", 24);

                // Restrict rows to 24 on VT100-type.
                if((defaultRows < MIN_ROWS) || (ttyIndex < MIN_VT220))
                    defaultRows = 24;

                final Spinner rows = new Spinner(defaultRows, MIN_ROWS, MAX_ROWS);
                panel2 = new JPanel();
                panel2.setLayout(new GridLayout(1, 1));

                rows.setFont(TEXT_FONT);
                rows.addKeyListener(finished);
                rows.setEnabled(ttyIndex >= MIN_VT220);

                panel2.add(rows);
                panel2.add(Box.createHorizontalGlue());
                panel2.add(Box.createHorizontalGlue());
                panel.add(panel2);

                label = new JLabel("Terminal:");
                label.setFont(CONTROL_FONT);
                label.setForeground(Color.black);

                panel.add(label);

                final JComboBox combo = new JComboBox(TERMINALS);
                combo.setFont(CONTROL_FONT);
                // Changing the terminal turns the Rows spinner on only for indexes from MIN_VT220
                // on, and resets it to 24 when it is turned off.
                combo.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        rows.setEnabled(combo.getSelectedIndex() >= MIN_VT220);

                        if(!rows.isEnabled())
                            rows.setValue(24);
                    }

                });
                // Set after the listener is attached so the spinner's state follows the chosen
                // terminal.
                combo.setSelectedIndex(ttyIndex);
                combo.setPreferredSize(new Dimension(145, host.getPreferredSize().height + 2));
                panel.add(combo);

                // Set up top panel.
                panel2 = new JPanel();
                panel2.setLayout(new BorderLayout());
                panel2.add(Box.createHorizontalStrut(40), BorderLayout.WEST);
                panel2.add(Box.createHorizontalStrut(40), BorderLayout.EAST);
                panel2.add(panel, BorderLayout.CENTER);

                dialog.getContentPane().add(panel2, BorderLayout.NORTH);

                // Set up bottom panel.
                JRadioButton slowButton = new JRadioButton("Slow");
                slowButton.setFont(CONTROL_FONT);
                slowButton.setSelected(getSpeed() == SLOW_SPEED);
                // The speed buttons send their events to this frame's own action handling; the
                // group lets only one be selected.
                slowButton.addActionListener(this);

                JRadioButton mediumButton = new JRadioButton("Medium");
                mediumButton.setFont(CONTROL_FONT);
                mediumButton.setSelected(getSpeed() == MEDIUM_SPEED);
                mediumButton.addActionListener(this);

                JRadioButton fastButton = new JRadioButton("Fast");
                fastButton.setFont(CONTROL_FONT);
                fastButton.setSelected(getSpeed() == FAST_SPEED);
                fastButton.addActionListener(this);

                ButtonGroup group = new ButtonGroup();
                group.add(slowButton);
                group.add(mediumButton);
                group.add(fastButton);

                panel = new JPanel();
                label = new JLabel("  Update Speed:  ");
                label.setForeground(Color.black);

                panel.add(label);

                panel2 = new JPanel();
                panel2.add(slowButton);
                panel2.add(mediumButton);
                panel2.add(fastButton);
                panel.add(panel2);

                // Set up center of dialog. Show the dialog.
                dialog.getContentPane().add(panel, BorderLayout.CENTER);
                dialog.pack();
                dialog.setLocationRelativeTo(this);
                ok.grabFocus();
                // Blocks here until OK, Enter, Cancel or the close box hides the dialog.
                dialog.setVisible(true);

                // Process the properties entered in to the dialog.
                synchronized(MUTEX) {
                    // Cancel or the close box ends the attempt with false, and nothing entered is
                    // saved.
                    if (myIsCancelled)
                        return false;
                }

                // Empty host or port fails with a beep and an error message, and no properties are
                // changed.
                if (host.getText().trim().equals("")) {
                    beep(1);
                    JOptionPane.showMessageDialog(this, "Host not specified", "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());
                    return false;
                } else if (port.getText().trim().equals("")) {
                    beep(1);
                    JOptionPane.showMessageDialog(this, "Port not specified", "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());
                    return false;
                } else if (sslCheckBox.isSelected()) {
                    // With SSL on, the key file and the password must both be given or both be
                    // left empty; only one of the two given is rejected.
                    if (sslKey.getText().trim().equals("") == true && sslPassword.getPassword().length != 0) {
                        beep(1);
                        JOptionPane.showMessageDialog(this, "Key File not specified", "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());
                        return false;
                    } else if (sslKey.getText().trim().equals("") == false && sslPassword.getPassword().length == 0) {
                        beep(1);
                        JOptionPane.showMessageDialog(this, "Key Password not specified", "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());
                        return false;
                    }
                }

                // Rows are checked again against MIN_ROWS and MAX_ROWS before anything is saved.
                if (rows.getValue() < MIN_ROWS || rows.getValue() > MAX_ROWS) {
                    beep(1);
                    JOptionPane.showMessageDialog(this, "Invalid numer of rows: " + rows.getValue(), "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());
                    return false;
                }

                // Update the session properties.
                properties.set("talrorel.host", host.getText().trim());
                // The properties are written only after every check passes, so a rejected dialog
                // leaves the previous values in place. Host and port are trimmed; the key file and
                // password are stored as entered.
                properties.set("talrorel.port", port.getText().trim());
                properties.set("talrorel.ssl", String.valueOf(sslCheckBox.isSelected()));
                properties.set("talrorel.ssl.keyFile", sslKey.getText());
                properties.set("talrorel.ssl.keyPassword", new String(sslPassword.getPassword()));
                // Escapes typed in the answerback are stored as the characters they stand for.
                properties.set("answerback", translateEscapes(answerback.getText()));
                properties.set("newlineMode", String.valueOf(newline.isSelected()));
                properties.set("autowrap", String.valueOf(autowrap.isSelected()));

                // Stores the full terminal name from the list, not the prefix that was read at the
                // start.
                tty = (String)combo.getSelectedItem();
                properties.set("talrorel.terminal", tty);
                properties.set("talrorel.rows", String.valueOf(rows.getValue()));

                boolean isAutoReconnect = autoReconnect.isSelected();
                properties.set("talrorel.autoReconnect", String.valueOf(isAutoReconnect));
            }

            // Reached both after the dialog and when the dialog is skipped; the session reads the
            // properties set above.
            getSession().open();
            connected = true;

            return connected;
        } catch (TalrorelException e) {
            // The panel reports the failure and false is returned; properties already saved from
            // the dialog stay set.
            getPanel().processException(e);

            return connected;
        }
    }

    /**
     * Handles no action events itself and always reports them as not handled.
     */
    protected boolean processAction(ActionEvent event) {
        return false;
    }

    /**
     * Starts the window, which is named by this class unless the first argument is the user option
     * (compared case-insensitively), in which case the login user name is used. If construction
     * fails, the error is shown through a fresh window, the exception chain is printed, and the
     * process exits with status 1.
     */
    public static void main(String[] args) {
        try {
            Object name = SwingVt.class;

            if(args.length > 0 && args[0].equalsIgnoreCase("-jagacyuser"))
                name = System.getProperty("user.name");
            new SwingVt(name);
        } catch (TalrorelException e) {
            AbstractSwing.notify(new SwingVt(), JOptionPane.ERROR_MESSAGE, "Talrorel VT Error", e.getMessage() + "\n");
            AbstractSwing.printExceptions(e);
            System.exit(1);
        }
    }

}
