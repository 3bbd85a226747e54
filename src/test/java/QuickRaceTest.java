import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.mbizglobal.Billing;

/** A quick race from the main menu, in a colour of the player's, driven to its finish and results. */
public class QuickRaceTest {
    @Test
    public void quickRaceRunsToTheResults() throws Exception {
        Billing.setPaid(true);
        Play.start();
        Play.toMainMenu();
        Play.key(Play.FIRE);            // Quick race: pick the car on the dealer's page
        Play.waitState(35);
        Play.touch(15, 133, true);      // its second colour by a tap, the third by a key
        Play.touch(15, 133, false);
        Thread.sleep(250);
        Play.key(Play.DOWN);
        assertEquals(2, GameCanvas.menuSelection[GameCanvas.menuDepth + 1]);
        Play.key(Play.FIRE);
        Play.waitState(67, 30000);
        long start = System.currentTimeMillis();
        Play.waitState(43, 240000);
        System.out.println("race took " + (System.currentTimeMillis() - start) + " ms");
        assertTrue(GameCanvas.player == null);
    }
}
