import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a line of text in the system font, centred on x.
 */
final class TextRenderer {

   static final int STYLE_NORMAL = 0;
   static final int STYLE_HIGHLIGHT = 1;
   static final int STYLE_PLAIN = 2;
   static final int STYLE_SELECTED = 3;

    /** Draws in white. */
    static void draw(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int style) {
        draw(graphics, text, x, y, anchor, 0xFFFFFF, style);
    }

    /**
     * Only the vertical part of the anchor is kept. STYLE_HIGHLIGHT draws in the menu's yellow
     * whatever the colour, STYLE_SELECTED in bold.
     */
    static void draw(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int colour, final int style) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, (style == STYLE_SELECTED) ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor((style == STYLE_HIGHLIGHT) ? 0xFFF500 : colour);
        graphics.drawString(text, x, y, (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) | Graphics.HCENTER);
    }
}
