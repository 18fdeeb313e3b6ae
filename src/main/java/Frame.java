/*
 * One frame: its pixels, how long it shows in an animation, how far it moves the sprite that shows
 * it, and its hit boxes 12 to 15 (relative to the frame's top-left corner).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Frame {

    Image image;
    int duration;
    int stepX;
    int stepY;
    int originX;
    int originY;
    HitBox[] boxes = new HitBox[4];

    /** Draws the frame with its origin at x, y, under an lcdui Sprite transform. */
    public void draw(Graphics g, int x, int y, int transform) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x - originX,
                y - originY, Graphics.TOP | Graphics.LEFT);
    }

    /** A copy of this frame drawn at the given percentage of its opacity. */
    public Frame derive(int percent) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            int alpha = (argb[i] >>> 24) * percent / 100;
            argb[i] = (alpha << 24) | (argb[i] & 0xFFFFFF);
        }
        Frame copy = new Frame();
        copy.image = Image.createRGBImage(argb, w, h, true);
        copy.duration = duration;
        copy.stepX = stepX;
        copy.stepY = stepY;
        copy.originX = originX;
        copy.originY = originY;
        copy.boxes = boxes;
        return copy;
    }

    public void setDuration(int ms) {
        duration = ms;
    }
}
