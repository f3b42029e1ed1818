package com.talrorel.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.talrorel.StandInHost;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The oldest 3270 window against the stand-in host: the logon screen is painted in the window's
 * colours, a field typed and Enter sent, and the host's answer painted.
 */
class Swing3270Test {

	/** Runs on the event thread and returns the result. */
	private static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> e = new AtomicReference<>();
		// invokeAndWait takes a Runnable, which cannot throw checked exceptions. So the Callable's
		// result and any exception are held in references and handed back on the test thread.
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception x) {
				e.set(x);
			}
		});
		if (e.get() != null) {
			throw e.get();
		}
		return r.get();
	}

	/** Waits up to ten seconds for the condition, checked on the event thread. */
	private static void await(String what, Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition is evaluated on the event thread on every pass. The deadline is checked
		// only after a false result, so a condition that is already true never fails.
		while (!onEdt(c)) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** Paints the screen into an image. */
	private static BufferedImage shot(Swing3270 w) {
		// The panel must already have a size, because BufferedImage rejects a zero width or
		// height.
		BufferedImage i = new BufferedImage(w.myPanel.getWidth(), w.myPanel.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		w.myPanel.paint(i.getGraphics());
		return i;
	}

	/** Counts the pixels of a colour in rows y0 to y1 of the image. */
	private static int count(BufferedImage i, Color c, int y0, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = 0; x < i.getWidth(); x++) {
				// getRGB returns ARGB, so the alpha byte is masked off on both sides and only the
				// red, green and blue values are compared.
				n += (i.getRGB(x, y) & 0xFFFFFF) == (c.getRGB() & 0xFFFFFF) ? 1 : 0;
			}
		}
		return n;
	}

	/** Presses a key on the window, as its screen would. */
	private static void press(Swing3270 w, int code, char ch) {
		// Calls the window's key handler directly with no modifiers, so keyboard focus does not
		// matter.
		w.keyPressed(new KeyEvent(w.myPanel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
				code, ch));
	}

	/** The Open Session dialog's close box cancels it, as its Cancel button does. */
	@Test
	void closingTheOpenSessionDialogConnectsNothing() throws Exception {
		// Without a display the test is skipped rather than failed.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		try (StandInHost host = new StandInHost()) {
			System.setProperty("talrorel.host", "localhost");
			System.setProperty("talrorel.port", String.valueOf(host.port));
			final Swing3270 sw = onEdt(() -> new Swing3270("gui3270test"));
			// connect is queued rather than waited for, so the test thread stays free to find and
			// close the dialog while connect is still running.
			SwingUtilities.invokeLater(sw::connect);
			await("the dialog", () -> dialog() != null);
			onEdt(() -> {
				// WINDOW_CLOSING is the event the title bar's close box sends.
				dialog().dispatchEvent(new WindowEvent(dialog(), WindowEvent.WINDOW_CLOSING));
				return null;
			});
			await("the dialog to close", () -> dialog() == null);
			assertFalse(onEdt(() -> sw.myIsConnected));
			onEdt(() -> {
				sw.dispose();
				return null;
			});
		} finally {
			System.clearProperty("talrorel.host");
			System.clearProperty("talrorel.port");
		}
	}

	/**
	 * Returns the first JDialog that is showing among all windows in the JVM, or null when none is
	 * showing.
	 */
	private static Window dialog() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				return w;
			}
		}
		return null;
	}

	@Test
	void typedFieldAndEnterReachTheHostAndTheAnswerIsPainted() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// The host is not opened in a try-with-resources block, so it is closed by hand at the end
		// of the finally block.
		StandInHost host = new StandInHost();
		Swing3270 w = null;
		try {
			// Here connect is run and awaited on the event thread, not queued as in the first
			// test.
			System.setProperty("connectDialog", "false");
			System.setProperty("talrorel.host", "localhost");
			System.setProperty("talrorel.port", String.valueOf(host.port));
			final Swing3270 sw = onEdt(() -> new Swing3270("gui3270test"));
			w = sw;
			onEdt(() -> {
				sw.connect();
				return null;
			});
			// Waits until the session is connected, the logon text is on screen, a cursor exists
			// and some cyan has been painted. Only then is the screen known to be drawn.
			await("the logon screen", () -> sw.myIsConnected
					&& new String(sw.mySession.readScreenText()).contains("WELCOME")
					&& sw.myCursor != null && count(shot(sw), Color.cyan, 0,
							sw.myPanel.getHeight()) > 0);
			assertEquals(2, sw.myCursor.getRow(), "cursor in the user field");
			BufferedImage before = onEdt(() -> shot(sw));
			int h = before.getHeight();
			assertEquals(0, count(before, Color.green, 0, h), "the input fields are empty");
			// The last row: the host's answer line.
			int bottom = count(before, Color.white, h * 22 / 24, h);

			onEdt(() -> {
				for (char c : "alice".toCharArray()) {
					// VK_A to VK_Z are consecutive, so a lowercase letter maps to its key code by
					// its offset from 'a'; for example, 'l' gives VK_A + 11, which is VK_L.
					press(sw, KeyEvent.VK_A + c - 'a', c);
				}
				return null;
			});
			assertTrue(onEdt(() -> count(shot(sw), Color.green, 0, h)) > 0,
					"the typed field is painted green");
			onEdt(() -> {
				press(sw, KeyEvent.VK_ENTER, '\n');
				return null;
			});
			// Needs both the host's echo of the Enter and more than twice the earlier white pixels
			// in the bottom rows, so that the answer is painted and not only held in the session.
			await("the answer", () -> new String(sw.mySession.readScreenText())
					.contains("AID=ENTER CURSOR=2,20 USER=alice")
					&& count(shot(sw), Color.white, h * 22 / 24, h) > 2 * bottom);
			assertEquals(0, onEdt(() -> count(shot(sw), Color.green, 0, h)),
					"the new screen has empty fields");
		} finally {
			// w is still null if building the window failed, and then there is nothing to dispose.
			if (w != null) {
				// The lambda needs an effectively final copy of w.
				final Swing3270 sw = w;
				onEdt(() -> {
					sw.disconnect();
					sw.dispose();
					return null;
				});
			}
			System.clearProperty("connectDialog");
			System.clearProperty("talrorel.host");
			System.clearProperty("talrorel.port");
			host.close();
		}
	}
}
