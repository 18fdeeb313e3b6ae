/*
 * Loads the game's resources by id = file << 10 | entry, each from /res/<file>_<entry> with the
 * extension of its kind: .png images, .bin data (levels), .wav sounds, and .txt frame lists and
 * sheets. A frame list gives its count, then per frame: width, height, ARGB colour, duration in ms,
 * step x, step y, the point drawn at the sprite's position (x, y), the number of hit boxes and
 * each box as id x y width height; the frame is a plain block of its colour. A sheet gives its count of animations, then per animation: loops
 * (0 or 1), the number of frames and their indices.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {

    static InputStream open(int id, String extension) throws IOException {
        String path = "/res/" + (id >> 10) + "_" + (id & 1023) + extension;
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null)
            throw new IOException("no resource " + path);
        return in;
    }

    public static byte[] load(int id) {
        try {
            InputStream in = open(id, ".bin");
            DataInputStream data = new DataInputStream(in);
            byte[] bytes = new byte[data.available()];
            data.readFully(bytes);
            data.close();
            return bytes;
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    public static Image loadImage(int id) {
        try {
            InputStream in = open(id, ".png");
            Image image = Image.createImage(in);
            in.close();
            return image;
        } catch (IOException ex) {
            return null;
        }
    }

    public static Frame[] loadFrames(int id) {
        int[] values = numbers(id);
        int position = 0;
        Frame[] frames = new Frame[values[position++]];
        for (int i = 0; i < frames.length; i++) {
            Frame frame = new Frame();
            int w = values[position++];
            int h = values[position++];
            int[] argb = new int[w * h];
            for (int k = 0; k < argb.length; k++)
                argb[k] = values[position];
            position++;
            frame.image = Image.createRGBImage(argb, w, h, true);
            frame.duration = values[position++];
            frame.stepX = values[position++];
            frame.stepY = values[position++];
            frame.originX = values[position++];
            frame.originY = values[position++];
            for (int n = values[position++]; n > 0; n--) {
                HitBox box = new HitBox();
                int boxId = values[position++];
                box.x = values[position++];
                box.y = values[position++];
                box.width = values[position++];
                box.height = values[position++];
                frame.boxes[boxId - 12] = box;
            }
            frames[i] = frame;
        }
        return frames;
    }

    public static SpriteSheet loadSheet(int id) {
        int[] values = numbers(id);
        int position = 0;
        SpriteSheet sheet = new SpriteSheet();
        sheet.animations = new int[values[position++]][];
        sheet.loops = new boolean[sheet.animations.length];
        for (int i = 0; i < sheet.animations.length; i++) {
            sheet.loops[i] = values[position++] != 0;
            sheet.animations[i] = new int[values[position++]];
            for (int k = 0; k < sheet.animations[i].length; k++)
                sheet.animations[i][k] = values[position++];
        }
        return sheet;
    }

    /** A sheet whose frames are stored with it, in a frame list. */
    public static Assets loadAssets(int id) {
        Assets assets = new Assets();
        assets.setFrames(loadFrames(id));
        return assets;
    }

    /** Nothing is cached between loads, so there is nothing to drop. */
    public static void release(Object unused) {
    }

    /** The numbers of a .txt resource: decimal or 0x hexadecimal, with # comments to line end. */
    static int[] numbers(int id) {
        int[] values = new int[64];
        int count = 0;
        try {
            InputStream in = open(id, ".txt");
            StringBuffer token = new StringBuffer();
            boolean comment = false;
            for (int c = in.read(); ; c = in.read()) {
                if (c == '#')
                    comment = true;
                if (c == '\n')
                    comment = false;
                if (c > ' ' && !comment) {
                    token.append((char) c);
                } else if (token.length() > 0) {
                    if (count == values.length) {
                        int[] more = new int[count * 2];
                        System.arraycopy(values, 0, more, 0, count);
                        values = more;
                    }
                    String t = token.toString();
                    values[count++] = t.startsWith("0x") ? (int) Long.parseLong(t.substring(2), 16)
                            : Integer.parseInt(t);
                    token.setLength(0);
                }
                if (c < 0)
                    break;
            }
            in.close();
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
        return values;
    }
}
