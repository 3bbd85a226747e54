import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quitting from the main menu asks first; "no" stays, "yes" ends the MIDlet. */
public class QuitTest {
    @Test
    public void quitAsksThenEndsTheGame() throws Exception {
        Play.start();
        Play.toMainMenu();
        Play.key(Play.BACK);
        Play.waitState(17);
        Play.key(Play.FIRE);                     // no
        Play.waitState(16);
        Play.key(Play.BACK);
        Play.waitState(17);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);                     // yes
        Play.waitFor("the game to end", new Play.Check() {
            public boolean ok() {
                return GameCanvas.currentState < 0;
            }
        }, 10000);
        assertTrue(GameCanvas.currentState < 0);
    }
}
