import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

import com.mbizglobal.Billing;

/**
 * Progress lasts. A player names the driver, repaints the car, switches vibration and the
 * language and finishes a race, then quits; a second run of the game, in a new JVM on the same
 * record store files, finds the same money, stars, unlocks, options and name.
 */
public class ProgressTest {
    @Test
    public void progressSurvivesARestart() throws Exception {
        File home = File.createTempFile("rms", "");
        home.delete();
        home.mkdirs();
        String first = run(home, "play");
        String second = run(home, "look");
        assertTrue(first, first.indexOf("name=A ") >= 0 && first.indexOf("vibration=true") >= 0);
        assertTrue(first, first.indexOf("language=1 ") >= 0 && first.indexOf("colour=0 ") < 0);
        assertTrue(first, first.indexOf("stars=0 ") < 0);
        assertEquals(first, second);
    }

    private static String run(File home, String what) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "ProgressTest", what);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        String result = null;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("PROGRESS ")) {
                result = line;
            }
        }
        p.waitFor();
        assertTrue("no result from the " + what + " run", result != null);
        return result;
    }

    /** One run of the game: "play" makes progress and quits, "look" only starts. */
    public static void main(String[] args) throws Exception {
        Billing.setPaid(true);
        Play.start("game.jad", "file");
        Play.toMainMenu();
        if (args[0].equals("play")) {
            Play.toCareerHub();                 // career: name A
            Play.key(Play.DOWN);
            Play.key(Play.FIRE);                 // dealer: the owned car in another colour
            Play.waitState(35);
            Thread.sleep(1500);                  // the car slides in first
            Play.key(Play.DOWN);
            Play.key(Play.FIRE);
            Play.waitState(30);
            Play.key(Play.UP);
            Play.key(Play.FIRE);                 // map, the first location, its first race
            Play.waitState(33);
            Play.key(Play.FIRE);
            Play.waitState(34);
            Play.key(Play.FIRE);
            Play.waitState(67, 30000);
            Play.waitState(43, 240000);
            Play.pressUntil(Play.FIRE, 30, 60000);
            Play.key(Play.BACK);
            Play.waitState(16, 15000);
            Play.keys(Play.DOWN, 1);             // options: vibration, then the second language
            Play.key(Play.FIRE);
            Play.waitState(19);
            Play.key(Play.DOWN);
            Play.key(Play.RIGHT);
            Play.key(Play.DOWN);
            Play.key(Play.FIRE);
            Play.waitState(59);
            Play.key(Play.DOWN);
            Play.key(Play.FIRE);
            Play.waitState(19);
            Play.key(Play.BACK);
            Play.waitState(16);
        }
        System.out.println("PROGRESS money=" + GameCanvas.money + " stars=" + GarageRenderer.totalStars()
                + " name=" + Play.get("playerName") + " vibration=" + GameCanvas.vibrationOn + " language="
                + GameCanvas.language + " colour="
                + GameCanvas.itemLevels[GameCanvas.raceSetup[0]][0] + " cars=" + new String(GameCanvas.itemStatus, "ISO-8859-1").hashCode()
                + " parts=" + GameCanvas.partStatus[0][0]);
        if (args[0].equals("play")) {
            Play.key(Play.BACK);                 // quit: the game saves as it ends
            Play.waitState(17);
            Play.key(Play.DOWN);
            Play.key(Play.FIRE);
            Thread.sleep(2000);
        }
        System.exit(0);
    }
}
