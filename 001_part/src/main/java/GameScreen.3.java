/*
 * Drives a screen that loads and frees game resources in stages, and sets up the level panel.
 * Event 0 resets the screen's items and counters; event 2 first builds a load queue, then loads
 * one queued item at a time within a 30 ms slice, working through packs 0 to 7 and publishing
 * progress in animFrame2; event 1 drops the counters and closes the open pack. The queue lives in
 * menuItems as one int per pack slot, whose low 12 bits carry the queued (1), unload (2) and
 * loaded (4) bits plus image-processing bits. foundationTops and counts track queued and finished
 * items per pack. startGame reuses the same unload passes to free everything.
 */
import java.io.ByteArrayInputStream;

public final class GameScreen extends ScreenBase {

    private static boolean pendingFlag = false;
    private static boolean firstRun = true;
    public static int cursorIndex = -1;
    private static int currentScreen = -1;
    /**
     * Per-pack progress weights; the weights of finished packs are summed into animFrame2.
     */
    private static byte[] saveBuffer;
    /**
     * Number of slots queued for each of the 8 packs in the current loading pass, raised by
     * queueSprite.
     */
    private static int[] foundationTops;
    /**
     * Number of queued items already loaded for each pack. A pack is finished when this equals its
     * foundationTops entry.
     */
    private static int[] counts;
    /**
     * Indexed [pack][slot]. The low 12 bits hold the slot flags and the upper bits are filled with
     * ones when a slot is queued.
     */
    private static int[][] menuItems;
    /**
     * Pack currently being loaded: -1 means the queue has not been built yet, and 8 means every
     * pack is done.
     */
    private static int animFrame;
    /**
     * Chooses which resource set the switch in event 2 queues, and is the screen passed to
     * queueScreen once loading ends.
     */
    private static int livesLeft;
    private static boolean fadeOut;
    /**
     * Set when loading finishes while fadeOut is on. Event 2 then only redraws and waits for a
     * key.
     */
    private static boolean compactLayout;
    private static int level = 1;
    private static int hoverIndex = 0;
    /**
     * Progress value drawn by drawScore, pinned at 100 once compactLayout is set.
     */
    private static int animFrame2;
    private static boolean active2 = false;
    private static boolean busy2;
    private static boolean destroyed;
    private static String infoText;
    private static String levelName;
    private static int comboCount;
    private static int cursorY;
    private static int conditionValue;
    private static int counterA;
    private static int counterB;
    private static int hintCount;
    private static boolean animating3;
    private static boolean flashing;
    private static int[] valueList;
    private static boolean active;
    private static String statusText;
    private static int extraCount;
    private static boolean extendedMode;
    private static int stepIndex;
    public static Pile[] spriteSheets;
    private static Animator[] layers;
    public static Pile[] backSprites;
    private static int[] valueBuffer;
    private static int tickCount;
    private static int waitCount;
    private static int delayCount;
    private static boolean fastMode;
    private static boolean buttonDown;
    private static boolean overlayShown;
    private static int platformId;
    private static int[] layoutA;
    private static int[] layoutB;
    private static int[] layoutC;
    private static int[] layoutD;
    private static int[] layoutE;
    private static int animBase;
    private static int[] soundIds;
    private static int highlightColor;
    private static byte[] rawData;
    public static Player[] nodes;
    public static int globalValue;
    private static boolean isErrorShown;
    private static boolean clickPending;
    private static boolean[] slotFlags;
    private static boolean[] dirtyFlags;
    private static byte[] boardBytes;
    private static boolean configOk;
    private static int currentLevel;
    private static String[] languages;
    private static byte[] difficultyBytes;
    private static int[] lockedSprites;
    private static int[] activeSprites;
    private static int[][] spriteStates;
    private static int[][] spriteFlags2;
    private static boolean asksAgain;
    private static boolean errorMode;
    private static ByteArrayInputStream[] soundStreams;

    /**
     * Dispatches on eventId: 0 prepares the screen, 2 runs one loading slice or waits for a key,
     * and 1 tears the loading state down. Event 0 must run before event 2, because it allocates
     * foundationTops and counts and sets animFrame to -1.
     */
    private static void handleEvent(int eventId) {
        if (eventId == 0) {
            // Selects each cache and gives it a size: cache 0 gets 100 and cache 1 gets 50.
            Pile.selectCache(0);
            Pile.setCacheSize(0, 100);
            Pile.selectCache(1);
            Pile.setCacheSize(1, 50);
            // Sprites from an earlier pass that are still held and listed in activeSprites are
            // re-cached and re-dispatched, so they show without waiting for the loader.
            for (int i = 0; i < 32; i++) {
                if (spriteSheets[i] != null && containsInt(i, activeSprites)) {
                    spriteSheets[i].cacheImages();
                    dispatchEvent(i, parseSpriteIndex("/3"));
                }
            }
            for (int i2 = 0; i2 < 2; i2++) {
                if (backSprites[i2] != null && containsInt(i2, lockedSprites)) {
                    backSprites[i2].cacheImages();
                    dispatchEvent(i2, parseSpriteIndex("/2"));
                }
            }
            // Every dirty flag is raised so that all items are redrawn on the new screen.
            for (int i3 = 0; i3 < dirtyFlags.length; i3++) {
                dirtyFlags[i3] = true;
            }
            ScreenBase.setItemFlag(0, 1, true);
            ScreenBase.setItemFlag(3, 3, true);
            ScreenBase.setItemFlag(9, 48, true);
            ScreenBase.setItemLocked(9, 48, true);
            ScreenBase.setItemFlag(62, 0, true);
            ScreenBase.setItemLocked(62, 0, true);
            // active2 holds only while currentScreen is 1. It picks sprite 29 instead of 1 below
            // and suppresses the extra item 7 settings.
            active2 = currentScreen == 1;
            releasePlayer();
            if (errorMode && !active2) {
                queueEffect(1);
            }
            if (extendedMode) {
                resetState();
            }
            compactLayout = false;
            resetItems(false);
            freeAllBubbles();
            // Fresh counters on every entry, so progress from an earlier pass never carries over.
            foundationTops = new int[8];
            counts = new int[8];
            animFrame = -1;
            // OR-ed rather than assigned, so once fadeOut is set it stays set through later
            // entries.
            fadeOut = fadeOut | active2;
            ScreenBase.resetItem(7, 0);
            ScreenBase.spriteIndex = active2 ? 29 : 1;
            ScreenBase.refreshItem(7, 0);
            initItemState(7, 4);
            ScreenBase.setItemFlag(7, 6, false);
            if (fadeOut && !active2) {
                ScreenBase.setItemFlag(7, 1, true);
                // Item 7 value 7 gets a random pick between the two bounds, and value 5 gets a
                // fixed one. Otherwise both are cleared to -1.
                ScreenBase.setItemValue(7, 7, MathUtil.randomRange(2420, 2438));
                ScreenBase.setItemValue(7, 5, 2446);
            } else {
                ScreenBase.setItemValue(7, 5, -1);
                ScreenBase.setItemValue(7, 7, -1);
                ScreenBase.setItemFlag(7, 1, false);
            }
            if (livesLeft == 34 || livesLeft == 35 || livesLeft == 25) {
                return;
            }
        } else {
            if (eventId == 2) {
                clickPending = true;
                // Loading has already finished. Progress stays at 100 until any key press, which
                // reads string 104, queues effect 1 and switches to the screen in livesLeft.
                if (compactLayout) {
                    animFrame2 = 100;
                    drawScore();
                    if (MathUtil.anyKeyPressed()) {
                        readString(104);
                        queueEffect(1);
                        queueScreen(livesLeft, true, true, true);
                    }
                    return;
                }
                // Loads resources in slices of at most 30 ms per call
                long startTime = System.currentTimeMillis();
                // One pass of this loop either builds the queue or loads a single item, and it
                // repeats until the 30 ms budget is used or a pack finishes.
                do {
                    if (animFrame == -1) {
                        // Loaded slots are first marked for unloading and stale queue bits are
                        // dropped. The queueSprite calls below then clear the unload mark on every
                        // slot still needed, so only unrequested slots are freed further down.
                        clearPendingFlags();
                        int eventVersion = livesLeft;
                        queueSprite("/3", 8, 16, -1);
                        queueSprite("/3", 2, 12, -1);
                        queueSprite("/3", 15, 12, -1);
                        // The cases fall through on purpose. For example, value 5 queues "/3" slot
                        // 10 and then falls into the next group, which queues slot 10 again; that
                        // second call sees the queued bit and does nothing, so no slot is ever
                        // counted twice.
                        switch (eventVersion) {
                            case 5:
                                queueSprite("/3", 10, 12, -1);
                                // fall through
                            case 3:
                            case 12:
                            case 13:
                            case 23:
                                queueSprite("/3", 10, 12, -1);
                                // fall through
                            case 46:
                                if (fastMode) {
                                    queueSprite("/3", 30, 12, -1);
                                }
                                queueSprite("/3", 14, 16, -1);
                                queueSprite("/3", 4, 16, -1);
                                queueSprite("/5", 0 + currentLevel, 0, -1);
                                loadLevelSprites(0);
                                loadLevelSprites(68);
                                queueSprite("/3", 9, 12, -1);
                                loadLevelSprites(59);
                                queueSprite("/7", 3, 0, -1);
                                break;
                            case 22:
                                queueSprite("/3", 9, 12, -1);
                                queueSprite("/5", 0 + currentLevel, 0, -1);
                                // fall through
                            case 25:
                            case 34:
                            case 35:
                                queueSprite("/3", 22, 12, -1);
                                queueSprite("/3", 25, 12, -1);
                                queueSprite("/3", 6, 16, -1);
                                queueSprite("/3", 3, 16, -1);
                                // Value 22 enters this block from its own case and skips "/3" slot
                                // 16, which values 25, 34 and 35 load.
                                if (eventVersion != 22) {
                                    queueSprite("/3", 16, 16, -1);
                                }
                                queueSprite("/5", 2 + currentLevel, 0, -1);
                                loadLevelSprites(11);
                                loadLevelSprites(8);
                                loadLevelSprites(9);
                                queueSprite("/3", 12, 12, -1);
                                queueSprite("/7", 10, 0, -1);
                                queueSprite("/7", 17, 0, -1);
                                queueSprite("/7", 18, 0, -1);
                                queueSprite("/7", 19, 0, -1);
                                queueSprite("/7", 11, 0, -1);
                                queueSprite("/7", 12, 0, -1);
                                queueSprite("/7", 13, 0, -1);
                                queueSprite("/7", 14, 0, -1);
                                queueSprite("/7", 21, 0, -1);
                                queueSprite("/7", 22, 0, -1);
                                queueSprite("/7", 23, 0, -1);
                                queueSprite("/7", 15, 0, -1);
                                queueSprite("/7", 2, 0, -1);
                                queueSprite("/7", 4, 0, -1);
                                queueSprite("/7", 7, 0, -1);
                                queueSprite("/7", 8, 0, -1);
                                break;
                            case 29:
                                queueSprite("/3", 4, 16, -1);
                                queueSprite("/5", 0, 0, -1);
                                queueSprite("/3", 11, 0, -1);
                                loadLevelSprites(4);
                                queueSprite("/3", 10, 12, -1);
                                if (fastMode) {
                                    queueSprite("/3", 30, 12, -1);
                                }
                                break;
                            default:
                                break;
                        }
                        // Resources queued for every value of livesLeft, including the default.
                        queueSprite("/3", 2, 12, -1);
                        queueSprite("/5", 1 + currentLevel, 0, -1);
                        queueSprite("/2", 0, 16, -1);
                        queueSprite("/3", 10, 12, -1);
                        queueSprite("/3", 18, 12, -1);
                        queueSprite("/3", 20, 12, -1);
                        queueSprite("/3", 25, 12, -1);
                        queueSprite("/3", 22, 12, -1);
                        queueSprite("/3", 30, 12, -1);
                        loadLevelSprites(7);
                        loadLevelSprites(76);
                        loadLevelSprites(42);
                        loadLevelSprites(46);
                        loadLevelSprites(56);
                        loadLevelSprites(43);
                        loadLevelSprites(26);
                        loadLevelSprites(17);
                        queueSprite("/7", 5, 0, -1);
                        queueSprite("/7", 30, 0, -1);
                        queueSprite("/7", 29, 0, -1);
                        queueSprite("/7", 31, 0, -1);
                        queueSprite("/7", 0, 0, -1);
                        queueSprite("/7", 1, 0, -1);
                        queueSprite("/7", 6, 0, -1);
                        queueSprite("/7", 9, 0, -1);
                        queueSprite("/7", 16, 0, -1);
                        queueSprite("/7", 24, 0, -1);
                        queueSprite("/7", 26, 0, -1);
                        queueSprite("/7", 25, 0, -1);
                        queueSprite("/7", 20, 0, -1);
                        queueSprite("/3", 19, 0, -1);
                        // Unload sweep over all pack indexes. Only the keys "/3", "/2", "/5" and
                        // "/7" act, releasing each slot still marked for unloading, or every slot
                        // while busy2 is set.
                        for (int i4 = 0; i4 < menuItems.length; i4++) {
                            String key;
                            if ((key = buildKey(i4)).equals("/3")) {
                                loadMainSprites();
                            } else if (key.equals("/2")) {
                                loadSecondarySprites();
                            } else if (key.equals("/5")) {
                                loadTextSprites();
                            } else if (key.equals("/7")) {
                                try {
                                    int idx = parseSpriteIndex("/7");
                                    for (int j = 0; j < menuItems[idx].length; j++) {
                                        int f;
                                        // Sound slots still marked for unloading, or all of them
                                        // while busy2 is set, lose their loaded and unload bits
                                        // and their stream reference.
                                        if (((f = getFlags(idx, j)) & 2) != 0 || busy2) {
                                            setFlags(idx, j, (f & (~4)) & (~2));
                                            soundStreams[j] = null;
                                            MathUtil.collectGarbage();
                                        }
                                    }
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                            }
                        }
                        MathUtil.collectGarbage();
                    } else if (foundationTops[animFrame] != 0) {
                        updateState(animFrame);
                        counts[animFrame] = counts[animFrame] + 1;
                    }
                    // Example: with foundationTops[3] == 2, two calls load two items, counts[3]
                    // reaches 2, and animFrame moves on to 4.
                    if (animFrame == -1 || counts[animFrame] == foundationTops[animFrame]) {
                        animFrame++;
                        // All 8 packs are done. With fadeOut the screen switches to the
                        // wait-for-key state; without it the next screen is queued at once.
                        if (animFrame == 8) {
                            if (fadeOut) {
                                ScreenBase.setItemFlags(7, 3, 3, false);
                                ScreenBase.setItemFlag(7, 4, false);
                                ScreenBase.setItemFlag(7, 6, true);
                                compactLayout = true;
                            } else {
                                queueScreen(livesLeft, true, true, true);
                            }
                        } else {
                            // A pack is opened only when it has queued items, and its counter is
                            // reset before its items load.
                            if (foundationTops[animFrame] > 0) {
                                new StringBuffer().append("Open pack: ").append(animFrame);
                                MathUtil.openPack(new StringBuffer().append("/").append(animFrame).toString());
                            }
                            counts[animFrame] = 0;
                        }
                        // Advancing to a new pack ends the slice, so the new pack starts loading
                        // on the next call.
                        break;
                    }
                } while (System.currentTimeMillis() - startTime < 30L);
                // Progress is the weight of all finished packs plus a share of the current one.
                // For example, with saveBuffer {10, 20, 40}, animFrame 2, 4 items queued and 1
                // loaded, the result is 1*40/4 + 10 + 20 = 40. Once animFrame is 8, total is 0 and
                // all 8 weights are summed.
                int total = animFrame < 8 ? foundationTops[animFrame] : 0;
                animFrame2 = total > 0 ? (counts[animFrame] * saveBuffer[animFrame]) / total : 0;
                for (int i = 0; i < animFrame; i++) {
                    animFrame2 += saveBuffer[i];
                }
                drawScore();
                return;
            } else if (eventId != 3 && eventId == 1) {
                // Drops the loading bookkeeping and restores item 7, so event 0 must run again
                // before the next event 2.
                saveBuffer = null;
                foundationTops = null;
                counts = null;
                resetItems(false);
                ScreenBase.setItemFlag(7, 4, true);
                ScreenBase.setItemFlags(7, 3, 3, true);
                MathUtil.closePack();
            }
        }
    }

    // Slot flag bits: 1 = queued for loading, 2 = marked for unloading, 4 = loaded
    private static void queueSprite(String keyStr, int flags, int mode, int parm3) {
        int intValue;
        int f;
        // The pack number is parsed from the key, such as "/3" giving 3. Slots that are already
        // queued are left alone, so repeated requests count once.
        if (((f = getFlags(intValue = Integer.parseInt(keyStr.substring(1)), flags)) & 1) == 0) {
            if ((f & 4) != 0) {
                // A slot that is already loaded only has its unload bit cleared, so it survives
                // the sweep. Only the low 12 bits are written back.
                menuItems[intValue][flags] = f & (-3);
            } else {
                // A new request stores mode with the queued bit, so mode 12 becomes 13, 16 becomes
                // 17 and 0 becomes 1. It also fills the upper 16 bits with ones and counts the
                // slot toward the pack's total.
                menuItems[intValue][flags] = ((mode | 1) & 4095) | (65535 << 16);
                int[] iArr = foundationTops;
                iArr[intValue] = iArr[intValue] + 1;
            }
        }
    }

    /**
     * Runs before a new queue is built: loaded slots gain the unload bit, and queued but unloaded
     * slots lose their queued bit.
     */
    private static void clearPendingFlags() {
        for (int i = 0; i < menuItems.length; i++) {
            for (int j = 0; j < menuItems[i].length; j++) {
                if ((menuItems[i][j] & 4) != 0) {
                    menuItems[i][j] = menuItems[i][j] | 2;
                } else if ((menuItems[i][j] & 1) != 0) {
                    int[] iArr = menuItems[i];
                    iArr[j] = iArr[j] & (-2);
                }
            }
        }
    }

    private static int getFlags(int colId, int slot) {
        // Only the low 12 flag bits; the upper bits set by queueSprite are masked off.
        return menuItems[colId][slot] & 4095;
    }

    private static int setFlags(int colId, int slot, int flags) {
        // Replaces the low 12 bits and keeps the upper 20, then returns the whole new word.
        menuItems[colId][slot] = ((menuItems[colId][slot] & (-4096)) | (flags & 4095)) | 0;
        return menuItems[colId][slot];
    }

    // Pack keys have the form "/<index>"
    private static int parseSpriteIndex(String idStr) {
        return Integer.parseInt(idStr.substring(1));
    }

    private static String buildKey(int idx) {
        // Inverse of parseSpriteIndex: 3 gives "/3".
        return new StringBuffer().append("/").append(idx).toString();
    }

    private static void markLoaded(int colId, int slot) {
        int[] iArr = menuItems[colId];
        // The queued bit is cleared and the loaded bit set, so the slot is skipped by later
        // loading passes and marked for unloading by the next clearPendingFlags.
        iArr[slot] = iArr[slot] & (-2);
        menuItems[colId][slot] = menuItems[colId][slot] | 4;
    }

    /**
     * Loads only the lowest queued slot of the pack and returns its number, or -1 when none is
     * queued. One item per call is what lets event 2 keep to its time budget.
     */
    private static int loadFirstSprite(String idStr, Pile[] sheets) {
        int intValue = parseSpriteIndex(idStr);
        for (int k = 0; k < menuItems[intValue].length; k++) {
            int f;
            if (((f = getFlags(intValue, k)) & 1) != 0) {
                new StringBuffer().append("Load sprite: ").append(k);
                loadSpriteAt(intValue, sheets, k, f);
                return k;
            }
        }
        return -1;
    }

    private static final void loadSpriteAt(int colId, Pile[] sheets, int slot, int flags) {
        // The pack entry and the target slot share the same index.
        loadSpriteFull(colId, sheets, slot, slot, flags);
    }

    private static final void loadSpriteFull(int colId, Pile[] sheets, int srcSlot, int dstSlot, int flags) {
        // A new Pile always replaces whatever the slot held, built from pack entry srcSlot.
        sheets[dstSlot] = new Pile();
        sheets[dstSlot].load(MathUtil.readEntry(srcSlot), 0);
        // Palette work applies only to allowed slots that have bit 4 set or belong to pack "/3".
        // Bit 16 affects only pack "/3": slots 3 and 16 get highlightColor, and slots 4, 6, 8 and
        // 14 get a colour swap. Without bit 16, every palette is initialised instead.
        if (isAllowed(dstSlot, colId, spriteStates) && ((flags & 4) != 0 || colId == parseSpriteIndex("/3"))) {
            if ((flags & 16) != 0) {
                if (colId == parseSpriteIndex("/3")) {
                    switch (dstSlot) {
                        case 3:
                        case 16:
                            sheets[dstSlot].setColor(0, highlightColor, -1);
                            sheets[dstSlot].buildImages();
                            break;
                        case 4:
                        case 6:
                        case 8:
                        case 14:
                            sheets[dstSlot].swapColor(-1, 0, -1);
                            sheets[dstSlot].buildImages();
                            break;
                    }
                }
            } else {
                int rois = sheets[dstSlot].paletteCount();
                for (int i = 0; i < rois; i++) {
                    sheets[dstSlot].initPalette(i, 0, -1, -1);
                }
            }
        } else if (isBlocked(dstSlot, colId, spriteFlags2, spriteStates)) {
            int rois2 = sheets[dstSlot].paletteCount();
            for (int i2 = 0; i2 < rois2; i2++) {
                sheets[dstSlot].shadePalette(i2, 0, -1);
            }
        }
        // Images are built for allowed slots with bit 8 set and for blocked slots, and cached when
        // the slot is listed in activeSprites.
        if ((isAllowed(dstSlot, colId, spriteStates) && (flags & 8) != 0) || isBlocked(dstSlot, colId, spriteFlags2, spriteStates)) {
            sheets[dstSlot].buildImages();
        }
        if (containsInt(dstSlot, activeSprites) && sheets[dstSlot] != null) {
            sheets[dstSlot].cacheImages();
        }
        dispatchEvent(dstSlot, colId);
        // The loaded bit is set only after building, caching and dispatch have finished.
        markLoaded(colId, dstSlot);
    }

    /**
     * Queues the "/3" sprite of every item of type 0, 12 or 17 in the given list, using the
     * spriteIndex that prepareItem sets. The loop ends once ScreenBase.itemCursor reaches the item
     * count.
     */
    private static void loadLevelSprites(int levelId) {
        int maxPage = ScreenBase.getItemCount(levelId);
        int page = 0;
        while (ScreenBase.itemCursor < maxPage) {
            ScreenBase.selectItem(page);
            ScreenBase.prepareItem(ScreenBase.itemType);
            switch (ScreenBase.itemType) {
                case 0:
                case 12:
                case 17:
                    queueSprite("/3", ScreenBase.spriteIndex, 12, -1);
                    break;
            }
            page++;
        }
    }

    private static void loadMainSprites() {
        loadAllSprites(parseSpriteIndex("/3"), spriteSheets, layers);
    }

    /**
     * Despite its name, frees slots: each slot marked for unloading, or every slot while busy2 is
     * set. The loop stops at the shorter of the slot list and the array.
     */
    private static void loadAllSprites(int colId, Pile[] rois, Animator[] puis) {
        for (int i = 0; i < menuItems[colId].length && i < rois.length; i++) {
            int f;
            if (((f = getFlags(colId, i)) & 2) != 0 || busy2) {
                unloadSprite(colId, rois, i, puis, f);
            }
        }
    }

    private static void loadTextSprites() {
        int intValue = parseSpriteIndex("/5");
        for (int j = 0; j < menuItems[intValue].length; j++) {
            int f;
            if (((f = getFlags(intValue, j)) & 2) != 0 || busy2) {
                // Clearing bit 4 marks the text as no longer loaded; the unload bit stays as it
                // was.
                setFlags(intValue, j, f & (-5));
                MathUtil.unloadText(j);
            }
        }
    }

    /**
     * Animators that point at the Pile being freed are cleared first. The loaded and unload bits
     * are cleared even when the slot was already empty.
     */
    private static void unloadSprite(int colId, Pile[] rois, int slot, Animator[] puis, int flags) {
        if (rois[slot] != null) {
            for (int i = 0; puis != null && i < puis.length; i++) {
                if (puis[i] != null && puis[i].getSprite() == rois[slot]) {
                    puis[i] = null;
                }
            }
            rois[slot].release();
            if (rois[slot] != null) {
                rois[slot].buildImages();
                rois[slot].cacheImages();
            }
            rois[slot] = null;
        }
        setFlags(colId, slot, (flags & (-5)) & (-3));
    }

    private static final void loadSecondarySprites() {
        loadAllSprites(parseSpriteIndex("/2"), backSprites, null);
    }

    /**
     * Does nothing when idx is already current. The backdrop is reloaded on the first call, or
     * when either the old or the new entry of difficultyBytes is 15. Two texts are then loaded:
     * for idx 3 these are 4 and 3, or 4 and 5 in extended mode.
     */
    private static void setLevel2(int idx) {
        if (currentLevel == idx) {
            return;
        }
        if (currentLevel == -1 || difficultyBytes[currentLevel] == 15 || difficultyBytes[idx] == 15) {
            MathUtil.openPack("/2");
            loadSpriteFull(parseSpriteIndex("/2"), backSprites, 0, 0, 0);
            backSprites[0].setPalette((short[]) MathUtil.readData(2));
            initLayout(0);
            MathUtil.closePack();
        }
        MathUtil.clearTexts();
        markLoaded(parseSpriteIndex("/5"), idx + 1);
        MathUtil.loadText("/5", idx + 1);
        if (extendedMode) {
            markLoaded(parseSpriteIndex("/5"), idx + 2);
            MathUtil.loadText("/5", idx + 2);
        } else {
            markLoaded(parseSpriteIndex("/5"), idx);
            MathUtil.loadText("/5", idx);
        }
        currentLevel = idx;
        // While active is false, the platform and status decide fastMode and buttonDown. Platform
        // 11, or status -1 or -6, turns both off; any other result turns both on, sets flag 122
        // and marks the screen dirty.
        if (!active) {
            platformId = MathUtil.getPlatformId();
            if (platformId == 11 || MathUtil.getStatus() == -1 || MathUtil.getStatus() == -6) {
                fastMode = false;
                buttonDown = false;
                return;
            } else {
                fastMode = true;
                buttonDown = true;
                setFlag(122, 0, true);
                markDirty(true, false);
                return;
            }
        }
    }

    /**
     * While level is 1, each call runs one start-up step chosen by hoverIndex and then advances
     * it. Step 0 does nothing, and reaching 6 bumps level, which ends the steps. After that, the
     * call loads one item of the given pack.
     */
    private static void updateState(int row) {
        byte[] bArr;
        byte[] bArr2;
        if (level == 1) {
            if (hoverIndex == 1) {
                // 275 bytes is 218 + 57: the "com" record fills the front and the "usr" record
                // follows it. A missing record or a wrong length clears configOk and rebuilds the
                // save data.
                boardBytes = new byte[275];
                if ((bArr2 = MathUtil.readRecord("com")) != null && bArr2.length == 218) {
                    System.arraycopy(bArr2, 0, boardBytes, 0, bArr2.length);
                    if ((bArr = MathUtil.readRecordOrDefault("usr", "usr".getBytes())) != null && bArr.length == 57) {
                        System.arraycopy(bArr, 0, boardBytes, 218, bArr.length);
                    } else {
                        configOk = false;
                        initSaveData(true);
                    }
                } else {
                    configOk = false;
                    initSaveData(true);
                }
            } else if (hoverIndex == 2) {
                animBase = boardBytes[173];
            } else if (hoverIndex == 3) {
                if (!isSoundConfirmationEnabled()) {
                    asksAgain = true;
                    errorMode = true;
                }
                if (readString(210) == null) {
                    writeString(210, languages[currentLevel], 2);
                }
            } else if (hoverIndex == 4) {
                // Without saved string 104, the current time is saved and livesLeft becomes 12.
                // Otherwise livesLeft becomes 46 when at least a day has passed since the saved
                // time, and 5 when it has not.
                if (readString(104) == null) {
                    setSaveTime(System.currentTimeMillis());
                    livesLeft = 12;
                } else {
                    long savedTime = readLong();
                    livesLeft = daysBetween(System.currentTimeMillis(), savedTime) > 0 ? 46 : 5;
                }
                GameScreen2.setup(GloftT3MF.screenWidth, GloftT3MF.screenHeight, 320);
            }
            hoverIndex++;
            if (hoverIndex == 6) {
                level++;
            }
        }
        if (row == parseSpriteIndex("/3")) {
            loadFirstSprite("/3", spriteSheets);
            return;
        }
        if (row == parseSpriteIndex("/2")) {
            // Applies the palette stored at data entry slot + 2 and dispatches the sprite again. A
            // queued slot must exist, because -1 would be used as an index.
            int firstSprite = loadFirstSprite("/2", backSprites);
            backSprites[firstSprite].setPalette((short[]) MathUtil.readData(firstSprite + 2));
            dispatchEvent(firstSprite, parseSpriteIndex("/2"));
            return;
        }
        if (row == parseSpriteIndex("/5")) {
            int intValue = parseSpriteIndex("/5");
            // Unlike sprites, every queued text of pack "/5" is loaded in this one call.
            for (int i = 0; i < menuItems[intValue].length; i++) {
                if ((getFlags(intValue, i) & 1) != 0) {
                    new StringBuffer().append("Load text: ").append(i);
                    markLoaded(intValue, i);
                    MathUtil.loadText("/5", i);
                }
            }
            return;
        }
        if (row == parseSpriteIndex("/7")) {
            loadNextSound();
        }
    }

    private static void initLayout(int layoutMode) {
        Pile pile = backSprites[0];
        int[] iArr = lockedSprites;
        // Palette 0 is kept when slot 0 is listed in lockedSprites, and is then initialised in
        // every case.
        for (int i : iArr) {
            if (0 == i) {
                pile.keepPalette(0);
            }
        }
        pile.initPalette(0, 1, 1, -1);
    }

    public static void startGame() {
        // Shutdown path. busy2 makes the three unload passes free every slot whatever its flags,
        // and clearPendingFlags drops queued bits first so no pending load survives.
        destroyed = true;
        clearRoundState();
        if (extendedMode) {
            resetState();
        }
        markDirty(true, true);
        flushSaveData();
        busy2 = true;
        clearPendingFlags();
        loadMainSprites();
        loadSecondarySprites();
        loadTextSprites();
        MathUtil.closeAll();
    }

    private static void restartLevel() {
        // Rebuilds the panel with the values stored by the last setupLevel call.
        setupLevel(levelName, comboCount, cursorY, counterA, conditionValue);
    }

    private static void setupLevel(String title, int panel1, int panel2, int speedCtl, int condition) {
        backupItemStates();
        resetItems(false);
        counterA = speedCtl;
        conditionValue = condition;
        levelName = title;
        comboCount = panel1;
        cursorY = panel2;
        counterB = 1000;
        // While an error is shown, the previous infoText is kept. The flag is cleared at the end,
        // so this holds for one call only. A missing text or a -1 index gives an empty string.
        if (!isErrorShown) {
            infoText = comboCount != -1 && cursorY != -1 ? ScreenBase.getText(panel1, panel2) : "";
            if (infoText == null) {
                infoText = "";
            }
        }
        setTextShown(false);
        initItemState(56, 4);
        // The panel always reopens on hint page 0.
        hintCount = 0;
        ScreenBase.setItemText(56, 68, levelName);
        ScreenBase.setItemText(56, 69, infoText);
        ScreenBase.setItemFlag(56, 70, true);
        ScreenBase.setItemFlag(56, 78, true);
        animating3 = false;
        refreshText();
        isErrorShown = false;
    }

    /**
     * Drops leading characters until the remaining tail measures narrower than 90% of num1. For
     * example, num1 200 gives a limit of 180 (200 - 20). Returns "" when str is null or no tail
     * fits.
     */
    private static String wrapText(String str, int num1, Pile p) {
        for (int num2 = 0; str != null && num2 < str.length(); num2++) {
            String tmp = str.substring(num2, str.length());
            p.measure(tmp);
            if (Pile.textWidth < num1 - (num1 / 10)) {
                return tmp;
            }
        }
        return "";
    }

    private static void setTextShown(boolean flag) {
        flashing = flag;
        // Frame 10 marks the text as shown and frame 9 as hidden.
        int i = flag ? 10 : 9;
        ScreenBase.setItemFrame(56, 78, i);
    }

    private static void refreshText() {
        // Line i of the current hint page goes to item 36 + i of panel 56.
        for (int i = 0; i < hintTexts[hintCount].length; i++) {
            ScreenBase.setItemText(56, i + 36, hintTexts[hintCount][i]);
        }
    }
}
