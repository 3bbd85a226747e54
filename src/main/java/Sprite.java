import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet with indexed palettes, also used as the bitmap font (fonts[0..1]).
 *
 * Entry layout, as FixedMath.loadEntry returns it (big-endian; u = unsigned, s = signed):
 * <pre>
 * u8  M                          modules
 * M x { u16 w; u16 h; u8 c }     a flat w x h block in colour c of the palette
 * u8  F                          frames
 * F x { s16 x; s16 y; u16 w; u16 h;                bounds, relative to the draw point
 *       u8 n; n x { u8 module; s16 dx; s16 dy } }  modules, placed relative to the draw point
 * u8  P; u8 C                    palettes, colours per palette
 * P x C x u32 ARGB               alpha 0 = transparent
 * u8  Q                          sequences (animations)
 * Q x { u8 L; L x u8 frame }
 * u8  spacing                    extra pixels after each character (fonts)
 * </pre>
 * Placeholder art has one module per frame covering its bounds, so a frame draws as a plain
 * rectangle. A font entry has the same layout, usually without modules or frames; colour 0 of
 * each palette is its text colour (0 normal, 1 header, 2 selected). The loader sets charMap and
 * metrics (metrics[3] = width of a space). There is no glyph art: the device's default font
 * draws the text.
 */
class Sprite {
    /** Work buffer for rendering modules, shared with GameCanvas. */
    static int[] pixels;
    /**
     * The code's transform index as a MIDP transform: bit 0 mirrors left-right, bit 1 mirrors
     * top-bottom, and bit 2 then rotates 90 degrees clockwise.
     */
    static final int[] transforms = { javax.microedition.lcdui.game.Sprite.TRANS_NONE,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT270 };
    /** Character range of the string that the next drawString draws; -1 draws the whole string. */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /** Width of the text of the last measure or drawString. */
    static int textWidth;

    /** ARGB colours per palette. */
    int[][] palettes;
    int paletteCount;
    /** Palette of the draw calls. */
    int palette;
    /** Raw data: the colour of each module, -1 where not loaded. null once released. */
    int[] moduleColours;
    /** Module images rendered per palette, [palette][module]. */
    Image[][] moduleImages;
    /** Glyph index per character code, set by the loader. */
    short[] charMap;
    /** Font metrics, set by the loader; [3] is the width of a space. */
    short[] metrics;
    /** Extra pixels after each character. */
    int spacing;

    /** Width and height of each module. */
    private short[] moduleSizes;
    /** Per frame: bounds x, y, w, h, then module, dx, dy for each of its modules. */
    private short[][] frameData;
    private byte[][] sequences;
    private int readPos;

    /**
     * Parses an entry from offset. Raw data is kept only for the modules firstModule..lastModule
     * (-1 = to the end); the others never draw.
     */
    void load(byte[] data, int offset, int firstModule, int lastModule) {
        readPos = offset;
        int count = read(data, 1);
        moduleSizes = new short[count * 2];
        moduleColours = new int[count];
        for (int m = 0; m < count; m++) {
            moduleSizes[m * 2] = (short) read(data, 2);
            moduleSizes[m * 2 + 1] = (short) read(data, 2);
            int colour = read(data, 1);
            moduleColours[m] = m >= firstModule && (lastModule < 0 || m <= lastModule) ? colour : -1;
        }
        frameData = new short[read(data, 1)][];
        for (int f = 0; f < frameData.length; f++) {
            short[] bounds = { (short) read(data, 2), (short) read(data, 2), (short) read(data, 2),
                    (short) read(data, 2) };
            short[] frame = frameData[f] = new short[4 + read(data, 1) * 3];
            System.arraycopy(bounds, 0, frame, 0, 4);
            for (int i = 4; i < frame.length; i += 3) {
                frame[i] = (short) read(data, 1);
                frame[i + 1] = (short) read(data, 2);
                frame[i + 2] = (short) read(data, 2);
            }
        }
        paletteCount = read(data, 1);
        palettes = new int[paletteCount][read(data, 1)];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = read(data, 4);
            }
        }
        sequences = new byte[read(data, 1)][];
        for (int s = 0; s < sequences.length; s++) {
            sequences[s] = new byte[read(data, 1)];
            System.arraycopy(data, readPos, sequences[s], 0, sequences[s].length);
            readPos += sequences[s].length;
        }
        spacing = read(data, 1);
        moduleImages = new Image[paletteCount][count];
    }

    // Reads a big-endian unsigned value of 1 to 4 bytes.
    private int read(byte[] data, int bytes) {
        int value = 0;
        while (bytes-- > 0) {
            value = (value << 8) | (data[readPos++] & 0xFF);
        }
        return value;
    }

    void setPalette(int p) {
        palette = p;
    }

    /** Renders the modules firstModule..lastModule (-1 = to the end) in palette pal from the raw data. */
    void applyPalette(int pal, int firstModule, int lastModule, int unused) {
        if (moduleColours == null || pal < 0 || pal >= paletteCount) {
            return;
        }
        if (lastModule < 0 || lastModule >= moduleColours.length) {
            lastModule = moduleColours.length - 1;
        }
        for (int m = firstModule; m <= lastModule; m++) {
            moduleImages[pal][m] = renderModule(pal, m);
        }
    }

    /** Drops the raw data; only the modules rendered so far draw afterwards. */
    void releaseData() {
        moduleColours = null;
    }

    /** Renders the modules of a frame in palette pal. */
    void cacheFrame(int frame, int pal) {
        for (int i = 0; i < frameModuleCount(frame); i++) {
            int m = frameModule(frame, i);
            applyPalette(pal, m, m, -1);
        }
    }

    /** Replaces the colours first..last (-1 = to the end) of palette pal. */
    void setColors(int[] colours, int pal, int first, int last) {
        if (last < 0) {
            last = palettes[pal].length - 1;
        }
        System.arraycopy(colours, 0, palettes[pal], first, last - first + 1);
    }

    // A module's block in its palette colour, or null when it has no raw data or no colour.
    private Image renderModule(int pal, int m) {
        int colour = moduleColours[m];
        int w = moduleSizes[m * 2];
        int h = moduleSizes[m * 2 + 1];
        if (colour < 0 || colour >= palettes[pal].length || w <= 0 || h <= 0) {
            return null;
        }
        int[] buffer = pixels != null && pixels.length >= w * h ? pixels : new int[w * h];
        for (int i = w * h - 1; i >= 0; i--) {
            buffer[i] = palettes[pal][colour];
        }
        return Image.createRGBImage(buffer, w, h, true);
    }

    /** Draws a frame in the current palette. flags is unused (always 0). */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameData.length || palette < 0 || palette >= paletteCount) {
            return;
        }
        short[] data = frameData[frame];
        Image[] rendered = moduleImages[palette];
        for (int i = 4; i < data.length; i += 3) {
            int m = data[i];
            if (m >= rendered.length) {
                continue;
            }
            // Modules not rendered yet are rendered lazily while the raw data is kept.
            if (rendered[m] == null && moduleColours != null) {
                rendered[m] = renderModule(palette, m);
            }
            if (rendered[m] != null) {
                g.drawImage(rendered[m], x + data[i + 1], y + data[i + 2], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** out = {left, top, right, bottom} of the frame drawn at (x, y); empty for no frame. */
    void getBounds(int[] out, int frame, int x, int y, int flags) {
        out[0] = x + frameValue(frame, 0);
        out[1] = y + frameValue(frame, 1);
        out[2] = out[0] + frameValue(frame, 2);
        out[3] = out[1] + frameValue(frame, 3);
    }

    int getHeight(int frame) {
        return frameValue(frame, 3);
    }

    /** Position of module i of a frame, relative to the frame's draw point. */
    int getOffsetX(int frame, int i) {
        return frameValue(frame, 5 + i * 3);
    }

    int getOffsetY(int frame, int i) {
        return frameValue(frame, 6 + i * 3);
    }

    int frameModuleCount(int frame) {
        return frame >= 0 && frame < frameData.length ? (frameData[frame].length - 4) / 3 : 0;
    }

    int frameModule(int frame, int i) {
        return frameValue(frame, 4 + i * 3);
    }

    private int frameValue(int frame, int index) {
        return frame >= 0 && frame < frameData.length && index < frameData[frame].length ? frameData[frame][index] : 0;
    }

    int sequenceFrame(int seq, int i) {
        return i < sequenceLength(seq) ? sequences[seq][i] & 0xFF : 0;
    }

    int sequenceLength(int seq) {
        return seq >= 0 && seq < sequences.length ? sequences[seq].length : 0;
    }

    /** Draws s, or its rangeStart..rangeEnd part, and sets textWidth. The flag is unused. */
    void drawString(Graphics g, String s, int x, int y, int anchor, boolean unused) {
        if (rangeStart >= 0) {
            layout(g, s, rangeStart, Math.min(rangeEnd, s.length()), x, y, anchor);
        } else {
            layout(g, s, 0, s.length(), x, y, anchor);
        }
    }

    /** Draws multi-line text with the anchor applied to the whole block; returns its height. */
    int drawParagraph(Graphics g, String s, int x, int y, int anchor) {
        return layout(g, s, 0, s.length(), x, y, anchor);
    }

    /** Sets textWidth to the width of s from start to end. */
    void measure(String s, int start, int end) {
        layout(null, s, start, end, 0, 0, 0);
    }

    /**
     * Measures, and draws when g is not null, the text from start to end. A line ends at "\n"
     * and at a backslash-digit escape, which is itself not drawn and is skipped at the start of
     * a line. Sets textWidth to the widest line and returns the height of all lines.
     */
    private int layout(Graphics g, String s, int start, int end, int x, int y, int anchor) {
        Vector lines = new Vector();
        int lineStart = start;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            boolean escape = c == '\\' && i + 1 < end && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
            if (c == '\n' || (escape && i > lineStart)) {
                lines.addElement(s.substring(lineStart, i));
            }
            if (c == '\n') {
                lineStart = i + 1;
            } else if (escape) {
                lineStart = ++i + 1;
            }
        }
        lines.addElement(s.substring(lineStart, end));
        Font font = Font.getDefaultFont();
        int lineHeight = font.getHeight();
        int height = lines.size() * lineHeight;
        int[] widths = new int[lines.size()];
        textWidth = 0;
        for (int l = 0; l < widths.length; l++) {
            String line = (String) lines.elementAt(l);
            for (int i = 0; i < line.length(); i++) {
                widths[l] += advance(font, line.charAt(i));
            }
            textWidth = Math.max(textWidth, widths[l]);
        }
        if (g == null || palette < 0 || palette >= paletteCount || palettes[palette].length == 0
                || (palettes[palette][0] >>> 24) == 0) {
            return height;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        int oldColour = g.getColor();
        Font oldFont = g.getFont();
        g.setColor(palettes[palette][0]);
        g.setFont(font);
        for (int l = 0; l < widths.length; l++, y += lineHeight) {
            String line = (String) lines.elementAt(l);
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= widths[l] / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= widths[l];
            }
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c != ' ') {
                    g.drawChar(c, lx, y, Graphics.TOP | Graphics.LEFT);
                }
                lx += advance(font, c);
            }
        }
        g.setColor(oldColour);
        g.setFont(oldFont);
        return height;
    }

    // A space is metrics[3] wide, as the line breaking in GameCanvas counts it.
    private int advance(Font font, char c) {
        return (c == ' ' && metrics != null ? metrics[3] : font.charWidth(c)) + spacing;
    }
}
