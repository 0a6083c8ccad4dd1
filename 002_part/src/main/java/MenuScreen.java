/*
 * Runs the game's front end as a small state machine held in the static byte state: logo and
 * splash, a blinking title, a seven-row main menu, and sub-screens for level select, settings,
 * rating, two scrolling text screens and about. update moves timers and scroll positions forward
 * for the current state and sets its own pace through Resources.delay. paint draws the same state
 * from those shared fields, and handleKey changes the selection or moves between states. Entering
 * a sub-screen loads its images through Resources, and going back frees them and reloads the menu
 * images, so most paint branches first check one image for null. Starting a game, from level
 * select or from state 0, frees the menu images, resets Game and sets MainCanvas.mode to 2.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All members are static, so there is only one menu state for the whole program; the protected
 * fields can also be read and set by other classes in the package.
 */
public final class MenuScreen
{
    /**
     * Current screen: -1 logo, -2 splash, -3 blinking title, -4 main menu, and 0 to 5 for the
     * screen chosen at main-menu rows 0 to 5. Because it starts at -2, the logo step runs only if
     * something else sets -1.
     */
    protected static byte state=(byte)(-2);
    /**
     * update counts it down 3, 2, 1, 0, -1, -2 and wraps from -3 back to 3; paint shows the label
     * only while it is 3, 2 or 1, so the label is on for three ticks and off for three.
     */
    private static byte blinkTick;              //мигание надписи пуск
    /**
     * Main-menu row, 0..6; handleKey wraps it at both ends and paint puts the frame at y
     * 54+selection*24.
     */
    private static byte selection;              //текущая позиция выбора
    /**
     * Runs from 0 to 5: handleKey sets it to 0 on each cursor move and advanceSlide adds 1 per
     * tick. The arrows sit at x 25+slideOffset*5, so the frame shrinks inward from a 25-pixel
     * inset to a 50-pixel inset. Going back to the menu sets 5 so the frame shows up at rest.
     */
    private static byte slideOffset=5;      //анимация сдвига курсора меню

    /**
     * Top y of aboutImage inside paint's window from y 80 to 190; 190 places the image just below
     * that window.
     */
    private static short aboutScrollY=190;
    /**
     * Same as aboutScrollY, for textImage in state 4.
     */
    private static short helpScrollY=190;

    protected static byte firstRatingRow=1;     //первая видимая строка рейтинга
    protected static byte ratingRowOffset;       //смещение строк рейтинга в пикселях

    protected static byte phase=0;          //0-ждать, 1-скроллить(фаза анимации рейтинга)
    protected static byte phaseTimer;       //таймер ожидания смены фаз обработки рейтинга
    
    /**
     * Index 0 is used for the rank, 1 for ratingLevels and 2 for ratingScores in paint's
     * drawNumber calls.
     */
    private static final short [] columnX=    //номер столбца рейтинга, т.е. координата х
    {
        68, 136, 188
    };

    protected static byte highlightedEntry;        //номер выделенной записи рейтинга, 0 - нет
    protected static byte highlightBlink;  //таймер мигания выделенной записи
    
    /**
     * Wraps between 0 and 1; paint puts the frame at y 114+settingsRow*28.
     */
    private static byte settingsRow;          //вибрация = 1, звук = 0
    
    /**
     * handleKey keeps it in 1..Resources.maxLevel and copies it into Game.level when a level is
     * selected.
     */
    private static byte cursorLevel;    //выбор уровня
    /**
     * Moves up one pixel per tick from 190; when it passes -61 the game starts just as if the text
     * had been skipped.
     */
    private static short introScrollY=190;         //текст нажмите пуск

    
    //отрисовка главного меню
    protected static void paint(final Graphics graphics)
    {
        // Each branch redraws the whole screen for one state: logo and splash are centred on
        // white, and the other screens are drawn on black over menuBackground.
        if (state==(byte)(-1))
        {
            Resources.fillScreen(graphics, 0x00FFFFFF);
            graphics.drawImage(Resources.logoImage, Resources.centerX, Resources.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (state==(byte)(-2))
        {
            Resources.fillScreen(graphics, 0x00FFFFFF);
            graphics.drawImage(Resources.splashImage, Resources.centerX, Resources.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (state==(byte)(-3))
        {
            // Each screen from here on returns without drawing while the image it checks is null,
            // so a frame painted before that screen's images exist draws nothing.
            if (Resources.pressStartImage==null) return;
            Resources.fillScreen(graphics, 0x000000);
            graphics.drawImage(Resources.titleImage,0,0,Graphics.LEFT|Graphics.TOP);

            // The label stays hidden during any canvas transition; handleKey starts one on the
            // first key press on this screen.
            if (blinkTick>0 && MainCanvas.transition==0) graphics.drawImage(Resources.pressStartImage,58,266,Graphics.LEFT|Graphics.TOP);
        }
//меню
        else if (state==(byte)(-4))
        {
            if (Resources.rightArrowImage==null) return;
            Resources.fillScreen(graphics, 0x000000);
            graphics.drawImage(Resources.menuBackground,0,0,Graphics.LEFT|Graphics.TOP);
            // Each menu label is a 16-pixel strip of menuItemsImage at offset 16*i. Drawing the
            // image at 58+8i under a clip at 58+24i shows exactly that strip: for i=2 the clip
            // covers y 106..121 and the image top is at 74, so image rows 32..47 show.
            for ( int i = 0; i < 7; i++ )
            {
                graphics.setClip(0, 58+i*24 ,Resources.screenWidth, 16);
                graphics.drawImage(Resources.menuItemsImage, Resources.centerX,  58+(i<<3), Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
            // The frame covers a 24-pixel row that begins 4 pixels above the label strip, with an
            // arrow just outside each end.
            graphics.drawImage(Resources.leftArrowImage, 25+slideOffset*5, 54+selection*24, Graphics.RIGHT | Graphics.TOP);
            graphics.drawImage(Resources.rightArrowImage, Resources.screenWidth -(25+slideOffset*5), 54+selection*24, Graphics.LEFT | Graphics.TOP);

            graphics.setColor(0x00A7F7);
            // The four lines make two 2-pixel bars, at row offsets 0-1 and 22-23, which form the
            // top and bottom of the frame.
            graphics.drawLine(25+slideOffset*5, 54+selection*24, Resources.screenWidth -(25+slideOffset*5), 54+selection*24);
            graphics.drawLine(25+slideOffset*5, 54+selection*24+1, Resources.screenWidth -(25+slideOffset*5), 54+selection*24+1);
            graphics.drawLine(25+slideOffset*5, 54+selection*24+23, Resources.screenWidth -(25+slideOffset*5), 54+selection*24+23);
            graphics.drawLine(25+slideOffset*5, 54+selection*24+22, Resources.screenWidth -(25+slideOffset*5), 54+selection*24+22);

            // Puts the clip back to the full canvas rectangle from Resources so later drawing is
            // not cut to the last strip.
            graphics.setClip(-Resources.canvasOffsetX, -Resources.canvasOffsetY, Resources.canvasWidth, Resources.canvasHeight);
        }
        else if (state==5)
        {
            if (Resources.aboutImage==null) return;
            Resources.fillScreen(graphics, 0x000000);
            graphics.drawImage(Resources.menuBackground,0,0,Graphics.LEFT|Graphics.TOP);

            // The heading reuses this screen's main-menu label: the strip shown is 25 minus the y
            // passed, here 25+55 = 80 = 16*5, which is menu row 5. The other screens pass -39,
            // -23, -7, 9 and 25 to show rows 4 down to 0.
            graphics.setClip(0, 25 ,Resources.screenWidth, 16);
            graphics.drawImage(Resources.menuItemsImage, 86, -55, Graphics.LEFT | Graphics.TOP);


            // The text scrolls inside a 110-pixel window that runs from y 80 to 190.
            graphics.setClip(0, 80, Resources.screenWidth, 110);
            graphics.drawImage(Resources.aboutImage, Resources.centerX, aboutScrollY, Graphics.HCENTER | Graphics.TOP);

            graphics.setClip(-Resources.canvasOffsetX, -Resources.canvasOffsetY, Resources.canvasWidth, Resources.canvasHeight);

            // When soft keys are swapped the back label goes in the right corner, otherwise in the
            // left; every sub-screen uses the same rule.
            if (Resources.softKeysSwapped) graphics.drawImage(Resources.backLabelImage,Resources.screenWidth,286,Graphics.RIGHT|Graphics.TOP);
            else graphics.drawImage(Resources.backLabelImage,0,286,Graphics.LEFT|Graphics.TOP);
        }
        else if (state==4)
        {
            if (Resources.textImage==null) return;
            Resources.fillScreen(graphics, 0x000000);
            graphics.drawImage(Resources.menuBackground,0,0,Graphics.LEFT|Graphics.TOP);

            graphics.setClip(0, 25 ,Resources.screenWidth, 16);
            graphics.drawImage(Resources.menuItemsImage, 86, -39, Graphics.LEFT | Graphics.TOP);


            graphics.setClip(0, 80, Resources.screenWidth, 110);
            // This is the same textImage that state 0 uses, but here it is shown in full and
            // scrolled by helpScrollY.
            graphics.drawImage(Resources.textImage, Resources.centerX, helpScrollY, Graphics.HCENTER | Graphics.TOP);

            graphics.setClip(-Resources.canvasOffsetX, -Resources.canvasOffsetY, Resources.canvasWidth, Resources.canvasHeight);

            if (Resources.softKeysSwapped) graphics.drawImage(Resources.backLabelImage,Resources.screenWidth,286,Graphics.RIGHT|Graphics.TOP);
            else graphics.drawImage(Resources.backLabelImage,0,286,Graphics.LEFT|Graphics.TOP);
        }
//рейтинг
        else if (state==3)
        {
            if (Resources.digitsImage==null) return;
            Resources.fillScreen(graphics, 0x000000);
            graphics.drawImage(Resources.menuBackground,0,0,Graphics.LEFT|Graphics.TOP);

            graphics.setClip(0, 25 ,Resources.screenWidth, 16);
            graphics.drawImage(Resources.menuItemsImage, 86, -23, Graphics.LEFT | Graphics.TOP);

            graphics.setClip(-Resources.canvasOffsetX, -Resources.canvasOffsetY, Resources.canvasWidth, Resources.canvasHeight);
            // The column header sits above the list, and the scrolling rows are clipped below it
            // to y 120..201.
            graphics.drawImage(Resources.ratingHeaderImage, Resources.centerX, 76, Graphics.HCENTER | Graphics.TOP);
//draw rating
            for (int row=0; row<=5; row++)
            {
                // Only ten rating rows exist; rows past the tenth are skipped so ratingLevels and
                // ratingScores are indexed 0..9 via row+firstRatingRow-1.
                if (row+firstRatingRow>10) continue;
                
                // The highlighted entry is hidden while highlightBlink is negative, so it blinks:
                // update counts it from -5 up to 4 and wraps, giving five hidden ticks then five
                // shown.
                if (firstRatingRow+row==highlightedEntry && highlightBlink<0) continue;
                
                // Six rows are drawn for an 82-pixel window with an 18-pixel pitch. The sixth row,
                // at y 210 when the offset is 0, lies outside the clip and only slides into view
                // as ratingRowOffset goes negative, for example to 193 at -17.
                graphics.setClip(0, 120, Resources.screenWidth, 82);
                // Row pitch is 18 pixels ((row<<3)+row*10); for row=2 and ratingRowOffset=-5 the row sits
                // at 120-5+16+20 = 151. The clip is reset before each drawNumber because that call
                // may change it.
                Resources.drawNumber(graphics, Resources.digitsImage, row+firstRatingRow, columnX[0], (short)(120 + ratingRowOffset + (row<<3) +row*10), (short)8, (short)10);

                graphics.setClip(0, 120, Resources.screenWidth, 82);
                // The entry with rank n reads array index n-1, so rank 1 shows ratingLevels[0] and
                // ratingScores[0].
                Resources.drawNumber(graphics, Resources.digitsImage, Resources.ratingLevels[row+firstRatingRow-1], columnX[1], (short)(120 + ratingRowOffset + (row<<3) +row*10), (short)8, (short)10);

                graphics.setClip(0, 120, Resources.screenWidth, 82);
                Resources.drawNumber(graphics, Resources.digitsImage, Resources.ratingScores[row+firstRatingRow-1], columnX[2], (short)(120 + ratingRowOffset + (row<<3) +row*10), (short)8, (short)10);
            }
            graphics.setClip(-Resources.canvasOffsetX, -Resources.canvasOffsetY, Resources.canvasWidth, Resources.canvasHeight);
            if (Resources.softKeysSwapped) graphics.drawImage(Resources.backLabelImage,Resources.screenWidth,286,Graphics.RIGHT|Graphics.TOP);
            else graphics.drawImage(Resources.backLabelImage,0,286,Graphics.LEFT|Graphics.TOP);
        }
//настройки
        else if (state==2)
        {
            if (Resources.settingsImage==null) return;
            Resources.fillScreen(graphics, 0x000000);
            graphics.drawImage(Resources.menuBackground,0,0,Graphics.LEFT|Graphics.TOP);

            graphics.setClip(0, 25 ,Resources.screenWidth, 16);
            graphics.drawImage(Resources.menuItemsImage, 86, -7, Graphics.LEFT | Graphics.TOP);

            graphics.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
            // The settings frame uses the same slide animation as the main menu, with rows 28
            // pixels apart starting at y 114.
            graphics.drawImage(Resources.leftArrowImage, 25+slideOffset*5, 114+settingsRow*28, Graphics.RIGHT | Graphics.TOP);
            graphics.drawImage(Resources.rightArrowImage, Resources.screenWidth -(25+slideOffset*5), 114+settingsRow*28, Graphics.LEFT | Graphics.TOP);

            graphics.setColor(0x00A7F7);
            graphics.drawLine(25+slideOffset*5, 114+settingsRow*28, Resources.screenWidth -(25+slideOffset*5), 114+settingsRow*28);
            graphics.drawLine(25+slideOffset*5, 114+settingsRow*28+1, Resources.screenWidth -(25+slideOffset*5), 114+settingsRow*28+1);
            graphics.drawLine(25+slideOffset*5, 114+settingsRow*28+23, Resources.screenWidth -(25+slideOffset*5), 114+settingsRow*28+23);
            graphics.drawLine(25+slideOffset*5, 114+settingsRow*28+22, Resources.screenWidth -(25+slideOffset*5), 114+settingsRow*28+22);

            for(int row=0; row<2; row++)
            {
                // Each setting label is a 13-pixel strip of settingsImage; the image is shifted up
                // by row*13 so each row shows its own label.
                graphics.setClip(0, 120+row*28, Resources.screenWidth, 13);
                graphics.drawImage(Resources.settingsImage,86,120+row*28-row*13,Graphics.LEFT|Graphics.TOP);

                // The clip is still this row's 13-pixel strip, so the state word comes from a
                // fixed strip of settingsImage. Row 0 clips y 120..132, so drawing at 81 shows
                // image rows 39..51 (enabled) and drawing at 94 shows rows 26..38 (disabled). Row
                // 1 uses 109 and 122 against y 148..160 to show the same two strips.
                if (row==0)
                {
                    if (Resources.soundEnabled) graphics.drawImage(Resources.settingsImage,126,81,Graphics.LEFT|Graphics.TOP);
                    else graphics.drawImage(Resources.settingsImage,126,94,Graphics.LEFT|Graphics.TOP);
                }
                else
                {
                    if (Resources.vibrationEnabled) graphics.drawImage(Resources.settingsImage,126,109,Graphics.LEFT|Graphics.TOP);
                    else graphics.drawImage(Resources.settingsImage,126,122,Graphics.LEFT|Graphics.TOP);
                }
            }
            // Both soft-key labels share the bottom 13-pixel band starting at y 286.
            graphics.setClip(0, 286, Resources.screenWidth, 13);
            
            if (Resources.softKeysSwapped) graphics.drawImage(Resources.backLabelImage,Resources.screenWidth,286,Graphics.RIGHT|Graphics.TOP);
            else graphics.drawImage(Resources.backLabelImage,0,286,Graphics.LEFT|Graphics.TOP);
            
            // settingsImage drawn at y 234 inside that band shows its rows 52..64, in the corner
            // opposite the back label.
            if (Resources.softKeysSwapped) graphics.drawImage(Resources.settingsImage,0,234,Graphics.LEFT|Graphics.TOP);
            else graphics.drawImage(Resources.settingsImage, Resources.screenWidth,234, Graphics.RIGHT|Graphics.TOP);


            graphics.setClip(-Resources.canvasOffsetX, -Resources.canvasOffsetY, Resources.canvasWidth, Resources.canvasHeight);
        }
//выбор уровня
        else if (state==1)
        {
            if (Resources.levelSelectImage==null) return;
            Resources.fillScreen(graphics, 0x000000);
            graphics.drawImage(Resources.menuBackground,0,0,Graphics.LEFT|Graphics.TOP);

            graphics.setClip(0, 25 ,Resources.screenWidth, 16);
            graphics.drawImage(Resources.menuItemsImage, 86, 9, Graphics.LEFT | Graphics.TOP);

            // The level heading and its number share a 13-pixel band at y 95; cursorLevel is drawn
            // at x 95, y 97.
            graphics.setClip(0, 95, Resources.screenWidth, 13);
            graphics.drawImage(Resources.levelSelectImage, Resources.centerX, 95, Graphics.HCENTER | Graphics.TOP);
            Resources.drawNumber(graphics, Resources.digitsImage, cursorLevel,(short)95,(short)97,(short)8, (short)10);

            graphics.setClip(0, 286, Resources.screenWidth, 13);
            if (Resources.softKeysSwapped) graphics.drawImage(Resources.backLabelImage,Resources.screenWidth,286,Graphics.RIGHT|Graphics.TOP);
            else graphics.drawImage(Resources.backLabelImage,0,286,Graphics.LEFT|Graphics.TOP);

            // The select label takes the corner opposite the back label.
            if (Resources.softKeysSwapped) graphics.drawImage(Resources.selectLabelImage,0,286,Graphics.LEFT|Graphics.TOP);
            else graphics.drawImage(Resources.selectLabelImage, Resources.screenWidth,286, Graphics.RIGHT|Graphics.TOP);

            graphics.setClip(-Resources.canvasOffsetX, -Resources.canvasOffsetY, Resources.canvasWidth, Resources.canvasHeight);
        }
//нажать старт
        else if (state==0)
        {
            if (Resources.textImage==null) return;
            Resources.fillScreen(graphics, 0x000000);
            graphics.drawImage(Resources.menuBackground,0,0,Graphics.LEFT|Graphics.TOP);

            graphics.setClip(0, 25 ,Resources.screenWidth, 16);
            graphics.drawImage(Resources.menuItemsImage, 86, 25, Graphics.LEFT | Graphics.TOP);

            graphics.setClip(0, 80, Resources.screenWidth, 110);
            // Intersected with the 110-pixel window, so only the 61-pixel band starting at
            // introScrollY shows; the text is drawn 23 pixels above that band.
            graphics.clipRect(0, introScrollY, Resources.screenWidth, 61);
            graphics.drawImage(Resources.textImage, Resources.centerX, introScrollY-23, Graphics.HCENTER | Graphics.TOP);

            graphics.setClip(-Resources.canvasOffsetX, -Resources.canvasOffsetY, Resources.canvasWidth, Resources.canvasHeight);

            // This screen shows skipLabelImage rather than the back label, and in handleKey the
            // back key starts the game instead of returning to the menu.
            if (Resources.softKeysSwapped) graphics.drawImage(Resources.skipLabelImage,Resources.screenWidth,286,Graphics.RIGHT|Graphics.TOP);
            else graphics.drawImage(Resources.skipLabelImage,0,286,Graphics.LEFT|Graphics.TOP);
        }
    }


    /**
     * Moves the current screen on by one tick. Most branches end in a Resources.delay that sets
     * the pace: 50 for the menu, settings, the text screens and state 0, 60 for rating, and 100
     * for the title and level select. Any other state returns without a delay.
     */
    protected static void update()
    {
//лоадинг
        if (state==(byte)(-1))
        {
            // The logo is held for a delay of 1000, and then the splash follows.
            Resources.delay((short)1000);
            state=(byte)(-2);
            return;
        }
//загрузка экрана нажмите пуск
        if (state==(byte)(-2))
        {
            // Music track 0 starts and the title images load before the switch to -3, whose paint
            // waits for pressStartImage.
            Resources.delay((short)100);
            Resources.playMusic((byte)0);
            Resources.loadTitleImages();
            state=(byte)(-3);
            return;
        }
//экран мигание кнопки старт
        if (state==(byte)(-3))
        {
            blinkTick--;
            if (blinkTick==(byte)(-3)) blinkTick=3;
            Resources.delay((short)100);
            return;
        }
//основное меню
        if (state==(byte)(-4))
        {
            // Only the cursor slide moves here; the shared delay of 50 at the end of the method
            // follows.
            advanceSlide();
        }
        else if (state==5)
        {
            // Counts down one pixel per tick; once it reaches -284 it jumps back to 190 and the
            // scroll starts again from below the window.
            if (aboutScrollY>-284) aboutScrollY--;
            else aboutScrollY=190;
            Resources.delay((short)50);
            return;
        }
        else if (state==4)
        {
            // Same loop as the about screen, but with a limit of -292.
            if (helpScrollY>-292) helpScrollY--;
            else helpScrollY=190;
            Resources.delay((short)50);
            return;
        }
//рейтинг
        else if (state==(byte)(3))
        {
            // The blink counter only runs when an entry is highlighted; highlightedEntry is set to 0 on
            // entry from the main menu.
            if (highlightedEntry!=0)
            {
                highlightBlink++;
                if (highlightBlink==5) highlightBlink=(-5);
            }

            // Phase 0 counts 20 ticks and then hands over to phase 1, which moves the list one
            // pixel per tick.
            if (phase==0)
            {
                phaseTimer++;
                if (phaseTimer==20)
                {
                    phaseTimer=0;
                    phase=1;
                }
            }
            else if (phase==1)
            {
                // Once firstRatingRow reaches 6 the last rows 6..10 are on screen; wait 30 ticks, then
                // jump back to the top and start the wait phase again.
                if (firstRatingRow+5>10)
                {
                    if (phaseTimer<30) phaseTimer++;
                    else
                    {
                        phaseTimer=0;
                        firstRatingRow=1;
                        phase=0;
                    }
                }
                else
                {
                    // Scrolling stops when the highlighted entry reaches the top row; with
                    // highlightedEntry 0 this never matches, so the list keeps cycling.
                    if (firstRatingRow==highlightedEntry) phase=0;
                    else
                    {
                        // When the highlight check above matches, ratingRowOffset is always 0, so
                        // the entry sits exactly on the top row. After each 20-tick wait the check
                        // matches again, which keeps it there. The check only runs while
                        // firstRatingRow is 5 or less, so entries 6 to 10 are scrolled past and
                        // the list wraps.
                        ratingRowOffset--;
                        // One row scrolled by 18 pixels equals the row pitch used in paint, so
                        // resetting ratingRowOffset and advancing firstRatingRow keeps the picture
                        // continuous.
                        if (ratingRowOffset<=-18)
                        {
                            ratingRowOffset=0;
                            firstRatingRow++;
                        }
                    }
                }
            }
            Resources.delay((short)60);
            return;
        }
//настройки
        else if (state==(byte)(2))
        {
            // Settings use the same cursor slide as the main menu.
            advanceSlide();
        }
//уровень
        else if (state==(byte)(1))
        {
            // Level select has nothing to animate, so update only waits.
            Resources.delay((short)100);
            return;
        }
//нажмите пуск
        else if (state==(byte)(0))
        {
            // When the scroll runs out, the game starts exactly as it does when the text is
            // skipped.
            if (introScrollY>-61) introScrollY--;
            else startFromIntro();
        }
        else return;
        Resources.delay((short)50);
    }


    /**
     * Moves the cursor slide one step toward its rest value of 5 and stays at 5 once it gets
     * there.
     */
    private static void advanceSlide()
    {
        if (slideOffset<5) slideOffset++;
    }
    
//нажатие на пуск
    protected static void showMainMenu()//нажатие после загрузки пуск
    {
        // Acts only on the title screen, so later calls do nothing; the title images are freed
        // before the menu images are loaded.
        if (state==(byte)(-3))//блок анимации кнопки пуск
        {
            Resources.freeTitleImages();
            Resources.loadMenuImages();
            state=(byte)(-4);
        }
    }


    /**
     * Handles one key for the current state. Keys are matched against the Resources key codes and
     * also against the characters '2', '4', '5', '6' and '8', so the numeric keypad works as
     * arrows and fire. Keys not listed for a state are ignored.
     */
    protected static void handleKey(int key_code)
    {
//ИЗ ЗАГРУЗОЧНОЙ В ОСНОВНОЕ МЕНЮ
        if (state==(byte)(-3))
        {
            // A key on the title screen only starts canvas transition 2; state stays -3 until
            // showMainMenu runs.
            MainCanvas.transition=(byte)(2);
            MainCanvas.transitionStep=(byte)(1);
        }
//ГЛАВНОЕ МЕНЮ
        else if (state==(byte)(-4))
        {
            if (key_code==Resources.keyUp || key_code=='2')//up on menu
            {
                // Going up from row 0 wraps to row 6, and the frame slide starts again from 0.
                if (selection>0) selection--;
                else selection=6;
                slideOffset=0;
            }
            else if (key_code==Resources.keyDown || key_code=='8')//down on menu
            {
                if (selection==6) selection=0;
                else selection++;
                slideOffset=0;
            }
            else if (key_code==Resources.keyFire || key_code=='5' || key_code==Resources.keySelect)//enter in menu
            {
                // Runs for every selection, including exit, before the branch for that row.
                Resources.onMenuSelect();
                if (selection==0)
                {
                    Resources.loadTextImage();
                    // The text starts again from below its window each time this screen is opened.
                    introScrollY=190;
                    state=(byte)(0);       //в экран нажмите пуск
                }
                else if (selection==1)
                {
                    Resources.loadLevelSelectImages();
                    cursorLevel=Resources.maxLevel;    //последний открытый уровень
                    state=(byte)(1);       //в меню выбора уровня
                }
                else if (selection==2)
                {
                    Resources.loadSettingsImages();
                    settingsRow=0;
                    state=(byte)(2);       //в меню настроек
                }
                else if (selection==3)
                {
                    Resources.loadRatingImages();
                    // 0 means no entry blinks and the list cycles through all ten rows.
                    highlightedEntry=0;
                    state=(byte)(3);       //в меню рейтинга
                }
                else if (selection==4)
                {
                    Resources.loadTextImage();
                    // helpScrollY is reset when this screen is left, so it starts at 190 here.
                    state=4;
                }
                else if (selection==5)
                {
                    Resources.loadAboutImage();
                    state=5;
                }
                else if (selection==6) MainCanvas.exit();     //выход из игры в главное меню телефона
            }
        }
        else if (state==5)
        {
            if (key_code==Resources.keyBack)
            {
                // Back frees this screen's image, reloads the menu images and puts the scroll back
                // to 190 for the next visit.
                Resources.freeAboutImage();
                Resources.loadMenuImages();
                slideOffset=5;
                state=(byte)(-4);
                aboutScrollY=190;
                return;
            }
        }
        else if (state==4)
        {
            if (key_code==Resources.keyBack)
            {
                // Same return path as the about screen, for textImage and helpScrollY.
                Resources.freeTextImage();
                Resources.loadMenuImages();
                slideOffset=5;
                state=(byte)(-4);
                helpScrollY=190;
                return;
            }
        }
//РЕЙТИНГ
        else if (state==(byte)(3))
        {
            if (key_code==Resources.keyBack)//back in rating menu
            {
                // The rating animation fields are cleared so the next visit starts at rank 1 in
                // the wait phase.
                Resources.freeRatingImages();
                Resources.loadMenuImages();
                slideOffset=5;
                state=(byte)(-4);
                phase=0;
                phaseTimer=0;
                firstRatingRow=1;
                ratingRowOffset=0;
                return;
            }
        }
//НАСТРОЙКИ МЕНЮ
        else if (state==(byte)(2))
        {
            if (key_code==Resources.keyUp || key_code=='2')    //клавиа вверх на меню настроек
            {
                // Two rows, wrapping in both directions.
                if (settingsRow>0) settingsRow--;
                else settingsRow=1;
                slideOffset=0;
            }
            else if (key_code==Resources.keyDown || key_code=='8')
            {
                if (settingsRow==1) settingsRow=0;
                else settingsRow++;
                slideOffset=0;
            }
            else if (key_code==Resources.keyBack)
            {
                Resources.freeSettingsImages();
                Resources.loadMenuImages();
                slideOffset=5;
                settingsRow=0;
                state=(byte)(-4);
                return;
            }
            else if (key_code==Resources.keyFire || key_code=='5' || key_code==Resources.keySelect)//клавиша select на меню настроек
            {
                if (settingsRow==0)
                {
                    // The change takes effect at once: turning sound on plays
                    // Resources.currentMusic again, and turning it off stops the music.
                    Resources.soundEnabled=!Resources.soundEnabled;
                    if (Resources.soundEnabled) Resources.playMusic(Resources.currentMusic);
                    else Resources.stopMusic();
                }
                else if (settingsRow==1)
                {
                    Resources.vibrationEnabled=!Resources.vibrationEnabled;
                    // Only switching vibration on gives a vibration, as feedback.
                    if (Resources.vibrationEnabled) Midlet.display.vibrate(1000);
                }
            }
        }
//ВЫБОР УРОВНЯ
        else if (state==(byte)(1))
        {
            if (key_code==Resources.keyLeft || key_code=='4')
            {
                // Stays within 1..maxLevel: moving left from 1 goes to maxLevel, so with maxLevel
                // 3 the values run 1 to 3 and then 2.
                if (cursorLevel>1) cursorLevel--;
                else cursorLevel=Resources.maxLevel;
                return;
            }
            else if (key_code==Resources.keyRight || key_code=='6')
            {
                // Moving right from maxLevel goes back to 1.
                if (cursorLevel==Resources.maxLevel) cursorLevel=1;
                else cursorLevel++;
                return;
            }
            else if (key_code==Resources.keyBack)
            {
                Resources.freeLevelSelectImages();
                Resources.loadMenuImages();
                slideOffset=5;
                state=(byte)(-4);
                return;
            }
            else if (key_code==Resources.keyFire || key_code=='5' || key_code==Resources.keySelect)
            {
                // Starts the chosen level: both menu image sets are freed, Game is reset, music
                // track 4 plays and MainCanvas.mode 2 hands control to the game.
                Game.level=cursorLevel;
                Resources.freeLevelSelectImages();
                Resources.freeMenuImages();
                slideOffset=5;
                Game.reset(true);
                Resources.playMusic((byte)(4));
                Game.levelStage=(byte)(0);
                MainCanvas.mode=(byte)(2);
                return;
            }
        }
//НАЖМИТЕ ПУСК + АНИМАЦИЯ + ИГРА
        else if (state==(byte)(0))
        {
            // Back, fire and '5' all skip the text, while the select key is not handled on this
            // screen.
            if (key_code==Resources.keyBack || key_code==Resources.keyFire || key_code=='5') startFromIntro();
        }
    }

    // Leaves the intro, whether skipped or scrolled to its end, and starts level 1.
    private static void startFromIntro()
    {
        // Frees both the text and menu images because the game takes over; the level is always 1
        // here, whereas level select sets Game.level from its cursor.
        Resources.freeTextImage();
        Resources.freeMenuImages();
        // slideOffset is set to 5 so the menu frame is at rest the next time the menu is shown.
        slideOffset=5;
        Game.reset(true);
        Resources.playMusic((byte)(4));
        Game.level=(byte)(1);
        Game.levelStage=(byte)(0);
        MainCanvas.mode=(byte)(2);//ИГРАТЬ
    }

}
