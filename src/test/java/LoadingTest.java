import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Start-up loading: the tables of "i", the strings of "l" and the images of group 0. */
public class LoadingTest {
    @Test
    public void startLoadsTablesStringsAndImages() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            // Polls up to 100 times, 50 frames apart, for started, and goes on in any case.
            for (int i = 0; i < 100 && !Boolean.TRUE.equals(h.field("started")); i++) h.waitFrames(50);
            short[] shorts = (short[]) h.field("dataShorts");
            Image[] images = (Image[]) h.field("images");
            // image id 0 (the title picture, 96 x 24) is read by loadImage into its slot
            Image title = images[shorts[328]];
            assertEquals(96, title.getWidth());
            assertEquals(24, title.getHeight());
            // The strings must have been read by start-up, not on demand.
            assertNotNull(((String[]) h.field("strings"))[20]);
        } finally {
            h.destroy();
        }
    }
}
