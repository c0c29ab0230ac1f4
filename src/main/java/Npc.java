/**
 * A role that stands and runs its scripts: talk, flags and the animation-end trigger.
 */
public class Npc extends Actor {
}
