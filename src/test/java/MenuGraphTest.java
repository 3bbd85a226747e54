import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mbizglobal.Billing;

/** Rules: the menu graph over commandTable (followLink, goBack) and the list navigation. */
public class MenuGraphTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Billing.setPaid(true);                  // the full main menu, node 0
        Play.start();
        Play.toMainMenu();
    }

    private static void at(int state, int depth) {
        assertEquals("state", state, GameCanvas.currentState);
        assertEquals("depth", depth, GameCanvas.menuDepth);
    }

    @Test
    public void linksLeadIntoNodesAndBackOutLevelByLevel() throws Exception {
        Serial.run(() -> {
            at(16, 0);
            GameCanvas.menuSelection[1] = 4;
            GameCanvas.followLink(2);           // career: name entry, node 14
            at(29, 1);
            assertEquals(0, GameCanvas.menuSelection[1]);
            GameCanvas.followLink(0);           // hub, node 15
            at(30, 2);
            GameCanvas.followLink(3);           // garage, node 17
            at(37, 3);
            GameCanvas.followLink(0);           // parts, node 18
            at(38, 4);
            GameCanvas.followLink(0);           // its link -1 leads back to node 17
            at(37, 3);
            GameCanvas.followLink(1);           // node 17's second link: the map
            at(33, 4);
            GameCanvas.goBack();
            GameCanvas.goBack();
            at(30, 2);
            GameCanvas.followLink(4);           // past the hub's last link: nowhere
            at(30, 2);
            GameCanvas.followLink(1);           // dealer, node 12
            at(35, 3);
            GameCanvas.goBack();
            GameCanvas.goBack();
            GameCanvas.goBack();
            at(16, 0);
            GameCanvas.goBack();                // the root stays
            at(16, 0);
            GameCanvas.followLink(7);           // past the main menu's last link
            at(16, 0);
            GameCanvas.followLink(6);           // quit prompt, node 13
            at(17, 1);
            GameCanvas.followLink(0);           // -1: back to the main menu
            at(16, 0);
        });
    }

    @Test
    public void navigationMovesWrapsOrStopsAndConfirms() throws Exception {
        Serial.run(() -> {
            byte[] k = GameCanvas.keyFlags;     // a key is released this frame when negative
            int[] sel = GameCanvas.menuSelection;
            Arrays.fill(k, (byte) 0);
            sel[5] = 0;
            GameCanvas.refreshFlags[5] = false;
            k[11] = -1;                         // up
            assertFalse(GameCanvas.updateNavigation(5, 4, 11, 12, false));
            assertEquals(0, sel[5]);
            assertFalse(GameCanvas.refreshFlags[5]);
            assertFalse(GameCanvas.updateNavigation(5, 4, 11, 12, true));
            assertEquals(3, sel[5]);
            assertTrue(GameCanvas.refreshFlags[5]);
            k[11] = 0;
            k[3] = -1;                          // 2 moves as up does
            GameCanvas.updateNavigation(5, 4, 11, 12, true);
            assertEquals(2, sel[5]);
            k[3] = 0;
            k[9] = -1;                          // 8 moves down
            GameCanvas.updateNavigation(5, 4, 11, 12, true);
            GameCanvas.updateNavigation(5, 4, 11, 12, false);
            assertEquals(3, sel[5]);
            GameCanvas.updateNavigation(5, 4, 11, 12, true);
            assertEquals(0, sel[5]);
            k[9] = 0;
            k[7] = -1;                          // 6 moves right in a left/right list
            GameCanvas.updateNavigation(5, 4, 13, 14, true);
            assertEquals(1, sel[5]);
            k[7] = 0;
            k[12] = 5;                          // held, not yet released: nothing
            assertFalse(GameCanvas.updateNavigation(5, 4, 11, 12, true));
            assertEquals(1, sel[5]);
            for (int confirm : new int[] {15, 19, 6}) {
                Arrays.fill(k, (byte) 0);
                k[confirm] = -1;
                assertTrue("key " + confirm + " confirms", GameCanvas.updateNavigation(5, 4, 11, 12, true));
                assertEquals(1, sel[5]);
            }
        });
    }
}
