/*
 * Runs the Swing main window's connect step. Before a session starts, connect() may show a modal
 * dialog asking for host, port, proxy, reconnect, TN3270E, device name, SSL, codepage, DBCS and
 * terminal model. The fields are prefilled from the adapter's properties unless the profile is
 * new, and the answers are written into the profile's Properties. A static block builds the
 * terminal choices once from TerminalType.getTerminals(). The dialog listeners on the event thread
 * and the thread in connect() share the cancelled flag under lock. Because the dialog is modal,
 * setVisible(true) blocks until OK, Enter, Cancel or the close button hides it, and the flag then
 * decides whether anything is saved.
 */
package com.talrorel.ui.swing;

import com.talrorel.framework.TerminalType;
import com.talrorel.ui.AbstractUserInterfaceAdapter;
import com.talrorel.util.I18n;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class JFrameWindow3270
extends AbstractJFrameWindow
{
    
    /**
     * Guards cancelled, which the Cancel and close listeners write and connect() reads once the
     * modal dialog returns.
     */
    private final Object lock = new Object();
    /**
     * Each entry reads "KEY (ROWSxCOLUMNS)". connect() finds the stored model by prefix match and
     * saves the text before the first space.
     */
    protected static final String[] TERMINALS;
    /**
     * Equals the number of TERMINALS entries.
     */
    protected static final int MAX_TN3270E;
    protected static final String DEFAULT_PORT = "23";
    protected static final String DEFAULT_SSL_PORT = "992";
    
    /**
     * True only after the dialog was left through Cancel or the window close button; reset to
     * false each time the dialog is built.
     */
    private boolean cancelled;
    
    static {
        // Only base models are listed. Keys ending in "-E" are left out because the TN3270E
        // checkbox adds that suffix, and keys ending in "-3277-2" are left out too. The entries
        // follow the map's key iteration order.
        Map map = TerminalType.getTerminals();
        List list = new ArrayList();
        Iterator it = map.keySet().iterator();
        
        while(it.hasNext()) {
            String key = (String)it.next();
            
            if (!key.endsWith("-E") && !key.endsWith("-3277-2")) {
                TerminalType terminal =
                        (TerminalType)map.get(key);
                list.add(key + " (" + terminal.getRows() + "x" +
                        terminal.getColumns() + ")");
            }
        }
        
        TERMINALS = (String[])list.toArray(new String[0]);
        MAX_TN3270E = TERMINALS.length;
    }
    
    /**
     * Protected, so instances come from this package or subclasses, such as the adapters'
     * constructors and main.
     */
    protected JFrameWindow3270() {
        super();
    }
    
    /**
     * Returns false when the dialog is cancelled or the host or port is left blank, and in those
     * cases nothing is written to the profile. Otherwise it returns true, including when no dialog
     * is shown.
     */
    @Override
    public boolean connect() {
        TalrorelProperties props = myAdapter.getProps();
        boolean isNewProfile;
        int terminalIndex = 0;
        
        // Both connect-dialog switches default to true and both must stay true to show the dialog,
        // but an unconfigured profile shows it regardless. Example: connectDialog=false on a
        // configured profile skips straight to the zoom reset with the stored settings.
        if ((props.getBoolean("connectDialog", true) &&
                props.getBoolean("talrorel.emulator.connectDialog",
                true)) || !getProfile().isConfigured()) {
            // Clears any cancel left from an earlier call, so it cannot abort this one.
            synchronized (lock) {
                cancelled = false;
            }
            // For a new profile most fields start at built-in defaults instead of stored values.
            isNewProfile = getProfile().isNew();
            
            final JDialog dialog = new JDialog(this,
                    I18n.getText("gui.dialog.connect.title"), true);
            dialog.getContentPane().setLayout(new BorderLayout());
            dialog.setResizable(false);
            
            // Closing is routed through the listener below so a close counts as cancel; without it
            // the window could hide with the flag still false, which connect() would treat like
            // OK.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent we) {
                    synchronized (lock) {
                        cancelled = true;
                        dialog.setVisible(false);
                    }
                }
            });
            
            // Enter hides the dialog without touching cancelled, so it confirms exactly like OK.
            // It is attached to the OK button and to every text field.
            KeyAdapter enterListener = new KeyAdapter() {
                public void keyPressed(KeyEvent ke) {
                    if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                        dialog.setVisible(false);
                    }
                }
            };
            
            JButton okButton = new JButton("OK");
            okButton.setFont(AbstractJFrameWindow.CONTROL_FONT);
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    dialog.setVisible(false);
                }
            });
            okButton.addKeyListener(enterListener);
            
            JButton cancelButton = new JButton("Cancel");
            cancelButton.setFont(AbstractJFrameWindow.CONTROL_FONT);
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // The flag is set before the dialog is hidden, inside the lock, so the flag is
                    // already true when connect() resumes.
                    synchronized (lock) {
                        cancelled = true;
                        dialog.setVisible(false);
                    }
                }
            });
            
            JPanel buttonPane = new JPanel();
            buttonPane.add(Box.createHorizontalGlue());
            buttonPane.add(okButton);
            buttonPane.add(cancelButton);
            buttonPane.add(Box.createHorizontalGlue());
            dialog.getContentPane().add(buttonPane, "South");
            
            JPanel checkPane = new JPanel();
            // Twelve rows of two cells; the twelve label/control pairs below fill it in the order
            // they are added.
            checkPane.setLayout(new GridLayout(12, 2));
            
            JLabel hostLabel = new JLabel(I18n.getText("gui.dialog.connect.host"));
            hostLabel.setFont(AbstractJFrameWindow.CONTROL_FONT);
            hostLabel.setForeground(Color.black);
            checkPane.add(hostLabel);
            JTextField hostTextField = new JTextField();
            hostTextField.setFont(AbstractJFrameWindow.TEXT_FONT);
            Dimension dimension = hostTextField.getPreferredSize();
            dimension.width = 50;
            hostTextField.setPreferredSize(dimension);
            // A new profile leaves the host blank, which the check after the dialog rejects if it
            // is still empty.
            if (!isNewProfile) {
                hostTextField.setText(props.get("talrorel.host", ""));
            }
            hostTextField.addKeyListener(enterListener);
            checkPane.add(hostTextField);
            
            JLabel portLabel = new JLabel(I18n.getText("gui.dialog.connect.port"));
            portLabel.setFont(AbstractJFrameWindow.CONTROL_FONT);
            portLabel.setForeground(Color.black);
            checkPane.add(portLabel);
            JPanel numPane = new JPanel();
            numPane.setLayout(new GridLayout(1, 1));
            JTextField portTextField = new JTextField();
            portTextField.setFont(AbstractJFrameWindow.TEXT_FONT);
            // A new profile always starts at 23; otherwise the stored port is used, falling back
            // to 23.
            if (isNewProfile) {
                portTextField.setText(DEFAULT_PORT);
            } else {
                portTextField.setText(props.get("talrorel.port",
                        DEFAULT_PORT));
            }
            portTextField.addKeyListener(enterListener);
            numPane.add(portTextField);
            numPane.add(Box.createHorizontalGlue());
            numPane.add(Box.createHorizontalGlue());
            checkPane.add(numPane);
            
            JLabel proxyLabel = new JLabel(I18n.getText("gui.dialog.connect.use_proxy"));
            proxyLabel.setFont(AbstractJFrameWindow.CONTROL_FONT);
            proxyLabel.setForeground(Color.black);
            checkPane.add(proxyLabel);
            JCheckBox proxyCheckBox = new JCheckBox();
            proxyCheckBox.setBorder(null);
            // The proxy box starts unticked for a new profile, and the proxy fields below inherit
            // that state.
            if (!isNewProfile) {
                proxyCheckBox.setSelected(props.getBoolean(
                        "talrorel.useProxy", false));
            }
            checkPane.add(proxyCheckBox);
            
            JLabel phostLabel = new JLabel(I18n.getText("gui.dialog.connect.proxy_host"));
            phostLabel.setFont(AbstractJFrameWindow.CONTROL_FONT);
            phostLabel.setForeground(Color.black);
            checkPane.add(phostLabel);
            final JTextField phostTextField = new JTextField();
            phostTextField.setFont(AbstractJFrameWindow.TEXT_FONT);
            dimension = phostTextField.getPreferredSize();
            dimension.width = 50;
            phostTextField.setPreferredSize(dimension);
            // Stored proxy settings fall back to "localhost" and "1080"; a new profile leaves both
            // proxy fields empty.
            if (!isNewProfile) {
                phostTextField.setText(props.get(
                        "talrorel.proxy.host", "localhost"));
            }
            // The proxy host and port are editable only while the proxy box is ticked; the
            // listener added after them keeps them in step when it is toggled.
            phostTextField.setEnabled(proxyCheckBox.isSelected());
            phostTextField.addKeyListener(enterListener);
            checkPane.add(phostTextField);
            
            JLabel pportLabel = new JLabel(I18n.getText("gui.dialog.connect.proxy_port"));
            pportLabel.setFont(AbstractJFrameWindow.CONTROL_FONT);
            pportLabel.setForeground(Color.black);
            checkPane.add(pportLabel);
            JPanel pnumPane = new JPanel();
            pnumPane.setLayout(new GridLayout(1, 1));
            final JTextField pportTextField = new JTextField();
            pportTextField.setFont(AbstractJFrameWindow.TEXT_FONT);
            pportTextField.setEnabled(proxyCheckBox.isSelected());
            if (!isNewProfile) {
                pportTextField.setText(props.get(
                        "talrorel.proxy.port", "1080"));
            }
            pportTextField.addKeyListener(enterListener);
            pnumPane.add(pportTextField);
            pnumPane.add(Box.createHorizontalGlue());
            pnumPane.add(Box.createHorizontalGlue());
            checkPane.add(pnumPane);
            
            proxyCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    phostTextField.setEnabled(proxyCheckBox.isSelected());
                    pportTextField.setEnabled(proxyCheckBox.isSelected());
                }
            });
            
            JLabel reconnectLabel = new JLabel(I18n.getText("gui.dialog.connect.auto_reconnect"));
            reconnectLabel.setFont(AbstractJFrameWindow.CONTROL_FONT);
            reconnectLabel.setForeground(Color.black);
            checkPane.add(reconnectLabel);
            JCheckBox reconnectBox = new JCheckBox();
            reconnectBox.setBorder(null);
            if (!isNewProfile &&
                    props.getBoolean("talrorel.autoReconnect", false)) {
                reconnectBox.setSelected(true);
            }
            checkPane.add(reconnectBox);
            
            JLabel tn3270eLabel = new JLabel("TN3270E:");
            tn3270eLabel.setFont(AbstractJFrameWindow.CONTROL_FONT);
            tn3270eLabel.setForeground(Color.black);
            checkPane.add(tn3270eLabel);
            final JCheckBox tn3270eCheckBox = new JCheckBox();
            tn3270eCheckBox.setBorder(null);
            
            // IBM-3278-2 is the model used for a new profile or when talrorel.terminal is unset.
            // Upper-casing lets a lower-case stored value match the TERMINALS entries.
            String term = "IBM-3278-2";
            if (!isNewProfile) {
                term = props.get("talrorel.terminal",
                        term).toUpperCase();
            }
            
            // A stored "-E" suffix becomes a ticked TN3270E box. Example: "IBM-3278-2-E" becomes
            // term "IBM-3278-2" with the box selected.
            if (term.endsWith("-E")) {
                term = term.substring(0, term.length() - 2);
                tn3270eCheckBox.setSelected(true);
            }
            
            checkPane.add(tn3270eCheckBox);
            
            // Read even for a new profile, so it always affects the device-name field.
            boolean rfc1646 = props.getBoolean("talrorel.rfc1646",
                    false);
            
            JLabel deviceNameLabel = new JLabel(I18n.getText("gui.dialog.connect.device_name"));
            deviceNameLabel.setFont(AbstractJFrameWindow.CONTROL_FONT);
            deviceNameLabel.setForeground(Color.black);
            checkPane.add(deviceNameLabel);
            final JTextField deviceNameTextField = new JTextField();
            deviceNameTextField.setFont(AbstractJFrameWindow.TEXT_FONT);
            deviceNameTextField.setPreferredSize(hostTextField.getPreferredSize());
            // The device name can be edited when rfc1646 is on or TN3270E is ticked.
            deviceNameTextField.setEnabled(rfc1646 || tn3270eCheckBox.isSelected());
            // A new profile starts with an empty device name.
            deviceNameTextField.setText(isNewProfile? "" : props.get(
                    "deviceName", ""));
            deviceNameTextField.addKeyListener(enterListener);
            checkPane.add(deviceNameTextField);
            
            // No listener is added with rfc1646 on, so the device name stays enabled whatever the
            // TN3270E box does.
            if (!rfc1646) {
                tn3270eCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        deviceNameTextField.setEnabled(tn3270eCheckBox.isSelected());
                    }
                });
            }
            
            JLabel sslLabel = new JLabel("SSL:");
            sslLabel.setFont(AbstractJFrameWindow.CONTROL_FONT);
            sslLabel.setForeground(Color.black);
            checkPane.add(sslLabel);
            final JCheckBox sslCheckBox = new JCheckBox();
            sslCheckBox.setBorder(null);
            // With SSL on and the port still at the plain default of 23, the port becomes
            // talrorel.port if set, otherwise 992.
            if (!isNewProfile) {
                // Applies only to stored profiles with talrorel.ssl true; a new profile starts
                // with SSL off and port 23.
                if (props.getBoolean("talrorel.ssl", false)) {
                    sslCheckBox.setSelected(true);
                    
                    if (DEFAULT_PORT.equals(portTextField.getText())) {
                        portTextField.setText(props.get(
                                "talrorel.port", DEFAULT_SSL_PORT));
                    }
                }
            }
            checkPane.add(sslCheckBox);
            // Toggling SSL swaps between 23 and 992 only while the port holds one of those two
            // values. Example: "992" becomes "23" when SSL is unticked, but a custom "2323" is
            // left alone.
            sslCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    
                    String portStr = DEFAULT_PORT;
                    if (sslCheckBox.isSelected()) {
                        portStr = DEFAULT_SSL_PORT;
                    }
                    
                    // Only swap the port if it still holds one of the defaults
                    if (DEFAULT_SSL_PORT.equals(portTextField.getText()) || DEFAULT_PORT.equals(portTextField.getText())) {
                        portTextField.setText(portStr);
                    }
                }
            });
            
            JLabel codepageLabel = new JLabel("Codepage (CP###):");
            codepageLabel.setFont(AbstractJFrameWindow.CONTROL_FONT);
            codepageLabel.setForeground(Color.black);
            checkPane.add(codepageLabel);
            JTextField codepageTextField = new JTextField();
            codepageTextField.setFont(AbstractJFrameWindow.TEXT_FONT);
            dimension = codepageTextField.getPreferredSize();
            dimension.width = 50;
            codepageTextField.setPreferredSize(dimension);
            // A new profile starts at "INTERNAL"; a stored codepage is shown in upper case.
            if (isNewProfile) {
                codepageTextField.setText("INTERNAL");
            } else {
                codepageTextField.setText(props.get(
                        "talrorel.codepage",
                        "INTERNAL").toUpperCase());
            }
            codepageTextField.addKeyListener(enterListener);
            checkPane.add(codepageTextField);
            
            JLabel dbcsLabel = new JLabel("DBCS:");
            dbcsLabel.setFont(AbstractJFrameWindow.CONTROL_FONT);
            dbcsLabel.setForeground(Color.black);
            checkPane.add(dbcsLabel);
            final JCheckBox dbcsCheckBox = new JCheckBox();
            dbcsCheckBox.setBorder(null);
            // DBCS stays unticked for a new profile or when talrorel.dbcs is unset.
            if (!isNewProfile) {
                if (props.getBoolean("talrorel.dbcs", false)) {
                    dbcsCheckBox.setSelected(true);
                }
            }
            checkPane.add(dbcsCheckBox);
            
            // Picks the first entry whose text starts with the stored model. If none matches,
            // terminalIndex stays 0 and the first entry is selected.
            for (int i = 0; i < TERMINALS.length; i++) {
                if (TERMINALS[i].startsWith(term)) {
                    terminalIndex = i;
                    break;
                }
            }
            
            JLabel terminalLabel = new JLabel(I18n.getText("gui.dialog.connect.terminal"));
            terminalLabel.setFont(AbstractJFrameWindow.CONTROL_FONT);
            terminalLabel.setForeground(Color.black);
            checkPane.add(terminalLabel);
            final JComboBox terminalComboBox = new JComboBox(TERMINALS);
            terminalComboBox.setFont(AbstractJFrameWindow.CONTROL_FONT);
            
            // For an index above MAX_TN3270E, this clears and disables the TN3270E box and leaves
            // the device name enabled only under rfc1646. For any other index, it re-enables the
            // box.
            terminalComboBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (terminalComboBox.getSelectedIndex() > MAX_TN3270E) {
                        tn3270eCheckBox.setSelected(false);
                        tn3270eCheckBox.setEnabled(false);
                        deviceNameTextField.setEnabled(rfc1646);
                    } else {
                        tn3270eCheckBox.setEnabled(true);
                    }
                }
            });
            
            terminalComboBox.setSelectedIndex(terminalIndex);
            // Width is fixed at 145; height is the host field's preferred height plus 2, so the
            // combo box lines up with the text rows.
            terminalComboBox.setPreferredSize(new Dimension(145,
                    hostTextField.getPreferredSize().height + 2));
            terminalComboBox.setMinimumSize(
                    terminalComboBox.getPreferredSize());
            checkPane.add(terminalComboBox);
            
            JPanel overallPane = new JPanel();
            overallPane.setLayout(new BorderLayout());
            overallPane.add(Box.createVerticalStrut(15), "North");
            overallPane.add(Box.createHorizontalStrut(40), "West");
            overallPane.add(Box.createHorizontalStrut(40), "East");
            overallPane.add(checkPane, "Center");
            dialog.getContentPane().add(overallPane, "North");
            
            // The update-speed radio buttons appear only in development mode, preselected from the
            // adapter's current speed.
            if (myAdapter.isDevelopment()) {
                int speed = myAdapter.getSpeed();
                
                JRadioButton slowButton = new JRadioButton(I18n.getText("gui.dialog.connect.slow"));
                slowButton.setFont(AbstractJFrameWindow.CONTROL_FONT);
                slowButton.setSelected(speed == AbstractUserInterfaceAdapter.SLOW_SPEED);
                // Speed choices are handled by this window's own actionPerformed, not by
                // connect().
                slowButton.addActionListener(this);
                JRadioButton midButton = new JRadioButton(I18n.getText("gui.dialog.connect.medium"));
                midButton.setFont(AbstractJFrameWindow.CONTROL_FONT);
                midButton.setSelected(speed == AbstractUserInterfaceAdapter.MEDIUM_SPEED);
                midButton.addActionListener(this);
                JRadioButton fastButton = new JRadioButton(I18n.getText("gui.dialog.connect.fast"));
                fastButton.setFont(AbstractJFrameWindow.CONTROL_FONT);
                fastButton.setSelected(speed == AbstractUserInterfaceAdapter.FAST_SPEED);
                fastButton.addActionListener(this);
                ButtonGroup group = new ButtonGroup();
                group.add(slowButton);
                group.add(midButton);
                group.add(fastButton);
                
                JPanel panel1 = new JPanel();
                JLabel label = new JLabel(I18n.getText("gui.dialog.connect.update_speed"));
                label.setFont(AbstractJFrameWindow.CONTROL_FONT);
                label.setForeground(Color.black);
                panel1.add(label);
                JPanel panel2 = new JPanel();
                panel2.add(slowButton);
                panel2.add(midButton);
                panel2.add(fastButton);
                panel1.add(panel2);
                panel1.setPreferredSize(new Dimension(300, 40));
                dialog.getContentPane().add(panel1, "Center");
            }
            
            // Packing after every component is added sizes the dialog to its contents before it is
            // centred on this window.
            dialog.pack();
            
            dialog.setLocationRelativeTo(this);
            
            // Putting focus on OK lets an immediate Enter confirm the prefilled values.
            okButton.grabFocus();
            
            // Blocks here until one of the listeners hides the modal dialog.
            dialog.setVisible(true);
            
            // Read under the same lock the listeners use to set it.
            synchronized (lock) {
                if (cancelled) {
                    return false;
                }
            }
            
            // Validation runs only after the dialog closes. A host or port that is blank or only
            // spaces triggers a beep and an error message, then returns false before any property
            // is written.
            if (hostTextField.getText().trim().equals("")) {
                beepThread(1);
                showMsgDialog(JOptionPane.ERROR_MESSAGE,
                        I18n.getText("gui.dialog.connect.session_error.title"),
                        I18n.getText("gui.dialog.connect.session_error.no_host"));
                return false;
            }
            if (portTextField.getText().trim().equals("")) {
                beepThread(1);
                showMsgDialog(JOptionPane.ERROR_MESSAGE,
                        I18n.getText("gui.dialog.connect.session_error.title"),
                        I18n.getText("gui.dialog.connect.session_error.no_port"));
                return false;
            }
            
            // Values go straight into the profile's Properties. Proxy host and port are saved even
            // when the proxy box is unticked.
            Properties profile = getProfile().getProperties();
            profile.setProperty("talrorel.host",
                    hostTextField.getText().trim());
            profile.setProperty("talrorel.port",
                    portTextField.getText().trim());
            profile.setProperty("talrorel.useProxy",
                    String.valueOf(proxyCheckBox.isSelected()));
            profile.setProperty("talrorel.proxy.host",
                    phostTextField.getText().trim());
            profile.setProperty("talrorel.proxy.port",
                    pportTextField.getText().trim());
            
            String deviceName = deviceNameTextField.getText().trim();
            // Stored under "deviceName", the same key the field was filled from.
            profile.setProperty("deviceName", deviceName);
            
            profile.setProperty("talrorel.ssl",
                    String.valueOf(sslCheckBox.isSelected()));
            // Lower-case input is saved upper-case, matching how the field is prefilled.
            profile.setProperty("talrorel.codepage",
                    codepageTextField.getText().trim().toUpperCase());
            profile.setProperty("talrorel.dbcs",
                    String.valueOf(dbcsCheckBox.isSelected()));
            
            String selectedTerminal =
                    (String)terminalComboBox.getSelectedItem();
            // Keeps the text before the first space and adds "-E" for TN3270E. Example:
            // "IBM-3278-2 (RxC)" with the box ticked is saved as "IBM-3278-2-E".
            term = selectedTerminal.substring(0,
                    selectedTerminal.indexOf(" "));
            if (tn3270eCheckBox.isSelected()) {
                profile.setProperty("talrorel.terminal",
                        term + "-E");
            } else {
                profile.setProperty("talrorel.terminal", term);
            }
            
            profile.setProperty("talrorel.autoReconnect",
                    String.valueOf(reconnectBox.isSelected()));
        }
        
        // Runs on every path that reaches here, with or without the dialog.
        myScreen.setZoom(-1.0f);
        // Overwritten, so every path reaching this point returns true.
        isNewProfile = true;
        setTitle();
        
        return isNewProfile;
    }
    
}
