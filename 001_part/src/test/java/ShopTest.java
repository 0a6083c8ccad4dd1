import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Coin shop (41), my items (11), real-money store (43), purchase help (44) and unlock code (45), tapped as a new
// player does from the main menu (5); every test ends back on 5.
public class ShopTest
{
    @BeforeClass
    public static void start()
    {
        Emu.firstStart("qwe");
    }

    static Object gs(String name, Object... args)
    {
        return Emu.call(GameScreen.class, name, args);
    }

    static boolean owned(int flag, int bit)
    {
        return (Boolean) gs("testFlag", flag, bit);
    }

    static void at(int screen)
    {
        Emu.until("screen " + screen, () -> GameScreen.activeScreen == screen);
        Emu.sleep(1000);
    }

    // The first tap on a row marks it, a second tap on the marked row buys it.
    static void buy(int row)
    {
        Emu.tapRow(row);
        Emu.tapRow(row);
        Emu.sleep(300);
    }

    static void openShop(int tab)
    {
        Emu.tap(76, 7);
        at(41);
        Emu.tap(42, tab);
        Emu.sleep(400);
    }

    @Test
    public void shopSellsWhatTheBalanceAllowsAndRefusesTheRest()
    {
        openShop(3);
        int before = Emu.balance(), price = ((int[]) gs("sec3Prices"))[1];
        buy(1);
        assertEquals(before - price, Emu.balance());
        assertTrue(owned(168, 1));
        assertEquals(ScreenBase.getString(2212), ((String[]) gs("activeListLabels"))[1]);
        Emu.tap(42, 5);
        Emu.sleep(400);
        buy(0);
        at(28);
        assertEquals("short of chips: the dialog offers the store", 50, gs("dialogLayout"));
        assertEquals(before - price, Emu.balance());
        assertFalse(owned(170, 0));
        Emu.tap(50, 2);
        at(43);
        Emu.tap(46, 3);
        at(5);
        Emu.sleep(300);
        assertEquals(2, ScreenBase.readRecord("com")[168] & 2);
    }

    // An owned item, bonus or avatar is sold once; a sticker (a counter) can be bought again, each time at its price.
    @Test
    public void ownedRowsAreNotSoldAgainStickersAre()
    {
        openShop(6);
        int before = Emu.balance(), avatar = ((int[]) gs("sec6Prices"))[0];
        buy(0);
        buy(0);
        assertEquals(before - avatar, Emu.balance());
        assertTrue(owned(171, 1));
        Emu.tap(42, 7);
        Emu.sleep(400);
        int sticker = ((int[]) gs("sec7Prices"))[2], count = (Integer) gs("readUnsignedShort", 178);
        buy(2);
        Emu.tapRow(2);
        Emu.sleep(300);
        assertEquals(count + 2, gs("readUnsignedShort", 178));
        assertEquals(before - avatar - 2 * sticker, Emu.balance());
        Emu.tap(42, 13);
        at(5);
    }

    @Test
    public void sellingAnOwnedItemReturnsHalfItsPrice()
    {
        openShop(4);
        buy(2);
        Emu.tap(42, 13);
        at(5);
        assertTrue(owned(169, 2));
        Emu.tap(76, 2);
        at(8);
        Emu.tap(17, 7);
        at(11);
        int row = 0, before = Emu.balance();
        while (((int[]) gs("activeListIcons"))[row] != 10) row++;
        Emu.tapRow(row);
        Emu.tapRow(row);
        at(28);
        Emu.tap(50, 2);
        at(11);
        assertEquals(before + ((int[]) gs("sec4Prices"))[2] / 2, Emu.balance());
        assertFalse(owned(169, 2));
        Emu.tap(88, 7);
        at(8);
        Emu.tap(17, 2);
        at(5);
    }

    // The store runs in its test mode (the JAD's IAP keys) against a billing stand-in that never takes payment: it
    // lists the two chip packs, buying one ends in the not-paid status dialog (21, state 8), which turns on help and
    // code entry; every code is refused.
    @Test
    public void storeAnswersUnpaidHelpShowsAndEveryCodeIsRefused()
    {
        int before = Emu.balance();
        Emu.tap(76, 8);
        at(43);
        assertEquals(2, ScreenBase.listSize);
        buy(0);
        at(28);
        assertEquals(52, gs("dialogLayout"));
        assertEquals(8, gs("purchaseState"));
        Emu.tap(52, 3);
        at(43);
        Emu.tap(46, 6);
        at(44);
        for (int id = 2628; id <= 2631; id++) assertTrue(ScreenBase.getItemText(91, 10).contains(ScreenBase.getString(id)));
        Emu.tap(91, 5);
        at(43);
        Emu.tap(46, 5);
        at(45);
        for (int d = 1; d <= 4; d++) Emu.tap(54, 15 + d);
        Emu.tap(54, 28);
        at(39);
        Emu.tap(26, 2);
        at(45);
        Emu.tap(54, 20);
        Emu.tap(54, 28);
        at(28);
        assertEquals(5, gs("dialogType"));
        assertEquals(before, Emu.balance());
        Emu.tap(58, 5);
        at(45);
        Emu.tap(54, 43);
        at(43);
        Emu.tap(46, 3);
        at(5);
    }
}
