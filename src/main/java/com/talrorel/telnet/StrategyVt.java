/*
 * Turns each incoming character of the VT stream into an action on a ModelVt. One instance of each
 * nested strategy is registered under its toString name, find looks a strategy up, and process
 * applies it to the model with the current character. Number and Increment build up parameters in
 * the model, which command strategies later read with getNumber(index, default). The cursor is a
 * single linear offset, so row is cursor / width and column is cursor % width. Number, Increment
 * and Skip return false from process, and every other strategy returns true.
 */
package com.talrorel.telnet;

import com.talrorel.util.TalrorelException;

import java.util.HashMap;

/**
 * Provides base interface and common static factory method for the various
 * VT "strategies" used by the finite-state machine to process the character
 * stream.
 */

abstract class StrategyVt
{
  // Map of VT strategies keyed by name.

  private static HashMap myNameMap = new HashMap() ;

  // Static initializer to register all the strategies by name.

  static
  {
    // Each strategy is created once and shared, so strategies keep no state of their own. A name
    // that repeats an earlier one would replace it in the map, and Null's toString returns null,
    // which HashMap accepts as a key.
    StrategyVt s ;

    myNameMap.put((s = new Display()).toString(), s) ;
    myNameMap.put((s = new Null()).toString(), s) ;
    myNameMap.put((s = new Skip()).toString(), s) ;
    myNameMap.put((s = new Number()).toString(), s) ;
    myNameMap.put((s = new Increment()).toString(), s) ;
    myNameMap.put((s = new MoveCursor()).toString(), s) ;
    myNameMap.put((s = new MoveRowColumn()).toString(), s) ;
    myNameMap.put((s = new RowColumn()).toString(), s) ;
    myNameMap.put((s = new Row()).toString(), s) ;
    myNameMap.put((s = new Return()).toString(), s) ;
    myNameMap.put((s = new Linefeed()).toString(), s) ;
    myNameMap.put((s = new Backspace()).toString(), s) ;
    myNameMap.put((s = new Codepage()).toString(), s) ;
    myNameMap.put((s = new Answerback()).toString(), s) ;
    myNameMap.put((s = new Bell()).toString(), s) ;
    myNameMap.put((s = new Keypad()).toString(), s) ;
    myNameMap.put((s = new Attribute()).toString(), s) ;
    myNameMap.put((s = new Led()).toString(), s) ;
    myNameMap.put((s = new Set()).toString(), s) ;
    myNameMap.put((s = new Reset()).toString(), s) ;
    myNameMap.put((s = new Clear()).toString(), s) ;
    myNameMap.put((s = new Erase()).toString(), s) ;
    myNameMap.put((s = new CharSet0()).toString(), s) ;
    myNameMap.put((s = new CharSet1()).toString(), s) ;
    myNameMap.put((s = new Save()).toString(), s) ;
    myNameMap.put((s = new Device()).toString(), s) ;
    myNameMap.put((s = new ScrollRegion()).toString(), s) ;
    myNameMap.put((s = new SetTab()).toString(), s) ;
    myNameMap.put((s = new ResetTab()).toString(), s) ;
    myNameMap.put((s = new Tab()).toString(), s) ;
    myNameMap.put((s = new Here()).toString(), s) ;
  }

  /**
   * Dummy private constructor for restriction to static methods and enclosed
   * classes.
   */

  private StrategyVt()
  {
  }

  /**
   * Finds a VT strategy by name.
   * 
   * @param  name  Name assigned to strategy.
   * 
   * @return  Strategy found.
   */

  static StrategyVt find(String name)
  {
    // HashMap.get returns null for a name that was never registered, and find(null) returns the
    // Null strategy because it is stored under the null key.
    return((StrategyVt) myNameMap.get(name)) ;
  }

  /**
   * Derived classes should return their name so find(String name) works
   * with it.
   * 
   * @return  Name of the strategy.
   */

  public abstract String toString() ;

  /**
   * Processes the strategy.
   * 
   * @param  model  Pointer to the model holding the terminal.
   * @param  c      Next incoming character from the data stream.
   * 
   * @return  Result of processing the character.
   */

  abstract boolean process(ModelVt model, char c) throws TalrorelException ;

  private static final class Display extends StrategyVt
  {
    private Display()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // The character c is not used; the model displays the pending sequence.
      model.displaySequence() ;

      return(true) ;
    }

    public String toString()
    {
      return("") ;
    }
  }

  private static final class Null extends StrategyVt
  {
    private Null()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // Consumes the character with no effect on the model.
      return(true) ;
    }

    public String toString()
    {
      return(null) ;
    }
  }

  private static final class Skip extends StrategyVt
  {
    private Skip()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // Does nothing and returns false, unlike Null, which also does nothing but returns true.
      return(false) ;
    }

    public String toString()
    {
      return("SKIP") ;
    }
  }

  private static final class Number extends StrategyVt
  {
    private Number()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // Hands each parameter character to the model, which accumulates the current number.
      model.appendNumber(c) ;

      return(false) ;
    }

    public String toString()
    {
      return("NUMBER") ;
    }
  }

  private static final class Increment extends StrategyVt
  {
    private Increment()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // Moves on to the next parameter slot, so the count that Attribute and Led read is the index
      // of the last parameter.
      model.incrementNumberCount() ;

      return(false) ;
    }

    public String toString()
    {
      return("INCREMENT") ;
    }
  }

  private static final class MoveCursor extends StrategyVt
  {
    private MoveCursor()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // With parameters 5 and 10 this becomes moveCursor(4, 9); with none, both default to 1 and
      // the cursor goes to 0, 0.
      model.moveCursor(model.getNumber(0, 1) - 1,  /* Zero-based terminal in a
        one-based VT world. */
        model.getNumber(1, 1) - 1) ;

      return(true) ;
    }

    public String toString()
    {
      return("ESC[H|f") ;
    }
  }

  private static final class MoveRowColumn extends StrategyVt
  {
    private MoveRowColumn()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      switch (c)
      {
        case 'G':
          // The row is kept from the cursor offset divided by the width; the one-based parameter
          // defaults to 1.
          model.moveCursor(model.getCursor() / model.getWidth(),
            model.getNumber(0, 1) - 1) ;

          break ;  // Horizontal move.

        // Keeps the column from cursor % width; width 80, cursor 165 and parameter 10 give
        // moveCursor(9, 5).
        case 'd':
          model.moveCursor(model.getNumber(0, 1) - 1,
            model.getCursor() % model.getWidth()) ;

          break ;  // Vertical move.
      }

      return(true) ;
    }

    public String toString()
    {
      return("ESC[#G|d") ;
    }
  }

  private static final class RowColumn extends StrategyVt
  {
    private RowColumn()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // Up and left negate the count, and a missing count defaults to 1, so ESC[A moves one row
      // up. Final characters other than A to D change nothing but still return true.
      switch (c)
      {
        case 'A':
          model.offsetCursor(-model.getNumber(0, 1), 0, false) ;

          break ;

        case 'B':
          model.offsetCursor(model.getNumber(0, 1), 0, false) ;

          break ;

        case 'C':
          model.offsetCursor(0, model.getNumber(0, 1), false) ;

          break ;

        case 'D':
          model.offsetCursor(0, -model.getNumber(0, 1), false) ;

          break ;
      }

      return(true) ;
    }

    public String toString()
    {
      return("ESC[A|B|C|D") ;
    }
  }

  private static final class Row extends StrategyVt
  {
    private Row()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // 0x84, 0x85 and 0x8D are the single-byte C1 forms of ESC D, ESC E and ESC M, so each pair
      // shares a case. These pass true as the third offsetCursor argument, as Linefeed does, while
      // the ESC[A to D moves pass false.
      switch (c)
      {
        case 'D':
        case 0x84:
          model.offsetCursor(1, 0, true) ;

          break ;

        case 'E':
        case 0x85:
          // Moves down one row and back by the current column. Width 80 and cursor 165 give column
          // 5 and offsetCursor(1, -5, true), ending at column 0 of the next row.
          model.offsetCursor(1, -(model.getCursor() % model.getWidth()), true) ;

          break ;

        case 'M':
        case 0x8D:
          model.offsetCursor(-1, 0, true) ;
      }

      return(true) ;
    }

    public String toString()
    {
      return("ESCD|E|M") ;
    }
  }

  private static final class Return extends StrategyVt
  {
    private Return()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // Only the row is kept; cursor 165 with width 80 gives row 2 and moveCursor(2, 0).
      int cursor = model.getCursor() ;
      int row = cursor / model.getWidth() ;

      model.moveCursor(row, 0) ;

      return(true) ;
    }

    public String toString()
    {
      return("CR") ;
    }
  }

  private static final class Linefeed extends StrategyVt
  {
    private Linefeed()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // When isLineFeed is false, the move is given as one full width of columns instead of one
      // row.
      if (model.isLineFeed())
      {
        model.offsetCursor(1, 0, true) ;
      }
      else
      {
        model.offsetCursor(0, model.getWidth(), true) ;
      }

      return(true) ;
    }

    public String toString()
    {
      return("LF") ;
    }
  }

  private static final class Backspace extends StrategyVt
  {
    private Backspace()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // At column 0 nothing happens, so backspace never wraps onto the previous row.
      if (model.getCursor() % model.getWidth() > 0)
      {
        model.offsetCursor(0, -1, false) ;
      }

      return(true) ;
    }

    public String toString()
    {
      return("BS") ;
    }
  }

  private static final class Codepage extends StrategyVt
  {
    private Codepage()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // SO (0x0E) picks set 1 and SI (0x0F) picks set 0; any other character leaves the set
      // unchanged.
      switch (c)
      {
        case 0x0E:
          model.setCodepage(1) ;  // Alternate character set.

          break ;

        case 0x0F:
          model.setCodepage(0) ;  // Standard character set.
      }

      return(true) ;
    }

    public String toString()
    {
      return("SI|SO") ;
    }
  }

  private static final class Answerback extends StrategyVt
  {
    private Answerback()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // Replies with the answerback whatever c is.
      model.sendAnswerback() ;

      return(true) ;
    }

    public String toString()
    {
      return("ENQ") ;
    }
  }

  private static final class Bell extends StrategyVt
  {
    private Bell()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // Only a count is raised here; nothing is sounded in this method.
      model.incrementAlarmCount() ;

      return(true) ;
    }

    public String toString()
    {
      return("BEL") ;
    }
  }

  private static final class Keypad extends StrategyVt
  {
    private Keypad()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // ESC> gives true and ESC= gives false.
      model.setStandardKeypad(c == '>') ;

      return(true) ;
    }

    public String toString()
    {
      return("ESC=|>") ;
    }
  }

  private static final class Attribute extends StrategyVt
  {
    private Attribute()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // The loop bound is inclusive, so count is the index of the last parameter. With count 1,
      // parameters 0 and 1 are applied in order, and a missing parameter reads as 0.
      for (int count = model.getNumberCount(), i = 0; i <= count; ++i)
      {
        model.setAttr(model.getNumber(i, 0)) ;
      }

      return(true) ;
    }

    public String toString()
    {
      return("ESC[m") ;
    }
  }

  private static final class Led extends StrategyVt
  {
    private Led()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // Also inclusive: ESC[0;2q first turns all LEDs off and then turns on the LED at index 1.
      for (int count = model.getNumberCount(), i = 0; i <= count; ++i)
      {
        int n = model.getNumber(i, 0) ;

        switch (n)
        {
          case 0:
            // ESC[0q turns all four LEDs off.
            for (int j = 0; j < 4; ++j)
            {
              model.setLed(j, false) ;
            }

            break ;

          default:
            // LEDs are numbered from 1, the model's index from 0.
            model.setLed(n - 1, true) ;
        }
      }

      return(true) ;
    }

    public String toString()
    {
      return("ESC[q") ;
    }
  }

  private static final class Set extends StrategyVt
  {
    private Set()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // A missing mode number defaults to 1. 'h' sets each mode and 'l' resets it, except mode 1,
      // where 'l' selects standard arrows. Mode 3 switches between 132 and 80 columns, and any
      // other mode number is ignored.
      switch (model.getNumber(0, 1))
      {
        case 1:
          model.setStandardArrows(c == 'l') ;

          break ;

        case 3:
          model.setWidth(c == 'h' ? 132 : 80) ;

          break ;

        case 6:
          model.setRelative(c == 'h') ;

          break ;

        case 7:
          model.setAutowrap(c == 'h') ;

          break ;

        case 20:
          model.setNewlineMode(c == 'h') ;
      }

      return(true) ;
    }

    public String toString()
    {
      return("ESC[?l|h") ;
    }
  }

  private static final class Reset extends StrategyVt
  {
    private Reset()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // Reinitializes the whole model; c is not used.
      model.init() ;

      return(true) ;
    }

    public String toString()
    {
      return("ESCc|[y") ;
    }
  }

  private static final class Clear extends StrategyVt
  {
    private Clear()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // len covers every cell, so width 80 and real height 24 give 1920. clearScreen takes a start
      // and an end one past the last cell to clear.
      int len = model.getWidth() * model.getRealHeight() ;
      int cursor = model.getCursor() ;

      // A missing parameter defaults to 0, which erases from the cursor to the end of the screen.
      switch (model.getNumber(0, 0))
      {
        case 0:
          model.clearScreen(cursor, len) ;

          break ;  // Down from cursor.

        // The end is one past the cursor, so the cursor's cell is erased too, as in case 0.
        case 1:
          model.clearScreen(0, cursor + 1) ;

          break ;  // Up from cursor to top.

        case 2:
          model.clearScreen(0, len) ;

          break ;  // AKA CLS.
      }

      // Attributes are reset even when the parameter matches no case.
      model.resetAttr(0) ;

      return(true) ;
    }

    public String toString()
    {
      return("ESC[J") ;
    }
  }

  private static final class Erase extends StrategyVt
  {
    private Erase()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      int width = model.getWidth() ;
      int cursor = model.getCursor() ;
      // The bounds come from the cursor's row. Width 80 and cursor 165 give row 2, so case 0
      // clears 165 to 240, case 1 clears 160 to 166 and case 2 clears 160 to 240.
      int row = cursor / width ;

      switch (model.getNumber(0, 0))
      {
        case 0:
          model.clearScreen(cursor, (row + 1) * width) ;

          break ;  // To eol.

        case 1:
          model.clearScreen(row * width, cursor + 1) ;

          break ;  // To start of line from cursor.

        case 2:
          model.clearScreen(row * width, (row + 1) * width) ;
      }

      model.resetAttr(0) ;

      return(true) ;
    }

    public String toString()
    {
      return("ESC[K") ;
    }
  }

  private static final class CharSet0 extends StrategyVt
  {
    private CharSet0()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // ESC( designates set G0. A, B and 0 select British, ASCII and line-drawing graphics, and
      // any other character leaves G0 unchanged.
      switch (c)
      {
        case 'A':
          model.setG(0, ModelVt.CODEPAGE_BRITISH) ;

          break ;

        case 'B':
          model.setG(0, ModelVt.CODEPAGE_ASCII) ;

          break ;

        case '0':  // Yes, it is a zero.
          model.setG(0, ModelVt.CODEPAGE_GRAPHICS) ;
      }

      return(true) ;
    }

    public String toString()
    {
      return("ESC(A|B|0") ;
    }
  }

  private static final class CharSet1 extends StrategyVt
  {
    private CharSet1()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // Offers the same three choices as CharSet0, applied to set G1 for ESC).
      switch (c)
      {
        case 'A':
          model.setG(1, ModelVt.CODEPAGE_BRITISH) ;

          break ;

        case 'B':
          model.setG(1, ModelVt.CODEPAGE_ASCII) ;

          break ;

        case '0':  // Yes, it is a zero.
          model.setG(1, ModelVt.CODEPAGE_GRAPHICS) ;
      }
      return(true) ;
    }

    public String toString()
    {
      return("ESC)A|B|0") ;
    }
  }

  private static final class Save extends StrategyVt
  {
    private Save()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // ESC7 and ESC8 pass true while ESC[s and ESC[u pass false, so each save and its restore use
      // the same flag.
      switch (c)
      {
        case '7':
          model.save(true) ; break ;

        case '8':
          model.restore(true) ; break ;

        case 's':
          model.save(false) ; break ;

        case 'u':
          model.restore(false) ;
      }

      return(true) ;
    }

    public String toString()
    {
      return("ESC7|8|[s|u") ;
    }
  }

  private static final class Device extends StrategyVt
  {
    private Device()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // A missing parameter defaults to 0, which sends the device code; 5 reports status, 6
      // reports the cursor position, and other values send nothing.
      switch (model.getNumber(0, 0))
      {
        case 0:
          model.sendDeviceCode() ;

          break ;

        case 5:
          model.sendDeviceStatus() ;

          break ;

        case 6:
          model.sendCursorPosition() ;

          break ;

        default:
          break ;
      }

      return(true) ;
    }

    public String toString()
    {
      return("ESCZ|[c|n") ;
    }
  }

  private static final class ScrollRegion extends StrategyVt
  {
    private ScrollRegion()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // The top defaults to 1 and the bottom to 0, and a bottom of 0 or less is replaced by the
      // real height, so ESC[r on a 24-line screen gives setScrollRegion(1, 24).
      int begin = model.getNumber(0, 1) ;  // Beginning line.
      int end = model.getNumber(1, 0) ;    // Ending line.

      if (end <= 0) end = model.getRealHeight() ;

      model.setScrollRegion(begin, end) ;

      return(true) ;
    }

    public String toString()
    {
      return("ESC[r") ;
    }
  }

  private static final class SetTab extends StrategyVt
  {
    private SetTab()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // Passes true to the same method that ResetTab's case 0 calls with false.
      model.setTab(true) ;

      return(true) ;
    }

    public String toString()
    {
      return("ESCH") ;
    }
  }

  private static final class ResetTab extends StrategyVt
  {
    private ResetTab()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // 0, the default, clears a single stop through setTab(false); 3 clears all of them through
      // resetTabs; other values do nothing.
      switch (model.getNumber(0, 0))
      {
        case 0:
          model.setTab(false) ;

          break ;

        case 3:
          model.resetTabs() ;
      }

      return(true) ;
    }

    public String toString()
    {
      return("ESC[g") ;
    }
  }

  private static final class Tab extends StrategyVt
  {
    private Tab()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      model.tab() ;

      return(true) ;
    }

    public String toString()
    {
      return("HT") ;
    }
  }

  private static final class Here extends StrategyVt
  {
    private Here()
    {
    }

    boolean process(ModelVt model, char c) throws TalrorelException
    {
      // Writes the character to the model's log with a HERE= prefix and changes nothing else.
      model.log("HERE=" + c) ;

      return(true) ;
    }

    public String toString()
    {
      return("HERE") ;
    }
  }
}
