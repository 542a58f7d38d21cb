import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs GameMidlet in MicroEmulator inside the test's JVM, with no display (like org.microemu.app.Headless),
 * on a 128x128 device and with RMS kept in a folder of the test's choice.
 * Key codes of MicroEmulator's device: arrows -1..-4, fire -5, soft keys -6/-7, '0'..'9' 48..57, '*' 42, '#' 35.
 * The MIDlet's classes are loaded by MicroEmulator's own class loader, fresh for every start (as after a phone's
 * restart), so read their static fields through field(), not through the test's own copy of the class.
 */
public class EmulatorHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    public final File rmsDir;
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private MIDlet midlet;

    /** Starts the game with an empty RMS: a first start on a new phone. */
    public static EmulatorHarness start() throws Exception {
        // A new temporary folder each time, so no records carry over between tests.
        return start(Files.createTempDirectory("rms").toFile());
    }

    /** Starts the game with the records in rmsDir (those of an earlier run: a restart). */
    public static EmulatorHarness start(File rmsDir) throws Exception {
        return new EmulatorHarness(rmsDir, "GameMidlet");
    }

    public EmulatorHarness(final File rmsDir, String midletClass) throws Exception {
        this.rmsDir = rmsDir;
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so its class loader
                // finds them.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Every platform request is refused, so nothing outside the emulator is opened.
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        emulator.setRecordStoreManager(new FileRecordStoreManager() {
            // All record stores go to rmsDir, so a later start on the same folder sees them.
            protected File getSuiteFolder() { return rmsDir; }
        });
        // The device is resized to 128 x 128 before the MIDlet class is named.
        emulator.initParams(new ArrayList<Object>(Arrays.asList("--resizableDevice", "128", "128", midletClass)),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Fails at once if no MIDlet, or a different one, came up.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException(midletClass + " did not start");
        }
        // Waits up to 2 s (100 x 20 ms) for the first screen to be set.
        for (int i = 0; i < 100 && canvas() == null; i++) waitFrames(20);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The screen the MIDlet shows (the GameScreen canvas), or null. */
    public Displayable canvas() {
        DisplayAccess da = display();
        return da == null ? null : da.getCurrent();
    }

    /** A key press and release, sent the way MicroEmulator sends a pressed button; returns once handled. */
    public void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        // Each sync makes sure the press is handled before the release is sent.
        sync();
        display().keyReleased(keyCode);
        sync();
    }

    /** Waits until the display's event queue has handled every event sent before. */
    public void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        // Gives up after 5 s, so a stuck queue slows a test instead of hanging it.
        done.await(5, TimeUnit.SECONDS);
    }

    /**
     * The argument is milliseconds of wall time; the game keeps running meanwhile.
     */
    public void waitFrames(int ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** The last painted screen, 128 x 128 ARGB pixels row by row, or null before the first paint. */
    public int[] screenPixels() {
        MutableImage image = screen.getDisplayImage();
        if (image == null) return null;
        int w = image.getWidth(), h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        return argb;
    }

    /** A private static field of GameScreen, as the running game sees it. */
    public Object field(String name) throws Exception {
        return field("GameScreen", name);
    }

    /** A static field of any class of the running MIDlet (e.g. the stub com.nokia.mid.ui.DeviceControl). */
    public Object field(String className, String name) throws Exception {
        // Loads the class through the MIDlet's loader, so the values are those of the running
        // copy.
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver means only static fields can be read this way.
        return f.get(null);
    }

    /** The record with this id in the named record store, or null if there is no such store or record. */
    public byte[] record(String store, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false); // a fresh copy read from the file
            byte[] data = rs.getRecord(id);
            rs.closeRecordStore(); // left open, it would block the game's deleteRecordStore
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Ends the MIDlet as the phone does (destroyApp(true)) and waits for its threads to stop. */
    public void destroy() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // Waits up to 5 s (100 x 50 ms) for the MIDlet's threads to end before the next test.
        for (int i = 0; i < 100 && MIDletThread.hasRunningThreads(null); i++) waitFrames(50);
    }
}
