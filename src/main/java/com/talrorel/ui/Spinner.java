package com.talrorel.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Allows spinner style entry.
 */
public final class Spinner extends JPanel implements MouseListener {

	private static final long serialVersionUID = -702371675213916004L;

	/**
	 * The value the arrows step from; each click first takes it from the text field, so text typed
	 * by hand is stepped from too.
	 */
	private int value;

	private int low;

	private int high;

	private JTextField textField;

	private JPanel buttonPanel;

	private ArrowPanel upButton;

	private ArrowPanel downButton;

	/**
	 * Construction spinner component
	 * 
	 * @param value Initial value
	 * @param low Lowest value
	 * @param high Highest value
	 */
	public Spinner(int value, int low, int high) {
		super(new BorderLayout());
		this.value = value;
		this.low = low;
		this.high = high;
		// The initial value is not clamped to the range from low to high.
		textField = new JTextField(Integer.toString(value));
		textField.setHorizontalAlignment(JTextField.RIGHT);
		this.add(textField, BorderLayout.CENTER);
		buttonPanel = new JPanel(new GridLayout(2, 1, 0, 0));
		upButton = new ArrowPanel(ArrowPanel.UP);
		upButton.addMouseListener(this);
		downButton = new ArrowPanel(ArrowPanel.DOWN);
		downButton.addMouseListener(this);
		buttonPanel.add(upButton);
		buttonPanel.add(downButton);
		this.add(buttonPanel, BorderLayout.EAST);
	}

	/**
	 * Set as enabled
	 */
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		textField.setEnabled(isEnabled);
		upButton.setEnabled(isEnabled);
		downButton.setEnabled(isEnabled);
	}

	/**
	 * Set the font.
	 * 
	 * @param font Font used for text
	 */
	public void setFont(Font font) {
		// A null check is needed because the JPanel constructor can call setFont before textField
		// is assigned.
		if (textField != null) {
			textField.setFont(font);
		}
	}

	/**
	 * Add a KeyListener to the spinner.
	 * 
	 * @param listener Key listener
	 */
	public void addKeyListener(KeyListener listener) {
		textField.addKeyListener(listener);
	}

	/**
	 * Get value
	 * 
	 * @return Value
	 */
	public int getValue() {
		try {
			// Text that is not a number yields 0, even when 0 lies outside the range.
			return Integer.parseInt(textField.getText());
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Set value.
	 * 
	 * @param value New value
	 */
	public void setValue(int value) {
		// The field is kept in step with the text so that the arrows step from the new value; no
		// property change event is fired.
		this.value = value;
		textField.setText(String.valueOf(value));
	}

	/**
	 * Click occurred in panel.
	 */
	public void mouseClicked(MouseEvent e) {
		if (!isEnabled()) {
			return;
		}
		value = getValue();
		if (e.getSource() == upButton) {
			// Each click steps by 1 and stops at high. The old value passed to the listener is
			// computed as value - 1, e.g. 4 to 5 reports 4 to 5.
			if (value < high) {
				value++;
				textField.setText(String.valueOf(value));
				firePropertyChange("value", value - 1, value);
			}
		}
		else if (e.getSource() == downButton) {
			// Each click steps down by 1 and stops at low, never going below it.
			if (value > low) {
				value--;
				textField.setText(String.valueOf(value));
				firePropertyChange("value", value + 1, value);
			}
		}
	}

	/**
	 * Mouse entered panel. Does nothing.
	 */
	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * Mouse exited panel. Does nothing.
	 */
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Mouse pressed in panel.
	 */
	public void mousePressed(MouseEvent e) {
		if (!isEnabled()) {
			return;
		}
		if (e.getSource() == upButton) {
			// The lowered border shows the button as pressed; mouseReleased removes it again.
			upButton.setBorder(BorderFactory.createLoweredBevelBorder());
		}
		else if (e.getSource() == downButton) {
			downButton.setBorder(BorderFactory.createLoweredBevelBorder());
		}
	}

	/**
	 * Mouse released in panel.
	 */
	public void mouseReleased(MouseEvent e) {
		// While the spinner is disabled, a release leaves any lowered border in place, so a press
		// followed by disabling keeps the button looking pressed.
		if (!isEnabled()) {
			return;
		}
		if (e.getSource() == upButton) {
			upButton.setBorder(null);
		}
		else if (e.getSource() == downButton) {
			downButton.setBorder(null);
		}
	}
}
