/*
 * Provides the fixed 128 by 128 canvas that gathers key input for the engine and hands painting to
 * it. Key callbacks set bit masks and push press and release events into a 16-entry ring buffer.
 * Each pollEvents call updates the held-key mask and hands press events to the engine. start()
 * must run before the engine exists and painting can happen.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas
{
  private Graphics screen;
  public GameEngine engine;

  private int[] eventTypes = new int[16];
  private int[] eventArgs = new int[16];
  private long[] eventTimes = new long[16];
  /**
   * The ring buffer is empty when tail equals head, so it holds at most 15 events.
   */
  private int queueTail = 0;
  private int queueHead = 0;

  private static int heldKeys;
  private static int pressedKeys;
  private static int repeatedKeys;
  private static int releasedKeys;
  /**
   * Counts down once per poll, and while it is above zero every key callback is ignored.
   */
  private static int inputLockCount;

  private boolean started = false;
  private static GameCanvas instance = null;

  public static long now()
  {
    // Current time minus an offset kept by the SDK object; key events are stamped with the same
    // value.
    return System.currentTimeMillis() - SDKMIDlet.a_13.a_4;
  }

  public final int getWidth()
  {
    return 128;
  }

  public final int getHeight()
  {
    return 128;
  }

  public GameCanvas()
  {
    instance = this;
  }

  public final void pollEvents()
  {
    int type;

    if (inputLockCount > 0)
      inputLockCount--;
    // A key pressed and released between two polls is still held for this frame, because released
    // keys are cleared before pressed keys are added, and its release bit is kept so the next poll
    // clears it.
    heldKeys = (heldKeys & ~releasedKeys) | pressedKeys;
    releasedKeys &= pressedKeys;
    pressedKeys = 0;
    repeatedKeys = 0;

    while (queueTail != queueHead)
    {
      type = eventTypes[queueHead];
      // Types 3 and 4 carry a raw value; other types carry a key code turned into a mask.
      int arg = eventTypes[this.queueHead] == 3 || eventTypes[this.queueHead] == 4 ?
                  eventArgs[this.queueHead] : keyToMask(eventArgs[this.queueHead]);
      this.queueHead++;
      if (this.queueHead == 16)
        this.queueHead = 0;

      // Only type 1, a key press, reaches the engine; release events are taken out of the queue
      // without being passed on.
      switch (type)
      {
      default: break;
      case 1: engine.queueKeyPress(arg);
      }
    }
  }

  /**
   * Digit keys map to bits 7 to 16, for example '5' (53) gives 128 << 5 = 4096; '*' and '#' use
   * bits 17 and 18, and unknown codes give 0.
   */
  private static int keyToMask(int keyCode)
  {
    if (keyCode == -1)
      return 1;
    if (keyCode == -2)
      return 2;
    if (keyCode == -3)
      return 4;
    if (keyCode == -4)
      return 8;
    if (keyCode == -5)
      return 16;
    if (keyCode == -6)
      return 32;
    if (keyCode == -8)
      return 524288;
    if (keyCode == -7)
      return 64;
    if (keyCode >= 48 && keyCode <= 57)
      return 128 << (keyCode - 48);
    if (keyCode == 42)
      return 131072;
    if (keyCode == 35)
      return 262144;
    return 0;
  }

  /**
   * Empties the queue by moving the tail to the head; it needs a canvas to have been built, since
   * it uses the static instance.
   */
  public static void resetInput()
  {
    inputLockCount = 0;
    heldKeys = 0;
    pressedKeys = 0;
    repeatedKeys = 0;
    releasedKeys = 0;
    instance.queueTail = instance.queueHead;
  }

  protected final void keyPressed(int keyCode)
  {
    if (inputLockCount > 0)
      return;
    enqueueEvent(1, keyCode, System.currentTimeMillis() - SDKMIDlet.a_13.a_4);
    pressedKeys |= keyToMask(keyCode);
  }

  protected final void keyReleased(int keyCode)
  {
    if (inputLockCount > 0)
      return;
    releasedKeys |= keyToMask(keyCode);
    enqueueEvent(2, keyCode, System.currentTimeMillis() - SDKMIDlet.a_13.a_4);
  }

  protected final void keyRepeated(int keyCode)
  {
    if (inputLockCount > 0)
      return;
    repeatedKeys |= keyToMask(keyCode);
  }

  private void enqueueEvent(int type, int arg, long time)
  {
    eventTypes[queueTail] = type;
    eventArgs[queueTail] = arg;
    eventTimes[queueTail] = time;
    queueTail++;
    if (queueTail == 16)
      queueTail = 0;
    // when the ring buffer is full the oldest event is dropped
    if (queueTail == queueHead)
    {
      queueHead++;
      if (queueHead == 16)
        queueHead = 0;
    }
  }


  protected final void paint(javax.microedition.lcdui.Graphics g)
  {
    // Nothing is drawn until start() has created the engine.
    if (engine == null)
      return;
    if (SDKMIDlet.a_13.a_3)
      return;

    screen.attach(g);
    try
    {
      engine.paint(screen);
    }
    catch (Exception e)
    {
      // rendering errors are ignored
    }
  }

  public final void start()
  {
    // Later calls do nothing, so only one engine is ever created.
    if (started)
      return;
    engine = new GameEngine(this);
    engine.startApp();
    setFullScreenMode(true);
    this.screen = new Graphics();
    this.started = true;
  }

  protected final void hideNotify()
  {
    AppHost.getInstance().onHide();
    SDKMIDlet.a_13.b();
  }

  protected final void showNotify()
  {
    SDKMIDlet.a_13.a();
  }
}
