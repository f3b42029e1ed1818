/*
 * Builds and runs the main Swing window of a terminal emulator: a menu bar, a toolbar and a
 * nine-cell status strip of option and indicator labels placed around an EmulatorPanel that shows
 * the session screen. setAdapter must be called before createUi. createUi must run before any
 * method that touches the screen panel or the status labels, because those objects are only
 * created there. Every menu item, toolbar button and font button reports to actionPerformed, which
 * offers the event first to the subclass hook processAction, then to the macro manager when there
 * is one, and finally to the adapter. The static NIMBUS_COLOR doubles as the look-and-feel switch:
 * createUi clears it for the metal style, and each component factory checks it to choose colours,
 * sizes and image types.
 */
package com.talrorel.ui.swing;

import com.talrorel.ui.AbstractUserInterfaceAdapter;
import com.talrorel.ui.Indicator;
import com.talrorel.ui.KeyAction;
import com.talrorel.ui.Macro;
import com.talrorel.ui.Option;
import com.talrorel.ui.Profile;
import com.talrorel.ui.ScreenView;
import com.talrorel.ui.UserInterface;
import com.talrorel.ui.EmulatorSettings;
import com.talrorel.ui.WindowView;
import com.talrorel.util.I18n;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.LinkedHashMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.JobAttributes;
import java.awt.PageAttributes;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Subclasses must supply connect and may override the add and process hooks below; the frame
 * registers itself as the action listener of the items and buttons it creates.
 */
abstract class AbstractJFrameWindow extends JFrame implements
	ActionListener, WindowView
{

	/**
	 * MENU_FONT styles menus, menu items and font buttons; CONTROL_FONT styles dialog buttons and,
	 * through the look-and-feel defaults, option panes.
	 */
	protected static final Font MENU_FONT = new Font("Dialog", Font.PLAIN, 14);
	protected static final Font CONTROL_FONT = new Font("Dialog", Font.BOLD, 12);
	protected static final Font TEXT_FONT = new Font("Dialog", Font.PLAIN, 12);

	public static final Color NIMBUS_BORDER_COLOR = new Color(115, 164, 209);
	/**
	 * This field is not final: createUi sets it to null when the configured look and feel is not
	 * nimbus. Because it is static, that choice holds for every window of this class built
	 * afterwards, and each null check below reads null as the metal style.
	 */
	public static Color NIMBUS_COLOR = new Color(112, 146, 190);

	// Disable Java 2D UI scaling unless it has been set explicitly.
	static
	{
		// This block runs once when the class loads, so the property is already in place before
		// any frame of this type is constructed.
		if (System.getProperty("sun.java2d.uiScale.enabled") == null)
		{
			System.setProperty("sun.java2d.uiScale.enabled", "false");
		}
	}

	/**
	 * Set through setAdapter. Nearly every method reads its flags (interactive, development,
	 * custom) or its settings, so it has to be set before createUi or any factory method is
	 * called.
	 */
	protected AbstractUserInterfaceAdapter myAdapter;

	/**
	 * Null until createUi builds it after the menus; resetSelection is the only method here that
	 * checks it for null.
	 */
	protected EmulatorPanel myScreen;

	/**
	 * Loaded in createUi from the product name. It serves as the frame icon and as the symbol in
	 * information dialogs.
	 */
	private ImageIcon icon;

	private Profile profile;

	/**
	 * Only created for interactive sessions that are neither development nor custom. While it is
	 * null, actionPerformed skips the macro step and createUi adds no macro menu or macro buttons.
	 */
	private Macro macro;

	/**
	 * Holds the eighteen size buttons, 8 to 25, so that only one size can be selected at a time;
	 * getFontGroup hands the group to other code.
	 */
	private ButtonGroup fontGroup = new ButtonGroup();

	/**
	 * All of these are created in createUi. pausedOption and extendedOffOption start disabled and
	 * are enabled only if addUserComponent puts them into the status strip.
	 */
	private ToggleLabel connectedOption, lockedOption, insertOption,
		pausedOption, sslOption, extendedOffOption, previousScreenOption,
		hiddenOrMacroOption;

	/**
	 * Both start disabled. The one chosen for status cell 0 (timer in development, cursor
	 * otherwise) is enabled; the other stays disabled.
	 */
	private RepaintingLabel timerIndicator, cursorIndicator;

	/**
	 * The same attribute objects are passed to every print job, so a printer set in createUi from
	 * talrorel.emulator.printer applies to each print.
	 */
	private JobAttributes jobAttributes = new JobAttributes();
	private PageAttributes pageAttributes = new PageAttributes();

	public void setAdapter(AbstractUserInterfaceAdapter adapter)
	{
		myAdapter = adapter;
	}

	public Macro getMacro()
	{
		return macro;
	}

	public ScreenView getScreen()
	{
		return myScreen;
	}

	public ButtonGroup getFontGroup()
	{
		return fontGroup;
	}

	/**
	 * Beeps are issued on a new thread so the caller is not held up for their duration. A count of
	 * zero or less, or the silent setting, gives no sound. A window without an adapter, such as the
	 * one main uses for its error dialog, beeps.
	 */
	public void beepThread(final int count)
	{
		if (myAdapter != null && myAdapter.getSetting("talrorel.emulator.silent", false))
		{
			return;
		}

		if (count <= 0)
		{
			return;
		}

		// For a count of 3 the new thread calls beep three times in a row, while the calling
		// thread continues as soon as start returns.
		new Thread(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < count; i++)
				{
					getToolkit().beep();
				}
			}
		}).start();
	}

	/**
	 * With autoConfirm set, this returns true without showing anything.
	 */
	public boolean showConfirmDialog(String title, String text)
	{
		// The adapter is read here without a null check, so setAdapter must come first.
		if (myAdapter.getSetting("talrorel.emulator.autoConfirm", false))
		{
			return true;
		}

		// Only YES_OPTION gives true; choosing No or closing the dialog gives false.
		if (JOptionPane.showConfirmDialog(this, text, title,
			JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) ==
			JOptionPane.YES_OPTION)
		{
			return true;
		}

		return false;
	}

	public void showMsgDialog(int type, String title, String text)
	{
		JOptionPane.showMessageDialog(this, text, title, type);
	}

	/**
	 * Unlike the overload above, this always shows an information message and uses the window icon
	 * instead of the standard symbol.
	 */
	public void showMsgDialog(String title, String text)
	{
		JOptionPane.showMessageDialog(this, text, title,
			JOptionPane.INFORMATION_MESSAGE, getIcon());
	}

	/**
	 * The modal message runs on a new thread, so the caller continues while the dialog waits for
	 * the user.
	 */
	public void showMsgDialogThread(final int type, final String title,
		final String text)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				showMsgDialog(type, title, text);
			}
		};

		new Thread(r).start();
	}

	public JMenu createMenu(String text, int mnemonic)
	{
		JMenu menu = new JMenu(text);
		menu.setMnemonic(mnemonic);
		menu.setFont(MENU_FONT);
		// When the adapter is not interactive, menus and items are created disabled: the window
		// still shows them, but none of them can be used.
		menu.setEnabled(myAdapter.isInteractive());

		if (NIMBUS_COLOR != null)
		{
			menu.setBackground(NIMBUS_COLOR);
			menu.setOpaque(true);
		}

		return menu;
	}

	public JMenuItem createMenuItem(String text, int key)
	{
		return createMenuItem(text, key, 0);
	}

	public JMenuItem createMenuItem(String text, int key, int modifier)
	{
		// The key is used both as mnemonic and as accelerator, and the accelerator always adds
		// Alt. For example, VK_O gives Alt+O, and VK_X with CTRL_MASK gives Ctrl+Alt+X. Without an
		// explicit command, Swing reports the item text as the action command.
		JMenuItem menuItem = new JMenuItem(text, key);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(key,
			modifier | java.awt.Event.ALT_MASK));
		menuItem.addActionListener(this);
		menuItem.setFont(MENU_FONT);
		menuItem.setEnabled(myAdapter.isInteractive());

		if (NIMBUS_COLOR != null)
		{
			menuItem.setBackground(NIMBUS_COLOR);
			menuItem.setOpaque(true);
		}

		return menuItem;
	}

	public JMenuItem createMenuItem(String text, String cmd, int key,
		int modifier)
	{
		JMenuItem menuItem = new JMenuItem(text, key);
		// A fixed command keeps the event independent of the language I18n returns for the label;
		// the listeners see the command, not the translated text.
		menuItem.setActionCommand(cmd);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(key,
			modifier | java.awt.Event.ALT_MASK));
		menuItem.addActionListener(this);
		menuItem.setFont(MENU_FONT);
		menuItem.setEnabled(myAdapter.isInteractive());

		if (NIMBUS_COLOR != null)
		{
			menuItem.setBackground(NIMBUS_COLOR);
			menuItem.setOpaque(true);
		}

		return menuItem;
	}

	public JMenuItem createMenuItem(String text, String cmd, int key)
	{
		return createMenuItem(text, cmd, key, 0);
	}

	public JMenuItem createMenuItem(String text, boolean state)
	{
		// A check-box item with no mnemonic or accelerator; the settings menu passes the current
		// setting as its initial state.
		JMenuItem menuItem = new JCheckBoxMenuItem(text, state);
		menuItem.addActionListener(this);
		menuItem.setFont(MENU_FONT);
		menuItem.setEnabled(myAdapter.isInteractive());

		if (NIMBUS_COLOR != null)
		{
			menuItem.setBackground(NIMBUS_COLOR);
			menuItem.setOpaque(true);
		}

		return menuItem;
	}

	public JMenuItem createMenuItem(String text, String cmd, boolean state)
	{
		JMenuItem menuItem = new JCheckBoxMenuItem(text, state);
		menuItem.setActionCommand(cmd);
		menuItem.addActionListener(this);
		menuItem.setFont(MENU_FONT);
		menuItem.setEnabled(myAdapter.isInteractive());

		if (NIMBUS_COLOR != null)
		{
			menuItem.setBackground(NIMBUS_COLOR);
			menuItem.setOpaque(true);
		}

		return menuItem;
	}

	public JMenuItem createMenuItem(String text)
	{
		// A radio item with no group and no command, so the item text becomes its action command.
		JMenuItem menuItem = new JRadioButtonMenuItem(text);
		menuItem.addActionListener(this);
		menuItem.setFont(MENU_FONT);
		menuItem.setEnabled(myAdapter.isInteractive());

		if (NIMBUS_COLOR != null)
		{
			menuItem.setBackground(NIMBUS_COLOR);
			menuItem.setOpaque(true);
		}

		return menuItem;
	}

	private JRadioButton createFontButton(final JMenu menu, String text)
	{
		// Each size button sends its text, "8" to "25", to this window as the command, and a
		// second listener then deselects the font menu and hides its popup so the menu closes
		// after a choice.
		final JRadioButton radioButton = new JRadioButton(text);
		radioButton.setPreferredSize(new Dimension(50, 25));
		radioButton.addActionListener(this);
		radioButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				menu.setSelected(false);
				menu.setPopupMenuVisible(false);
			}
		});
		radioButton.setFont(MENU_FONT);
		radioButton.setEnabled(myAdapter.isInteractive());

		if (NIMBUS_COLOR != null)
		{
			radioButton.setBackground(NIMBUS_COLOR);
			radioButton.setForeground(Color.white);
			radioButton.setOpaque(true);
		}

		return radioButton;
	}

	public JButton createButton(Class clazz, String image, String action,
		String tip)
	{
		// The image is loaded relative to clazz with getResource; with names from getToolbarImage
		// this is images/name.gif or images/name.png beside that class. Metal buttons are 24
		// pixels square with a 3 pixel top inset; nimbus buttons are 30 pixels square with the
		// default margin.
		final JButton button = new JButton(new ImageIcon(clazz
			.getResource(image)));

		if (NIMBUS_COLOR == null)
		{
			button.setPreferredSize(new Dimension(24, 24));
		}
		else
		{
			button.setPreferredSize(new Dimension(30, 30));
		}

		button.setActionCommand(action);
		button.setToolTipText(tip);

		if (NIMBUS_COLOR == null)
		{
			button.setMargin(new Insets(3, 0, 0, 0));
		}

		button.addActionListener(this);
		button.setEnabled(myAdapter.isInteractive());

		return button;
	}

	protected ToggleLabel createOptionComponent(String text)
	{
		// A status cell with one text and a lowered bevel: white text on the nimbus colour, or
		// black text on the default background in metal style.
		ToggleLabel optionComponent = new ToggleLabel(text);
		optionComponent.setBorder(BorderFactory
			.createBevelBorder(BevelBorder.LOWERED));
		optionComponent.setFont(ToggleLabel.DEFAULT_FONT);

		if (NIMBUS_COLOR != null)
		{
			optionComponent.setForeground(Color.white);
			optionComponent.setBackground(NIMBUS_COLOR);
			optionComponent.setOpaque(true);
		}
		else
		{
			optionComponent.setForeground(Color.black);
		}

		return optionComponent;
	}

	protected ToggleLabel createOptionComponent(String onText, String offText)
	{
		// createUi uses this only for the connected cell, which is given both a connected and a
		// disconnected text.
		ToggleLabel optionComponent = new ToggleLabel(onText, offText);
		optionComponent.setBorder(BorderFactory
			.createBevelBorder(BevelBorder.LOWERED));
		optionComponent.setFont(ToggleLabel.DEFAULT_FONT);

		if (NIMBUS_COLOR != null)
		{
			optionComponent.setForeground(Color.white);
			optionComponent.setBackground(NIMBUS_COLOR);
			optionComponent.setOpaque(true);
		}
		else
		{
			optionComponent.setForeground(Color.black);
		}

		return optionComponent;
	}

	protected RepaintingLabel createIndicatorComponent(String text)
	{
		// Indicators take the ToggleLabel font so they match the option cells beside them in the
		// status strip.
		RepaintingLabel indicatorComponent = new RepaintingLabel(text);
		indicatorComponent.setBorder(BorderFactory
			.createBevelBorder(BevelBorder.LOWERED));
		indicatorComponent.setFont(ToggleLabel.DEFAULT_FONT);

		if (NIMBUS_COLOR != null)
		{
			indicatorComponent.setForeground(Color.white);
			indicatorComponent.setBackground(NIMBUS_COLOR);
			indicatorComponent.setOpaque(true);
		}
		else
		{
			indicatorComponent.setForeground(Color.black);
		}

		return indicatorComponent;
	}

	protected JComponent getCursorComponent()
	{
		return cursorIndicator;
	}

	protected JComponent createEmptyComponent()
	{
		// Returns a new blank indicator on each call; it fills a status cell when no user
		// component is used there.
		return createIndicatorComponent("");
	}

	private Component createToolbarSpacer(int size)
	{
		// In metal style the size argument is ignored and a 2 pixel strut is returned. In nimbus
		// style a panel of that width and 28 pixels high, filled with the nimbus colour, keeps the
		// gaps between buttons in the toolbar colour.
		if (NIMBUS_COLOR == null)
		{
			return Box.createHorizontalStrut(2);
		}

		JPanel spacer = new JPanel();
		spacer.setBackground(NIMBUS_COLOR);
		spacer.setPreferredSize(new Dimension(size, 28));
		return spacer;
	}

	public String getToolbarImage(String image)
	{
		// For example, "open" gives "images/open.png" in nimbus style and "images/open.gif" in
		// metal style, so this must be called after createUi has settled NIMBUS_COLOR.
		String newImage = "images/" + image;

		if (NIMBUS_COLOR == null)
		{
			newImage += ".gif";
		}
		else
		{
			newImage += ".png";
		}

		return newImage;
	}

	/**
	 * These three hooks are called in loops in createUi that keep adding whatever they return
	 * until null: addMenu after the edit menu, addMenuItem after the disconnect, paste and
	 * keyboard-mapping items, and addButton after the disconnect and paste buttons. An override
	 * returns the next component to add, and eventually null so that the loop ends.
	 */
	protected JMenu addMenu(JMenu menu)
	{
		return null;
	}

	protected JMenuItem addMenuItem(JMenuItem menuItem)
	{
		return null;
	}

	protected JButton addButton(JButton button)
	{
		return null;
	}

	/**
	 * Decides whether status cell 1 holds the extended-off option, and through that whether the
	 * toolbar gets an Extended button.
	 */
	protected boolean isExtendedOffEnabled()
	{
		return true;
	}

	/**
	 * Supplies status cells 0 to 2. createUi enables the result at once, so an override must
	 * return a non-null component for each of these indexes; any other index gives null here. Cell
	 * 0 is the timer in development and the cursor otherwise, cell 1 is extended-off when enabled,
	 * and cell 2 is paused only in development. Otherwise a blank indicator fills the cell.
	 */
	protected JComponent addUserComponent(int index)
	{
		JComponent component = null;

		switch (index)
		{
			case 0:
				if (myAdapter.isDevelopment())
				{
					component = timerIndicator;
				}
				else
				{
					component = cursorIndicator;
				}
				break;

			case 1:
				if (isExtendedOffEnabled())
				{
					component = extendedOffOption;
				}
				else
				{
					component = createEmptyComponent();
				}
				break;

			case 2:
				if (myAdapter.isDevelopment())
				{
					component = pausedOption;
				}
				else
				{
					component = createEmptyComponent();
				}
				break;
		}

		return component;
	}

	protected ImageIcon getIcon()
	{
		return icon;
	}

	public Profile getProfile()
	{
		return profile;
	}

	public Indicator getTimerIndicator()
	{
		return timerIndicator;
	}

	public Indicator getCursorIndicator()
	{
		return cursorIndicator;
	}

	public Option getConnectedOption()
	{
		return connectedOption;
	}

	public Option getLockedOption()
	{
		return lockedOption;
	}

	public Option getPausedOption()
	{
		return pausedOption;
	}

	public Option getSslOption()
	{
		return sslOption;
	}

	public Option getInsertOption()
	{
		return insertOption;
	}

	public Option getExtendedOffOption()
	{
		return extendedOffOption;
	}

	public Option getPreviousScreenOption()
	{
		return previousScreenOption;
	}

	public Option getHiddenOrMacroOption()
	{
		return hiddenOrMacroOption;
	}

	public boolean isExtendedOff()
	{
		return extendedOffOption.getState();
	}

	public boolean isShowHidden()
	{
		// The state only counts in development. In interactive non-development windows the same
		// label is the play cell, and its state does not mean hidden.
		if (myAdapter.isDevelopment() && hiddenOrMacroOption.getState())
		{
			return true;
		}

		return false;
	}

	public void setCursorText(int row, int col)
	{
		// The cursor indicator is enabled only when it was placed in the status strip, so in
		// development mode this does nothing. Row 5, column 12 gives "  5, 12", with two leading
		// spaces.
		if (cursorIndicator.isEnabled())
		{
			StringBuffer buffer = new StringBuffer(16);
			buffer.append("  ").append(row).append(", ").append(col);

			cursorIndicator.setText(buffer.toString());
		}
	}

	public boolean isPaused()
	{
		return pausedOption.getState();
	}

	public void focus()
	{
		// actionPerformed calls this first, so keyboard input goes back to the screen after a menu
		// or button click.
		myScreen.grabFocus();
	}

	public void setTitle()
	{
		super.setTitle(myAdapter.getTitle());
		repaint();
	}

	public void newProfile() throws TalrorelException
	{
		// The old profile is closed before a fresh unnamed one replaces it. The title is then
		// refreshed, because it comes from the adapter.
		profile.close();
		profile = new Profile(this, myAdapter, null);
		setTitle();
	}

	public void resetSelection()
	{
		if (myScreen != null)
		{
			try
			{
				// When the adapter is interactive and connected, it redraws first. A failure there
				// is ignored, so the selection is still cleared.
				if (myAdapter.isInteractive() && myAdapter.isConnected())
				{
					myAdapter.update(true);
				}
			}
			catch (TalrorelException je)
			{
			}

			myScreen.clearSelection();
		}
	}

	public void begin() throws TalrorelException
	{
		// begin sets the title and then syncs the screen to the session; end clears the screen
		// state before setting the title again.
		setTitle();
		myScreen.syncSession();
	}

	public void update(boolean isResetSelection) throws TalrorelException
	{
		myScreen.refreshScreen(isResetSelection);
	}

	public void end()
	{
		myScreen.clearState();
		setTitle();
	}

	public void destroy()
	{
		// Screen settings are saved while the panel still exists, before the frame is hidden and
		// disposed.
		myScreen.saveSettings();
		setVisible(false);
		dispose();
	}

	public void keyMapping()
	{
		// Builds a modal two-column table of mapped actions and their key descriptions, centred
		// over this frame. setVisible(true) blocks until OK is clicked or Enter is pressed on the
		// button; the dialog is then disposed.
		final JDialog dialog = new JDialog(this,
			I18n.getText("gui.dialog.keyboard_mapping.title"), true);
		dialog.setResizable(false);

		JButton okButton = new JButton(I18n.getText("gui.dialog.ok"));
		okButton.setFont(CONTROL_FONT);
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				dialog.setVisible(false);
			}
		});

		okButton.addKeyListener(new KeyAdapter()
		{
			@Override public void keyPressed(KeyEvent event)
			{
				if (event.getKeyCode() == KeyEvent.VK_ENTER)
				{
					dialog.setVisible(false);
				}
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(okButton);
		buttonPanel.add(Box.createHorizontalGlue());

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(Box.createHorizontalStrut(5),
			BorderLayout.EAST);
		dialog.getContentPane().add(Box.createHorizontalStrut(5),
			BorderLayout.WEST);
		dialog.getContentPane().add(Box.createVerticalStrut(5),
			BorderLayout.NORTH);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		LinkedHashMap<KeyStroke, KeyAction> keyMap = myScreen.getKeyMap();

		List<String[]> list = new ArrayList<String[]>(keyMap.size());

		StringBuffer buffer = new StringBuffer();
		KeyAction keyAction;

		for (KeyStroke keyStroke : keyMap.keySet())
		{
			keyAction = keyMap.get(keyStroke);

			// Actions whose text is empty are left out, so the table lists only named actions.
			if ("".equals(keyAction.toString()))
			{
				continue;
			}

			buffer.setLength(0);

			// A left or right key location puts its label where the modifier names would go;
			// otherwise KeyEvent supplies modifier names such as "Ctrl+Shift".
			if (keyAction.getLocation() == KeyEvent.KEY_LOCATION_LEFT)
			{
				buffer.append(I18n.getText("gui.dialog.keyboard_mapping.left"));
			}
			else if (keyAction.getLocation() == KeyEvent.KEY_LOCATION_RIGHT)
			{
				buffer.append(I18n.getText("gui.dialog.keyboard_mapping.right"));
			}
			else
			{
				buffer.append(KeyEvent.getKeyModifiersText(keyStroke
					.getModifiers()));
			}

			// The space is added only when the stroke has modifiers, whichever label was chosen
			// above.
			if (keyStroke.getModifiers() != 0)
			{
				buffer.append(" ");
			}

			int keyCode = keyStroke.getKeyCode();
			String keyText = KeyEvent.getKeyText(keyCode);

			// Control characters are shown as their letter.
			if (keyCode == 0)
			{
				// For example, key char 3 gives 3 + 64 = 67, shown as "C".
				keyText = "" + (char) (keyStroke.getKeyChar() + 64);
			}

			buffer.append(keyText);
			list.add(new String[]{keyAction.toString(), buffer.toString()});
		}

		String[][] rowData = list.toArray(new String[0][]);

		JTable table = new JTable();
		table.setModel(new DefaultTableModel(rowData, new String[]
		{
			I18n.getText("gui.dialog.keyboard_mapping.key"),
			I18n.getText("gui.dialog.keyboard_mapping.keyboard")
		})
		{
			// Every cell is read-only; the table only displays the mapping.
			@Override public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		});

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(300, 200));
		dialog.getContentPane().add(scrollPane, BorderLayout.CENTER);

		dialog.pack();

		Point point = getLocationOnScreen();
		Dimension size = getSize();
		Dimension dialogSize = dialog.getSize();

		// With the frame at (100, 50) sized 800x600 and the dialog 320x260, the dialog goes to
		// (100 + 240, 50 + 170) = (340, 220).
		dialog.setLocation(point.x + (size.width - dialogSize.width) / 2,
			point.y + (size.height - dialogSize.height) / 2);

		// The OK button gets the focus so that Enter closes the dialog through its key listener.
		okButton.grabFocus();
		dialog.setVisible(true);
		dialog.dispose();
	}

	/**
	 * Directories always pass, so the user can browse into them. Files match by a case-sensitive
	 * endsWith, so suffix ".txt" accepts "a.txt" but not "a.TXT", and the description reads
	 * "*.txt".
	 */
	final class SuffixFileFilter extends FileFilter
	{
		private String suffix;

		public SuffixFileFilter(String suffix)
		{
			this.suffix = suffix;
		}

		public boolean accept(File file)
		{
			if ((file.getName().endsWith(suffix)) || (file.isDirectory()))
			{
				return true;
			}

			return false;
		}

		public String getDescription()
		{
			return "*" + suffix;
		}
	}

	public String showOpenDialog(String dir, String title, String type,
		String text, String toolTip)
	{
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setDialogTitle(title);
		// With the accept-all filter turned off, only the suffix filter is offered. The result is
		// the selected path, or null when the dialog is cancelled or closed.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new SuffixFileFilter(type));
		chooser.setApproveButtonText(text);
		chooser.setApproveButtonToolTipText(toolTip);

		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			return chooser.getSelectedFile().getPath();
		}
		else
		{
			return null;
		}
	}

	public String showSaveDialog(String dir, String title, String type,
		String text, String toolTip, String file)
	{
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setDialogTitle(title);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new SuffixFileFilter(type));
		chooser.setApproveButtonText(text);
		chooser.setApproveButtonToolTipText(toolTip);
		chooser.setCurrentDirectory(new File(dir));

		// A given file name is preselected so that it appears in the chooser's name field.
		if (file != null)
		{
			chooser.setSelectedFile(new File(file));
		}

		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			return chooser.getSelectedFile().getPath();
		}
		else
		{
			return null;
		}
	}

	public void printThread()
	{
		// Printing needs an interactive, connected adapter. The print dialog and rendering run on
		// a new thread so the window is not held up.
		if (!myAdapter.isInteractive())
		{
			return;
		}

		if (!myAdapter.isConnected())
		{
			return;
		}

		Runnable run = new Runnable()
		{
			public void run()
			{
				PrintJob job = getToolkit().getPrintJob(AbstractJFrameWindow.this,
					I18n.getText("gui.dialog.print_screen.title"), jobAttributes,
					pageAttributes);

				// A null job means the print dialog was cancelled, and the thread ends without
				// printing.
				if (job == null)
				{
					return;
				}

				Graphics graphics = job.getGraphics();

				if (graphics != null)
				{
					// The screen is drawn into the page size the job reports; the graphics are
					// disposed before the job ends.
					myScreen.printScreen(graphics, job.getPageDimension());
					graphics.dispose();
				}

				job.end();
			}
		};

		new Thread(run).start();
	}

	/**
	 * Subclass hook offered each event first; returning true stops the event there.
	 */
	protected boolean processAction(ActionEvent event)
	{
		return false;
	}

	public void actionPerformed(ActionEvent event)
	{
		// Holding the adapter's monitor during dispatch means that any other code synchronised on
		// the same adapter cannot run in the middle of an action.
		synchronized (myAdapter)
		{
			focus();

			if (processAction(event))
			{
				return;
			}

			if (macro != null)
			{
				if (macro.processAction(event))
				{
					return;
				}
			}

			myAdapter.processAction(event);
		}
	}

	public void createUi(String profileName) throws TalrorelException
	{
		// The order below matters: profile and macro come first, then the look and feel, which
		// must settle NIMBUS_COLOR before any factory method styles a component. Next come the
		// icon, the menus, the screen panel, the status strip and the toolbar, and last come
		// layout, centring and showing the frame.
		profile = new Profile(this, myAdapter, profileName);
		TalrorelProperties props = myAdapter.getProps();

		if (myAdapter.isInteractive() && !myAdapter.isDevelopment() &&
			!myAdapter.isCustom())
		{
			macro = new MacroManager(myAdapter, this);
		}

		String printer = props.get("talrorel.emulator.printer", null);

		if (printer != null)
		{
			jobAttributes.setPrinter(printer);
		}

		// The default is nimbus, compared case-insensitively; any other value selects the metal
		// branch.
		if (props.get("talrorel.emulator.laf", "nimbus")
			.equalsIgnoreCase("nimbus"))
		{
			getContentPane().setBackground(NIMBUS_COLOR);

			try
			{
				for (UIManager.LookAndFeelInfo info : UIManager
					.getInstalledLookAndFeels())
				{
					// If no installed look and feel is named Nimbus, the loop ends without change
					// and no exception is raised, while NIMBUS_COLOR stays set.
					if ("Nimbus".equals(info.getName()))
					{
						UIManager.setLookAndFeel(info.getClassName());
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Failing to install Nimbus prints the message and ends the program with status 0.
				System.out
					.println("Nimbus look and feel unavilable, set talrorel.emulator.laf=metal");
				System.exit(0);
			}

			// These overrides go into the installed defaults. The last two copy the pressed
			// painters into the enabled state, so scroll bar thumbs and arrows always use the
			// pressed look.
			UIDefaults defaults = UIManager.getLookAndFeelDefaults();
			defaults.put("OptionPane.font", CONTROL_FONT);
			defaults.put("Menu[Enabled].textForeground", Color.white);
			defaults.put("MenuItem[Enabled].textForeground", Color.white);
			defaults.put("RadioButtonMenuItem[Enabled].textForeground",
				Color.white);
			defaults.put("CheckBoxMenuItem[Enabled].textForeground",
				Color.white);
			defaults.put("PopupMenuSeparator.contentMargins",
				new Insets(0, 0, 0, 0));
			defaults.put("PopupMenu.contentMargins", new Insets(1, 1, 1, 1));

			defaults.put("ScrollBar:ScrollBarThumb[Enabled].backgroundPainter",
				defaults.get("ScrollBar:ScrollBarThumb[Pressed].backgroundPainter"));

			defaults.put("ScrollBar:\"ScrollBar.button\"[Enabled].foregroundPainter",
				defaults.get("ScrollBar:\"ScrollBar.button\"[Pressed].foregroundPainter"));
		}
		else
		{
			// Clearing the static colour switches all later factory calls to metal styling; it has
			// to happen before the menus below are built.
			NIMBUS_COLOR = null;
			UIManager.put("OptionPane.font", CONTROL_FONT);

			UIDefaults defaults = UIManager.getLookAndFeelDefaults();
			defaults.put("ScrollBar.background", SystemColor.controlHighlight);
			defaults.put("ScrollBar.foreground", SystemColor.control);
			defaults.put("ScrollBar.track", SystemColor.controlHighlight);
			defaults.put("ScrollBar.trackHighlight", SystemColor.controlDkShadow);
			defaults.put("ScrollBar.thumb", SystemColor.control);
			defaults.put("ScrollBar.thumbHighlight", SystemColor.controlHighlight);
			defaults.put("ScrollBar.thumbDarkShadow", SystemColor.controlDkShadow);
			defaults.put("ScrollBar.thumbLightShadow",
				SystemColor.controlShadow);
		}

		// The icon file name combines a prefix (swing in development mode, talrorel otherwise) with
		// the product, as in "images/talrorel" + product + "_icon.gif".
		if (myAdapter.isDevelopment())
		{
			icon = new ImageIcon(UserInterface.class.getResource("images/swing" +
				myAdapter.getProduct() + "_icon.gif"));
		}
		else
		{
			icon = new ImageIcon(UserInterface.class.getResource("images/talrorel" +
				myAdapter.getProduct() + "_icon.gif"));
		}

		setIconImage(getIcon().getImage());

		// After normal painting, the bar is filled with the nimbus colour, which covers the look
		// and feel's own background.
		JMenuBar menuBar = new JMenuBar()
		{
			@Override protected void paintComponent(Graphics graphics)
			{
				super.paintComponent(graphics);

				if (NIMBUS_COLOR != null)
				{
					graphics.setColor(NIMBUS_COLOR);
					graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				}
			}
		};

		setJMenuBar(menuBar);
		JMenuItem menuItem;

		JMenu fileMenu = createMenu(I18n.getText("gui.menu.file"),
			KeyEvent.VK_F);

		// Profile items need both properties true; both default to true. Read-only mode removes
		// only the writing items.
		boolean profileEnabled = props.getBoolean("talrorel.emulator.profile",
			true) && props.getBoolean("connectDialog", true);
		boolean enableWriteProfile = !props.getBoolean("talrorel.emulator.readOnly", false);

		// Custom adapters and disabled profiles get none of these items. In read-only mode New,
		// Save and Save As are left out, and Open and Restore Defaults remain.
		if (!myAdapter.isCustom() && profileEnabled)
		{
			if (enableWriteProfile)
			{
				menuItem = createMenuItem(I18n.getText("gui.menu.new"), "New",
					KeyEvent.VK_N);

				fileMenu.add(menuItem);
			}

			menuItem = createMenuItem(I18n.getText("gui.menu.open"), "Open",
				KeyEvent.VK_O);

			fileMenu.add(menuItem);

			if (enableWriteProfile)
			{
				menuItem = createMenuItem(I18n.getText("gui.menu.save"), "Save",
					KeyEvent.VK_S);

				fileMenu.add(menuItem);
			}

			if (enableWriteProfile)
			{
				menuItem = createMenuItem(I18n.getText("gui.menu.save_as"),
					"Save As", KeyEvent.VK_A);

				fileMenu.add(menuItem);
			}

			menuItem = createMenuItem(I18n.getText("gui.menu.restore_defaults"),
				"Restore Defaults", KeyEvent.VK_R);

			fileMenu.add(menuItem);
			fileMenu.addSeparator();
		}

		menuItem = createMenuItem(I18n.getText("gui.menu.connect_session"),
			"Connect Session", KeyEvent.VK_C);

		fileMenu.add(menuItem);
		menuItem = createMenuItem(I18n.getText("gui.menu.disconnect_session"),
			"Disconnect Session", KeyEvent.VK_D);

		// The disconnect item is always added; the hook may then add more items after it.
		while (menuItem != null)
		{
			fileMenu.add(menuItem);
			menuItem = addMenuItem(menuItem);
		}

		fileMenu.addSeparator();

		menuItem = createMenuItem(I18n.getText("gui.menu.print"), "Print",
			KeyEvent.VK_P);

		fileMenu.add(menuItem);
		fileMenu.addSeparator();

		menuItem = createMenuItem(I18n.getText("gui.menu.exit"), "Exit",
			KeyEvent.VK_X);

		fileMenu.add(menuItem);
		menuBar.add(fileMenu);

		JMenu editMenu = createMenu(I18n.getText("gui.menu.edit"), KeyEvent.VK_E);
		menuItem = createMenuItem(I18n.getText("gui.menu.cut"), "Cut",
			KeyEvent.VK_X, java.awt.Event.CTRL_MASK);

		editMenu.add(menuItem);
		menuItem = createMenuItem(I18n.getText("gui.menu.copy"), "Copy",
			KeyEvent.VK_C, java.awt.Event.CTRL_MASK);

		editMenu.add(menuItem);
		menuItem = createMenuItem(I18n.getText("gui.menu.paste"), "Paste",
			KeyEvent.VK_V, java.awt.Event.CTRL_MASK);

		while (menuItem != null)
		{
			editMenu.add(menuItem);
			menuItem = addMenuItem(menuItem);
		}

		while (editMenu != null)
		{
			menuBar.add(editMenu);
			editMenu = addMenu(editMenu);
		}

		if (macro != null)
		{
			menuBar.add(macro.getMenu());
		}

		// Eighteen buttons, 8 to 25, fill the 9 by 2 grid exactly; each sends its size text as the
		// command.
		JMenu fontMenu = createMenu(I18n.getText("gui.menu.font"), KeyEvent.VK_N);
		JPanel fontPanel = new JPanel();
		fontPanel.setLayout(new GridLayout(9, 2));

		JRadioButton radioButton;
		radioButton = createFontButton(fontMenu, "8");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "9");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "10");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "11");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "12");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "13");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "14");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "15");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "16");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "17");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "18");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "19");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "20");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "21");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "22");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "23");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "24");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);
		radioButton = createFontButton(fontMenu, "25");
		fontPanel.add(radioButton);
		fontGroup.add(radioButton);

		fontMenu.add(fontPanel);
		menuBar.add(fontMenu);

		JMenu settingsMenu = createMenu(I18n.getText("gui.menu.settings"),
			KeyEvent.VK_G);
		// Each check item starts from the current setting, using the default shown when the
		// setting is absent; Connect Dialog is left out for custom adapters.
		JMenuItem settingItem = createMenuItem(I18n.getText
			("gui.menu.blink_cursor"), "Blink Cursor",
			myAdapter.getSetting("talrorel.emulator.blinkCursor", true));

		settingsMenu.add(settingItem);
		settingItem = createMenuItem(I18n.getText("gui.menu.paste_block"),
			"Paste Block",
			myAdapter.getSetting("talrorel.emulator.pasteBlock", false));

		settingsMenu.add(settingItem);
		settingItem = createMenuItem(I18n.getText("gui.menu.show_cert"),
			"Show Cert",
			myAdapter.getSetting("talrorel.emulator.showcert", true));

		settingsMenu.add(settingItem);

		if (!myAdapter.isCustom())
		{
			settingItem = createMenuItem(I18n.getText("gui.menu.show_connect_dialog"),
				"Connect Dialog",
				myAdapter.getSetting("talrorel.emulator.connectDialog", true));

			settingsMenu.add(settingItem);
		}

		settingItem = createMenuItem(I18n.getText("gui.menu.auto_tab"), "Autotab",
			myAdapter.getSetting("talrorel.emulator.autoTab", false));

		settingsMenu.add(settingItem);
		settingItem = createMenuItem(I18n.getText("gui.menu.auto_connect"),
			"Auto Connect",
			myAdapter.getSetting("talrorel.emulator.autoStart", false));

		settingsMenu.add(settingItem);
		settingItem = createMenuItem(I18n.getText("gui.menu.auto_confirm"),
			"Auto Confirm",
			myAdapter.getSetting("talrorel.emulator.autoConfirm", false));

		settingsMenu.add(settingItem);
		settingItem = createMenuItem(I18n.getText("gui.menu.silent"), "Silent",
			myAdapter.getSetting("talrorel.emulator.silent", false));

		settingsMenu.add(settingItem);

		// A saved setting takes precedence over the property. The empty default keeps keyMap
		// non-null for the equals check.
		String keyMap = EmulatorSettings.getInstance(myAdapter).getOrDefault("talrorel.emulator.keymap", null);

		if (keyMap == null)
		{
			keyMap = props.get("talrorel.emulator.keymap", "");
		}

		settingItem = createMenuItem(I18n.getText("gui.menu.alt_keyboard"),
			"Alt Keyboard", keyMap.equals(":extra:"));

		settingsMenu.add(settingItem);
		menuBar.add(settingsMenu);

		JMenu helpMenu = createMenu(I18n.getText("gui.menu.help"), KeyEvent.VK_H);
		JMenuItem helpItem = createMenuItem(I18n.getText
			("gui.menu.keyboard_mapping"), "Keyboard Mapping", KeyEvent.VK_K);
		while (helpItem != null)
		{
			helpMenu.add(helpItem);
			helpItem = addMenuItem(helpItem);
		}
		helpMenu.addSeparator();
		// The command "About " with its trailing space is also used by the toolbar About button,
		// so both reach the same handler.
		helpItem = createMenuItem(I18n.getText("gui.menu.about") + " " +
			myAdapter.getProductName() + "...", "About ", KeyEvent.VK_A,
			java.awt.Event.CTRL_MASK);
		helpMenu.add(helpItem);

		menuBar.add(helpMenu);

		// Created after the menus and before the status strip; from here on, the methods that use
		// myScreen can be called.
		myScreen = new EmulatorPanel(this, myAdapter);

		JPanel optionPanel = new JPanel();
		// Nine cells: the six fixed options fill cells 0 to 5, and cells 6 to 8 come from
		// addUserComponent.
		optionPanel.setLayout(new GridLayout(1, 9));

		connectedOption = createOptionComponent(I18n.getText("gui.option.connected"),
			I18n.getText("gui.option.disconnected"));

		optionPanel.add(connectedOption);
		lockedOption = createOptionComponent(I18n.getText("gui.option.locked"));
		optionPanel.add(lockedOption);
		previousScreenOption = createOptionComponent(I18n
			.getText("gui.option.previous"));

		optionPanel.add(previousScreenOption);
		insertOption = createOptionComponent(I18n.getText("gui.option.insert"));
		optionPanel.add(insertOption);
		sslOption = createOptionComponent(I18n.getText("gui.option.secure"));
		optionPanel.add(sslOption);

		if (myAdapter.isInteractive() && !myAdapter.isDevelopment())
		{
			hiddenOrMacroOption = createOptionComponent(I18n.getText("gui.option.play"));
		}
		else
		{
			hiddenOrMacroOption = createOptionComponent(I18n.getText("gui.option.hidden"));
		}

		optionPanel.add(hiddenOrMacroOption);

		// These four start disabled. Only those placed by the loop below are enabled, and the
		// toolbar later tests isEnabled to decide on the Pause and Extended buttons.
		pausedOption = createOptionComponent(I18n.getText("gui.option.paused"));
		pausedOption.setEnabled(false);

		timerIndicator = createIndicatorComponent("");
		timerIndicator.setEnabled(false);

		cursorIndicator = createIndicatorComponent("");
		cursorIndicator.setEnabled(false);

		extendedOffOption = createOptionComponent(I18n
			.getText("gui.option.extended_off"));
		extendedOffOption.setEnabled(false);

		// The loop runs with i = 2, 1, 0 and inserts at 8 - i, which is 6, 7, 8, so cell 6 holds
		// paused or blank, cell 7 extended-off or blank, and cell 8 the timer or cursor.
		for (int i = 2; i >= 0; i--)
		{
			JComponent component = addUserComponent(i);
			component.setEnabled(true);
			optionPanel.add(component, 8 - i);
		}

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		if (NIMBUS_COLOR != null)
		{
			toolBar.setForeground(NIMBUS_COLOR);
			toolBar.setBackground(NIMBUS_COLOR);
			toolBar.setBorder(BorderFactory.createLineBorder(NIMBUS_BORDER_COLOR, 1));
			toolBar.setOpaque(true);
		}
		else
		{
			toolBar.setBorder(BorderFactory.createEtchedBorder());
		}

		JButton button;

		// These buttons follow the same rules as the profile items in the File menu.
		if (!myAdapter.isCustom() && profileEnabled)
		{
			if (enableWriteProfile)
			{
				button = createButton(UserInterface.class,
					getToolbarImage("new"), "New", I18n.getText("gui.tip.new"));
				toolBar.add(button);
				toolBar.add(createToolbarSpacer(4));
			}

			button = createButton(UserInterface.class, getToolbarImage("open"),
				"Open", I18n.getText("gui.tip.open"));

			toolBar.add(button);
			toolBar.add(createToolbarSpacer(4));

			if (enableWriteProfile)
			{
				button = createButton(UserInterface.class,
					getToolbarImage("save"), "Save", I18n.getText("gui.tip.save"));
				toolBar.add(button);
				toolBar.add(createToolbarSpacer(4));
			}

			button = createButton(UserInterface.class,
				getToolbarImage("restore"),
				"Restore",
				I18n.getText("gui.tip.restore_defaults"));

			toolBar.add(button);
			toolBar.add(createToolbarSpacer(4));
		}

		button = createButton(UserInterface.class, getToolbarImage("connect"),
			"Connect Session", I18n.getText("gui.tip.connect_session"));

		toolBar.add(button);
		toolBar.add(createToolbarSpacer(4));
		button = createButton(UserInterface.class,
			getToolbarImage("disconnect"),
			"Disconnect Session",
			I18n.getText("gui.tip.disconnect_session"));

		while (button != null)
		{
			toolBar.add(button);
			toolBar.add(createToolbarSpacer(4));
			button = addButton(button);
		}

		// Previous and Next buttons are added only when the adapter is not VT.
		if (!myAdapter.isVt())
		{
			button = createButton(UserInterface.class, getToolbarImage("back"),
				"Previous", I18n.getText("gui.tip.previous"));

			toolBar.add(button);
			toolBar.add(createToolbarSpacer(4));
			button = createButton(UserInterface.class, getToolbarImage("forward"),
				"Next", I18n.getText("gui.tip.next"));

			toolBar.add(button);
			toolBar.add(createToolbarSpacer(4));
		}

		button = createButton(UserInterface.class, getToolbarImage("print"),
			"Print", I18n.getText("gui.tip.print"));

		toolBar.add(button);
		toolBar.add(createToolbarSpacer(4));
		button = createButton(UserInterface.class, getToolbarImage("exit"),
			"Exit", I18n.getText("gui.tip.exit"));

		toolBar.add(button);
		toolBar.add(createToolbarSpacer(4));

		// Enabled only in development mode, where the loop above placed the paused option.
		if (pausedOption.isEnabled())
		{
			button = createButton(UserInterface.class, getToolbarImage("pause"),
				"Pause", I18n.getText("gui.tip.pause"));

			toolBar.add(button);
			toolBar.add(createToolbarSpacer(4));
		}

		if (extendedOffOption.isEnabled())
		{
			button = createButton(UserInterface.class,
				getToolbarImage("extended"),
				"Extended",
				I18n.getText("gui.tip.extended"));

			toolBar.add(button);
			toolBar.add(createToolbarSpacer(4));
		}

		button = createButton(UserInterface.class, getToolbarImage("cut"),
			"Cut", I18n.getText("gui.tip.cut"));

		toolBar.add(button);
		toolBar.add(createToolbarSpacer(4));
		button = createButton(UserInterface.class, getToolbarImage("copy"),
			"Copy", I18n.getText("gui.tip.copy"));

		toolBar.add(button);
		toolBar.add(createToolbarSpacer(4));
		button = createButton(UserInterface.class, getToolbarImage("paste"),
			"Paste", I18n.getText("gui.tip.paste"));

		while (button != null)
		{
			toolBar.add(button);
			toolBar.add(createToolbarSpacer(4));
			button = addButton(button);
		}

		if (macro != null)
		{
			// Macro buttons are taken from index 0 upward until getButton returns null.
			for (int i = 0; (button = macro.getButton(i)) != null; i++)
			{
				toolBar.add(button);
				toolBar.add(createToolbarSpacer(4));
			}
		}

		if (myAdapter.isInteractive() && !myAdapter.isCustom())
		{
			// For interactive non-custom windows, the showHiddenFields property is set to the
			// development flag.
			props.set("showHiddenFields",
				String.valueOf(myAdapter.isDevelopment()));
		}

		if (myAdapter.isDevelopment())
		{
			button = createButton(UserInterface.class, getToolbarImage("hidden"),
				"Hidden", I18n.getText("gui.tip.hidden"));

			toolBar.add(button);
			toolBar.add(createToolbarSpacer(4));
		}

		button = createButton(UserInterface.class, getToolbarImage("help"),
			"Keyboard Mapping", I18n.getText("gui.tip.keyboard_mapping"));

		toolBar.add(button);
		toolBar.add(createToolbarSpacer(4));
		button = createButton(UserInterface.class, getToolbarImage("about"),
			"About ", I18n.getText("gui.tip.about"));

		toolBar.add(button);

		if (myAdapter.isInteractive())
		{
			// Interactive windows do not close themselves; closing is handed to the adapter's
			// exit. Other windows keep the JFrame default close behaviour.
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent event)
				{
					myAdapter.exit();
				}
			});
		}

		setTitle(myAdapter.getTitle());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(myScreen.createScrollPane(), BorderLayout.CENTER);
		getContentPane().add(optionPanel, BorderLayout.SOUTH);
		// Only interactive windows can be resized.
		setResizable(myAdapter.isInteractive());

		pack();

		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = getSize();

		// The frame is centred on the screen: a 1000x700 frame on a 1920x1080 screen goes to (460,
		// 190).
		setLocation((screen.width - size.width) / 2,
			(screen.height - size.height) / 2);

		// The adapter's timing is reset and started just before the frame becomes visible.
		myAdapter.resetTime();
		myAdapter.beginTime();
		setVisible(true);
		myScreen.paintComponent(null);
	}

	/**
	 * Each subclass supplies its own connection step.
	 */
	public abstract boolean connect();
}
