package com.talrorel.ui;

/**
 * Determines if a row/column have a feature.
 */
public class FeatureHelper {

	/**
	 * Modified
	 */
	public final static short MODIFIED = 0x0001;

	/**
	 * Protected
	 */
	public final static short PROTECTED = 0x0002;

	/**
	 * Modified protected
	 */
	public final static short FEATURE = MODIFIED | PROTECTED;

	/**
	 * Modified protected mask
	 */
	public final static short FEATURE_MASK = MODIFIED | PROTECTED;

	/**
	 * Detectable mark
	 */
	public final static short DETECTABLE_MARK = 0x0004;

	/**
	 * Numeric mark
	 */
	public final static short NUMERIC_MARK = 0x0008;

	/**
	 * Bold mark
	 */
	public final static short BOLD_MARK = 0x0010;

	/**
	 * Underline mark
	 */
	public final static short UNDERLINE_MARK = 0x0020;

	/**
	 * Blink mark
	 */
	public final static short BLINK_MARK = 0x0040;

	/**
	 * Reverse mark
	 */
	public final static short REVERSE_MARK = 0x0080;

	/**
	 * Hidden mask. If foreground color and background color are black, the
	 * character is hidden.
	 */
	public final static short HIDDEN_MASK = (short) 0xff00;

	/**
	 * Color black
	 */
	public final static short COLOR_BLACK = 0x0000;

	/**
	 * Color red
	 */
	public final static short COLOR_RED = 0x0001;

	/**
	 * Color green
	 */
	public final static short COLOR_GREEN = 0x0002;

	/**
	 * Color yellow
	 */
	public final static short COLOR_YELLOW = 0x0003;

	/**
	 * Color blue
	 */
	public final static short COLOR_BLUE = 0x0004;

	/**
	 * Color magenta
	 */
	public final static short COLOR_MAGENTA = 0x0005;

	/**
	 * Color cyan
	 */
	public final static short COLOR_CYAN = 0x0006;

	/**
	 * Color white
	 */
	public final static short COLOR_WHITE = 0x0007;

	/**
	 * Color turquoise
	 */
	public final static short COLOR_TURQUOISE = 0x0008;

	/**
	 * Color pink
	 */
	public final static short COLOR_PINK = 0x0009;

	/**
	 * Color orange
	 */
	public final static short COLOR_ORANGE = 0x000a;

	/**
	 * Color light gray
	 */
	public final static short COLOR_LIGHT_GRAY = 0x000b;

	/**
	 * Color dark gray
	 */
	public final static short COLOR_DARK_GRAY = 0x000c;

	/**
	 * Color bold
	 */
	public final static short COLOR_BOLD = 0x000e;

	/**
	 * Color default
	 */
	public final static short COLOR_DEFAULT = 0x000f;

	/**
	 * Is modified?
	 * 
	 * @param feature The short representing the row/column
	 * @return Is modified?
	 */
	public static boolean isModified(int feature) {
		// The check is an exact match against the two-bit field, not a test of a single bit, so a
		// cell with both MODIFIED and PROTECTED set (value 3, FEATURE) is reported as neither
		// modified nor protected here.
		if ((feature & FEATURE_MASK) == MODIFIED)
			return true;
		else
			return false;
	}

	/**
	 * Is protected?
	 * 
	 * @param feature The short representing the row/column
	 * @return Is protected?
	 */
	public static boolean isProtected(int feature) {
		// As with isModified, only the pattern PROTECTED alone matches; 0x0003 gives false.
		if ((feature & FEATURE_MASK) == PROTECTED)
			return true;
		else
			return false;
	}

	/**
	 * Is hidden?
	 * 
	 * @param feature The short representing the row/column
	 * @return Is hidden?
	 */
	public static boolean isHidden(int feature) {
		// Foreground and background both being COLOR_BLACK (0) means hidden, so any feature whose
		// top byte is zero, including a feature of 0, counts as hidden.
		if (getForeground(feature) == COLOR_BLACK
				&& getBackground(feature) == COLOR_BLACK)
			return true;
		else
			return false;
	}

	/**
	 * Is reverse?
	 * 
	 * @param feature The short representing the row/column
	 * @return Is reverse?
	 */
	public static boolean isReverse(int feature) {
		if ((feature & REVERSE_MARK) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Is blink?
	 * 
	 * @param feature The short representing the row/column
	 * @return Is blink?
	 */
	public static boolean isBlink(int feature) {
		if ((feature & BLINK_MARK) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Is bold?
	 * 
	 * @param feature The short representing the row/column
	 * @return Is bold?
	 */
	public static boolean isBold(int feature) {
		if ((feature & BOLD_MARK) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Is underline?
	 * 
	 * @param feature The short representing the row/column
	 * @return Is underline?
	 */
	public static boolean isUnderline(int feature) {
		if ((feature & UNDERLINE_MARK) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Is numeric?
	 * 
	 * @param feature The short representing the row/column
	 * @return Is numeric?
	 */
	public static boolean isNumeric(int feature) {
		if ((feature & NUMERIC_MARK) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Is any feature bit set?
	 * 
	 * @param feature The short representing the row/column
	 * @return Is any feature bit set?
	 */
	public static boolean isFeature(int feature) {
		// True for any nonzero value, colors included, so a cell with only a foreground color set
		// still counts as having a feature.
		if (feature != 0)
			return true;
		else
			return false;
	}

	/**
	 * Get foreground color.
	 * 
	 * @param feature The short representing the row/column
	 * @return Foreground color
	 */
	public static short getForeground(int feature) {
		// The foreground occupies bits 12 to 15. The unsigned shift plus the 0xf mask also strips
		// the sign extension of a negative short, e.g. (short) 0xf200 gives 15, not -1.
		return (short) ((feature >>> 12) & 0xf);
	}

	/**
	 * Get background color.
	 * 
	 * @param feature The short representing the row/column
	 * @return Background color
	 */
	public static short getBackground(int feature) {
		// The background occupies bits 8 to 11, e.g. 0x4200 gives 2 (COLOR_GREEN).
		return (short) ((feature >>> 8) & 0xf);
	}

	/**
	 * Set foreground color
	 * 
	 * @param feature short representing the row/column
	 * @param color Foreground color
	 * @return Short with foreground color set
	 */
	public static short setForeground(short feature, short color) {
		// Clears bits 12 to 15 while keeping the background and the low flag bits.
		feature = (short) (feature & 0xfff);
		// The color must lie in 0 to 15; larger values spill past bit 15 and are lost by the cast,
		// e.g. COLOR_BLUE gives 0x4000.
		feature = (short) (feature | (color << 12));
		return feature;
	}

	/**
	 * Set background color
	 * 
	 * @param feature short representing the row/column
	 * @param color Background color
	 * @return Short with background color set
	 */
	public static short setBackground(short feature, short color) {
		// Clears bits 8 to 11 only, leaving the foreground and the flags intact.
		feature = (short) (feature & 0xf0ff);
		// A color above 15 would overwrite foreground bits, because nothing masks it before the
		// shift.
		feature = (short) (feature | (color << 8));
		return feature;
	}

	/**
	 * Blank constructor.
	 */
	protected FeatureHelper() {
	}
}
