/**
 * A role that strikes the hero while it stands near.
 */
public class Enemy extends Actor {

	/** Frames between two strikes. */
	private static final int STRIKE_TICKS = 20;

	private int strikeTimer;

	public void move() {
		Hero hero = GameCanvas.hero;
		if (hero.hasFlag(256) || !GameCanvas.isActorNear(this)) {
			strikeTimer = 0;
			return;
		}
		if (++strikeTimer >= STRIKE_TICKS) {
			strikeTimer = 0;
			setAction(ATTACK);
			hero.hurt();
		}
	}
}
