package com.talrorel;

import java.util.Arrays;
import java.util.Objects;

/**
 * Represents a Field on a screen. A Field is an array of consecutive positions.
 * A Field always begins after a field attribute (fa). Every field has its own
 * field attribute except field0 which is always filled with attribute character
 * spaces.
 * </p>
 * 
 * <p>
 * A field attribute is auto skipped so is not considered part of a field.
 * Therefore a field attribute can be overwritten without affecting the field.
 * For example if you overwrite the field attribute of fieldX (fX) with the same
 * field attribute of fieldY (fY), fieldX and fieldY will merge into one field.
 * Then if you overwrite the field attribute again (with either fX or fY) the
 * original fieldX and fieldY will be reconstructed and separate. If you
 * overwrite a field position then the field length will change but the field
 * number and field position will stay the same. You may have read a screen that
 * has 2 fields with the same field number. This will happen when a field
 * attribute has occurred in a position that did not previously have a field
 * attribute and the field length is currently zero. The solution is to read the
 * screen again.
 * </p>
 * 
 */
public final class Field {

	private boolean showHidden = false;
	private int fieldNumber;
	private Location location;
	private String value;
	private int attribute;
	private long generation;
	private AbstractModel screen;

	Field(AbstractModel screen, int fieldNumber, Location location, String value,
			int attribute) {
		this.screen = screen;
		this.fieldNumber = fieldNumber;
		this.location = location;
		this.value = value;
		this.attribute = attribute;
		// The screen generation is recorded at creation so isValid and equals can tell this read
		// apart from later changes to the screen.
		this.generation = this.screen.getGeneration();
	}

	/**
	 * Returns whether to show a value from a hidden Field.
	 * 
	 * @return whether to show a value from a hidden Field
	 */
	public boolean isShowHidden() {
		return showHidden;
	}

	/**
	 * Specifies whether to show a value from a hidden Field.
	 * 
	 * @param showHidden
	 *            whether to show a value from a hidden Field
	 */
	public void setShowHidden(boolean showHidden) {
		this.showHidden = showHidden;
	}

	/**
	 * Returns whether this Field is the protected bit.
	 * 
	 * @return whether this Field is the protected bit
	 */
	public boolean isProtected() {
		// An attribute of -1 has every bit set, so each bit test must rule it out first. Otherwise
		// a field with no attribute byte would read as protected, numeric and so on.
		if ((attribute != -1) && ((attribute & 0x20) != 0))
			return true;
		else
			return false;
	}

	/**
	 * Returns whether this Field is the numeric bit.
	 * 
	 * @return whether this Field is the numeric bit
	 */
	public boolean isNumeric() {
		if ((attribute != -1) && ((attribute & 0x10) != 0))
			return true;
		else
			return false;
	}

	/**
	 * Returns whether this Field is selectable. That is, field is visible and
	 * either detectable or intensified.
	 * 
	 * @return whether this Field is selectable
	 */
	public boolean isSelectable() {
		// Because visibility excludes the case where both 0x8 and 0x4 are set, this holds exactly
		// when one of the two bits is set.
		if ((attribute != -1)
				&& isVisible()
				&& (isIntensified() || ((attribute & 4) != 0)))
			return true;
		else
			return false;
	}

	/**
	 * Returns whether this Field is the modified bit.
	 * 
	 * @return whether this Field is the modified bit
	 */
	public boolean isModified() {
		if ((attribute != -1) && ((attribute & 1) != 0))
			return true;
		else
			return false;
	}

	/**
	 * Returns whether this Field is the intensified (according to the data
	 * stream) bit.
	 * 
	 * @return whether this Field is the intensified (according to the data
	 *         stream) bit
	 */
	public boolean isIntensified() {
		// Bit 0x8 alone means intensified, but together with 0x4 it means non-display, so
		// visibility is checked first.
		if ((attribute != -1) && isVisible()
				&& ((attribute & 8) != 0))
			return true;
		else
			return false;
	}

	/**
	 * Returns whether this Field is the visible bit. That is, field is not a
	 * non-display field.
	 * 
	 * @return whether this Field is the visible bit
	 */
	public boolean isVisible() {
		// Bits 0x8 and 0x4 both set means non-display; any other combination of the two is
		// visible.
		if ((attribute != -1)
				&& ((attribute & 0xc) != 0xc))
			return true;
		else
			return false;
	}

	/**
	 * Returns whether this Field is still valid, that is, whether the screen
	 * has not changed since this Field was read. To be safe read all of the
	 * fields again.
	 * 
	 * @return whether this Field is still valid
	 */
	public boolean isValid() {
		if (generation == screen.getGeneration())
			return true;
		else
			return false;
	}

	/**
	 * Returns the attribute byte for this Field. If this Field is -1 then this
	 * Field is only a field attribute.
	 * 
	 * @return the attribute byte for this Field
	 */
	public int getAttribute() {
		return attribute;
	}

	/**
	 * Returns the field number for this Field.
	 * 
	 * @return the field number
	 */
	public int getFieldNumber() {
		return fieldNumber;
	}

	/**
	 * Returns the column for this Field.
	 * 
	 * @return the column for this Field
	 */
	public int getColumn() {
		return location.getColumn();
	}

	/**
	 * Returns the row for this Field.
	 * 
	 * @return the row for this Field
	 */
	public int getRow() {
		return location.getRow();
	}

	/**
	 * Returns the location for this Field.
	 * 
	 * @return the location for this Field
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * Returns the offset of some position on a screen from this Field.
	 * 
	 * @param otherLocation
	 *            the position
	 * @return the offset from this Field, or -1 if the position is not in this
	 *         Field
	 */
	public int getOffset(Location otherLocation) {
		int start = location.getPosition();
		int position = otherLocation.getPosition();
		int length = value.length();
		int offset = -1;
		// The end test is inclusive, so the position just past the last character returns an
		// offset equal to the value length.
		if ((position >= start) && position <= (start + length)) {
			offset = position - start;
		} else {
			// the field may wrap around the end of the screen
			int pageLength = screen.getRows() * screen.getColumns();
			if ((start + length) >= pageLength) {
				int lastPosition = (start + length) % pageLength;
				if (position <= lastPosition)
					offset = (length - lastPosition) + position;
			}
		}
		return offset;
	}

	/**
	 * Returns the value of this Field. If the field is not visible and hidden
	 * values are not shown then this method returns spaces.
	 * 
	 * @return the value of this Field
	 */
	public String getValue() {
		if (isVisible() || showHidden)
			return value;
		else {
			// Hidden values are masked with the same number of spaces so the length, and the
			// offsets that depend on it, stay the same.
			char[] spaces = new char[value.length()];
			Arrays.fill(spaces, ' ');
			return new String(spaces);
		}
	}

	/**
	 * Returns a String representing the Field. It contains the field number,
	 * row, column, and value.
	 * 
	 * @return a String representing the Field
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		synchronized (sb) {
			sb.append("Field=").append(fieldNumber).append(",");
			sb.append("Row=").append(location.getRow()).append(",");
			sb.append("Column=").append(location.getColumn()).append(",");
			// This uses getValue, so hidden values appear as spaces unless showHidden is set.
			sb.append("Value=").append('"').append(getValue()).append('"');
		}
		return sb.toString();
	}

	/**
	 * Compares the specified object with this Field. Two Field objects are
	 * considered equal if they have the same field number, location, value and
	 * screen generation.
	 * 
	 * @param obj
	 *            the Object to be compared
	 * @return whether the specified object is the same as this object
	 */
	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj instanceof Field) {
			Field field = (Field) obj;
			// Attribute, showHidden and screen are not compared. The same field read after a
			// screen change is unequal because its generation differs.
			equal = (field.fieldNumber == fieldNumber)
					&& (field.generation == generation)
					&& field.value.equals(value)
					&& field.location.equals(location);
		}
		return equal;
	}

	/**
	 * Returns a hash code from the values that equals compares.
	 * 
	 * @return the hash code
	 */
	@Override
	public int hashCode() {
		return Objects.hash(fieldNumber, generation, value, location);
	}

}
