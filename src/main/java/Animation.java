import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of animation.bin: an image strip of equal frames and, for each action, its frames.
 */
public class Animation {

	public byte[] frameCounts;

	public short[] frameOffsets;

	/**
	 * Two shorts a frame: the first has the image column in bits 0 to 9 and the delay in ticks in
	 * bits 10 to 14, the second is the index of the frame's transform in GameCanvas.transformIds.
	 */
	public short[] frameData;

	private Image image;

	private int frameWidth;

	private int frameHeight;

	/**
	 * The entry is the image name, frame width and height, the action count, each action's frame
	 * count and then the frames. It reads exactly that much.
	 */
	public static Animation load(DataInputStream dis) throws IOException {
		Animation anim = new Animation();
		anim.image = Utils.loadImage(dis.readUTF());
		anim.frameWidth = dis.readUnsignedByte();
		anim.frameHeight = dis.readUnsignedByte();
		int actionCount = dis.readByte();
		anim.frameCounts = new byte[actionCount];
		anim.frameOffsets = new short[actionCount];
		int entries = 0;
		for (int i = 0; i < actionCount; i++) {
			anim.frameCounts[i] = dis.readByte();
			anim.frameOffsets[i] = (short) entries;
			entries += anim.frameCounts[i] << 1;
		}
		anim.frameData = new short[entries];
		for (int i = 0; i < entries; i++)
			anim.frameData[i] = dis.readShort();
		return anim;
	}

	public void release() {
		image = null;
	}

	/**
	 * The frame stands on the point x, y.
	 */
	public void draw(Graphics g, int action, int frame, int x, int y) {
		if (image == null)
			return;
		int entry = frameOffsets[action] + (frame << 1);
		g.drawRegion(image, (frameData[entry] & 0x3ff) * frameWidth, 0,
				frameWidth, frameHeight,
				GameCanvas.transformIds[frameData[entry + 1] & 7], x, y,
				Graphics.BOTTOM | Graphics.HCENTER);
	}
}
