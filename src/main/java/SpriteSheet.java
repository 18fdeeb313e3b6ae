/*
 * A sheet: a set of frames and the animations made of them. Each animation is a list of frame
 * indices that either loops or stops on its last frame.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteSheet {

    Frame[] frames;
    int[][] animations = new int[0][];
    boolean[] loops = new boolean[0];

    /** Keeps the array itself, so a frame replaced in it later shows in every animation. */
    public void setFrames(Frame[] frames) {
        this.frames = frames;
    }

    /** Draws frame n of the sheet at x, y. */
    public void drawFrame(Graphics g, int n, int x, int y, int transform) {
        frames[n].draw(g, x, y, transform);
    }
}
