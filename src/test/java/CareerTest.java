import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.mbizglobal.Billing;

/** The career, paid: name, hub, map, track list, car dealer and garage. */
public class CareerTest {
    @Test
    public void careerScreensOpenFromTheHub() throws Exception {
        Billing.setPaid(true);
        Play.start();
        Play.toMainMenu();
        Play.toCareerHub();                      // name entry: A, then the hub
        assertEquals("A", Play.get("playerName"));
        Play.key(Play.FIRE);                     // map
        Play.waitState(33);
        Play.key(Play.FIRE);                     // the first location's races
        Play.waitState(34);
        Play.key(Play.BACK);
        Play.waitState(33);
        Play.key(Play.BACK);
        Play.waitState(30);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);                     // car dealer
        Play.waitState(35);
        int car = GameCanvas.menuSelection[GameCanvas.menuDepth];
        Play.key(Play.RIGHT);
        assertTrue(GameCanvas.menuSelection[GameCanvas.menuDepth] != car);
        Play.key(Play.BACK);
        Play.waitState(30);
        Play.keys(Play.DOWN, 2);
        Play.key(Play.FIRE);                     // garage, then a part category
        Play.waitState(37);
        Play.key(Play.FIRE);
        Play.waitState(38);
        Play.key(Play.BACK);
        Play.waitState(37);
        Play.key(Play.BACK);
        Play.waitState(30);
    }
}
