import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.mbizglobal.Billing;

/** Job: a quick race from the main menu, driven to its finish and results. */
public class QuickRaceTest {
    @Test
    public void quickRaceRunsToTheResults() throws Exception {
        Billing.setPaid(true);
        Play.start();
        Play.toMainMenu();
        Play.key(Play.FIRE);            // Quick race: pick the car on the dealer's page
        Play.waitState(35);
        Play.key(Play.FIRE);
        Play.waitState(67, 30000);
        long start = System.currentTimeMillis();
        Play.waitState(43, 240000);
        System.out.println("race took " + (System.currentTimeMillis() - start) + " ms");
        assertTrue(GameCanvas.player == null);
    }
}
