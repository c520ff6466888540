import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game on a MicroEmulator device as the phone does, one frame at a time:
 * key events in, update() and paint() per frame.
 */
class Phone {

    /**
     * These are the raw soft key codes that BaseCanvas tests for.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /**
     * These are game actions, not key codes; press maps them through getKeyCode.
     */
    static final int FIRE = Canvas.FIRE;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;

    final DartsMIDlet midlet;
    final GameCanvas game;
    final Set<Integer> statesSeen = new HashSet<Integer>();
    private final Graphics screen;

    /** A phone with a wiped record store: the game's first start. */
    static Phone fresh() throws Exception {
        device();
        try {
            // Deleting a missing store throws; that error is ignored.
            RecordStore.deleteRecordStore("darts");
        } catch (Exception none) {
        }
        return new Phone();
    }

    static void device() throws Exception {
        // The emulator is set up once per JVM. "--rms memory" keeps the store in memory, so a new
        // Phone in the same run sees the data already saved.
        if (DeviceFactory.getDevice() == null) {
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(new Headless());
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
    }

    /** Starts the game again on the same record store, as DartsMIDlet does but without the loop thread. */
    Phone() throws Exception {
        device();
        midlet = new DartsMIDlet();
        game = new GameCanvas();
        game.midlet = midlet;
        game.version = "1.2.3";
        // initGame is called directly with no loop thread, so each frame runs only when the test
        // calls frame().
        game.initGame();
        // An off-screen image stands in for the screen, so render runs on every frame.
        screen = Image.createImage(game.screenWidth, game.screenHeight).getGraphics();
    }

    void frame() {
        game.update();
        // paint is called directly, so drawing finishes before the next step.
        game.paint(screen);
        statesSeen.add(game.state);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    void until(BooleanSupplier done) {
        // After 2000 frames, the wait fails with "timed out".
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            frame();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    void untilState(int state) {
        until(() -> game.state == state);
    }

    /** One key press: held for one frame, then released. Negative codes are soft keys, others game actions or digits. */
    void press(int... keys) {
        for (int key : keys) {
            // Codes below 0 or from KEY_NUM0 up, digit chars such as '2' included, pass unchanged.
            // Game actions become the device's key code.
            int code = key < 0 || key >= Canvas.KEY_NUM0 ? key : game.getKeyCode(key);
            game.keyPressed(code);
            // The key is held for exactly one update.
            frame();
            game.keyReleased(code);
        }
    }

    /** First start through language, splash, sound question and title to the main menu. */
    static Phone toMenu(boolean german, boolean music) throws Exception {
        Phone phone = fresh();
        phone.untilState(2);
        if (german) {
            phone.press(RIGHT);
        }
        phone.press(FIRE);
        phone.untilState(3);
        phone.press(FIRE);
        phone.untilState(6);
        phone.press(music ? SOFT_LEFT : SOFT_RIGHT);
        phone.untilState(5);
        phone.press(FIRE);
        phone.untilState(8);
        return phone;
    }

    /** A first start in English without music, then the game `choice` started from the menu. */
    static Phone inMatch(int choice) throws Exception {
        Phone phone = toMenu(false, false);
        phone.startMatch(choice);
        return phone;
    }

    /** From the main menu (no progress) or the game choice: pick game 0..4 (301, 501, 40, 41, 42) and start it. */
    void startMatch(int choice) {
        // Fire on the menu opens the game choice. State 25 comes before the match, and 13 is the
        // match.
        if (game.state == 8) {
            press(FIRE);
        }
        for (int i = 0; i < choice; i++) {
            press(DOWN);
        }
        press(FIRE);
        untilState(25);
        press(FIRE);
        untilState(13);
    }

    DartBoard board() {
        return (DartBoard) get(game, "gameLogic");
    }

    /** Waits for the player's cursor, fixes the aim, throws, and lands the dart's point at (x, y). */
    void throwAt(int[] spot) {
        DartBoard board = board();
        until(() -> board.aiming && board.cursorVisible);
        // The first Fire fixes the aim, and the second throws.
        press(FIRE, FIRE);
        assertTrue(board.throwing);
        land(spot);
    }

    /** Lands the dart in flight (the player's or the CPU's) at (x, y) and waits until it is scored. */
    void land(int[] spot) {
        DartBoard board = board();
        until(() -> board.throwing);
        int darts = board.dartIndex;
        // The aim is changed during the flight to move where the dart lands. The offsets put the
        // dart's scoring point on spot.
        board.aimX = spot[0] - (board.playerTurn ? 8 : 3);
        board.aimY = spot[1] - 10 - (board.dartImageHeight >> 2);
        until(() -> board.dartIndex != darts);
    }

    /** The point of sector `number` at `radius` pixels from the centre of the board; number 0 stands for the bull. */
    int[] spot(int number, int radius) {
        DartBoard board = board();
        // This is the dartboard's clockwise order, starting from 20 at the top. Each sector spans
        // 18 degrees.
        int[] order = {20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5};
        int sector = 0;
        while (number != 0 && order[sector] != number) {
            sector++;
        }
        double angle = Math.toRadians(sector * 18);
        int centerX = board.boardLeft + (board.boardImage.getWidth() >> 1) - 1;
        int centerY = board.boardTop + (board.boardImage.getHeight() >> 1) - 1;
        // Angles run clockwise from straight up. Example: sector 5 at radius 17 is 17 × sin 90°
        // right of centre, level with it.
        return new int[] {centerX + (int) Math.round(radius * Math.sin(angle)), centerY - (int) Math.round(radius * Math.cos(angle))};
    }

    /**
     * Superclasses are searched too. A name found nowhere ends in an AssertionError.
     */
    static Object get(Object object, String name) {
        try {
            Class<?> type = object.getClass();
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(object);
                } catch (NoSuchFieldException notHere) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
