/**
 * Byte offsets of the fields that GameCanvas.saveGame and loadGame keep in record 1 of the "a4"
 * record store. saveGame fixes bytes 0 to 221 itself: the flags 0-8, slotStates 6 x 5 at 9,
 * bestScores 6 x 5 ints at 39 and itemLevels 7 x 9 at 159. The fields below follow without
 * gaps, ints big-endian.
 */
final class RecordLayout {
    /** bestTotals: 5 ints. */
    static final int bestTotalsOffset = 222;
    /** partStatus: 9 rows of 4 bytes. */
    static final int partStatusOffset = 242;
    /** raceStatus: 6 rows of 5 bytes. */
    static final int raceStatusOffset = 278;
    /** itemStatus: one byte per car, carTypes has 7 rows. */
    static final int itemStatusOffset = 308;
    static final int itemStatusLength = 7;
    static final int highScoreOffset = 315;
    static final int moneyOffset = 319;
    static final int moneySpentOffset = 323;
    static final int scoreOffset = 327;
    /** Length byte, then up to 8 name bytes (name entry stops at 8 characters). */
    static final int playerNameOffset = 331;
    /** raceSetup: 4 bytes. */
    static final int raceSetupOffset = 340;
    static final int fullVersionOffset = 344;
    /** loadGame drops a stored record of any other size. */
    static final int recordSize = 345;
}
