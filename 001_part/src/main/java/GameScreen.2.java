/*
 * Runs a game as a state machine of numbered screens, driven one frame at a time by tick. Each
 * frame measures elapsed time, advances animations, turns pointer input into item presses and
 * clicks, counts down timers, runs the current screen's update and draw steps, then commits any
 * queued screen switch and flushes save data. A switch is only requested by queueScreen and takes
 * effect at the end of the frame in applyPendingScreen; the new screen's enter step then runs at
 * the start of the next tick. A five-slot history ring lets a request for screen 0 step back to
 * earlier screens.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends ScreenBase {
		/**
		 * Copy of Engine.frameTime taken each tick and later used to advance the touch layouts.
		 */
		private static int frameDelta;
		/**
		 * -1 means no tick has run yet, so the first tick never triggers the resume check.
		 */
		private static long lastTickTime = -1L;
		/**
		 * While true, every screen is drawn in full; it stays set for two drawn frames (four on
		 * screen 34), counted by redrawCount.
		 */
		private static boolean redrawPending = false;
		private static int redrawCount = 0;
		private static boolean layoutFiveReached = false;
		private static boolean drawPlayerLabels = true;
		/**
		 * -1 until the first switch is applied; screen steps are dispatched on this value.
		 */
		public static int currentScreen = -1;
		/**
		 * -1 means no switch is queued; 0 means step back through history instead of opening a
		 * screen.
		 */
		private static int pendingScreen = -1;
		private static int previousScreen = -1;
		private static boolean enterPending;
		private static boolean exitPending;
		/**
		 * When false, the screen being left is not pushed onto history, so going back skips it.
		 */
		private static boolean pushHistory;
		/**
		 * Counts pushes without wrapping; the slot used is historySize % 5, so only the last five
		 * screens can be returned to.
		 */
		private static int historySize;
		private static int[] history = new int[5];
		/**
		 * How many history entries one step back pops.
		 */
		private static int popCount;
		private static byte[] loadingParams;
		private static int[] scratchValues;
		private static int[] scratchOffsets;
		private static int[][] packTables;
		private static int menuCursor;
		private static int nextScreen;
		private static boolean loadingFlag;
		private static boolean blinkScore;
		/**
		 * Passed as loadingParams when a screen is opened through the loading screen 4.
		 */
		private static byte[] defaultLoadingParams = {0, 0, 10, 75, 0, 5, 5, 5};
		private static int scrollPosition = 0;
		private static int score;
		private static boolean quitRequested = false;
		private static boolean screenDirty;
		private static boolean suspended;
		private static int cursorX;
		private static int cursorY;
		private static int listTop;
		private static int listSize;
		private static int listSelection;
		private static boolean inputLocked;
		private static boolean soundPaused;
		private static int screenFlags;
		private static int[] listItems;
		private static int[] listValues;
		private static int menuDepth;
		private static int initStep;
		private static boolean chatEnabled;
		private static boolean engineReady;
		private static String supportUrl;
		private static boolean helpShown;
		private static int messageId;
		private static boolean vibrationEnabled;
		public static Sprite[] sprites;
		private static Animation[] animations;
		public static Sprite[] fontSprites;
		private static int[] clipBuffer;
		private static short[] itemRect;
		private static int gamePhase;
		private static int waitTime;
		private static int returnScreen;
		private static boolean returnWithReset;
		private static boolean returnDirect;
		private static String saveName;
		private static int anchorX;
		private static int anchorY;
		private static boolean confirmPending;
		private static boolean confirmResult;
		private static boolean iapEnabled;
		private static boolean iapTestMode;
		private static String iapTestValue;
		private static boolean careerActive;
		private static boolean careerLoaded;
		private static int[] saveSlots;
		private static int[] saveValues;
		private static boolean saveDirty;
		private static int[] bonusTable;
		private static String[] menuLabels;
		private static int[] buyInTable;
		private static int[] payoutTable;
		private static int[] rankLimits;
		private static int[] rankRewards;
		private static int[] prizeTable;
		private static int[] opponentTable;
		private static short[][] themeTables;
		private static short[][] stageTables;
		private static int[] stageValues;
		private static byte[] saveBuffer;
		private static short[] itemPriceTable;
		private static short[] itemValueTable;
		private static Player activePlayer;
		public static int roundType;
		private static short[] blindTable;
		private static byte[] aiRaiseTable;
		private static byte[] aiCallTable;
		private static byte[] aiCheckTable;
		private static byte[] aiFoldTable;
		private static byte[] aiBluffTable;
		private static byte[][] preflopTable;
		private static short[] anteTable;
		private static int[] potPositions;
		public static int[] boardCardPositions;
		public static int[] seatPositions;
		private static int subState;
		private static boolean needsRefresh;
		private static Image backBuffer;
		/**
		 * Eleven countdown timers share these parallel arrays; timerScreen -1 lets a timer count
		 * on any screen, and timerExpired is true for just the tick in which the timer reaches
		 * zero.
		 */
		private static long[] timerRemaining;
		private static int[] timerScreen;
		private static boolean[] timerActive;
		private static boolean[] timerPaused;
		private static boolean[] timerExpired;
		private static Animation[] slotAnimations;
		private static int[] slotData;
		private static Object[] slotObjects;
		private static boolean[] slotEnabled;
		private static boolean[] slotFlags;
		private static boolean showFps;
		private static StringBuffer fpsText;
		private static int fpsTotal;
		private static int fpsSamples;
		/**
		 * Key sequence that toggles the FPS display; fpsCheatIndex counts how many keys have
		 * matched so far.
		 */
		private static byte[] fpsCheatKeys;
		private static int fpsCheatIndex;
		/**
		 * Per-layout touch state, sized to the 93 layouts loaded at startup.
		 */
		private static int[] layoutStates;
		private static short[] layoutOffsetX;
		private static short[] layoutOffsetY;
		private static boolean[] layoutTouchEnabled;
		private static int[][] layoutItemValues;
		private static boolean touchEnabled;
		private static boolean dragEnabled;
		private static boolean touchBlocked;
		private static boolean itemClicked;
		private static boolean pointerOnItem;
		private static boolean itemPressed;
		/**
		 * Time the last press ended; a pointer release within 100 ms of it counts as a click.
		 */
		private static long pressReleaseTime;
		private static int pressedLayout;
		private static int pressedItem;
		/**
		 * Layout and item under the current press, or -1 when nothing is held.
		 */
		private static int hoverLayout;
		private static int hoverItem;
		private static String[] languageCodes;
		private static byte[] languageIds;
		private static boolean languagesLoaded;
		private static boolean languageChosen;
		private static int soundState;

		public final void tick() {
				try {
						// A gap of three seconds or more between ticks is handled as a suspend and
						// resume: e.g. last tick at 10000 and now 13500 gives 3500, so hideNotify
						// then showNotify run.
						final long now = System.currentTimeMillis();
						if (lastTickTime != -1L && now - lastTickTime >= 3000L) {
								this.hideNotify();
								this.showNotify();
						}
						lastTickTime = now;

						final int delta = frameDelta = Engine.frameTime;
						// Five animation slots are advanced; a null array or slot is skipped.
						for (int slot = 0; slot < 5; ++slot) {
								if (animations != null && animations[slot] != null) {
										animations[slot].update(delta);
								}
						}

						if (touchEnabled) {
								// A click lasts one tick: it is set below in the same tick so the
								// update step sees it, and cleared here on the next.
								if (itemClicked) {
										itemClicked = false;
								}

								for (int t = 0; t < layoutStates.length; t++) {
										// Hit testing only runs on layouts whose flags equal 4,
										// with dragging on, touch not blocked and the layout's own
										// touch switch on.
										if (getItemFlags(t) == 4 && dragEnabled && !touchBlocked && layoutTouchEnabled[t]) {
												final int item = t;
												int limit = ScreenBase.itemCount(t);
												final short dx = layoutOffsetX[item];
												final short dy = layoutOffsetY[item];

												// Items are scanned from the highest index down, so
												// when rectangles overlap the later item wins, and
												// each scan stops at the first item that changes
												// state.
												for (int j = limit - 1; j > -1; j--) {
														ScreenBase.selectItem(item, j);
														if (ScreenBase.itemVisible && ScreenBase.itemEnabled) {

																// The item rectangle is shifted by the layout's
																// offset before testing, so moved layouts still
																// hit-test where they appear.
																computeRect(item, j, itemRect, dx, dy);
																if (checkRectHit(itemRect, 0) || checkRectVisible(itemRect, 0)) {
																		// Pressing the item that is already held changes
																		// nothing.
																		if (hoverLayout == item && hoverItem == j) {
																				break;
																		}
																		// The previously held item is queued for redraw
																		// before the new one becomes the pressed and hovered
																		// item.
																		scheduleRedraw(hoverLayout, hoverItem);
																		needsRefresh = true;
																		ScreenBase.moveFrom(item, j, true);
																		pressedLayout = item;
																		pressedItem = j;
																		hoverLayout = item;
																		hoverItem = j;
																		pointerOnItem = true;
																		itemPressed = true;
																		break;
																} else if (hoverLayout == item && hoverItem == j) {
																		// Still held inside the item: keep the press
																		if (!Engine.pointerInRect(2, itemRect[0], itemRect[1], itemRect[2], itemRect[3])
																						&& Engine.pointerInRect(4, itemRect[0], itemRect[1], itemRect[2], itemRect[3])) {
																				continue;
																		}
																		// The pointer has left the held item: the release
																		// time starts the 100 ms click window and the press
																		// is dropped.
																		pressReleaseTime = System.currentTimeMillis();
																		scheduleRedraw(pressedLayout, pressedItem);
																		itemPressed = false;
																		hoverLayout = -1;
																		hoverItem = -1;
																		break;
																}

														}
												}
										}
								}
								// On screen 25, holding the pointer anywhere other than an item
								// blocks touch until the pointer is released.
								if (Engine.isPointerHeld() && currentScreen == 25) {
										touchBlocked = !pointerOnItem;
								}
								if (Engine.isPointerReleased()) {
										// A release counts as a click only within 100 ms of
										// pressReleaseTime and strictly inside the 320 by 240
										// area: e.g. release at 1050 after 1000 gives 50, so the
										// pressed item's checked state is flipped.
										if (System.currentTimeMillis() - pressReleaseTime < 100L && Engine.pointerX > 0 && Engine.pointerX < 320 && Engine.pointerY > 0 && Engine.pointerY < 240) {
												final int fx = pressedLayout;
												final int fy = pressedItem;
												itemClicked = true;
												ScreenBase.selectItem(fx, fy);
												ScreenBase.itemChecked = !ScreenBase.itemChecked;
												ScreenBase.updateItem(fx, fy);
										}
										if (touchBlocked) {
												touchBlocked = false;
										}
								}
						}

						// The enter step of a newly applied screen runs here and forces a full
						// redraw for its first frames.
						if (enterPending) {
								enterPending = false;
								redrawPending = true;
								redrawCount = 0;
								runScreenStep(currentScreen, 0);
						}

						final int tpf = delta;
						// A timer counts only on its own screen or when bound to -1; e.g. 30 ms
						// left and a 50 ms frame gives -20, clamped to 0, with the expired flag
						// set for this tick.
						for (int i = 0; i < 11; ++i) {
								timerExpired[i] = false;
								if ((!(timerScreen[i] != currentScreen && timerScreen[i] != -1)) && timerActive[i] && !timerPaused[i] && timerRemaining[i] > 0L) {
										timerRemaining[i] = timerRemaining[i] - tpf;
										if (timerRemaining[i] <= 0L) {
												timerExpired[i] = true;
												timerRemaining[i] = 0L;
										}
								}
						}

						// Update step of the current screen.
						runScreenStep(currentScreen, 2);
						if (Engine.forceRedraw) {
								redrawCount = 0;
								redrawPending = true;
						}
						// Since && binds tighter than ||, the key checks apply only to screen 18;
						// the other listed screens are drawn every tick, and the rest only while a
						// full redraw is pending.
						if (redrawPending || (currentScreen == 4 || currentScreen == 34 || currentScreen == 35 || currentScreen == 21 || currentScreen == 18 && (Engine.isKeyDown(12)
												|| Engine.isKeyDown(10)
												|| Engine.isKeyDown(1)
												|| Engine.isKeyDown(2)) || currentScreen == 46 || currentScreen == 3 || currentScreen == 39 || currentScreen == 1 || currentScreen == 29 || currentScreen == 38 || currentScreen == 5 || currentScreen == 12 || currentScreen == 8 || currentScreen == 33 || currentScreen == 28 || currentScreen == 37 || currentScreen == 52 || currentScreen == 48 || currentScreen == 26)) {
								// Without a pending full redraw, drawing is clipped to a band per
								// screen: e.g. height 240 on screen 4 gives a band from y 180 that
								// is 62 high.
								if (!redrawPending) {
										if (currentScreen == 4 || currentScreen == 1 || currentScreen == 39) {
												Engine.setClip(Engine.graphics, 0, Engine.screenHeight() * 3 / 4, Engine.screenWidth(), Engine.screenHeight() / 4 + 2);
										} else if (currentScreen == 21) {
												Engine.setClip(Engine.graphics, 0, (Engine.screenHeight() << 2) / 5, Engine.screenWidth(), Engine.screenHeight() / 5 + 2);
										} else if (currentScreen == 18) {

												Engine.setClip(Engine.graphics, 0, Engine.screenHeight() / 5, Engine.screenWidth(), Engine.screenHeight() * 3 / 5);

										} else if (currentScreen == 29) {
												Engine.setClip(Engine.graphics, 0, Engine.screenHeight() * 7 / 8, Engine.screenWidth(), Engine.screenHeight() / 8);
										}
										if (currentScreen == 5 && subState == 5 && !layoutFiveReached) {
												layoutFiveReached = true;
										}
								}
								// Screen 41 skips drawing while redrawCount is 0, the first frame
								// after a full redraw starts.
								if (currentScreen == 41 && redrawCount >= 1) {
										runScreenStep(currentScreen, 3);
								} else if (currentScreen != 41) {
										runScreenStep(currentScreen, 3);
								}
								++redrawCount;
								// The full redraw ends after exactly two drawn frames, or four on
								// screen 34; the count is reset whenever a new full redraw begins.
								if (currentScreen != 34 && redrawCount == 2) {
										redrawPending = false;
								} else if (currentScreen == 34 && redrawCount == 4) {
										redrawPending = false;
								}
						}
						// Any key or pointer activity asks for a full redraw from the next tick.
						if (Engine.getPressedKey() != -1 || Engine.isPointerPressed() || Engine.isPointerDragged() || Engine.isPointerReleased()) {
								redrawCount = 0;
								redrawPending = true;
						}
						//////////// CHEAT FOR FPS VIEWING /////////////////////

						int key;
						if ((key = Engine.getPressedKey()) != -1) {
								// A wrong key resets the match to zero without counting itself as
								// a new start.
								if (key == fpsCheatKeys[fpsCheatIndex]) {
										++fpsCheatIndex;
								} else {
										fpsCheatIndex = 0;
								}
						}
						if (fpsCheatIndex == fpsCheatKeys.length) {
								showFps = !showFps;
								fpsCheatIndex = 0;
						}

						if (showFps) {
								int frameTime;
								// A frame time of 0 is replaced by 2 to avoid dividing by zero;
								// e.g. 40 ms gives 25 FPS.
								if ((frameTime = Engine.frameTime) == 0) {
										frameTime = 2;
								}

								final int fps3 = 1000 / frameTime;

								Runtime.getRuntime().totalMemory();
								Runtime.getRuntime().freeMemory();

								// Samples are summed in fpsTotal and counted in fpsSamples, and
								// the text is drawn at 160,230 with anchor 33, which in MIDP is
								// horizontally centred and bottom-aligned.
								++fpsSamples;
								fpsTotal += fps3;
								fpsText.setLength(0);
								fpsText.append("FPS:").append(fps3);
								Engine.setColor(0x00FFFFFF);//colorWhite
								Engine.graphics.drawString(fpsText.toString(), 160, 230, 33);
						}
						//////////// END CHEAT /////////////////////

						if (exitPending) {
								// The exit step runs after drawing but before the switch is
								// applied, so the exiting screen can still read pendingScreen.
								runScreenStep(currentScreen, 1);
								exitPending = false;
						}
						if (touchEnabled) {
								// Layouts with flags 4 are advanced by this frame's time.
								for (int i = 0; i < layoutStates.length; ++i) {
										if (getItemFlags(i) == 4) {
												ScreenBase.updateLayout(i, frameDelta);
										}
								}

								if (Engine.isPointerReleased()) {
										// Cleared only after the screen 25 hold check has used it.
										pointerOnItem = false;
								}
						}
						// The queued switch is committed last, so every step in this tick ran
						// against the old screen.
						applyPendingScreen();
						flushSaveData();
				} catch (final Throwable e) {
						e.getMessage();
						e.printStackTrace();
				}
		}

		/**
		 * Only node 9 is handled: it fills layout 8 with one player's details, found by kind
		 * endBtn - 14, and returns without change if no player matches.
		 */
		protected static void drawNodeDetails(final int node, final int endBtn) {
				switch (node) {
						case 9:
								Player user;
								if ((user = findUnitByKind(endBtn - 14)) == null) {
										return;
								}
								if (drawPlayerLabels) {
										ScreenBase.setItemText(8, 9, user.chipsText);
								}
								if (drawPlayerLabels) {
										// Once the player has spoken, the status text moves from
										// item 4 to item 5 and item 6 is shown.
										ScreenBase.setItemText(8, 5, user.hasSpoken ? user.getStatusText() : null);
										ScreenBase.setItemText(8, 4, user.hasSpoken ? null : user.getStatusText());
										ScreenBase.setItemVisible(8, 6, user.hasSpoken);
								}

								// The four countdown arcs are shown only for the active player
								// while gamePhase is 2 or roundType is 4.
								final boolean tmp = (gamePhase == 2 || roundType == 4) && activePlayer == user;
								ScreenBase.setItemVisible(8, 18, tmp);
								ScreenBase.setItemVisible(8, 20, tmp);
								ScreenBase.setItemVisible(8, 22, tmp);
								ScreenBase.setItemVisible(8, 24, tmp);
								if (tmp) {
										// The arc angle grows with the remaining time: e.g.
										// timeLimit 12500 gives 360 * 12500 / 25000 = 180 degrees,
										// applied to items 18, 20, 22 and 24.
										for (int j = 0, tmp3 = 360 * user.timeLimit / 25000; j < 4; ++j) {
												ScreenBase.selectItem(8, 18 + (j << 1));
												ScreenBase.arcStart = 90;
												ScreenBase.arcAngle = tmp3;
												ScreenBase.updateItem(8, 18 + (j << 1));
										}
								}
								ScreenBase.setItemVisible(8, 10, activePlayer == user);
								ScreenBase.setItemVisible(8, 0, user.isLocal);
								ScreenBase.setItemVisible(8, 16, user.folded);
								if (drawPlayerLabels) {
										ScreenBase.setItemNumber(8, 2, user.playerId);
										ScreenBase.setItemVisible(8, 26, false);
								}
								break;
				}
		}

		/**
		 * Commits a switch queued by queueScreen, either stepping back through history or pushing
		 * the current screen and moving on.
		 */
		private static void applyPendingScreen() {
				if (pendingScreen != -1) {
						// A press held across a switch is released so it is not left drawn as
						// pressed.
						if (isAnyPointerActive()) {
								scheduleRedraw(pressedLayout, pressedItem);
								itemPressed = false;
						}
						// Stepping back pops one entry per remaining popCount, stopping early if
						// history runs out; with popCount 1 from resetAndQueue exactly one screen
						// is popped. A request for 0 with empty history falls through and opens
						// screen 0 itself.
						if (pendingScreen == 0 && historySize > 0) {
								do {
										historySize--;
										currentScreen = history[historySize % 5];
										popCount--;
								} while (historySize > 0 && popCount > 0);
						} else {
								if (pushHistory) {
										history[historySize % 5] = currentScreen;
										historySize++;
								}
								currentScreen = pendingScreen;
								// Pushing is the default again for the next switch unless
								// queueScreen asks otherwise.
								pushHistory = true;
						}
						pendingScreen = -1;
						// Flags are rebuilt for every newly applied screen; the listed screens get
						// bit 0x8.
						screenFlags = 0;

						switch (currentScreen) {
								case 1:
								case 2:
								case 14:
								case 26:
								case 27:
								case 28:
								case 39:
								case 50:
										screenFlags |= 0x8;
										break;
								default:
										break;
						}
				}

		}

		/**
		 * Only records the request; the switch happens at the end of the tick. exitOld and
		 * enterNew set flags that are never cleared here, so an earlier request's flags persist.
		 */
		private static void queueScreen(final int screenId, final boolean exitOld, final boolean enterNew, final boolean remember) {
				previousScreen = currentScreen;
				pendingScreen = screenId;
				pushHistory = remember;
				if (exitOld) {
						exitPending = true;
				}
				if (enterNew) {
						enterPending = true;
				}
		}

		private static void popHistory(final int num) {
				// Drops num history entries, never going below zero.
				historySize = Engine.max(historySize - num, 0);
		}

		/**
		 * Queues one step back through history, optionally running the exit and enter steps.
		 */
		private static void resetAndQueue(final boolean settings, final boolean redraw) {
				popCount = 1;
				queueScreen(0, settings, redraw, true);
		}

		/**
		 * Step 0 is enter, 1 exit, 2 update and 3 draw, as called from tick. While suspended
		 * nothing runs; otherwise handlePhase runs before and handleKeys after the screen's own
		 * code, for every screen and step.
		 */
		private static void runScreenStep(final int id, final int step) {
				if (suspended) {
						return;
				}
				handlePhase(step);
				switch (id) {
						case 1:
								switch (step) {
										case 0:
												initStep = 0;
												Engine.frameTime = 100;
												(packTables = new int[8][])[0] = new int[0];
												packTables[parseSpriteIndex("/6")] = new int[44];
												packTables[parseSpriteIndex("/1")] = new int[2];
												packTables[parseSpriteIndex("/2")] = new int[4];
												packTables[parseSpriteIndex("/3")] = new int[32];
												packTables[parseSpriteIndex("/4")] = new int[186];
												packTables[parseSpriteIndex("/5")] = new int[3];
												packTables[parseSpriteIndex("/7")] = new int[32];
												// The back buffer is 240 wide and 320 high and is
												// handed to ScreenBase for layout drawing.
												backBuffer = Image.createImage(240, 320);
												ScreenBase.setBackBuffer(backBuffer);
												Engine.openPack("/3");
												loadSpriteAt(parseSpriteIndex("/3"), sprites, 23, 0);
												drawScreen(1);
												Engine.setRange(0, 0x7FFFFFFF);
												// Timer 0 runs for 2000 ms on any screen; the update
												// step waits for it before loading the rest.
												setTimer(0, 2000L, -1);
												break;
										case 2: // Update
												switch (initStep) {
														case 0:
																if (isTimerExpired(0)) {
																		initStep++;
																}
																break;
														// All remaining resources are loaded within a single
														// frame; pack reads are only made between openPack
														// and closePack.
														case 1: {
																int i;

																Sprite.clearCache();
																Sprite.setCacheLimit(0, 100);
																Sprite.setCacheLimit(1, 50);
																engineReady = true;
																Engine.initialize();

																// The language list is fixed to a single entry and
																// marked chosen, so no language selection is needed.
																languageCodes = new String[]{"en"};
																languageIds = new byte[]{0};
																languagesLoaded = true;
																languageChosen = true;
																Engine.applyLanguage();
																setLevel2(0);

																// Layouts must be loaded before the per-layout
																// arrays are sized and before items are read for
																// positions below.
																ScreenBase.loadLayouts("/4", 93, sprites, fontSprites);
																layoutStates = new int[93];
																layoutOffsetX = new short[93];
																layoutOffsetY = new short[93];
																layoutTouchEnabled = new boolean[93];
																layoutItemValues = new int[54][93];
																touchEnabled = true;
																slotAnimations = new Animation[25];
																slotData = new int[325];
																slotObjects = new Object[25];
																slotEnabled = new boolean[25];
																slotFlags = new boolean[25];
																i = 0;
																while (i < 25) {
																		slotEnabled[i] = true;
																		i++;
																}
																Engine.openPack("/2");
																loadSpriteAt(parseSpriteIndex("/2"), fontSprites, 0, 0);
																fontSprites[0].setPalette((short[]) Engine.readObject(2));
																Engine.closePack();

																initLayout(0);

																Engine.openPack("/3");
																loadSpriteAt(parseSpriteIndex("/3"), sprites, 1, 12);
																loadSpriteAt(parseSpriteIndex("/3"), sprites, 29, 0);
																loadSpriteAt(parseSpriteIndex("/3"), sprites, 13, 12);
																loadSpriteAt(parseSpriteIndex("/3"), sprites, 8, 16);
																loadSpriteAt(parseSpriteIndex("/3"), sprites, 21, 12);

																// A failure loading sounds is ignored and leaves
																// soundState unchanged.
																try {
																		Engine.loadSounds("/0");
																		soundState = -1;
																} catch (final Exception exception) {
																}
																Engine.openPack("/7");
																prepareSound(1);
																Engine.closePack();
																Engine.openPack("/6");
																stageTables = (short[][]) Engine.readObject(10);
																stageValues = (int[]) Engine.readObject(16);
																blindTable = (short[]) Engine.readObject(1);
																anteTable = (short[]) Engine.readObject(6);
																prizeTable = (int[]) Engine.readObject(19);
																buyInTable = (int[]) Engine.readObject(4);
																payoutTable = (int[]) Engine.readObject(5);
																opponentTable = (int[]) Engine.readObject(3);
																bonusTable = (int[]) Engine.readObject(21);
																itemPriceTable = (short[]) Engine.readObject(17);
																itemValueTable = (short[]) Engine.readObject(18);
																((MIDlet) GloftT3MF.instance).getAppProperty("Chat-Enable");
																chatEnabled = true;
																supportUrl = ((MIDlet) GloftT3MF.instance).getAppProperty("URL-SUPPORT");
																ScreenBase.selectItem(91, 11);
																anchorX = ScreenBase.itemX;
																anchorY = ScreenBase.itemY;
																// Purchases are enabled only when the platform
																// supports them and the application property equals
																// "1".
																iapEnabled = Engine.supportsPurchases() && "1".equals(((MIDlet) GloftT3MF.instance).getAppProperty("IAP-EnableIAP"));
																iapTestValue = ((MIDlet) GloftT3MF.instance).getAppProperty("IAP-Test");
																// Since | binds tighter than &&, test mode needs
																// purchases enabled and the test property equal to
																// "1" or "2".
																iapTestMode = iapEnabled && "1".equals(iapTestValue) | "2".equals(iapTestValue);
																if (iapEnabled) {
																		if (!Engine.isPurchaseLoaded()) {
																				advanceState(true);
																		}
																		iapEnabled = true;
																}
																if (supportUrl != null) {
																		// Every '^' in the support URL becomes '%' before
																		// the text is formatted with one of two codes chosen
																		// by isSelectionActive.
																		supportUrl = formatOne(
																						supportUrl = supportUrl.replace('^', '%'), isSelectionActive() ? "T3MF" : "TH3M");
																}
																themeTables = (short[][]) Engine.readObject(isSelectionActive() ? 0 : 7);
																i = 0;
																// Pot, board card and seat positions are copied from
																// layout 9 items 42 to 46, 23 to 31 and 14 to 22
																// respectively, stored as x,y pairs at index i * 2.
																while (i < 5) {
																		ScreenBase.selectItem(9, i + 42);
																		potPositions[i << 1] = ScreenBase.itemX;
																		potPositions[(i << 1) + 1] = ScreenBase.itemY;
																		++i;
																}
																i = 0;
																while (i < 9) {
																		ScreenBase.selectItem(9, i + 23);
																		boardCardPositions[i << 1] = ScreenBase.itemX;
																		boardCardPositions[(i << 1) + 1] = ScreenBase.itemY;
																		++i;
																}
																i = 0;
																while (i < 9) {
																		ScreenBase.selectItem(9, 14 + i);
																		seatPositions[i << 1] = ScreenBase.itemX;
																		seatPositions[(i << 1) + 1] = ScreenBase.itemY;
																		++i;
																}
																Player.aiTables = (int[][]) Engine.readObject(8);
																preflopTable = (byte[][]) Engine.readObject(11);
																aiRaiseTable = (byte[]) Engine.readObject(15);
																aiCallTable = (byte[]) Engine.readObject(14);
																aiCheckTable = (byte[]) Engine.readObject(13);
																aiFoldTable = (byte[]) Engine.readObject(12);
																aiBluffTable = (byte[]) Engine.readObject(20);
																Player.aiParams = Engine.readBytes(9);
																// The first eight bytes of the parameters hold two
																// header ints, so data starts at offset 8.
																Player.aiDataOffset = 8;
																Player.aiHeaderFirst = Engine.readInt(Player.aiParams, 0);
																Player.aiHeaderSecond = Engine.readInt(Player.aiParams, 4);
																Player.aiScratch = new int[3];
																Player.preflopStrength = new int[13][13];
																i = 0;
																while (i < 13) {
																		int j = 0;
																		while (j < 13) {
																				// The shift and scale multiply each entry by 100:
																				// e.g. 7 gives 7168 * 1000 / 10240 = 700.
																				Player.preflopStrength[i][j] = (preflopTable[i][j] << 10) * 1000 / 10240;
																				++j;
																		}
																		++i;
																}
																Engine.closePack();
																// The extra step 2 runs only when sound confirmation
																// is enabled; otherwise loading goes straight to
																// step 3.
																if (isSoundConfirmationEnabled()) {
																		initStep = 2;
																		break;
																}
																initStep = 3;
																break;
														}
														case 2:
																buildEntry(9, 8, true);
																initStep++;
																break;
														case 3:
																// Opens screen 46 through the loading screen; the
																// switch is applied at the end of this tick, so this
																// runs only once.
																openWithPalette(46, defaultLoadingParams, false);
																break;
												}
												break;
								}
								break;
						case 3:
								setState(step);
								break;
						case 4:
								handleEvent(step);
								break;
						case 5:
								handleScreen5(step);
								break;
						case 6:
								handleScreen6(step);
								break;
						case 7:
								handlePaint(step);
								break;
						case 8:
								handleInfoScreen(step);
								break;
						case 10:
								handleGridScreen(step);
								break;
						case 11:
								handleReelInput(step);
								break;
						case 12:
								handleMenuInput2(step);
								break;
						case 14: {
								handleScreen14(step);
								break;
						}
						case 15:
								handleScreen15(step);
								break;
						case 18:
								handleScreen18(step);
								break;
						case 19:
								runAction(step);
								break;
						case 20:
								handleScreen20(step);
								break;
						case 21:
								handleState(step);
								break;
						case 24:
								switch (step) {
										case 0:
												// Screen 24 only clears a 320 by 240 area to black
												// on enter.
												Engine.setColor(0);
												Engine.fillRect(0, 0, 320, 240);
												break;
										case 2:
												break;
								}// end of switch step
								break;
						case 25:
								initStage(step);
								break;
						case 26:
								updateOptions(step);
								break;
						case 27:
								handleScreen27(step);
								break;
						case 28:
								updateMainMenu(step);
								break;
						case 29:
								handleTick(step);
								break;
						case 33:
								handleStoreInput(step);
								break;
						case 34:
								handleScreen34(step);
								break;
						case 38:
								handleMenuAction(step);
								break;
						case 39:
								switch (step) {
										case 0:
												// Without a save name the screen is skipped in
												// favour of screen 5.
												if (saveName == null) {
														openScreen(5);
												} else {
														disableAllItems();
														ScreenBase.setItemText(26, 2, saveName);
														drawScreen(0);
														initItemState(26, 4);
														ScreenBase.setItemVisible(76, 7, false);
														needsRefresh = true;
												}
												break;
										case 1:
												// On exit the switch is not applied yet, so
												// pendingScreen shows whether the screen is really
												// being left; the save name is kept when the screen
												// re-enters itself.
												if (pendingScreen != currentScreen) {
														saveName = null;
												}

												ScreenBase.setItemVisible(76, 7, true);

												ScreenBase.refreshLayout();
												break;
										case 2:
												// A click on layout 26 returns to returnScreen,
												// either through the loading screen or by a direct
												// switch that is not remembered in history.
												if (itemClicked && pressedLayout == 26) {
														resetItem(26);
														queueEffect(1);
														if (returnDirect) {
																openScreen(returnScreen);
														} else {
																queueScreen(returnScreen, true, returnWithReset, false);
														}
												}
												break;
								}
								break;
						case 40:
								updateResult(step);
								break;
						case 41:
								stepPhase(step);
								break;
						case 42:
								updateBrowse(step);
								break;
						case 43:
								runStep(step);
								break;
						case 44:
								updateHelp(step);
								break;
						case 45:
								handleMenuInput(step);
								break;
						case 46:
								handleSpinInput(step);
								break;
						case 50:
								updateConfirm(step);
								break;
						case 51:
								handleScreen51(step);
								break;
				}
				handleKeys(step);

		}

		/**
		 * Every screen opened this way passes through screen 4 first; the real target is kept in
		 * nextScreen and the parameters in loadingParams.
		 */
		private static void openWithPalette(final int bank, final byte[] palette, final boolean fadeFlag) {
				loadingFlag = fadeFlag;
				loadingParams = palette;
				nextScreen = bank;
				queueScreen(4, true, true, true);
		}

		private static void openScreen(final int screenId) {
				openWithPalette(screenId, defaultLoadingParams, false);
		}

		private static boolean blinkPhase(final int speed) {
				// True in the second half of each period: e.g. speed 1000 at time 1600 gives 600 >
				// 500, so true.
				return Engine.currentTime % speed > speed / 2;
		}

		private static void drawScore() {
				// In blink mode item 6 toggles every half second; otherwise the score is formatted
				// into item 4.
				if (blinkScore) {
						ScreenBase.setItemVisible(7, 6, blinkPhase(1000));
				} else {
						ScreenBase.setItemText(7, 4, formatWithId(2048, String.valueOf(score)));
				}
		}
}
