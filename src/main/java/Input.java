import javax.microedition.lcdui.Font;

/**
 * Fonts and the key state. Key codes come in as their absolute value and leave as one game key
 * bit.
 */
public class Input {

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	public static final int lineHeight = smallFont.getHeight();

	/**
	 * Arrows are 1 to 4, fire 5, the soft keys 6 and 7 and clear 8; digits are '0' to '9'. 2, 4, 6
	 * and 8 move like the arrows and 5 is fire.
	 */
	public static int mapKey(int keyCode) {
		switch (keyCode) {
		case 1:
		case '2':
			return 1;
		case 2:
		case '8':
			return 2;
		case 3:
		case '4':
			return 4;
		case 4:
		case '6':
			return 8;
		case 5:
		case '5':
			return 16384;
		case 6:
			return 4096;
		case 7:
			return 8192;
		case 8:
			return 32768;
		}
		return 0;
	}

	public static boolean isPressed(int key) {
		return (GameCanvas.heldKey & key) != 0;
	}

	public static boolean hasInput() {
		return GameCanvas.heldKey != 0;
	}

	public static void clearKeys() {
		GameCanvas.heldKey = 0;
	}
}
