import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** In the trial a race ends after its time with the portal's screen, then the main menu. */
public class TrialTimerTest {
    @Test
    public void trialRaceEndsWithThePortal() throws Exception {
        Play.start();
        Play.toMainMenu();
        assertTrue(GameCanvas.isTrialMode());
        Play.key(Play.FIRE);
        Play.waitState(35);
        Play.key(Play.FIRE);
        Play.waitState(67, 30000);
        long start = System.currentTimeMillis();
        while (GameCanvas.currentState == 67) {
            Play.hold(Play.LEFT, 300);           // keep the car off the finish: drive on the verge
            Thread.sleep(200);
        }
        assertTrue(System.currentTimeMillis() - start > 80000 || GameCanvas.currentState == 12);
        Play.waitFor("the portal", new Play.Check() {
            public boolean ok() {
                return Play.current() instanceof Form;
            }
        }, 10000);
        Play.assertState(12);                    // loading, with the main menu next
        assertEquals(16, Play.get("pendingState"));
        Play.button("SOFT2");
        Play.waitState(16, 30000);
    }
}
