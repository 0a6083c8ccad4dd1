import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Layout items of ScreenBase, loaded from the test pack "/t4" (same format as "/4"). */
public class ScreenBaseLayoutTest
{
	@Before
	public void load()
	{
		ScreenBase.loadLayouts("/t4", 3, new Object[32], new Object[2]);
		ScreenBase.resetLayout();
	}

	/** Touch hit-testing takes visible+enabled from the flags and the position shifted by the layout scroll. */
	@Test
	public void hitTestFieldsFollowFlagsAndScroll()
	{
		ScreenBase.loadItem(0, 0);
		assertTrue(ScreenBase.itemVisible && ScreenBase.itemEnabled);
		ScreenBase.loadItem(0, 1);
		assertFalse(ScreenBase.itemEnabled);
		ScreenBase.setEnabled(0, 0, false);
		ScreenBase.loadItem(0, 0);
		assertFalse(ScreenBase.itemEnabled);
		// layout 0 reaches past x 320, so it scrolls along x
		ScreenBase.setScroll(0, -100);
		ScreenBase.loadItem(0, 2);
		assertEquals(300, ScreenBase.itemX);
		assertEquals(-100, ScreenBase.offsetX);
		assertEquals(0, ScreenBase.offsetY);
		assertEquals(-100, ScreenBase.lastScroll);
	}

	@Test
	public void storeWritesLoadedFieldsBack()
	{
		ScreenBase.setScroll(0, -100);
		ScreenBase.loadItem(0, 2);
		ScreenBase.itemX += 7;
		ScreenBase.itemChecked = true;
		ScreenBase.itemVisible = false;
		ScreenBase.itemFrame = 3;
		ScreenBase.itemTarget = 1;
		ScreenBase.arcStart = 90;
		ScreenBase.arcAngle = 180;
		ScreenBase.storeItem(0, 2);
		ScreenBase.setScroll(0, 0);
		ScreenBase.loadItem(0, 2);
		assertEquals(407, ScreenBase.itemX);
		assertTrue(ScreenBase.itemChecked);
		assertFalse(ScreenBase.isVisible(0, 2));
		assertEquals(3, ScreenBase.itemFrame);
		assertEquals(1, ScreenBase.itemTarget);
		assertEquals(180, ScreenBase.arcAngle);
		assertFalse(ScreenBase.hasElement(0, 3));
	}

	/** The iteration of loadLevelSprites ends and reports the sheet of sprite items only. */
	@Test
	public void iterationVisitsEveryItem()
	{
		int n = ScreenBase.itemCount(0), sprites = 0, page = 0;
		while (ScreenBase.itemCursor < n) {
			ScreenBase.selectItem(page++);
			ScreenBase.prepareItem(ScreenBase.itemType);
			sprites += ScreenBase.spriteIndex >= 0 ? ScreenBase.spriteIndex : 0;
		}
		assertEquals(3, page);
		assertEquals(4, sprites);
	}

	/** Cells per line fit the viewport; the scroll runs from scrollHeight (<= 0) to 0 and is clamped. */
	@Test
	public void listRangeAndClamp()
	{
		ScreenBase.openList(1, 0, 2, -1, 6, true);
		assertEquals(3, ScreenBase.columnCount);
		ScreenBase.setIntColumn(0, 5, new int[10]);
		assertEquals(10, ScreenBase.listSize);
		assertEquals(60 - 4 * 20, ScreenBase.scrollHeight);
		ScreenBase.scrollPos = -50;
		ScreenBase.setTextColumn(1, 6, new String[10]);
		assertEquals(-20, ScreenBase.scrollPos);
		ScreenBase.selected = 4;
		ScreenBase.resetLayout();
		assertEquals(-1, ScreenBase.selected);
		assertEquals(-1, ScreenBase.activated);
		assertEquals(0, ScreenBase.scrollPos);
	}

	@Test
	public void textOfItem()
	{
		ScreenBase.setText(0, 1, "abc");
		assertEquals("abc", ScreenBase.getItemText(0, 1));
		ScreenBase.setText(0, 1, null);
		assertEquals("", ScreenBase.getItemText(0, 1));
	}
}
