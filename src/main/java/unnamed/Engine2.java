/*
 * Runs a script interpreter whose native calls are handled here. run() steps the inherited
 * interpreter until a step reports completion, and whenever state is 1 it treats callId as a
 * function number and callValue as the argument count. Each call reads its arguments from the
 * inherited stack, does its work through GameEngine or the question screen, and finishes through
 * setResult, which pops the arguments and resumes the script. Calls that open a dialog set halted,
 * which pauses run() until setResult is called. Strings can live in ten temporary slots, addressed
 * by references 32757 to 32766.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

final class Engine2 extends ScriptBase
{
  /**
   * Arguments of the native call being handled; -1 before the first call, so getArg returns 0 for
   * every index from 0 up.
   */
  private short argCount;
  /**
   * Temporary string slots; slot n is addressed by reference 32757 + n, so valid references run
   * from 32757 to 32766.
   */
  private String[] strings = new String[10];
  /**
   * Reused by formatString so that each call does not allocate a new buffer.
   */
  private StringBuffer buffer = new StringBuffer();
  public short screenId;
  public boolean halted;

  public Engine2()
  {
    initialize();
    argCount = -1;
  }

  /**
   * Counters are cleared only when a screen id had been set, meaning screenId was 0 or more.
   */
  public final void reset()
  {
    clear();
    if (screenId >= 0)
      GameEngine.clearCounters();
    screenId = -1;
    halted = false;
  }

  /**
   * Returns true once the script has finished, and false while it is halted waiting for a dialog.
   */
  public final boolean run()
  {
    if (halted)
      return false;

    while (!step(-1))
    {
      if (state == 1)
      {
        // The argument count arrives in callValue; it is moved to argCount and callValue is
        // cleared before the arguments are read.
        short fn = callId;
        Engine2 interp = this;
        interp.argCount = interp.callValue;
        interp.callValue = -1;
        short arg1 = interp.getArg(1);
        short arg2 = interp.getArg(2);
        short arg3 = interp.getArg(3);
        short arg4 = interp.getArg(4);
        short arg5 = interp.getArg(5);
        // Sentinel meaning no result was produced; if it reaches setResult it is cut to a short
        // and stored as 0.
        int result = Integer.MIN_VALUE;
        GameEngine.keepAliveTick();
        // Fetched before every call, although only the dialog functions use it.
        QuestionScreen dlg = GameEngine.findPage(4);

        switch (fn)
        {
        case 1:
          interp.formatString(true);
          break;
        case 2:
          interp.storeString(interp.getString(1) + interp.getString(2), interp.getArg(1));
          break;
        case 3:
          result = Integer.parseInt(interp.getString(1));
          break;
        case 4:
          result = interp.getString(1).length();
          break;
        case 5:
          result = interp.formatString(false);
          break;
        case 6:
          // The random value is reduced modulo arg1, so the result is below arg1 for a positive
          // arg1.
          result = GameEngine.nextRandom() % arg1;
          break;
        case 7:
          short id = GameEngine.mapSound(arg1);
          // Mode 1 plays the sound at once; any other mode queues it.
          switch (arg2)
          {
          case 1:
            GameEngine.playSound(id);
            break;
          case 2:
            GameEngine.queueSound(id, true);
            break;
          default:
            GameEngine.queueSound(id, true);
            break;
          }
          break;
        case 10:
          interp.createDialog((byte)11);
          break;
        case 11:
          dlg.startQuestion(interp.getStringArg(1), interp.getStringArg(2), arg3, arg4);
          interp.halted = true;
          break;
        case 12:
          dlg.startQuestion(interp.getStringArg(1), "", arg2, arg3);
          break;
        case 13:
          dlg.addOption(interp.getStringArg(1), arg2, arg3 != 0, arg4 != 0);
          break;
        case 14:
          if (arg1 != 0)
            dlg.shuffleOptions();
          interp.halted = true;
          break;
        case 15:
          GameEngine.setFlagValue(0, arg1, arg2);
          break;
        case 16:
          result = GameEngine.getFlagValue(0, arg1);
          break;
        case 17:
          GameEngine.putKeyValue(interp.getString(1), interp.getString(2));
          GameEngine.dirtyFlag = true;
          break;
        case 18:
          // Looks the key up in the string map and, when no value is stored, saves argument 2 as
          // its default and marks the data dirty.
          String name = interp.getString(1);
          String alias = GameEngine.getStringMap(name);
          if (alias.length() == 0)
          {
            alias = interp.getString(2);
            GameEngine.putKeyValue(name, alias);
            GameEngine.dirtyFlag = true;
          }
          // A negative arg3 picks the slot; for example, -1 gives slot 0 and returns reference
          // 32757.
          int slot = -arg3 - 1;
          interp.strings[slot] = alias;
          result = (short)(slot + 32757);
          break;
        case 19:
          GameEngine.setString(arg1, interp.getString(2));
          break;
        case 20:
          GameEngine.setFlagBit(arg1, arg2, arg3, arg4);
          break;
        case 21:
          result = GameEngine.testFlag(arg1, arg2, arg3);
          break;
        case 22:
          GameEngine.setFlagValue(arg1, arg2, arg3);
          break;
        case 23:
          result = GameEngine.getFlagValue(arg1, arg2);
          break;
        case 25:
          GameEngine.setFlagValue(arg1, (short)636, interp.dataAt((short)(arg2 + 2)));
          break;
        case 27:
          String value = GameEngine.getMessage(arg1);
          // A negative arg2 puts the message in a temporary slot, for example -2 gives slot 1 and
          // reference 32758; otherwise it is stored at arg2 and arg2 is returned.
          if (arg2 < 0)
          {
            slot = -arg2 - 1;
            interp.strings[slot] = value;
            result = (short)(slot + 32757);
          }
          else
          {
            interp.storeString(value, arg2);
            result = arg2;
          }
          break;
        case 28:
          GameEngine.headerText = interp.getStringAt(arg1);
          GameEngine.bodyText = interp.getStringAt(arg2);
          GameEngine.noSavedGame = true;
          // State 4 survives setResult, which leaves state 4 unchanged instead of setting 2.
          interp.state = 4;
          break;
        case 29:
          interp.halted = true;
          break;
        case 30:
        case 31:
          interp.createDialog((byte)1);
          break;
        // Returns a value for each query code in arg1; unknown codes return 0.
        case 32:
          result = 0;
          switch (arg1)
          {
          default:
            break;
          case 1: result = 1; break;
          case 3: result = 3; break;
          case 4: result = 1; break;
          case 5: result = 2; break;
          case 6:
            // The returned string goes into slot 0 and the script receives reference 32757.
            interp.strings[0] = SDKMIDlet.a("MIDlet-Version");
            result = 32757;
            break;
          case 7:
            result = GameEngine.networkEnabled ? 1 : 0;
            break;
          case 8: result = 1; break;
          case 9: result = GameEngine.demoMode ? 1 : 2;
          }
          break;
        case 34:
          GameEngine.pushSavedScreen(arg1, arg2 != 0, (short)0);
          break;
        case 35:
          dlg.setTitle(arg1, arg2, arg3 == -1 ? "" : interp.getStringArg(3));
          break;
        case 37:
          // Argument 2 is turned into a colour; an arg1 other than 1, 2 or 3 leaves every bar
          // colour unchanged.
          int val = GameEngine.getColor(interp.getArg(2));
          switch (arg1)
          {
          case 1:
            QuestionScreen.barColor1 = val;
            break;
          case 2:
            QuestionScreen.barColor2 = val;
            break;
          case 3:
            QuestionScreen.barColor3 = val;
          }
          break;
        case 40:
          interp.showMessage(false, (byte)-1, 1, true);
          break;
        case 41:
          interp.showMessage(true, (byte)-1, 1, false);
          break;
        case 42:
          interp.showMessage(true, (byte)-1, -1, true);
          break;
        case 43:
          interp.showMessage(false, (byte)-4, 0, true);
          break;
        case 44:
          QuestionScreen.setKeys(arg1, arg2, arg3, arg4, (short)-1, (short)-1);
          break;
        case 45:
          QuestionScreen.setKeys(arg1, arg2, arg3, arg4, arg5, interp.getArg(6));
          break;
        case 47:
          GameEngine.nextWipe = arg1;
          break;
        case 58:
          // The wipe starts only while the engine is in state -5 and not in a busy phase.
          if (GameEngine.state == -5 && !GameEngine.isBusyPhase())
            GameEngine.startWipe();
          break;
        case 60:
          GameEngine.setSetting((byte)arg1, arg2);
          GameEngine.dirtyFlag = true;
          break;
        case 61:
          result = GameEngine.getSetting((byte)arg1);
          break;
        case 62:
          QuestionScreen.correctKey = arg1;
          break;
        case 63:
          result = SDKMIDlet.a("TestScript") != null ? 1 : 0;
          break;
        case 64:
          GameEngine.pauseScreenRequested = true;
          break;
        case 65:
          GameEngine.pushSavedScreen(arg1, false, arg2);
          break;
        default:
          break;
        }

        // A halted call with no result keeps its arguments on the stack, so whatever resumes the
        // script must still call setResult; any other call is completed here.
        if (!interp.halted || result != Integer.MIN_VALUE)
          interp.setResult(result);
        if (halted)
          return false;
      }

    }
    return true;
  }

  /**
   * Drops this call's arguments from the stack and clears halted, so the script continues from the
   * next step.
   */
  public final void setResult(int result)
  {
    this.callValue = (short)result;
    stackTop -= argCount;
    halted = false;
    if (state != 4)
      state = 2;
  }

  // references at or above 32757 point into the temporary string slots
  private String getString(int idx)
  {
    short ref;
    if ((ref = getArg(idx)) >= 32757)
      return strings[ref - 32757];
    else
      return lookupString(ref);
  }

  /**
   * Resolves a string argument and then expands it through the engine's string map.
   */
  private String getStringArg(int idx)
  {
    return GameEngine.expandStringMap(getString(idx));
  }

  /**
   * Takes a raw reference rather than an argument index, using the same 32757 rule as getString.
   */
  private String getStringAt(int idx)
  {
    if (idx >= 32757)
      return GameEngine.expandStringMap(strings[idx - 32757]);
    return GameEngine.expandStringMap(lookupString(idx));
  }

  /**
   * Argument layout is an optional negative style, an optional title, the text, then button ids at
   * every second argument.
   */
  private final void showMessage(boolean showTitle, byte style, int btnCount, boolean save)
  {
    int argIdx = 1;
    if (getArg(1) < 0)
    {
      style = (byte)getArg(1);
      argIdx++;
    }
    String title = "";
    if (showTitle)
    {
      title = getStringArg(argIdx);
      argIdx++;
    }
    String text = getStringArg(argIdx);
    argIdx++;
    int btnIdx = argIdx;
    int count = btnCount;
    Engine2 interp = this;
    QuestionScreen dlg = GameEngine.findPage(4);
    // Clears the pressed state left over from the previous message before the new buttons are
    // registered.
    QuestionScreen.pressedMask = 0;
    QuestionScreen.pressedKey = -1;
    short defaultBtn = -1;
    // -1 means all remaining arguments are buttons
    if (count == -1)
      count = (interp.argCount - (btnIdx - 1)) / 2;
    // Marks a single button as the default; the loop then replaces -2 with that button's id.
    if (count == 1)
      defaultBtn = -2;
    if (count != 0)
    {
      for (int i = 0; i < count; i++)
      {
        short btnId = interp.getArg(btnIdx + (i << 1));
        dlg.pressKey(btnId);
        if (defaultBtn == -2)
        {
          defaultBtn = btnId;
        }
      }
    }
    if (defaultBtn != -1)
    {
      // With no title, a style above -4 takes its title from the default button's message; with a
      // title, that button becomes the pressed key.
      if (title.length() == 0)
      {
        if (style > -4)
          title = GameEngine.getMessage(defaultBtn);
      }
      else
      {
        QuestionScreen.pressedKey = defaultBtn;
      }
    }
    dlg = GameEngine.findPage(4);
    // Without save the pressed key set above is discarded before the message is shown.
    if (!save)
      QuestionScreen.pressedKey = -1;
    dlg.showMessage(style, title, text);
    halted = true;
  }

  /**
   * Builds a new question screen, fills it according to variant and pushes it onto the engine;
   * variants 11 and 1 also halt the script.
   */
  public final QuestionScreen createDialog(byte variant)
  {
    QuestionScreen dlg = new QuestionScreen(GameEngine.font);

    switch (variant)
    {
    default:
      break;
    case 11:
      dlg.startTimedMessage(getStringArg(1));
      halted = true;
      break;
    case 22:
      dlg.reset();
      break;
    case 1:
      String title = null;
      // A negative argument 1 leaves the title null.
      if (getArg(1) >= 0)
        title = getStringArg(1);
      dlg.setCaption(title, getStringArg(2), getArg(3), getArg(4));
      // Tint colours come from arguments 6 to 8, so argument 5 is skipped.
      if (this.argCount > 4)
      {
        QuestionScreen.setTint(GameEngine.getColor(getArg(6)), GameEngine.getColor(getArg(7)),
                      GameEngine.getColor(getArg(8)));
      }
      halted = true;
    }

    GameEngine.pushQuestion(dlg);
    return dlg;
  }

  private short formatString(boolean inPlace)
  {
    int destArg = 1;
    int destIdx = 0;
    // In place, argument 1 is the store target and argument 2 the format. Otherwise a negative
    // argument 1 selects slot -arg1 - 1 and the format moves to argument 2. For example, -3 gives
    // slot 2 and reference 32759, so arg1 must be at least -10. A non-negative argument 1 is the
    // format itself, written to slot 0.
    if (inPlace)
    {
      destArg = 2;
    }
    else
    {
      short dest;
      if ((dest = getArg(1)) < 0)
      {
        destArg = 2;
        destIdx = -dest - 1;
      }
    }
    // An empty format produces an empty string. Only %d, %c and %s are specifiers; each one
    // consumes the next argument after the format, and any other % is copied as it is.
    String fmt = getString(destArg);
    buffer.setLength(0);
    if (fmt.length() != 0)
    {
      // For example, "A%d" with value 7: 'A' is copied, the %d at index 1 sets appendLast to false
      // and appends 7, so the result is "A7" without a stray trailing 'd'.
      int last = fmt.length() - 1;
      boolean appendLast = true;
      for (int i = 0; i < last; i++)
      {
        char ch = fmt.charAt(i);
        char spec;
        if ((ch == '%') && ((spec = fmt.charAt(i + 1)) == 'd' ||
                            spec == 'c' || spec == 's'))
        {
          // a specifier that ends the string consumes the last character
          appendLast = i != last - 1;
          i++;
          destArg++;

          switch (spec)
          {
          case 'c':
            buffer.append((char)getArg(destArg));
            break;
          case 'd':
            buffer.append(getArg(destArg));
            break;
          case 's':
            buffer.append(getString(destArg));
            break;
          }
        }
        else
        {
          appendLast = true;
          buffer.append(ch);
        }
      }

      if (appendLast)
        buffer.append(fmt.charAt(last));
    }

    if (inPlace)
      storeString(buffer.toString(), getArg(1));
    else
      strings[destIdx] = buffer.toString();
    if (inPlace)
      return 0;
    // Returns the slot reference, for example 32757 for slot 0.
    return (short)(destIdx + 32757);
  }

  /**
   * Index 1 is the deepest of the call's arguments on the stack; an index above argCount reads as
   * 0.
   */
  private short getArg(int idx)
  {
    if (idx > argCount)
      return 0;
    return stack[stackTop - argCount + idx - 1];
  }
}
