import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Listens to the music player. The game times each sound itself (playSound keeps its start and
// length), so no player event needs handling.
final class SoundEventListener implements PlayerListener {
    /**
     * Required by PlayerListener; every event, END_OF_MEDIA included, is ignored here.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
    }
}
