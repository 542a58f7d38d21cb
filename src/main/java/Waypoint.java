// A joint of the structure (and a node the units walk on): position, previous position, forces and flags.
final class Waypoint {
    int x;
    int y;
    /**
     * Position on the frame before, kept beside x and y.
     */
    int prevX;
    int prevY;
    int accelX;
    int accelY;
    int pushX;
    int pushY;
    int restX;
    int restY;
    int offsetX;
    int offsetY;
    int flags;
    boolean removed;
    int linkCount;
    int touchTime;
    int stepState;
}
