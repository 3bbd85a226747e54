import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help pages turn with left and right, and about shows its page. */
public class HelpTest {
    @Test
    public void helpPagesTurnAndAboutOpens() throws Exception {
        Play.start();
        Play.toMainMenu();
        Serial.run(() -> {                      // the pages' texts wrap past their line escapes
            String text = GameCanvas.wrapText("AAAA BBBB CCCC \\1DDDD\n\\2EEEE FFFF GGGG HHHH", 0, 80);
            assertTrue(text, text.indexOf('\n', text.indexOf("\\2")) > 0);
        });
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
