import com.mbizglobal.MoMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas 
extends Canvas
implements Runnable
{
	static final int[] menuDefault = { 63, 65, 64, 67, 68, 69 };

	static final int[] menuExtended = { 63, 65, 64, 67, 68, 69, 284, 285, 286 };

	static final int[] menuExtendedIgp = { 63, 65, 64, 71, 67, 68, 69, 284, 285, 286 };

	static final int[] menuDefaultIgp = { 63, 65, 64, 71, 67, 68, 69 };

	private static int[] lookupTable;
	private static int[][] commandTable;
	static final int[][] colorsA;
	static final int[][] baseStats;
	static final int[][] colorsC;
	private static int[][] cardTable;
	private static int[] cycleOrder;
	static boolean confirmOpen;
	static int dialogState;
	static Graphics graphics;
	static byte[] keyFlags;
	static int frameCounter;
	static int previousState;
	private static byte menuPage;
	static boolean cheatEnabled;
	static boolean animating;
	static boolean drawOverlay;
	private static Sprite bgSprite;
	static Sprite cursorSprite;
	static Sprite badgeSprite;
	private static boolean bgLoaded;
	static Sprite bannerSprite;
	static Sprite[] buttonSprites;
	private static boolean blinkEnabled;
	private static int cursorY;
	static int[] menuSelection;
	static boolean menuDirty;
	static boolean actionPending;
	static boolean[] slotDirty;
	static int counter;
	private static int currentNode;
	static byte[] cellTypes;
	static int[] counters;
	static boolean altMenu;
	private static boolean menuOpened;
	static int scrollOffset;
	static int extraCounter;
	static int dropTimer;
	static boolean metricUnits;
	static int bestScore;
	static int hiScore;
	static int totalScore;
	static boolean boostFlag;
	static Sprite[] sprites;
	static Sprite[] fonts;
	private static int cheatIndex;
	private static boolean cheatActive;
	private static boolean refreshNeeded;
	static int itemCount;
	static byte[][] itemLevels;
	static int[][] framePalettes;
	static short[][] frameBounds;
	static int slideOffset;
	private static int[] labelIds;
	static int lockedIndex;
	private static int textX;
	private static String playerName;
	public static boolean autoRace;
	private static int[][] bonusTable;
	static byte[][] glyphData;
	static byte[] itemStatus;
	static byte[][] achievementFlags;
	private static int[][] scoreRows;
	private static boolean shopDone;
	private static int pendingFlags;
	static boolean fullVersion2;
	private static boolean canSave;
	private static int[] bestTimes;

	private static void drawItemDetail() {
		// The alternate menu offers only the last colorsC row; the normal one offers every row but
		// the last.
		int countMenuItems = altMenu ? 1 : colorsC.length - 1;
		int key;
		// Selections of 7 and above index the item tables 5 lower, so selection 7 reads row 2.
		if ((key = altMenu ? colorsC.length - 1 : menuSelection[counter]) >= 7) {
			key -= 5;
		}
		if ((drawOverlay) || (slotDirty[counter]) || (refreshNeeded)) {
			if (refreshNeeded)
				refreshNeeded = false;
			if (drawOverlay) {
				menuSelection[counter] = cellTypes[0];
				menuSelection[(counter + 1)] = itemLevels[key][0];
				slideOffset = 0;
				key = altMenu ? colorsC.length - 1 : menuSelection[counter];

				pushScreen();
				GarageRenderer.drawTitleBar(graphics, FixedMath.getText(76), 5, 75, 230, 149, FixedMath.getText(2), null, false, true, false);
				GarageRenderer.drawRatingPanel(graphics, 39, 240, 34, 34, 1077913, 10145002, 10145002, 12380668);
				popScreen();
			}
			if (itemStatus[key] != 0) {
				menuSelection[(counter + 1)] = itemLevels[key][0];
			}
			slotDirty[counter] = false;
		}
		drawBackBuffer();
		if (!altMenu) {
			GarageRenderer.drawScreenBorder(graphics, 25, 220, 56, false);
		}
		fonts[0].setPalette(0);
		int inc = !altMenu ? 128 : 116;
		for (int i = 0; i < 4; i++) {
			int label;
			if (i != 2)
				label = labelIds[i];
			else if (metricUnits)
				label = labelIds[i];
			else
				label = labelIds[i] + 1;

			drawTextLine(new StringBuffer().append(FixedMath.getText(label)).append(":").toString(), 0, 40, inc, 20, false);

			inc += 14;
		}
		if (itemStatus[key] != 0) {
			GarageRenderer.drawDialogIcons(null, FixedMath.getText(1));
		}
		if (!altMenu) {
			fonts[1].setPalette(0);

			drawText(wrapText(FixedMath.getDescription(colorsC[key][3]), 1, 230), 1, 120, 81, 17);
		}
		short[] stats = frameBounds[key];
		fonts[0].setPalette(0);
		// Item status 0 draws the lock notice with the unlock cost, 1 offers a purchase at
		// colorsC[key][7], and 2 lets the player pick among framePalettes[key].
		if (itemStatus[key] == 0) {
			sprites[24].setPalette(0);
			sprites[24].paintFrame(graphics, 0, 30, 204, 0);

			fonts[0].setPalette(0);
			int price = colorsC[key][1];
			drawText(new StringBuffer().append("x").append(price).append(" ").append(FixedMath.getText(10)).toString(), 0, 40, 204, 36);
		}
		inc = !altMenu ? 128 : 116;
		for (int i = 0; i < 4; i++) {
			short stat = stats[i];
			if (i == 0) {
				int unit = metricUnits ? 20 : 21;
				int speed;
				if (!metricUnits)
					speed = stat * 153 / 250;
				else
					speed = stat;

				drawTextLine(new StringBuffer().append(speed).append(" ").append(FixedMath.getText(unit)).toString(), 0, 231, inc, 24, false);
			}
			else if (i == 2) {
				// The stat is kept in tenths, so 57 prints as "5.7"; it assumes a non-negative
				// value.
				String str = new StringBuffer().append(stat / 10).append(".").append(stat % 10).toString();
				drawTextLine(new StringBuffer().append(str).append(" ").append(FixedMath.getText(i + 1 + 20)).toString(), 0, 231, inc, 24, false);
			}
			else if (i != 1) {
				drawTextLine(new StringBuffer().append(stat).append(" ").append(FixedMath.getText(i + 1 + 20)).toString(), 0, 231, inc, 24, false);
			}
			else {
				drawTextLine(GarageRenderer.getEngineName(stat), 0, 231, inc, 24, false);
			}
			inc += 14;
		}
		inc = 65 + slideOffset;

		int spriteIndex = altMenu ? 6 : colorsC[key][0];

		spriteIndex += 7;
		int palette = framePalettes[key].length;
		if (itemStatus[key] != 0) {
			palette = menuSelection[(counter + 1)];
			sprites[28].paintFrame(graphics, colorsC[key][4], 120, 56, 0);
		} else {
			sprites[21].paintFrame(graphics, 4, 120, 56, 0);
		}
		sprites[spriteIndex].setPalette(palette);
		int frame = spriteIndex != 12 ? altMenu ? 10 : 10 : 14;
		if (altMenu) {
			sprites[spriteIndex].paintFrame(graphics, frame, inc, 279, 0);
		}
		else {
			sprites[spriteIndex].paintFrame(graphics, frame, inc, 275, 0);
		}
		if ((!altMenu) && (colorsC[key][5] > 0)) {
			int offsetY = sprites[spriteIndex].getFrameOffsetY(10, 0);
			int offsetX = sprites[spriteIndex].getFrameOffsetX(10, 0);
			sprites[6].setPalette(itemLevels[key][1]);
			if (itemStatus[key] != 0)
				sprites[6].paintFrame(graphics, colorsC[key][5], inc + offsetX, offsetY + 275, 0);
		}
		// The preview slides 20 px per frame toward 0 and clamps there; from 116 it takes six
		// frames. Palette input is read only once the slide has stopped.
		if (slideOffset < 0) {
			slideOffset += 20;
			if (slideOffset > 0)
				slideOffset = 0;
		}
		else if (slideOffset > 0) {
			slideOffset -= 20;
			if (slideOffset < 0) {
				slideOffset = 0;
			}
		}
		if (slideOffset == 0) {
			// Over a 20-frame cycle the purchase marker shows for frames 0 to 4 and the selected
			// swatch outline for frames 0 to 9.
			int blink = frameCounter % 20;
			fonts[0].setPalette(1);
			if (itemStatus[key] == 0) {
				GarageRenderer.drawLockedNotice(graphics, 18, 65, 255, 0);
			}
			else if (itemStatus[key] == 1) {
				fonts[0].setPalette(1);
				if ((blink < 5) && (!confirmOpen)) {
					drawSprite(242, 0, 120, 190, 17);
				}
				drawText(GarageRenderer.formatNumber(colorsC[key][7]), 0, 120, 179, 17);
			}
			else {
				drawText(FixedMath.getText(270), 0, 120, 190, 17);
				itemCount = framePalettes[key].length;
				// Centres the swatch column on y 149; rows are 27 px apart and a swatch is 24 px
				// high, so 3 palettes give 27*2+24 = 78, half 39, and the first swatch sits at y
				// 110.
				int y = 149 - (27 * (framePalettes[key].length - 1) + 24 >> 1);
				for (int lignes = 0; lignes < framePalettes[key].length; lignes++) {
					graphics.setColor(blendColor(16777215, framePalettes[key][lignes], 50));
					graphics.fillRect(8, y, 24, 24);
					if ((lignes == menuSelection[(counter + 1)]) && (blink < 10)) {
						graphics.setColor(11524080);
						graphics.drawRect(8 - 1, y - 1, 26 - 1, 26 - 1);
					}
					else {
						graphics.setColor(7829367);
						graphics.drawRect(8 - 1, y - 1, 25 + 1 - 1, 25 + 1 - 1);
					}
					y += 27;
				}
			}
		}
		if (confirmOpen) {
			int price = colorsC[key][7];
			String message = FixedMath.getText(7);
			int dialogType = 0;
			if (bestScore < price) {
				message = wrapText(FixedMath.getText(13), 0, 204);
				dialogType = 1;
			}
			// Dialog top for the two layouts: type 0 gives 126 - (181 >> 1) = 36 and type 1 gives
			// 126 - (136 >> 1) = 58.
			int y = 126 - (91 + (dialogType == 0 ? 90 : 45) >> 1);
			int finalval = GarageRenderer.drawChoiceDialog(message, dialogType, y, 204, 70);
			if (finalval == 1)
				try {
					// Status and balances change before saving; if saveGame throws, the exception
					// is swallowed and refreshNeeded stays unset.
					itemStatus[key] = 2;
					bestScore -= price;
					hiScore += price;
					saveGame();
					refreshNeeded = true;
				} catch (Exception localException6) {
				}
			pushScreen();
			GarageRenderer.drawMoneyInfo(graphics);
			popScreen();
		}
		else {
			if (itemStatus[key] == 0) {
				menuDirty = false;
			}
			else {
				menuDirty = true;
			}
			if ((updateNavigation(counter, countMenuItems, 13, 14, true)) && (itemStatus[key] != 0)) {
				if (itemStatus[key] == 1) {
					confirmOpen = true;
					dialogState = 2; 
				}
				else {
					if (!altMenu) {
						// cellTypes[0] is written only from the normal menu; the alternate one
						// saves just the item's palette and goes to state 47.
						cellTypes[0] = ((byte)menuSelection[counter]);
					}
					itemLevels[key][0] = ((byte)menuSelection[(counter + 1)]);
					saveGame();
					if (altMenu) {
						setState(47);
					}
					else
						followLink(0);
				}
				
			}
			else if ((slideOffset == 0) && (itemStatus[key] == 2) && (updateNavigation(counter + 1, framePalettes[key].length, 11, 12, true))) {
				itemLevels[key][0] = ((byte)menuSelection[(counter + 1)]);
				saveGame();
			}
			if (slotDirty[counter]) {
				// A new item slides in from the right in the normal menu and appears in place in
				// the alternate one; its saved palette becomes the current choice.
				if (!altMenu)
					slideOffset = 116;
				else
					slideOffset = 0;
				menuSelection[(counter + 1)] = itemLevels[key][0];
			}
			if ((slotDirty[counter]) || (slotDirty[(counter + 1)])) {
				refreshMenu(key);

				if (slotDirty[(counter + 1)]) {
					int selected = menuSelection[(counter + 1)];
					Sprite carSprite;
					// build the frames for the chosen color only when they are not cached yet
					if (((carSprite = sprites[baseStats[key][1]]).paletteFrames == null) || (carSprite.paletteFrames[selected] == null) || (carSprite.paletteFrames[selected][0] == null)) {
						int carFrame = baseStats[key][1] != 12 ? altMenu ? 10 : 10 : 14;
						carSprite.buildPaletteFrames(carFrame, selected);
					}
				}
			}
			slotDirty[(counter + 1)] = false;
			if (keyFlags[18] < 0) {
				refreshMenu(key);
				goBack();
			}
		}
	}

	private static void drawUnlockScreen()
	{
		int car = 0;
		// Selections above 5 map 5 lower, so selection 6 reads carIndexMap[1].
		if (menuSelection[counter] > 5) { car = GarageRenderer.carIndexMap[(menuSelection[counter] - 5)];}
		else car = GarageRenderer.carIndexMap[menuSelection[counter] ];

		if ((!drawOverlay) && (!slotDirty[counter])) {
			if ((dropTimer != 3) && (!animating)) {
			}
			else {
				GarageRenderer.drawCarSelect(graphics, dropTimer);
				if ((checkTile(car, 0, (byte)0) == 1)) {
					sprites[24].setPalette(0);
					sprites[24].paintFrame(graphics, 0, 30, 190, 0);

					fonts[0].setPalette(0);
					int count = bonusTable[car][1];
					drawText(new StringBuffer().append("x").append(count).append(" ").append(FixedMath.getText(269)).toString(), 0, 40, 190, 36);
				}
			}
		}
		else {
			if (drawOverlay) {
				// Starting at -1 makes the per-frame increment below bring the timer to 0 on this
				// frame.
				dropTimer = -1;
				if (previousState == 34) {
					int car2;
					// If cellTypes[1] is not in carIndexMap the search ends at carIndexMap.length
					// and that becomes the selection.
					for (car2 = 0; (car2 < GarageRenderer.carIndexMap.length) && (cellTypes[1] != GarageRenderer.carIndexMap[car2]); car2++);
					menuSelection[counter] = car2;
				} else {
					int sel = getCurrentCarSelection();
					int car2;
					// Only the upper 16 bits of the current selection are compared with
					// carIndexMap.
					for (car2 = 0; (car2 < GarageRenderer.carIndexMap.length) && ((sel >> 16) != GarageRenderer.carIndexMap[car2]); car2++);
					menuSelection[counter] = car2;
					// lockedIndex of -1 means none; any other value overrides the found car.
					if ((lockedIndex != -1) && (lockedIndex != car2)) {
						menuSelection[counter] = lockedIndex;
					}
				}
				pushScreen();
				GarageRenderer.drawTitleBar(graphics, FixedMath.getText(75), 5, 71, 230, 124, FixedMath.getText(2), null, true, true, true);
				GarageRenderer.drawRatingPanel(graphics, 34, 240, 34, 230, 1077913, 10145002, 10145002, 12380668);
				GarageRenderer.drawCarModel(graphics, 5, 68, -1, -1, -1, -1, -1, 760);
				popScreen();
			}
			GarageRenderer.drawCarSelect(graphics, dropTimer);
			slotDirty[counter] = false;
		}
		dropTimer += 1;

		GarageRenderer.drawScreenBorder(graphics, 22, 223, 51, false);
		if (checkTile(car, 0, (byte)0) != 1) {
			GarageRenderer.drawDialogIcons(null, FixedMath.getText(1));
		}
		if (checkTile(car, 0, (byte)0) != 0) {
			menuDirty = false;
		} else {
			menuDirty = true;
		}
		if ((updateNavigation(counter, colorsA.length, 13, 14, true)) && (checkTile(car, 0, (byte)0) == 0)) {
			cellTypes[1] = ((byte) car);
			followLink(0);
		}
		// Any direction key changes the shown car, so the next slot is flagged, the timer restarts
		// and memory is collected.
		if ((keyFlags[13] < 0) || (keyFlags[5] < 0) || (keyFlags[14] < 0) || (keyFlags[7] < 0)) {
			slotDirty[(counter + 1)] = true;

			dropTimer = -1;
			System.gc();
		}
		if (keyFlags[18] < 0) {
			goBack();
			dropTimer = -1;
		}
	}

	private static void runMainMenu()
	{
		playerName = "JOHN";
		// Each matching key advances the sequence; any key flagged negative in 1 to 19 resets it,
		// while key 0 is never checked.
		if (keyFlags[cycleOrder[cheatIndex]] >= 0)
		{
			// any other key breaks the cheat sequence
			boolean otherKeyPressed = false;
			for (int key = 1; key < 20; key++) {
				if (keyFlags[key] < 0) {
					otherKeyPressed = true; break;
				}
			}
			if (otherKeyPressed) cheatIndex = 0;
		}
		else
		{
			cheatIndex += 1;
		}

		// Completing the whole sequence toggles cheat mode and starts over, so repeating it turns
		// the mode off again.
		if (cheatIndex == cycleOrder.length)
		{
			cheatIndex = 0;
			cheatActive = (!cheatActive);
		}

		if (cheatActive)
		{
			if (keyFlags[4] < 0)
			{
				bestScore = 99999999;
				cheatEnabled = true;
				// Index 0 of itemStatus and of each achievement group is left unchanged.
				for (int item = 1; item < itemStatus.length; item++) {
					if (itemStatus[item] == 0) {
						itemStatus[item] = 1;
					}
				}
				for (int row = 0; row < glyphData.length; row++) {
					for (int col = 0; col < glyphData[row].length; col++) {
						if (checkTile(row, col, (byte)0) == 1) {
							setTile(row, col, (byte)1, (byte)0, false);
						}
					}
				}
				for (int group = 0; group < achievementFlags.length; group++) {
					for (int flag = 1; flag < achievementFlags[group].length; flag++) {
						if (achievementFlags[group][flag] == 0) {
							achievementFlags[group][flag] = 1;
						}
					}
				}
			}
			if (keyFlags[5] < 0)
			{
				bestScore = 99999999;
				cheatEnabled = true;
				for (int item = 1; item < itemStatus.length; item++) {
					if (itemStatus[item] == 0) {
						itemStatus[item] = 1;
					}
				}
				for (int row = 0; row < glyphData.length; row++) {
					for (int col = 0; col < glyphData[row].length; col++) {
						if (checkTile(row, col, (byte)0) == 1) {
							setTile(row, col, (byte)1, (byte)0, false);
						}
						// Layer 11 is set on every tile except row 5, column 4.
						if ((checkTile(row, col, (byte)11) == 0) && ((row != 5) || (col != 4)))
						{
							setTile(row, col, (byte)11, (byte)11, true);
						}
					}
				}
				for (int group = 0; group < achievementFlags.length; group++) {
					for (int flag = 1; flag < achievementFlags[group].length; flag++) {
						if (achievementFlags[group][flag] == 0) {
							achievementFlags[group][flag] = 1;
						}
					}
				}
			}
		}

		// The IGP check runs only until autoRace becomes true, so it is not repeated once
		// available.
		if (((MoMIDlet) GloftASP6.instance).IGPSupport() && !isTrialMode() && hasSmsCenter() && !autoRace) {
			MenuPainter.initialize(GloftASP6.instance, GloftASP6.gameCanvas, 240, 320);
			autoRace = MenuPainter.isAvailable();
		}
		// The IGP variants add entry 71 and the trial variants add 284 to 286.
		int[] M;
		if (autoRace)
		{
			if (isTrialMode()) M = menuExtendedIgp;
			else M = menuDefaultIgp;
		}
		else if (isTrialMode()) M = menuExtended;
		else M = menuDefault;

		setClipRect(0, 0, 240, 320);
		if (drawOverlay)
		{
			menuOpened = false;
			altMenu = false;
			boostFlag = false;
			scrollOffset = 0;
			// At most four entries are visible at once.
			extraCounter = M.length > 4 ? 4 : M.length;

			if (autoRace) {
				if (isTrialMode())
					enterNode(26);
				else
					enterNode(22);
			}
			else if (isTrialMode())
				enterNode(27);
			else {
				enterNode(0);
			}
			menuPage = 0;
			pushScreen();
			GarageRenderer.drawScreenFrame(graphics, null);
			if (!bgLoaded) {
				bgSprite = null;

				bgLoaded = true;
			}
			GarageRenderer.drawMoneyInfo(graphics);
			GarageRenderer.checkUnlockAchievements();
			sprites[27].paintFrame(graphics, 8, 120, 80, 0);
			sprites[27].paintFrame(graphics, 4, 120, 215, 0);
			slotDirty[counter] = false;

			GarageRenderer.drawDialogIcons(FixedMath.getText(2), null);
			popScreen();
			
		}
		drawBackBuffer();
		int itemSpacing = 31;
		// The first visible row starts so the list is centred in its area; with 4 rows (345 -
		// 31*5) >> 1 = 95, minus 25 plus 31 gives 101, then 132, 163 and 194.
		int start = (-25 + (345 - itemSpacing * (extraCounter + 1) >> 1)) + itemSpacing;

		cursorY = -1;

		for (int i = scrollOffset; i < scrollOffset + extraCounter; i++) {
			int y = start + (i - scrollOffset) * itemSpacing;
			// The index wraps, so scrolling past the end shows the first entries again.
			int itemIdx = i % M.length;
			if (itemIdx == menuSelection[0]) {
				GarageRenderer.drawLabelBar(graphics, 120, y, true);
				if ((M[itemIdx] != 71) && (M[itemIdx] != 73)) {
					fonts[1].setPalette(1);
				} else {
					fonts[1].currentPalette = 2;
					if (M[itemIdx] == 71)
						cursorY = y;
				}
			}
			else {
				if ((M[itemIdx] != 71) && (M[itemIdx] != 73)) {
					fonts[1].currentPalette = 0;
				} else {
					fonts[1].currentPalette = 2;
					if (M[itemIdx] == 71)
						cursorY = y;
				}
				GarageRenderer.drawLabelBar(graphics, 120, y, false);
			}
			String s = FixedMath.getText(M[itemIdx]);
			fonts[1].measureString(s, 0, s.length());
			// labels wider than the bar scroll inside a clip
			if (Sprite.stringWidth > 180) {
				// Wide labels scroll left 2 px per frame from x 204 and restart after passing x
				// 36.
				if (textX < 36) {
					textX = 204;
				} else {
					textX -= 2;
				}
				graphics.setClip(36, y - 15 - 2, 168, 35);
				drawTextById(M[itemIdx], 1, textX, y, 3, false);
				graphics.setClip(0, 0, 240, 320);
			} else {
				drawTextById(M[itemIdx], 1, 120, y, 3, false);
			}
			if ((isTrialMode()) && (isSelectKey(M[itemIdx])))
				drawLockIcon(graphics, 240 - 5, y, 10);
		}
		if (cheatActive) {
			fonts[1].setPalette(2);
			drawText("CHEAT MODE", 1, 60, 10, 18);
		}
		if ((cursorY != -1) && (autoRace) && (blinkEnabled)) {
			if (frameCounter % 10 < 5) {
				sprites[21].paintFrame(graphics, 6, 240 - 16, cursorY, 0);
			} else {
				graphics.setClip(0, 0, 240, 320);
			}
		}
		if (MenuInput.isKeyPressed(2)) {
			sprites[27].paintFrame(graphics, 9, 120, 80, 0);
		}
		if (MenuInput.isKeyPressed(8)) {
			sprites[27].paintFrame(graphics, 5, 120, 215, 0);
		}
		if (MenuInput.isKeyPressed(4)) {
			sprites[27].paintFrame(graphics, 29, 30, 70, 0);
		}
		if (MenuInput.isKeyPressed(6)) {
			sprites[27].paintFrame(graphics, 31, 30, 98, 0);
		}
		if (keyFlags[18] < 0) {
			followLink(M.length);
			return;
		}
		if (updateNavigation(0, M.length, 11, 12, true)) {
			// In trial mode an entry whose target node starts with command 29 does nothing.
			if (isTrialMode() && commandTable[commandTable[currentNode][menuSelection[0] + 3]][0] == 29) {
				return;
			}
			followLink(menuSelection[0]);
		}
		if ((keyFlags[11] < 0) || (keyFlags[3] < 0) || (keyFlags[12] < 0) || (keyFlags[9] < 0)) {
			// The scroll follows the selection, so the chosen entry is drawn in the top row.
			scrollOffset = menuSelection[0];
		}
		else if ((keyFlags[13] < 0) || (keyFlags[5] < 0)) {
			// Links at M.length and M.length + 1 lie past the list entries and are reached only by
			// these keys.
			menuSelection[0] = M.length;
			followLink(menuSelection[0]);
		}
		else if ((keyFlags[14] < 0) || (keyFlags[7] < 0)) {
			menuSelection[0] = (M.length + 1);
			followLink(menuSelection[0]);
		}
	}

	public static String formatTime(long time, int style)
	{
		// Example: 125430 ms gives 2 minutes, 5 seconds and 43 hundredths, shown as "02:05.43";
		// minutes are not capped, so 100 or more print three digits.
		int minutes = (int)(time / 60000L);
		int seconds = (int)((time %= 60000L) / 1000L);
		int hundredths = (int)(time % 1000L) / 10;

		String minutesText = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).toString();

		String secondsText = new StringBuffer().append(minutesText).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();

		String result = new StringBuffer().append(secondsText).append(".").append(hundredths < 10 ? "0" : "").append(hundredths).toString();

		return result;
	}

	private static void drawHighScores() {
		if (drawOverlay) {
			// All bits set: bits 0 to 4 mark a row label still to draw, bits 16 to 20 a row
			// number.
			pendingFlags = -1;
			shopDone = false;

			scoreRows[0][0] = 0;
			for (int car = 1; car < 5; car++) {
				scoreRows[car][0] = 0;
				// Rows 1 to 4 count toward their counters; row 0 keeps whatever target it already
				// holds.
				scoreRows[car][1] = counters[cardTable[car][2]];
			}
			pushScreen();
			GarageRenderer.drawTitleBar(graphics, FixedMath.getText(82), 2, 55, 236, 143, null, null, true, false, false);
			popScreen();
		}

		drawBackBuffer();
		fonts[0].setPalette(0);
		fonts[1].setPalette(0);

		int row = 0;
		for (int car = 0; car < 5; car++) {
			if ((pendingFlags & 1 << car) != 0) {
				pushScreen();
				drawTextById(cardTable[car][0], 0, 27, 70 + row * 17, 36, false);
				popScreen();
				pendingFlags &= ~(1 << car);
			}
			if ((pendingFlags & 1 << car + 16) != 0) {
				drawText(GarageRenderer.formatNumber(scoreRows[car][0]), 0, 219, 70 + row * 17, 40);
			}
			// rows count up one after another
			if (!addClamped(scoreRows[car], scoreRows[car][1] / 20)) {
				break;
			}
			pushScreen();
			if (row == 4) {
				fonts[0].setPalette(2);
			}
			else {
				fonts[0].setPalette(0);
			}
			drawNumber(scoreRows[car][0], 262, 0, 0, 219, 70 + row * 17, 40);
			popScreen();
			pendingFlags &= ~(1 << car + 16);
			row++;
			if (car == 4)
				shopDone = true;
		}

		if (shopDone) {
			fonts[1].setPalette(0);
			drawText(FixedMath.getText(137), 1, 20, 173, 20);
			drawNumber(totalScore, 262, 0, 1, 219, 173, 24);
		}

		// canSave is cleared first, so the table is updated and saved once per results screen.
		if ((fullVersion2) && (canSave) && (shopDone)) {
			canSave = false;
			int time = totalScore;
			// bestTimes is kept in descending order: a larger total shifts the lower entries down
			// and the last drops off. [900, 500, 300] with 600 becomes [900, 600, 500]; a tie is
			// not inserted.
			for (int i = 0; i < bestTimes.length; i++) {
				if (bestTimes[i] < time) {
					if (i != bestTimes.length - 1)
						for (int j = bestTimes.length - 1; j > i; j--) {
							bestTimes[j] = bestTimes[(j - 1)];
						}
					bestTimes[i] = time;
					break;
				}
			}
			try
			{
				saveGame();
			}
			catch (Exception localException2)
			{
			}
		}

		// Pressed before the count finishes, these keys end it at once; a second press leaves the
		// screen.
		if ((keyFlags[15] < 0) || (keyFlags[19] < 0) || (keyFlags[6] < 0)) {
			if (shopDone) {
				if (altMenu)
					setState(22); 
				else {
					saveGame();
					setState(44);
				}
			}
			else {
				for (int channel2 = 0; channel2 < 5; channel2++) {
					addClamped(scoreRows[channel2], 0);
				}
				shopDone = true; 
			}
		}
		if (shopDone) {
			finishResults();
		}
	}
}
