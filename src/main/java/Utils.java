import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing, image and byte helpers shared by the game classes.
 */
public class Utils {

	/**
	 * The rectangle holds both of its edges.
	 */
	public static boolean inRect(int x, int y, int left, int top, int right,
			int bottom) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	public static void swap(short[] array, int i, int j) {
		short t = array[i];
		array[i] = array[j];
		array[j] = t;
	}

	/**
	 * Script values are big-endian and signed, one or two bytes wide.
	 */
	public static int readValue(byte[] data, int pos, int size) {
		if (size == 1)
			return data[pos];
		return (short) ((data[pos] << 8) | (data[pos + 1] & 0xFF));
	}

	/**
	 * The length comes first, then the values.
	 */
	public static void writeArray(short[] array, DataOutputStream dos)
			throws IOException {
		dos.writeShort(array.length);
		for (int i = 0; i < array.length; i++)
			dos.writeShort(array[i]);
	}

	/**
	 * Images live in /bin/ as PNG files. Before the splash ends, and for a missing file, this gives
	 * null.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(GameCanvas.openResource(name.getClass(),
					new StringBuffer().append("/bin/").append(name).append(
							".png").toString()));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The colour is ARGB, so the top byte is the opacity. Rows are drawn one at a time.
	 */
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h,
			int argb) {
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
			row[i] = argb;
		for (int i = 0; i < h; i++)
			g.drawRGB(row, 0, w, x, y + i, w, 1, true);
	}

	/**
	 * The outline is the text drawn one pixel off in each of the four directions.
	 */
	public static void drawOutlinedString(Graphics g, String text, int x,
			int y, int anchor, int color, int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Lines are split at '&' and drawn from offsetY below the top of the box, clipped to it. With
	 * HCENTER they are centred in the box. The result is the height of all the lines.
	 */
	public static int drawScrollText(Graphics g, String text, int offsetY,
			int[] box, int anchor) {
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.setClip(box[1], box[2], box[3], box[4]);
		int x = (anchor & Graphics.HCENTER) != 0 ? box[1] + box[3] / 2
				: box[1];
		int lineHeight = g.getFont().getHeight();
		int lines = 0;
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('&', start);
			if (end < 0)
				end = text.length();
			g.drawString(text.substring(start, end), x, box[2] + offsetY
					+ lines * lineHeight, anchor);
			lines++;
			start = end + 1;
		}
		g.setClip(clipX, clipY, clipW, clipH);
		return lines * lineHeight;
	}

	/**
	 * The box {?, x, y, width, height} shades from the first colour at the top to the second at
	 * the bottom, or is filled with the first colour alone when shaded is false.
	 */
	public static void fillPanel(Graphics g, int[] box, int topColor,
			int bottomColor, boolean shaded) {
		int h = box[4];
		for (int i = 0; i < h; i++) {
			int color = topColor;
			if (shaded && h > 1) {
				color = 0;
				for (int shift = 0; shift <= 16; shift += 8) {
					int a = topColor >> shift & 0xFF;
					int b = bottomColor >> shift & 0xFF;
					color |= (a + (b - a) * i / (h - 1)) << shift;
				}
			}
			g.setColor(color);
			g.drawLine(box[1], box[2] + i, box[1] + box[3] - 1, box[2] + i);
		}
	}
}
