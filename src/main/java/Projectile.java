// An item of a level: where it hangs (a beam and the place along it), whether a unit has collected it and its flight to that unit.
final class Projectile {
    int x;
    int y;
    int prevX;
    int prevY;
    int startX;
    int startY;
    int attachedEdge;
    /**
     * Place along the attached beam, as a ratio between its two joints.
     */
    int attachRatio;
    boolean removed;
    boolean collected;
    boolean flying;
    int target;
    int startTime;
    int angle;
    int attachTime;
    int attachState;
    int range;
    int heading;
}
