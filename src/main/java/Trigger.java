/**
 * A role that is only a place: an area (type flag 16) whose scripts run when the hero acts
 * inside its bounds. It has no animation and is never drawn.
 */
public class Trigger extends Actor {

	public final int type;

	public Trigger(int type) {
		this.type = type;
	}
}
