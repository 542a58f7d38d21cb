// One of the five unit icons in the HUD: its shown state, the one before, when it changed and its wobble.
final class SlotState {
    int type;
    /**
     * The state shown before the change at enterTime, kept for the transition.
     */
    int prevType;
    int enterTime;
    int wobbleX;
    int wobbleY;
    int unitIndex;
}
