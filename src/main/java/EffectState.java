// A particle of the effect pool: position, speed, age and sprite.
final class EffectState {
    int age;
    boolean emitsTrail;
    /**
     * Marks a pool entry as available for a new particle.
     */
    boolean free;
    int life;
    /**
     * Position on the frame before, kept beside x and y.
     */
    int prevX;
    int prevY;
    boolean screenRelative;
    int sprite;
    int startX;
    int startY;
    int type;
    int velX;
    int velY;
    int x;
    int y;
}
