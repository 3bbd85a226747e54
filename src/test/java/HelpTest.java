import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: the help pages turn with left and right, and about shows its page. */
public class HelpTest {
    @Test
    public void helpPagesTurnAndAboutOpens() throws Exception {
        Play.start();
        Play.toMainMenu();
        Play.keys(Play.DOWN, 4);
        Play.key(Play.FIRE);
        Play.waitState(20);
        Play.key(Play.RIGHT);
        Play.key(Play.RIGHT);
        assertEquals((byte) 2, Play.get("menuPage"));
        Play.key(Play.LEFT);
        assertEquals((byte) 1, Play.get("menuPage"));
        Play.key(Play.BACK);
        Play.waitState(16);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        Play.waitState(21);
        Play.key(Play.BACK);
        Play.waitState(16);
    }
}
