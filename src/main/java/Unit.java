// One of the five units that walk from the start to the goal: state, animation, route and position.
final class Unit {
    /**
     * Each state pairs with stateStart, the time that state began.
     */
    int state;
    int animId;
    int actionStartTime;
    int animWalkTime;
    int stateStart;
    int slot;
    int pathIndex;
    int goalNode;
    int claimedTarget;
    int x;
    int y;
    /**
     * The frame before's position, kept beside x and y.
     */
    int prevX;
    int prevY;
    int progress;
    int prevProgress;
    int waitTime;
    int linkedUnit;
    int linkedNode;
    int spawnTime;
    boolean visible;
    boolean selected;
    boolean frontLayer;
    int lastWaypoint;
    int waitCount;
    boolean routeValid;
    boolean moving;
    boolean facingLeft;
    boolean loaded;
    boolean pending;
    int stuckTicks;
    int speed;
    int blendFrame;
    int lastFrame;
    int pull;
}
