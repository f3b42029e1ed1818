/*
 * Shows a host terminal screen in a Swing panel by keeping a row-major character grid, per-cell
 * feature codes and blink flags, and drawing only the changed cells into an off-screen image that
 * paintComponent copies to the screen. connect starts an update timer that polls the session and
 * asks the frame to update, and update(boolean) does the redrawing under a mutex it shares with
 * the blink timer. The blink timer flips the cursor underscore and blinking cells every 500 ms.
 * Mouse press and drag build a linear selection that copy puts on the system clipboard, and paste
 * writes clipboard text to the session. paintComponent creates the off-screen graphics, so it must
 * run before update or the blink action can draw.
 */
package com.talrorel.ui;

import com.talrorel.AbstractSession;
import com.talrorel.Location;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.LinkedHashMap;
import com.talrorel.util.Loggable;
import com.talrorel.util.Logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

/**
 * Abstract terminal panel that listens to its own key and mouse events; subclasses supply per-cell
 * features, the key map, key handling and right-click handling.
 */
public abstract class AbstractPanel extends JPanel implements KeyListener,
        MouseListener, MouseMotionListener {
    /**
     * Palette indexed by the color values FeatureHelper reads from a feature; the foreground rules
     * below use COLOR_GREEN, COLOR_CYAN, COLOR_LIGHT_GRAY and COLOR_BOLD.
     */
    private static final Color[] COLORS;
    static {
        // Sixteen entries; indexes 7 and 15 are both white.
        COLORS = new Color[16];
        COLORS[0] = Color.black;
        COLORS[1] = Color.red;
        COLORS[2] = Color.green;
        COLORS[3] = Color.yellow;
        COLORS[4] = Color.blue;
        COLORS[5] = Color.magenta;
        COLORS[6] = Color.cyan;
        COLORS[7] = Color.white;
        COLORS[8] = new Color(64, 224, 208);
        COLORS[9] = Color.pink;
        COLORS[10] = Color.orange;
        COLORS[11] = Color.lightGray;
        COLORS[12] = Color.darkGray;
        COLORS[13] = new Color(0, 0, 160);
        COLORS[14] = new Color(0, 255, 127);
        COLORS[15] = Color.white;
    }

    /**
     * Default grid of 24 rows by 80 columns, used until connect or changeSize reads the session's
     * own size.
     */
    private static final int MAX_ROW = 24;
    private static final int MAX_COLUMN = 80;
    /**
     * Fill colour for cells inside the mouse selection.
     */
    private static final Color MARK_COLOR = new Color(160, 160, 160);
    /**
     * Print margin, in the units of the Graphics passed to printScreen.
     */
    private static final int MARGIN = 18;

    protected static final Font CONTROL_FONT = new Font("Dialog", Font.BOLD, 12);
    protected static final Font TEXT_FONT = new Font("Dialog", Font.PLAIN, 12);

    /**
     * Guards the screen arrays and drawing shared by update and the blink action.
     */
    private final Object myMutex = new Object();
    /**
     * Row-major text grid: row 2, column 5 of an 80-column screen is index 2 * 80 + 5 = 165.
     */
    private char[] myScreen;
    /**
     * Feature code per cell, parallel to myScreen and compared in update to find changed cells.
     */
    private short[] myFeatures;
    /**
     * Blink flag per cell, refreshed from the feature in update and read by the blink action.
     */
    private boolean[] myIsBlinks;
    Font myDefaultFont;
    private Timer myBlinkTimer;
    private int myMaxRow = MAX_ROW;
    private int myMaxColumn = MAX_COLUMN;
    /**
     * Drawing context of myImage; it is replaced whenever paintComponent rebuilds the image.
     */
    private Graphics myGraphics;
    private Image myImage;
    private AbstractSwing myFrame;
    /**
     * Cell metrics taken from the current font: width of 'W', line height and descent.
     */
    private int myDescent;
    private int myWidth;
    private int myHeight;
    private Timer myUpdateTimer;
    /**
     * Last cursor position drawn; null before connect and after disconnect, which makes the blink
     * action do nothing.
     */
    private Location myCursor;
    /**
     * Selection anchor set on mouse press; begin and end form an inclusive range that is empty
     * when end is below begin.
     */
    private int mySelectionStart;
    private int mySelectionBegin;
    private int mySelectionEnd;
    /**
     * Blink phase: true draws the cursor underscore and blinking text, false erases them.
     */
    private boolean myIsBlink;

    protected AbstractPanel(AbstractSwing frame) {
        myFrame = frame;

        // Null layout, since the panel paints everything itself and holds no child components.
        setLayout(null);
        // Starts with an empty selection so the mark loop in update draws nothing.
        resetSelection();

        setBackground(Color.black);
        setForeground(Color.white);
        setDoubleBuffered(true);

        // Allocates the 24 by 80 arrays before anything can draw or read them.
        clearScreen();

        // The config file's first line is a font size; any failure, such as a missing file, an
        // empty file or a non-number, leaves 0 and keeps the 14-point default.
        float fontSize = 0;
        if (myFrame.isInteractive()) {
            try {
                String file = System.getProperty("user.home") + File.separator
                        + ".talrorel.emulator.cfg";
                try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                    fontSize = Float.parseFloat(in.readLine());
                }
            } catch (Exception e) {
                // ignore, keep the default font size
            }
        }
        myDefaultFont = new Font("Monospaced", Font.PLAIN, 14);
        // Only a positive size replaces the default, so a configured 0 or negative value is
        // ignored.
        if (fontSize > 0) {
            myDefaultFont = myDefaultFont.deriveFont(fontSize);
        }
        FontMetrics metrics = getFontMetrics(myDefaultFont);
        // 'W' is measured as the cell width; with a monospaced font every glyph has that width.
        myWidth = metrics.charWidth('W');
        myHeight = metrics.getHeight();
        myDescent = metrics.getDescent();

        // make panel big enough so scroll pane shows.
        setPreferredSize(new Dimension(myWidth * (myMaxColumn + 2), myHeight
                * (myMaxRow + 1)));
        // The panel is its own listener, so the handlers below receive its events directly.
        addKeyListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);

        // Starts in the visible phase so the first tick draws the underscore in white.
        myIsBlink = true;
        Action blinkAction = new AbstractAction() {
            private static final long serialVersionUID = -4160408366777106827L;

            public void actionPerformed(ActionEvent event) {
                // Nothing to draw while disconnected or before the first cursor read.
                if (!myFrame.isConnected() || myCursor == null) {
                    return;
                }

                // Draws into the off-screen image; the repaint at the end copies it to the screen.
                Graphics g = myGraphics;

                synchronized (myMutex) {
                    int row = myCursor.getRow();
                    int column = myCursor.getColumn();
                    // Row-major cell index, matching the layout of myScreen and myFeatures.
                    int pos = row * myMaxColumn + column;

                    // Visible phase draws a white underscore; the other phase draws it in the
                    // cell's background colour, erasing it.
                    g.setColor(myIsBlink ? Color.white
                            : getBackground(myFeatures[pos]));
                    g.drawString("_", (column + 1) * myWidth,
                            (row + 1) * myHeight);
                }

                // Each blinking cell is drawn in its foreground on one phase and its background on
                // the other, so it appears and disappears.
                for (int i = 0; i < myIsBlinks.length; i++) {
                    if (myIsBlinks[i]) {
                        g.setColor(myIsBlink ? getForeground(myFeatures[i])
                                : getBackground(myFeatures[i]));
                        // Cell i sits at x = (column + 1) * width and baseline (row + 1) * height;
                        // for i = 165 with 80 columns that is x = 6 * width, y = 3 * height, with
                        // one cell of left margin.
                        g.drawString(String.valueOf(myScreen[i]),
                                (i % myMaxColumn + 1) * myWidth, (i
                                        / myMaxColumn + 1)
                                        * myHeight);
                    }
                }

                // Toggled after drawing so the next tick draws the opposite phase.
                myIsBlink = !myIsBlink;
                repaint();
            }
        };
        // A Swing timer fires on the event dispatch thread, the same thread that runs the mouse
        // handlers.
        myBlinkTimer = new Timer(500, blinkAction);
        myBlinkTimer.start();
    }

    /**
     * Wraps the panel in a scroll pane 3 pixels larger than the panel, and recomputes the font
     * from the frame's size whenever the pane is resized.
     */
    JScrollPane createPane() {
        JScrollPane pane = new JScrollPane(this);
        Dimension size = getPreferredSize();
        pane.setPreferredSize(new Dimension(size.width + 3, size.height + 3));
        pane.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                changeSize(myFrame.getSize());
            }
        });

        return pane;
    }

    /**
     * Scales the font so the columns fill the frame width less 32 pixels: a 672-pixel frame gives
     * 640 / 80 * 1.6 = 12.8 points. It then rebuilds the grid and image and, if interactive and
     * connected, asks the frame to update, ignoring its errors.
     */
    void changeSize(Dimension d) {
        double wd = d.width - 32;
        myDefaultFont = myDefaultFont.deriveFont((float) (wd / myMaxColumn * 1.6));

        FontMetrics metrics = getFontMetrics(myDefaultFont);
        myWidth = metrics.charWidth('W');
        myHeight = metrics.getHeight();
        myDescent = metrics.getDescent();

        changeSize();

        if (myFrame.isInteractive()) {
            try {
                if (myFrame.isConnected()) {
                    myFrame.update();
                }
            } catch (TalrorelException e) {
                // ignore error
            }

            repaint();
        }
    }

    /**
     * Takes the grid size from the session only when connected, otherwise keeps the current size,
     * then resizes the panel and discards the grid and image.
     */
    void changeSize() {
        if (myFrame.isConnected()) {
            myMaxRow = getSession().getHeight();
            myMaxColumn = getSession().getWidth();
        }

        setPreferredSize(new Dimension(myWidth * (myMaxColumn + 2), myHeight
                * (myMaxRow + 1)));
        revalidate();

        // Fresh arrays are sized from the row and column counts just read, so indexes computed
        // later stay in range.
        clearScreen();
        myImage = null;
        // Passing null only rebuilds the image and its graphics at the new size, without painting
        // to the screen.
        paintComponent(null);
        repaint();
    }

    /**
     * Reallocates the grid for the current size, filled with spaces, feature 0 and no blinking.
     */
    void clearScreen() {
        myScreen = new char[myMaxRow * myMaxColumn];
        Arrays.fill(myScreen, ' ');
        myFeatures = new short[myScreen.length];
        myIsBlinks = new boolean[myScreen.length];
    }

    /**
     * Sets the blink phase; the blink action and the cursor drawing in update read it.
     */
    protected void setBlink(boolean isBlink) {
    	this.myIsBlink = isBlink;
    }
    
    protected AbstractSession getSession() {
        return myFrame.getSession();
    }

    protected AbstractSwing getFrame() {
        return myFrame;
    }

    /**
     * Feature code of one cell; -1 is handled specially by the colour, underline and blink
     * helpers.
     */
    protected abstract short getFeature(int row, int column)
            throws TalrorelException;

    private Color getBackground(short feature) {
        Color color;

        // Features -1 and FEATURE skip FeatureHelper and always use a black background. Reverse
        // video swaps in the foreground index.
        if (feature == -1 || feature == FeatureHelper.FEATURE) {
            color = COLORS[FeatureHelper.COLOR_BLACK];
        } else if (FeatureHelper.isReverse(feature)) {
            color = COLORS[FeatureHelper.getForeground(feature)];
        } else {
            color = COLORS[FeatureHelper.getBackground(feature)];
        }

        return color;
    }

    private Color getForeground(short feature) {
        Color color;

        // Features -1 and FEATURE always draw green. Otherwise a default (green) foreground is
        // replaced: protected+bold uses COLOR_LIGHT_GRAY, protected uses COLOR_CYAN, bold uses
        // COLOR_BOLD, and everything else uses COLOR_GREEN. A colour the host chose is kept.
        if (feature == -1 || feature == FeatureHelper.FEATURE) {
            color = COLORS[FeatureHelper.COLOR_GREEN];
        } else {
            // a default foreground depends on the protected and bold attributes
            short foreground = FeatureHelper.getForeground(feature);
            boolean isDefault = foreground == FeatureHelper.COLOR_GREEN
                    || foreground == FeatureHelper.COLOR_DEFAULT;
            if (isDefault && FeatureHelper.isProtected(feature)) {
                if (FeatureHelper.isBold(feature)) {
                    feature = FeatureHelper.setForeground(feature, FeatureHelper.COLOR_LIGHT_GRAY);
                } else {
                    feature = FeatureHelper.setForeground(feature, FeatureHelper.COLOR_CYAN);
                }
            } else if (isDefault) {
                if (FeatureHelper.isBold(feature)) {
                    feature = FeatureHelper.setForeground(feature, FeatureHelper.COLOR_BOLD);
                } else {
                    feature = FeatureHelper.setForeground(feature, FeatureHelper.COLOR_GREEN);
                }
            }

            if (FeatureHelper.isReverse(feature)) {
                color = COLORS[FeatureHelper.getBackground(feature)];
            } else {
                color = COLORS[FeatureHelper.getForeground(feature)];
            }
        }

        return color;
    }

    /**
     * Feature -1 never underlines.
     */
    private boolean isUnderline(short feature) {
        if (feature == -1) {
            return false;
        }

        return FeatureHelper.isUnderline(feature);
    }

    /**
     * Feature -1 never blinks.
     */
    private boolean isBlink(short feature) {
        if (feature == -1) {
            return false;
        }

        return FeatureHelper.isBlink(feature);
    }

    /**
     * Reads the cursor, resizes the grid if the session's size differs, and starts the update
     * timer with the frame's speed as its delay in milliseconds.
     */
    public void connect() throws TalrorelException {
        myCursor = getSession().readCursorLocation();
        if (myMaxColumn != getSession().getWidth()
                || myMaxRow != getSession().getHeight()) {
            changeSize();
        }

        Action updateScreenAction = new AbstractAction() {
            private static final long serialVersionUID = -4756195588813535661L;

            public void actionPerformed(ActionEvent event) {
                try {
                    if (!myFrame.isConnected() || myFrame.isPaused()) {
                        return;
                    }

                    // Redraws when a change arrives within 100 ms, or when the frame's lock flag
                    // equals the session's immediate unlock result.
                    if (getSession().waitForChange(100)
                            || myFrame.isLocked() == getSession()
                                    .waitForUnlock(0)) {
                        myFrame.endTime();
                        myFrame.update();
                    }

                } catch (TalrorelException e) {
                    // Error code 3 stops polling silently; any other code goes through
                    // processException.
                    if (e.getError() == 3) {
                        stopUpdates();
                    } else {
                        processException(e);
                    }
                }
            }
        };

        // Created under the frame's session mutex, the same lock stopUpdates takes, so starting
        // and stopping the timer do not interleave.
        synchronized (myFrame.SESSION_MUTEX) {
            myUpdateTimer = new Timer(myFrame.getSpeed(), updateScreenAction);
            myUpdateTimer.start();
        }
    }

    /**
     * Handles a session error by its code: 1 warns and disconnects; 2 logs, notifies, disconnects
     * and ends the JVM with status 0; 9 and 10 beep and log but stay connected; 15 reports the
     * disconnect; any other code warns and logs.
     */
    protected void processException(TalrorelException e) {
        Loggable logger = myFrame.getSession().getLoggable();

        switch (e.getError()) {
        case 1:
            myFrame.notify(2, "Warning", e.getMessage());
            myFrame.disconnect();
            AbstractSwing.printExceptions(e);
            break;
        case 2:
            logger.error(e.getMessage());
            myFrame.notify(0, "Error", e.getMessage());
            myFrame.disconnect();
            AbstractSwing.printExceptions(e);
            System.exit(0);
            break;
        case 9:
        case 10:
            myFrame.beep(1);
            logger.error(e.getMessage());
            AbstractSwing.printExceptions(e);
            break;
        case 15:
            AbstractSession session = myFrame.getSession();
            logger.warn("Disconnected");
            // If the session name is the OS user name, the talrorel.host property is shown instead.
            // If the product name matches myProductName, the generic "Host" is shown.
            String host = session.getName();
            if (host.equalsIgnoreCase(System.getProperty("user.name"))) {
                try {
                    // If the property lookup fails, the session name is kept as the host text.
                    host = session.getProperties().get("talrorel.host");
                } catch (TalrorelException e1) {
                    // ignore
                }
            } else if (myFrame.getProductName()
                    .equals(myFrame.myProductName)) {
                host = "Host";
            }
            myFrame.notify(0, "Disconnected", host
                    + " has disconnected.");
            myFrame.disconnect();
            break;
        default:
            myFrame.notify(2, "Warning", e.getMessage());
            logger.error(e.getMessage());
            AbstractSwing.printExceptions(e);
        }
    }

    /**
     * Redraws cells whose text or feature changed, then the selection mark, then the cursor, all
     * under myMutex so the blink action never sees a grid that is only half updated.
     */
    void update(boolean isResetSelection) throws TalrorelException {
        synchronized (myMutex) {
            grabFocus();

            AbstractSession session = getSession();

            // Resizing clears the grid, so after a size change every cell is compared against
            // blanks.
            if (myMaxColumn != session.getWidth()
                    || myMaxRow != session.getHeight()) {
                changeSize();
            }

            char[] screen = session.readScreenText();

            Graphics g = myGraphics;

            for (int i = 0; i < myMaxRow; i++) {
                for (int j = 0; j < myMaxColumn; j++) {
                    int pos = i * myMaxColumn + j;
                    char oldChar = myScreen[pos];
                    char newChar = screen[pos];
                    short oldFeature = myFeatures[pos];
                    short newFeature = getFeature(i, j);

                    if (oldChar != newChar || oldFeature != newFeature) {
                        // erase the old
                        if (oldChar != ' ') {
                            g.setColor(getBackground(oldFeature));
                            g.drawString(String.valueOf(oldChar), (j + 1)
                                    * myWidth, (i + 1) * myHeight);
                        }

                        // need to erase the old region.
                        g.setColor(getBackground(newFeature));
                        // The fill runs from i * height + descent to (i + 1) * height + descent,
                        // covering the glyph above its baseline and its descender below.
                        g.fillRect((j + 1) * myWidth, i * myHeight + myDescent,
                                myWidth, myHeight);

                        // draw new
                        g.setColor(getForeground(newFeature));
                        g.drawString(String.valueOf(newChar), (j + 1) * myWidth,
                                (i + 1) * myHeight);

                        // draw underline if necessary
                        if (isUnderline(newFeature)) {
                            // One-pixel underline on the baseline.
                            g.fillRect((j + 1) * myWidth, (i + 1) * myHeight,
                                    myWidth, 1);
                        }
                    }
                    // Features and blink flags are stored for every cell, not only the changed
                    // ones, so the blink action always reads current values.
                    myFeatures[pos] = newFeature;
                    myIsBlinks[pos] = isBlink(newFeature);
                }
            }

            // The session's array becomes the grid compared against on the next update.
            myScreen = screen;

            // draw mark
            for (int i = mySelectionBegin; i <= mySelectionEnd; i++) {
                int row = i / myMaxColumn;
                int column = i % myMaxColumn;

                g.setColor(isResetSelection ? getBackground(myFeatures[i])
                        : MARK_COLOR);
                g.fillRect((column + 1) * myWidth, row * myHeight + myDescent,
                        myWidth, myHeight);
                g.setColor(getForeground(myFeatures[i]));
                g.drawString(String.valueOf(myScreen[i]), (column + 1) * myWidth,
                        (row + 1) * myHeight);

                if (isUnderline(myFeatures[i])) {
                    g.fillRect((column + 1) * myWidth, (row + 1) * myHeight,
                            myWidth, 1);
                }
            }

            Location cursor = session.readCursorLocation();

            // When the cursor moves, the old cell is restored from the grid before the new cursor
            // is drawn.
            if (!cursor.equals(myCursor)) {
                if (myCursor != null) {
                    int row = myCursor.getRow();
                    int column = myCursor.getColumn();
                    int pos = row * myMaxColumn + column;
                    g.setColor(getBackground(myFeatures[pos]));
                    g.fillRect((column + 1) * myWidth, row * myHeight
                            + myDescent, myWidth, myHeight);
                    g.setColor(getForeground(myFeatures[pos]));
                    g.drawString(String.valueOf(myScreen[pos]), (column + 1)
                            * myWidth, (row + 1) * myHeight);
                }

                int row = cursor.getRow();
                int column = cursor.getColumn();
                int pos = row * myMaxColumn + column;
                myFrame.setCursor(row, column);

                // Visible phase shows a white underscore; the other phase shows the cell's
                // character.
                g.setColor(myIsBlink ? Color.white
                        : getForeground(myFeatures[pos]));
                g.drawString(myIsBlink ? "_" : String.valueOf(myScreen[pos]),
                        (column + 1) * myWidth, (row + 1) * myHeight);
            }

            myCursor = cursor;

            // Sounds the frame's beep as many times as the session reports alarms.
            myFrame.beep(session.readAlarmCount());
            repaint();
        }
    }

    /**
     * At debug level, logs the screen one row per line, starting with a line break.
     */
    protected void logScreen() {
        Loggable logger = getSession().getLoggable();

        if (logger.isDebugEnabled()) {
            try {
                StringBuffer s = new StringBuffer(myMaxRow * myMaxColumn);
                s.append(Logger.NL);
                String[] screen = getSession().readScreen();
                for (int i = 0; i < screen.length; i++) {
                    s.append(screen[i]).append(Logger.NL);
                }
                logger.debug(s.toString());
            } catch (TalrorelException e) {
                AbstractSwing.printExceptions(e);
            }
        }
    }

    protected abstract LinkedHashMap getKeyMap();

    protected abstract void processKey(KeyEvent event);

    protected abstract void processRightClick(int row, int column);

    /**
     * Ignored unless interactive, connected and not paused; Alt combinations are left unconsumed
     * so other handlers can still act on them.
     */
    public void keyPressed(KeyEvent event) {
        if (!myFrame.isInteractive() || !myFrame.isConnected()
                || myFrame.isPaused()) {
            return;
        }

        processKey(event);

        if ((event.getModifiers() & KeyEvent.ALT_MASK) == 0) {
            event.consume();
        }
    }

    public void keyReleased(KeyEvent event) {
    }

    public void keyTyped(KeyEvent event) {
    }

    /**
     * Maps pixels to cells by undoing the drawing offsets: with width 8, height 17 and descent 4,
     * a press at (50, 40) gives row (40 - 4) / 17 = 2 and column 50 / 8 - 1 = 5.
     */
    public void mousePressed(MouseEvent event) {
        if (!myFrame.isInteractive() || !myFrame.isConnected()) {
            return;
        }

        int row = (event.getY() - myDescent) / myHeight;
        int column = event.getX() / myWidth - 1;
        // Presses outside the session grid, including the left margin column where column becomes
        // -1, are ignored.
        if (row < 0 || row >= getSession().getHeight() || column < 0
                || column >= getSession().getWidth()) {
            return;
        }

        // A popup trigger logs the cell as an entryField line at info level and hands it to the
        // subclass.
        if (event.isPopupTrigger()) {
            myFrame.getSession()
                    .getLoggable()
                    .info("<entryField><row>" + row + "</row>" + "<col>"
                            + column + "</col></entryField>");
            processRightClick(row, column);
        } else {
            try {
                // First clears any old marks, then anchors a new selection; with end 0 the range
                // stays empty unless the press is at index 0, where it covers that single cell.
                update(true);
            } catch (TalrorelException e) {
                // ignore
            }
            mySelectionStart = mySelectionBegin = row * myMaxColumn + column;
            mySelectionEnd = 0;
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Also checks the popup trigger on release, because platforms differ on whether press or
     * release raises it.
     */
    public void mouseReleased(MouseEvent event) {
        if (!myFrame.isInteractive() || !myFrame.isConnected()) {
            return;
        }

        int row = (event.getY() - myDescent) / myHeight;
        int column = event.getX() / myWidth - 1;
        if (row < 0 || row >= getSession().getHeight() || column < 0
                || column >= getSession().getWidth()) {
            return;
        }

        if (event.isPopupTrigger()) {
            processRightClick(row, column);
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Dragging clears old marks, orders the anchor and current cell into begin and end, then marks
     * that range grey.
     */
    public void mouseDragged(MouseEvent event) {
        if (!myFrame.isInteractive() || !myFrame.isConnected()) {
            return;
        }

        int row = (event.getY() - myDescent) / myHeight;
        int column = event.getX() / myWidth - 1;
        if (row < 0 || row >= getSession().getHeight() || column < 0
                || column >= getSession().getWidth()) {
            return;
        }

        try {
            update(true);
        } catch (TalrorelException e) {
            // ignore
        }

        int pos = row * myMaxColumn + column;

        // Anchor 165 dragged to 100 gives begin 100 and end 165; dragged to 200 gives begin 165
        // and end 200.
        if (pos > mySelectionStart) {
            mySelectionBegin = mySelectionStart;
            mySelectionEnd = pos;
        } else {
            mySelectionBegin = pos;
            mySelectionEnd = mySelectionStart;
        }

        try {
            update(false);
        } catch (TalrorelException e) {
            // ignore
        }
    }

    /**
     * Inclusive row-major slice of the grid, so a range crossing rows joins them with no line
     * breaks: 160 to 165 yields 6 characters.
     */
    private String getSelection() {
        if (mySelectionEnd >= mySelectionBegin) {
            return new String(myScreen, mySelectionBegin, mySelectionEnd
                    - mySelectionBegin + 1);
        } else {
            return null;
        }
    }

    /**
     * Places the selection on the system clipboard with the frame as owner, then clears the
     * selection whether or not anything was copied.
     */
    public void copy() {
        String selection = getSelection();

        if (selection != null) {
            Clipboard clipboard = Toolkit.getDefaultToolkit()
                    .getSystemClipboard();
            clipboard.setContents(new StringSelection(selection), myFrame);

            try {
                myFrame.update(true);
            } catch (TalrorelException e) {
                // ignore
            }
        }

        resetSelection();
    }

    /**
     * Writes clipboard text to the session in one call when it offers a string flavour; any
     * failure is ignored.
     */
    public void paste() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents = clipboard.getContents(null);
        boolean hasTransferableText = (contents != null)
                && contents.isDataFlavorSupported(DataFlavor.stringFlavor);

        if (hasTransferableText) {
            try {
                getSession().writeString(
                        (String) contents.getTransferData(DataFlavor.stringFlavor));
                myFrame.update();
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * End -1 below begin 0 marks an empty selection for getSelection and the mark loop.
     */
    protected void resetSelection() {
        mySelectionBegin = 0;
        mySelectionEnd = -1;
    }

    /**
     * Prints the text only, in black and without features; it shrinks the caller's Dimension in
     * place, first by MARGIN for the clip and then by twice MARGIN more for the usable area, so a
     * width of 612 clips at 594 and lays out in 558.
     */
    void printScreen(Graphics g, Dimension d) {
        int width = 0;
        int height = 0;

        d.setSize(d.width - MARGIN, d.height - MARGIN);
        g.setClip(MARGIN, MARGIN, d.width, d.height);

        d.setSize(d.width - 2 * MARGIN, d.height - 2 * MARGIN);

        // shrink the font until a full row fits the page width
        int size = 12;
        while (true) {
            g.setFont(new Font("Monospaced", Font.PLAIN, size));

            FontMetrics metrics = g.getFontMetrics();
            width = metrics.charWidth('W');
            height = metrics.getHeight();

            if (width * myMaxColumn <= d.width) {
                break;
            }

            size--;
        }

        g.setColor(Color.black);

        // One drawChars call per row, at baseline row * height + 2 * MARGIN.
        for (int i = 0; i < myScreen.length; i += myMaxColumn) {
            g.drawChars(myScreen, i, myMaxColumn, width + MARGIN, (i
                    / myMaxColumn * height)
                    + 2 * MARGIN);
        }
    }

    // added to avoid moving focus when tab is pressed.
    public boolean isManagingFocus() {
        return true;
    }

    /**
     * Builds the off-screen image lazily at (columns + 1) by (rows + 1) cells, disposing the
     * previous graphics and filling black, then copies the image to the screen when given a
     * Graphics.
     */
    public void paintComponent(Graphics g) {
        if (myImage == null) {
            int imageWidth = myWidth * (myMaxColumn + 1);
            int imageHeight = myHeight * (myMaxRow + 1);

            myImage = createImage(imageWidth, imageHeight);

            if (myGraphics != null) {
                myGraphics.dispose();
            }

            myGraphics = myImage.getGraphics();
            myGraphics.setFont(myDefaultFont);
            myGraphics.setPaintMode();
            myGraphics.setColor(Color.black);
            myGraphics.fillRect(0, 0, imageWidth, imageHeight);
        }

        if (g != null) {
            super.paintComponent(g);
            if (myImage != null) {
                g.drawImage(myImage, 0, 0, this);
            }
        }
    }

    /**
     * Safe to call repeatedly; a null timer means updates have already stopped.
     */
    void stopUpdates() {
        synchronized (myFrame.SESSION_MUTEX) {
            if (myUpdateTimer != null) {
                myUpdateTimer.stop();
                myUpdateTimer = null;
            }
        }
    }

    /**
     * Resets the grid, hides the blink phase, drops the cursor so the blink action does nothing,
     * stops polling, and drops the image so the next paint starts from black.
     */
    void disconnect() {
        clearScreen();
        myIsBlink = false;
        myCursor = null;
        stopUpdates();
        myImage = null;
        repaint();
    }

    /**
     * Stops only the blink timer; the update timer is stopped by disconnect or stopUpdates.
     */
    void close() {
        myIsBlink = false;
        myBlinkTimer.stop();
    }

    /**
     * Stops whichever timers exist when the panel is finalized.
     */
    protected void finalize() {
        myFrame = null;
        if (myBlinkTimer != null) {
            myBlinkTimer.stop();
        }
        if (myUpdateTimer != null) {
            myUpdateTimer.stop();
        }
    }
}
