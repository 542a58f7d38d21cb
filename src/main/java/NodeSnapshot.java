// A saved joint of the player's structure.
final class NodeSnapshot {
}
