// A saved beam of the player's structure.
final class EdgeSnapshot {
}
