/**
 * Map of the location screen (33), which GarageRenderer.drawMap fills as 742 triangles. Rows are
 * stored 100 to a chunk (mapChunk7 holds the last 42), each {0, x0, y0, x1, y1, x2, y2} in a
 * 176 x 176 map. Placeholder land: a fan of thin triangles around (88, 88) whose outline wobbles
 * like a coast, and the six small triangles that GarageRenderer's slotPositions point at, each
 * with the named vertex on its location.
 */
final class ShapeData {
    static final short[][] mapChunk0 = new short[100][7];
    static final short[][] mapChunk1 = new short[100][7];
    static final short[][] mapChunk2 = new short[100][7];
    static final short[][] mapChunk3 = new short[100][7];
    static final short[][] mapChunk4 = new short[100][7];
    static final short[][] mapChunk5 = new short[100][7];
    static final short[][] mapChunk6 = new short[100][7];
    static final short[][] mapChunk7 = new short[42][7];

    /** Per location: triangle, vertex, then the x and y of the location. */
    private static final int[] locations = {296, 0, 62, 62, 492, 0, 115, 64, 561, 0, 120, 100, 521, 2, 92, 122,
            567, 1, 58, 106, 654, 2, 90, 84};

    static {
        short[][][] chunks = {mapChunk0, mapChunk1, mapChunk2, mapChunk3, mapChunk4, mapChunk5, mapChunk6, mapChunk7};
        int slices = 742 - locations.length / 4;
        int slice = 0;
        for (int t = 0; t < 742; t++) {
            short[] row = chunks[t / 100][t % 100];
            int loc = -1;
            for (int i = 0; i < locations.length; i += 4) {
                if (locations[i] == t) {
                    loc = i;
                }
            }
            if (loc >= 0) {
                // A 6-unit triangle around the location; the named vertex is the location itself.
                for (int v = 0; v < 3; v++) {
                    int shift = (v - locations[loc + 1] + 3) % 3;
                    row[1 + 2 * v] = (short) (locations[loc + 2] + (shift == 2 ? -6 : shift == 1 ? 6 : 0));
                    row[2 + 2 * v] = (short) (locations[loc + 3] + (shift == 0 ? 0 : 6));
                }
            } else {
                row[1] = 88;
                row[2] = 88;
                coast(row, 3, slice * 2048 / slices);
                coast(row, 5, (slice + 1) * 2048 / slices);
                slice++;
            }
        }
    }

    /** Puts the coast point at angle a (2048 steps a turn) into columns col and col + 1. */
    private static void coast(short[] row, int col, int a) {
        int r = 60 + ((12 * FixedMath.cosTable[3 * a & 0x7ff] + 8 * FixedMath.cosTable[5 * a + 512 & 0x7ff]) >> 12);
        row[col] = (short) (88 + (r * FixedMath.cosTable[0x200 - a & 0x7ff] >> 12));
        row[col + 1] = (short) (88 + (r * FixedMath.cosTable[a & 0x7ff] >> 12));
    }
}
