// A timed event: it fires its particle kind at (x, y) after a delay, for a duration or a number of repeats.
final class GameEffect {
    int kind;
    int x;
    int y;
    int duration;
    /**
     * Counts down the repeats still to fire after the delay.
     */
    int repeatsLeft;
    int delay;
    boolean screenFixed;
}
