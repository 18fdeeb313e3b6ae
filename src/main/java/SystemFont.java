/*
 * Draws text in a system font and one colour, for the names that the bitmap fonts cannot show
 * (the language list), and gives the line height of wrapped text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SystemFont {

    Font font = Font.getDefaultFont();
    int color;

    public static SystemFont create(int style, int rgb) {
        SystemFont systemFont = new SystemFont();
        systemFont.font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
        systemFont.color = rgb;
        return systemFont;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(color);
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    public int height() {
        return font.getHeight();
    }
}
