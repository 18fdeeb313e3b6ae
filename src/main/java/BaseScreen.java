/*
 * The full-screen Canvas that GameBoard extends. It keeps the MIDlet, runs the update tick and the
 * repaint on its own thread, turns the phone's lifecycle into handleEvent codes (0 first start,
 * 1 hidden, 2 shown again, 3 exit, 4 size change), keeps the key bits that the game polls, and
 * holds the record-store and the shared read and write buffer helpers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseScreen extends Canvas implements Runnable {

    /** Key bits besides the game actions (1 << action) and digit d (16 + d). */
    static final int BIT_CLEAR = 10, BIT_LEFT_SOFT = 27, BIT_RIGHT_SOFT = 29;

    static final String STORE_NAME = "game";

    public static byte[] readBuffer;
    public static int readPos;
    public static byte[] writeBuffer;
    public static int writePos;

    protected MIDlet midlet;
    private volatile boolean running;
    private boolean started;
    private int updateRate = 40;
    private int paintRate = 40;
    private long lastPaint;
    private int heldKeys;
    private int latchedKeys;
    private int pressedKeys;
    private int consumedKeys;

    public BaseScreen(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /** The per-tick update: GameBoard reads the keys and moves the game on by one frame. */
    public abstract void tick();

    /** 0 starts the tick, 3 stops it; GameBoard handles the rest before it calls this. */
    public void handleEvent(int event) {
        if (event == 0) {
            started = true;
            running = true;
            new Thread(this).start();
        } else if (event == 3) {
            running = false;
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            // A key let go before this tick still counted for it; now it is up.
            pressedKeys &= heldKeys;
            long wait = updateRate - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    public void setUpdateRate(int ms) {
        updateRate = ms;
    }

    public void setPaintRate(int ms) {
        paintRate = ms;
    }

    /** The time one tick stands for, in ms: every animation moves on by this much per tick. */
    public int tickDuration() {
        return updateRate;
    }

    /** Shows this tick's frame, at most once each paint rate. */
    public void flushScreen() {
        long now = System.currentTimeMillis();
        if (now - lastPaint >= paintRate - updateRate / 2) {
            lastPaint = now;
            repaint();
            serviceRepaints();
        }
    }

    public void collectGarbage() {
        System.gc();
    }

    public int screenWidth() {
        return super.getWidth();
    }

    public int screenHeight() {
        return super.getHeight();
    }

    protected void showNotify() {
        if (started)
            handleEvent(2);
    }

    protected void hideNotify() {
        if (started)
            handleEvent(1);
    }

    protected void sizeChanged(int w, int h) {
        if (started)
            handleEvent(4);
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit >= 0) {
            heldKeys |= 1 << bit;
            latchedKeys |= 1 << bit;
            pressedKeys |= 1 << bit;
            consumedKeys &= ~(1 << bit);
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit >= 0)
            heldKeys &= ~(1 << bit);
    }

    /** Digits take bit 16 + d, the soft and clear keys their own bits, the rest 1 << game action. */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 16 + keyCode - KEY_NUM0;
        if (keyCode == -6)
            return BIT_LEFT_SOFT;
        if (keyCode == -7)
            return BIT_RIGHT_SOFT;
        if (keyCode == -8)
            return BIT_CLEAR;
        try {
            int action = getGameAction(keyCode);
            return action != 0 ? action : -1;
        } catch (IllegalArgumentException ex) {
            return -1;
        }
    }

    /** Keys held now or pressed since the last call, as GameCanvas gives them, but for consumed ones. */
    public int getKeyStates() {
        int states = (heldKeys & ~consumedKeys) | latchedKeys;
        latchedKeys = 0;
        return states;
    }

    /** Whether the key with this bit is down and was pressed since the last resetKeys. */
    public boolean isKeyPressed(byte bit) {
        return (pressedKeys & (1 << bit)) != 0;
    }

    /** Consumes the keys down now, so that one press acts once. */
    public void resetKeys() {
        pressedKeys = 0;
        latchedKeys = 0;
        consumedKeys = heldKeys;
    }

    /** Fills the rectangle in g's current colour at the given alpha (0 clear, 255 opaque). */
    public void fillAlphaRect(Graphics g, int x, int y, int w, int h, int alpha) {
        if (w <= 0 || h <= 0)
            return;
        int[] row = new int[w];
        int argb = (alpha << 24) | (g.getColor() & 0xFFFFFF);
        for (int i = 0; i < w; i++)
            row[i] = argb;
        for (int j = 0; j < h; j++)
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null)
            g.drawImage(image, x, y, anchor);
    }

    public void openLink(String url) throws Exception {
        midlet.platformRequest(url);
    }

    /** Command 3 exits: the game saves on event 3, then the MIDlet closes. */
    public void runCommand(int command) {
        if (command == 3) {
            handleEvent(3);
            midlet.notifyDestroyed();
        }
    }

    /** The whole record, or null when there is none. */
    public byte[] loadRecord(int record) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (record + 1 < store.getNextRecordID())
                    return store.getRecord(record + 1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /** Record n is stored under id n + 1; ids up to it are made empty first. */
    public void saveRecord(int record, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                while (store.getNextRecordID() <= record + 1)
                    store.addRecord(null, 0, 0);
                store.setRecord(record + 1, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    public static byte readByte() {
        return readBuffer[readPos++];
    }

    public static int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++)
            value = (value << 8) | (readBuffer[readPos++] & 0xFF);
        return value;
    }

    public static boolean readBoolean() {
        return readBuffer[readPos++] != 0;
    }

    public static String readString() {
        int length = ((readBuffer[readPos] & 0xFF) << 8) | (readBuffer[readPos + 1] & 0xFF);
        StringBuffer s = new StringBuffer(length);
        readPos += 2;
        for (int i = 0; i < length; i++) {
            s.append((char) (((readBuffer[readPos] & 0xFF) << 8) | (readBuffer[readPos + 1] & 0xFF)));
            readPos += 2;
        }
        return s.toString();
    }

    public static void writeByte(int b) {
        writeBuffer[writePos++] = (byte) b;
    }

    public static void writeInt(int value) {
        for (int i = 24; i >= 0; i -= 8)
            writeBuffer[writePos++] = (byte) (value >> i);
    }

    public static void writeBoolean(boolean b) {
        writeBuffer[writePos++] = (byte) (b ? 1 : 0);
    }

    public static void writeString(String s) {
        writeBuffer[writePos++] = (byte) (s.length() >> 8);
        writeBuffer[writePos++] = (byte) s.length();
        for (int i = 0; i < s.length(); i++) {
            writeBuffer[writePos++] = (byte) (s.charAt(i) >> 8);
            writeBuffer[writePos++] = (byte) s.charAt(i);
        }
    }
}
