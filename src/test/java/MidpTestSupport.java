import java.io.InputStream;
import java.net.URL;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Sets up a headless MicroEmulator device once, so that MIDP's Font and Image work in tests; Runner
 * runs a test class's methods in MicroEmulator's MIDlet class loader; a new game and its frames.
 */
final class MidpTestSupport {
    /**
     * Set once the device is built, so that later calls return at once.
     */
    private static boolean ready;

    static synchronized void init() throws Exception {
        // Also returns when some other code has already set a device.
        if (ready || DeviceFactory.getDevice() != null) return;
        // Headless, so no AWT display is needed.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Device resources come from the test class path.
            public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
            // Platform requests are always refused.
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        // The emulator is registered before the MIDlet and the device are set up.
        MIDletBridge.setMicroEmulator(emulator);
        // Image.createImage(path) reads through the current MIDlet's class
        MIDletBridge.setCurrentMIDlet(new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        });
        // the emulator's launcher gives a file store; here the records stay in memory
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        store.init(emulator);
        emulator.setRecordStoreManager(store);
        // The device is created last, from the context built above.
        DeviceFactory.setDevice(DeviceImpl.create(context, MidpTestSupport.class.getClassLoader(),
                DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
        ready = true;
    }

    static Graphics graphics() {
        // A new 320x240 off-screen image each call, so frames never share a buffer.
        return Image.createImage(320, 240).getGraphics();
    }

    /** The program's start: Game ticked from state 0, each logo skipped with a key, until play begins. */
    static Game start() {
        Game game = Game.getInstance();
        // One FIRE per frame skips each logo. Bounded at 20 frames while the state is still 0.
        for (int i = 0; i < 20 && Game.gameState == 0; i++) frame(game, 0x10000);
        return game;
    }

    /** A new game as the program starts one (no save), its opening script played through (state 4). */
    static Game newGame() {
        Game game = start();
        // FIRE only on odd frames, with an empty frame between, so each press advances the script
        // once. Bounded at 40 frames.
        for (int i = 0; i < 40 && Game.gameState != 4; i++) frame(game, i % 2 == 1 ? 0x10000 : 0);
        return game;
    }

    /** One frame with the key bits (Game.onKey's masks, 0 for none) pressed and released before it. */
    static void frame(Game game, int keys) {
        // With no key bits, onKey is not called at all.
        if (keys != 0) {
            Game.onKey(keys, true);
            Game.onKey(keys, false);
        }
        game.tick();
        game.paint(graphics());
    }

    /** A frame, then FRAME_MS of wall time: frames at the game's pace, for a wait on one of the game's timers. */
    static void pacedFrame(Game game, int keys) throws InterruptedException {
        frame(game, keys);
        // Sleeps after the frame, so the next frame comes at the game's pace.
        Thread.sleep(Game.FRAME_MS);
    }

    /**
     * Runs each test method in its own MicroEmulator MIDlet class loader over the build's classes:
     * the game code is instrumented as on the device, so String.class.getResourceAsStream finds /fd.hy,
     * and every test starts with fresh statics (a new Game).
     */
    public static final class Runner extends BlockJUnit4ClassRunner {
        /**
         * True only for the inner runner built on the class reloaded inside the loader.
         */
        private final boolean inLoader;

        public Runner(Class<?> c) throws InitializationError {
            this(c, false);
        }

        private Runner(Class<?> c, boolean inLoader) throws InitializationError {
            super(c);
            this.inLoader = inLoader;
        }

        protected Statement methodBlock(final FrameworkMethod method) {
            // The inner runner runs the method as usual. The outer one wraps it in the loader.
            if (inLoader) return super.methodBlock(method);
            return new Statement() {
                public void evaluate() throws Throwable {
                    init();
                    // a fresh install: no records
                    String[] names = RecordStore.listRecordStores();
                    for (int i = 0; names != null && i < names.length; i++) RecordStore.deleteRecordStore(names[i]);
                    // the loader logs every class it instruments
                    Logger.removeAllAppenders();
                    MIDletClassLoader loader = new MIDletClassLoader(Runner.class.getClassLoader()) {
                        public boolean classLoadByParent(String name) {
                            // Classes not found under this loader's URLs (JUnit, the emulator)
                            // come from the parent. The others are loaded and instrumented here.
                            return findResource(name.replace('.', '/') + ".class") == null;
                        }
                    };
                    // Both the test classes' location and the game's are added, so both are
                    // reloaded together.
                    loader.addURL(codeBase(getTestClass().getJavaClass()));
                    loader.addURL(codeBase(Game.class));
                    MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
                    config.setDelegationType("delegating");
                    loader.configure(config, true);
                    // Resource reads go through the same loader.
                    MIDletResourceLoader.classLoader = loader;
                    // The test class is reloaded through the loader, so its statics, and Game's,
                    // start fresh in every method.
                    Runner r = new Runner(loader.loadClass(getTestClass().getName()), true);
                    // The method is found by name on the reloaded class, so it must be public and
                    // take no arguments.
                    r.methodBlock(new FrameworkMethod(r.getTestClass().getJavaClass().getMethod(method.getName()))).evaluate();
                }
            };
        }

        private static URL codeBase(Class<?> c) {
            return c.getProtectionDomain().getCodeSource().getLocation();
        }
    }
}
