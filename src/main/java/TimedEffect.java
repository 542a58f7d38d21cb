// An entry of the queue of delayed actions (sounds started after a delay); kind -1 marks a free entry.
final class TimedEffect {
    int kind;
    int soundPriority;
    /**
     * Delay, counted from startTime, before the entry's action fires.
     */
    int delay;
    int startTime;
    boolean loopForever;
}
