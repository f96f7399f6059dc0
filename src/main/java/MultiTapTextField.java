/*
 * Editable text field driven by phone keys: digit keys cycle through the letters of keyTable by
 * repeated taps, other printable keys (and every printable key in landscape) insert directly, and
 * arrow keys move a caret across the wrapped lines. Each edit rewraps the buffer and reports to
 * the listener, which also receives results, cancels, back-outs and height changes. Refresh ticks
 * blink the caret and, after two ticks with no key, end the current multi-tap. Key handling
 * repaints through the canvas, so setCanvas must be called before any key arrives.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MultiTapTextField implements Refreshable {
  private static final char[] keysZero = { '0' };
  private static final char[] keysPunct = { '.', ',', '\'', '?', '!', '1' };
  private static final char[] keysAbc = { 'a', 'b', 'c', '2' };
  private static final char[] keysDef = { 'd', 'e', 'f', '3' };
  private static final char[] keysGhi = { 'g', 'h', 'i', '4' };
  private static final char[] keysJkl = { 'j', 'k', 'l', '5' };
  private static final char[] keysMno = { 'm', 'n', 'o', '6' };
  private static final char[] keysPqrs = { 'p', 'q', 'r', 's', '7' };
  private static final char[] keysTuv = { 't', 'u', 'v', '8' };
  private static final char[] keysWxyz = { 'w', 'x', 'y', 'z', '9' };
  /**
   * Row n belongs to digit key n, and each row ends with the digit itself, so key 2 gives a, b, c
   * and then 2.
   */
  private static final char[][] keyTable = { keysZero, keysPunct, keysAbc, keysDef, keysGhi, keysJkl, keysMno, keysPqrs, keysTuv, keysWxyz };
  /**
   * Indexed by caseMode: 0 smart case, 1 capitals, 2 small case, 3 raw key characters.
   */
  private static final String[] modeLabels = { "Abc", "ABC", "abc", "123" };

  private StringBuffer buffer;
  /**
   * Index of the character just before the caret; -1 puts the caret before the first character.
   */
  private int cursor;
  /**
   * True only while the last key press cycled a character in place; shouldCapitalize then looks
   * past that character.
   */
  private boolean repeating = false;
  private int tapIndex = 0;
  /**
   * Key of the character being cycled. Integer.MAX_VALUE and -1 match no key, so the next press
   * always starts a new character.
   */
  private int lastKey = 0;
  private byte caseMode;
  /**
   * 0 any text, 1 digits only, 2 no digits, as filtered in insertChar.
   */
  private byte inputType;
  private short maxLength;
  private String[] lines;
  private Font font;
  /**
   * Stays -1 until the first layout; layoutLines reports height changes only after that.
   */
  private int textHeight;
  private int width;
  private boolean focused;
  private boolean cursorVisible = true;
  private TextFieldListener listener;
  private MenuScreen2 canvas;
  private volatile int idleTicks = 0;

  public MultiTapTextField(Font font, int width , TextFieldListener behaviour) {
    this.font = font;
    listener = behaviour;
    caseMode = 0;
    inputType = 0;
    focused = false;
    textHeight = -1;
    this.width = width;
    maxLength = Short.MAX_VALUE;
    setString(null);
    RefreshTask.addUpdatable(this);
  }

  public void setCanvas(MenuScreen2 cls) {
    canvas = cls;
  }

  public void setListener(TextFieldListener l2) {
    listener = l2;
  }

  public void setFocused(boolean b) {
    focused = b;
  }

  public void setMaxLength(short max) {
    maxLength = max;
  }

  public void setWidth(int w) {
    width = w;
    layoutLines();
  }

  public void setInputType(byte type) {
    inputType = type;
    switch(inputType) {
      case 0: {caseMode = 0; break;}
      // Digits-only forces raw key characters; a type other than 0, 1 or 2 leaves caseMode
      // unchanged.
      case 1: {caseMode = 3; break;}
      case 2: {caseMode = 0; break;}
      default: break;
    }
  }

  private void moveCursorLeft() {
    cursor--;
    if (cursor < -1) {
      cursor = -1;
    }
  }

  private void moveCursorRight() {
    cursor++;
    if (cursor > buffer.length()-1) {
      cursor = buffer.length()-1;
    }
  }

  // for changing the cursor position: going up == -1; going down == 1
  private void moveCursorLine(byte upDown) {
    int currentIndex = 0, currentHeight = cursor + 1;

    // The walk stops on the last line, so a caret after the last character stays on that line.
    while ((currentIndex < lines.length-1) && (currentHeight >= lines[currentIndex].length())) {
      currentHeight -= lines[currentIndex].length();
      currentIndex++;
    }

    int currentPos = font.substringWidth(lines[currentIndex], 0, currentHeight);
    // jump is one less than the line's start index, so jump plus a column gives a cursor. With
    // lines "hello " and "world" and cursor 7, the column is 2 and jump is 5.
    int jump = cursor - currentHeight;

    // Moving down, jump steps over the current line; moving up, it steps back over the previous
    // one.
    if (upDown == 1) jump += lines[currentIndex].length();
    currentIndex += upDown;
    // Above the first line the caret goes to the start; below the last, to the end.
    if (currentIndex < 0) {
      cursor = -1;
      return;
    } else if (currentIndex >= lines.length) {
      currentIndex--;
      cursor = buffer.length()-1;
      return;
    }

    if (upDown == -1) jump -= lines[currentIndex].length();

    currentHeight = 0;
    // Finds the first column wider than the old x; reaching the line's end first puts the caret
    // before its last character.
    while (font.substringWidth(lines[currentIndex], 0, currentHeight) <= currentPos) {
      currentHeight++;
      if (currentHeight >= lines[currentIndex].length()) {
        cursor = jump + (currentHeight-1);
        return;
      }
    }
    int before = Math.abs(currentPos - font.substringWidth(lines[currentIndex], 0, currentHeight-1));
    int after = Math.abs(currentPos - font.substringWidth(lines[currentIndex], 0, currentHeight));
    // Picks the nearer of the two column edges, the later one on a tie. With edges at 18 and 23
    // pixels and an old x of 20, the caret stays at the left edge.
    if (after <= before) currentHeight++;
    cursor = jump + (currentHeight-1);
  }

  private void layoutLines() {
    int oldTextHeight = textHeight;
    // Wraps at the full width; the height is the line count times the font height.
    lines = TextUtil.wrapText(buffer.toString(), font, 0, width);
    textHeight = (font.getHeight() * lines.length);
    if ((oldTextHeight != -1) && (oldTextHeight != textHeight)) listener.onHeightChanged(0, oldTextHeight, textHeight);
  }

  private void nextCaseMode() {
    // Digits-only stays at 3, input type 2 cycles 0 to 2, and any other type cycles 0 to 3.
    if (inputType == 1) {
      caseMode = 3;
      return;
    } else if (inputType == 2) {
       caseMode++;
       if (caseMode > 2) {
         caseMode = 0;
       }
       return;
    }
    caseMode++;
    if (caseMode > 3) {
      caseMode = 0;
    }
  }

  public int length() {
    return buffer.length();
  }

  public void reset() {
    tapIndex = 0;
    lastKey = 0;
    setString(null);
  }

  private void deleteChar() {
    if ((buffer.length() == 0) || (cursor < 0)) return;
    buffer.deleteCharAt(cursor);
    layoutLines();
    moveCursorLeft();
    notifyChanged();
  }

  public void notifyChanged() {
    if (listener != null) listener.onTextChanged(this, buffer.toString());
  }

  public boolean onKeyRepeat(int keyCode, int gameAction) {
    // Only delete and arrow keys act on repeat; every other key returns false, so a held digit
    // doesn't cycle its letters.
    if ((keyCode == GameScreen.softKeyRight) || (keyCode == GameScreen.clearKey) || (keyCode == 8)) {
      onKey(keyCode, gameAction);
      return true;
    } else if (GameScreen.isArrowKey(keyCode, gameAction)) {
      onKey(keyCode, gameAction);
      return true;
    }
    return false;
  }

  public boolean onKey(int keyCode, int gameAction) {
    idleTicks = 0;
    repeating = false;
    if (((keyCode == GameScreen.softKeyLeft) || ((gameAction == GameCanvas.FIRE) && !GameScreen.isPrintable(keyCode)) ||
      (keyCode == 10))) {
      listener.onResult(this, buffer.toString());
      return true;
    } else if ((keyCode == GameScreen.softKeyBack) || (MenuScreen2.isLandscape && (keyCode == GameScreen.softKeyRight))) {
      listener.onBackAtStart(this);
      return true;
    } else if ((keyCode == GameScreen.softKeyRight) && (buffer.length() == 0)) {
      listener.onBackAtStart(this);
      return true;
    } else if ((keyCode == GameScreen.softKeyRight) || (keyCode == GameScreen.clearKey) || (keyCode == 8)) {
      lastKey = keyCode;
      deleteChar();
      // Emptying the field by deleting reports a cancel.
      if (buffer.length() == 0) listener.onCancel(this);
      return true;
    } else if (GameScreen.isTextModeKey(keyCode, gameAction)) {
      nextCaseMode();
      canvas.repaint();
      return true;
    }

    if (keyCode == GameScreen.starKey) {
    }

    if (GameScreen.isArrowKey(keyCode, gameAction)) {
      cursorVisible = true;
      switch (gameAction) {
        case GameCanvas.UP: {
          // UP or DOWN on an empty field leaves it instead of moving the caret.
          if (buffer.length() == 0) {
            listener.onBackAtStart(this);
            break;
          }
          moveCursorLine((byte) -1);
          break;
        }
        case GameCanvas.LEFT: {
          moveCursorLeft();
          break;
        }
        case GameCanvas.RIGHT: {
          moveCursorRight();
          break;
        }
        case GameCanvas.DOWN: {
          if (buffer.length() == 0) {
            listener.onBackAtStart(this);
            break;
          }
          moveCursorLine((byte) 1);
          break;
        }
      }
      // An arrow key becomes lastKey, so the next digit starts a new character.
      lastKey = keyCode;
      canvas.repaint();
      return true;
    } else if (GameScreen.isPrintable(keyCode)) {
      if (caseMode == 3) keyCode = GameScreen.toKeyChar(keyCode);
      if (MenuScreen2.isLandscape) {
        insertChar((char) keyCode);
        canvas.repaint();
        return true;
      } else if (!GameScreen.isDigit(keyCode) && (keyCode != GameScreen.spaceKey)) {
        insertChar((char) keyCode);
        canvas.repaint();
        return true;
      }
      
      if (keyCode != lastKey) {
        // The length limit is checked only when a new character starts; cycling replaces in place.
        if (buffer.length() >= maxLength) return true;
        if ((caseMode == 3) || (keyCode == GameScreen.spaceKey)) {
          // In raw mode and for space, pressing the same key again adds another character instead
          // of cycling.
          lastKey = Integer.MAX_VALUE;
        } else {
          lastKey = keyCode;
        }
        tapIndex = 0;
        char ch;
        if ((caseMode == 3) || (keyCode != GameScreen.spaceKey)) ch = keyToChar(keyCode);
        else ch = ' ';
        if (buffer.length() == 0) {
          buffer.append(ch);
        } else if (cursor == buffer.length()-1) {
          buffer.append(ch);
        } else {
          buffer.insert(cursor+1, ch);
        }
        layoutLines();
        moveCursorRight();
        notifyChanged();
        canvas.repaint();
        return true;
      } else {
        // Same key again: the character before the caret is replaced with the next one in its row.
        // Pressing 2 five times in small case gives a, b, c, 2, then a again.
        repeating = true;
        tapIndex++;
        char ch = keyToChar(keyCode);
        buffer.setCharAt(cursor, ch);
        layoutLines();
        notifyChanged();
        canvas.repaint();
        return true;
      }
    }
    return false;
  }

  private void insertChar(char ch) {
    if (buffer.length() >= maxLength) return;
    if ((inputType == 1) && !GameScreen.isDigit(ch)) return; // numeric
    else if ((inputType == 2) && GameScreen.isDigit(ch)) return; // string only!
    
    tapIndex = 0;

    if (shouldCapitalize()) {
      ch = Character.toUpperCase(ch);
    }

    if (buffer.length() == 0) {
      buffer.append(ch);
    } else if (cursor == buffer.length()-1) {
      // Two spaces typed at the end after a word turn the first into a full stop, so "hi " plus a
      // space becomes "hi. "; after a space or a sentence end the space is simply added.
      if (buffer.charAt(cursor) == ' ' && ch == ' ') {
        if (cursor-1 >= 0) {
          char last = buffer.charAt(cursor-1);
          if (last == ' ' || TextUtil.isSentenceEnd(last)) {
            buffer.append(ch);
          } else {
            buffer.setCharAt(cursor, '.');
            buffer.append(" ");
          }
        } else {
          buffer.append(ch);
        }
      } else {
        buffer.append(ch);
      }
    } else {
      buffer.insert(cursor+1, ch);
    }
    layoutLines();
    moveCursorRight();
    notifyChanged();
  }

  public void refresh() {
    if ((canvas != null) && canvas.isShown() && focused) {
      idleTicks++;
      // After two idle ticks, a press of the same key starts a new character.
      if (idleTicks >= 2) {
        lastKey = -1;
        idleTicks = 0;
      }
      cursorVisible = !cursorVisible;
      GameScreen.refreshScene();
    }
  }

  private boolean shouldCapitalize() {
    if (caseMode != 0) return false;
    // If empty, always capitalize
    if (buffer.length() == 0) return true;

    // skip over spaces to determine whether capitalization is appropriate
    if (!repeating && (cursor < 0)) {
      return true;
    } else if (repeating && (cursor <= 0)) {
      return true;
    }

    // When repeating, the character at the cursor is the one being cycled, so the scan starts one
    // earlier. With "Hi. " and cursor 3, the scan passes the space, finds '.', and capitalises.
    int inc = cursor;
    if (repeating) inc = cursor-1;
    char prevChar = ' ';
    while ((prevChar == ' ') && (inc >= 0)) {
      prevChar = buffer.charAt(inc);
      inc--;
    }

    // if prev char is sentence end, capitalize
    if (TextUtil.isSentenceEnd(prevChar)) {
      return true;
    } else if (TextUtil.isAlphanumeric(prevChar)) {
      return false;
    } else {
      return false;
    }
  }

  /**
   * Returns the character represented by the given key code, taking into account the cycling
   * multi-press order and the character case.  Note that the resulting value depends on the
   * current mode of the instance.
   */
  private char keyToChar(int keyCode) {
    if (caseMode == 3) return (char)keyCode;

    // Row index from the key's character code: '2' gives row 2.
    int keyCodeIndex = keyCode - '0';
    int hardMode = '*';
    char character;
    try {
      character = keyTable[keyCodeIndex][tapIndex];
    } catch (ArrayIndexOutOfBoundsException e) {
      // past the last character of the key: wrap around
      tapIndex = 0;
      character = keyTable[keyCodeIndex][tapIndex];
    }

    switch (caseMode) {
      case 0: { // smart case
        // Only letters change case; punctuation and digits keep theirs.
        if (TextUtil.isLetter(character) && shouldCapitalize()) character = Character.toUpperCase(character);
        return character;
      }
      case 1: { // caps
        return Character.toUpperCase(character);
      }
      case 2: { // small case
        return character;
      }
      default:
        return character;
    }
  }

  public void setString(String ncs) {
    buffer = new StringBuffer();
    cursor = 0;
    if (ncs != null) {
      buffer.append(ncs);
      // The caret goes after the last character; the listener is told only for non-null text.
      cursor = buffer.length()-1;
    }
    layoutLines();
    if (ncs != null) notifyChanged();
  }

  public String getRightLabel() {
    // In portrait the right soft key deletes while there is text; in landscape it always backs
    // out.
    if (length() != 0 && !MenuScreen2.isLandscape) {
      return "Clear";
    }
    return "Back";
  }

  public int getHeight() {
    if (textHeight == -1) layoutLines();
    return textHeight;
  }

  public int getIndicatorHeight() {
    return Theme.smallFont.getHeight();
  }

  public int getIndicatorWidth() {
    return Theme.smallFont.stringWidth(modeLabels[caseMode]);
  }

  public void paintIndicator(Graphics g, int[] pos) {
    if (MenuScreen2.isLandscape) return;
    g.setColor(0xffffff);
    g.fillRect((pos[0]-getIndicatorWidth()), pos[1], getIndicatorWidth(), getIndicatorHeight());
    g.setFont(Theme.smallFont);
    g.setColor(Theme.textColor);
    g.drawString(modeLabels[caseMode], pos[0], pos[1], Graphics.TOP | Graphics.RIGHT);
  }

  public void paint(Graphics g, int[] pos, int color) {
    g.setFont(font);
    g.setColor(color);

    int curX = pos[0], curY = pos[1];

    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
      // pos[1] is advanced past the text, so the caller's array ends below the last line.
      pos[1] += font.getHeight();
    }
    
    if (!focused || !cursorVisible) return;

    if ((cursor != -1) && (buffer.length() > 0)) {
      int index = 0, charsSkipped = 0;
      int temp = cursor;
      // Finds the line holding the cursor's character and counts the characters on earlier lines.
      for (int i = 0; i < lines.length; i++) { // figure out what line we're on
        temp -= lines[i].length();
        if (temp < 0) {
          index = i;
          break;
        }
        index = i;
        charsSkipped += lines[i].length();
      }
      // x is the width up to and including that character. With lines "ab " and "cd" and cursor 3,
      // the line is 1 and x is the width of "c".
      curX += font.substringWidth(lines[index], 0, (cursor-charsSkipped)+1);
      curY += font.getHeight()*index;
    }

    // With cursor -1 or an empty buffer, the caret stays at the text's top left.
    g.drawLine(curX, curY, curX, curY + font.getHeight());
  }
}
