import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mbizglobal.Billing;

/** Rules: unlocks by stars, the dealer's prices, and the trial's career lock. */
public class UnlockRulesTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Play.start();                           // the billing stand-in answers trial
        Play.toMainMenu();
    }

    /** Gives n stars, three per race from the first race on, by its place. */
    private static void stars(int n) {
        // A status of 1 counts no stars, so the fill leaves only the races set below.
        for (byte[] row : GameCanvas.raceStatus) {
            Arrays.fill(row, (byte) 1);
        }
        // Three stars go to each race in turn, five races to a row: n = 5 writes 13 at [0][0] and
        // 12 at [0][1], 3 + 2 = 5.
        for (int i = 0; i * 3 < n; i++) {
            GameCanvas.raceStatus[i / 5][i % 5] = (byte) (10 + Math.min(n - i * 3, 3));
        }
        assertEquals(n, GarageRenderer.totalStars());
    }

    @Test
    public void carsUnlockOneAtATimeAndPartsAllAtOnceByStars() throws Exception {
        Serial.run(() -> {
            Serial.call("resetSaveData");      // a new game's cars and parts
            byte[] cars = GameCanvas.itemStatus;
            stars(4);
            GarageRenderer.checkCarUnlocks();
            assertEquals("[2, 0, 0, 0, 0, 0, 2]", Arrays.toString(cars));
            stars(5);                           // car 1 needs 5
            GarageRenderer.checkCarUnlocks();
            assertEquals("[2, 1, 0, 0, 0, 0, 2]", Arrays.toString(cars));
            stars(20);                          // cars 2 and 3 need 15 and 20, car 4 25
            GarageRenderer.checkCarUnlocks();
            assertEquals("[2, 1, 1, 0, 0, 0, 2]", Arrays.toString(cars));
            // Each call unlocks at most one car, so with 20 stars two more calls reach car 3, and
            // car 4, at 25, stays locked.
            GarageRenderer.checkCarUnlocks();
            GarageRenderer.checkCarUnlocks();
            assertEquals("[2, 1, 1, 1, 0, 0, 2]", Arrays.toString(cars));

            byte[][] parts = GameCanvas.partStatus;
            parts[0][1] = 0;                    // categories 0 and 1 and part 0 are never checked
            parts[2][0] = 0;
            parts[5][1] = 2;                    // a part owned stays owned
            stars(5);
            GarageRenderer.checkPartUnlocks();
            // Categories 0 and 1 and part 0 keep what was set by hand, and parts[5][1] stays owned
            // (2).
            assertEquals("[[2, 0, 2, 2], [2, 2, 2, 2], [0, 1, 0, 0], [2, 1, 0, 0], [2, 1, 1, 0], [2, 2, 1, 0], "
                    + "[2, 1, 0, 0], [2, 1, 0, 0], [2, 1, 0, 0]]", Arrays.deepToString(parts));
        });
    }

    @Test
    public void theDealerSellsACarOnlyForItsPrice() throws Exception {
        final int price = GameCanvas.carTypes[1][7];
        Serial.run(() -> {
            GameCanvas.itemStatus[1] = 1;       // unlocked, not bought
            GameCanvas.raceSetup[0] = 1;        // the dealer opens on car 1
            GameCanvas.money = price - 1;
            // The three links lead from the main menu to the dealer's page, state 35, with car 1
            // on show.
            GameCanvas.followLink(2);
            GameCanvas.followLink(0);
            GameCanvas.followLink(1);
        });
        Play.waitState(35);
        // One unit short, FIRE opens a confirm box and a second FIRE shuts it, with the status and
        // the money unchanged.
        Play.key(Play.FIRE);                    // buy: "not enough money"
        assertTrue(GameCanvas.confirmOpen);
        Play.key(Play.FIRE);
        assertFalse(GameCanvas.confirmOpen);
        assertEquals(1, GameCanvas.itemStatus[1]);
        assertEquals(price - 1, GameCanvas.money);
        GameCanvas.money = price;
        int spent = GameCanvas.moneySpent;
        Play.key(Play.FIRE);                    // buy: "buy this car?" on no
        // The purchase prompt opens on "no", so UP moves to "yes" before FIRE.
        Play.key(Play.UP);                      // yes
        Play.key(Play.FIRE);
        assertEquals(2, GameCanvas.itemStatus[1]);
        assertEquals(0, GameCanvas.money);
        assertEquals(spent + price, GameCanvas.moneySpent);
        Serial.run(() -> {
            // Three steps back return to the main menu for the next test.
            GameCanvas.goBack();
            GameCanvas.goBack();
            GameCanvas.goBack();
        });
        Play.waitState(16);
    }

    @Test
    public void theTrialKeepsTheCareerShut() throws Exception {
        GameCanvas.menuSelection[0] = 2;        // career
        // In trial mode the career entry does nothing, so the state is still 16 right after the
        // key.
        Play.key(Play.FIRE);
        Play.assertState(16);
        Billing.setPaid(true);
        Play.key(Play.FIRE);
        Play.waitState(29);
        // Trial mode is restored before going back to the main menu from the name entry (state
        // 29).
        Billing.setPaid(false);
        Serial.run(() -> GameCanvas.goBack());
        Play.waitState(16);
    }
}
