/*
 * JLabel used as an Indicator that repaints itself after every text change.
 */
package com.talrorel.ui.swing;

import com.talrorel.ui.Indicator;

import javax.swing.JLabel;

class RepaintingLabel extends JLabel implements Indicator {

    RepaintingLabel(String text) {
        super(text);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        repaint();
    }
}
