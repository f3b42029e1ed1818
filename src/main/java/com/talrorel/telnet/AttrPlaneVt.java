package com.talrorel.telnet;

import com.talrorel.ui.FeatureHelper;

import java.util.Arrays;

/**
 * Cell attribute plane for VT100, etc.
 */

public final class AttrPlaneVt
  extends FeatureHelper {

  private static final short NUL = 0;

  private static final short DEFAULT = 8192;

  /**
   * Indexed by the SGR color digit, so 30..37 and 40..47 map to 0..7 here.
   */
  private static final short[] COLORS = {
    COLOR_BLACK, COLOR_RED, COLOR_GREEN, COLOR_YELLOW, COLOR_BLUE, COLOR_MAGENTA, COLOR_CYAN,
    COLOR_WHITE};

  private short[] myAttrs;
  private ModelVt myModel;
  private short myCurrent;
  private short mySaved;

  /**
   * Constructor that allocates space and sets to
   * default attribute.
   * @param model The model object.
   */
  AttrPlaneVt(ModelVt model) {

    myModel = model;

    int width = myModel.getWidth();
    int height = myModel.getHeight();

    myAttrs = new short[width * height];
    myCurrent = DEFAULT;
  }

  /**
   * Test empty cell for modify.
   * @param pos The location.
   * @return True if modify, false otherwise.
   */
  boolean isModifiedAt(int pos) {
    return isModified(myAttrs[pos]);
  }

  /**
   * Test cell for hidden.
   * @param pos The location.
   * @return True if hidden, false otherwise.
   */
  boolean isHiddenAt(int pos) {
    return isHidden(myAttrs[pos]);
  }

  /**
   * Test explicit attribute.
   * @param pos The location
   * @return True if attribute.
   */
  boolean isAttrAt(int pos) {
    return isFeature(myAttrs[pos]);
  }

  /**
   * Sets the current attr at position. A NUL current attr
   * is stored as 3.
   * @param pos The location.
   */
  void setAttrAt(int pos) {
    // A stored NUL means an untouched cell, so a NUL current attr is stored as 3 to keep a written
    // cell apart from a cleared one.
    myAttrs[pos] = (myCurrent == NUL ? (short) 3 : myCurrent);
  }

  /**
   * Resets current attr to default.
   */
  void resetAttr() {
    myCurrent = DEFAULT;
  }

  /**
   * Sets the current attr.
   * @param value The value.
   */
  void setAttr(int value) {

    switch(value) {

      case 0:
        myCurrent = DEFAULT;
        break;
      case 1:
        myCurrent |= BOLD_MARK;
        break;
      case 4:
        myCurrent |= UNDERLINE_MARK;
        break;
      case 5:
        myCurrent |= BLINK_MARK;
        break;
      case 7:
        myCurrent |= REVERSE_MARK;
        break;
      case 8:
        myCurrent &= ~HIDDEN_MASK;
        break;
      case 22:
        myCurrent &= ~BOLD_MARK;
        break;
      case 24:
        myCurrent &= ~UNDERLINE_MARK;
        break;
      case 25:
        myCurrent &= ~BLINK_MARK;
        break;
      case 27:
        myCurrent &= ~REVERSE_MARK;
        break;
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
        // Colors are applied only while bits above the low byte are set; after SGR 8 clears them,
        // later color codes are ignored until SGR 0 restores the default.
        if((myCurrent & HIDDEN_MASK) != 0) {
          // Keeps the low 12 bits and replaces the foreground nibble, e.g. SGR 31 on DEFAULT gives
          // 0x1000.
          myCurrent &= 0xfff;
          myCurrent |= (COLORS[value - 30] << 12);
        }
        break;
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
        if((myCurrent & HIDDEN_MASK) != 0) {
          // Keeps every nibble but bits 8-11, then puts the background color there, e.g. SGR 44
          // sets 0x0400.
          myCurrent &= 0xf0ff;
          myCurrent |= (COLORS[value - 40] << 8);
        }
      // Unlisted SGR codes leave the current attr unchanged.
      default:
    }
  }

  /**
   * Sets modify flag in current.
   * @param isModified Flag.
   */
  void setModified(boolean isModified) {
    if(isModified) {
      // Clearing only bit 1 leaves bit 0 as it was; false clears both low bits.
      myCurrent &= ~2;
    }
    else {
      myCurrent &= ~3;
    }
  }

  /**
   * Gets attribute at position. A NUL cell reads as 3.
   * @param pos The position.
   * @return The attribute.
   */
  short getAttrAt(int pos) {
    // Cleared cells read back the same value setAttrAt stores for a NUL current attr.
    return myAttrs[pos] == NUL ? (short) 3 : myAttrs[pos];
  }

  /**
   * Clears the plane to NUL between begin and end.
   * @param begin Beginning offset.
   * @param end Ending offset.
   */
  void clearAttrs(int begin, int end) {
    Arrays.fill(myAttrs, begin, end, NUL);
  }

  /**
   * Scrolls the plane.
   * @param top The beginning offset.
   * @param bottom The end of plane.
   */
  void scrollUp(int top, int bottom) {

    int width = myModel.getWidth();

    // Offsets are flat indexes; the range top..bottom must span at least one row of width cells.
    System.arraycopy(myAttrs, top + width, myAttrs, top,
      bottom - top - width);

    Arrays.fill(myAttrs, bottom - width, bottom, NUL);
  }

  /**
   * Scrolls the plane.
   * @param top The beginning offset.
   * @param bottom The end of plane.
   */
  void scrollDown(int top, int bottom) {

    int width = myModel.getWidth();

    // arraycopy handles the overlapping source and target, so the rows shift down without being
    // overwritten first.
    System.arraycopy(myAttrs, top, myAttrs, top + width,
      bottom - top - width);

    Arrays.fill(myAttrs, top, top + width, NUL);
  }

  /**
   * Saves the current attr.
   */
  void save() {
    mySaved = myCurrent;
  }

  /**
   * Restores the current attr.
   */
  void restore() {
    myCurrent = mySaved;
  }
}
