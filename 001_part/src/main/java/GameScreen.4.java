/*
 * Runs the per-frame phases of a card-game screen, with all state held in static fields that every
 * handler shares. In handlePhase, phase 2 advances up to 25 sprite animations by the frame delta.
 * When a card animation ends, it starts the next one and advances counters on a Player or on the
 * table card array. Phase 3 paints layers according to paintFlags and the selected screen.
 * handleKeys turns menu-bar presses and an on-screen keyboard into queued effects, screen changes
 * and edits of infoText. A clip stack saves and restores the graphics clip, and handleDebugMenu
 * and handleLoading are phase-driven handlers for two further screens.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends ScreenBase {
    /**
     * Elapsed time for the current frame. It is passed to animation updates and added to the
     * key-repeat timer and to menuOffset.
     */
    private static int baseOffset;
    private static boolean startupFlag = false;
    private static boolean defaultEnabled = true;
    /**
     * Current screen id. It decides which animation slots run and which paint path phase 3 takes.
     */
    public static int selectedIndex = -1;
    /**
     * When not -1 on screen 46, menu-bar presses are ignored. A value of 39 blocks the pause
     * shortcut.
     */
    private static int focusIndex = -1;
    private static boolean dirty;
    private static boolean busy;
    private static boolean halted;
    private static int pendingCount;
    private static byte[] buffer;
    private static int[] indexTable;
    private static int[] valueTable;
    private static int[][] itemGrid;
    private static boolean ready;
    private static boolean loaded;
    private static boolean showAll;
    private static boolean destroyed;
    private static String infoText;
    /**
     * Item group that receives the edited keyboard text when it is confirmed. Together with
     * cursorY it also picks the short-text message and the masked field.
     */
    private static int comboCount;
    /**
     * Item id inside comboCount that receives the edited text. -1 suppresses the write.
     */
    private static int cursorY;
    /**
     * Maximum length of infoText. -1 means no limit and also keeps the blinking cursor shown.
     */
    private static int menuWidth;
    /**
     * Minimum trimmed length that Enter accepts. -1 disables the check.
     */
    private static int minTextLength;
    /**
     * Counts up by baseOffset after each typed character and stops once it reaches 1000. It is
     * reset to -1 on a keystroke and set to 1000 while backspace is held.
     */
    private static int menuOffset;
    /**
     * Accumulated time for held-backspace repeat. A deletion happens once it reaches 40.
     */
    private static int repeatTimer;
    /**
     * Row of keyboardChars in use. From the toggles below, row 1 is the shifted row and row 2 is
     * the layout chosen by key 71.
     */
    private static int hintCount;
    /**
     * True while a held backspace is repeating. It is cleared when key 72 is registered as a
     * click.
     */
    private static boolean animating3;
    private static boolean shiftLocked;
    /**
     * Bit mask for phase 3. 0x10 clears the screen, 8 draws backBuffer, and 4 draws the background
     * without an image.
     */
    private static int paintFlags;
    /**
     * Clip stack storage: cardIds holds the saved clip x, and the next three arrays hold y, width
     * and height at the same depth.
     */
    private static int[] cardIds;
    private static int[] clipYs;
    private static int[] clipWs;
    private static int[] clipHs;
    /**
     * Number of clips currently pushed. saveClip compares it against 20.
     */
    private static int clipDepth;
    private static boolean inputActive;
    private static String statusText;
    private static short[] regionData;
    private static int enteredCode;
    /**
     * Divisor applied to enteredCode before each new digit, which caps how many digits are kept.
     * It must be nonzero or the % throws ArithmeticException.
     */
    private static int codeModulus;
    public static boolean soundOn;
    public static byte soundVolume;
    /**
     * Four x, y, width, height rectangles for the screen corners, built by buildCornerRects from
     * buttonMargin.
     */
    private static int[][] cornerRects;
    private static int buttonMargin;
    private static boolean quickLoad;
    private static boolean inSession;
    public static Pile[] spriteSheets;
    private static SpriteAnimation[] layers;
    public static Pile[] backSprites;
    private static int[] markers;
    private static int stateTimer;
    private static int stateStep;
    private static int stateValue;
    private static String[] labels;
    private static int[] layoutValues;
    private static int overlayIndex;
    private static int animBase;
    private static int pendingPage;
    private static int[] scoreTable;
    private static boolean actionCompleted;
    private static int[][] cardTable;
    private static boolean returnToMenu;
    private static byte[] saveData;
    public static Player activeGrid;
    public static int bestRecord;
    public static int hoverIndex;
    private static byte[] tableCards;
    /**
     * Index in tableCards of the next table card to reveal. It advances only when that card's face
     * animation finishes.
     */
    private static int pendingSlotCount;
    private static boolean isErrorShown;
    private static int blinkIndex;
    /**
     * Repaint request consumed by the phase 3 paths. Some screens clear it after one paint.
     */
    private static boolean clickPending;
    private static String[] menuTexts;
    private static Image backBuffer;
    // Animation system: 25 slots, 13 ints of state per slot in animStates.
    private static SpriteAnimation[] animLayers;
    /**
     * Per-slot block of 13 ints at slot*13. Offsets 0,1 and 2,3 are the coordinate pairs passed to
     * interpolate, with 2,3 being the end point copied in when the countdown finishes. Offset 5 is
     * the remaining time, 6 the total time (-1 means the sprite runs until it reports finished),
     * and 7,8 the current position. Offset 9 is the frame the completion hooks switch on, and 11
     * is the screen id the slot runs on (-1 for any screen).
     */
    private static int[] animStates;
    /**
     * Object notified when a slot's animation ends. It is either a Player or the tableCards array
     * itself, compared by reference.
     */
    private static Object[] animTargets;
    /**
     * Set once a slot has finished. Finished slots are skipped on later frames until reused.
     */
    private static boolean[] animDone;
    private static boolean[] animLooping;
    /**
     * Slot under the current touch. It is reset to -1 when the touch is released or moves out of
     * that slot's area.
     */
    private static int selectedSlot;
    private static boolean fpsVisible;
    private static boolean clickPending2;
    private static boolean isKeypadMode;
    private static boolean isSpecialMode;
    /**
     * Group and item ids of the control being acted on. Group 76 is the menu bar and group 56 the
     * on-screen keyboard.
     */
    private static int currentCursorX;
    private static int currentCursorY;
    private static int loadingStep;
    private static byte[] directionBytes;

    /**
     * Phase 2 updates animations and phase 3 paints; any other phase does nothing. Nothing runs
     * after destroyed is set.
     */
    private static void handlePhase(int phase) {
        if (destroyed) {
            return;
        }
        if (phase == 2) {
            if (selectedSlot != -1 && (MathUtil.touchReleased()
                    || MathUtil.touchMoved() && !checkRectVisible((short[]) null, selectedSlot))) {
                selectedSlot = -1;
            }
            // The delta is read once, so every slot in this frame advances by the same amount.
            int delta = baseOffset;
            if (animLayers != null) {
                for (int i = 0; i < 25; i++) {
                    int q = i;
                    int b = i * 13;
                    // A slot runs only if it is unfinished, has a layer, and belongs to the
                    // current screen or to every screen (-1).
                    if (!animDone[q] && animLayers[q] != null
                            && (selectedIndex == animStates[b + 11] || animStates[b + 11] == -1)) {
                        int r;
                        if ((r = animStates[b + 6]) != -1) {
                            int u = animStates[b + 5];
                            animLayers[q].update(delta);
                            // The position is computed from the remaining time before the delta is
                            // subtracted, so the first frame uses the full remaining time.
                            animStates[b + 7] = interpolate(animStates[b + 2], animStates[b], u, r);
                            animStates[b + 8] = interpolate(animStates[b + 3], animStates[b + 1], u, r);
                            animStates[b + 5] -= delta;
                            // Once the countdown passes zero the slot is marked done and snapped
                            // to its end point. For example, remaining 10 with delta 16 gives -6,
                            // and the position becomes offsets 2,3 exactly.
                            if (animStates[b + 5] < 0) {
                                animDone[q] = true;
                                animStates[b + 7] = animStates[b + 2];
                                animStates[b + 8] = animStates[b + 3];
                            }
                        } else {
                            animLayers[q].update(delta);
                            // Slots without a duration finish when their sprite animation reports
                            // finished, not on a timer.
                            animDone[q] = animLayers[q].isFinished();
                        }
                        if (animDone[q]) {
                            int finOff;
                            int ausIndex;
                            int lvl;
                            // Completion hooks fire only for spriteSheets[2] animations. The frame
                            // stored at offset 9, relative to animBase, selects the follow-up.
                            if (animTargets[q] != null && animTargets[q] instanceof Player) {
                                Pile pile = animLayers[q].getSprite();
                                finOff = animStates[q * 13 + 9];
                                Player p = (Player) animTargets[q];
                                if (pile == spriteSheets[2]) {
                                    int px = animStates[q * 13 + 2];
                                    int py = animStates[q * 13 + 3];
                                    // Frame 0 is a deal finishing: a bubble is spawned at the same
                                    // spot and, for the local player, the next hole card's face.
                                    // Frames 10, 15, 20 and 25 are those face animations, and
                                    // their ending counts a shown card.
                                    switch (finOff - animBase) {
                                        case 0: {
                                            addBubbleFor(px, py, spriteSheets[12], 0, p, selectedIndex,
                                                    selectedIndex);
                                            if (p.isLocal) {
                                                // Loads the layout of item 11+actionCount in group 8
                                                // into ScreenBase.itemX/itemY, which offset the face
                                                // animation below.
                                                ScreenBase.loadItemLayout(8, 11 + p.actionCount);
                                                byte card = p.holeCards[p.actionCount];
                                                int suit = getFlagBits(card);
                                                int rank = getLowNibble(card);
                                                int cardIdx = -1;
                                                // frame depends on suit pair and face card ranks
                                                switch (suit) {
                                                    case 0:
                                                    case 2:
                                                        switch (rank) {
                                                            case 9:
                                                            case 10:
                                                            case 11:
                                                                cardIdx = 25;
                                                                break;
                                                            default:
                                                                cardIdx = 20;
                                                                break;
                                                        }
                                                        break;
                                                    case 1:
                                                    case 3:
                                                        switch (rank) {
                                                            case 9:
                                                            case 10:
                                                            case 11:
                                                                cardIdx = 15;
                                                                break;
                                                            default:
                                                                cardIdx = 10;
                                                                break;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                addBubbleFor(px + ScreenBase.itemX, py + ScreenBase.itemY,
                                                        spriteSheets[2], cardIdx + animBase, p, selectedIndex,
                                                        selectedIndex);
                                                // Advanced after use, so the next finished deal
                                                // reveals the following entry of holeCards.
                                                p.actionCount++;
                                            }
                                            break;
                                        }
                                        case 10:
                                        case 15:
                                        case 20:
                                        case 25: {
                                            Player actionplayer = p;
                                            // shownCards stops at 2 however many face animations
                                            // end.
                                            if (p.shownCards < 2) {
                                                actionplayer.shownCards++;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            } else if (animTargets[q] != null && animTargets[q] == tableCards) {
                                Pile trellPImg = animLayers[q].getSprite();
                                finOff = animStates[q * 13 + 9];
                                if (trellPImg == spriteSheets[2]) {
                                    ausIndex = animStates[q * 13 + 2];
                                    lvl = animStates[q * 13 + 3];
                                    switch (finOff - animBase) {
                                        // Reads tableCards at pendingSlotCount, which is only
                                        // advanced by the face animation below. The face shown
                                        // therefore belongs to the card not yet counted.
                                        case 5: {
                                            byte card = tableCards[pendingSlotCount];
                                            int suit = getFlagBits(card);
                                            int rank = getLowNibble(card);
                                            int cardIdx = -1;
                                            switch (suit) {
                                                case 0:
                                                case 2:
                                                    switch (rank) {
                                                        case 9:
                                                        case 10:
                                                        case 11:
                                                            cardIdx = 45;
                                                            break;
                                                        default:
                                                            cardIdx = 40;
                                                            break;
                                                    }
                                                    break;
                                                case 1:
                                                case 3:
                                                    switch (rank) {
                                                        case 9:
                                                        case 10:
                                                        case 11:
                                                            cardIdx = 35;
                                                            break;
                                                        default:
                                                            cardIdx = 30;
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            addBubbleFor(ausIndex, lvl, spriteSheets[2], cardIdx + animBase,
                                                    tableCards, selectedIndex, selectedIndex);
                                            // An extra effect is queued only for the first table
                                            // card (effect 10) and for the fourth and fifth (a
                                            // random byte from directionBytes). continue moves on
                                            // to the next slot.
                                            switch (pendingSlotCount) {
                                                case 0:
                                                    queueEffect(10);
                                                    continue;
                                                case 3:
                                                case 4:
                                                    queueEffect(pickRandomByte(directionBytes));
                                                    continue;
                                                default:
                                                    continue;
                                            }
                                        }
                                        case 30:
                                        case 35:
                                        case 40:
                                        case 45:
                                            // Counting here rather than in case 5 keeps a later
                                            // deal from reading the next card before this face has
                                            // finished.
                                            pendingSlotCount++;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
        if (phase == 3) {
            // Clears the whole 320x240 screen to colour 0 before any other layer is drawn.
            if ((paintFlags & 0x10) != 0) {
                MathUtil.setColor(0);
                MathUtil.fillRect(0, 0, 320, 240);
            }
            // backBuffer is drawn only when a repaint is pending. The bit alone is not enough.
            if ((paintFlags & 8) != 0 && clickPending) {
                MathUtil.drawBackground(MathUtil.graphics, backBuffer);
            }
            if ((paintFlags & 4) != 0) {
                MathUtil.drawBackground(MathUtil.graphics, null);
            }
            if (ScreenBase.needsRepaint() && clickPending) {
                paintItems(MathUtil.graphics, false, false);
            }
            // Screens outside this list repaint items whenever clickPending is set and leave the
            // flag as it is.
            if (selectedIndex != 5 && selectedIndex != 27 && selectedIndex != 46 && selectedIndex != 20
                    && selectedIndex != 30 && selectedIndex != 13 && selectedIndex != 32 && selectedIndex != 31
                    && selectedIndex != 41 && selectedIndex != 43 && selectedIndex != 7 && selectedIndex != 18
                    && selectedIndex != 6 && selectedIndex != 51) {
                if (clickPending) {
                    paintItems(MathUtil.graphics, false, true);
                }
            } else {
                // For listed screens, a false flag stays false when blinkIndex is 1 or 16 or the
                // screen is in this second list; otherwise it becomes true. For example, screen 7
                // with blinkIndex 0 sets the flag every frame, while screen 5 waits for it to be
                // set elsewhere.
                if (!clickPending && (blinkIndex == 1 || blinkIndex == 16 || selectedIndex == 27
                        || selectedIndex == 5 || selectedIndex == 46 || selectedIndex == 30
                        || selectedIndex == 13 || selectedIndex == 32 || selectedIndex == 31
                        || selectedIndex == 41 || selectedIndex == 14 || selectedIndex == 6
                        || selectedIndex == 20 || selectedIndex == 51 || selectedIndex == 21)) {
                    clickPending = false;
                } else {
                    clickPending = true;
                }
                if (clickPending) {
                    paintItems(MathUtil.graphics, false, true);
                    // Screen 27 keeps the flag set and repaints every frame. The other listed
                    // screens paint once and clear it.
                    if (selectedIndex != 34 && selectedIndex != 27) {
                        clickPending = false;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Phase 2 acts on the pressed control and the keyboard text, and phase 3 draws bubbles, the
     * overlay and the key preview. Nothing runs after destroyed is set.
     */
    private static void handleKeys(int phase) {
        if (destroyed) {
            return;
        }
        if (phase == 2) {
            if (currentCursorX == 76) {
                // Menu-bar item 15 shows frame 35 only while special mode holds the cursor on item
                // 2, and frame 34 otherwise.
                ScreenBase.setItemFrame(76, 15, isSpecialMode && currentCursorY == 2 ? 35 : 34);
                // Clicks on the menu bar are ignored on screen 28, and on screen 46 while
                // focusIndex is set.
                if (clickPending2 && (selectedIndex != 28 && (selectedIndex != 46 || focusIndex == -1))) {
                    switch (currentCursorY) {
                        case 2:
                            ScreenBase.setItemFrame(76, 15, 34);
                            // Effect 1 is queued only if no action has completed. The screen
                            // change itself always happens.
                            if (!actionCompleted) {
                                queueEffect(1);
                            }
                            queueScreen(8, true, true, dispatchAction());
                            break;
                        case 7:
                            if (selectedIndex != 41) {
                                if (!actionCompleted) {
                                    queueEffect(1);
                                }
                                pendingPage = 7;
                                queueScreen(41, true, true, dispatchAction());
                            }
                            break;
                        case 8:
                            if (selectedIndex != 43) {
                                if (!actionCompleted) {
                                    queueEffect(1);
                                }
                                queueScreen(43, true, true, dispatchAction());
                            }
                            break;
                        case 9:
                            // During a session, item 9 saves the item states and opens screen 27
                            // with a different effect and a false second argument. Outside a
                            // session it opens screen 20.
                            if (inSession) {
                                queueEffect(24);
                                backupItemStates();
                                queueScreen(27, false, true, dispatchAction());
                            } else {
                                if (!actionCompleted) {
                                    queueEffect(1);
                                }
                                queueScreen(20, true, true, dispatchAction());
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            if (isItemEnabled(56)) {
                if (currentCursorX == 56) {
                    if (clickPending2) {
                        // Effect 0 is queued for key 77, and 20 for every other key except 2 and
                        // 74, which queue their own effects or none.
                        if (currentCursorY != 2 && currentCursorY != 74 && currentCursorY != 74) {
                            queueEffect(currentCursorY == 77 ? 0 : 20);
                        }
                        switch (currentCursorY) {
                            case 2:
                                break;
                            case 70:
                                if (hintCount == 1) {
                                    setShift(!shiftLocked);
                                }
                                // Trace: row 0 becomes 1; row 1 stays 1 if shift is now locked and
                                // becomes 0 if not; row 2 becomes 0. On row 1 the press first
                                // calls setShift with the inverse of shiftLocked.
                                hintCount = hintCount == 0 ? 1 : hintCount == 1 && shiftLocked ? 1 : 0;
                                refreshText();
                                break;
                            case 71:
                                // Key 71 toggles row 2 on and off. While row 2 is active, shift is
                                // released and keys 70 and 78 are disabled.
                                hintCount = hintCount == 2 ? 0 : 2;
                                if (hintCount == 2) {
                                    setShift(false);
                                }
                                ScreenBase.setItemEnabled(56, 70, hintCount != 2);
                                ScreenBase.setItemEnabled(56, 78, hintCount != 2);
                                refreshText();
                                break;
                            case 72:
                                animating3 = false;
                                break;
                            case 77://del
                            case 74: {//enter
                                boolean isEnter = currentCursorY == 74;
                                if (isEnter) {
                                    // A too-short entry shows a message only for fields (17, 41)
                                    // and (61, 12). It then sets isErrorShown and breaks before
                                    // restoreItemStates, so the keyboard stays open.
                                    if (minTextLength != -1 && infoText.trim().length() < minTextLength) {
                                        if (comboCount == 17) {
                                            switch (cursorY) {
                                                case 41:
                                                    queueEffect(25);
                                                    showMessageWithFlags(MathUtil.getString(2557), 0, true, false);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (comboCount == 61) {
                                            switch (cursorY) {
                                                case 12:
                                                    queueEffect(25);
                                                    showMessageWithFlags(MathUtil.getString(2557), 0, true, false);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        isErrorShown = true;
                                        break;
                                    }
                                    if (comboCount != -1 && cursorY != -1) {
                                        // The typed text is written to the target item only when
                                        // both target ids are set.
                                        ScreenBase.setItemText(comboCount, cursorY, infoText);
                                    }
                                }
                                if (isEnter) {
                                    queueEffect(1);
                                } else {
                                    queueEffect(0);
                                }
                                // Leaves the keyboard by restoring the item states saved before it
                                // opened. Both Enter and delete reach this line.
                                restoreItemStates();
                                switch (selectedIndex) {
                                    case 8:
                                        if (isEnter) {
                                            // On screen 8 the entered text is saved to string slot
                                            // 104 only when it differs from the stored value. The
                                            // save then marks the data dirty and refreshes the
                                            // dependent display.
                                            String editText = ScreenBase.getItemText(17, 41).trim();
                                            if (!editText.equals(readString(104))) {
                                                writeString(104, editText, 17);
                                                markDirty(true, false);
                                                updateSelected();
                                                refreshStats();
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                // Any other key appends its character, indexed by currentCursorY -
                                // 4, so key 4 maps to column 0. Typing below the limit resets
                                // menuOffset to -1.
                                if (infoText.length() < menuWidth) {
                                    menuOffset = -1;
                                }
                                infoText += keyboardChars[hintCount][currentCursorY - 4];
                                // Text longer than menuWidth is cut back. For example, with
                                // menuWidth 8 a ninth character is appended and then removed, so
                                // the text stays at 8.
                                if (menuWidth != -1 && infoText.length() >= menuWidth) {
                                    infoText = infoText.substring(0, menuWidth);
                                }
                                // Without a shift lock, shift applies to one character: row 1
                                // drops back to row 0 after each key.
                                if (!shiftLocked) {
                                    hintCount = (hintCount == 1) ? 0 : hintCount;
                                }
                                refreshText();
                                break;
                        }
                    } else if (isKeypadMode && currentCursorY == 72) {
                        // held backspace: delete repeatedly after an initial delay
                        menuOffset = 1000;
                        // The first held frame sets the timer to 40 and deletes at once. The timer
                        // then drops to -400, giving a pause before repeats. For example, with
                        // delta 50 the second deletion comes nine frames later, and after that the
                        // timer restarts at 0 and deletes on every frame where the delta is at
                        // least 40.
                        if (!animating3) {
                            repeatTimer = 40;
                        } else {
                            repeatTimer += baseOffset;
                        }
                        if (infoText.length() > 0 && repeatTimer >= 40) {
                            infoText = infoText.substring(0, infoText.length() - 1);
                            repeatTimer = animating3 ? 0 : -400;
                            animating3 = true;
                        }
                    }
                }
                String showText;
                // Field (60, 8) is shown through maskText with '*'. The last argument stays true
                // until menuOffset has counted up to 1000 after a keystroke.
                if (comboCount == 60 && cursorY == 8) {
                    if (menuOffset < 1000) {
                        menuOffset += baseOffset;
                    }
                    showText = maskText(infoText, '*', menuOffset < 1000);
                } else {
                    // The width comes from item 79 but the font from item 69's layout, because
                    // loadItemLayout overwrites the shared itemWidth and itemFont.
                    ScreenBase.loadItemLayout(56, 79);
                    int width = ScreenBase.itemWidth;
                    ScreenBase.loadItemLayout(56, 69);
                    showText = wrapText(infoText, width, backSprites[ScreenBase.itemFont]);
                }
                // A full field gets no cursor. Otherwise an underscore is appended on alternating
                // blinkPhase(500) periods.
                if (menuWidth != -1 && infoText.length() >= menuWidth) {
                    ScreenBase.setItemText(56, 69, showText);
                } else {
                    ScreenBase.setItemText(56, 69, showText + (blinkPhase(500) ? "_" : ""));
                }
            }
            // A pause request during a session opens screen 27, as menu item 9 does, unless the
            // menu bar is disabled or focusIndex is 39.
            if (MathUtil.pauseRequested && inSession && isItemEnabled(76) && focusIndex != 39) {
                backupItemStates();
                queueScreen(27, false, true, dispatchAction());
                return;
            }
        } else if (phase == 3) {
            if (clickPending) {
                updateBubbles(false);
                paintItems(MathUtil.graphics, true, false);
            }
            if (overlayIndex != -1) {
                ScreenBase.drawItem(MathUtil.graphics, 92, 0, 0);
            }
            updateBubbles(true);
            // In keypad mode, the character under the cursor for keys 4 to 34 is copied into item
            // 55 and drawn at that key's position. A space is not drawn.
            if (currentCursorX == 56 && isKeypadMode) {
                if (currentCursorY >= 4 && currentCursorY <= 34) {
                    if (isItemEnabled(56)) {
                        ScreenBase.setItemText(55, 1, keyboardChars[hintCount][currentCursorY - 4]);
                        ScreenBase.loadItemLayout(56, currentCursorY);
                        if (!keyboardChars[hintCount][currentCursorY - 4].equals(" ")) {
                            ScreenBase.drawItem(MathUtil.graphics, 55, ScreenBase.itemX, ScreenBase.itemY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Pushes the current clip onto the fixed stack. Each call must be matched by restoreClip in
     * reverse order.
     */
    public static void saveClip() {
        if (clipDepth >= 20) {
            try {
                throw new Exception("No free slots for clip");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cardIds[clipDepth] = MathUtil.getClipX();
        clipYs[clipDepth] = MathUtil.getClipY();
        clipWs[clipDepth] = MathUtil.getClipWidth();
        clipHs[clipDepth] = MathUtil.getClipHeight();
        clipDepth++;
    }

    /**
     * Pops the most recent saved clip and applies it to the shared graphics context.
     */
    public static void restoreClip() {
        if (--clipDepth < 0) {
            try {
                throw new Exception("No free slots for clip");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MathUtil.setClip(MathUtil.graphics, cardIds[clipDepth], clipYs[clipDepth], clipWs[clipDepth],
                clipHs[clipDepth]);
    }

    private static boolean isSoundConfirmationEnabled() {
        // True only when the application property is exactly "1". Calling equals on the literal
        // also gives false when the property is absent (null).
        return "1".equals(((MIDlet) GloftT3MF.instance).getAppProperty("EnableSoundConfirmation"));
    }

    private static void appendDigit(int digit) {
        // The old code is reduced modulo codeModulus before the digit is shifted in. For example,
        // modulus 1000, code 1234 and digit 5 give 234 * 10 + 5 = 2345.
        enteredCode = (enteredCode %= codeModulus) * 10 + digit;
    }

    private static void buildCornerRects() {
        // Rectangles are x, y, width, height on a 320x240 screen. Index 2 is top-left, 3
        // top-right, 0 bottom-left and 1 bottom-right. The bottom rows start at 240 - 2*margin, so
        // a margin of 20 gives y = 200.
        cornerRects = new int[4][4];
        cornerRects[2] = new int[]{0, buttonMargin, buttonMargin, buttonMargin};
        cornerRects[0] = new int[]{0, 240 - (buttonMargin << 1), buttonMargin, buttonMargin};
        cornerRects[3] = new int[]{320 - buttonMargin, buttonMargin, buttonMargin, buttonMargin};
        cornerRects[1] = new int[]{320 - buttonMargin, 240 - (buttonMargin << 1), buttonMargin, buttonMargin};
    }

    /**
     * Phase 0 opens menu 33, phase 1 releases regionData, and phase 2 acts on the chosen entry.
     * Phase 3 does nothing.
     */
    private static void handleDebugMenu(int phase) {
        switch (phase) {
            case 0:
                openMenu(33, 4);
                return;
            case 1:
                regionData = null;
                break;
            case 2:
                switch (getSelection(33)) {
                    case 2:
                        resetProgress(true, true);
                        return;
                    case 3:
                        // Entries 3 and 4 change soundVolume only during a session. Outside a
                        // session they fall through to the end without effect.
                        if (inSession) {
                            soundVolume = 1;
                            return;
                        }
                        break;
                    case 4:
                        if (inSession) {
                            soundVolume = 2;
                            return;
                        }
                        break;
                    case 5:
                        soundOn = true;
                        return;
                    case 6:
                        // Changes every item state that is 0 to 1 across the 4x4 grid. States that
                        // are already non-zero keep their value.
                        for (int row = 0; row < 4; row++) {
                            for (int col = 0; col < 4; col++) {
                                if (getItemState(row, col) == 0) {
                                    setItemState(row, col, 1);
                                }
                            }
                        }
                        return;
                    case 7:
                        addCredits(50000, true);
                        return;
                    case 14:
                        fpsVisible = !fpsVisible;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                return;
            default:
                break;
        }
    }

    /**
     * Phase 0 rebuilds resources and loads sprites, phase 1 advances loading by step 5, phase 2
     * waits for the loader and then switches screen, and phase 3 draws the loading screen.
     */
    private static void handleLoading(int phase) {
        switch (phase) {
            case 0: {
                releaseResources();
                setLoading(false);
                // With quickLoad set, the sprite scan below is skipped and only the loading screen
                // is started.
                if (quickLoad) {
                    LoadingScreen.start();
                    return;
                }
                // keep the arrays in use before resources are prepared
                Pile[] sheets = spriteSheets;
                SpriteAnimation[] layerList = layers;
                prepareResources();
                for (int group = 0; group < itemGrid.length; group++) {
                    String path;
                    // Only groups with path "/3" load sprites; "/5" groups are skipped outright.
                    // Items 1 and 13 never load, other items need flag bit 2 unless showAll is
                    // set, and items past the sheet array length are never reached.
                    if (!(path = getGroupPath(group)).equals("/5")) {
                        for (int item = 0; item < itemGrid[group].length && item < sheets.length; item++) {
                            int flags;
                            if (path.equals("/3") && item != 13 && item != 1
                                    && (((flags = getItemFlags(group, item)) & 2) != 0 || showAll)) {
                                loadSprite(group, sheets, item, layerList, flags);
                            }
                        }
                    }
                }
                // Shows loading string 249 with the current loadingStep.
                LoadingScreen.setMessage(MathUtil.getString(249), loadingStep);
                return;
            }
            case 1:
                loadStep(5);
                break;
            case 2:
                if (LoadingScreen.isDone(0)) {
                    // returnToMenu is one-shot: it is cleared before screen 3 is queued, so the
                    // next load goes to screen 5.
                    if (returnToMenu) {
                        returnToMenu = false;
                        queueScreen(3, true, true, true);
                        return;
                    }
                    // blinkIndex is reset before entering screen 5, because the phase 3 paint test
                    // in handlePhase reads it.
                    blinkIndex = -1;
                    queueScreen(5, true, true, true);
                    return;
                }
                break;
            case 3:
                LoadingScreen.paint(MathUtil.graphics);
                return;
            default:
                break;
        }
    }
}
