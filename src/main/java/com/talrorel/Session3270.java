package com.talrorel;

import com.talrorel.tn3270.Model3270;
import com.talrorel.ui.FeatureHelper;
import com.talrorel.ui.UserInterface;
import com.talrorel.ui.swing.Swing3270Adapter;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.Loggable;
import com.talrorel.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;

/**
 * Screen scraper for IBM 3270. The Session3270 class is used to connect to IBM
 * hosts and applications using the Telnet 3270 protocol for terminal emulation.
 * Using this class, you are able to logon to applications and send keys and
 * text as well as read back information.
 **/
public class Session3270 extends AbstractSession {

	private Model3270 screenBuffer;

	/**
	 * The foreground of each 3270 colour (1 blue, 2 red, 3 pink, 4 green, 5 turquoise, 6 yellow,
	 * 7 white): the nearest FeatureHelper colour plus one, as EmulatorPanel's palette takes
	 * index 0 for no colour (and 1 for black, the background set below).
	 */
	private static final short[] COLORS = {0, FeatureHelper.COLOR_BLUE + 1,
		FeatureHelper.COLOR_RED + 1, FeatureHelper.COLOR_PINK + 1, FeatureHelper.COLOR_GREEN + 1,
		FeatureHelper.COLOR_TURQUOISE + 1, FeatureHelper.COLOR_YELLOW + 1,
		FeatureHelper.COLOR_WHITE + 1};

	public Session3270(String logName, Properties hostProp) throws TalrorelException {
		super(logName, hostProp);
		// myModel is set in the superclass constructor, so it can only be read here after
		// super returns. createModel supplies a Model3270.
		screenBuffer = (Model3270) myModel;
	}

	public Session3270(String logName) throws TalrorelException {
		// Null properties are passed on to the superclass.
		this(logName, (Properties) null);
	}

	public Session3270(String logName, String hostName) throws TalrorelException {
		super(logName, hostName);
		screenBuffer = (Model3270) myModel;
	}

	public Session3270(String logName, String hostName, int port, String deviceName) throws TalrorelException {
		super(logName, hostName, port, deviceName);
		screenBuffer = (Model3270) myModel;
	}

	public Session3270(String logName, String hostName, String deviceName) throws TalrorelException {
		super(logName, hostName, deviceName);
		screenBuffer = (Model3270) myModel;
	}

	public Session3270(String logName, String hostName, int port) throws TalrorelException {
		super(logName, hostName, port);
		screenBuffer = (Model3270) myModel;
	}

	public Session3270(String logName, String hostName, boolean secure) throws TalrorelException {
		super(logName, hostName, secure);
		screenBuffer = (Model3270) myModel;
	}

	public Session3270(String logName, String hostName, int port, String deviceName, boolean secure) throws TalrorelException {
		super(logName, hostName, port, deviceName, secure);
		screenBuffer = (Model3270) myModel;
	}

	public Session3270(String logName, String hostName, String deviceName, boolean secure) throws TalrorelException {
		super(logName, hostName, deviceName, secure);
		screenBuffer = (Model3270) myModel;
	}

	public Session3270(String logName, String hostName, int port, boolean secure) throws TalrorelException {
		super(logName, hostName, port, secure);
		screenBuffer = (Model3270) myModel;
	}

	@Override
	AbstractModel createModel(TalrorelProperties properties, Loggable logger) throws TalrorelException {
		return new Model3270(properties, logger);
	}

	@Override
	protected UserInterface createUi() throws TalrorelException {
		UserInterface ui = null;
		// The window property takes precedence. A talrorel.ui.class needs a public constructor
		// taking Session3270, and any reflection failure is wrapped. With neither set, no UI is
		// created.
		if (getProperties().getBoolean("window", false)) {
			ui = new Swing3270Adapter(this);
		} else if (getProperties().get("talrorel.ui.class", null) != null) {
			try {
				ui = (UserInterface) Class.forName(getProperties().get("talrorel.ui.class")).getConstructor(Session3270.class).newInstance(this);
			} catch (Exception e) {
				throw new TalrorelException(e);
			}
		}
		return ui;
	}

	/**
	 * Opens the connection using the supplied device name.
	 * 
	 * @param deviceName
	 *            the device name to use for telnet negotiations
	 * @throws TalrorelException
	 *             if the device name is empty or the host cannot be connected to
	 */
	public void open(String deviceName) throws TalrorelException {
		// The name is checked before any property changes.
		if (Util.isEmpty(deviceName)) {
			throw new TalrorelException("Empty deviceName");
		}
		myProperties.set("deviceName", deviceName);
		super.open();
	}

	/**
	 * Opens the secure connection using the supplied key file and key password.
	 * 
	 * @param keyFile
	 *            the client key file to use for SSL/TLS encryption
	 * @param keyPassword
	 *            the client key file password
	 * @throws TalrorelException
	 *             if the host cannot be connected to
	 */
	public void open(String keyFile, String keyPassword) throws TalrorelException {
		// Null or empty key file and password are stored as empty strings, and SSL is switched on.
		if (Util.isEmpty(keyFile)) {
			keyFile = "";
		}
		if (Util.isEmpty(keyPassword)) {
			keyPassword = "";
		}
		myProperties.set("talrorel.ssl", TalrorelProperties.TRUE);
		myProperties.set("talrorel.ssl.keyFile", keyFile);
		myProperties.set("talrorel.ssl.keyPassword", keyPassword);
		super.open();
	}

	/**
	 * Opens the secure connection using the supplied device name, key file and key password.
	 * 
	 * @param deviceName
	 *            the device name to use for telnet negotiations
	 * @param keyFile
	 *            the client key file to use for SSL/TLS encryption
	 * @param keyPassword
	 *            the client key file password
	 * @throws TalrorelException
	 *             if the device name is empty or the host cannot be connected to
	 */
	public void open(String deviceName, String keyFile, String keyPassword) throws TalrorelException {
		if (Util.isEmpty(deviceName)) {
			throw new TalrorelException("Empty deviceName");
		}
		myProperties.set("deviceName", deviceName);
		// The device name is stored first. The delegated open then stores the SSL settings and
		// connects.
		open(keyFile, keyPassword);
	}

	private void deleteChar() throws TalrorelException {
		int[] offset = new int[1];
		int[] length = new int[1];
		int cursor = screenBuffer.getCursor();
		int width = getWidth();
		int index;
		try {
			index = getPositionField(cursor, offset, length);
		} catch (TalrorelException e) {
			// Error 12 means no field was found, so the whole screen is treated as one field.
			// Offset is set to the cursor, so the text from the cursor to the end of the screen is
			// used.
			if (e.getError() != 12) {
				throw e;
			}
			length[0] = getHeight() * width;
			offset[0] = cursor;
			index = 0;
		}
		// A positive field number with offset 0 means the cursor sits on the field attribute
		// itself, which holds no text.
		if ((index > 0) && (offset[0] == 0)) {
			throw new TalrorelException(10, "Attribute at cursor");
		}
		// This is the text from the cursor to the end of the field, with trailing blanks trimmed.
		// An empty result leaves nothing to delete.
		String field = Util.rightTrim(new String(screenBuffer.readText(cursor, length[0] - offset[0])));
		int fieldLength = field.length();
		if (fieldLength == 0) {
			return;
		}
		String newField = "";
		if (fieldLength > 1) {
			newField = field.substring(1);
		}
		// new char[n] is n NUL characters. They clear the old text before the tail, shifted left
		// by one, is written back at the cursor.
		screenBuffer.writeText(new String(new char[fieldLength]));
		screenBuffer.setCursor(cursor);
		screenBuffer.writeText(newField);
		// The cursor stays where the deletion happened.
		screenBuffer.setCursor(cursor);
	}

	@Override
	void insertString(String string) throws TalrorelException {
		int length = string.length();
		int[] offset = new int[1];
		int[] fieldLength = new int[1];
		int cursor = screenBuffer.getCursor();
		int size = getWidth() * getHeight();
		int index;
		try {
			index = getPositionField(cursor, offset, fieldLength);
		} catch (TalrorelException e) {
			if (e.getError() != 12) {
				throw e;
			}
			fieldLength[0] = size;
			offset[0] = cursor;
			index = 0;
		}
		if ((index > 0) && (offset[0] == 0)) {
			throw new TalrorelException(10, "Attribute at cursor");
		}
		String field = Util.rightTrim(new String(screenBuffer.readText(cursor, fieldLength[0] - offset[0])));
		int fieldShiftedLength = field.length();
		// Example: field length 10 with the cursor at offset 3 leaves 7 positions. A 5-character
		// tail plus 3 inserted characters needs 8 and is rejected.
		if ((fieldShiftedLength + length) > (fieldLength[0] - offset[0])) {
			throw new TalrorelException(10, "Field is full");
		}
		// needed decides below both whether the tail is restored after a failed write and how far
		// the cursor moves.
		int needed = screenBuffer.getPositionsNeeded(cursor, string);
		try {
			screenBuffer.writeText(string + field);
		} catch (TalrorelException e) {
			// On error 10 after a positive needed count, the original tail is written back at the
			// cursor. Failures while restoring are dropped, and the first error is always
			// rethrown, so an insert into a protected field fails as a typed one does.
			if ((needed > 0) && (e.getError() == 10)) {
				try {
					screenBuffer.setCursor(cursor);
					screenBuffer.writeText(field);
					screenBuffer.setCursor(cursor);
				} catch (TalrorelException ignore) {
				}
			}
			throw e;
		}
		int newCursor;
		if (needed > 0) {
			// The modulo wraps a cursor past the last screen position back to 0.
			newCursor = (cursor + needed) % size;
		} else {
			// Example: field length 10, offset 3. Inserting 5 gives 3 + 5 + 1 = 9 < 10, so the
			// cursor moves 5. Inserting 6 gives 10, so the cursor stops at cursor + 6, the last
			// position of the field.
			if ((offset[0] + length + 1) < fieldLength[0]) {
				newCursor = (cursor + length) % size;
			} else {
				newCursor = (cursor + fieldLength[0] - offset[0] - 1) % size;
			}
		}
		screenBuffer.setCursor(newCursor);
	}

	/**
	 * Writes the specified string to the host at the specified field and offset.
	 * To supply parameters obtained from the property file, see
	 * {@link #writeField(String)} and {@link #writeField(String, String)}.
	 * <p>
	 * @param field the field index
	 * @param offset the offset position from the start of the field to write the string (base 1)
	 * @param value the string to write to the specified location
	 * @throws TalrorelException if any host communication errors occur
	 * @throws IllegalArgumentException if field or offset are not greater than zero, or if value length is greater
	 * than field length
	 */
	public void writeField(int field, int offset, String value) throws TalrorelException {
		checkOpen();
		checkLogoff();
		if (field <= 0) {
			throw new IllegalArgumentException("Invalid field: " + field);
		}
		if (offset <= 0) {
			throw new IllegalArgumentException("Invalid offset: " + offset);
		}
		int[] position = new int[1];
		int fieldLength = findFieldLength(field, position);
		// fieldLength includes the attribute, and offset counts from 1 after it. Example: length
		// 11 (attribute plus 10 characters): offset 1 with 10 characters gives 11 and fits; offset
		// 2 does not.
		if ((offset + value.length()) > fieldLength) {
			throw new IllegalArgumentException("Value length is greater than field length");
		}
		int width = getWidth();
		int size = width * getHeight();
		position[0] += offset;
		// The field may wrap past the end of the screen.
		position[0] %= size;
		// Example: width 80, position 165 is row 2, column 5.
		writeCursor(position[0] / width, position[0] % width);
		writeString(value);
	}

	/**
	 * This is equivalent to {@link #writeField(int, int, String)}, except a property file
	 * is used to supply the parameters.
	 * <p>
	 * For example, if propertyPrefix equals "prop", then the properties prop.field, prop.offset and
	 * prop.value are used.
	 * <p>
	 * @param propertyPrefix the prefix used to find the field, offset and value properties
	 * @throws TalrorelException
	 *             if any host communication errors occur
	 * @throws IllegalArgumentException
	 *             if propertyPrefix is null or the empty string, or
	 *             if the offset + value length is greater than the field length
	 */
	public void writeField(String propertyPrefix) throws TalrorelException {
		if (Util.isEmpty(propertyPrefix)) {
			throw new IllegalArgumentException("Empty propertyPrefix");
		}
		writeField(myProperties.getField(Util.concat(propertyPrefix, "field")), myProperties.getOffset(Util.concat(
				propertyPrefix, "offset")), myProperties.get(Util.concat(propertyPrefix, "value")));
	}

	/**
	 * This is equivalent to {@link #writeField(int, int, String)}, except a property file is used to supply
	 * the field and offset. The supplied value parameter is written.
	 * <p>
	 * For example, if propertyPrefix equals "prop", then the properties prop.field and prop.offset are used.
	 * <p>
	 * @param propertyPrefix the prefix used to find the field and offset properties
	 * @param value the value to write
	 * @throws TalrorelException
	 *             if any host communication errors occur
	 * @throws IllegalArgumentException
	 *             if propertyPrefix is null or the empty string, or
	 *             if the offset + value length is greater than the field length
	 */
	public void writeField(String propertyPrefix, String value) throws TalrorelException {
		if (Util.isEmpty(propertyPrefix)) {
			throw new IllegalArgumentException("Empty propertyPrefix");
		}
		writeField(myProperties.getField(Util.concat(propertyPrefix, "field")), myProperties.getOffset(Util.concat(
				propertyPrefix, "offset")), value);
	}

	@Override
	boolean findLabel(String label, int[] position) throws TalrorelException {
		boolean found = false;
		int[] length = new int[1];
		while (screenBuffer.findNextField(position) != 0) {
			// Only the text after the attribute (offset 1, length - 1 characters) is searched. On
			// a match, position is left at that field's start.
			if (readField(getPositionField(position[0], new int[1], length), 1, length[0] - 1).indexOf(label) != -1) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Reads all fields from the screen and returns information about each one,
	 * including its location, data and attribute. If the screen has no fields,
	 * a single field holding the whole screen is returned.
	 * 
	 * @return the fields of the screen
	 * @throws TalrorelException
	 *             if any host communication errors occur or
	 *             if the session is not open
	 */
	public Field[] readFields() throws TalrorelException {
		checkOpen();
		checkLogoff();
		int width = getWidth();
		int size = width * getHeight();
		List<Field> fields = new ArrayList<Field>();
		int[] start = new int[] {-1};
		int id = 0;
		int initialStart = -1;
		// Once a field start is seen, the loop runs past the last position (wrapped by the modulo
		// below) until it reaches the first field again. This closes the field that wraps around
		// the screen end. With no fields it stops at size.
		for (int position = 0; (position < size) || (initialStart != -1); position++) {
			position %= size;
			if (myModel.isFieldStart(position)) {
				if (initialStart == -1) {
					start[0] = position;
					initialStart = position;
				} else {
					// The length excludes the attribute position. Example: size 1920, field at
					// 1900, next at 10 give (1920 + 10 - 1900 - 1) % 1920 = 29. With one field the
					// loop returns to its own start and the length is size - 1.
					int length = (size + position - start[0] - 1) % size;
					int offset = (start[0] + 1) % size;
					String data = new String(screenBuffer.readChars(offset, length, true));
					Location location = new Location(screenBuffer, start[0] / width, start[0] % width);
					// Field numbers start at 1.
					fields.add(new Field(screenBuffer, ++id, location, data, screenBuffer.fieldAttribute(start)));
					if (initialStart == position) {
						break;
					}
					start[0] = position;
				}
			}
		}
		// An unformatted screen is returned as a single field numbered 0 at the default location
		// with attribute -1.
		if (fields.size() == 0) {
			String[] data = readScreen();
			String dataString = "";
			for (int i = 0; i < data.length; i++) {
				dataString += data[i];
			}
			fields.add(new Field(screenBuffer, 0, new Location(screenBuffer), dataString, -1));
		}
		return fields.toArray(new Field[0]);
	}

	/**
	 * Reads a string from the host display from the specified field, offset and length.
	 * To supply parameters obtained from the property file, see {@link #readField(String)}.
	 * <p>
	 * @param field the field index
	 * @param offset the offset position from the start of the field to read the string (base 1)
	 * @param length
	 *            the number of characters to read.
	 * @return the string read.
	 * @throws TalrorelException
	 *             if any host communication errors occur
	 * @throws IllegalArgumentException
	 *             if field or offset are not greater than zero, if length is less than zero or
	 *             if offset and length are beyond the end of the field
	 */
	public String readField(int field, int offset, int length) throws TalrorelException {
		checkOpen();
		checkLogoff();
		if (field <= 0) {
			throw new IllegalArgumentException("Invalid field: " + field);
		}
		if (offset <= 0) {
			throw new IllegalArgumentException("Invalid offset: " + offset);
		}
		if (length < 0) {
			throw new IllegalArgumentException("Invalid length: " + length);
		}
		// A zero-length read returns before any field lookup, so a missing field is not reported.
		if (length == 0) {
			return "";
		}
		int[] position = new int[1];
		int fieldLength = findFieldLength(field, position);
		// The bound matches writeField: offset plus length may equal the length including the
		// attribute.
		if ((offset + length) > fieldLength) {
			throw new IllegalArgumentException("Offset is greater than field length");
		}
		int size = getWidth() * getHeight();
		position[0] += offset;
		position[0] %= size;
		return new String(screenBuffer.readChars(position[0], length));
	}

	/**
	 * Reads a {@link java.lang.String} from the host, using a property prefix string.
	 * <p>
	 * For example, if propertyPrefix equals "prop", then the properties prop.field, prop.offset and
	 * prop.length are used.
	 * <p>
	 * @param propertyPrefix the prefix used to find the field, offset and length properties
	 * @return the string read.
	 * @throws TalrorelException
	 *             if any host communication errors occur
	 * @throws IllegalArgumentException
	 *             if propertyPrefix is null or the empty string, if length is less than zero or
	 *             if offset and length are beyond the end of the field
	 */
	public String readField(String propertyPrefix) throws TalrorelException {
		if (Util.isEmpty(propertyPrefix)) {
			throw new IllegalArgumentException("Empty propertyPrefix");
		}
		return readField(myProperties.getField(Util.concat(propertyPrefix, "field")), myProperties.getOffset(Util.concat(
				propertyPrefix, "offset")), myProperties.getCardinal(Util.concat(propertyPrefix,
				"length")));
	}

	/**
	 * Reads the length of the specified field.
	 *
	 * @param field the field index
	 * @return the length of the field
	 * @throws TalrorelException
	 *             if any host communication errors occur
	 * @throws IllegalArgumentException
	 *             if field is not greater than zero
	 */
	public int readFieldLength(int field) throws TalrorelException {
		checkOpen();
		checkLogoff();
		if (field <= 0) {
			throw new IllegalArgumentException("Invalid field: " + field);
		}
		// Subtracting one drops the attribute position.
		return findFieldLength(field, new int[1]) - 1;
	}

	/**
	 * Reads the length of the field given by the specified property.
	 * 
	 * @param fieldProperty the name of the property holding the field index
	 * @return the length of the field
	 * @throws TalrorelException
	 *             if any host communication errors occur
	 * @throws IllegalArgumentException
	 *             if fieldProperty is null or the empty string
	 */
	public int readFieldLength(String fieldProperty) throws TalrorelException {
		if (Util.isEmpty(fieldProperty)) {
			throw new IllegalArgumentException("Empty fieldProperty");
		}
		return readFieldLength(myProperties.getField(fieldProperty));
	}

	@Override
	boolean isControllerKey(Key key) {
		// Keys the screen buffer does not handle itself are processed by processKey.
		return (!screenBuffer.handlesKey(key));
	}

	@Override
	void processKey(Key key) throws TalrorelException {
		int width = getWidth();
		int height = getHeight();
		int size = width * height;
		int[] position = new int[1];
		int keyId = key.getId();
		if (keyId == Key.UP_ARROW_ID) {
			Location location = readCursorLocation();
			int row = location.getRow();
			int column = location.getColumn();
			// Adding height before subtracting keeps the value non-negative. Example: height 24,
			// row 0 gives (24 + 0 - 1) % 24 = 23.
			writeCursor((height + row - 1) % height, column);
		} else if (keyId == Key.DOWN_ARROW_ID) {
			Location location = readCursorLocation();
			int row = location.getRow();
			int column = location.getColumn();
			writeCursor((height + row + 1) % height, column);
		} else if ((keyId == Key.BACKSPACE_ID) || (keyId == Key.LEFT_ARROW_ID)) {
			// Backspace only moves the cursor left, like Left Arrow, without erasing. Position 0
			// wraps to size - 1.
			int newPosition = (size + screenBuffer.getCursor() - 1) % size;
			screenBuffer.setCursor(newPosition);
		} else if (keyId == Key.RIGHT_ARROW_ID) {
			int newPosition = (screenBuffer.getCursor() + 1) % size;
			screenBuffer.setCursor(newPosition);
		} else if (keyId == Key.HOME_ID) {
			screenBuffer.home();
		} else if (keyId == Key.NEWLINE_ID) {
			int newRow = (readCursorLocation().getRow() + 1) % height;
			// The search starts one before the first position of the next row, and the cursor
			// lands one past whatever position results. If neither search finds a field, it lands
			// on the first position of that row. Example: width 80, row 3 gives 239, then 240.
			position[0] = newRow * width;
			position[0]--;
			int ret = screenBuffer.nextInputField(position);
			if (ret == 0) {
				position[0] = -1;
				ret = screenBuffer.nextField(position);
			}
			if (ret == 0) {
				position[0] = newRow * width - 1;
			}
			position[0]++;
			// A result of size after the increment wraps to 0.
			position[0] %= size;
			screenBuffer.setCursor(position[0]);
		} else if (keyId == Key.REVERSE_NEWLINE_ID) {
			int newRow = readCursorLocation().getRow();
			position[0] = newRow * width;
			position[0]--;
			int ret;
			if (screenBuffer.previousInputField(position) == 0) {
				position[0] = -1;
				ret = screenBuffer.nextField(position);
			} else {
				position[0] = (position[0] / width) * width;
				position[0]--;
				ret = screenBuffer.nextInputField(position);
			}
			if (ret == 0) {
				position[0] = newRow * width - 1;
			}
			position[0]++;
			position[0] %= size;
			screenBuffer.setCursor(position[0]);
		} else if ((keyId == Key.DUPLICATE_ID) || (keyId == Key.TAB_ID)) {
			if (keyId == Key.DUPLICATE_ID) {
				writeString("\u001C");
			}
			position[0] = screenBuffer.getCursor();
			position[0]--;
			if (screenBuffer.nextInputField(position) == 0) {
				// When no field is found, the increment below puts the cursor at position 0.
				position[0] = -1;
			}
			position[0]++;
			position[0] %= size;
			screenBuffer.setCursor(position[0]);
		} else if (keyId == Key.BACK_TAB_ID) {
			position[0] = screenBuffer.getCursor();
			position[0]--;
			if (screenBuffer.previousInputField(position) == 0) {
				position[0] = -1;
			}
			position[0]++;
			position[0] %= size;
			screenBuffer.setCursor(position[0]);
		} else if (keyId == Key.INSERT_ID) {
			// This only toggles the flag that insert-mode writes consult.
			myIsInsert = !myIsInsert;
		} else if (keyId == Key.DELETE_ID) {
			deleteChar();
		} else if (keyId == Key.ERASE_EOF_ID) {
			int offset = 0;
			int cursor = screenBuffer.getCursor();
			// Starting one before the cursor lets an attribute at the cursor itself be found.
			position[0] = cursor - 1;
			int found = screenBuffer.nextField(position);
			// When the cursor is on an attribute, it is stepped over and the following field is
			// searched instead. Offset removes that step from the count. The step wraps from the
			// last position to 0.
			if ((found != 0) && (cursor == position[0])) {
				offset = 1;
				screenBuffer.setCursor((cursor + 1) % size);
				found = screenBuffer.nextField(position);
			}
			if (found == 0) {
				position[0] = -1;
				found = screenBuffer.nextField(position);
			}
			int nulCount;
			if (found == 0) {
				// nulCount holds the number of NULs written. With no fields
				// they run from the cursor to the end of the screen.
				nulCount = size - cursor;
			} else {
				// Example: size 1920, cursor 100, next attribute at 120, offset 0 give 20 NULs,
				// clearing 100 through 119.
				nulCount = (size + position[0] - cursor - offset) % size;
			}
			screenBuffer.writeText(new String(new char[nulCount]));
			// The cursor returns to where the erase began.
			screenBuffer.setCursor(cursor);
		} else if (keyId == Key.ERASE_INPUT_ID) {
			screenBuffer.eraseInput();
			screenBuffer.home();
		} else {
			throw new TalrorelException("Unsupported key: " + key);
		}
		// Unsupported keys have already thrown, so the UI is refreshed only after a handled key.
		if (myUi != null) {
			myUi.update();
		}
	}

	/**
	 * Checks that the specified value equals the value contained in the
	 * specified field, waiting until the specified timeout if the value is not present.
	 * To supply parameters obtained from the property file, see {@link #waitForField(String, int)},
	 * {@link #waitForField(String, String, int)}, {@link #waitForField(String, String)} and
	 * {@link #waitForField(String, String, String)}.
	 * <p>
	 * @param field the field index
	 * @param offset the offset position from the start of the field to compare (base 1)
	 * @param value the string to compare with the field contents
	 * @param timeout
	 *            the time, in milliseconds, to wait for the specified field value.
	 *            The field contents are read and checked again until the timeout has occurred.
	 * @return true if the value was found, false otherwise
	 * @throws TalrorelException
	 *             if any host communication errors occur
	 * @throws IllegalArgumentException
	 *             if field or offset are not greater than zero,
	 *             if value is empty, or
	 *             if the timeout is less than 0
	 */
	public boolean waitForField(int field, int offset, String value, int timeout) throws TalrorelException {
		// All arguments are checked before the screen is read.
		if (timeout < 0) {
			throw new IllegalArgumentException("Invalid timeout: " + timeout);
		}
		if (field <= 0) {
			throw new IllegalArgumentException("Invalid field: " + field);
		}
		if (offset <= 0) {
			throw new IllegalArgumentException("Invalid offset: " + offset);
		}
		if (Util.isEmpty(value)) {
			throw new IllegalArgumentException("Empty value");
		}
		int length = value.length();
		String data = "";
		// A value already present returns at once without waiting.
		try {
			data = readField(field, offset, length);
		} catch (TalrorelException e) {
			if (e.getError() != 12) {
				throw e;
			}
		} catch (IllegalArgumentException ignore) {
		}
		if (value.equals(data)) {
			return true;
		}
		// Polling runs in 100 ms steps. Timeout 250 gives three waits (i = 0, 100, 200); timeout 0
		// gives none.
		for (int i = 0; i < timeout; i += 100) {
			waitForChange(100);
			try {
				data = readField(field, offset, length);
			} catch (TalrorelException e) {
				if (e.getError() != 12) {
					throw e;
				}
			} catch (IllegalArgumentException ignore) {
			}
			if (value.equals(data)) {
				return true;
			}
		}
		myLogger.warn("Possible intermediate screen");
		return false;
	}

	/**
	 * This is equivalent to {@link #waitForField(int, int, String, int)}, except a property file
	 * is used to supply the parameters.
	 * <p>
	 * For example, if propertyPrefix equals "prop" and timeoutProperty equals
	 * "timeout", then the properties prop.value, prop.field, prop.offset and
	 * timeout are used.
	 * <p>
	 * @param propertyPrefix the prefix used to find the field, offset and value properties
	 * @param timeoutProperty the name of the property that contains the timeout
	 * @return true if the string was found, false otherwise.
	 * @throws TalrorelException
	 *             if any host communication errors occur
	 * @throws IllegalArgumentException
	 *             if propertyPrefix and/or timeoutProperty are empty, if field or offset are not greater than zero,
	 *             or if the timeout is less than 0
	 */
	public boolean waitForField(String propertyPrefix, String timeoutProperty) throws TalrorelException {
		if (Util.isEmpty(propertyPrefix)) {
			throw new IllegalArgumentException("Empty propertyPrefix");
		}
		if (Util.isEmpty(timeoutProperty)) {
			throw new IllegalArgumentException("Empty timeoutProperty");
		}
		return waitForField(myProperties.getField(Util.concat(propertyPrefix, "field")), myProperties.getOffset(Util.concat(
				propertyPrefix, "offset")), myProperties.get(Util.concat(propertyPrefix, "value")),
				myProperties.getTimeout(timeoutProperty));
	}

	/**
	 * This is equivalent to {@link #waitForField(int, int, String, int)}, except a property file
	 * is used to supply the field, offset and value.
	 * <p>
	 * For example, if propertyPrefix equals "prop", then the properties prop.value, prop.field and
	 * prop.offset are used.
	 * <p>
	 * @param propertyPrefix the prefix used to find the field, offset and value properties
	 * @param timeout the time, in milliseconds, to wait for the specified string
	 * @return true if the string was found, false otherwise.
	 * @throws TalrorelException
	 *             if any host communication errors occur
	 * @throws IllegalArgumentException
	 *             if propertyPrefix is empty, if field or offset are not greater than zero,
	 *             or if the timeout is less than 0
	 */
	public boolean waitForField(String propertyPrefix, int timeout) throws TalrorelException {
		if (Util.isEmpty(propertyPrefix)) {
			throw new IllegalArgumentException("Empty propertyPrefix");
		}
		return waitForField(myProperties.getField(Util.concat(propertyPrefix, "field")), myProperties.getOffset(Util.concat(
				propertyPrefix, "offset")), myProperties.get(Util.concat(propertyPrefix, "value")),
				timeout);
	}

	/**
	 * This is equivalent to {@link #waitForField(int, int, String, int)}, except a property file
	 * is used to supply the field, offset and timeout. The supplied value parameter is used
	 * in the field comparison.
	 * <p>
	 * For example, if propertyPrefix equals "prop" and timeoutProperty equals
	 * "timeout", then the properties prop.field, prop.offset and timeout are used.
	 * <p>
	 * @param propertyPrefix the prefix used to find the field and offset properties
	 * @param value the value to compare with the field contents
	 * @param timeoutProperty the name of the property that contains the timeout
	 * @return true if the string was found, false otherwise.
	 * @throws TalrorelException
	 *             if any host communication errors occur
	 * @throws IllegalArgumentException
	 *             if propertyPrefix and/or timeoutProperty are empty, if field or offset are not greater than zero,
	 *             if value is empty, or if the timeout is less than 0
	 */
	public boolean waitForField(String propertyPrefix, String value, String timeoutProperty) throws TalrorelException {
		if (Util.isEmpty(propertyPrefix)) {
			throw new IllegalArgumentException("Empty propertyPrefix");
		}
		if (Util.isEmpty(timeoutProperty)) {
			throw new IllegalArgumentException("Empty timeoutProperty");
		}
		return waitForField(myProperties.getField(Util.concat(propertyPrefix, "field")), myProperties.getOffset(Util.concat(
				propertyPrefix, "offset")), value, myProperties.getTimeout(timeoutProperty));
	}

	/**
	 * This is equivalent to {@link #waitForField(int, int, String, int)}, except a property file
	 * is used to supply the field and offset. The supplied value parameter is used
	 * in the field comparison.
	 * <p>
	 * For example, if propertyPrefix equals "prop", then the properties prop.field and prop.offset are used.
	 * <p>
	 * @param propertyPrefix the prefix used to find the field and offset properties
	 * @param value the value to compare with the field contents
	 * @param timeout the time, in milliseconds, to wait for the specified string
	 * @return true if the string was found, false otherwise.
	 * @throws TalrorelException
	 *             if any host communication errors occur
	 * @throws IllegalArgumentException
	 *             if propertyPrefix is empty, if field or offset are not greater than zero,
	 *             if value is empty, or if the timeout is less than 0
	 */
	public boolean waitForField(String propertyPrefix, String value, int timeout) throws TalrorelException {
		if (Util.isEmpty(propertyPrefix)) {
			throw new IllegalArgumentException("Empty propertyPrefix");
		}
		return waitForField(myProperties.getField(Util.concat(propertyPrefix, "field")), myProperties.getOffset(Util.concat(
				propertyPrefix, "offset")), value, timeout);
	}

	/**
	 * Retrieves the field number, offset and length of the field that contains
	 * the specified position.
	 * <p>
	 * @param position the location in the host display that contains the field
	 * @param offset the offset of the position within the field, returned in this parameter
	 * @param length the length of the field returned in this parameter
	 * @return the number of the field containing the position
	 * @throws TalrorelException
	 *             if any host communication errors occur or no field can be found
	 * @throws IllegalArgumentException
	 *             if position is out of range, or
	 *             if offset or length arrays are not allocated to 1 element
	 */
	public int getPositionField(int position, int[] offset, int[] length) throws TalrorelException {
		checkOpen();
		checkLogoff();
		if ((position < 0) || (position >= (getWidth() * getHeight()))) {
			throw new IllegalArgumentException("Invalid position: " + position);
		}
		if ((offset == null) || (offset.length != 1)) {
			throw new IllegalArgumentException("Invalid offset");
		}
		if ((length == null) || (length.length != 1)) {
			throw new IllegalArgumentException("Invalid length");
		}
		int count = 0;
		int[] field = new int[] {-1};
		int startPosition = 0;
		int visited = 0;
		while (screenBuffer.nextField(field) != 0) {
			// Only fields starting at or before the position count toward its number. The loop
			// stops at the first field at or past it.
			if (field[0] <= position) {
				count++;
				startPosition = field[0];
			}
			visited++;
			if (field[0] >= position) {
				break;
			}
		}
		// The position lies before the first field, so it belongs to the last (wrapping) field
		if ((count == 0) && (visited != 0)) {
			// Counting resumes after the fields already visited and walks to the last field, whose
			// number and start are then used.
			count = visited;
			startPosition = field[0];
			while (screenBuffer.nextField(field) != 0) {
				count++;
				startPosition = field[0];
			}
		}
		if (count == 0) {
			// Error 12 is the code that deleteChar, insertString and waitForField catch.
			throw new TalrorelException(12, "Cannot find field for position " + position);
		}
		int size = getWidth() * getHeight();
		// Offset 0 means the position is the field attribute. Example: size 1920, field at 1900
		// and position 5 give (1920 + 5 - 1900) % 1920 = 25.
		offset[0] = (size + position - startPosition) % size;
		field[0] = startPosition;
		if (screenBuffer.nextField(field) == 0) {
			field[0] = -1;
			screenBuffer.nextField(field);
		}
		// This is the distance to the next field attribute, wrapping to the first field after the
		// last one. It includes this field's attribute position. Example: size 1920, start 1900,
		// next field at 10 give (1920 + 10 - 1900) % 1920 = 30.
		length[0] = (size + field[0] - startPosition) % size;
		// A zero distance means the wrap found the same field again, so a single field spans the
		// whole screen.
		if (length[0] == 0) {
			length[0] = size;
		}
		return count;
	}

	/**
	 * Reads the feature of every position as the windows paint it (FeatureHelper): protected,
	 * numeric and intensified (bold) from the field attribute, a non-display field hidden, every
	 * other position on a black background with the colour of its field type, or the extended
	 * colour and the blink, reverse and underline the host set for the field or the character.
	 */
	@Override
	public int[] readFeatures() throws TalrorelException {
		int[] features = super.readFeatures();
		for (int i = 0; i < features.length; i++) {
			features[i] = getFeature(features[i], i);
		}
		return features;
	}

	/**
	 * Maps the field attribute and the extended attributes of a position onto its feature, as
	 * readFeatures does for every position.
	 * @param attribute the field attribute, or -1 on an unformatted screen
	 * @param position the screen position
	 */
	public short getFeature(int attribute, int position) {
		short feature = FeatureHelper.setBackground((short) 0, (short) 1);
		if (attribute != -1) {
			if ((attribute & 0x0C) == 0x0C) {
				feature = 0;
			} else if ((attribute & 0x0C) == 0x08) {
				feature |= FeatureHelper.BOLD_MARK;
			}
			if ((attribute & 0x20) != 0) {
				feature |= FeatureHelper.PROTECTED;
			}
			if ((attribute & 0x10) != 0) {
				feature |= FeatureHelper.NUMERIC_MARK;
			}
		}
		int extended = screenBuffer.extendedAttribute(position);
		if (!FeatureHelper.isHidden(feature)) {
			if ((extended & 0x0F) < COLORS.length) {
				feature = FeatureHelper.setForeground(feature, COLORS[extended & 0x0F]);
			}
			feature |= ((extended & 0x10) != 0 ? FeatureHelper.BLINK_MARK : 0)
				| ((extended & 0x20) != 0 ? FeatureHelper.REVERSE_MARK : 0)
				| ((extended & 0x40) != 0 ? FeatureHelper.UNDERLINE_MARK : 0);
		}
		return feature;
	}

	/**
	 * Computes a CRC over the screen state code and, for each field, its
	 * attribute character and length.
	 * <p>
	 * @return the calculated CRC value
	 * @throws TalrorelException
	 *             if any host communication errors occur
	 */
	public long getCrc32() throws TalrorelException {
		checkOpen();
		checkLogoff();
		CRC32 crc32 = new CRC32();
		int code = screenBuffer.getStateCode();
		// Each 16-bit value is fed high byte first. CRC32.update(int) uses only the low 8 bits of
		// its argument.
		crc32.update((code >>> 8) & 0xFF);
		crc32.update(code & 0xFF);
		int start = -1;
		int initialStart = -1;
		int size = getWidth() * getHeight();
		// The loop wraps past the screen end in the same way as readFields, so the last field is
		// closed.
		for (int i = 0; (i < size) || (initialStart != -1); i++) {
			i %= size;
			if (myModel.isFieldStart(i)) {
				if (initialStart == -1) {
					start = i;
					initialStart = start;
				} else {
					// Only the state code, attribute characters and field lengths are fed. Text
					// inside fields does not change the CRC.
					code = screenBuffer.getCharAt(start);
					crc32.update((code >>> 8) & 0xFF);
					crc32.update(code & 0xFF);
					// The length excludes the attribute, as in readFields. Only its low 16 bits
					// are fed.
					code = (size + i - start - 1) % size;
					crc32.update((code >>> 8) & 0xFF);
					crc32.update(code & 0xFF);
					if (initialStart == i) {
						break;
					}
					start = i;
				}
			}
		}
		return crc32.getValue();
	}

	private int findFieldLength(int field, int[] position) throws TalrorelException {
		if (field <= 0) {
			throw new IllegalArgumentException("Invalid field: " + field);
		}
		if ((position == null) || (position.length != 1)) {
			throw new IllegalArgumentException("Invalid position parameter");
		}
		int id = 0;
		int[] startPosition = new int[] {-1};
		int ret;
		// Fields are numbered from 1 in the order nextField returns them, starting from -1.
		while ((ret = screenBuffer.nextField(startPosition)) != 0) {
			id++;
			if (id == field) {
				break;
			}
		}
		if (ret == 0) {
			throw new TalrorelException(12, "Field " + field + " not found");
		}
		// position receives the attribute position of the requested field.
		position[0] = startPosition[0];
		// After the last field, the next one is the first field on the screen.
		if (screenBuffer.nextField(startPosition) == 0) {
			startPosition[0] = -1;
			screenBuffer.nextField(startPosition);
		}
		int size = getWidth() * getHeight();
		int fieldLength = (size + startPosition[0] - position[0]) % size;
		if (fieldLength == 0) {
			fieldLength = size;
		}
		return fieldLength;
	}

	/**
	 * Open the host model. If the talrorel.host property starts with "file:", the
	 * rest of it is passed to the screen buffer as a file to load. Otherwise,
	 * a connection to the host is made.
	 */
	@Override
	void openModel() throws TalrorelException {
		String host = myProperties.get("talrorel.host", "");
		if (host.startsWith("file:")) {
			// The five characters of "file:" are stripped, leaving the file to load.
			screenBuffer.loadFile(host.substring(5));
		} else {
			myModel.connect();
		}
	}

	/**
	 * Advances the model to the next screen.
	 * 
	 * @return the result reported by the model
	 * @throws TalrorelException
	 *             if the session is not open
	 */
	public boolean nextScreen() throws TalrorelException {
		checkOpen();
		return screenBuffer.advanceScreen();
	}

	/**
	 * Steps the model back to the previous screen.
	 * 
	 * @return the result reported by the model
	 * @throws TalrorelException
	 *             if the session is not open
	 */
	public boolean previousScreen() throws TalrorelException {
		checkOpen();
		return screenBuffer.retreatScreen();
	}
}
