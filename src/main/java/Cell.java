// A mission's record (45 of them, world * 9 + row * 3 + column): progress saved in "missiondata" and the level facts read with it.
final class Cell {
    boolean cleared;
    boolean unlocked;
    int goal;
    int starsNeeded;
    int difficulty;
    int bestScore;
    /**
     * Set to 1 once a won mission's result phases have played out.
     */
    int wonOnce;
    int clearAwarded;
    int stars;
    int masteryAwarded;
    int spawnCount;
    int threshold;
    int depth;
    int timer;
    int fireGate;
    int bombGate;
}
