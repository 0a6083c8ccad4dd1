/**
 * STAND-IN for the outside promo/ad module behind screen 38. It offers no slot: hasFirstSlot and
 * hasSecondSlot answer false, so items 9 and 11 of panels 1 and 16 stay hidden and screen 38 is
 * never opened; set-up and touch input are accepted and ignored.
 */
final class GameScreen2
{
	static void setup(int screenWidth, int screenHeight, int layoutWidth)
	{
	}

	static void resetTouchState()
	{
	}

	static void handlePointerPressed(int x, int y)
	{
	}

	static void handlePointerReleased(int x, int y)
	{
	}

	static void handlePointerDragged(int x, int y)
	{
	}

	static boolean hasFirstSlot()
	{
		return false;
	}

	static boolean hasSecondSlot()
	{
		return false;
	}
}
