import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pause a race, look at help, switch the sound, resume, then leave for the main menu. */
public class PauseTest {
    @Test
    public void pauseMenuResumesAndLeavesTheRace() throws Exception {
        Play.start();
        Play.toMainMenu();
        Play.key(Play.FIRE);                 // quick race, with the dealer's car
        Play.waitState(35);
        Play.key(Play.FIRE);
        Play.waitState(67, 30000);
        Play.key(Play.OK);                   // the pause key
        Play.waitState(52);
        Play.keys(Play.DOWN, 2);             // sound
        boolean sound = GameCanvas.soundOn;
        Play.key(Play.RIGHT);
        assertEquals(!sound, GameCanvas.soundOn);
        Play.keys(Play.DOWN, 2);             // help
        Play.key(Play.FIRE);
        Play.waitState(55);
        Play.key(Play.BACK);
        Play.waitState(52);
        assertEquals(0, GameCanvas.menuSelection[0]);
        Play.key(Play.FIRE);                 // resume
        Play.waitState(67);
        Play.key(Play.OK);
        Play.waitState(52);
        Play.keys(Play.DOWN, 5);             // main menu, confirmed
        Play.key(Play.FIRE);
        Play.waitState(53);
        Play.key(Play.FIRE);
        Play.waitState(16, 30000);
    }
}
