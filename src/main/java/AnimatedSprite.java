/*
 * An animated sprite: plays one animation of its sheet at its position. Time counts in ms. A looping
 * animation keeps counting while its frames repeat; one that does not loop stops on its last frame
 * with its time held at the animation's length.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {

    private SpriteSheet sheet;
    private int animation = -1;
    private int frame;
    private int time;
    private int x;
    private int y;
    private int transform;

    /** Attaches a sheet; null leaves the sprite with nothing to show. */
    public void setSheet(SpriteSheet sheet) {
        this.sheet = sheet;
    }

    /** Starts animation n from its beginning, even when it is already playing. */
    public void setAnimation(int n) {
        animation = n;
        setElapsed(0);
    }

    public int getAnimation() {
        return animation;
    }

    /** The index of the frame shown, within the animation. */
    public int getFrame() {
        return frame;
    }

    /** Shows frame index i of the animation, from the time it starts. */
    public void setFrame(int i) {
        int[] frames = frames();
        time = 0;
        for (int k = 0; frames != null && k < i && k < frames.length; k++)
            time += sheet.frames[frames[k]].duration;
        frame = i;
    }

    public int getTime() {
        return time;
    }

    public void setElapsed(int ms) {
        time = ms;
        frame = frameAt(ms);
    }

    /** Moves time on by dt; false once an animation that does not loop has reached its end. */
    public boolean update(int dt) {
        int[] frames = frames();
        if (frames == null)
            return false;
        int length = length(frames);
        time += dt;
        if (!sheet.loops[animation] && time >= length) {
            time = length;
            frame = frames.length - 1;
            return false;
        }
        frame = frameAt(time);
        return true;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setTransform(int transform) {
        this.transform = transform;
    }

    public void draw(Graphics g) {
        Frame shown = shownFrame();
        if (shown != null)
            shown.draw(g, x, y, transform);
    }

    /** How far the frame shown moves the sprite each update. */
    public int getStepX() {
        Frame shown = shownFrame();
        return shown != null ? shown.stepX : 0;
    }

    public int getStepY() {
        Frame shown = shownFrame();
        return shown != null ? shown.stepY : 0;
    }

    /** Copies hit box id (12 to 15) of the frame shown into boxes[0], relative to the sprite. */
    public void setHitBoxes(HitBox[] boxes, int id) {
        Frame shown = shownFrame();
        HitBox box = shown != null ? shown.boxes[id - 12] : null;
        if (boxes[0] == null)
            boxes[0] = new HitBox();
        if (box != null) {
            boxes[0].x = box.x;
            boxes[0].y = box.y;
            boxes[0].width = box.width;
            boxes[0].height = box.height;
        }
    }

    private int[] frames() {
        if (sheet == null || sheet.frames == null || animation < 0
                || animation >= sheet.animations.length || sheet.animations[animation].length == 0)
            return null;
        return sheet.animations[animation];
    }

    private int length(int[] frames) {
        int length = 0;
        for (int k = 0; k < frames.length; k++)
            length += sheet.frames[frames[k]].duration;
        return length;
    }

    /** The frame shown at time t; a looping animation repeats, one that does not stays at its end. */
    private int frameAt(int t) {
        int[] frames = frames();
        if (frames == null)
            return 0;
        int length = length(frames);
        if (length > 0 && sheet.loops[animation])
            t %= length;
        for (int k = 0; k < frames.length; k++) {
            t -= sheet.frames[frames[k]].duration;
            if (t < 0)
                return k;
        }
        return frames.length - 1;
    }

    private Frame shownFrame() {
        int[] frames = frames();
        if (frames == null)
            return null;
        return sheet.frames[frames[Math.min(frame, frames.length - 1)]];
    }
}
