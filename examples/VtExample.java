import com.talrorel.Key;
import com.talrorel.Location;
import com.talrorel.SessionVt;

import java.util.Properties;

/**
 * Opens a VT session, runs a command and prints the screen. The host comes from the system
 * properties, e.g. java -Dtalrorel.host=localhost -Dtalrorel.port=2323 -cp target/talrorel.jar
 * examples/VtExample.java
 */
public class VtExample {

    public static void main(String[] args) throws Exception {
        SessionVt session = new SessionVt("example", new Properties());
        session.open();
        session.waitForChange(3000);
        // The shell works out 6*7, so "hello-42" can only appear in the command's output and never
        // in the typed command line.
        session.writeString("echo hello-$((6*7))");
        session.writeKey(Key.ENTER);
        // This polls at most 30 times for 100 ms each, so it gives up after about 3 seconds plus
        // the time each receive takes.
        for (int i = 0; i < 30 && !String.join("\n", session.readScreen()).contains("hello-42\n"); i++) {
            session.waitForChange(100);
        }
        for (String row : session.readScreen()) {
            if (!row.isBlank()) {
                System.out.println(row.stripTrailing());
            }
        }
        Location cursor = session.readCursorLocation();
        System.out.println("cursor " + cursor + ", attribute "
            + session.getAttributeForPosition(cursor.getRow(), 0));
        session.abort();
    }
}
