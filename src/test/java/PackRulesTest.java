/*
 * Checks FixedMath against a byte-by-byte reading of the same resources, using raw, word and
 * offset to find each entry from the header. Also tests text lookup across sections and languages,
 * and the fixed-point cosine, multiply, angle and random helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/** Rules: the pack reader and text lookup on the real packs, and the fixed-point helpers. */
public class PackRulesTest {
    private static byte[] raw(String path) throws Exception {
        InputStream in = PackRulesTest.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private static int word(byte[] d, int at, int bytes) {
        int v = 0;
        for (int i = 0; i < bytes; i++) {
            // Masking each byte to 0..255 before shifting keeps sign bits out, so bytes 0x01 0xFF
            // read as 511.
            v = v << 8 | d[at + i] & 0xFF;
        }
        return v;
    }

    /** Entry n of a pack starts after the (count+1)-word offset table, at its offset. */
    private static int offset(byte[] d, int n) {
        // The table is a 2-byte count and count+1 offsets, counted from the table's end; with
        // count 3, entry 0 at offset 0 starts at byte 18, and offset(d, count) marks the last
        // entry's end.
        return 2 + (word(d, 0, 2) + 1) * 4 + word(d, 2 + n * 4, 4);
    }

    @Test
    public void everyEntryOfEveryPackReadsAsStoredInAnyOrder() throws Exception {
        for (int p = 1; p <= 13; p++) {
            byte[] d = raw("/" + p);
            int count = word(d, 0, 2);
            FixedMath.openResource("/" + p);
            for (int k = 0; k < 2 * count; k++) {
                // With count 3, e runs 2, 1, 0, 0, 1, 2, so each entry is read after both a later
                // and an earlier one.
                int e = k < count ? count - 1 - k : k - count;   // backwards, then forwards
                int at = offset(d, e), end = offset(d, e + 1);
                assertArrayEquals("/" + p + " entry " + e, Arrays.copyOfRange(d, at, end), FixedMath.loadEntry(e));
                FixedMath.selectEntry(e);
                for (int i = at; i < end; i++) {
                    assertEquals("/" + p + " byte " + i, d[i] & 0xFF, FixedMath.readByte());
                }
                if (end - at >= 4) {
                    FixedMath.selectEntry(e);
                    // readShort is signed, hence the cast; after skipping byte at+2 the next read
                    // must be at+3.
                    assertEquals((short) word(d, at, 2), FixedMath.readShort());
                    FixedMath.skip(1);
                    assertEquals(d[at + 3] & 0xFF, FixedMath.readByte());
                }
            }
        }
        FixedMath.closeResource();
    }

    @Test
    public void textsComeFromTheSelectedSectionOfTheLanguagePack() {
        FixedMath.selectResource(0, 0);
        assertEquals("Options", FixedMath.getText(67));
        assertEquals("Not enough money", FixedMath.getText(13));
        assertEquals("", FixedMath.getText(18));          // an empty entry
        assertEquals("", FixedMath.getText(100000));
        assertEquals("", FixedMath.getText(-1));
        FixedMath.selectResource(1, -1);                   // section switch, same pack
        assertEquals("Goals", FixedMath.getText(67));
        FixedMath.selectResource(2, -1);
        assertEquals("English", FixedMath.getText(2));
        for (int language = 1; language <= 6; language++) {
            FixedMath.selectResource(0, language);         // another language's pack
            assertEquals("Options", FixedMath.getText(67));
        }
    }

    @Test
    public void fixedPointHelpers() {
        short[] t = FixedMath.cosTable;
        int[] cos = {4096, 0, -4096, 0};
        for (int q = 0; q < 4; q++) {
            assertEquals("cos at quarter " + q, cos[q], t[q * 512]);
            assertEquals("sin at quarter " + q, cos[(q + 3) % 4], t[0x200 - q * 512 & 0x7ff]);
        }
        assertEquals(2896, t[256]);                         // cos 45 degrees
        assertEquals(6144, FixedMath.mul(3 << 12, 2048));
        assertEquals(-6144, FixedMath.mul(-3 << 12, 2048));
        // The expected 2^28 is 2^40 >> 12, a product wider than 32 bits.
        assertEquals(1 << 28, FixedMath.mul(1 << 20, 1 << 20));
        assertEquals(512, FixedMath.toAngle(90));
        assertEquals(2048, FixedMath.toAngle(360));
        assertEquals(-1024, FixedMath.toAngle(-180));
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 3000; i++) {
            int r = FixedMath.randomRange(4, 7);
            assertTrue("randomRange(4, 7) gave " + r, r >= 4 && r < 7);
            seen[r - 4] = true;
        }
        // All of 4, 5 and 6 must appear in 3000 draws.
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
