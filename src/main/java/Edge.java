// A beam between two joints (nodeA, nodeB): its rest length, tension and flags.
final class Edge {
    /**
     * Indices of the two joints this beam connects.
     */
    int nodeA;
    int nodeB;
    boolean removed;
    int flags;
    int tension;
    int lastTension;
    int restLength;
    int createdTime;
    int flashTime;
    int stage;
}
