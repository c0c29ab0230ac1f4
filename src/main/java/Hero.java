/**
 * The player's role. Arrows and 2, 4, 6, 8 walk, 5 strikes the enemies near it and talks.
 */
public class Hero extends Actor {

	private static final int SPEED = 4;

	/**
	 * The hero acts while 5 is pressed: roles with talk trigger 0 read this.
	 */
	public boolean isActing() {
		return Input.isPressed(16384);
	}

	/**
	 * One strike a press. Walking stops at the map's edges and at layer 1 cells of 0 or more.
	 */
	public void move() {
		if (attrs[3] == ATTACK)
			return;
		if (isActing()) {
			setAction(ATTACK);
			for (int i = 0; i < GameCanvas.visibleCount; i++) {
				Actor role = GameCanvas.sceneRoles[GameCanvas.visibleIds[i]];
				if (role instanceof Enemy && !role.hasFlag(256)
						&& GameCanvas.isActorNear(role))
					role.hurt();
			}
			Input.clearKeys();
			return;
		}
		int dx = 0, dy = 0;
		short direction;
		if (Input.isPressed(1)) {
			dy = -SPEED;
			direction = 1;
		} else if (Input.isPressed(2)) {
			dy = SPEED;
			direction = 0;
		} else if (Input.isPressed(4)) {
			dx = -SPEED;
			direction = 2;
		} else if (Input.isPressed(8)) {
			dx = SPEED;
			direction = 3;
		} else {
			if (attrs[3] != STAND)
				setAction(STAND);
			return;
		}
		setDirection(direction);
		if (attrs[3] != WALK)
			setAction(WALK);
		int x = attrs[8] + dx, y = attrs[9] + dy;
		if (x >= 0 && y >= 0 && x < TileMap.mapWidth()
				&& y < TileMap.mapHeight()
				&& TileMap.getCell((byte) 1, x, y) < 0)
			setPosition((short) x, (short) y);
	}
}
