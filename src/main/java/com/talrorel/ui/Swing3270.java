/*
 * Provides the Swing front end for a 3270 session: it gives the shared AbstractSwing frame its
 * product name and version, a Session3270 with its "window" property set off, a Panel3270, and the
 * status components for three fixed slots. The main work is in connect(), which can show a modal
 * dialog filled from the stored properties (most fields stay blank or take defaults when the
 * profile is new). It checks the host and port, writes the choices into the profile's Properties,
 * and then calls openSession; a TalrorelException is passed to the panel instead. The cancelled
 * flag is shared between the dialog's close and Cancel handlers and the code that runs after the
 * modal dialog returns, and every access to it is guarded by lock. main builds the frame from this
 * class's configuration and exits with status 1 if that fails.
 */
package com.talrorel.ui;

import com.talrorel.AbstractSession;
import com.talrorel.Session3270;
import com.talrorel.util.I18n;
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
import java.util.Properties;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * This is a GUI application that uses Swing and instantiates a Talrorel 3270 Session.
 * Swing3270 can be run stand-alone through its main method.
 */
public class Swing3270 extends AbstractSwing {
    
    /**
     * Monitor for the cancelled flag, which the window-closing and Cancel handlers write and
     * connect() reads once the dialog is hidden.
     */
    private final Object lock = new Object();
    
    /** String array of terminals. */
    protected final static String[] TERMINALS = {"IBM-3278-2 (24x80)",
                                                 "IBM-3278-3 (32x80)",
                                                 "IBM-3278-4 (43x80)",
                                                 "IBM-3278-5 (27x132)",
                                                 "IBM-3279-2 (24x80)",
                                                 "IBM-3279-3 (32x80)",
                                                 "IBM-3279-4 (43x80)",
                                                 "IBM-3279-5 (27x132)"
                                                 };
    
    /** Highest terminal index for which TN3270E can be selected. */
    protected final static int MAX_TN3270E = 7;
    
    /**
     * Set false before each dialog is shown and true only by closing the window or pressing
     * Cancel; OK and Enter hide the dialog without touching it, so they count as acceptance.
     */
    private boolean cancelled;
    
    /**
     * Construct a Swing3270 object.
     */
    public Swing3270() {
        // Delegates to the no-argument superclass constructor; main also uses this form as the
        // owner of its error notice.
        super();
    }

    /**
     * Construct a Swing3270 object.
     *
     * @throws TalrorelException indicates a Talrorel error
     */
    protected Swing3270(Class clazz, String configName) throws TalrorelException { 
        // Passes the class and configuration name straight to AbstractSwing; main calls this with
        // a null configuration name.
        super(clazz, configName);
    }

    /**
     * Construct a Swing3270 object.
     *
     * @throws TalrorelException indicates a Talrorel error
     */
    protected Swing3270(String name, String configName) throws TalrorelException {
        super(name, configName);
    }

    /**
     * Construct a Swing3270 object.
     *
     * @param session a 3270 Session or subclass
     */
    public Swing3270(Session3270 session) throws TalrorelException {
        // Wraps an existing Session3270 instead of creating one by name.
        super(session);
    }

    /**
     * Return the product type.
     */
    protected String getProduct() {
        return "3270";
    }
    
    /**
     * Return the version.
     */
    protected String getVersion() {
        return "5.1.3";
    }
    
    /**
     * Return whether this is an eval or beta version.
     */
    protected boolean isEval() {
        // Returns true on every call.
        return true;
    }
    
    /**
     * Return the session.
     */
    protected AbstractSession createSession(String name) throws TalrorelException {
        // Same as the two-argument form with null properties.
        return createSession(name, null);
    }

    /**
     * Return the session.
     */
    protected AbstractSession createSession(String name, Properties props) throws TalrorelException {
        AbstractSession session = new Session3270(name, props);
        // The "window" property is forced off on the new session after it is built, whatever the
        // supplied properties held.
        session.getProperties().set("window", TalrorelProperties.FALSE);
        return session;
    }

    /**
     * Return the panel.
     */
    protected AbstractPanel createPanel() throws TalrorelException {
        // The panel receives this frame as its owner.
        return new Panel3270(this);
    }
    
    /**
     * Return the extra menu.
     */
    protected JMenu addMenu(JMenu menu) {
        // Ignores its argument and returns null for any menu; the extra-item and extra-button
        // hooks below do the same.
        return null;
    }
    
    /**
     * Return the extra menu item.
     */
    protected JMenuItem addMenuItem(JMenuItem menuItem) {
        return null;
    }
    
    /**
     * Return the extra component.
     */
    protected JComponent addUserComponent(int index) {
        // Stays null for any index other than 0, 1 or 2.
        JComponent comp = null;
        
        switch (index) {
            case 0:
                // Slot 0 shows the time component in development mode and the cursor component
                // otherwise.
                if (isDevelopment())
                    comp = getTimeComponent();
                else 
                    comp = getCursorComponent();
                break;
            case 1:
                comp = getExtendedOffComponent();
                break;
            case 2:
                // Slot 2 holds the pause component in development mode, and an empty placeholder
                // otherwise, so the slot is still filled.
                if (isDevelopment())
                    comp = getPauseComponent();
                else 
                    comp = createEmptyComponent();
                break;
        }

        return comp;
    }

    /**
     * Return the extra button.
     */
    protected JButton addButton(JButton button) {
        return null;
    }

    /**
     * Make the connection to the host.
     */
    protected boolean connect() {
        
        // Becomes true only if openSession returns without throwing, whether or not the dialog was
        // shown.
        boolean success = false;
        
        try {

            TalrorelProperties props = getProps();
            
            // The dialog appears only when both properties are true, and each defaults to true;
            // otherwise openSession runs with the properties already stored.
            if (props.getBoolean("connectDialog", true) &&
                    props.getBoolean("talrorel.emulator.connectDialog", true)) {

                synchronized (lock) {
                    // Reset here so that a cancel from an earlier dialog does not abort this one.
                    cancelled = false;
                }
                
                // When the profile is new, the fields start empty or at defaults instead of being
                // read from the stored properties.
                final boolean newProf = getProfile().isNew();
                
                // The dialog is modal (third argument true), so setVisible(true) further down
                // blocks until one of the handlers hides it.
                final JDialog dialog = new JDialog(this, I18n.getText("gui.dialog.connect.title"), true);
                dialog.getContentPane().setLayout(new BorderLayout());
                dialog.setResizable(false);
                // Closing the window is left to the listener below so that it hides the dialog and
                // marks it cancelled, rather than the dialog being disposed.
                dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent event) {
                        synchronized (lock) {
                            cancelled = true;
                            dialog.setVisible(false);
                        }
                    }
                });
                // Enter in any field or on OK hides the dialog just as OK does, leaving cancelled
                // false.
                KeyAdapter enterKeyAdapter = new KeyAdapter() {
                    public void keyPressed(KeyEvent evt) {
                        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
                            dialog.setVisible(false);
                    }
                    
                };
                
                JButton dialogOKButton = new JButton("OK");
                dialogOKButton.setFont(CONTROL_FONT);
                dialogOKButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        dialog.setVisible(false);
                    }
                });
                dialogOKButton.addKeyListener(enterKeyAdapter);
                
                JButton dialogCancelButton = new JButton("Cancel");
                dialogCancelButton.setFont(CONTROL_FONT);
                dialogCancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        synchronized (lock) {
                            cancelled = true;
                            dialog.setVisible(false);
                        }
                    }
                });
                
                JPanel bottomPanel = new JPanel();
                // The glue on both sides keeps OK and Cancel centred in the bottom strip.
                bottomPanel.add(Box.createHorizontalGlue());
                bottomPanel.add(dialogOKButton);
                bottomPanel.add(dialogCancelButton);
                bottomPanel.add(Box.createHorizontalGlue());
                
                dialog.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
                
                JPanel dialogPanel = new JPanel();
                // Twelve label/control pairs are added in order and fill this grid row by row:
                // host, port, proxy use, proxy host, proxy port, reconnect, TN3270E, device name,
                // SSL, codepage, DBCS and terminal. Adding them in a different order moves fields
                // into the wrong rows.
                dialogPanel.setLayout(new GridLayout(12, 2));

                JLabel hostLabel = new JLabel(I18n.getText("gui.dialog.connect.host"));
                hostLabel.setFont(CONTROL_FONT);
                hostLabel.setForeground(Color.black);
                dialogPanel.add(hostLabel);

                final JTextField hostTextField = new JTextField();
                hostTextField.setFont(TEXT_FONT);
                
                Dimension dim = hostTextField.getPreferredSize();
                // Only the width is overridden to 50; the preferred height is kept, and the
                // device-name field and terminal combo later copy this size.
                dim.width = 50;
                hostTextField.setPreferredSize(dim);
                
                if (!newProf)
                    hostTextField.setText(props.get("talrorel.host", ""));

                hostTextField.addKeyListener(enterKeyAdapter);
                
                dialogPanel.add(hostTextField);
                
                JLabel portLabel = new JLabel(I18n.getText("gui.dialog.connect.port"));
                portLabel.setFont(CONTROL_FONT);
                portLabel.setForeground(Color.black);
                dialogPanel.add(portLabel);

                // A GridLayout with one row and three components gets three equal columns, so the
                // port field takes a third of the cell and the two glue boxes fill the rest.
                JPanel panel1 = new JPanel();
                panel1.setLayout(new GridLayout(1,1));
                final JTextField portTextField = new JTextField();
                portTextField.setFont(TEXT_FONT);
                
                // A new profile always starts with DEFAULT_PORT; otherwise the stored port is
                // used, falling back to DEFAULT_PORT.
                if (newProf)
                    portTextField.setText(DEFAULT_PORT);
                else 
                    portTextField.setText(props.get("talrorel.port", DEFAULT_PORT));

                portTextField.addKeyListener(enterKeyAdapter);
                
                panel1.add(portTextField);
                panel1.add(Box.createHorizontalGlue());
                panel1.add(Box.createHorizontalGlue());
                dialogPanel.add(panel1);
                
                JLabel proxyLabel = new JLabel(I18n.getText("gui.dialog.connect.use_proxy"));
                proxyLabel.setFont(CONTROL_FONT);
                proxyLabel.setForeground(Color.black);
                dialogPanel.add(proxyLabel);

                final JCheckBox useProxyBox = new JCheckBox();
                useProxyBox.setBorder(null);
                
                if (!newProf)
                    useProxyBox.setSelected(props.getBoolean("talrorel.useProxy", false));

                dialogPanel.add(useProxyBox);
                
                JLabel proxyHostLabel = new JLabel(I18n.getText("gui.dialog.connect.proxy_host"));
                proxyHostLabel.setFont(CONTROL_FONT);
                proxyHostLabel.setForeground(Color.black);
                dialogPanel.add(proxyHostLabel);

                final JTextField proxyHostTextField = new JTextField();
                proxyHostTextField.setFont(TEXT_FONT);
                
                dim = proxyHostTextField.getPreferredSize();
                dim.width = 50;
                proxyHostTextField.setPreferredSize(dim);
                
                if (!newProf)
                    proxyHostTextField.setText(props.get("talrorel.proxy.host", "localhost"));
                
                // The proxy fields start enabled only if proxy use is ticked; the listener added
                // further down keeps them in step with the box after that.
                proxyHostTextField.setEnabled(useProxyBox.isSelected());
                
                proxyHostTextField.addKeyListener(enterKeyAdapter);
                
                dialogPanel.add(proxyHostTextField);
                
                JLabel proxyPortLabel = new JLabel(I18n.getText("gui.dialog.connect.proxy_port"));
                proxyPortLabel.setFont(CONTROL_FONT);
                proxyPortLabel.setForeground(Color.black);
                dialogPanel.add(proxyPortLabel);

                JPanel panel3 = new JPanel();
                panel3.setLayout(new GridLayout(1,1));
                
                final JTextField proxyPortTextField = new JTextField();
                proxyPortTextField.setFont(TEXT_FONT);
                proxyPortTextField.setEnabled(useProxyBox.isSelected());
                
                if (!newProf)
                    proxyPortTextField.setText(props.get("talrorel.proxy.port", "1080"));

                proxyPortTextField.addKeyListener(enterKeyAdapter);
                
                panel3.add(proxyPortTextField);
                panel3.add(Box.createHorizontalGlue());
                panel3.add(Box.createHorizontalGlue());
                dialogPanel.add(panel3);
                
                useProxyBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        proxyHostTextField.setEnabled(useProxyBox.isSelected());
                        proxyPortTextField.setEnabled(useProxyBox.isSelected());
                    }
                });
                
                JLabel reconnectLabel = new JLabel(I18n.getText("gui.dialog.connect.auto_reconnect"));
                reconnectLabel.setFont(CONTROL_FONT);
                reconnectLabel.setForeground(Color.black);
                dialogPanel.add(reconnectLabel);

                final JCheckBox reconnectBox = new JCheckBox();
                reconnectBox.setBorder(null);
                
                if (!newProf) {
                    if (props.getBoolean("talrorel.autoReconnect", false))
                        reconnectBox.setSelected(true);
                }
                
                dialogPanel.add(reconnectBox);
                
                JLabel tn3270eLabel = new JLabel("TN3270E:");
                tn3270eLabel.setFont(CONTROL_FONT);
                tn3270eLabel.setForeground(Color.black);
                dialogPanel.add(tn3270eLabel);

                final JCheckBox tn3270eBox = new JCheckBox();
                tn3270eBox.setBorder(null);
                
                // Defaults to IBM-3278-2; a stored name is upper-cased first, and a trailing "-E"
                // is removed and turned into a ticked TN3270E box. For example, "ibm-3279-2-e"
                // becomes "IBM-3279-2" with TN3270E selected.
                String terminalName = "IBM-3278-2";
                
                if (!newProf)
                    terminalName = props.get("talrorel.terminal", terminalName).toUpperCase();
                    
                if (terminalName.endsWith("-E")) {
                    terminalName = terminalName.substring(0, terminalName.length() - 2);
                    tn3270eBox.setSelected(true);
                }
                
                dialogPanel.add(tn3270eBox);
                
                // Read even for a new profile; when true, the device-name field stays enabled no
                // matter what TN3270E is set to.
                final boolean rfc1646 = props.getBoolean("talrorel.rfc1646", false);
                
                JLabel lusLabel = new JLabel(I18n.getText("gui.dialog.connect.device_name"));
                lusLabel.setFont(CONTROL_FONT);
                lusLabel.setForeground(Color.black);
                dialogPanel.add(lusLabel);

                final JTextField lusTextField = new JTextField();
                lusTextField.setFont(TEXT_FONT);
                lusTextField.setPreferredSize(hostTextField.getPreferredSize());
                // The device name can be edited only under RFC 1646 or TN3270E, matching the two
                // conditions that enable it.
                lusTextField.setEnabled(rfc1646 || tn3270eBox.isSelected());
                lusTextField.setText(newProf ? "" : props.get("deviceName", ""));
                lusTextField.addKeyListener(enterKeyAdapter);
                dialogPanel.add(lusTextField);
                
                // Under RFC 1646 no listener is added, so unticking TN3270E leaves the device-name
                // field enabled.
                if (!rfc1646) {
                    tn3270eBox.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                            lusTextField.setEnabled(tn3270eBox.isSelected());
                        }
                    });
                }
                
                JLabel sslLabel = new JLabel("SSL:");
                sslLabel.setFont(CONTROL_FONT);
                sslLabel.setForeground(Color.black);
                dialogPanel.add(sslLabel);

                final JCheckBox sslBox = new JCheckBox();
                sslBox.setBorder(null);
                
                // When SSL is stored and the port field still shows 23, the stored port is looked
                // up again with 992 as the default. The effect is that only an unset talrorel.port
                // becomes 992; a stored port of 23 stays 23.
                if (!newProf) {
                    if (props.getBoolean("talrorel.ssl", false)) {
                        sslBox.setSelected(true);
                        
                        if (DEFAULT_PORT.equals(portTextField.getText()))
                            portTextField.setText(props.get("talrorel.port", DEFAULT_SSL_PORT));                        
                    } 
                }
                
                dialogPanel.add(sslBox);
                
                // Toggling SSL swaps the port only while the field holds one of the two defaults.
                // With DEFAULT_PORT showing, ticking gives DEFAULT_SSL_PORT and unticking goes
                // back; any other port the user typed is kept.
                sslBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        
                        String def = DEFAULT_PORT;
                        if (sslBox.isSelected()) 
                            def = DEFAULT_SSL_PORT;
                        
                        if (DEFAULT_SSL_PORT.equals(portTextField.getText()) ||
                                DEFAULT_PORT.equals(portTextField.getText()))
                            portTextField.setText(def);
                    }
                });
                
                JLabel codepageLabel = new JLabel("Codepage (CP###):");
                codepageLabel.setFont(CONTROL_FONT);
                codepageLabel.setForeground(Color.black);
                dialogPanel.add(codepageLabel);

                final JTextField codepageTextField = new JTextField();
                codepageTextField.setFont(TEXT_FONT);
                
                dim = codepageTextField.getPreferredSize();
                dim.width = 50;
                codepageTextField.setPreferredSize(dim);
                
                // The codepage is shown upper-cased and defaults to INTERNAL when unset; a new
                // profile leaves it blank.
                if (!newProf)
                    codepageTextField.setText(props.get("talrorel.codepage", "INTERNAL").toUpperCase());
                
                codepageTextField.addKeyListener(enterKeyAdapter);
                
                dialogPanel.add(codepageTextField);
            
                JLabel dbcsLabel = new JLabel("DBCS:");
                dbcsLabel.setFont(CONTROL_FONT);
                dbcsLabel.setForeground(Color.black);
                dialogPanel.add(dbcsLabel);

                final JCheckBox dbcsBox = new JCheckBox();
                dbcsBox.setBorder(null);
                
                if (!newProf) {
                    if (props.getBoolean("talrorel.dbcs", false))
                        dbcsBox.setSelected(true);
                }
                
                // The box shows the stored DBCS setting but cannot be changed, and its state is
                // still written back when the dialog is accepted.
                dbcsBox.setEnabled(false);
                dialogPanel.add(dbcsBox);
            
                // Picks the first entry whose label starts with the terminal name, and falls back
                // to index 0 if none does. For example, "IBM-3279-4" selects index 6, and
                // "IBM-3278-2" selects index 0.
                int selectedIndex = 0;                
                for (int i = 0; i < TERMINALS.length; i++) {
                    if (TERMINALS[i].startsWith(terminalName)) {
                        selectedIndex = i;
                        break;
                    }
                }
                
                JLabel terminalLabel = new JLabel(I18n.getText("gui.dialog.connect.terminal"));
                terminalLabel.setFont(CONTROL_FONT);
                terminalLabel.setForeground(Color.black);
                dialogPanel.add(terminalLabel);
                
                final JComboBox terminalCombo = new JComboBox(TERMINALS);
                terminalCombo.setFont(CONTROL_FONT);
                // Entries above MAX_TN3270E clear and disable TN3270E, leaving the device name
                // enabled only under RFC 1646; any other entry re-enables the box.
                terminalCombo.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        if (terminalCombo.getSelectedIndex() > MAX_TN3270E) {
                            tn3270eBox.setSelected(false);
                            tn3270eBox.setEnabled(false);
                            lusTextField.setEnabled(rfc1646);
                        } else 
                            tn3270eBox.setEnabled(true);
                    }
                });                
                // The listener is added before this call, so the TN3270E rule is already in place
                // when the stored terminal is selected.
                terminalCombo.setSelectedIndex(selectedIndex);
                
                dim = hostTextField.getPreferredSize();
                // Fixed at 145 wide and two pixels taller than the host field; the minimum size is
                // pinned to the same value so the combo does not shrink.
                terminalCombo.setPreferredSize(new Dimension(145, dim.height + 2));
                terminalCombo.setMinimumSize(terminalCombo.getPreferredSize());
                dialogPanel.add(terminalCombo);

                JPanel panel2 = new JPanel();
                panel2.setLayout(new BorderLayout());
                // Struts add a 15-pixel top margin and 40-pixel side margins around the field
                // grid.
                panel2.add(Box.createVerticalStrut(15), BorderLayout.NORTH);
                panel2.add(Box.createHorizontalStrut(40), BorderLayout.WEST);
                panel2.add(Box.createHorizontalStrut(40), BorderLayout.EAST);
                panel2.add(dialogPanel, BorderLayout.CENTER);
                dialog.getContentPane().add(panel2, BorderLayout.NORTH);
    
                // Speed buttons appear only in development mode; their events go to this frame as
                // the listener.
                if (isDevelopment()) {
                    
                    JRadioButton connectDialogSlowSpeed = new JRadioButton(I18n.getText("gui.dialog.connect.slow"));
                    connectDialogSlowSpeed.setFont(CONTROL_FONT);
                    // Only the radio button matching the current speed (2000, 1000 or 100) is
                    // selected. Any other speed leaves none selected.
                    connectDialogSlowSpeed.setSelected(getSpeed() == SLOW_SPEED);
                    connectDialogSlowSpeed.addActionListener(this);
                    
                    JRadioButton connectDialogMediumSpeed = new JRadioButton(I18n.getText("gui.dialog.connect.medium"));
                    connectDialogMediumSpeed.setFont(CONTROL_FONT);
                    connectDialogMediumSpeed.setSelected(getSpeed() == MEDIUM_SPEED);
                    connectDialogMediumSpeed.addActionListener(this);
                    
                    JRadioButton connectDialogFastSpeed = new JRadioButton(I18n.getText("gui.dialog.connect.fast"));
                    connectDialogFastSpeed.setFont(CONTROL_FONT);
                    connectDialogFastSpeed.setSelected(getSpeed() == FAST_SPEED);
                    connectDialogFastSpeed.addActionListener(this);
                    
                    // Grouping the buttons makes them mutually exclusive.
                    ButtonGroup group = new ButtonGroup();
                    group.add(connectDialogSlowSpeed);
                    group.add(connectDialogMediumSpeed);
                    group.add(connectDialogFastSpeed);
                    
                    JPanel speedPanel = new JPanel();
                    
                    JLabel updateSpeedLabel = new JLabel(I18n.getText("gui.dialog.connect.update_speed"));
                    updateSpeedLabel.setFont(CONTROL_FONT);
                    updateSpeedLabel.setForeground(Color.black);
                    speedPanel.add(updateSpeedLabel);
                    
                    JPanel panel4 = new JPanel();
                    panel4.add(connectDialogSlowSpeed);
                    panel4.add(connectDialogMediumSpeed);
                    panel4.add(connectDialogFastSpeed);
                    speedPanel.add(panel4);
                    speedPanel.setPreferredSize(new Dimension(300, 40));
                    
                    dialog.getContentPane().add(speedPanel, BorderLayout.CENTER);
                }
                            
                // The dialog is packed before it is centred over the frame, so its final size is
                // used for the placement.
                dialog.pack();
                dialog.setLocationRelativeTo(this);
                // Focus starts on OK so that Enter accepts the dialog at once through the key
                // listener.
                dialogOKButton.grabFocus();    
    
                // Blocks here until OK, Enter, Cancel or the window's close control hides the
                // dialog.
                dialog.setVisible(true);
    
                // Cancel or close returns false before any field is read or any property is
                // written.
                synchronized (lock) {
                    if (cancelled)
                        return false;
                }
                
                String host = hostTextField.getText().trim();
                // A blank host (after trimming) beeps, shows an error and returns false without
                // saving any of the dialog's values.
                if ("".equals(host)) {
                    beep(1);
                    JOptionPane.showMessageDialog(this, 
                            I18n.getText("gui.dialog.connect.session_error.no_host"),
                            I18n.getText("gui.dialog.connect.session_error.title"),
                            JOptionPane.ERROR_MESSAGE, getIcon());
                    return false;
                }
                
                String port = portTextField.getText().trim();
                // A blank port is rejected the same way; the port text is not checked to be
                // numeric here.
                if ("".equals(port)) {
                    beep(1);
                    JOptionPane.showMessageDialog(this, 
                            I18n.getText("gui.dialog.connect.session_error.no_port"),
                            I18n.getText("gui.dialog.connect.session_error.title"),
                            JOptionPane.ERROR_MESSAGE, getIcon());
                    return false;
                }

                // Values are written only after both checks pass, into the profile's Properties
                // object that was fetched here; host, port and proxy values are trimmed first.
                Properties properties = getProfile().getProperties();
                properties.setProperty("talrorel.host", hostTextField.getText().trim());
                properties.setProperty("talrorel.port", portTextField.getText().trim());
                properties.setProperty("talrorel.useProxy", String.valueOf(useProxyBox.isSelected()));
                properties.setProperty("talrorel.proxy.host", proxyHostTextField.getText().trim());
                properties.setProperty("talrorel.proxy.port", proxyPortTextField.getText().trim());
                // The device name is written under "deviceName", the key the field was filled from.
                properties.setProperty("deviceName", lusTextField.getText().trim());
                properties.setProperty("talrorel.ssl", String.valueOf(sslBox.isSelected()));
                // The codepage is stored upper-cased, matching how it is shown.
                properties.setProperty("talrorel.codepage", codepageTextField.getText().trim().toUpperCase());
                properties.setProperty("talrorel.dbcs", String.valueOf(dbcsBox.isSelected()));

                // The label is cut at its first space, so "IBM-3279-5 (27x132)" is stored as
                // "IBM-3279-5", or as "IBM-3279-5-E" when TN3270E is ticked.
                String term = (String)terminalCombo.getSelectedItem();
                term = term.substring(0, term.indexOf(' '));
                if (tn3270eBox.isSelected())
                    properties.setProperty("talrorel.terminal", term + "-E");
                else
                    properties.setProperty("talrorel.terminal", term);
                
                // Reconnect is stored last, and the session is opened with the properties as
                // written above.
                properties.setProperty("talrorel.autoReconnect", String.valueOf(reconnectBox.isSelected()));
            }
                
            openSession();
            success = true;            
        } catch (TalrorelException e) {
            // Any TalrorelException from the dialog path or openSession is reported through the
            // panel, and connect() returns false.
            getPanel().processException(e);
        }

        return success;
    }
    
    /**
     * Process the action.
     */
    protected boolean processAction(ActionEvent event) {
        // Returns false for every event.
        return false;
    }
    
    /**
     * Test Swing3270 stand alone.
     */
    public static void main(String[] args) {
        try {
            // Building the frame with this class and a null configuration name is all that is
            // needed to start the application.
            new Swing3270(Swing3270.class, null);
        } catch (TalrorelException e) {
            // If that fails, a default-constructed frame owns the error notice; the exception is
            // then printed and the process exits with status 1.
            AbstractSwing.notify(new Swing3270(), JOptionPane.ERROR_MESSAGE,
                    "Talrorel 3270 Error", e.getMessage() + "\n");
            AbstractSwing.printExceptions(e);
            System.exit(1);
        }   
    }
    
}
