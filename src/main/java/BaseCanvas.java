/*
 * Base of the game screen: the constructor switches to full screen and loads 19 saved ints from
 * record 1 of the "darts" store, and start spawns a thread whose run calls initGame once and then
 * update, repaint and serviceRepaints each frame until exitApp clears the loop. Key events set the
 * held flags that the subclass reads in update, and save writes saveData back to the store. The
 * helpers load images, UTF-8 text and MIDI data from the jar root by bare name.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas under the game: the frame loop, key flags, saved progress and resource loading.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    public int screenWidth;
    public int screenHeight;
    public int state;
    /**
     * paint calls render only while this is true.
     */
    public boolean stateReady;
    public String version;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean upHeld;
    public boolean downHeld;
    public boolean selectHeld;
    public boolean fireHeld;
    public boolean backHeld;
    /**
     * Follows the latest key event of any key: true on every press, false on every release.
     */
    public boolean anyKeyHeld;
    public boolean key0Held;
    public boolean key1Held;
    public boolean key2Held;
    public boolean key3Held;
    public boolean key4Held;
    public boolean key5Held;
    public boolean key6Held;
    public boolean key7Held;
    public boolean key8Held;
    public boolean key9Held;
    /**
     * Written as 4 bytes per entry, 76 bytes in all; the subclass decides what each index holds.
     */
    public int[] saveData = new int[19];
    MIDlet midlet;
    private Thread loop;
    private Random random = new Random();
    /**
     * Two tables of eight places, best score first; a null name marks an empty place.
     */
    private int[][] highScores = new int[2][8];
    private String[][] highScoreNames = new String[2][8];

    public BaseCanvas() {

        // Full-screen mode is set first so the size read next is that of the full-screen canvas.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();

        try {

            // Opened with create set, so a first start makes an empty store and saveData keeps its
            // zeros.
            RecordStore store = RecordStore.openRecordStore("darts", true);

            if(store.getNumRecords() > 0) {

                // Record ids start at 1, so this is the record save adds first; a shorter record
                // throws EOFException partway and the catch leaves the remaining entries as they
                // were.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

                for(int i = 0; i < saveData.length; i++)
                    saveData[i] = in.readInt();
            }

            store.closeRecordStore();

        } catch(Exception exception) {
        }
    }

    /**
     * Called once on the loop thread, before the first update.
     */
    public abstract void initGame();

    /**
     * Called once per frame from run, before the repaint.
     */
    public abstract void update();

    /**
     * Reached from paint only while stateReady is true.
     */
    public abstract void render(Graphics graphics);

    /**
     * Called from hideNotify when the canvas leaves the screen.
     */
    public abstract void pauseGame();

    public final void start() {

        // Each call makes a new thread the loop owner, so any older thread fails run's check and
        // stops after its current frame.
        loop = new Thread(this);
        loop.start();
    }

    public final void run() {

        initGame();

        while(loop == Thread.currentThread()) {

            long frameStart = System.currentTimeMillis();

            update();
            repaint();
            // serviceRepaints waits until paint has run, so update and render both fall inside the
            // frame being timed.
            serviceRepaints();

            // Pads each frame to 50 ms, about 20 per second; e.g. a 30 ms frame sleeps 20 ms and a
            // 60 ms frame does not sleep.
            long wait = 50L - (System.currentTimeMillis() - frameStart);

            try {

                if(wait > 0L)
                    Thread.sleep(wait);

            } catch(InterruptedException exception) {
            }
        }
    }

    protected final void paint(Graphics graphics) {

        if(stateReady)
            render(graphics);
    }

    protected final void hideNotify() {

        pauseGame();
    }

    protected final void keyPressed(int keyCode) {

        setKey(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {

        setKey(keyCode, false);
    }

    /**
     * Codes -6 and -7 are matched raw as the left and right soft keys, digits by the KEY_NUM
     * codes, and everything else through getGameAction.
     */
    private void setKey(int keyCode, boolean held) {

        anyKeyHeld = held;

        // The left soft key sets fireHeld, apart from selectHeld, which the FIRE game action sets.
        if(keyCode == -6) {

            fireHeld = held;

        } else if(keyCode == -7) {

            backHeld = held;

        } else if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {

            switch(keyCode) {

                case KEY_NUM0: key0Held = held; break;
                case KEY_NUM1: key1Held = held; break;
                case KEY_NUM2: key2Held = held; break;
                case KEY_NUM3: key3Held = held; break;
                case KEY_NUM4: key4Held = held; break;
                case KEY_NUM5: key5Held = held; break;
                case KEY_NUM6: key6Held = held; break;
                case KEY_NUM7: key7Held = held; break;
                case KEY_NUM8: key8Held = held; break;
                // KEY_NUM0 to KEY_NUM9 are consecutive codes, so only KEY_NUM9 is left here.
                default: key9Held = held; break;
            }

        } else {

            switch(getGameAction(keyCode)) {

                case LEFT: leftHeld = held; break;
                case RIGHT: rightHeld = held; break;
                case UP: upHeld = held; break;
                case DOWN: downHeld = held; break;
                case FIRE: selectHeld = held; break;
                default: break;
            }
        }
    }

    /**
     * A key still physically held stays false after this until its next press event.
     */
    public final void clearKeys() {

        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        selectHeld = false;
        fireHeld = false;
        backHeld = false;
        anyKeyHeld = false;
        key0Held = false;
        key1Held = false;
        key2Held = false;
        key3Held = false;
        key4Held = false;
        key5Held = false;
        key6Held = false;
        key7Held = false;
        key8Held = false;
        key9Held = false;
    }

    /**
     * Overwrites record 1 when the store holds any record, else adds it, so repeated saves reuse
     * record 1; any failure is swallowed and the values stay only in memory.
     */
    public final void save() {

        try {

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for(int i = 0; i < saveData.length; i++)
                out.writeInt(saveData[i]);

            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("darts", true);

            if(store.getNumRecords() > 0)
                store.setRecord(1, record, 0, record.length);
            else
                store.addRecord(record, 0, record.length);

            store.closeRecordStore();

        } catch(Exception exception) {
        }
    }

    /**
     * Returns 0 to n-1; an n below 1 gives 0 instead of the exception nextInt(int) throws.
     */
    public final int randomInt(int n) {

        if(n < 1)
            return 0;

        return random.nextInt(n);
    }

    // 256 * sin(degrees)
    public static int lookupTrig(int degrees) {

        // Rounds half up into -256..256; e.g. 30 degrees gives 128 and 45 gives 181.
        return (int)Math.floor(Math.sin(Math.toRadians(degrees)) * 256.0 + 0.5);
    }

    /**
     * Table must be 0 or 1; the new entry goes below every entry with an equal or higher score,
     * and lower entries move down one place, the eighth falling off.
     */
    public final void addHighScore(int score, String name, int table) {

        int[] scores = highScores[table];
        String[] names = highScoreNames[table];
        int place = 0;

        // Stops at the first empty place or the first strictly lower score, so ties keep older
        // entries first; e.g. scores 90, 70, 70 and a new 70 go to index 3.
        while(place < scores.length && names[place] != null && scores[place] >= score)
            place++;

        // A score no higher than all eight filled places is not kept.
        if(place == scores.length)
            return;

        // Copying from the bottom up moves each entry before it is overwritten.
        for(int i = scores.length - 1; i > place; i--) {

            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }

        scores[place] = score;
        names[place] = name;
    }

    public final void exitApp() {

        // With loop null, run's check fails and the frame thread ends after its current frame.
        loop = null;
        midlet.notifyDestroyed();
    }

    public final Image loadImage(String name) {

        try {

            // Name x loads "/x.png"; a missing file makes createImage throw IOException, returned
            // here as null.
            return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());

        } catch(IOException ioexception) {

            return null;
        }
    }

    public final Image loadImageVariant(String name, String variant) {

        // Tries the variant first and falls back to the base name, so the result is null only when
        // both are missing.
        Image image = loadImage(variant);

        if(image == null)
            image = loadImage(name);

        return image;
    }

    public final ResourceReader openResource(String name) {

        try {

            // Bytes are decoded as UTF-8; a missing file gives an empty string, and an encoding
            // failure also gives an empty reader.
            return new ResourceReader(new String(readResource(new StringBuffer().append("/").append(name).append(".txt").toString()), "UTF-8"));

        } catch(IOException ioexception) {

            return new ResourceReader("");
        }
    }

    public final MusicTrack loadTrack(String name) {

        // A missing file gives a track over an empty array, not null.
        return new MusicTrack(readResource(new StringBuffer().append("/").append(name).append(".mid").toString()));
    }

    public final AnimatedSprite loadSprite(String name, int x, int y, int width, int height, int frames) {

        return new AnimatedSprite(loadImage(name), x, y, width, height, frames);
    }

    /**
     * Copies the stream in 1 KB chunks; a missing resource or a read error is swallowed and
     * whatever was copied so far, possibly nothing, is returned.
     */
    private byte[] readResource(String path) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {

            InputStream in = getClass().getResourceAsStream(path);
            byte[] buffer = new byte[1024];
            int count;

            while((count = in.read(buffer)) > 0)
                bytes.write(buffer, 0, count);

            in.close();

        } catch(Exception exception) {
        }

        return bytes.toByteArray();
    }
}
