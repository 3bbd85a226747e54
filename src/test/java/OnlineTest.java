import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.mbizglobal.Billing;

/**
 * Players submit their score online and see the ranking, a taken nickname gets the server's
 * suggestion, a stopped server is reported and the game goes on; the trial's online menu and local
 * best totals. The score server runs in this JVM on a free port named by a copy of the JAD.
 */
public class OnlineTest {
    @Test
    public void playersSubmitScoresAndSeeThemRanked() throws Exception {
        Billing.setPaid(true);
        int port = ScoreServer.start(0);
        String jad = new String(Files.readAllBytes(new File("game.jad").toPath()), StandardCharsets.UTF_8)
                .replaceAll("LeadXPlayerURL: .*", "LeadXPlayerURL: http://localhost:" + port + "/xplayer");
        File copy = new File("target/online.jad");
        Files.write(copy.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        Play.start(copy.getPath());
        Play.toMainMenu();
        XPlayerClient server = GameCanvas.scoreBoard;

        Play.key(Play.DOWN);                    // Online, which the main menu keeps selected
        openOnline(24);
        GameCanvas.coinTotal = 500;
        type(0, "2326");                        // multi-tap: A D A M
        type(1, "111");
        Play.keys(Play.DOWN, 2);                // country: Europe, Germany, by keys and taps
        Play.key(Play.FIRE);
        Play.waitState(63);
        Play.key(Play.DOWN);
        tapRow(163, 3);
        Play.waitState(64);
        Play.key(Play.DOWN);
        tapRow(123, 2);
        Play.waitState(24);
        submit(25);
        ranks(server, "ADAM", 500);

        Play.key(Play.FIRE);                    // the full version goes back to the main menu
        Play.waitState(16);
        openOnline(24);
        GameCanvas.coinTotal = 900;
        type(0, "6252");
        type(1, "222");
        submit(25);
        ranks(server, "MAJA", 900, "ADAM", 500);
        assertEquals(1, server.getMyPosition());   // the own place

        Play.key(Play.FIRE);                    // a third player asks for ADAM
        Play.waitState(16);
        openOnline(24);
        GameCanvas.coinTotal = 700;
        type(0, "2326");
        type(1, "333");
        submit(66);
        waitStatus(server, 5);
        assertEquals("ADAM01", server.getNickname());
        Play.key(Play.FIRE);                    // back to the entry, the suggestion filled in
        Play.waitState(24);
        submit(25);
        ranks(server, "MAJA", 900, "ADAM01", 700, "ADAM", 500);
        assertEquals(2, server.getMyPosition());

        ScoreServer.stop();
        Play.key(Play.FIRE);
        Play.waitState(16);
        openOnline(24);
        submit(66);
        waitStatus(server, -2);
        Play.key(Play.FIRE);
        Play.waitState(24);
        Play.keys(Play.DOWN, 5);                // Cancel: the game goes on
        Play.key(Play.FIRE);
        Play.waitState(16);

        // The trial, which the game reads at boot: the online menu leads to the local best totals.
        ScoreServer.start(port);
        Billing.setPaid(false);
        GameCanvas.fullVersion = GameCanvas.fullVersion2 = false;
        openOnline(26);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        Play.waitState(27);
        Play.key(Play.BACK);
        Play.waitState(26);
        Play.key(Play.UP);
        Play.key(Play.FIRE);                    // a fresh entry; the trial submits 0
        Play.waitState(24);
        submit(25);
        ranks(server, "GUEST", 0);
        Play.key(Play.FIRE);
        Play.waitState(26);
    }

    /** From the main menu: Online, then Submit score. */
    private static void openOnline(int state) throws Exception {
        Play.key(Play.FIRE);
        Play.waitState(18);
        Play.key(Play.FIRE);
        Play.waitState(state);
    }

    /** Row 0 (nickname) or 1 (phone) of the entry: clears the field and types the digit keys. */
    private static void type(int row, String keys) throws Exception {
        Play.keys(Play.DOWN, row);
        Play.key(Play.FIRE);
        Play.waitState(61 + row);
        Play.keys(Play.LEFT, 8);
        for (int i = 0; i < keys.length(); i++) {
            Play.key(keys.charAt(i));
        }
        Play.key(Play.FIRE);                    // at once: the pending last letter counts
        Play.waitState(24);
    }

    /** Taps a list row: it shows highlighted while the finger is down, and lifting confirms it. */
    private static void tapRow(int y, int row) throws Exception {
        Play.touch(120, y, true);
        Thread.sleep(300);
        assertEquals("the tapped row is highlighted", row, GameCanvas.selectedIndex);
        Play.touch(120, y, false);
    }

    /** Submit (row 4, or 3 in the trial), then yes to the connection prompt. */
    private static void submit(int state) throws Exception {
        Play.keys(Play.DOWN, GameCanvas.fullVersion ? 4 : 3);
        Play.key(Play.FIRE);
        Play.waitState(66);
        Play.key(Play.FIRE);
        Play.waitState(state, 20000);
    }

    private static void waitStatus(final XPlayerClient server, final int status) throws Exception {
        Play.waitFor("status " + status, new Play.Check() {
            public boolean ok() {
                return server.getStatus() == status;
            }
        }, 20000);
        Play.assertState(66);
    }

    /** The ranking shown: nickname and score per place. */
    private static void ranks(XPlayerClient server, Object... rows) {
        assertEquals(rows.length / 2, server.getEntryCount());
        for (int i = 0; i < rows.length / 2; i++) {
            assertEquals(i + 1, server.getEntryPosition(i));
            assertEquals(rows[2 * i], server.getEntryName(i));
            assertEquals(rows[2 * i + 1], server.getEntryBestScore(i));
        }
    }
}
