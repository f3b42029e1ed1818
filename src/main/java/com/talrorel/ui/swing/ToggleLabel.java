/*
 * Status label that shows one of two texts depending on an on/off state, each text localised
 * through I18n and prefixed with a space, on a lowered bevel border. While the label is disabled,
 * every setter leaves both the state and the text unchanged.
 */
package com.talrorel.ui.swing;

import com.talrorel.ui.Option;
import com.talrorel.util.I18n;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.BevelBorder;

class ToggleLabel extends JLabel implements Option {
    public static final Font DEFAULT_FONT = new Font("Dialog", Font.BOLD, 12);

    private boolean state = false;
    private String onText = "";
    private String offText = "";

    /**
     * The one-argument form leaves offText empty and sets no text, so the label stays blank until
     * setState or showText runs.
     */
    ToggleLabel(String onText) {
        this.onText = " ".concat(I18n.getText(onText));
        setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        setForeground(Color.black);
        setFont(DEFAULT_FONT);
    }

    ToggleLabel(String onText, String offText) {
        this(onText);
        this.offText = " ".concat(I18n.getText(offText));
        setState(false);
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        if (isEnabled()) {
            this.state = state;
            setText(state ? onText : offText);
            repaint();
        }
    }

    /**
     * When on, shows the given text instead of onText; when off, shows offText as usual.
     */
    public void setStateWithText(boolean state, String text) {
        if (isEnabled()) {
            this.state = state;
            setText(state ? text : offText);
            repaint();
        }
    }

    public boolean isSelected() {
        return getState();
    }

    public void setSelected(boolean state) {
        setState(state);
    }

    public void setSelected(boolean state, String text) {
        setStateWithText(state, text);
    }

    /**
     * Changes only the text, leaving the state as it was.
     */
    public void showText(String text) {
        if (isEnabled()) {
            setText(text);
            repaint();
        }
    }
}
