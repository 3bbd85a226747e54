/*
 * Boots the game to the main menu once for both tests, then, on the game's paint thread through
 * Serial.run, writes a known set of progress values into the statics and checks what saveGame and
 * loadGame do with them. The first test saves, zeroes every value and loads them back. The second
 * shortens record 1 by a byte, so that loadGame refuses it, falls back to the defaults and writes
 * a record of full size again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules: saveGame and loadGame keep the game's progress in record 1 of the store "a4". */
public class SaveRulesTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Play.start();
        Play.toMainMenu();                      // the boot has loaded (and so written) the record
    }

    /**
     * Sets one value for each kind of saved field; race level 13 is read back as 3 stars, the same
     * 10-plus-stars form that stars() in UnlockRulesTest writes.
     */
    private static void progress(int money, int level, int status, int colour, int part, boolean sound,
            int language, String name) throws Exception {
        GameCanvas.money = money;
        GameCanvas.setRaceStatus(2, 3, (byte) 8, (byte) level, true);
        GameCanvas.itemStatus[4] = (byte) status;
        GameCanvas.itemLevels[3][0] = (byte) colour;
        GameCanvas.itemLevels[6][8] = (byte) part;
        GameCanvas.soundOn = sound;
        GameCanvas.language = language;
        Serial.set("playerName", name);
    }

    @Test
    public void progressSurvivesASaveAndLoad() throws Exception {
        Serial.run(() -> {
            // The money's four bytes all differ, so any byte put in the wrong place changes the
            // value read back.
            progress(0x01234567, 13, 2, 2, 3, false, 4, "ACE");
            assertTrue(GameCanvas.saveGame());
            // Every value is cleared after the save, so only loadGame can bring back the ones
            // asserted below.
            progress(0, 0, 0, 0, 0, true, 0, "");
            assertEquals(true, Serial.call("loadGame"));
            assertEquals(0x01234567, GameCanvas.money);
            assertEquals(3, GameCanvas.getRaceStatus(2, 3, (byte) 8));
            assertEquals(3, GarageRenderer.totalStars());
            assertEquals(2, GameCanvas.itemStatus[4]);
            assertEquals(2, GameCanvas.itemLevels[3][0]);
            assertEquals(3, GameCanvas.itemLevels[6][8]);
            assertFalse(GameCanvas.soundOn);
            assertEquals(4, GameCanvas.language);
            assertEquals("ACE", Play.get("playerName"));
        });
    }

    @Test
    public void aRecordOfAnotherSizeIsDroppedForTheDefaults() throws Exception {
        Serial.run(() -> {
            progress(5000, 13, 2, 2, 3, false, 0, "ACE");
            RecordStore store = RecordStore.openRecordStore("a4", true);
            // The record is one byte short of RecordLayout.recordSize, so its size no longer
            // matches.
            store.setRecord(1, new byte[RecordLayout.recordSize - 1], 0, RecordLayout.recordSize - 1);
            assertEquals(false, Serial.call("loadGame"));
            assertEquals(0, GarageRenderer.totalStars());
            // The car's status falls back to the new-game value in column 6 of carTypes.
            assertEquals(GameCanvas.carTypes[4][6], GameCanvas.itemStatus[4]);
            store = RecordStore.openRecordStore("a4", false);   // the game closes it after use
            assertEquals(RecordLayout.recordSize, store.getRecordSize(1));   // written again at once
            store.closeRecordStore();
        });
    }
}
