/*
 * A collision box: a rectangle in screen pixels, filled from a sprite frame's hit box and moved to
 * where the sprite stands.
 */
public class HitBox {

    public int x;
    public int y;
    public int width;
    public int height;

    /** Whether the two rectangles share at least one pixel. */
    public boolean overlaps(HitBox other) {
        return x < other.x + other.width && other.x < x + width
                && y < other.y + other.height && other.y < y + height;
    }
}
