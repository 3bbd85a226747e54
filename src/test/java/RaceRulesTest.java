import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.mbizglobal.Billing;

/** Rules: laps counted at the start line, the finish after the last lap, the career result. */
public class RaceRulesTest {
    private static void lapLine(Sprite2 car, int lap, int segment) {
        car.lap = lap;
        car.segment = segment;
        car.segmentPos = 1000;
        car.speed = 100 * 40960;                // 100 units in 1 ms
        car.updatePosition(1);
    }

    @Test
    public void carsCountLapsAtTheStartLineAndACareerFinishEarnsStars() throws Exception {
        Billing.setPaid(true);
        Play.start();
        Play.toMainMenu();
        final int[] laps = new int[1];
        Serial.run(() -> {
            laps[0] = GameCanvas.boardMap[1][0][1];
            GameCanvas.raceSetup[1] = 1;        // location 1, race 0, on the real track
            GameCanvas.raceSetup[2] = 0;
            GameCanvas.setState(48);
        });
        Play.waitState(67, 30000);
        Serial.run(() -> {
            assertEquals(laps[0], GameCanvas.totalLaps);   // the race's record
            GameCanvas.totalLaps = 2;
            int last = GameCanvas.segmentCount - 1;
            Sprite2 p = GameCanvas.player;
            lapLine(p, 1, 3);                   // into segment 4: no lap
            assertEquals(4, p.segment);
            assertEquals(1, p.lap);
            lapLine(p, 1, last);                // across the start line
            assertEquals(0, p.segment);
            assertEquals(76, p.segmentPos);
            assertEquals(2, p.lap);
            assertFalse(p.finished);
            assertFalse(GameCanvas.raceFinished);
            lapLine(GameCanvas.rivalCar, 2, last);
            assertTrue(GameCanvas.rivalCar.finished);
            assertFalse("the rival's finish ends no race", GameCanvas.raceFinished);
            lapLine(p, 2, last);                // past the last lap
            assertTrue(p.finished);
            assertEquals(-1, p.status);
            assertTrue(GameCanvas.raceFinished);
            GameCanvas.currentPlace = 0;
        });
        Play.waitState(43, 30000);              // results, after the loading screen
        Serial.run(() -> {
            assertEquals(3, GameCanvas.getRaceStatus(1, 0, (byte) 8));
            assertEquals(3, GarageRenderer.totalStars());
            assertTrue((GameCanvas.podiumFlags & 8) != 0);
            GarageRenderer.recordFinish(2, 1, 1, (byte) 0);   // second place: 2 stars
            assertEquals(2, GameCanvas.getRaceStatus(2, 1, (byte) 8));
            GarageRenderer.recordFinish(2, 1, 2, (byte) 0);   // a worse finish keeps them
            assertEquals(2, GameCanvas.getRaceStatus(2, 1, (byte) 8));
            GarageRenderer.recordFinish(2, 1, 0, (byte) 0);   // a better one raises them
            assertEquals(3, GameCanvas.getRaceStatus(2, 1, (byte) 8));
            GarageRenderer.recordFinish(2, 2, 3, (byte) 0);   // off the podium: nothing
            assertEquals(0, GameCanvas.getRaceStatus(2, 2, (byte) 8));
            assertEquals(6, GarageRenderer.totalStars());
            assertEquals(8 | 4 | 2, GameCanvas.podiumFlags);
        });
    }
}
