/*
 * Drives the game by simulated keys from the main menu into options (state 19). It flips sound
 * with RIGHT and vibration with FIRE on the next row, then opens the language list (state 59) and
 * picks the second language before backing out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The options menu switches sound and vibration and changes the language. */
public class OptionsTest {
    @Test
    public void optionsSwitchSoundAndVibrationAndChangeTheLanguage() throws Exception {
        Play.start();
        Play.toMainMenu();
        Play.keys(Play.DOWN, 3);
        Play.key(Play.FIRE);
        Play.waitState(19);
        // The setting is read first, so the check holds whichever way it started.
        boolean sound = GameCanvas.soundOn;
        Play.key(Play.RIGHT);
        assertEquals(!sound, GameCanvas.soundOn);
        Play.key(Play.DOWN);
        boolean vibration = GameCanvas.vibrationOn;
        Play.key(Play.FIRE);
        assertEquals(!vibration, GameCanvas.vibrationOn);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        Play.waitState(59);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);                     // the second language
        Play.waitState(19);
        assertEquals(1, GameCanvas.language);
        assertTrue(FixedMath.getText(67).length() > 0);
        Play.key(Play.BACK);
        Play.waitState(16);
    }
}
