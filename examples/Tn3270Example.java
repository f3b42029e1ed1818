import com.talrorel.Field;
import com.talrorel.Key;
import com.talrorel.Session3270;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Opens a 3270 session, prints its fields, fills the first two input fields, sends ENTER and
 * prints the answer. The host comes from the system properties, e.g. java
 * -Dtalrorel.host=localhost -Dtalrorel.port=3270 -cp target/talrorel.jar examples/Tn3270Example.java
 * (the stand-in host: java stubs/Tn3270Host.java 3270).
 */
public class Tn3270Example {

    public static void main(String[] args) throws Exception {
        Session3270 session = new Session3270("example", new Properties());
        session.open();
        session.waitForUnlock(5000);
        System.out.println("screen " + session.getHeight() + "x" + session.getWidth());
        List<Integer> inputs = new ArrayList<>();
        for (Field field : session.readFields()) {
            System.out.println(field + (field.isProtected() ? "" : " input"));
            if (!field.isProtected()) {
                inputs.add(field.getFieldNumber());
            }
        }
        // The screen must offer at least two unprotected fields, or get throws
        // IndexOutOfBoundsException before anything is typed.
        session.writeField(inputs.get(0), 1, "ALICE");
        session.writeField(inputs.get(1), 1, "SECRET");
        session.writeKey(Key.ENTER);
        // The fields are read again after ENTER, because the earlier array describes the screen as
        // it was before the key.
        Field[] fields = session.readFields();
        int last = fields[fields.length - 1].getFieldNumber();
        if (session.waitForField(last, 1, "AID=ENTER", 5000)) {
            // Indexing with last - 1 relies on field numbers counting from 1 in array order.
            System.out.println("answer: " + session.readFields()[last - 1].getValue().trim());
        } else {
            System.out.println("no answer");
        }
        // abort closes without waiting and logs rather than throws any error while closing.
        session.abort();
    }
}
