/*
 * Draws a host terminal session's screen in a Swing panel and turns keyboard, mouse and clipboard
 * input into writes to that session. refreshScreen compares the session's text and feature arrays
 * with cached buffers and redraws only changed cells, the selection and the cursor onto an
 * offscreen image that paintComponent builds lazily and copies out. Cell size follows the font:
 * fitFont searches sizes 8 to 25 for the largest that fits rows+2 by columns+2 cells, and
 * applyFontSize resets the metrics and drops the image. A 500 ms timer inverts the cursor and
 * flashes blinking cells under screenLock, which refreshScreen and resizeScreen also hold.
 */
package com.talrorel.ui.swing;

import com.talrorel.AbstractSession;
import com.talrorel.Key;
import com.talrorel.Location;
import com.talrorel.Symbols;
import com.talrorel.ui.AbstractUserInterfaceAdapter;
import com.talrorel.ui.ScreenView;
import com.talrorel.ui.EmulatorSettings;
import com.talrorel.ui.FeatureHelper;
import com.talrorel.ui.KeyAction;
import com.talrorel.ui.KeymapParser;
import com.talrorel.ui.UserInterface;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.LinkedHashMap;
import com.talrorel.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * The panel is its own key, mouse and clipboard-owner listener, registered in the constructor.
 * Cells are row-major positions row*columns+column; column c is drawn from x=(c+1)*charWidth,
 * leaving one empty cell of margin on the left, and row r has its baseline at y=(r+1)*charHeight.
 * For example, with charWidth 10 and charHeight 20, position 165 at 80 columns is row 2, column 5,
 * drawn from x=60 with its baseline at y=60.
 */
@SuppressWarnings("serial")
public class EmulatorPanel extends JPanel implements ScreenView, KeyListener, 
MouseListener, MouseMotionListener, ClipboardOwner, Symbols {
    
    /**
     * Platform line separator: getSelectedText puts it between copied rows and paste splits
     * clipboard text on it, so only this separator divides pasted lines.
     */
    private static final String lineSeparator = System.getProperty("line.separator");
    
    /**
     * Indexed by foregroundIndex, which replaces a foreground of 0 and maps hidden text to index
     * 14 or 1; with 16 entries, a feature color outside 0 to 15 would throw
     * ArrayIndexOutOfBoundsException. Entries 2 to 15 are the same as in backgroundColors; the two
     * tables differ only at 0 and 1.
     */
    private static final Color[] foregroundColors = {
        Color.green,
        Color.black,
        Color.red,
        Color.green,
        Color.yellow,
        new Color(0, 128, 192),
        Color.magenta,
        Color.cyan,
        Color.white,
        new Color(87, 254, 255),
        Color.pink,
        Color.orange,
        Color.lightGray,
        Color.darkGray,
        new Color(0, 255, 64),
        new Color(0, 0, 160)
    };
    
    /**
     * Indexed directly by FeatureHelper.getBackground in cellBackground and, for reverse video, in
     * cellForeground. Entries 0 and 1 are both black, so a cell with background 0 paints the same
     * black as the panel and the offscreen fill.
     */
    private static final Color[] backgroundColors = {
        Color.black,
        Color.black,
        Color.red,
        Color.green,
        Color.yellow,
        new Color(0, 128, 192),
        Color.magenta,
        Color.cyan,
        Color.white,
        new Color(87, 254, 255),
        Color.pink,
        Color.orange,
        Color.lightGray,
        Color.darkGray,
        new Color(0, 255, 64),
        new Color(0, 0, 160)
    };
    
    /**
     * Faces chosen by the talrorel.emulator.fontNumber property. When that index is missing or too
     * large, initFont uses index 7 on Windows and 11 elsewhere, so inserting or reordering entries
     * changes those defaults as well as what saved numbers select.
     */
    private static final String[] fontNames = {
        "Lucida Sans Typewriter Bold",
        "Courier New Bold",
        "Courier Bold",
        "Letter Gothic Bold",
        "Consolas",
        "Monaco",
        "Lucida Sans Typewriter Regular",
        "Lucida Console",
        "Courier New",
        "Courier",
        "Monospaced",
        "Andale Mono"
    };
    
    /**
     * Fill for selected cells when refreshScreen runs with full false, which is how mouseDragged
     * and setBlinking show the selection highlight.
     */
    private static final Color dimColor = new Color(160, 160, 160);
    
    protected static final Font dialogBoldFont = new Font("Dialog", Font.BOLD, 12);
    protected static final Font dialogFont = new Font("Dialog", Font.PLAIN, 12);
    
    /**
     * Held by the blink timer's action, resizeScreen and refreshScreen while they read the buffers
     * and draw on offscreenGraphics, so none of those three draws while another is mid-update.
     */
    private final Object screenLock = new Object();
    /**
     * Cached per-cell state indexed by position and allocated with length rows*columns by
     * resetBuffers: screenText and features hold what was last drawn, featureFlags marks positions
     * the session reports through isFeatureAt, which non-VT drawing leaves black, and blinkFlags
     * marks cells the blink timer flashes. refreshScreen diffs against these arrays.
     */
    private char[] screenText;
    private int[] features;
    private boolean[] featureFlags;
    private boolean[] blinkFlags;

    /**
     * Drives the cursor and blinking-text toggle; cursorBlinkOn is the phase, true meaning the
     * next tick draws blinking text rather than hiding it.
     */
    private Timer blinkTimer;
    private boolean cursorBlinkOn;
    
    /**
     * Default 24 by 80 grid, used until resizeScreen adopts the session's height and width.
     */
    private int rows = 24;
    private int columns = 80;
    
    /**
     * Preferred size of the panel and size of the offscreen image; the constructor replaces this
     * initial value with an empty Dimension, initFont raises it to at least 82 by 26 cells and
     * applyFontSize to (columns+2) by (rows+2) cells.
     */
    private Dimension screenSize = (Dimension) getSize().clone();
    
    /**
     * A null offscreenImage means paintComponent must build a new image of screenSize;
     * applyFontSize and clearState set it to null to force that, and every cell drawing call
     * writes through offscreenGraphics.
     */
    private Graphics2D offscreenGraphics;
    private Image offscreenImage;
    private AbstractJFrameWindow frame;
    private AbstractUserInterfaceAdapter adapter;
    /**
     * Cell metrics from terminalFont: charWidth is the width of measureChar, charHeight the line
     * height and fontDescent the maximum descent; initFont and applyFontSize recompute all three
     * together.
     */
    private int fontDescent;
    private int charWidth;
    private int charHeight;
    private FontMetrics fontMetrics;
    private char measureChar = 'W';
    private Font terminalFont;
    private Location cursorLocation;
    /**
     * Rectangular selection kept as buffer positions: rows run from selectionStart/columns to
     * selectionEnd/columns and columns between the smaller and larger of their remainders. It is
     * empty whenever selectionEnd is below selectionStart, as clearSelection leaves it;
     * selectionAnchor is the fixed corner during a drag, and selectionEnd of 0 after a press marks
     * that no drag has happened yet.
     */
    private int selectionAnchor;
    private int selectionStart;
    private int selectionEnd;
    /**
     * Copied from adapter.isVt in syncSession; when true, positions flagged by isFeatureAt are
     * drawn like ordinary cells instead of being left black.
     */
    private boolean vtMode;
    /**
     * fontSizeFixed is set by setFontSize and cleared when the scroll pane's resize listener
     * refits; fontShrunk records whether that chosen size was smaller than the one before, which
     * decides which scroll bar state lets the listener refit.
     */
    private boolean fontSizeFixed = false;
    private boolean fontShrunk = false;
    
    /**
     * Maps KeyStroke to KeyAction; initKeyMap rebuilds it, and keyPressed, keyTyped and handleKey
     * look strokes up in it.
     */
    private LinkedHashMap keyMap;
    
    /**
     * scrollLock serialises the resize listener from createScrollPane; paintLock guards creation
     * of the offscreen image in paintComponent.
     */
    private final Object scrollLock = new Object();
    private final Object paintLock = new Object();
    
    /**
     * initKeyMap runs first, so a keymap that fails to load makes construction throw. resetBuffers
     * allocates the buffers at the default 24 by 80 size before initFont, and the listeners and
     * timer are attached only after initFont has set charWidth and charHeight, which the mouse
     * handlers divide by and the blink action draws with.
     */
    EmulatorPanel(AbstractJFrameWindow frame, 
    AbstractUserInterfaceAdapter adapter) throws TalrorelException {
        super();

        this.frame = frame;
        this.adapter = adapter;
        fontSizeFixed = false;
        
        initKeyMap();
        setLayout(null);
        clearSelection();
        // Lets Tab and Shift+Tab reach keyPressed as key events, where the keymap sends TAB and
        // BACK_TAB to the session, instead of moving focus to another component.
        setFocusTraversalKeysEnabled(false);
        setBackground(Color.black);
        setForeground(Color.white);
        setDoubleBuffered(true);
        
        resetBuffers();
        
        
        // A size of 0 keeps the chosen face's base size, 18 points or 14 for the Monospaced
        // fallback, because initFont only derives a new size when it is above 0.
        float fontSize = 0;
        
        // Starts at 0 by 0, so without saved settings initFont raises it to the 82 by 26 cell
        // minimum of the chosen font; if only the height parses, the width stays 0 and is raised
        // the same way.
        screenSize = new Dimension();
        rows = 24;
        columns = 80;
        
        if (adapter.isInteractive()) {
            try {
                EmulatorSettings settings = EmulatorSettings.getInstance(adapter);
                screenSize.height = Integer.parseInt(settings.get("talrorel.emulator.height"));
                screenSize.width = Integer.parseInt(settings.get("talrorel.emulator.width"));
                fontSize = Float.parseFloat(settings.get("talrorel.emulator.fontSize"));
            } catch (Exception e) {
                //just use defaults
            }
        }
        
        initFont(fontSize);
        
        addKeyListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
        
        cursorBlinkOn = true;
        // Each tick inverts the cursor cell with xorCursor, so two ticks restore it. Unless
        // extended attributes are off, it then walks every cell flagged for blink that is not a
        // feature position: in the on phase it redraws the character in its foreground color, in
        // the off phase it fills the cell with its background and redraws any underline, hiding
        // the text. The phase then flips and the panel repaints.
        AbstractAction action =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Returns early while disconnected or after clearState has cleared
                    // cursorLocation, so the timer can keep running without drawing.
                    if (!EmulatorPanel.this.adapter.isConnected() || cursorLocation == null) return;
                    
                    Graphics graphics = offscreenGraphics;
                    synchronized (screenLock) {
                        int row = cursorLocation.getRow();
                        int column = cursorLocation.getColumn();
                        // Cursor position in the buffers; row 2, column 5 at 80 columns gives 165.
                        int position = row * columns + column;
                        graphics.setColor(cursorBlinkOn ? Color.white : cellBackground(
                            features[position]));
                        xorCursor(row, column, position);
                        if (!EmulatorPanel.this.frame.isExtendedOff()) {
	                        for (int i = 0; i < blinkFlags.length; i++) {
	                            if (blinkFlags[i] && i < featureFlags.length && !featureFlags[i]) {
	                                if (cursorBlinkOn) {
	                                    graphics.setColor(cellForeground(features[i]));
	                                    int width = charWidth;
	                                    // When the next cell is a space, the width widens to the
	                                    // glyph's own advance so a glyph wider than a cell is
	                                    // redrawn whole; with charWidth 10 and a 16-pixel glyph
	                                    // the clip is 16 wide. The i < length-1 test keeps i+1
	                                    // inside the array.
	                                    if (i < screenText.length - 1 && 
	                                    screenText[i + 1] == ' ')  {
                                            width = fontMetrics.charWidth(screenText[i]);
                                            if (width < charWidth) {
                                                //only do cells wider not narrower
                                                width = charWidth;
                                            }
                                        }
                                        drawCharWidth(screenText[i], i % columns, i / columns, 
                                        width);
	                                } else {
	                                    // Guards against features being shorter than blinkFlags,
	                                    // which can happen once refreshScreen has replaced
	                                    // features with the session's array.
	                                    if (i >= features.length) break;
	                                    graphics.setColor(cellBackground(features[i]));
	                                    fillCell(i % columns, i / columns);
	                                    if (FeatureHelper.isUnderline(features[i])) {
	                                        graphics.setColor(cellForeground(features[i]));
	                                        drawUnderline(i % columns, i / columns);
	                                    }
	                                }
	                            }
	                        }
                        }
                    }
                    
                    cursorBlinkOn = !cursorBlinkOn;
                    repaint();
                }
            };
        // 500 ms per half cycle, so the cursor and blinking text complete an on-off cycle each
        // second; an initial delay of 0 makes the first tick fire as soon as the timer starts or
        // restarts.
        blinkTimer = new Timer(500, action);
        blinkTimer.setInitialDelay(0);
        // Blinking defaults to on; when the setting is false the timer stays stopped and
        // refreshScreen draws a solid cursor instead.
        if (adapter.getSetting("talrorel.emulator.blinkCursor", true)) {
            blinkTimer.start();
        }
    }
    
    /**
     * Picks the terminal face and size, sets the cell metrics, then either fits the font to the
     * view or grows screenSize to the minimum. A negative fontSize means automatic: the current
     * terminalFont size is kept and fitFont chooses the final size, which needs terminalFont set
     * by an earlier call. A positive size is truncated and clamped to 8 to 25, and 0 keeps the
     * face's base size. Ends by syncing the font-size menu.
     */
    void initFont(float fontSize) {
        boolean autoFontSize = false;
        if (fontSize < 0) {
            fontSize = terminalFont.getSize();
            autoFontSize = true;
        }
        
        int style = Font.PLAIN;
        // Bold applies only for interactive adapters, and the style name is matched without regard
        // to case.
        String fontStyle = adapter.getProps().get("talrorel.emulator.fontStyle", "plain");
        if (adapter.isInteractive() && fontStyle.equalsIgnoreCase("bold")) {
            style = Font.BOLD;
        }
        
        boolean dbcs = false;
        // Upper-cased so the code page names below match in any case; the default INTERNAL is not
        // among them.
        String codepage = adapter.getProps().get("talrorel.codepage", "INTERNAL").toUpperCase();
        // These code pages are treated as double-byte and, like the talrorel.dbcs flag, switch to a
        // bold Monospaced font instead of the font list.
        if (codepage.equals("CP838") || codepage.equals("CP855") || codepage.equals("CP918")
        || codepage.equals("CP1025") || codepage.equals("CP930") || codepage.equals("CP933")
        || codepage.equals("CP935") || codepage.equals("CP937") || codepage.equals("CP939")) {
            dbcs = true;
        }
        
        String fontNameMatch = "";
        // Three outcomes: the fontNames list when not double-byte and interactive, bold Monospaced
        // when interactive but double-byte, and for a non-interactive adapter no new face at all,
        // so terminalFont keeps its previous value or, on the first call, stays null and takes the
        // 14-point fallback below.
        if (!dbcs && adapter.isInteractive() && 
        !adapter.getProps().getBoolean("talrorel.dbcs", false)) {
            // A missing, invalid or out-of-range fontNumber yields fontNames.length, which picks a
            // default font by platform below.
            int idx = fontNames.length;
            try {
                idx = adapter.getProps().getCardinal("talrorel.emulator.fontNumber",
                fontNames.length);
            } catch (TalrorelException e) {
                //default font
            }
            if (idx >= fontNames.length) {
                
                // Lower-cased with Locale.ENGLISH so the test for win does not depend on the
                // default locale's case rules.
                String osName = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
                if (osName.indexOf("win") != -1) {
                    //Lucida Console
                    idx = 7;
                } else {
                    //Andale Mono
                    idx = 11;
                }
            
                
            }
            fontNameMatch = fontNames[idx];
            terminalFont = new Font(fontNameMatch, style, 18);
        } else if (adapter.isInteractive()) {
            style = Font.BOLD;
            terminalFont = new Font("Monospaced", style, 18);
        }
        
        // Java maps an unknown font name to the Dialog family, so a Dialog font whose name does
        // not contain the requested name means the face is absent and Monospaced at 14 points is
        // used instead; this branch also covers terminalFont still being null.
        if (terminalFont == null || 
        (terminalFont.getFamily().equals("Dialog") && 
        terminalFont.getFontName().indexOf(fontNameMatch) == -1)) {
            terminalFont = new Font("Monospaced", style,
            14);
        }
        
        // Truncated before clamping: 30.7 becomes 30 and then 25, and 7.9 becomes 7 and then 8.
        if (fontSize > 0) {
            fontSize = (int) fontSize;
            if (fontSize > 25) {
                fontSize = 25; 
            } else if (fontSize < 8) {
                fontSize = 8;
            }
            terminalFont = terminalFont.deriveFont(fontSize);                
        }
        
        fontMetrics = getFontMetrics(terminalFont);
        charWidth = fontMetrics.charWidth(measureChar);
        charHeight = fontMetrics.getHeight();
        fontDescent = fontMetrics.getMaxDescent();
            
        // Minimum panel size for a 24 by 80 grid plus one cell of margin on each side; a 10 by 20
        // pixel cell gives 820 by 520. These use the fixed defaults, not the current rows and
        // columns.
        int defaultMinHeight = charHeight * (24 + 2);
        int defaultMinWidth = charWidth * (80  + 2);

        // In automatic mode the font is refitted to the current screenSize when the offscreen
        // image was drawn with a different font; otherwise it is refitted only when screenSize is
        // below the minimum, and then to exactly the minimum.
        if (autoFontSize) {
            if (offscreenGraphics != null &&
            !offscreenGraphics.getFont().equals(terminalFont)) {
                fitFont(screenSize, true);
            } else if (screenSize.height < defaultMinHeight || 
            screenSize.width < defaultMinWidth) {
                fitFont(new Dimension(defaultMinWidth, defaultMinHeight), true);
            }
        } else {
            // With an explicit or zero size, screenSize only grows to the minimum and becomes the
            // preferred size; fitFont is not called.
            if (screenSize.height < defaultMinHeight) {
                screenSize.height = defaultMinHeight;
            }
            if (screenSize.width < defaultMinWidth) {
                screenSize.width = defaultMinWidth;
            }
            setPreferredSize(screenSize);
        }
        
        revalidate();
        repaint();
        
        updateFontSizeSelection();
    }
    
    /**
     * Fits the font to the view, or with a size of 0 or more sets it as initFont does.
     */
    void setZoom(float zoom) {
        initFont(zoom);
    }
    
    public void setBlinkCursor(boolean blink) {
        setBlinking(blink);
    }
    
    /**
     * Blanks the cached buffers without touching the image, so the next refreshScreen redraws
     * every cell whose text, feature or feature flag differs from a blank cell with feature 0.
     */
    public void refresh() {
        resetBuffers();
    }
    
    public void reloadKeymap() throws TalrorelException {
        initKeyMap();
    }
    
    /**
     * Timer.restart starts a stopped timer as well as resetting a running one. Only when it was
     * stopped and the session is connected are the buffers cleared and the screen redrawn, with
     * full false so any selection shows dimmed. Stopping draws a solid white cursor so the cursor
     * stays visible whatever phase the timer stopped in.
     */
    public void setBlinking(boolean blinking) {
        if (blinkTimer != null) {
            if (blinking) {
                boolean restart = blinkTimer.isRunning();
                blinkTimer.restart();
                if (!restart && adapter.isConnected()) {
                    //only if paused - now restarted
                    resetBuffers();
                    try {
                        refreshScreen(false);
                    } catch (TalrorelException e1) {;}
                    repaint();
                }
            } else {
                blinkTimer.stop();
                if (adapter.isConnected() && cursorLocation != null) {
                    int row = cursorLocation.getRow();
                    int column = cursorLocation.getColumn();
                    drawCursor(row, column, row * columns + column);                        
                }
            }
        }
    }
    
    /**
     * Saves only for interactive adapters, and stores font size and window size only when the
     * frame is in its normal state, subtracting 8 pixels each way from the parent's size; a later
     * constructor reads these back into screenSize and the font size. Any failure, including the
     * save itself, is rethrown unchecked as a RuntimeException.
     */
    void saveSettings() {
        if (adapter.isInteractive()) {
            try {
	            EmulatorSettings settings = EmulatorSettings.getInstance(adapter);
	            //only save the size when not maximized
	            if (frame.getExtendedState() == Frame.NORMAL) {
		            settings.put("talrorel.emulator.fontSize", String.valueOf(terminalFont.getSize()));
		            Dimension frameSize = getParent().getSize();
		            settings.put("talrorel.emulator.height", String.valueOf(frameSize.height - 8));
		            settings.put("talrorel.emulator.width", String.valueOf(frameSize.width - 8));
	            }
	            settings.save(adapter);
            } catch (Exception e) {
            	throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * Wraps the panel in a scroll pane 8 pixels larger than its preferred size each way. For
     * interactive adapters a resize listener refits the font to the pane, less 6 pixels each way,
     * on resizes unless a size chosen with setFontSize is still in force, and keeps the size from
     * before maximizing so returning to the normal state restores it.
     */
    JScrollPane createScrollPane() {
        final JScrollPane scrollPane = new JScrollPane(this);
        
        Dimension panelSize = this.getPreferredSize();
        scrollPane.setPreferredSize(new Dimension(panelSize.width + 8, 
        panelSize.height + 8));
        
        if (adapter.isInteractive()) {
	        scrollPane.addComponentListener(new ComponentAdapter() {
	            // Font size in effect when the frame was maximized, or -1 when none is kept; while
	            // one is kept, ordinary resizes do not refit.
	            private int savedFontSize = -1;
	            @Override
	            public void componentResized(ComponentEvent e) {
	                synchronized (scrollLock) {
	                    boolean sizeChange = savedFontSize == -1;
	                    if (fontSizeFixed) {
	                        if (fontShrunk) {
	                            if (!scrollPane.getHorizontalScrollBar().isVisible() && 
	                            !scrollPane.getVerticalScrollBar().isVisible()) {
	                                //skip recalc until scroll bars appear
	                                sizeChange = false;
	                            }
	                        } else {
	                            if (scrollPane.getHorizontalScrollBar().isVisible() || 
	                                    scrollPane.getVerticalScrollBar().isVisible()) {
	                                //skip recalc until scroll bars go away
	                                sizeChange = false;
	                                 
	                            }
	                        }
	                    }
	                    
	                    // Maximizing records the current size before fitting: a 12-point font
	                    // maximized is stashed as 12 and refitted larger, and the next event in
	                    // the normal state skips the refit because sizeChange is false, restores
	                    // 12 below and clears the stash. An ordinary refit also ends any fixed
	                    // size.
	                    if (sizeChange || frame.getExtendedState() == Frame.MAXIMIZED_BOTH) {
	                        if (frame.getExtendedState() == Frame.MAXIMIZED_BOTH) {
	                            savedFontSize = terminalFont.getSize();
	                        } else if (sizeChange) {
	                            fontSizeFixed = false;
	                        }
	                        Dimension viewSize = scrollPane.getSize();
	                        viewSize.width -= 6;
	                        viewSize.height -= 6;
	                        fitFont(viewSize, true);
	                        revalidate();
	                        repaint();
	                    }
	                    if (savedFontSize != -1 && frame.getExtendedState() == Frame.NORMAL) {
	                        //restore (unmaximized) size
	                        applyFontSize(savedFontSize, true);
	                        revalidate();
	                        repaint();
	                        savedFontSize = -1;
	                    }
	                }
	            }
	        });
        }
        
        return scrollPane;
    }
    
    /**
     * Selects the first button in the frame's font-size group whose action command equals the size
     * in decimal; the clamp to 8..25 makes out-of-range sizes select an edge entry if one exists,
     * and with no match the selection is left as it was.
     */
    private void updateFontSizeSelection() {
        int size = terminalFont.getSize();
        if (size < 8) size = 8;
        else if (size > 25) size = 25;
        String sizeAsString = String.valueOf(size);
        Enumeration buttons = frame.getFontGroup().getElements();
        while (buttons.hasMoreElements()) {
            AbstractButton button = (AbstractButton) buttons.nextElement();
            if (button.getActionCommand().equals(sizeAsString)) {
                button.setSelected(true);
                break;
            }
        }
        
    }
    
    /**
     * Finds the largest size from 8 to 25 whose (columns+2) by (rows+2) cells fit viewSize, then
     * applies it. A view larger than screenSize in either dimension searches upward and backs off
     * one size at the first that overflows; otherwise it searches downward. For 80 columns and a
     * 900-pixel-wide view, charWidth may be at most 10, since 82 times 11 is 902. A search that
     * runs out ends at 7 or 26, which applyFontSize clamps to 8 or 25.
     */
    private void fitFont(Dimension viewSize, boolean updateSession) {
        int fontSize = terminalFont.getSize();
        if (viewSize.width > screenSize.width || viewSize.height > screenSize.height) {
            //growing view, count up to the largest size that fits
            for (fontSize = 8; fontSize <= 25; fontSize++) {
                FontMetrics fontMetrics = getFontMetrics(terminalFont.deriveFont((float) fontSize));
                if (fontMetrics.charWidth(measureChar) * (columns + 2) > viewSize.width || 
                fontMetrics.getHeight() * (rows + 2) > viewSize.height) {
                    fontSize--;
                    break;
                }
            }
        } else {
            //shrinking view, count down to the largest size that fits
            for (fontSize = 25; fontSize >= 8; fontSize--) {
                FontMetrics fontMetrics = getFontMetrics(terminalFont.deriveFont((float) fontSize));
                if (fontMetrics.charWidth(measureChar) * (columns + 2) <= viewSize.width && 
                fontMetrics.getHeight() * (rows + 2) <= viewSize.height) {
                    break;
                }
            }
        }
        
        applyFontSize(fontSize, updateSession);
    }
    
    /**
     * Sets the font and cell metrics and adjusts screenSize; the screen only ever grows to fit,
     * and it shrinks only when updateSession is true.
     */
    private void applyFontSize(float fontSize, boolean updateSession) {
        fontSize = (int) fontSize;
        if (fontSize > 25) {
            fontSize = 25; 
        } else if (fontSize < 8) {
            fontSize = 8;
        }
        terminalFont = terminalFont.deriveFont(fontSize);
        
        fontMetrics = getFontMetrics(terminalFont);
        charWidth = fontMetrics.charWidth(measureChar);
        charHeight = fontMetrics.getHeight();
        fontDescent = fontMetrics.getMaxDescent();

        // The target height is charHeight*(rows+2): for 24 rows and charHeight 20 that is 520. Any
        // mismatch drops the image even when screenSize is kept larger because updateSession is
        // false, so the image is rebuilt at screenSize with the new font.
        if (screenSize.height != charHeight * (rows + 2)) {
            if (screenSize.height < charHeight * (rows + 2)) {
                screenSize.height = charHeight * (rows + 2);
            } else if (updateSession) {
                screenSize.height = charHeight * (rows + 2);
            }
            offscreenImage = null;
        }
        if (screenSize.width != charWidth * (columns + 2)) {
            if (screenSize.width < charWidth * (columns + 2)) {
                screenSize.width = charWidth * (columns + 2);
            } else if (updateSession) {
                screenSize.width = charWidth * (columns + 2);
            }
            offscreenImage = null;
        }
        setPreferredSize(screenSize);

        if (offscreenGraphics != null &&
        !terminalFont.equals(offscreenGraphics.getFont())) {
            //redraw
            offscreenImage = null;
        }
       
        // getGraphics returns null when the panel is not displayable; paintComponent still builds
        // the image then and only skips copying it. Blanking the buffers makes the next
        // refreshScreen redraw every non-blank cell onto the new all-black image, and the adapter
        // is asked to push the screen again only when updateSession is true.
        if (offscreenImage == null) {
            //rebuild offscreen image
            Graphics graphics = getGraphics();
            paintComponent(graphics);
            if (graphics != null) {
                graphics.dispose();
            }
            resetBuffers();
           
            if (adapter.isInteractive()) {
                try {
                    if (adapter.isConnected() && updateSession) {
                        adapter.update();
                    }
                } catch (TalrorelException e1) {
                    //screen was not refreshed, will be out of sync
                }
            }
        }
        
        updateFontSizeSelection();
    }
    
    /**
     * Fixes a user-chosen size until the scroll pane's listener next refits; fontShrunk is
     * computed against the size before the change, so picking 10 while at 14 sets it true.
     */
    public void setFontSize(int fontSize) {
        fontSizeFixed =  true;
        fontShrunk = fontSize < terminalFont.getSize(); 
        applyFontSize(fontSize, true);
        revalidate();
        repaint();
    }
    
    /**
     * Adopts the session's height and width when connected and refits the font for the new grid,
     * with updateSession false so the screen is not shrunk and the adapter is not asked to update.
     * The fields are assigned before fitFont because it reads this.rows and this.columns. The
     * buffers are reallocated only if applyFontSize rebuilds the image; refreshScreen checks array
     * lengths before indexing, so a size mismatch stops its loops early.
     */
    void resizeScreen() {
        synchronized (screenLock) {
            int rows = this.rows;
            int columns = this.columns;
            
            if (adapter.isConnected()) {
                rows = adapter.getSession().getHeight();
                columns = adapter.getSession().getWidth();
            }
            
            Dimension frameSize = new Dimension();
            frameSize.height = charHeight * (rows + 2);
            frameSize.width = charWidth * (columns + 2);
            
            this.rows = rows;
            this.columns = columns;
            
            if (adapter.isInteractive()) {
                // The view passed to fitFont is screenSize itself, so neither dimension is larger
                // and the downward search picks the largest size that fits the panel's current
                // size.
                screenSize = (Dimension) getSize().clone();
                fitFont(screenSize, false);
            } else {
                // Non-interactive adapters fit to the exact grid size computed with the previous
                // cell metrics.
                fitFont(frameSize, false);
            }

            revalidate();
            repaint();
        }
        
    }
    
    /**
     * Allocates every buffer for the current rows*columns, 1920 cells for 24 by 80: spaces,
     * feature 0 and no flags. It does not clear the offscreen image.
     */
    public void resetBuffers() {
        screenText = new char[rows * columns];
        Arrays.fill(screenText, ' ');
        features = new int[screenText.length];
        blinkFlags = new boolean[screenText.length];
        featureFlags = new boolean[screenText.length];
        repaint();
    }
    
    /**
     * Passing true restarts a running timer, whose zero initial delay makes the next tick fire at
     * once in the on phase; a stopped timer stays stopped.
     */
    protected void resetCursorBlink(boolean on) {
        cursorBlinkOn = on;
        if (on) {
            if (blinkTimer != null && blinkTimer.isRunning()) {
            	blinkTimer.restart();
            }
        }
    }
    
    /**
     * Hidden text always wins: index 14 when the frame shows hidden fields, else index 1, black in
     * both tables, so on a black background it cannot be seen. A foreground of 0, or any
     * foreground when extended attributes are off, is replaced using the protected, bold and
     * numeric bits: protected bold 8 (white), protected 7 (cyan), bold 2 (red), numeric 5,
     * otherwise 3 (green). Other values pass through unchanged.
     */
    private int foregroundIndex(int feature) {
        int foreground = FeatureHelper.getForeground(feature);
        if (FeatureHelper.isHidden(feature)) {
            if (frame.isShowHidden()) {
                foreground = 14;
            } else {
                foreground = 1;
            }
        } else 
            if (foreground == 0 || frame.isExtendedOff()) {
            if (FeatureHelper.isProtected(feature)) {
                if (FeatureHelper.isBold(feature)) {
                    foreground = 8;
                } else {
                    foreground = 7;
                }
            } else {
                if (FeatureHelper.isBold(feature)) {
                    foreground = 2;
                } else if (FeatureHelper.isNumeric(feature)) {
                    foreground = 5;
                } else {
                    foreground = 3;
                }
            }
        }
        return foreground;    
    }
    
    /**
     * Reverse video, honored only with extended attributes on, uses the foreground color as
     * background; cellForeground does the mirror image, so together they swap the cell's colors.
     */
    private Color cellBackground(int feature) {
        if (FeatureHelper.isReverse(feature) && !frame.isExtendedOff()) { 
            return foregroundColors[foregroundIndex(feature)];
        }
        return backgroundColors[FeatureHelper.getBackground(feature)];
    }

    private Color cellForeground(int feature) {	                                    
        if (FeatureHelper.isReverse(feature) && !frame.isExtendedOff()) {
            return backgroundColors[FeatureHelper.getBackground(feature)];
        } 
        return foregroundColors[foregroundIndex(feature)];
    }
    
    /**
     * Reads VT mode and the cursor, and resizes and asks for an update only when the session's
     * dimensions differ from the grid. Because cursorLocation is stored here, a following
     * refreshScreen finds the cursor unmoved unless it changes again, and so skips the old-cursor
     * redraw and the frame's cursor text update.
     */
    public void syncSession() throws TalrorelException {
        vtMode = adapter.isVt();
        cursorLocation = adapter.getSession().readCursorLocation();
        if (columns != adapter.getSession().getWidth() ||
        rows != adapter.getSession().getHeight()) {
            resizeScreen(); 
            if (adapter.isInteractive()) {
                try {
                    if (adapter.isConnected()) {
                        adapter.update();
                    }
                } catch (TalrorelException e) {
                    //will be out of sync
                }
            }
            repaint();
        }
    }
        
    private void fillCell(int column, int row) {
        fillCellWidth(column, row, charWidth);
    }
    
    /**
     * Cell box from x=(column+1)*charWidth and y=row*charHeight+fontDescent, one charHeight tall,
     * so it reaches down to the descent below its own baseline; width may exceed charWidth for
     * wide glyphs.
     */
    private void fillCellWidth(int column, int row, int width) {
        offscreenGraphics.fillRect((column + 1) * charWidth, row * charHeight + fontDescent,
        width, charHeight);
    }
    
    private void drawUnderline(int column, int row) {
        drawUnderlineWidth(column, row, charWidth);
    }
    
    /**
     * A one-pixel line on the baseline at y=(row+1)*charHeight.
     */
    private void drawUnderlineWidth(int column, int row, int width) {
        offscreenGraphics.fillRect((column + 1) * charWidth, (row + 1) * charHeight,
        width, 1);
    }
    
    private void drawChar(char c, int column, int row) {
        drawCharWidth(c, column, row, charWidth);
    }
    
    /**
     * In interactive mode the glyph is clipped to its cell, widened to width and extended down by
     * fontDescent, so it cannot paint over neighbours; the clip is always reset afterwards. For
     * column 0, row 1 with a 10 by 20 cell the glyph starts at x=10 on baseline y=40.
     */
    private void drawCharWidth(char c, int column, int row, int width) {
        int charX = (column + 1) * charWidth;
        
        if (adapter.isInteractive()) {
            offscreenGraphics.setClip(charX, row * charHeight,
            width, charHeight + fontDescent);
        }
        offscreenGraphics.drawString(String.valueOf(c), charX, (row + 1) * charHeight);
        offscreenGraphics.setClip(null);
    }

    //draws the character one cell to the left
    private void drawCharLeft(char c, int column, int row) {
        // Used after a cursor cell holding a space is redrawn, because that fill may have erased
        // the overhang of the glyph in the cell to its left.
        drawCharWidth(c, column - 1, row, charWidth);
    }

    /**
     * XOR with white over a fill of the cell's background color is its own inverse, so calling
     * this twice on the same cell restores it, which the blink timer relies on. Out-of-range
     * positions are ignored, and paint mode is restored afterwards for all other drawing.
     */
    private void xorCursor(int row, int column, int position) {
        if (position >= features.length) return;
        
        Graphics graphics = offscreenGraphics;
            
        graphics.setColor(cellBackground(features[position]));
        graphics.setXORMode(Color.white);
        fillCell(column, row);

        graphics.setPaintMode();
    }
    
    /**
     * Solid white block used while blinking is off; it covers the cell's character until the next
     * redraw of that cell.
     */
    private void drawCursor(int row, int column, int position) {
        offscreenGraphics.setColor(Color.white);
        fillCell(column, row);
        repaint();
    }
    
    /**
     * Redraws from the session in three passes: the selection rectangle, then every changed cell,
     * then the old cursor cell if the cursor moved. With full true the selection is drawn in
     * normal colors, clearing a highlight; with full false it is filled with dimColor. Afterwards
     * it draws a solid cursor if the timer is stopped, repaints, and passes the session's alarm
     * count to the frame's beep. Returns at once without a session.
     */
    void refreshScreen(boolean full) throws TalrorelException {  
        synchronized(screenLock) {
            AbstractSession session = adapter.getSession();
            if (session == null) return;
            
            //must be within synch to access column/row
            if (columns != session.getWidth() ||
            rows != session.getHeight()) {
                resizeScreen(); 
            }
            
            char[] newScreenText = session.readScreenText();
            int[] newFeatures = session.readFeatures();
            
            Graphics graphics = offscreenGraphics;
            
            // Writing the session's values into the cached buffers here makes the diff loop below
            // find these cells unchanged, so it does not paint over the highlight.
            if (selectionEnd >= selectionStart) {
                int sRow = selectionStart / columns;
                int eRow = selectionEnd / columns;
                int sColumn = selectionStart % columns;
                int eColumn = selectionEnd % columns;

                int startColumn = Math.min(sColumn, eColumn);
                int endColumn = Math.max(sColumn, eColumn);
                
                for (int row = sRow; row <= eRow; row++) {
                    // Columns run right to left, as in the diff loop, so a glyph that overhangs
                    // its cell is drawn after the cell to its right and stays visible.
                    for (int column = endColumn; column >= startColumn; column--) {
                        int position = row * columns + column;
                        if (screenText.length <= position ||
                        newScreenText.length <= position || 
                        features.length <= position || 
                        newFeatures.length <= position ||
                        featureFlags.length <= position) break;
                        
                        screenText[position] = newScreenText[position];
                        features[position] = newFeatures[position];
                        featureFlags[position] = session.isFeatureAt(position);
                        
                        graphics.setColor(full ? (
                        featureFlags[position] ? Color.black :
                        cellBackground(features[position])) : dimColor);
                        fillCell(column, row);
                        graphics.setColor(cellForeground(features[position]));
                        drawChar(screenText[position], column, row);
                        
                        // Outside VT mode a feature position gets no underline, and with extended
                        // attributes off no cell does.
                        if (!vtMode && featureFlags[position]) continue;
                        if (FeatureHelper.isUnderline(features[position])) {
                            if (frame.isExtendedOff()) continue;
                            drawUnderline(column, row);
                        }
                    }
                }
            }
        
            for (int i = 0; i < rows; i++) {
                // Right to left so a widened fill or glyph for cell j lands after cell j+1 has
                // been drawn instead of being erased by it.
                for (int j = columns - 1; j >= 0; j--) {
                    int position = i * columns + j;
                    
                    if (screenText.length <= position) break;
                    char oldChar = screenText[position];
                    if (newScreenText.length <= position) break;
                    char newChar = newScreenText[position];
                    
                    if (features.length <= position) break;
                    int oldFeature = features[position];
                    if (newFeatures.length <= position) break;
                    int newFeature = newFeatures[position];
                    
                    if (featureFlags.length <= position) break;
                    boolean oldFeatureFlag = featureFlags[position];
                    boolean newFeatureFlag = session.isFeatureAt(position);
                    
                    // Only a changed character, feature or feature flag causes a redraw; unchanged
                    // cells keep their pixels.
                    if (oldChar != newChar || 
                    oldFeature != newFeature || 
                    oldFeatureFlag != newFeatureFlag) {
                        //erase old cell
                        graphics.setColor(Color.black);

                        //erase across spaces for wide chars
                        int width = charWidth;
                        // The position check keeps position+1 inside the array. With charWidth 10,
                        // an old 16-pixel glyph followed by a space is erased 16 pixels wide,
                        // covering its overhang into the space.
                        if (position < newScreenText.length - 1 && newScreenText[position + 1] == ' ')  {
                            width = fontMetrics.charWidth(oldChar);
                            if (width < charWidth) {
                                //only do cells wider not narrower
                                width = charWidth;
                            }
                        }
                        fillCellWidth(j, i, width);
                        
                        // Outside VT mode a feature position is left black after the erase.
                        if (vtMode || !newFeatureFlag) {
                            width = charWidth;
                            if (position < newScreenText.length - 1 && 
                            newScreenText[position + 1] == ' ')  {
                                width = fontMetrics.charWidth(newChar);
                                if (width < charWidth) {
                                    //only do cells wider not narrower
                                    width = charWidth;
                                }
                            }
                            
    		                graphics.setColor(cellBackground(newFeature));
    		                fillCellWidth(j, i, width);
    	                    graphics.setColor(cellForeground(newFeature));
    	                    drawCharWidth(newChar, j, i, width);
    		                if (FeatureHelper.isUnderline(newFeature) && !frame.isExtendedOff()) {
    		                    drawUnderlineWidth(j, i, width);
    		                }
    		            }
                    }

                    // Both flags are updated for every cell, changed or not, so the blink timer
                    // sees the current blink attributes.
                    blinkFlags[position] = FeatureHelper.isBlink(newFeature);
                    featureFlags[position] = newFeatureFlag;
                }
            }
            
            // The session's arrays become the cache, so the next call diffs against what was just
            // drawn.
            screenText = newScreenText;
            features = newFeatures;
            
            //redraw old cursor location to clear if moved
            Location location = session.readCursorLocation();
            // On the first call cursorLocation is null, so there is no old cell to redraw, but the
            // cursor text is still set.
            if (!location.equals(cursorLocation)) {
                if (cursorLocation != null) {
                    int row = cursorLocation.getRow(); 
                    int column = cursorLocation.getColumn(); 
                    int position = row * columns + column;
                    if (position < features.length && position < screenText.length && 
                    position < featureFlags.length) {
                        Color color = Color.black;
                        if (vtMode || !featureFlags[position]) {
                            color = cellBackground(features[position]);
                        }
                        
	                    graphics.setColor(color);
	                    fillCell(column, row);
	                    graphics.setColor(cellForeground(features[position]));
	                    drawChar(screenText[position], column, row);
	                    
	                    //if space could be end of a wide char, redraw the previous char
	                    if (screenText[position] == ' ' && column > 0) {
                            graphics.setColor(cellForeground(features[position - 1]));
                            drawCharLeft(screenText[position - 1], column, row);
                        }
                        
        	            if (vtMode || !featureFlags[position]) {
        	                if (FeatureHelper.isUnderline(features[position])) {
        	                    if (!frame.isExtendedOff()) {
        	                        graphics.setColor(cellForeground(features[position]));
        	                        drawUnderline(column, row);
        	                    }
	                        }
	                    }
                    }
                }
                
                int row = location.getRow(); 
                int column = location.getColumn();
                
                frame.setCursorText(row, column);
                
                // A cursor move starts the blink phase at on.
                cursorBlinkOn = true;
            }
            cursorLocation = location;
            
            // With the timer stopped the cursor is drawn solid on every refresh, since nothing
            // else draws it.
            if (!blinkTimer.isRunning()) {
                int row = cursorLocation.getRow(); 
                int column = cursorLocation.getColumn(); 
                drawCursor(row, column, row * columns + column);
            }
            
            repaint();
            
            frame.beepThread(session.readAlarmCount());
        }
    }

    /**
     * Only in development mode; mouse popup triggers call this with the clicked cell.
     */
    private void showPositionInfo(int row, int column) {
        if (!adapter.isDevelopment()) return;
        frame.showMsgDialog(JOptionPane.INFORMATION_MESSAGE, 
                "Position Information", adapter.getPositionInfo(row, column));
    }
        
    /**
     * Extends the selection one row up from its anchor, keeping the end. With no selection it
     * selects from the cursor cell up one row in the same column: a cursor at row 5, column 10
     * with 80 columns gives end 410 and start 330. At row 0 the row cannot decrease, so start
     * equals end and a single cell is selected.
     */
    protected void markUp() {
        if (!adapter.isInteractive() || !adapter.isConnected()) return;

        if (selectionEnd >= selectionStart) {
            int row = selectionAnchor / columns;
            int column = selectionAnchor % columns;
            if (row > 0) row--;
            selectionStart = row * columns + column;
            selectionAnchor = selectionStart;
        } else {
            try {
                Location end = adapter.getSession().readCursorLocation();
                int row = end.getRow();
                int column = end.getColumn();
                
                selectionEnd = row * columns + column;
                
                if (row > 0) row--;
                
                selectionStart = row * columns + column;
                selectionAnchor = selectionStart;
            } catch (TalrorelException e) {
            }
        }
    }
    
    /**
     * Moves the end one row down, not past the last row; with no selection the start and anchor go
     * to the cursor cell and the end to the cell one row below it in the same column.
     */
    protected void markDown() {
        if (!adapter.isInteractive() || !adapter.isConnected()) return;

        if (selectionEnd >= selectionStart) {
            int row = selectionEnd / columns;
            int column = selectionEnd % columns;
            if (row < rows - 1) row++;
            selectionEnd = row * columns + column;
        } else {
            try {
                Location begin = adapter.getSession().readCursorLocation();
                int row = begin.getRow();
                int column = begin.getColumn();
                selectionStart = row * columns + column;
                selectionAnchor = selectionStart;
                
                if (row < rows - 1) row++;
                selectionEnd = row * columns + column;
            } catch (TalrorelException e) {
            }
        }
    }
    
    /**
     * Moves the start one column left of the anchor on the anchor's row, keeping the end; with no
     * selection the end is the cursor cell and the start the cell to its left, or the same cell in
     * column 0.
     */
    protected void markLeft() {
        if (!adapter.isInteractive() || !adapter.isConnected()) return;

        if (selectionEnd >= selectionStart) {
            int row = selectionAnchor / columns;
            int column = selectionAnchor % columns;
            if (column > 0) column--;

            selectionStart = row * columns + column;
            selectionAnchor = selectionStart;
        } else {
            try {
                Location begin = adapter.getSession().readCursorLocation();
                int row = begin.getRow();
                int column = begin.getColumn();
                selectionEnd = row * columns + column;
                if (column > 0) column--;
                selectionStart = row * columns + column;
                selectionAnchor = selectionStart;
            } catch (TalrorelException e) {
            }
        }
    }
    
    /**
     * Moves the end one column right, not past the last column; with no selection the start is the
     * cursor cell and the end the cell to its right.
     */
    protected void markRight() {
        if (!adapter.isInteractive() || !adapter.isConnected()) return;

        if (selectionEnd >= selectionStart) {
            int row = selectionEnd / columns;
            int column = selectionEnd % columns;

            if (column < columns - 1) column++;
            selectionEnd = row * columns + column;
        } else {
            try {
                Location begin = adapter.getSession().readCursorLocation();
                int row = begin.getRow();
                int column = begin.getColumn();
                selectionStart = row * columns + column;
                selectionAnchor = selectionStart;
                if (column < columns - 1) column++;
                selectionEnd = row * columns + column;
            } catch (TalrorelException e) {
            }
        }
    }
    
    /**
     * Converts the pointer to a cell, subtracting the descent from y and one margin cell from x:
     * with a 10 by 20 cell and descent 4, a press at x=35, y=47 is row 2, column 2. Cells outside
     * the session are ignored. A left press first redraws with full true, which clears the old
     * highlight, then starts a selection at this cell with selectionEnd 0 as the mark that no drag
     * has followed yet.
     */
    public void mousePressed(MouseEvent e) {
        if (!adapter.isInteractive() || !adapter.isConnected()) return;

        int row = (e.getY() - fontDescent) / charHeight;
        int column = (e.getX() / charWidth) - 1;
        if (row < 0 || row >= adapter.getSession().getHeight() ||
        column < 0 || column >= adapter.getSession().getWidth()) {
            return;
        }
        
        if (e.isPopupTrigger()) {
            showPositionInfo(row, column);
            return;
        }
        
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
            //refresh to clear the previous selection
            try {
                refreshScreen(true);
            } catch (TalrorelException e1) {;}
                
            selectionStart = row * columns + column;
            selectionAnchor = selectionStart;
            selectionEnd = 0;
        }
            
    }
    
    /**
     * A release with selectionEnd still 0, meaning a press without a drag, moves the host cursor
     * to the cell and clears the selection. After clearSelection selectionEnd is -1, so a release
     * not preceded by a left press does not move the cursor.
     */
    public void mouseReleased(MouseEvent e) {
        if (!adapter.isInteractive() || !adapter.isConnected()) return;

        int row = (e.getY() - fontDescent) / charHeight;
        int column = (e.getX() / charWidth) - 1;
        if (row < 0 || row >= adapter.getSession().getHeight() ||
        column < 0 || column >= adapter.getSession().getWidth()) {
            return;
        }
        
        if (e.isPopupTrigger()) {
            showPositionInfo(row, column);
        } else if (selectionEnd == 0) {
            try {
                adapter.getSession().writeCursor(row, column);
                refreshScreen(true);
                clearSelection();
            } catch (TalrorelException e1) {;}
        }
    }
        
    /**
     * Orders anchor and pointer so selectionStart is never above selectionEnd: anchor 165 dragged
     * back to 82 gives start 82 and end 165, which at 80 columns covers rows 1 to 2 and columns 2
     * to 5. It redraws fully to remove the old highlight, then with full false to show the new
     * one.
     */
    public void mouseDragged(MouseEvent e) {
        if (!adapter.isInteractive() || !adapter.isConnected()) return;

        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {          
            int row = (e.getY() - fontDescent) / charHeight;
            int column = (e.getX() / charWidth) - 1;
            if (row < 0 || row >= adapter.getSession().getHeight() ||
            column < 0 || column >= adapter.getSession().getWidth()) {
                return;
            }
            //refresh to clear the previous selection
            try {
                refreshScreen(true);
            } catch (TalrorelException e1) {}
            
            int endPosition = row * columns + column;
                
            if (endPosition > selectionAnchor) { 
                selectionStart = selectionAnchor;
                selectionEnd = endPosition;
            } else {
                selectionStart = endPosition;
                selectionEnd = selectionAnchor;
            }
            try {
                refreshScreen(false);
            } catch (TalrorelException e1) {;}
        }
    }
        
    /**
     * Reads the rectangle from the cached screenText, not the session, row by row, turns every
     * whitespace character into a space and separates rows, but not after the last, with
     * lineSeparator. The selection 82 to 165 at 80 columns yields two lines of four characters.
     * Returns null when the selection is empty.
     */
    private String getSelectedText() {
        if (selectionEnd >= selectionStart) {
            StringBuffer buffer = new StringBuffer(selectionEnd);
                
            int sRow = selectionStart / columns;
            int eRow = selectionEnd / columns;
            int sColumn = selectionStart % columns;
            int eColumn = selectionEnd % columns;
            int startColumn = Math.min(sColumn, eColumn);
            int endColumn = Math.max(sColumn, eColumn);
            
            for (int i = sRow; i <= eRow; i++) {
                for (int j = startColumn; j <= endColumn; j++) {
                    int position = i * columns + j;
                    buffer.append(Character.isWhitespace(
                    screenText[position]) ?	' ' : 
                    screenText[position]);
                }
                if (i < eRow) {
                    buffer.append(lineSeparator);
                }
            }
        
            return buffer.toString();
        } 
        return null;
    }
    
    /**
     * Writes a space to every cell of the selection through the session, with insert mode switched
     * off for the writes and switched back afterwards, then puts the cursor back where it was. If
     * reading the cursor fails, the insert toggle is skipped too, and neither the insert state nor
     * the cursor is touched at the end.
     */
    private void deleteSelection() {
        if (!adapter.isInteractive() || !adapter.isConnected()) return;

        if (selectionEnd < selectionStart) return;
        
        AbstractSession session = adapter.getSession();
        boolean insertMode = session.isInsertOn();
        Location cursorLocation = null;
        
        try {
            cursorLocation = session.readCursorLocation();
            
            if (insertMode) {
                //prevent shift right
                session.writeKey(Key.INSERT);  
            }
        } catch (TalrorelException e) {;}
        
        int sRow = selectionStart / columns;
        int eRow = selectionEnd / columns;
        int sColumn = selectionStart % columns;
        int eColumn = selectionEnd % columns;
        
        int startColumn = Math.min(sColumn, eColumn);
        int endColumn = Math.max(sColumn, eColumn);

        for (int row = sRow; row <= eRow; row++) {
            for (int column = startColumn; column <= endColumn; column++) {
                try {
                    session.writePosition(row, column, " ");
                } catch (TalrorelException e) {;}
            }
        }
        if (cursorLocation != null) {
            try {
                if (insertMode) {
                    //restore to true state
                    session.writeKey(Key.INSERT);
                }
                session.writeCursor(cursorLocation);
            } catch (TalrorelException e1) {;}
        }
    }
    
    /**
     * The text is taken before the cells are blanked, so the clipboard gets the original
     * characters. The selection is cleared in every case, including when nothing was selected.
     */
    public void cut() {
        String text = getSelectedText();
        
        if (text != null) {
            deleteSelection();
            
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
            new TextTransferable(text), this);
            
            try {
                adapter.update(true);
            } catch (TalrorelException e) {;}
        }
        clearSelection();
    }
    
    /**
     * Puts the selection on the system clipboard in HTML and plain flavors through
     * TextTransferable, with this panel as owner, then clears the selection.
     */
    public void copy() {
        String text = getSelectedText();
        
        if (text != null) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
            new TextTransferable(text), this);
        
            try {
                adapter.update(true);
            } catch (TalrorelException e) {;}
        }
        clearSelection();
    }
    
    /**
     * Writes one line at the cursor after removing trailing CR and LF characters. Any session
     * failure beeps once; a failure while inspecting the field is ignored and the text is written
     * at the cursor.
     */
    private void pasteText(String text) {
        try {
            if (!adapter.isInteractive() || !adapter.isConnected()) return;
            
            //trim trailing line breaks
            text = text.replaceFirst("[\r\n]+$", "");
            
            // Right-justifies digits into an all-digit field: a field length of 8 becomes 7 data
            // positions after the attribute, so pasting 42 moves the cursor 5 columns right and
            // the last digit lands in the last position. Text as long as the field or longer, or
            // containing any non-digit, is written where the cursor is.
            if (adapter.getProps().getBoolean("talrorel.emulator.pasteNumberField", 
            false)) {
                //last digit of number on right, not left justified
                Location cursorLocation = adapter.getSession().readCursorLocation();
                int position = cursorLocation.getPosition();
                int[] length = new int[1];
                try {
                    int field = adapter.getPositionField(position, new int[1], length);
                    length[0] -= 1; //account for attr byte;
                    String fieldText = adapter.readField(field, 1, length[0]);
                    if (fieldText.matches("^\\d+$") && text.matches("^\\d+$") && 
                    text.length() < length[0]) {
                        //put cursor at right hand edge of field
                        adapter.getSession().writeCursor(cursorLocation.getRow(), 
                        cursorLocation.getColumn() + (length[0] - text.length()));
                    }
                } catch (TalrorelException e) {;}
                
            }
           
            adapter.getSession().writeString(text);
        } catch (TalrorelException e) {
            frame.beepThread(1);
        }
    }
    
    /**
     * Tries text/plain as String, then the standard string flavor, and returns if neither is
     * offered. Each line goes through pasteText followed by a NEWLINE key, except after the last
     * line when the clipboard text did not end with a separator. The adapter updates once at the
     * end; any exception is printed and the rest of the paste is dropped.
     */
    public void paste() {
        if (!adapter.isInteractive() || !adapter.isConnected()) return;

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable transferable = clipboard.getContents(null);
        if (transferable == null) {
            return;
        }
        DataFlavor flavor = null;
        try {
            flavor = new DataFlavor("text/plain;class=java.lang.String"); 
        } catch (ClassNotFoundException e1) {;}
        boolean plainTextSupported = transferable.isDataFlavorSupported(flavor);
        if (!plainTextSupported) {
            flavor = DataFlavor.stringFlavor;
            plainTextSupported = transferable.isDataFlavorSupported(flavor);
        }
        if (!plainTextSupported) {
            return;
        }
        String text = null;
        try {
            boolean endsWithNewline = true;
            text = (String) transferable.getTransferData(flavor);
            // A separator is added so the loop handles the last line too; endsWithNewline is false
            // when it was added here, so no newline key follows the last line.
            if (!text.endsWith(lineSeparator)) {
                text += lineSeparator;
                endsWithNewline = false;
            }
            while (text.indexOf(lineSeparator) != -1) {
                int pos = text.indexOf(lineSeparator);
                String wLine = text.substring(0, pos);
                text = text.substring(pos + lineSeparator.length());
                
                // In block mode a line longer than the room left in the current field is split:
                // with 10 positions left, a 25-character line writes 10, sends NEWLINE, and
                // repeats in the next field until the remainder fits or the field lookup fails,
                // after which the remainder is written normally.
                if (adapter.getProps().getBoolean("talrorel.emulator.pasteBlock", false)) {
                    boolean regionOverflow;
                    do {
                        //check field size and wrap if too big
                        Location cursorLocation = adapter.getSession().readCursorLocation();
                        int position = cursorLocation.getPosition();
                        int[] length = new int[1];
                        int[] offset = new int[1];
                        regionOverflow = false;
                        try {
                            // The room left in the field is its length less the cursor's offset
                            // from the attribute.
                            adapter.getPositionField(position, 
                            offset, length);
                            if (wLine.length() >= length[0] - offset[0]) {
                                regionOverflow = true;
                                pasteText(wLine.substring(0, length[0] - offset[0]));
                                wLine = wLine.substring(length[0] - offset[0], wLine.length());
                                adapter.getSession().writeKey(Key.NEWLINE);
                                continue;
                            }
                        } catch (TalrorelException e) {
                            regionOverflow = false;
                        }
                    
                    } while (regionOverflow);
                }
                
                pasteText(wLine);
                //no newline after the last line unless the text ended with one
                if (!text.equals("") || endsWithNewline) {
                    adapter.getSession().writeKey(Key.NEWLINE);
                }
            }
            adapter.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
        
    /**
     * Start 0 and end -1 make every end >= start test false, which is how all selection code
     * recognises no selection.
     */
    protected void clearSelection() {
        selectionStart = 0;
        selectionEnd = -1;
    }

    /**
     * Draws the cached screen text in black Monospaced onto a printer or other Graphics. The
     * caller's pageDimension is reduced in place: 18 pixels each way before a clip is set at
     * (18,18), then 36 more. The font starts at 12 points and shrinks until columns times
     * charWidth fits the remaining width; height is not checked. Row r is drawn at x=charWidth+18
     * with its baseline at r*charHeight+36.
     */
    public void printScreen(Graphics graphics, Dimension pageDimension) {
        int fontSize = 12;
        int charWidth = 0;
        int charHeight = 0;
        int horizontalOffset = 18;
        int vertOffset = 36;
        
        pageDimension.setSize(pageDimension.width - horizontalOffset, 
        pageDimension.height - horizontalOffset);
        graphics.setClip(horizontalOffset, horizontalOffset,
        pageDimension.width, pageDimension.height);
        
        pageDimension.setSize(pageDimension.width - 2 * horizontalOffset, 
        pageDimension.height - 2 * horizontalOffset);
        
        //if too wide, try smaller size
        while (true) {
            graphics.setFont(new Font("Monospaced", Font.PLAIN, fontSize));
            FontMetrics fontMetrics = graphics.getFontMetrics();
            charWidth = fontMetrics.charWidth(measureChar);
            charHeight = fontMetrics.getHeight();
            if (charWidth * columns <= pageDimension.width) {
                break;
            }
            fontSize--;
        }
        
        int position = 0;    
        graphics.setColor(Color.black);
        while (position < screenText.length) {
            graphics.drawChars(screenText, position, columns, 
            charWidth + horizontalOffset, (position / columns) * charHeight + 
            vertOffset);
            position += columns;
        }
    }
    
    @Override
    public boolean isManagingFocus() {      
        return true;
    }
    
    /**
     * Builds the offscreen image on first use or after it was dropped, at screenSize, disposing
     * the previous Graphics2D and filling black; quality rendering hints apply to interactive
     * adapters and speed hints otherwise. A null graphics, as applyFontSize may pass, only builds
     * the image. Painting on screen is just a copy of that image.
     */
    @Override
    public void paintComponent(Graphics graphics) {
        if (offscreenImage == null) {
            int height = screenSize.height;
            int width = screenSize.width;
            
            synchronized (paintLock) {
                offscreenImage = createImage(width, height);
                
                if (offscreenGraphics != null) {
                    offscreenGraphics.dispose();
                }
                
                offscreenGraphics = (Graphics2D) offscreenImage.getGraphics();

                
                if (adapter.isInteractive()) {
                    offscreenGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
                    RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
                    offscreenGraphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                    RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                    offscreenGraphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
                    offscreenGraphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
                    offscreenGraphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                } else {
	                offscreenGraphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
	                RenderingHints.VALUE_COLOR_RENDER_SPEED);
	                offscreenGraphics.setRenderingHint(RenderingHints.KEY_RENDERING,
	                RenderingHints.VALUE_RENDER_SPEED);
                }
                
                offscreenGraphics.setFont(terminalFont);
                offscreenGraphics.setPaintMode();
                offscreenGraphics.setColor(Color.black);
                offscreenGraphics.setBackground(Color.black);
                offscreenGraphics.fillRect(0, 0, width, height);
            }
        }
        
        if (graphics != null) {
            try {
                super.paintComponent(graphics);
            } catch (ClassCastException e) {
                //ignored
            }
            //just draw offscreen
            if (offscreenImage != null) {
                graphics.drawImage(offscreenImage, 0, 0, this);
            }

        }
            
        // The perimeter is drawn into the offscreen image after the copy, so it appears from the
        // next paint on; it outlines screenSize while a user-chosen font size is fixed.
        if (fontSizeFixed && adapter.getProps().getBoolean("talrorel.emulator.markScreenPerimeter", false)) {
            offscreenGraphics.setPaintMode();
            offscreenGraphics.setColor(Color.white);
            offscreenGraphics.drawRect(0, 0, screenSize.width - 2, screenSize.height - 2);
            offscreenGraphics.setColor(Color.black);
        }
    }

    /**
     * KEY_TYPED events carry the control-character strokes in the keymap, those made with
     * KeyStroke.getKeyStroke(Character, modifiers); other control characters, DEL and undefined
     * characters are dropped here. Input is ignored when not interactive, disconnected or paused.
     */
    public void keyTyped(KeyEvent e) {
        if (getKeyMap().get(KeyStroke.getKeyStrokeForEvent(e)) == null) {
            //only do typed ones if not in our keymap programmed key stroke
            if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED || 
            e.getKeyChar() < '\040' || e.getKeyChar() == '\177') {
                return;
            }
        }
        
        if (!adapter.isInteractive() || !adapter.isConnected() || frame.isPaused()) return;
        
        handleKey(e);
        if ((e.getModifiers() & Event.ALT_MASK) == 0) {
            //consume all keypresses but alt+codes
            e.consume();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    /**
     * Only KEY_PRESSED strokes in the keymap, such as function keys, arrows and the ctrl pressed
     * entries, are handled on press; everything else waits for keyTyped, so a plain letter is
     * written once.
     */
    public void keyPressed(KeyEvent e) {
        if (keyMap.get(KeyStroke.getKeyStrokeForEvent(e)) == null) return;

        if (!adapter.isInteractive() || !adapter.isConnected() || frame.isPaused()) return;

        handleKey(e);
        if ((e.getModifiers() & Event.ALT_MASK) == 0) {
            //consume all keypresses but alt+codes
            e.consume();
        }
    }
    
    /**
     * Sends one keystroke to the session. Without a keymap entry, an unmodified or shifted
     * printable character is written as text, while modifier keys and keystrokes with other
     * modifiers do nothing. With an entry, a session key, a refresh, a mark action or a symbol
     * string is sent, each recorded first when a macro exists. Afterwards the adapter updates or,
     * for a key whose action waits, is marked locked and has its timer restarted.
     */
    private void handleKey(KeyEvent event) {
        if (!adapter.isConnected()) return;

        if (frame.getMacro() != null) {
            //ignore what you type while playing a macro
            if (frame.getMacro().isPlaying()) {
                frame.beepThread(1);
                return;
            }
        }
    
        boolean updated = false;
        boolean keyLockedOut = false;
        
        KeyAction keyAction = (KeyAction) keyMap.get(
        KeyStroke.getKeyStrokeForEvent(event));
       
        //enforce location if specified
        //for key patterns with same keycode/event type
        //and just differ by location, to retain wildcard modifiers/event type
        if (keyAction != null && keyAction.getLocation() != 0 &&
        keyAction.getLocation() != event.getKeyLocation()) {
            // A location of 0 matches any location; a nonzero one must equal the event's, for
            // example to tell a keypad key from its main-keyboard twin, and a mismatch is treated
            // as no mapping.
            keyAction = null;
        }
        
        try {
            if (keyAction == null)  {
                //user supplied character was typed
                if ((event.getModifiers() & ~KeyEvent.SHIFT_MASK) != 0 ||
                event.getKeyCode() == KeyEvent.VK_SHIFT || 
                event.getKeyCode() == KeyEvent.VK_CAPS_LOCK ||
                event.getKeyCode() == KeyEvent.VK_NUM_LOCK || 
                event.getKeyCode() == KeyEvent.VK_SCROLL_LOCK ||
                event.getKeyCode() == KeyEvent.VK_CONTROL ||
                event.getKeyChar() == KeyEvent.CHAR_UNDEFINED ||
                Character.isIdentifierIgnorable(event.getKeyChar())) {
                    
                    //a modified keystroke bubbling up, or modifier key without action
                    keyLockedOut = true;
                } else {
                    if (frame.getMacro() != null) {
                        frame.getMacro().recordCharEvent(event, event.getKeyChar(),
                        adapter.getSession().readCursorLocation());
                    }                
                    adapter.getSession().writeString(String.valueOf(event.getKeyChar()));
                    updated = true;
                    resetCursorBlink(true);
                }
            } else {
                if (keyAction.getKey() != null) {
                    if (frame.getMacro() != null) {
                        frame.getMacro().recordKeyEvent(event, keyAction.getKey(), 
                        adapter.getSession().readCursorLocation());
                    }
                    
                    adapter.getSession().writeKey(keyAction.getKey());
                    // isWait true leaves updated false, so the lock-and-time branch below runs
                    // instead of an immediate update.
                    updated = !keyAction.isWait();
                    if (keyAction.getAction() == KeyAction.BLINK_ACTION) {
                        resetCursorBlink(true);
                    }
                } else if (keyAction.getAction() == KeyAction.REFRESH_ACTION) {
                    resetBuffers();
                    repaint();  
                    updated = true;
                } else if (keyAction.getAction() == 4) {
                    markUp();
                    updated = true;
                } else if (keyAction.getAction() == 5) {
                    markDown();
                    updated = true;
                } else if (keyAction.getAction() == 6) {
                    markLeft();
                    updated = true;
                } else if (keyAction.getAction() == 7) {
                    markRight();
                    updated = true;
                } else {
                    // An empty symbol writes nothing but still counts as updated.
                    if (!keyAction.getSymbol().equals("")) {
                        if (frame.getMacro() != null) {
                            frame.getMacro().recordCharEvent(event, 
                            keyAction.getSymbol().charAt(0), 
                            adapter.getSession().readCursorLocation());
                        }
                        adapter.getSession().writeString(keyAction.getSymbol());
                    }
                    
                    updated = true;
                    resetCursorBlink(true);
                }
            }

            if (updated) {
                //refresh from session
                adapter.update();
            } else if (!keyLockedOut) {
                adapter.setLocked(true);
                adapter.resetTime();
                adapter.beginTime();
                if (keyAction != null) {
                    clearSelection();                
                }
            }
        } catch (TalrorelException e) {
        	// The adapter is updated before the exception is handled, and a second failure there
        	// is ignored so processException still runs.
        	try {
        		adapter.update();
        	} catch (TalrorelException e2) {
        	}
            adapter.processException(e);
        }
    }

    public void mouseClicked(MouseEvent e) {
        
    }

    public void mouseEntered(MouseEvent e) {
        
    }
    
    public void mouseExited(MouseEvent e) {
        
    }
    
    public void mouseMoved(MouseEvent e) {
        
    }
    
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        
    }
    
    LinkedHashMap getKeyMap() {
        return keyMap;
    }
    
    /**
     * Builds a fresh map of built-in strokes, then hands it to KeymapParser with the custom keymap
     * named in the saved settings or, when that is empty, in the properties. The name :extra:,
     * matched in any case, loads a bundled resource looked up next to UserInterface, then at the
     * class loader root.
     */
    public void initKeyMap() throws TalrorelException {
        keyMap = new LinkedHashMap();
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), 
        new KeyAction(Key.ENTER)); 
        
        // F1 to F12 send PF1 to PF12, Shift with them PF13 to PF24, and Ctrl with F1 to F3 sends
        // PA1 to PA3.
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), 
        new KeyAction(Key.PF1)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), 
        new KeyAction(Key.PF2)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), 
        new KeyAction(Key.PF3)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), 
        new KeyAction(Key.PF4)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), 
        new KeyAction(Key.PF5)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), 
        new KeyAction(Key.PF6)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), 
        new KeyAction(Key.PF7)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), 
        new KeyAction(Key.PF8)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), 
        new KeyAction(Key.PF9)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), 
        new KeyAction(Key.PF10)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), 
        new KeyAction(Key.PF11)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), 
        new KeyAction(Key.PF12)); 
                                   
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.SHIFT_DOWN_MASK), 
        new KeyAction(Key.PF13)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, KeyEvent.SHIFT_DOWN_MASK), 
        new KeyAction(Key.PF14)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_DOWN_MASK), 
        new KeyAction(Key.PF15)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.SHIFT_DOWN_MASK), 
        new KeyAction(Key.PF16)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, KeyEvent.SHIFT_DOWN_MASK), 
        new KeyAction(Key.PF17)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.SHIFT_DOWN_MASK), 
        new KeyAction(Key.PF18)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, KeyEvent.SHIFT_DOWN_MASK), 
        new KeyAction(Key.PF19)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, KeyEvent.SHIFT_DOWN_MASK), 
        new KeyAction(Key.PF20)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, KeyEvent.SHIFT_DOWN_MASK), 
        new KeyAction(Key.PF21)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK), 
        new KeyAction(Key.PF22)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, KeyEvent.SHIFT_DOWN_MASK), 
        new KeyAction(Key.PF23)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, KeyEvent.SHIFT_DOWN_MASK), 
        new KeyAction(Key.PF24)); 

        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.CTRL_DOWN_MASK), 
        new KeyAction(Key.PA1)); 
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, KeyEvent.CTRL_DOWN_MASK), 
        new KeyAction(Key.PA2));    
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.CTRL_DOWN_MASK), 
        new KeyAction(Key.PA3)); 
                   
        // Strokes built from a Character are KEY_TYPED strokes, so these match in keyTyped, whose
        // keymap check lets their control characters through.
        keyMap.put(KeyStroke.getKeyStroke(new Character('\003'), KeyEvent.CTRL_DOWN_MASK), 
        new KeyAction(Key.CLEAR)); 
        keyMap.put(KeyStroke.getKeyStroke(new Character('\001'), KeyEvent.CTRL_DOWN_MASK), 
        new KeyAction(Key.ATTN)); 
        keyMap.put(KeyStroke.getKeyStroke(new Character('\021'), KeyEvent.CTRL_DOWN_MASK),
        new KeyAction(Key.SYSREQ)); 
            
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), 
        new KeyAction(Key.NEWLINE, false)); 

        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
        new KeyAction(Key.HOME, KeyAction.BLINK_ACTION));
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0),
        new KeyAction(Key.INSERT, KeyAction.BLINK_ACTION));
        
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), 
        new KeyAction(Key.DELETE, KeyAction.BLINK_ACTION));
        
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), 
        new KeyAction(Key.UP_ARROW, KeyAction.BLINK_ACTION));
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), 
        new KeyAction(Key.DOWN_ARROW, KeyAction.BLINK_ACTION));
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), 
        new KeyAction(Key.LEFT_ARROW, KeyAction.BLINK_ACTION));
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
        new KeyAction(Key.RIGHT_ARROW, KeyAction.BLINK_ACTION));
        
        // The numbers 4 to 7 are the action codes handleKey maps to markUp, markDown, markLeft and
        // markRight.
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_MASK), 
        new KeyAction(4, "Mark Up"));
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_MASK), 
        new KeyAction(5, "Mark Down"));
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_MASK), 
        new KeyAction(6, "Mark Left"));
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_MASK),
        new KeyAction(7, "Mark Right"));
        
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), 
        new KeyAction(Key.BACKSPACE, KeyAction.BLINK_ACTION));
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), 
        new KeyAction(Key.TAB, KeyAction.BLINK_ACTION));
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), 
        new KeyAction(Key.BACK_TAB, KeyAction.BLINK_ACTION));

        keyMap.put(KeyStroke.getKeyStroke(new Character('\023'), KeyEvent.CTRL_DOWN_MASK), 
        new KeyAction(Key.CURSOR_SELECT, false));
        keyMap.put(KeyStroke.getKeyStroke(new Character('\006'), KeyEvent.CTRL_DOWN_MASK), 
        new KeyAction(Key.ERASE_EOF));
        keyMap.put(KeyStroke.getKeyStroke(new Character('\005'), KeyEvent.CTRL_DOWN_MASK), 
        new KeyAction(Key.ERASE_INPUT));
        keyMap.put(KeyStroke.getKeyStroke(new Character('\004'), KeyEvent.CTRL_DOWN_MASK), 
        new KeyAction(Key.DUPLICATE));

        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
        new KeyAction(Key.RESET));
        
        keyMap.put(KeyStroke.getKeyStroke(new Character('\013'), KeyEvent.CTRL_DOWN_MASK), 
        new KeyAction("\u001e", "Field Mark"));
        // Strokes parsed from a ctrl pressed string are KEY_PRESSED strokes and are handled in
        // keyPressed.
        keyMap.put(KeyStroke.getKeyStroke("ctrl pressed BACK_QUOTE"), 
        new KeyAction("\u00ac", "\u00ac"));
        keyMap.put(KeyStroke.getKeyStroke("ctrl pressed 4"), 
        new KeyAction("\u00a2", "\u00a2"));
        keyMap.put(KeyStroke.getKeyStroke("ctrl pressed SLASH"), 
        new KeyAction("\u00a6", "\u00a6"));

        //ctrl key mappings
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK), 
        new KeyAction(Key.TAB, KeyAction.BLINK_ACTION));
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK), 
        new KeyAction(Key.BACK_TAB, KeyAction.BLINK_ACTION));

        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK),
        new KeyAction(Key.REVERSE_NEWLINE, KeyAction.BLINK_ACTION));
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK),
        new KeyAction(Key.NEWLINE, KeyAction.BLINK_ACTION));
  
        keyMap.put(KeyStroke.getKeyStroke(new Character('\022'), KeyEvent.CTRL_DOWN_MASK), 
        new KeyAction(KeyAction.REFRESH_ACTION, "Refresh"));

        //custom keymap from the settings or the properties
        String keymapName = EmulatorSettings.getInstance(adapter).getOrDefault("talrorel.emulator.keymap", null);
        if (Util.isEmpty(keymapName)) {
            keymapName = adapter.getProps().get("talrorel.emulator.keymap", null);
        }
        if (":extra:".equalsIgnoreCase(keymapName)) {
            InputStream in = UserInterface.class.getResourceAsStream("extra.keymap");
            if (in == null) {
                in = UserInterface.class.getClassLoader().getResourceAsStream("extra.keymap");
            }
            KeymapParser.readKeymap(in, keyMap);
        } else {
        	KeymapParser.readKeymapFile(keymapName, keyMap);
        }
    }
    
    /**
     * Blanks the buffers, clears the cursor so the blink action stops drawing and the next refresh
     * has no old cell to redraw, and drops the image so the next paint starts all black.
     */
    void clearState() {
        resetBuffers();
        cursorBlinkOn = false;
        cursorLocation = null;
        offscreenImage = null;
        repaint();
    }

    /**
     * Stops the blink timer and drops the references to frame and adapter when the panel is
     * collected.
     */
    @Override
    protected void finalize() {
        adapter = null;
        frame = null;
        if (blinkTimer != null) blinkTimer.stop();
        blinkTimer = null;
    }
    
    /**
     * Clipboard content offering the same text as text/html, wrapped in a pre element, and as
     * text/plain, both as String. The String class always exists, so the ClassNotFoundException
     * path would only surface as ExceptionInInitializerError if the flavor strings could not be
     * resolved.
     */
    class TextTransferable implements Transferable {
        private DataFlavor[] flavors;
        private String text;
        
        TextTransferable(String text) {
            flavors = new DataFlavor[2];
            try {
                flavors[0] = new DataFlavor("text/html;class=java.lang.String");
                flavors[1] = new DataFlavor("text/plain;class=java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
            this.text = text;
        }
        
        /**
         * Returns the wrapped or plain text for the two offered flavors, matched with
         * DataFlavor.equals, and throws UnsupportedFlavorException for any other.
         */
        public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {
            if (flavors[0].equals(flavor)) {
                //wrap text as preformatted html
                return "<pre>" + text + "</pre>";
            } else if (flavors[1].equals(flavor)) {
                return text;
            }
            throw new UnsupportedFlavorException(flavor);
        }
        
        public DataFlavor[] getTransferDataFlavors() {
            return flavors;
        }
        
        /**
         * Checks the two offered flavors in order with DataFlavor.equals.
         */
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            for (int j = 0; j < flavors.length; j++) {
                if (flavors[j].equals(flavor)) {
                    return true;
                }
            }
            return false;
        }
    }
    
}
