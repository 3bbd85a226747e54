import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start the game as a player does, from the portal to the main menu. */
public class StartTest {
    @Test
    public void portalPlayLeadsThroughLanguageSoundAndTitleToTheMainMenu() throws Exception {
        Play.start();
        Play.toMainMenu();
        assertEquals(0, GameCanvas.menuSelection[0]);
    }
}
