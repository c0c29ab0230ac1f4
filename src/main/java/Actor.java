import javax.microedition.lcdui.Graphics;

/**
 * A role of the scene. attrs is its record from scenes.bin: [0] category, [1] index in
 * sceneRoles, [2] flags, [3] action, [4] hit points, [5] script id, [6] animation id, [7] the
 * animation's action, [8] x, [9] y, [10] direction, [11] width, [12] height.
 */
public class Actor {

	public static final short STAND = 0;

	public static final short WALK = 1;

	public static final short ATTACK = 2;

	/** Directions: 0 down, 1 up, 2 left, 3 right. Each action has one animation a direction. */
	public static final int DIRECTIONS = 4;

	public static Animation[] animations;

	public static int lockCount;

	public short[] attrs;

	/** [0] is the hit points left. */
	public short[] status;

	public boolean scriptRunning;

	public byte[][] scripts;

	public byte[][] scriptActions;

	public short scriptIndex;

	public byte[] currentCondition;

	public int readPos;

	/** [0] the frame, [1] the tick in that frame. */
	public int[] animState = new int[2];

	public boolean hasFlag(int flag) {
		return (attrs[2] & flag) == flag;
	}

	public void setFlag(int flag) {
		attrs[2] |= flag;
	}

	public void clearFlag(int flag) {
		attrs[2] &= ~flag;
	}

	/**
	 * The record is kept as it is. The role's scripts come from its script id.
	 */
	public void load(short[] data) {
		attrs = data;
		status = new short[] { attrs[4] };
		setAction(attrs[3]);
		GameCanvas.applyRoleScripts(this);
	}

	public void initScript() {
		scriptIndex = 0;
		scriptRunning = false;
	}

	/**
	 * Scripts are checked before the animation moves on, so trigger 2 sees the last tick of the
	 * last frame. An attack plays once and then the role stands.
	 */
	public void update() {
		if (scripts != null && !scriptRunning)
			GameCanvas.updateRoleScript(this);
		Animation anim = animation();
		if (anim == null)
			return;
		if (++animState[1] >= frameDelay(anim)) {
			animState[1] = 0;
			if (++animState[0] >= anim.frameCounts[attrs[7]]) {
				animState[0] = 0;
				if (attrs[3] == ATTACK)
					setAction(STAND);
			}
		}
	}

	public void move() {}

	public void revive() {
		status[0] = attrs[4];
		setAction(STAND);
	}

	/**
	 * True on the last tick of the last frame of the current animation, or always for a role
	 * without one.
	 */
	public boolean isFinished() {
		Animation anim = animation();
		return anim == null
				|| animState[0] + 1 >= anim.frameCounts[attrs[7]]
				&& animState[1] + 1 >= frameDelay(anim);
	}

	public void applyState(short state) {
		setAction(state);
	}

	/**
	 * The width and height are centred on the role's position: {left, top, right, bottom}.
	 */
	public short[] getBounds() {
		int x = attrs[8], y = attrs[9];
		int w = attrs[11] >> 1, h = attrs[12] >> 1;
		return new short[] { (short) (x - w), (short) (y - h),
				(short) (x + w), (short) (y + h) };
	}

	public void setPosition(short x, short y) {
		attrs[8] = x;
		attrs[9] = y;
	}

	public void setDirection(short direction) {
		attrs[10] = direction;
		attrs[7] = (short) (attrs[3] * DIRECTIONS + direction);
	}

	/**
	 * A new action starts its animation from the first frame.
	 */
	public void setAction(short action) {
		attrs[3] = action;
		attrs[7] = (short) (action * DIRECTIONS + attrs[10]);
		animState[0] = 0;
		animState[1] = 0;
	}

	/**
	 * A strike takes one hit point. With none left the role gets flag 256: a role is removed, the
	 * hero ends the game.
	 */
	public void hurt() {
		if (--status[0] <= 0)
			setFlag(256);
	}

	public void draw(Graphics g, int left, int top) {
		Animation anim = animation();
		if (anim != null)
			anim.draw(g, attrs[7], animState[0], attrs[8] - left, attrs[9]
					- top);
	}

	private Animation animation() {
		return attrs[6] < 0 ? null : animations[attrs[6]];
	}

	private int frameDelay(Animation anim) {
		return anim.frameData[anim.frameOffsets[attrs[7]]
				+ (animState[0] << 1)] >> 10 & 0x1f;
	}
}
