package com.talrorel.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Arrow button of a spinner.
 */
public final class ArrowPanel extends JPanel {

	private static final long serialVersionUID = 4031595410367325981L;

	/**
	 * Up arrow
	 */
	public static final int UP = 0;

	/**
	 * Down arrow
	 */
	public static final int DOWN = 1;

	/**
	 * Direction, UP or DOWN
	 */
	private int direction;

	/**
	 * Construct arrow panel.
	 * 
	 * @param direction UP (0) or DOWN (1)
	 */
	public ArrowPanel(int direction) {
		this.direction = direction;
		setPreferredSize(new Dimension(16, 8));
	}

	/**
	 * Paint the arrow, gray when disabled.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int width = getWidth();
		int height = getHeight();
		// The arrow is size wide and size / 2 tall, and at least 2 wide. At the preferred 16x8
		// size, size is min(8, 6) = 6, left is 5 and top is 2.
		int size = Math.max(2, Math.min(width / 2, height - 2));
		int left = (width - size) / 2;
		int top = (height - size / 2) / 2;
		g.setColor(isEnabled() ? Color.black : Color.gray);
		// Any direction other than UP draws the down arrow.
		if (direction == UP) {
			g.fillPolygon(new int[] { left, left + size, left + size / 2 },
					new int[] { top + size / 2, top + size / 2, top }, 3);
		}
		else {
			g.fillPolygon(new int[] { left, left + size, left + size / 2 },
					new int[] { top, top, top + size / 2 }, 3);
		}
	}
}
