/*
 * Drives one dialog screen in three modes held in the mode field: 16 shows a captioned panel over
 * a full-screen backdrop, 4 shows either paged message text or a question menu with optional
 * timers, and 2 shows a timed message over the page 4 screen. A start method (setCaption,
 * showMessage, startQuestion or startTimedMessage) fills the state, and paint draws it and sets
 * painted. tick and handleKey do nothing until that paint has run. Most fields are static, so all
 * instances share panel geometry, colours, timers and the scratch array buf. Confirm keys 64, 4096
 * and 16 end a screen through finishOrExit, and saveState reports the chosen answer.
 */
package unnamed;

public final class QuestionScreen
{
	/**
	 * Read three at a time by drawBar as the top colour, the gradient target colour and the lower
	 * fill colour of a theme.
	 */
	private static final int[] gTheme = {10079487, 6205182, 7631471, 2705311, 266552, 6118232, 9213078, 11915209, 10721432, 11767246,
			16579764, 6643556, 13973523, 16101462, 8218443, 15658992, 13224394, 9141111};
	private byte mode;
	private boolean done;
	private boolean pending;
	public boolean needsPaint = true;
	private boolean painted;
	private Font2 font;
	/**
	 * Scratch rectangle (x, y, width, height) filled by computeBounds. Every layout lookup
	 * overwrites it, so its values must be read before the next lookup.
	 */
	private static short[] buf = new short[4];
	private static short themeIndex = -1;
	private static short panelIcon = -1;
	private String message = "";
	private String title = "";
	public static int barColor1;
	public static int barColor2;
	public static int barColor3;
	private static int elapsed;
	private static int stateTime;
	private static boolean timing;
	private static int fullLines;
	private static int scrollOffset;
	private static int pageLines;
	private static int maxLines;
	/**
	 * Pixel height of one text line plus spacing, set by setFont. paint and showMessage divide
	 * pixel heights by it to count lines.
	 */
	private static int lineSpan;
	private static short[] clipBounds = new short[4];
	private static short[] bounds = new short[4];
	/**
	 * Countdowns in milliseconds for six slots, each restarted at random by tick in mode 4 and
	 * forcing a repaint.
	 */
	private static int[] slotTimers = new int[6];
	public static short correctKey;
	public static short pressedKey;
	/**
	 * Key codes registered by setKeys; pressKey turns a match into a bit of pressedMask.
	 */
	private static short[] keyCodes = new short[6];
	public static short pressedMask;
	private static boolean pageShown;
	private String hint;
	private static int panelX;
	private static int panelY;
	private static int panelW;
	private static int panelH;
	private Menu menu;
	private static int cycleLength;
	private static short timeLimit;
	/**
	 * Value reported by saveState for each option added through addOption, indexed by menu
	 * position.
	 */
	private static short[] optionValues = new short[50];
	private int countdown;
	private static int tickCounter;
	private static int closeTimer;
	private static boolean autoAdvance;
	private static boolean hasLimit;
	private static int correctIndex;
	private static boolean correctShown;
	private static boolean active;
	private static boolean noOptions;

	public QuestionScreen(final Font2 font)
	{
		this.hint = "";
		this.font = font;
		this.needsPaint = true;
	}

	/**
	 * Clears the theme and icon so drawBar falls back to the setTint colours and draws no icon.
	 */
	public static final void resetPanelStyle(final boolean clearScreenFlag) {
		themeIndex = panelIcon = -1;
		if (clearScreenFlag) {
			GameEngine.currentScreenFlag = false;
		}
	}
	
	/**
	 * Caches the rectangle of layout 19 of the given sprite as the panel geometry that paint
	 * passes to drawBar.
	 */
	public static final void loadPanel(final Sprite panel) {
		panel.computeBounds(19, buf);
		panelX = buf[0];
		panelY = buf[1];
		panelW = buf[2];
		panelH = buf[3];
		Math.max(0, panelX);
		Math.min(GameEngine.screenW, panelX + panelW);
	}
	
	public final byte getMode() {
		return mode;
	}

	public final void paint(final Graphics graphics) {
		if (needsPaint) {
			// The offscreen layer is rebuilt when flagged dirty, or when paint is drawing onto the
			// offscreen graphics itself, before it is copied to the target.
			if (GameEngine.offscreenDirty || GameEngine.offscreenGraphics == graphics) {
				GameEngine.offscreenDirty = false;
				drawLayer(GameEngine.offscreenGraphics, (short) 1);
			}
			
			// draw the offscreen buffer on the actual graphics object
			graphics.drawImage(GameEngine.offscreenImage, 0, 0, 20);
		}
		switch (mode) {
		
		case 16: {	
			if (needsPaint)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameEngine.screenW, GameEngine.screenH);
				final Sprite sprite = GameEngine.getSprite(7);
				sprite.setTransform(0, 0, GameEngine.screenW, GameEngine.screenH);
				sprite.draw(graphics);
				// The top of layout 5 becomes the bar's y, while x, width and height come from
				// loadPanel.
				sprite.computeBounds(5, buf);
				
				// draw gradated panel
				drawBar(graphics, panelX, buf[1], panelW, panelH, false);
				if (title != null && title.length() > 0) {
						sprite.drawText(graphics, (short) 2, GameEngine.fontBold, title, 19 + 5 + 6);
				}
				if (message != null && message.length() > 0) {
						sprite.drawText(graphics, (short) 3, font, message, 17 + 5);
				} 
			}
			break;
		}
		case 4: {	// text/question form
			if (needsPaint) {
				drawBar(graphics, panelX, panelY, panelW, panelH, true);
				GameEngine.getSprite(1).computeBounds(25, buf);
				GameEngine.font.drawWrapped(graphics, GameEngine.findPage(4).title, buf[0], buf[1], buf[2], (short) 3);
			}
			// With no question active and no message there is nothing more to draw in this mode.
			if (!active && (message == null || message.length() <= 0)) {
				break;
			}
			if (active)
			{
				if (graphics != null) {
					menu.draw(graphics);
					if (hasLimit) {
						showCountdown(graphics, countdown, timeLimit, (short) 12, (short) 16, (short) 14);
					}
				}
				break;
			}
			if (message != null) {
				final Sprite sprite = GameEngine.getSprite(1);
				int useLayout;
				if (hint == null || hint.length() == 0)
				{
					useLayout = 24;
				} else {
					useLayout = 27;
					sprite.computeBounds(26, buf);
					int hintWidth = font.stringWidth(hint);
					final Sprite hintSprite = GameEngine.getSprite(19);
					// Centres the hint with 8 pixels reserved. For a 200 pixel area and a 100
					// pixel hint, x is left + 46.
					hintSprite.placeAt(buf[0] + (buf[2] - hintWidth - 8) / 2, buf[1], hintWidth, font.lineHeight);
					hintSprite.draw(graphics);
					// The side caps are drawn only when the area fits the hint plus 12 pixels on
					// each side.
					if (buf[2] >= hintSprite.width + 12 + 12)
					{
						GameEngine.getSprite(20).drawAt(graphics, hintSprite.offsetX - 12, hintSprite.offsetY);
						GameEngine.getSprite(23).drawAt(graphics, hintSprite.offsetX + hintSprite.width, hintSprite.offsetY);
					}
					hintSprite.computeBounds(4, buf);
					font.drawWrapped(graphics, hint, buf[0], buf[1], buf[2], (short) 3);
				}
				sprite.computeBounds(useLayout, buf);
				// drawRange gets null for the graphics when no repaint is due. Its pixel height
				// plus one spacing, divided by lineSpan, gives fullLines, the lines of this page
				// that handleKey adds to scrollOffset. For example, 68 pixels with spacing 2 and
				// lineSpan 14 gives 70 / 14 = 5.
				fullLines = (font.drawRange((needsPaint ? graphics : null), message, buf[0], buf[1], buf[2], (short) 1, buf[3] - 9, scrollOffset, Short.MAX_VALUE) + (short) font.spacing) / lineSpan;
				
				if (!timing) {
					stateTime = 0;
					timing = true;
				}
				
				pageShown = true;
				// While the font is not ready, sprite 2 is drawn at layout 49.
				if (timing && !font.ready)
				{
					sprite.computeBounds(49, buf);
					GameEngine.getSprite(2).drawAt(graphics, buf[0], buf[1]);
				}
			}
			break;
		}
		case 2: {	// timed message			
			// The page 4 screen is forced to repaint under the menu. Total 2700 pairs with the
			// 2699 start set by startTimedMessage, so the digit starts at 9.
			GameEngine.findPage(4).needsPaint = true;
			GameEngine.findPage(4).paint(graphics);
			menu.draw(graphics);
			GameEngine.getSprite(9).computeBounds(6, buf);
			showCountdown(graphics, countdown, 2700, (short) 9, (short) 8, (short) -1);
		}
		default: {
			break;
		}
		}
		// Setting painted here is what lets tick and handleKey act.
		painted = true;
		
		needsPaint = false;
		
		// A sound queued during this paint is held until the next tick plays it, after the frame.
		if (GameEngine.pendingSound != -1) {
			GameEngine.heldSound = GameEngine.pendingSound;
			GameEngine.pendingSound = -1;
		}
	}

	public static final void drawLayer(final Graphics graphics, final short spriteId) {
		if (spriteId >= 0) {
			GameEngine.getSprite(spriteId).draw(graphics);
		}
	}

	private static void drawBar(final Graphics graphics,
			final int x, final int y, final int w, final int h,
			final boolean drawSoftKeys) {

		// local copies of the current bar settings
		final short iconSave = panelIcon;

		// draw a gradated panel
		final Sprite sprite = GameEngine.getSprite(18);
		sprite.computeBounds(5, buf);
		// The gradient runs from y down to midY, and the rest of the height gets color3.
		final int midY = y + (buf[1] - sprite.offsetX);
		
		int color1 = barColor1;
		int color2 = barColor2;
		int color3 = barColor3;
		short overlay = themeIndex;
		
		// A non-negative theme index picks a triple of colours from gTheme instead of the setTint
		// colours. With 18 entries, only indices 0 to 5 stay inside the table.
		if (overlay != -1) {
			// use custom bar colors if a theme index is specified
			overlay *= 3;
			color1 = gTheme[overlay];
			color2 = gTheme[overlay + 1];
			color3 = gTheme[overlay + 2];
		}
		
		graphics.setColor(color1);
		final int steps = 5;
		final int gradientHeight = midY - y;
		final int r1 = GameEngine.byteAt(color1, 16);
		final int g1 = GameEngine.byteAt(color1, 8);
		final int b1 = GameEngine.byteAt(color1, 0);
		final int dr = GameEngine.byteAt(color2, 16) - r1;
		final int dg = GameEngine.byteAt(color2, 8) - g1;
		final int db = GameEngine.byteAt(color2, 0) - b1;
		int lastY = y;
		// Band 0 uses color1, and band k from 1 up is filled with color1 plus (k - 1) quarters of
		// the difference. With red 0 to 200 the bands are 0, 0, 50, 100, 150, and for a 50 pixel
		// gradient each band is 10 pixels.
		for (byte band = 0; band < steps; ++band) {
			final int nextY = y + (band + 1) * gradientHeight / steps;
			graphics.fillRect(x, lastY, w, nextY - lastY);
			lastY = nextY;
			int newColor = ((r1 + band * dr / 4 & 0xFF) << 16)
					| ((g1 + band * dg / 4 & 0xFF) << 8)
					| (b1 + band * db / 4 & 0xFF);
			graphics.setColor(newColor);
		}
		graphics.setColor(color3);
		graphics.fillRect(x, midY, w, y + h - midY);

		// draw the icon of the panel
		if (iconSave >= 0) {
			final short iconId = GameEngine.mapIcon(iconSave);
			GameEngine.backImage.drawFrame(graphics, (short) (iconId + 5000), x, y, true);
		}

		// draw a region of the bar stretching to the left + right screen edges
		if (w > GameEngine.screenW) {
			GameEngine.getSprite(1).computeBounds(20, buf);
			GameEngine.getSprite(18).drawIn(graphics, 0, buf[1], GameEngine.screenW, buf[3]);
		}

		// draw soft keys
		if (drawSoftKeys) {
			final short keyId = pressedKey;
			GameEngine.drawKeyMarker(graphics, keyId, correctKey == keyId );
		}
	}

	/**
	 * Sleeps 150 ms on the calling thread at each call, which delays every frame that shows a
	 * countdown.
	 */
	private static void showCountdown(final Graphics graphics, final int remaining, final int total, final short spriteId, final short boundsId, final short partId) {
		try {
			Thread.sleep(150L);
		} catch (Exception ex) {
		}
		GameEngine.getSprite(spriteId).computeBounds(boundsId, buf);
		if (partId >= 0)
		{
			GameEngine.getSprite(spriteId).drawPart(graphics, partId);
		}
		final int digit;
		// With total 2700, a remaining of 2699 gives (2699 + 270) * 9 / 2700 = 9, and 30 gives 1.
		// Below 30 the result is 0 and no digit is drawn, so the display runs from 9 to 1.
		if ((digit = (remaining + total / 10) * 9 / total) > 0) {
			final Font2 font = GameEngine.font;
			final String s = ""+digit;
			final int width = buf[2];
			final short left = buf[0];
			font.drawWrapped(graphics, s, left, buf[1] + (buf[3] - font.textHeight(s, width)) / 2, width, (short) 3);
		}
	}

	public final void tick(final int delta) {
		if (!painted) {
			return;
		}
		switch (mode) {
		
		case 4: {	// text/question form
			if (painted) {
				elapsed += delta;
			}
			if ( timing ) {
				stateTime += delta;
			}

			// While a question is active, the menu ticks and either the close wait, the time limit
			// or auto-advance runs.
			if (active) {
				menu.tick(delta);
				// Once a confirm has set closeTimer to 1, it accumulates delta and the screen
				// finishes when it reaches 2000. handleKey ignores input during this wait.
				if (closeTimer > 0) {
					if ((closeTimer += delta) >= 2000) {
						finishOrExit();
					}
					break;
				}
				if (hasLimit) {
					// When the limit runs out, a confirm key (64) is sent through handleKey, so
					// the current selection is taken.
					countdown -= delta;
					if (countdown <= 0) {
						handleKey(64);
						break;
					}
				}
				if (autoAdvance && (tickCounter -= delta) <= 0) {
					int index;
					// Draws random indices until one differs from the current selection, so the
					// highlight moves on each cycle.
					while ((index = GameEngine.nextRandom() % menu.itemCount) == menu.selectedIndex) {}
					// When time is limited, the correct option (correctIndex) is forced once the
					// countdown drops to 1.5 cycles. With cycleLength 1300, that happens at
					// countdown 1950. correctShown makes sure it is shown only once.
					if (hasLimit) {
						if (index == correctIndex) {
							correctShown = true;
						} else if (!correctShown && countdown <= cycleLength * 3 / 2) {
							index = correctIndex;
							correctShown = true;
						}
					}
					menu.setSelection(menu.resolve(index));
					// Adding the period rather than setting it carries any overshoot of delta into
					// the next cycle.
					tickCounter += cycleLength;
				}
			}
			break;
		}
		case 2: {	// timed message			
			countdown -= delta;
			// Fires only on the tick that crosses zero. With countdown 10 and delta 16 the
			// countdown becomes -6 and -6 + 16 > 0; later ticks fail the second test.
			if (countdown <= 0 && countdown + delta > 0) {
				onCountdownEnd();
			}
			break;
		}
		}
		
		if (mode == 4) {
			// repaint whenever one of the six slot timers runs out, then restart it
			for (byte slot = 0; slot < 6; ++slot) {
				if (slotTimers[slot] > 0) {
					slotTimers[slot] -= delta;
					// An expired timer repaints once now and again on the next tick, when the else
					// branch restarts it.
					if (slotTimers[slot] <= 0) {
						needsPaint = true;
					}
				} else {
					// Restarts the slot at 10000 plus nextRandom() % 20000 milliseconds; at the
					// first tick every slot is zero and is set here.
					slotTimers[slot] = 10000 + GameEngine.nextRandom() % 20000;
					needsPaint = true;
				}
			}
		}
		
		// play the sound deferred by the last paint
		if (GameEngine.heldSound != -1) {
			GameEngine.queueSound(GameEngine.heldSound, false);
			GameEngine.heldSound = -1;
		}
	}

	public final boolean isDone() {
		return done;
	}

	public final boolean isPending() {
		return pending;
	}

	public final void clearPending() {
		pending = false;
	}

	public final void processInput() {
		// Outside states 14, 12 and -3, the pointer is set to (-11, -12) before the mode-specific
		// step.
		if (GameEngine.state != 14 && GameEngine.state != 12 && GameEngine.state != -3) {
			GameEngine.setPointer(-11, -12);
		}
		switch (mode) {
		case 2: {
			onCountdownEnd();
			break;
		}
		}
	}

	public final boolean handleKey(final int key) {
		if (!painted) {
			return false;
		}
		switch (mode) {
		
		case 16: {
			if (key == 64 || key == 4096 || key == 16) {
				finishOrExit();
			}
			return true;
		}
		
		case 4: {	// text/question form
			if (active) {
				// Input is ignored once the screen is done or the close wait has begun.
				if (done || closeTimer >= 1) {
					return false;
				}
				// Under auto-advance the player cannot move the selection and can only confirm the
				// option now shown.
				if (!autoAdvance) {
					menu.handleKey(key);
				}
				if (key == 64 || key == 4096 || key == 16) {
					// A confirm under auto-advance or a limit starts the 2000 ms close wait in
					// tick; otherwise the screen ends at once.
					if (autoAdvance || hasLimit) {
						closeTimer = 1;
						menu.close();
					} else {
						finishOrExit();
					}
				}
				return true;
			}
			if (key == 64 || key == 4096 || key == 16) {
				if (timing && pageShown) {
					// With maxLines 12 and fullLines 5, the offset goes 0, 5, 10, then 15; at 15
					// it is put back to 10 and the screen ends.
					if ((scrollOffset += fullLines) >= maxLines) {
						scrollOffset -= fullLines;
						finishOrExit();
					} else {
						elapsed = 0;
						timing = false;
						pageShown = false;
						// Clearing painted blocks tick and keys until the next page is drawn.
						painted = false;
						needsPaint = true;
						final int remainLines = maxLines - scrollOffset;
						if (remainLines < pageLines && maxLines > pageLines) {
							// Limits the clip to the lines left on a shorter last page. With 3
							// lines, lineHeight 12 and spacing 2, the height is 3 * 14 - 2 = 40.
							clipBounds[3] = (short) ((remainLines == 0) ? 0 : (remainLines * (font.lineHeight + font.spacing) - font.spacing));
						}
					}
				} else {
					// A confirm that comes before the page has been shown restarts timing and
					// waits for a repaint.
					timing = true;
					stateTime = 0;
					painted = false;
				}
			}
			return true;
		}
		case 2: {	// timed message
			if (key != 64 && key != 4096 && key != 16) {
				menu.handleKey(key);
			} else if (countdown <= 0) {
				finishOrExit();
			}
			return true;
		}
		}
		return false;
	}

	/**
	 * In mode 4 only pending is set, so isDone stays false for a text or question screen.
	 */
	public final void markDone() {
		pending = true;
		if (mode != 4) {
			done = true;
		}
	}

	/**
	 * Every confirm path ends a screen here, either through the wipe or directly.
	 */
	private void finishOrExit() {
		// A nonzero nextWipe starts the screen wipe, whose reveal completes the screen.
		if (GameEngine.nextWipe != 0) {
			GameEngine.startWipe();
		} else {
			markDone();
		}
	}

	/**
	 * Reports the menu selection, mapped through optionValues when the options came from
	 * addOption. Without an active question the result is 0, and the question is deactivated so a
	 * second save reports 0.
	 */
	public final void saveState(final Engine2 writer) {
		int result = 0;
		switch (mode) {
		case 4: {
			if (active) {
				result = menu.getSelected();
				if (noOptions) {
					result = optionValues[result];
				}
				active = false;
			}
			break;
		}
		}
		writer.setResult(result);
	}

	public final void setTitle(final short theme, final short icon, final String title) {
		this.title = title;
		setPanelStyle(theme, icon);
	}

	private static void setPanelStyle(final short theme, final short icon) {
		// The default case falls through into the break of -2, so -2 keeps the current value, -1
		// clears it, and any other value is stored.
		switch (theme) {
		default: {
			themeIndex = theme;
		}
		case -2: {
			break;
		}
		case -1: {
			themeIndex = -1;
			break;
		}
		}
		switch (icon) {
		default: {
			panelIcon = icon;
		}
		case -2: {
			break;
		}
		case -1: {
			panelIcon = -1;
			break;
		}
		}
	}

	/**
	 * These colours are used by drawBar only while no theme index is set.
	 */
	public static final void setTint(final int color1, final int color2, final int color3) {
		barColor1 = color1;
		barColor2 = color2;
		barColor3 = color3;
	}

	/**
	 * Puts the screen into mode 4 with no question and no message, and recomputes lineSpan for the
	 * current font.
	 */
	public final void reset() {
		mode = 4;
		active = false;
		menu = null;
		pressedKey = -1;
		this.hint = "";
		message = "";
		setFont(font);
	}
	
	/**
	 * Must run before any line count, since showMessage and paint divide by lineSpan.
	 */
	private void setFont(Font2 f) {
		font = f;
		lineSpan = font.lineHeight + (short) font.spacing;		
	}

	/**
	 * Sets up a question menu. A positive timeout turns on auto-advance with that period, and a
	 * positive limit adds a countdown; both are stretched by 30 percent.
	 */
	public final void startQuestion(final String id, final String question, final int timeout, final int limit) {
		message = "";
		setFont(GameEngine.font);
		
		final boolean hasTimeout;
		hasTimeout = (timeout > 0);
		active = true;
		menu = new Menu();
		menu.flags = 1;
		hasLimit = false;
		autoAdvance = false;
		closeTimer = 0;
		correctIndex = 0;
		correctShown = false;
		needsPaint = true;
		pageShown = false;
		hint = GameEngine.expandStringMap(id);
		menu.clear();
		autoAdvance = hasTimeout;
		bounds[0] = 5;
		bounds[1] = 5;
		bounds[2] = (short) (GameEngine.screenW - 10);
		bounds[3] = (short) (GameEngine.screenH - 10);

		try {
			int flags;
			// A positive limit selects menu flags 16 for setupScreen instead of 6.
			if (limit > 0) {
				flags = 16;
			} else {
				flags = 6;
			}
			GameEngine.setupScreen(menu, -1, flags, bounds, true);
			menu.fillMode = 2;
		} catch (Exception ex) {
		}

		// As with the menu flags above, a limit of 0 or less means no time limit.
		if (hasLimit = (limit > 0)) {
			menu.flags |= 2;
			final short limitTime = (short) limit;
			timeLimit = limitTime;
			// A limit of 1000 gives timeLimit 1300 and a countdown of 1299.
			timeLimit = (short) (limitTime + limitTime * 30 / 100);
			countdown = timeLimit - 1;
		}
		
		// add the header and the option text
		menu.setTitle(id);
		GameEngine.addLines(menu, question);
		// When the loaded text provided no options, addOption supplies them later. saveState then
		// maps the selection through optionValues.
		noOptions = (menu.itemCount == 0);
		// The first highlighted option is random. correctIndex is still 0 here, so landing on
		// position 0 marks it as shown.
		if (autoAdvance && menu.itemCount != 0) {
			int first = GameEngine.nextRandom() % menu.itemCount;
			menu.setSelection(first);
			if (first == correctIndex) {
				correctShown = true;
			}
		}
		
		if (timeout > 0) {
			cycleLength = timeout;
			// A timeout of 1000 makes both cycleLength and the first tickCounter 1300.
			tickCounter = cycleLength = timeout + timeout * 30 / 100;
		}
	}

	/**
	 * Sets up a paged message. Style -2 wraps it in parentheses, and a non-empty s becomes the
	 * hint, which switches the layout from 24 to 27. s must not be null.
	 */
	public final void showMessage(final byte style, final String s, final String msg) {
		this.setFont(GameEngine.font);
		active = false;
		this.menu = null;
		needsPaint = true;
		pageShown = false;

		this.message = GameEngine.expandStringMap(msg).trim();
		if (style == -2) {
			message = "(" + message + ")";
		}

		// pick the layout depending on whether a hint is shown
		int layout;
		if (s.length() > 0) {
			hint = GameEngine.expandStringMap(s);
			layout = 27;
		} else {
			hint = "";
			layout = 24;
		}
		// calculate space left for text after drawing prompt/dialog
		GameEngine.getSprite(1).computeBounds(layout, buf);
		buf[3] -= 9;
		// With a text height of 100, spacing 2 and lineSpan 14, maxLines is 102 / 14 = 7. With an
		// area of 88 pixels, reduced to 79, the page holds 79 / 14 = 5 lines, so pageLines is 5.
		pageLines = Math.min(maxLines = (font.textHeight(message, buf[2]) + (short) font.spacing) / lineSpan, buf[3] / lineSpan);

		
		painted = false;
		scrollOffset = 0;
		elapsed = 0;
	}

	public static void setKeys(final short key0, final short key1, final short key2, final short key3, final short key4, final short key5) {
		keyCodes[0] = key0;
		keyCodes[1] = key1;
		keyCodes[2] = key2;
		keyCodes[3] = key3;
		keyCodes[4] = key4;
		keyCodes[5] = key5;
	}

	/**
	 * A key registered in slot 3 sets bit 8 of pressedMask. The first key pressed is kept in
	 * pressedKey, and any later key turns it into -2.
	 */
	public final void pressKey(final short key) {
		short index = -1;
		for (byte slot = 0; slot < 6; ++slot) {
			if (keyCodes[slot] == key) {
				index = slot;
				break;
			}
		}
		if (index != -1) {
			pressedMask |= 1 << index;
		}
		if (pressedKey == -1) {
			pressedKey = key;
		} else {
			pressedKey = -2;
		}
	}

	/**
	 * Disabled options return before the correct check, so a disabled option never becomes
	 * correctIndex.
	 */
	public final void addOption(final String label, short value, final boolean enabled, final boolean correct) {
		final short index = menu.itemCount;
		menu.setItem(index, label);
		// -999 means the option's value is its own position. optionValues holds at most 50
		// entries.
		if (value == -999) {
			value = index;
		}
		optionValues[index] = value;
		if (!enabled) {
			menu.setItemEnabled(index, false);
			return;
		}
		if (correct) {
			correctIndex = index;
		}
	}

	/**
	 * Labels and values move together. correctIndex follows the correct option through each swap,
	 * and a swap with itself leaves everything unchanged.
	 */
	public final void shuffleOptions() {
		// Each position swaps with a random one, which may be itself.
		for (byte i = 0; i < menu.itemCount; ++i) {
			final int other = GameEngine.nextRandom() % menu.itemCount;
			if (correctIndex == i) {
				correctIndex = other;
			} else if (correctIndex == other) {
				correctIndex = i;
			}
			final String text = menu.labels[i];
			menu.labels[i] = menu.labels[other];
			menu.labels[other] = text;
			short swap = menu.values[i];
			menu.values[i] = menu.values[other];
			menu.values[other] = swap;
		}
		menu.rebuild();
	}

	/**
	 * The pointer becomes (-11, -12) once the countdown has expired, and (-1, -12) before that.
	 */
	private void onCountdownEnd() {
		if (countdown <= 0) {
			GameEngine.setPointer(-11, -12);
		} else {
			GameEngine.setPointer(-1, -12);
		}
	}

	/**
	 * Shows text in the shared menu for 2699 ms in mode 2. tick then calls onCountdownEnd once,
	 * and a confirm key ends the screen only after that.
	 */
	public final void startTimedMessage(final String text) {
		this.mode = 2;
		this.menu = GameEngine.sharedMenu;
		this.message = text;
		this.countdown = 2699;
		GameEngine.setupDialog(this.menu, (short) 2, true);
		this.menu.setTitle("");
		this.menu.setText(this.message);
		this.needsPaint = true;
	}

	/**
	 * Switches to mode 16, where any confirm key ends the screen.
	 */
	public final void setCaption(final String title, final String message, final short icon, final short theme) {
		this.title = title;
		this.message = message;
		setPanelStyle(theme, icon);
		this.mode = 16;
		this.countdown = 0;
	}
}
