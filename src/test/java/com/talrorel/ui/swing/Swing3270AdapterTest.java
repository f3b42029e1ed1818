/*
 * Opens a Session3270 whose "window" property is true and checks that its user interface is a
 * connected Swing3270Adapter whose panel paints exactly the session's screen text. It then drives
 * Swing3270Adapter.processException with a set of error codes against a window made by
 * RecordingWindow, checking for each code the beep, which dialog is shown if any, and whether the
 * adapter stays connected. get reads private fields by reflection and is shared with
 * MacroManagerTest. RecordingWindow is shared with ProfileTest.
 */
package com.talrorel.ui.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.talrorel.StandInHost;
import com.talrorel.AbstractSession;
import com.talrorel.Key;
import com.talrorel.Session3270;
import com.talrorel.ui.AbstractUserInterfaceAdapter;
import com.talrorel.ui.Profile;
import com.talrorel.ui.WindowView;
import com.talrorel.ui.TempHomeTest;
import com.talrorel.util.TalrorelException;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The 3270 window on a session connected to the stand-in host, and how the adapter handles each
 * error code.
 */
class Swing3270AdapterTest extends TempHomeTest {

    /**
     * The field is looked up on the given class, not on the object's runtime class, so a private
     * field of a superclass is reached by passing the class that declares it.
     */
    static Object get(Class<?> type, Object object, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    void windowPaintsTheHostAnswer() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        try (StandInHost host = new StandInHost()) {
            Properties properties = new Properties();
            properties.setProperty("talrorel.host", "localhost");
            properties.setProperty("talrorel.port", String.valueOf(host.port));
            // This property makes session.open build the Swing adapter that the assertions below
            // check for.
            properties.setProperty("window", "true");
            Session3270 session = new Session3270("windowtest", properties);
            session.open();
            // The user interface is held in the private field myUi of AbstractSession.
            AbstractUserInterfaceAdapter adapter =
                (AbstractUserInterfaceAdapter) get(AbstractSession.class, session, "myUi");
            assertTrue(adapter instanceof Swing3270Adapter);
            assertTrue(adapter.isConnected());
            EmulatorPanel panel = (EmulatorPanel) ((WindowView) get(
                AbstractUserInterfaceAdapter.class, adapter, "myWindow")).getScreen();
            assertTrue(session.waitForUnlock(5000));
            session.writeString("ALICE");
            session.writeKey(Key.ENTER);
            // waitForPosition waits up to 5000 for the host's answer to appear at row 23, column
            // 1.
            assertTrue(session.waitForPosition(23, 1, "AID=ENTER", 5000));
            String received = host.next("received ");
            assertEquals("received AID=ENTER CURSOR=2,20 USER=ALICE", received);
            // The panel's private screenText must hold the same characters as the session's
            // screen.
            char[] painted = (char[]) get(EmulatorPanel.class, panel, "screenText");
            assertEquals(new String(session.readScreenText()), new String(painted));
            // With 80 columns, row 23, column 1 starts at 23 × 80 + 1 = 1841, and the row's other
            // 79 cells are read. substring(9) drops "received " so that only the rest of the host
            // line is compared.
            assertEquals(received.substring(9), new String(painted, 23 * 80 + 1, 79).trim());
            // Row 2, column 1 starts at offset 161, where the label's 11 characters are.
            assertEquals("USER ID . .", new String(painted, 2 * 80 + 1, 11));
            adapter.close();
            session.abort();
        }
    }

    /**
     * A window that records the dialogs and beeps it is asked for.
     */
    static final class RecordingWindow implements InvocationHandler {
        /**
         * Each call to a show method or beepThread is noted by name. When its first argument is an
         * Integer it is added, as in "showMsgDialog 0".
         */
        final List<String> calls = new ArrayList<String>();
        String path;
        Profile profile;

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
            String name = method.getName();
            if (name.startsWith("show") || name.equals("beepThread")) {
                calls.add(name + (args != null && args[0] instanceof Integer ? " " + args[0] : ""));
            }
            Class<?> type = method.getReturnType();
            // Methods returning String, such as file dialogs, get path, and methods returning
            // Profile get profile.
            if (type == String.class) {
                return path;
            }
            if (type == Profile.class) {
                return profile;
            }
            // Only showConfirmDialog answers true; every other boolean method answers false.
            if (type == boolean.class) {
                return name.equals("showConfirmDialog");
            }
            // A method returning an interface gets another generated object on this same handler,
            // so calls made through it are recorded as well.
            if (type.isInterface()) {
                return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this);
            }
            return null;
        }
    }

    @Test
    void exceptionsActByErrorCode() throws Exception {
        RecordingWindow recorder = new RecordingWindow();
        WindowView window = (WindowView) Proxy.newProxyInstance(WindowView.class.getClassLoader(),
            new Class<?>[] {WindowView.class}, recorder);
        Properties properties = new Properties();
        properties.setProperty("talrorel.host", "errorhost");
        Swing3270Adapter adapter = new Swing3270Adapter(window, new Session3270("errortest", properties));
        // The three arrays line up by index. For example, code 10 beeps, shows no dialog and stays
        // connected, while code 1 shows a WARNING_MESSAGE dialog through showMsgDialogThread and
        // disconnects.
        int[] codes = {1, 3, 10, 11, 12, 16};
        String[] dialogs = {"showMsgDialogThread " + JOptionPane.WARNING_MESSAGE,
            "showMsgDialog " + JOptionPane.ERROR_MESSAGE, null, null,
            "showMsgDialogThread " + JOptionPane.WARNING_MESSAGE,
            "showMsgDialog " + JOptionPane.ERROR_MESSAGE};
        boolean[] staysConnected = {false, false, true, true, true, false};
        for (int i = 0; i < codes.length; i++) {
            // Each code starts from a connected adapter and an empty record, so what is checked
            // comes from that code alone.
            adapter.setConnected(true);
            recorder.calls.clear();
            adapter.processException(new TalrorelException(codes[i], "failure " + codes[i]));
            // Every code must lead to beepThread with 1, whether or not a dialog follows.
            assertTrue(recorder.calls.contains("beepThread 1"), "code " + codes[i]);
            if (dialogs[i] == null) {
                assertFalse(recorder.calls.stream().anyMatch(c -> c.startsWith("show")), "code " + codes[i]);
            } else {
                assertTrue(recorder.calls.contains(dialogs[i]), "code " + codes[i] + ": " + recorder.calls);
            }
            assertEquals(staysConnected[i], adapter.isConnected(), "code " + codes[i]);
        }
    }
}
