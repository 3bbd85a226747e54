/*
 * Draws the garage, map and menu screens on top of GameCanvas and handles the input for several of
 * them. Low-level fills (fillGradient, fillFadeRect, fillFadeBar, fillBand) are combined with
 * frames from the shared sprites array into boxes, bars and panels, and higher routines such as
 * drawScreen, drawMap and drawTrackList build full screens from them. Race progress is read
 * through getRaceStatus and raceStatus, updateScore and recordFinish write it, and totalStars sums
 * field 8 to drive the car and part unlock checks. updateGarage and updatePartSelection run once
 * per frame: they draw fixed content between pushScreen and popScreen when the state is first
 * entered, then start each later frame from drawBackBuffer. Static fields such as
 * selectedCategory, carouselOffset, purchased and currentStats carry choices and stats between
 * these two screens.
 */
import javax.microedition.lcdui.Graphics;

public final class GarageRenderer extends GameCanvas {

	/**
	 * Entries come in pairs. An even index holds a one-byte shape id at [i][0][0], and the next
	 * odd index holds that shape's outline as x, y, z triples. drawOutline scans the array in
	 * steps of two.
	 */
	private static byte[][][] vertexTable;
	/**
	 * Maps a menu selection to the location index used for slotPositions, locationSprites and
	 * trackInfo.
	 */
	static int[] locationIndexMap = { 0, 3, 5, 1, 2, 4 };
	/**
	 * Two ints per location: a map triangle index, then a vertex number from 0 to 2 inside that
	 * triangle. The marker is read from mapValue columns 1 + 2v and 2 + 2v. For example, location
	 * 3 reads entries 6 and 7 (521, 2), which gives triangle 521, columns 5 and 6.
	 */
	private static int[] slotPositions;
	/**
	 * Scratch string rebuilt from scratch on every formatNumber call; formatNumber returns this
	 * same reference.
	 */
	private static String numberBuffer = "";
	/**
	 * drawMap rewrites this on every call with firstIndex above -1. It is true when field 0 of the
	 * selected location's race status is 1.
	 */
	public static boolean selectedLocationLocked;
	/**
	 * Per location: a value shown with text 130, a value shown with " M", and a plain number.
	 */
	private static int[][] locationStats;
	/**
	 * drawTrackList rewrites this on every full draw. It is true when the focused track shows text
	 * 133, which happens when its status field 0 is 1.
	 */
	public static boolean selectedRaceLocked;
	/**
	 * Pixel slide of the category carousel. A left or right key sets it to -50 or 50, and each
	 * frame moves it 13 toward zero, for example 50, 37, 24, 11, 0.
	 */
	private static int carouselOffset;
	/**
	 * Category confirmed in updateGarage. updatePartSelection uses it as the index into
	 * partStatus, itemLevels and previewParts, and updateGarage puts the cursor back on it unless
	 * the previous state was 30.
	 */
	private static int selectedCategory = 0;
	/**
	 * Set after a successful purchase so that updatePartSelection redraws the stat labels on its
	 * next refresh.
	 */
	private static boolean purchased = false;
	/**
	 * Stats of the installed parts; previewStats holds those of the previewed ones.
	 */
	private static int[] currentStats = new int[CWC_MAX_ATTRIBUTES];
	/**
	 * Set once the first-start sound prompt has been answered.
	 */
	static boolean soundPromptAnswered;
	/**
	 * Loading screen: the title, the wrapped message, and whether header, message and labels stay
	 * hidden (until the first-start sound prompt is answered).
	 */
	static String titleText = "";
	/**
	 * updateLanguageMenu sets this to text 8 wrapped to 218 pixels before entering state 14.
	 * drawBackground draws the framed message box only while it is non-null.
	 */
	static String messageLines;
	/**
	 * Starts true. updateSettingsPrompt clears it in the same step that sets soundPromptAnswered.
	 */
	static boolean overlayHidden = true;

	GarageRenderer()
	{
	}

	/**
	 * Draws shape shapeId as a spinning outline in two passes. Pass 0 is a shadow with z flattened
	 * to 0 and moved down one pixel, and pass 1 draws the full-z outline in color. Each point is
	 * halved, rotated about Z by a time-based angle, tilted about X by a fixed angle, and then
	 * offset to the centre (214, 97).
	 */
	public static void drawOutline(int shapeId, int color, int shadowColor, int unusedA, int unusedB, int unusedC, int unusedD)
	{
		byte[][] points = null;
		// Any exception during the lookup, such as an entry shorter than expected, makes the call
		// return without drawing. An id with no match leaves points null and also returns.
		try
		{
			for(int i = 0; i < vertexTable.length; i += 2)
				if(vertexTable[i][0][0] == shapeId)
				{
					points = vertexTable[i + 1];
					break;
				}

		}
		catch(Exception e)
		{
			return;
		}
		if(points == null)
			return;
		int angle = FixedMath.toAngle(60);
		// Advances one step per 5 units of elapsedTime, wrapped to 0..4095. The rotate helpers
		// mask angles with 0x7ff, so each 4096-step cycle spins the outline through two full
		// turns.
		int rotation = (int)(elapsedTime / 5L % 4096L);
		// The shadow pass runs first so the colored outline is painted over it.
		for(int pass = 0; pass < 2; pass++)
		{
			int shift;
			if(pass == 0)
			{
				graphics.setColor(shadowColor);
				shift = 1;
			} else
			{
				graphics.setColor(color);
				shift = 0;
			}
			// The first point starts the path. Scaling by 50 / 100 halves each coordinate with
			// truncation toward zero, so 27 becomes 13 and -27 becomes -13. Each rotated component
			// is a separate call that repeats the same arithmetic.
			int rx = rotateAboutZ((points[0][0] * 50) / 100, (points[0][1] * 50) / 100, pass != 0 ? (points[0][2] * 50) / 100 : 0, rotation, 0);
			int ry = rotateAboutZ((points[0][0] * 50) / 100, (points[0][1] * 50) / 100, pass != 0 ? (points[0][2] * 50) / 100 : 0, rotation, 1);
			int rz = rotateAboutZ((points[0][0] * 50) / 100, (points[0][1] * 50) / 100, pass != 0 ? (points[0][2] * 50) / 100 : 0, rotation, 2);
			// Only the X and Y of the tilted point are kept and Z is dropped, so the projection is
			// orthographic.
			int sx = rotateAboutX(rx, ry, rz, angle, 0);
			int sy = rotateAboutX(rx, ry, rz, angle, 1);
			int nextX = 0;
			// The start point gets the same screen offset as every later point. The shadow pass
			// adds one pixel to y through shift.
			int lastX = sx + 214;
			int nextY = 0;
			int lastY = sy + 97 + shift;
			for(int p = 1; p < points.length; p++)
			{
				int px = rotateAboutZ((points[p][0] * 50) / 100, (points[p][1] * 50) / 100, pass != 0 ? (points[p][2] * 50) / 100 : 0, rotation, 0);
				int py = rotateAboutZ((points[p][0] * 50) / 100, (points[p][1] * 50) / 100, pass != 0 ? (points[p][2] * 50) / 100 : 0, rotation, 1);
				int pz = rotateAboutZ((points[p][0] * 50) / 100, (points[p][1] * 50) / 100, pass != 0 ? (points[p][2] * 50) / 100 : 0, rotation, 2);
				int qx = rotateAboutX(px, py, pz, angle, 0);
				int qy = rotateAboutX(px, py, pz, angle, 1);
				nextX = qx + 214;
				nextY = qy + 97 + shift;
				// Each segment is drawn twice, one pixel apart vertically, which gives a
				// 2-pixel-thick line.
				for(int t = 0; t < 2; t++)
					graphics.drawLine(lastX, lastY + t, nextX, nextY + t);

				lastX = nextX;
				lastY = nextY;
			}

		}

	}

	/**
	 * Returns one component of (x, y, z) rotated about the X axis: 0 gives x unchanged, 1 gives
	 * cos*y - sin*z, 2 gives sin*y + cos*z, and any other axis gives 0. The sine is read as
	 * cosTable[0x200 - angle], as in rotateAboutZ.
	 */
	private static int rotateAboutX(int x, int y, int z, int angleIdx, int axis)
	{
		switch(axis)
		{
		case 0:
			return x;

		case 1:
			return FixedMath.mul(FixedMath.cosTable[angleIdx & 0x7ff], y) - FixedMath.mul(FixedMath.cosTable[0x200 - angleIdx & 0x7ff], z);

		case 2:
			return FixedMath.mul(FixedMath.cosTable[0x200 - angleIdx & 0x7ff], y) + FixedMath.mul(FixedMath.cosTable[angleIdx & 0x7ff], z);
		}
		return 0;
	}

	/**
	 * Returns one component of (x, y, z) rotated about the Z axis: 0 gives cos*x - sin*y, 1 gives
	 * sin*x + cos*y, 2 gives z unchanged, and any other axis gives 0.
	 */
	private static int rotateAboutZ(int x, int y, int z, int angleIdx, int axis)
	{
		switch(axis)
		{
		case 0:
			// cosTable at 0x200 minus the angle is the sine of the angle, which makes 0x200 steps
			// a quarter turn. The & 0x7ff mask keeps every index within 0..2047.
			return FixedMath.mul(FixedMath.cosTable[angleIdx & 0x7ff], x) - FixedMath.mul(FixedMath.cosTable[0x200 - angleIdx & 0x7ff], y);

		case 1:
			return FixedMath.mul(FixedMath.cosTable[0x200 - angleIdx & 0x7ff], x) + FixedMath.mul(FixedMath.cosTable[angleIdx & 0x7ff], y);

		case 2:
			return z;
		}
		return 0;
	}

	/**
	 * Fills the map triangles from firstIndex (a negative value counts as 0) up to 741. Source
	 * units of 176 are scaled by width / 176 and height / 176, where -1 selects 335 and 327, and
	 * drawing is clipped to (5, 71, 230 x 123). With firstIndex above -1 it also scrolls to keep
	 * the selected location in view, culls triangles outside the box, and draws a crosshair and an
	 * info box for that location. All six slot markers are drawn after the triangles.
	 */
	public static void drawMap(Graphics g, int ox, int oy, int scaleX, int unusedA, int scaleY, int unusedB, int firstIndex, int unusedC)
	{
		g.setClip(5, 71, 230, 123);
		int width = scaleX == -1 ? 335 : scaleX;
		int height = scaleY == -1 ? 327 : scaleY;
		int first = firstIndex >= 0 ? firstIndex : 0;
		int last = 742;
		// The current menu row is turned into a location index through locationIndexMap.
		int selectedLocation = locationIndexMap[menuSelection[menuDepth]];
		int triangle = slotPositions[selectedLocation * 2];
		int vertex = slotPositions[1 + selectedLocation * 2];
		// Uses the fixed origin (5, 68) rather than ox and oy, so this is where the mark would sit
		// without scrolling. For example, mapValue 88 with width 654 gives 5 + 57552 / 176 = 332.
		int markX = 5 + (mapValue(triangle, 1 + vertex * 2) * width) / 176;
		int markY = 68 + (mapValue(triangle, 2 + vertex * 2) * height) / 176;
		// shift the map so the selected slot stays inside the view
		if(firstIndex > -1)
		{
			// The mark is kept within x 33..177 and y 83..161. Outside that band, ox or oy is set
			// so the mark lands on the nearer edge: in the example, 332 > 177 gives ox = 177 - 327
			// = -150. Inside the band, the caller's ox and oy stay as given.
			if(markX < 33)
				ox = 33 - (mapValue(triangle, 1 + vertex * 2) * width) / 176;
			else if(markX > 177)
				ox = 177 - (mapValue(triangle, 1 + vertex * 2) * width) / 176;
			if(markY < 83)
				oy = 83 - (mapValue(triangle, 2 + vertex * 2) * height) / 176;
			else if(markY > 161)
				oy = 161 - (mapValue(triangle, 2 + vertex * 2) * height) / 176;
		}
		g.setColor(48, 172, 224);
		for(int idx = first; idx < last; idx++)
		{
			int x0 = ox + (mapValue(idx, 1) * width) / 176;
			int y0 = oy + (mapValue(idx, 2) * height) / 176;
			int x1 = ox + (mapValue(idx, 3) * width) / 176;
			int y1 = oy + (mapValue(idx, 4) * height) / 176;
			int x2 = ox + (mapValue(idx, 5) * width) / 176;
			int y2 = oy + (mapValue(idx, 6) * height) / 176;
			// With culling on, a triangle is drawn only if, for each of the four box edges, at
			// least one vertex lies on the inner side. This is a bounding test, so some triangles
			// that pass still lie outside and are cut by the clip.
			if(firstIndex <= -1 || (x0 >= 5 || x1 >= 5 || x2 >= 5) && (y0 >= 71 || y1 >= 71 || y2 >= 71) && (x0 <= 235 || x1 <= 235 || x2 <= 235) && (y0 <= 195 || y1 <= 195 || y2 <= 195))
				g.fillTriangle(x0, y0, x1, y1, x2, y2);
		}

		// The six slots match the six entries of locationIndexMap and locationStats. The crosshair
		// is drawn before the selected slot's marker, so the marker sits on top of it.
		for(int slot = 0; slot < 6; slot++)
		{
			triangle = slotPositions[slot * 2];
			vertex = slotPositions[1 + slot * 2];
			int sx = ox + (mapValue(triangle, 1 + vertex * 2) * width) / 176;
			int sy = oy + (mapValue(triangle, 2 + vertex * 2) * height) / 176;
			if(slot == selectedLocation && firstIndex > -1)
				drawCrosshair(g, sx, sy, 6, 69, 228, 121);
			drawSlotMarker(g, sx, sy, slot);
		}

		if(firstIndex > -1)
		{
			int tempTop = 72;
			int boxY = 160;
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.setColor(1205167);
			g.fillRect(10, 80, 100, 82);
			// Cleared before the check so that moving to an unlocked location doesn't keep an
			// earlier true.
			selectedLocationLocked = false;
			// Field 0 equal to 1 switches to palette 1, adds sprite frame 18 and sets
			// selectedLocationLocked for callers.
			if(getRaceStatus(selectedLocation, 0, (byte) 0) == 1)
			{
				selectedLocationLocked = true;
				locationSprites[selectedLocation].setPalette(1);
				locationSprites[selectedLocation].drawFrame(g, 0, 60, 84, 0);
				sprites[23].drawFrame(g, 18, 60, 106, 0);
			} else
			{
				locationSprites[selectedLocation].setPalette(0);
				locationSprites[selectedLocation].drawFrame(g, 0, 60, 84, 0);
			}
			// The frame comes from trackInfo column 4 and the description text from column 3,
			// wrapped to 100 pixels.
			sprites[22].drawFrame(g, trackInfo[selectedLocation][4], 11, boxY, 0);
			drawLines(wrapText(FixedMath.getText(trackInfo[selectedLocation][3]), 0, 100), 0, 37, 147, Graphics.VCENTER | Graphics.LEFT);
		}
		// Restores the full-screen clip so that callers drawing after the map are not limited to
		// the map area.
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Triangle rows are split into chunks of 100 across ShapeData.mapChunk0 to mapChunk7: index
	 * 521 reads chunk 5, row 21, and index 741 reads chunk 7, row 41. Columns 1 to 6 hold the
	 * three vertex x, y pairs that drawMap reads. An index of 800 or more returns 0.
	 */
	private static int mapValue(int index, int column)
	{
		int chunk = index / 100;
		switch(chunk)
		{
		case 0:
			return ShapeData.mapChunk0[index % 100][column];

		case 1:
			return ShapeData.mapChunk1[index % 100][column];

		case 2:
			return ShapeData.mapChunk2[index % 100][column];

		case 3:
			return ShapeData.mapChunk3[index % 100][column];

		case 4:
			return ShapeData.mapChunk4[index % 100][column];

		case 5:
			return ShapeData.mapChunk5[index % 100][column];

		case 6:
			return ShapeData.mapChunk6[index % 100][column];

		case 7:
			return ShapeData.mapChunk7[index % 100][column];
		}
		return 0;
	}

	/**
	 * Draws a 3 x 3 filled square inside a 7 x 7 outline at (ox, oy), colored by the slot's race
	 * progress. The loop runs exactly once, with current equal to slot.
	 */
	private static void drawSlotMarker(Graphics g, int ox, int oy, int slot)
	{
		int fillColor = 10419978;
		int color = 4968318;
		for(int current = slot; current < slot + 1; current++)
		{
			// 0: not started, 1: some tracks below 11, 2: all done
			int status;
			if(raceStatus[current][0] == 0)
				status = 0;
			else
			{
				status = 2;
				for(int track = 0; track < raceStatus[current].length; track++)
				{
					if(raceStatus[current][track] < 11)
					{
						status = 1;
						break;
					}
				}

			}
			// Status 2 is not in the switch, so it keeps the two colors set at the top of the
			// method.
			switch(status)
			{
			case 0:
				fillColor = 8355711;
				color = 4625331;
				break;

			case 1:
				fillColor = 16777215;
				color = 7773869;
				break;
			}
			g.setColor(fillColor);
			g.fillRect(ox - 1, oy - 1, 3, 3);
			g.setColor(color);
			g.drawRect(ox - 3, oy - 3, 6, 6);
		}

	}

	/**
	 * Fills w x h in bands of size step, starting from color1 at offset 0. Each channel is color2
	 * + (color1 - color2) * (len - offset) / len, so the last band stops just short of color2: red
	 * 255 to 0 over a length of 4 gives 255, 191, 127, 63. With a length of 0 the loop never runs,
	 * so there is no division by zero.
	 */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int color1, int color2, int step, boolean horizontal)
	{
		int red1 = color1 >> 16;
		int green1 = (color1 >> 8) & 0xff;
		int blue1 = color1 & 0xff;
		int red2 = color2 >> 16;
		int green2 = (color2 >> 8) & 0xff;
		int blue2 = color2 & 0xff;
		if(horizontal)
		{
			// The last band is step pixels wide even when step does not divide w, so it can extend
			// past x + w.
			for(int offset = 0; offset < w; offset += step)
			{
				int red = (red2 + (((red1 - red2) * (w - offset)) / w)) & 0xff;
				int green = (green2 + (((green1 - green2) * (w - offset)) / w)) & 0xff;
				int blue = (blue2 + (((blue1 - blue2) * (w - offset)) / w)) & 0xff;
				g.setColor((red << 16) | (green << 8) | blue);
				g.fillRect(x + offset, y, step, h);
			}

		} else
		{
			for(int offset = 0; offset < h; offset += step)
			{
				int red = (red2 + (((red1 - red2) * (h - offset)) / h)) & 0xff;
				int green = (green2 + (((green1 - green2) * (h - offset)) / h)) & 0xff;
				int blue = (blue2 + (((blue1 - blue2) * (h - offset)) / h)) & 0xff;
				g.setColor((red << 16) | (green << 8) | blue);
				g.fillRect(x, y + offset, w, step);
			}

		}
	}

	/**
	 * Draws frame 24 of sprite sheet 27 at x 120, or frame 25 when selected and
	 * MenuInput.isInputBlocked() is true.
	 */
	public static void drawLabelBar(Graphics g, int unusedX, int y, boolean selected)
	{
		int x = 120;
		int frame = 24;
		if(selected && MenuInput.isInputBlocked())
			frame++;
		sprites[27].drawFrame(graphics, frame, x, y, 0);
	}

	/**
	 * Same frame choice as drawLabelBar (24, or 25 when selected and input is blocked), but at the
	 * given x.
	 */
	private static void drawButton(int x, int y, boolean selected)
	{
		int frame = 24;
		if(selected && MenuInput.isInputBlocked())
			frame++;
		sprites[27].drawFrame(graphics, frame, x, y, 0);
	}

	/**
	 * Uses frames 26 and 27 at a fixed x of 70, with the same selected and blocked rule as
	 * drawLabelBar.
	 */
	public static void drawIconRow(int unusedX, int y, boolean selected)
	{
		int frame = 26;
		if(selected && MenuInput.isInputBlocked())
			frame++;
		sprites[27].drawFrame(graphics, frame, 70, y, 0);
	}

	/**
	 * Fills the box with fillBand, then draws a two-pixel border. The upper half of each side uses
	 * one pair of colors and the lower half another, and corner frames 16, 12, 14 and 10 of sprite
	 * 27 are drawn on top. With an odd innerH, the two half-height side lines together cover
	 * innerH - 1 rows.
	 */
	public static void drawBorderedBox(Graphics g, int x, int y, int innerW, int innerH, boolean horizontal)
	{
		int totalW = innerW;
		int totalH = innerH;
		fillBand(g, x, y, totalW, totalH, 557256, 0, horizontal);
		int halfH = totalH >> 1;
		g.setColor(11065592);
		g.fillRect(x, y - 1, totalW, 1);
		g.fillRect(x - 1, y, 1, halfH);
		g.fillRect(x + totalW, y, 1, halfH);
		g.setColor(7911664);
		g.fillRect(x - 1, y + halfH, 1, halfH);
		g.fillRect(x + totalW, y + halfH, 1, halfH);
		g.fillRect(x, y + totalH - 1, totalW, 1);
		g.setColor(11591928);
		g.fillRect(x, y - 2, totalW, 1);
		g.fillRect(x - 2, y, 1, halfH);
		g.fillRect(x + totalW + 1, y, 1, halfH);
		g.setColor(9486568);
		g.fillRect(x - 2, y + halfH, 1, halfH);
		g.fillRect(x + totalW + 1, y + halfH, 1, halfH);
		g.fillRect(x, y + totalH, totalW, 1);
		sprites[27].drawFrame(g, 16, x - 2, y - 2, 0);
		sprites[27].drawFrame(g, 12, x - 2, y + totalH + 2, 0);
		sprites[27].drawFrame(g, 14, x + totalW + 1, y - 2, 0);
		sprites[27].drawFrame(g, 10, x + totalW + 1, y + totalH + 2, 0);
	}

	/**
	 * A vertical fade bar centred on (105, 135) extends 27 rows up and 27 rows down, with a
	 * two-line edge at its top and bottom. It shows text 80 with the icon when showIcon is true
	 * and text 81 otherwise.
	 */
	public static void drawInfoPanel(Graphics g, boolean showIcon)
	{
		fillFadeBar(g, 105, 135, 129, 54, 13, 37119, 5536225, false);
		sprites[27].drawFrame(g, 16, 105, 108, 0);
		sprites[27].drawFrame(g, 17, 105, 160, 0);
		g.setColor(11065592);
		g.fillRect(105, 109, 129, 1);
		g.fillRect(105, 160, 129, 1);
		g.setColor(11591928);
		g.fillRect(105, 108, 129, 1);
		g.fillRect(105, 161, 129, 1);
		int textId = 81;
		if(showIcon)
		{
			textId = 80;
			iconSprite.drawFrame(g, 0, 82, 135, 0);
		}
		drawText(FixedMath.getText(textId), 1, 169, 135, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Draws two 78-pixel gradient bands at the top and bottom, a black middle from y 78 to 241, a
	 * white line at y 309, and twelve outlined progress cells 6 pixels apart starting at x 145,
	 * which drawProgress fills later.
	 */
	static void drawBackground(Graphics g)
	{
		fillGradient(g, 0, 0, SCREEN_WIDTH, 39, 3439792, 209486, 1, false);
		fillGradient(g, 0, 39, SCREEN_WIDTH, 39, 209486, 0, 1, false);
		fillGradient(g, 0, 281, SCREEN_WIDTH, 39, 209486, 3439792, 1, false);
		fillGradient(g, 0, 242, SCREEN_WIDTH, 39, 0, 209486, 1, false);
		g.setColor(0);
		g.fillRect(0, 78, SCREEN_WIDTH, 164);
		g.setColor(0xffffff);
		g.fillRect(0, 309, SCREEN_WIDTH, 1);
		for(int cell = 0; cell < 12; cell++)
		{
			// The blend weight (cell << 8) / 12 runs 0, 21, 42 and so on up to 234 across the
			// twelve cells. drawProgress uses the same weights, so filled cells match their
			// outlines.
			int color = blendColor(4780272, 16777215, (cell << 8) / 12);
			g.setColor(color);
			g.drawRect(145 + cell * 6, 296, 4, 10);
		}

		if(!overlayHidden)
		{
			fonts[0].palette = 0;
			drawHeader(g, null);
			if(messageLines != null)
			{
				fillGradient(g, 6, 65, 228, 95, 209486, 0, 1, false);
				fillGradient(g, 6, 160, 228, 95, 0, 209486, 1, false);
				g.setColor(3439792);
				g.fillRect(6, 65, 1, 190);
				g.fillRect(234, 65, 1, 190);
				g.setColor(11065592);
				g.fillRect(6, 66, 228, 1);
				g.fillRect(6, 254, 228, 1);
				g.setColor(11591928);
				g.fillRect(6, 65, 228, 1);
				g.fillRect(6, 255, 228, 1);
				if(sprites[27] != null)
				{
					sprites[27].drawFrame(g, 11, 6, 65, 0);
					sprites[27].drawFrame(g, 14, 234, 65, 0);
					sprites[27].drawFrame(g, 13, 234, 255, 0);
					sprites[27].drawFrame(g, 17, 6, 255, 0);
				}
				drawLines(messageLines, 0, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			}
			drawText(statusText, 0, 6, 304, Graphics.BOTTOM | Graphics.LEFT);
			// The title line is skipped while previousState is 14.
			if(previousState != 14)
			{
				fonts[1].setPalette(0);
				drawText(titleText, 1, 120, 85, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Fills value * 12 / max of the twelve cells drawn by drawBackground: value 5 of max 10 fills
	 * 6. A max of 0 throws ArithmeticException.
	 */
	static final void drawProgress(Graphics g, int unused, int value, int max)
	{
		g.setColor(0xffffff);
		int cells = (value * 12) / max;
		for(int cell = 0; cell < cells; cell++)
		{
			int color = blendColor(4780272, 16777215, (cell << 8) / 12);
			g.setColor(color);
			g.fillRect(145 + cell * 6, 296, 4, 10);
		}

	}

	/**
	 * Returns the top y of a vertically centred box: startY = (SCREEN_HEIGHT - height) / 2, with
	 * height 166 in states 52 and 55 and 248 otherwise. In state 52 the box is not drawn but the y
	 * is still returned. If loading text 2 throws, title stays null and drawSoftkeys draws no
	 * right key.
	 */
	static int showDialog(int unusedA, int unusedB, int unusedC, int unusedD, boolean unusedE)
	{
		int height;
		if(currentState == 52 || currentState == 55)
			height = 166;
		else
			height = 248;
		int startY = (SCREEN_HEIGHT - height) >> 1;
		if(currentState != 52)
			drawBorderedBox(graphics, 2, startY, 236, height, false);
		String title = null;
		try
		{
			title = FixedMath.getText(2);
		}
		catch(Exception e)
		{
		}
		drawSoftkeys(title, null);
		return startY;
	}

	/**
	 * Options 2 and 3 append text 14 or 13, chosen by soundOn and vibrationOn, to their label. In
	 * trial mode, rows whose text id isSelectKey accepts also get a lock icon at x 236.
	 */
	static void drawPauseMenuRow(int y, int optionId)
	{
		if(menuSelection[0] == optionId && MenuInput.isInputBlocked())
		{
			drawButton(120, y, true);
			fonts[1].setPalette(1);
		} else
		{
			drawButton(120, y, false);
			fonts[1].setPalette(0);
		}
		int extraLabelId = -1;
		if(optionId == 2)
			extraLabelId = soundOn ? 14 : 13;
		else if(optionId == 3)
			extraLabelId = vibrationOn ? 14 : 13;
		String label = extraLabelId == -1 ? FixedMath.getText(pauseMenuItems[optionId]) : FixedMath.getText(pauseMenuItems[optionId]) + " " + FixedMath.getText(extraLabelId);
		drawText(label, 1, 120, y, Graphics.VCENTER | Graphics.HCENTER);
		if(isTrialMode() && isSelectKey(pauseMenuItems[optionId]))
			drawLockIcon(graphics, 236, y, 10);
	}

	/**
	 * Fills the middle half black, widened by one pixel on each side, and fades the outer quarters
	 * between black and color, with color at the box edges. With w 230, the quarters are 57 pixels
	 * wide, the black part starts at x + 56 and is 117 wide, and the right fade starts at x + 172.
	 */
	private static void fillBand(Graphics g, int x, int y, int w, int h, int color, int unused, boolean horizontal)
	{
		g.setColor(0);
		if(horizontal)
		{
			g.fillRect(x + (w >> 2) - 1, y, (w >> 1) + 2, h);
			fillGradient(g, x, y, w >> 2, h, color, 0, 1, true);
			fillGradient(g, x + ((w * 3) >> 2), y, w >> 2, h, 0, color, 1, true);
		} else
		{
			g.fillRect(x, y + (h >> 2) - 1, w, (h >> 1) + 2);
			fillGradient(g, x, y, w, h >> 2, color, 0, 1, false);
			fillGradient(g, x, y + ((h * 3) >> 2), w, h >> 2, 0, color, 1, false);
		}
	}

	/**
	 * Draws a solid run of w - fade pixels followed by a fade of fade pixels from color to
	 * edgeColor. Direction 0 extends right from x, 1 extends left (covering x - w to x), 2 extends
	 * down from y, and 3 extends up from y. Any other direction only sets the color.
	 */
	private static void fillFadeRect(Graphics g, int x, int y, int w, int h, int fade, int color, int edgeColor, int direction)
	{
		g.setColor(color);
		switch(direction)
		{
		case 0:
			g.fillRect(x, y, w - fade, h);
			fillGradient(g, x + w - fade, y, fade, h, color, edgeColor, 1, true);
			break;

		case 1:
			g.fillRect(x - (w - fade), y, w - fade, h);
			fillGradient(g, x - w, y, fade, h, edgeColor, color, 1, true);
			break;

		case 2:
			g.fillRect(x, y, w, h - fade);
			fillGradient(g, x, y + h - fade, w, fade, color, edgeColor, 1, false);
			break;

		case 3:
			g.fillRect(x, y - (h - fade), w, h - fade);
			fillGradient(g, x, y - h, w, fade, edgeColor, color, 1, false);
			break;
		}
	}

	/**
	 * Draws two mirrored fadeRects from the same point, so (x, y) is the centre and w or h is the
	 * total length, faded at both ends. For example, (146, 64) with w 178 spans x 57 to 235.
	 */
	private static void fillFadeBar(Graphics g, int x, int y, int w, int h, int fade, int color, int edgeColor, boolean horizontal)
	{
		if(horizontal)
		{
			fillFadeRect(g, x, y, w >> 1, h, fade, color, edgeColor, 0);
			fillFadeRect(g, x, y, w >> 1, h, fade, color, edgeColor, 1);
		} else
		{
			fillFadeRect(g, x, y, w, h >> 1, fade, color, edgeColor, 2);
			fillFadeRect(g, x, y, w, h >> 1, fade, color, edgeColor, 3);
		}
	}

	/**
	 * Draws frame 32 of sprite 27 at (117, SCREEN_HEIGHT).
	 */
	private static void drawFooter(int unusedY)
	{
		sprites[27].drawFrame(graphics, 32, 117, SCREEN_HEIGHT, 0);
	}

	/**
	 * A null title draws header frames 0 and 2. Any other title draws frame 1 with the text
	 * centred at y 9.
	 */
	public static void drawHeader(Graphics g, String title)
	{
		if(title == null)
		{
			headerSprite.drawFrame(g, 0, 120, 0, 0);
			headerSprite.drawFrame(g, 2, 120, 0, 0);
		} else
		{
			headerSprite.drawFrame(g, 1, 120, 0, 0);
			fonts[1].setPalette(0);
			drawText(title, 1, 120, 9, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * The footer frame is 1 in states 20 and 21 and 0 otherwise. It is followed by the top sprite,
	 * a solid fill over rows 0 to 217, the panel at y 186, and the header.
	 */
	static void drawScreenFrame(Graphics g, String s)
	{
		if(currentState == 20 || currentState == 21)
			footerSprite.drawFrame(g, 1, 120, 277, 0);
		else
			footerSprite.drawFrame(g, 0, 120, 277, 0);
		topSprite.drawFrame(g, 0, 120, 0, 0);
		g.setColor(24800);
		g.fillRect(0, 0, SCREEN_WIDTH, 218);
		panelSprite.drawFrame(g, 0, 120, 186, 0);
		drawHeader(g, s);
	}

	/**
	 * The bordered box is skipped in state 30 or when boxX is 0 or less, and the car is skipped in
	 * states 20 and 21 even when showCar is true.
	 */
	public static void drawScreen(Graphics g, String title, int boxX, int boxY, int boxW, int boxH, String rightLabel, String leftLabel, boolean showCar, boolean showStatus, boolean horizontal)
	{
		drawScreenFrame(g, title);
		if(currentState != 30 && boxX > 0)
			drawBorderedBox(g, boxX, boxY, boxW, boxH, horizontal);
		if(showCar && currentState != 20 && currentState != 21)
			drawCar();
		if(showStatus)
			drawMoneyInfo(g);
		drawSoftkeys(rightLabel, leftLabel);
	}

	/**
	 * Shows the star icon, "x" followed by totalStars(), and the money formatted by formatNumber.
	 */
	static void drawMoneyInfo(Graphics g)
	{
		drawFooter(117);
		fonts[0].setPalette(0);
		sprites[24].setPalette(0);
		sprites[24].drawFrame(g, 0, 57, 317, 0);
		drawText("x" + totalStars(), 0, 67, 316, Graphics.BOTTOM | Graphics.LEFT);
		drawText(formatNumber(money), 0, 185, 316, Graphics.BOTTOM | Graphics.RIGHT);
	}

	static void drawFooterText(Graphics g, String s)
	{
		drawFooter(117);
		fonts[0].setPalette(0);
		drawText(s, 0, 117, 311, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Draws text broken into lines by wrapText as one block anchored at (x, y).
	 */
	static void drawLines(String text, int font, int x, int y, int anchor)
	{
		fonts[font].drawParagraph(graphics, text, x, y, anchor);
	}

	/**
	 * Places 0, 1 and 2 set podiumFlags bits 8, 4 and 2 (read by isUnlocked groups 7 to 9) and
	 * score bases 13, 12 and 11. Only first place keeps the bonus, and other places change
	 * nothing.
	 */
	static void recordFinish(int location, int track, int place, byte bonus)
	{
		if(place == 0)
		{
			podiumFlags |= 8;
			updateScore(location, track, (byte) 13, bonus);
		} else if(place == 1)
		{
			podiumFlags |= 4;
			updateScore(location, track, (byte) 12, (byte) 0);
		} else if(place == 2)
		{
			podiumFlags |= 2;
			updateScore(location, track, (byte) 11, (byte) 0);
		}
	}

	/**
	 * If the stored field 8 is 0, it is set to base + bonus. Otherwise earned is total - 10 when
	 * total is at least 11 and total - 2 otherwise, diff is earned minus the stored value, and
	 * raceStatus is adjusted from that. For example, base 13 with stored 2 and current 9 gives
	 * earned 3 and diff 1, and because current is below 11 the value becomes 13. Base 11 with
	 * stored 3 and current 12 gives diff -2, and nothing changes.
	 */
	private static void updateScore(int location, int track, byte base, byte bonus)
	{
		byte total = (byte) (base + bonus);
		byte stored;
		if((stored = (byte) getRaceStatus(location, track, (byte) 8)) == 0)
		{
			setRaceStatus(location, track, (byte) 8, total, false);
		} else
		{
			byte current = raceStatus[location][track];
			byte earned;
			if(total >= 11)
				earned = (byte) (total - 11 + 1);
			else
				earned = (byte) (total - 2);
			byte diff;
			if((diff = (byte) (earned - stored)) < 0)
			{
				if(total >= 11 && current < 11)
					raceStatus[location][track] += 8;
			} else if(total >= 11 && current < 11)
				raceStatus[location][track] = total;
			else
				raceStatus[location][track] += diff;
		}
	}

	/**
	 * Sums field 8 of getRaceStatus over every location and every track.
	 */
	public static int totalStars()
	{
		int sum = 0;
		for(int location = 0; location < raceStatus.length; location++)
		{
			for(int track = 0; track < raceStatus[location].length; track++)
				sum += getRaceStatus(location, track, (byte) 8);

		}

		return sum;
	}

	/**
	 * Returns the absolute value with a space before each group of three digits, a leading "-" for
	 * negatives and a trailing "$". For example, 1000 becomes "1 000$", 1234567 becomes "1 234
	 * 567$", and -5 becomes "-5$". The rest != value test stops a space being added after the
	 * lowest digit.
	 */
	public static String formatNumber(int value)
	{
		String sign = value < 0 ? "-" : "";
		value = Math.abs(value);
		int rest = value;
		int digits = 0;
		numberBuffer = "";
		// digits are grouped by three, separated with spaces
		while (rest >= 10) 
		{
			int digit = rest % 10;
			numberBuffer = digit + (digits % 3 == 0 && rest != value ? " " : "") + numberBuffer;
			rest /= 10;
			digits++;
		}
		numberBuffer = sign + rest + (digits % 3 == 0 && rest != value ? " " : "") + numberBuffer + "$";
		return numberBuffer;
	}

	/**
	 * Only whether each label is null matters: the text is not drawn. The right key uses frame 22
	 * in state 16 and frame 19 otherwise, and the left key uses frame 18.
	 */
	public static void drawSoftkeys(String rightLabel, String leftLabel)
	{
		if(rightLabel != null)
			if(currentState == 16)
				sprites[27].drawFrame(graphics, 22, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
			else
				sprites[27].drawFrame(graphics, 19, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
		if(leftLabel != null)
			sprites[27].drawFrame(graphics, 18, 0, SCREEN_HEIGHT, 0);
	}

	/**
	 * Passing -1 turns a side off. The right side shows frame 23 (state 16) or 21 while key 12 is
	 * pressed, and the left side shows frame 20 while key 13 is pressed.
	 */
	public static void drawSoftkeysPressed(int right, int left)
	{
		if(right != -1)
			if(currentState == 16)
			{
				if(MenuInput.isKeyPressed(12))
					sprites[27].drawFrame(graphics, 23, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
			} else if(MenuInput.isKeyPressed(12))
				sprites[27].drawFrame(graphics, 21, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
		if(left != -1 && MenuInput.isKeyPressed(13))
			sprites[27].drawFrame(graphics, 20, 0, SCREEN_HEIGHT, 0);
	}

	/**
	 * Draws four one-pixel arms from the centre to the map edges at x 6 and 234 and y 69 and 190,
	 * each fading over its outer quarter. With centerX 100, the right arm is 134 long with a
	 * 33-pixel fade.
	 */
	private static void drawCrosshair(Graphics g, int centerX, int centerY, int unusedA, int unusedB, int unusedC, int unusedD)
	{
		fillFadeRect(g, centerX, centerY, 234 - centerX, 1, (234 - centerX) >> 2, 16777215, 557256, 0);
		fillFadeRect(g, centerX, centerY, centerX - 6, 1, (centerX - 6) >> 2, 16777215, 557256, 1);
		fillFadeRect(g, centerX, centerY, 1, centerY - 69, (centerY - 69) >> 2, 16777215, 557256, 3);
		fillFadeRect(g, centerX, centerY, 1, 190 - centerY, (190 - centerY) >> 2, 16777215, 557256, 2);
	}

	/**
	 * Stores the current row in savedMapSelection and draws the location name from trackInfo
	 * column 1. A step of 3 or more draws the full map with its band and corner frames. A lower
	 * step draws only the crosshair and the marker of the selected location.
	 */
	public static void drawLocationSelect(Graphics g, int step)
	{
		drawBackBuffer();
		fonts[1].setPalette(0);
		savedMapSelection = menuSelection[menuDepth];
		drawResText(trackInfo[locationIndexMap[menuSelection[menuDepth]]][1], 1, 120, 51, Graphics.VCENTER | Graphics.HCENTER);
		if(step >= 3)
		{
			fillBand(g, 7, 73, 224, 118, 557256, 0, true);
			// A scale of 654 over 176 source units enlarges the map about 3.7 times, which is why
			// drawMap scrolls to follow the selection.
			drawMap(g, 5, 68, 654, -1, 654, -1, 0, 760);
			sprites[27].drawFrame(g, 16, 3, 69, 0);
			sprites[27].drawFrame(g, 12, 3, 197, 0);
			sprites[27].drawFrame(g, 14, 236, 69, 0);
			sprites[27].drawFrame(g, 10, 236, 197, 0);
			return;
		}
		int location = locationIndexMap[menuSelection[menuDepth]];
		int triangle = slotPositions[location * 2];
		int vertex = slotPositions[1 + location * 2];
		// Uses the unscrolled origin (5, 68) and the same 335 x 327 scale that drawMap takes when
		// given -1.
		int x = 5 + (mapValue(triangle, 1 + vertex * 2) * 335) / 176;
		int y = 68 + (mapValue(triangle, 2 + vertex * 2) * 327) / 176;
		drawCrosshair(g, x, y, 6, 69, 228, 121);
		drawSlotMarker(g, x, y, location);
	}

	/**
	 * framesOnly draws just the empty boxes and frame lines. Otherwise rows from scrollOffset are
	 * drawn from y 64, 29 pixels apart, with faded lines above and below the 26-pixel cursor row.
	 */
	public static void drawTrackList(Graphics g, int unusedA, int cursorY, int unusedB, int unusedC, int unusedD, int unusedE, int location, int track, boolean framesOnly)
	{
		int rowY = 64;
		if(framesOnly)
		{
			for(int i = 0; i < visibleRowCount; i++)
				drawIconBox(g, -1, 31, 64 + i * 29, 0);

			fillFadeBar(g, 146, 64, 178, 1, 44, 16777215, 557256, true);
			fillFadeBar(g, 146, 224, 178, 1, 44, 16777215, 557256, true);
			fillFadeBar(g, 234, 144, 1, 160, 40, 16777215, 557256, false);
			return;
		}
		// Draws a vertical line at x 57 from y 64 down to the cursor row, and another from cursorY
		// + 26 down to y 224. Each is skipped when the cursor sits at the matching end. With
		// cursorY 122, the upper line is 58 long, centred on y 93.
		if(cursorY > 64)
			fillFadeBar(g, 57, 64 + ((cursorY - 64) >> 1), 1, cursorY - 64, (cursorY - 64) >> 2, 16777215, 557256, false);
		if(cursorY < 198)
			fillFadeBar(g, 57, cursorY + 26 + ((224 - (cursorY + 26) + 1) >> 1), 1, 224 - (cursorY + 26) + 1, (224 - (cursorY + 26) + 1) >> 2, 16777215, 557256, false);
		fillFadeRect(g, 18, cursorY, 40, 1, 20, 16777215, 557256, 0);
		fillFadeRect(g, 18, cursorY + 26 - 1, 40, 1, 20, 16777215, 557256, 0);
		// Shows visibleRowCount rows from scrollOffset. Locked rows show frame 18, and the others
		// show the icon of their race type from raceTypes column 1.
		for(int i = GameCanvas.scrollOffset; i < GameCanvas.scrollOffset + visibleRowCount; i++)
		{
			int icon = boardMap[location][i][0];
			if(getRaceStatus(location, i, (byte) 0) == 1)
				sprites[23].drawFrame(g, 18, 31, rowY + 13, 0);
			else
			{
				icon = raceTypes[icon][1];
				sprites[23].drawFrame(g, icon, 31, rowY + 13, 0);
			}
			rowY += 29;
		}

		// Text id 133 also serves as the locked marker: it selects font 1 and sets
		// selectedRaceLocked.
		int textId = boardMap[location][track][0];
		if(getRaceStatus(location, track, (byte) 0) == 1)
			textId = 133;
		else
			textId = raceTypes[textId][0];
		selectedRaceLocked = false;
		if(textId == 133)
		{
			selectedRaceLocked = true;
			drawResText(textId, 1, 146, 77, Graphics.VCENTER | Graphics.HCENTER);
		} else
			drawResText(textId, 0, 146, 77, Graphics.VCENTER | Graphics.HCENTER);
		// Details are shown only for unlocked tracks and outside state 41. The three values come
		// from locationStats for the whole location, not per track.
		if(getRaceStatus(location, track, (byte) 0) != 1 && currentState != 41)
		{
			drawText(FixedMath.getText(271), 0, 58, 133, Graphics.VCENTER | Graphics.LEFT);
			drawText(locationStats[location][0] + " " + FixedMath.getText(130), 0, 230, 133, Graphics.VCENTER | Graphics.RIGHT);
			drawText(FixedMath.getText(272), 0, 58, 154, Graphics.VCENTER | Graphics.LEFT);
			drawText(locationStats[location][1] + " M", 0, 230, 154, Graphics.VCENTER | Graphics.RIGHT);
			drawText(FixedMath.getText(273), 0, 58, 175, Graphics.VCENTER | Graphics.LEFT);
			drawText("" + locationStats[location][2], 0, 230, 175, Graphics.VCENTER | Graphics.RIGHT);
			int record;
			// A bestScores entry of -1 means there is no record, so text 131 and the value are
			// skipped.
			if((record = bestScores[location][track]) != -1)
			{
				drawText(FixedMath.getText(131), 0, 58, 191, Graphics.TOP | Graphics.LEFT);
				String string = null;
				// Types 0 and 6 and type 5 show the mode as text, types 2 to 4 go through
				// formatTime, and type 1 shows the number with a unit.
				if(boardMap[location][track][0] != 0 && boardMap[location][track][0] != 6)
				{
					if(boardMap[location][track][0] == 3 || boardMap[location][track][0] == 4 || boardMap[location][track][0] == 2)
						string = formatTime(record, 11);
					else if(boardMap[location][track][0] == 1)
						string = "" + record + " " + FixedMath.getText(196);
					else if (boardMap[location][track][0] == 5) {
						fonts[0].setPalette(1);
						if (slotStates[location][track] == 0) {
							string = FixedMath.getText(191);
						} 
						else 
						{
							string = FixedMath.getText(192);
						}
					}
				} else
					string = FixedMath.getText(193 + slotStates[location][track]);
				if(string != null)
					drawText(string, 0, 233, 191, Graphics.TOP | Graphics.RIGHT);
			}
			sprites[24].setPalette(0);
			sprites[24].drawFrame(g, 0, 255, 90, 0);
			int stars = getRaceStatus(location, track, (byte) 8);
			fonts[0].setPalette(1);
			// Shows the track's field 8 value out of 5, next to the star icon.
			drawText("" + stars + "/" + 5, 0, 285, 90, Graphics.BOTTOM | Graphics.HCENTER);
			fonts[0].setPalette(0);
		}
	}

	/**
	 * Both bars are centred on 5 plus half the width, so the fill grows outward from the middle.
	 * Width is 230 outside state 31, and the fill is left out with altMenu.
	 */
	public static void drawRatingPanel(Graphics g, int y, int width, int height, int fillWidth, int backEdgeColor, int backColor, int fillEdgeColor, int fillColor)
	{
		if(currentState != 31)
			width = 230;
		boolean defaultCar = altMenu;
		fillFadeBar(g, 5 + (width >> 1), y, width, height, width >> 2, backColor, backEdgeColor, true);
		if(!altMenu)
			fillFadeBar(g, 5 + (width >> 1), y, fillWidth, height, fillWidth >> 2, fillColor, fillEdgeColor, true);
		g.setColor(16777215);
		g.drawRect(5, y - 1, width - 1, height);
	}

	/**
	 * Draws a 26-pixel box whose left edge is x - 13, so x is the horizontal centre. Inside it is
	 * a 21 x 21 gradient inset by 3, and two outlines are drawn 2 and 3 pixels outside it. Mode 1
	 * brightens the outlines and mode -1 dims every color. A negative frame draws no icon, and any
	 * other frame is drawn at (x, y + 13), the box centre.
	 */
	public static void drawIconBox(Graphics g, int frame, int x, int y, int mode)
	{
		int outerColor = 16560;
		int innerColor = 1599736;
		int topColor = 999010;
		int bottomColor = 5296376;
		if(mode == 1)
		{
			outerColor = 7667711;
			innerColor = 16777215;
		} else if(mode == -1)
		{
			outerColor = 11645361;
			innerColor = 6645093;
			topColor = 0;
			bottomColor = 3947580;
		}
		fillGradient(g, x - 13 + 3, y + 3, 21, 21, topColor, bottomColor, 1, false);
		g.setColor(8272);
		g.drawRect(x - 13, y, 26, 26);
		g.setColor(outerColor);
		g.drawRect(x - 13 - 3, y - 3, 30, 30);
		g.setColor(innerColor);
		g.drawRect(x - 13 - 2, y - 2, 28, 28);
		if(frame >= 0)
			sprites[23].drawFrame(g, frame, x, y + 13, 0);
	}

	/**
	 * Draws the car body at (65 + slideOffset, 275) using itemLevels[type][0] as its palette. When
	 * the car type has a positive carTypes column 5, it adds that frame of sprites[6] as an
	 * overlay with palette itemLevels[type][1]. altMenu switches the body to sprite 13 with the
	 * palette from itemLevels[6].
	 */
	public static void drawCar() {
	    int carX = 65 + slideOffset;
	    if (currentState != 16 && currentState != 18 && currentState == 19) {
	        // no-op branch
	    }

	    byte type = raceSetup[0];
	    Sprite sprite = sprites[GameCanvas.altMenu ? 13 : carSpriteIds[type][1]];

	    byte palette = itemLevels[GameCanvas.altMenu ? 6 : type][0];
	    // Sprite 12 uses body frame 14 and every other sprite uses frame 10.
	    int bodyFrame = !GameCanvas.altMenu && carSpriteIds[type][1] == 12 ? 14 : 10;

	    // These states always show default sprite 13 with the itemLevels[6] palette and no overlay.
	    if (GameCanvas.currentState == 16 || GameCanvas.currentState == 20 || GameCanvas.currentState == 21 ||
	            GameCanvas.currentState == 19 || GameCanvas.currentState == 17 || GameCanvas.currentState == 35) {
	        sprite = sprites[13];
	        palette = itemLevels[6][0];
	        bodyFrame = 10;
	    }

	    if (sprite != null) {
	        sprite.setPalette(palette);
	        sprite.drawFrame(graphics, bodyFrame, carX, 275, 0);

	        // The overlay is drawn only outside the listed states and altMenu, and only for car
	        // types with a positive carTypes column 5. It is placed by the offsets of the body
	        // sprite's frame 10.
	        if (GameCanvas.currentState != 16 &&
	            GameCanvas.currentState != 20 &&
	            GameCanvas.currentState != 21 &&
	            GameCanvas.currentState != 19 &&
	            GameCanvas.currentState != 17 &&
	            GameCanvas.currentState != 35 &&
	            !GameCanvas.altMenu &&
	            carTypes[type][5] > 0) {

	            int yOffset = sprites[carSpriteIds[type][1]].getOffsetY(10, 0);
	            int xOffset = sprites[carSpriteIds[type][1]].getOffsetX(10, 0);

	            sprites[6].setPalette(itemLevels[type][1]);
	            sprites[6].drawFrame(graphics, carTypes[type][5], carX + xOffset, 275 + yOffset, 0);
	        }
	    }
	}

	/**
	 * Draws the two arrows at start and end along the chosen axis, with pos on the other axis.
	 * Pressed frames are used while keys 2, 8, 4 or 6 are held. The 3-pixel outward offset applies
	 * during the first half of each 512-tick cycle, except in states 33 and 55.
	 */
	public static void drawScrollArrows(Graphics g, int start, int end, int pos, boolean vertical)
	{
		int offset = 0;
		// arrows bounce every 256 ticks
		if((elapsedTime & 511L) <= 255L && currentState != 33 && currentState != 55)
			offset = 3;
		if(vertical)
		{
			if(MenuInput.isKeyPressed(2))
				sprites[27].drawFrame(g, 9, pos, start - offset, 0);
			else
				sprites[27].drawFrame(g, 8, pos, start - offset, 0);
			if(MenuInput.isKeyPressed(8))
				sprites[27].drawFrame(g, 5, pos, end + offset, 0);
			else
				sprites[27].drawFrame(g, 4, pos, end + offset, 0);
			return;
		}
		if(MenuInput.isKeyPressed(4))
			sprites[27].drawFrame(g, 7, start - offset, pos, 0);
		else
			sprites[27].drawFrame(g, 6, start - offset, pos, 0);
		if(MenuInput.isKeyPressed(6))
			sprites[27].drawFrame(g, 3, end + offset, pos, 0);
		else
			sprites[27].drawFrame(g, 2, end + offset, pos, 0);
	}

	/**
	 * Draws a dark block extending left from x 133, then five pairs of one-pixel lines. Each pair
	 * uses directions 0 and 1 from one point, so every line is centred on that x and fades toward
	 * both ends: the pair at x 75 spans 16 to 134.
	 */
	public static void drawTopDecoration(Graphics g, int unusedA, int unusedB, int unusedC, int unusedD)
	{
		int shadowColor = 131586;
		int highlightColor = 14935782;
		int whiteColor = 16777215;
		fillFadeRect(g, 133, 4, 99, 35, 49, shadowColor, 2191058, 1);
		g.setColor(shadowColor);
		fillFadeRect(g, 75, 2, 59, 1, 29, whiteColor, highlightColor, 0);
		fillFadeRect(g, 75, 2, 59, 1, 29, whiteColor, highlightColor, 1);
		fillFadeRect(g, 67, 4, 67, 1, 33, whiteColor, highlightColor, 0);
		fillFadeRect(g, 67, 4, 67, 1, 33, whiteColor, highlightColor, 1);
		fillFadeRect(g, 90, 43, 41, 1, 20, whiteColor, highlightColor, 0);
		fillFadeRect(g, 90, 43, 41, 1, 20, whiteColor, highlightColor, 1);
		fillFadeRect(g, 74, 41, 58, 1, 29, whiteColor, highlightColor, 0);
		fillFadeRect(g, 74, 41, 58, 1, 29, whiteColor, highlightColor, 1);
		fillFadeRect(g, 66, 39, 66, 1, 33, whiteColor, highlightColor, 0);
		fillFadeRect(g, 66, 39, 66, 1, 33, whiteColor, highlightColor, 1);
	}

	/**
	 * Draws the banner image with its top-left corner at (107, 103) and the text right-aligned at
	 * x 234 in palette 1.
	 */
	public static void drawRaceMessage(Graphics g, String text, int unused1, int unused2, int unused3, int unused4, boolean unused5)
	{
		g.drawImage(messageBanner, 107, 103, Graphics.TOP | Graphics.LEFT);
		fonts[0].setPalette(1);
		drawText(text, 0, 234, 124, Graphics.VCENTER | Graphics.RIGHT);
	}

	/**
	 * Finds the first car from index 1 whose itemStatus is 0 and unlocks it once totalStars()
	 * reaches carTypes[target][1]. At most one car opens per call, so cars unlock in index order.
	 * When every car is already unlocked, target stays -1 and nothing happens.
	 */
	public static void checkCarUnlocks()
	{
		int stars = totalStars();
		int target = -1;
		int i = 0;
		for(i = 1; i < carTypes.length; i++)
		{
			if(itemStatus[i] == 0)
			{
				target = i;
				break;
			}
		}

		if(target <= 0 || stars < carTypes[target][1])
		{
			return;
		} else
		{
			itemStatus[target] = 1;
			// Kind 2 is the kind that drawUnlockEntry shows as a car name from carTypes column 3.
			addNewUnlock(2, target);
			return;
		}
	}

	/**
	 * Checks categories from 2 and parts from 1, unlocking every part whose star threshold is met
	 * and whose status is still 0. The unlock value packs the category into the high 16 bits and
	 * the part into the low bits: category 3, part 2 gives 196610.
	 */
	static void checkPartUnlocks()
	{
		int stars = totalStars();
		for(int category = 2; category < partStatus.length; category++)
			for(int part = 1; part < partStatus[category].length; part++)
				if(stars >= partStarThresholds[category][part] && partStatus[category][part] == 0)
				{
					partStatus[category][part] = 1;
					addNewUnlock(3, (category << 16) + part);
				}

	}

	/**
	 * Both unlock checks: the next car and every part whose star threshold is reached.
	 */
	public static void checkUnlocks()
	{
		checkCarUnlocks();
		checkPartUnlocks();
	}

	/**
	 * Group 0 needs every location's tracks at 11 or more, groups 1 to 6 check location group-1,
	 * and 7 to 9 test the podium bits. Other groups give false.
	 */
	public static boolean isUnlocked(int group)
	{
		int firstOpen = -1;
		if(group == 0)
		{
			for(int location = 0; location < trackInfo.length; location++)
			{
				for(int track = 0; track < raceStatus[location].length; track++)
					if(raceStatus[location][track] < 11)
						return false;

			}

			return true;
		}
		if(group < 7)
		{
			for(int track = 0; track < raceStatus[group - 1].length; track++)
				if(raceStatus[group - 1][track] < 11)
				{
					firstOpen = track;
					break;
				}

			if(firstOpen > -1)
				return false;
			return true;
		}
		switch(group)
		{
		case 7:
			if((podiumFlags & 8) != 0)
				return true;
			break;

		case 8:
			if((podiumFlags & 4) != 0)
				return true;
			break;

		case 9:
			if((podiumFlags & 2) != 0)
				return true;
			break;
		}
		return false;
	}

	/**
	 * Codes 0 to 4 map to fixed engine names, and any other code is returned as its decimal
	 * string.
	 */
	public static String getEngineName(int engine)
	{
		switch(engine)
		{
		case 0:
			return "L4";

		case 1:
			return "V8";

		case 2:
			return "L-Twin";

		case 3:
			return "W16";

		case 4:
			return "V12";

		default:
			return "" + engine;
		}
	}

	/**
	 * Scales both values to a 55-pixel range of max, where max is carSpecs[car][stat] raised by
	 * maxStatBonus * statScale percent. The segment between installed and preview is drawn in
	 * 0x00C800 for a rise and 0xFF0000 for a drop, with the colors swapped for stat 2. For
	 * example, with max 200, installed 100 and preview 150, from is 27 and to is 41, so x runs
	 * from 127 to 141.
	 */
	private static void drawStatBar(int installed, int preview, int stat, int unused, int y)
	{
		byte car = raceSetup[0];
		int max = carSpecs[car][stat] * (100 + maxStatBonus[stat + 1] * statScale[stat + 1]) / 100;
		int color;
		int from;
		int to;
		if(installed < preview)
		{
			from = (installed * 55) / max;
			to = (preview * 55) / max;
			color = stat == 2 ? 16711680 : 51200;
		} else
		{
			from = (preview * 55) / max;
			to = (installed * 55) / max;
			color = stat == 2 ? 51200 : 16711680;
		}
		int startX = from + 100;
		int endX = to + 100;
		for(int row = 1; row < 5; row++)
		{
			// The shift drops from 4 on row 1 to 1 on row 4, which slants the bar. The grey part
			// runs from the higher value to x 155, the end of the 55-pixel range starting at 100.
			int slant = 5 - row;
			if(endX < 155)
			{
				graphics.setColor(15790320);
				graphics.drawLine(endX + slant, y + row, slant + 155, y + row);
			}
			if(from < to)
			{
				graphics.setColor(color);
				graphics.drawLine(startX + slant, y + row, endX + slant, y + row);
			}
		}

	}

	/**
	 * Per-frame handler for the category carousel. On the first frame it sets the cursor (0 after
	 * state 30, otherwise selectedCategory), loads preview parts and draws the fixed screen with
	 * stat rows. Every frame it then draws three icon boxes around the cursor and the category
	 * name, and handles confirm, left, right and back.
	 */
	static void updateGarage()
	{
		byte car = raceSetup[0];
		if(firstFrameInState)
		{
			if(previousState == 30)
				menuSelection[menuDepth] = 0;
			else
				menuSelection[menuDepth] = selectedCategory;
			loadPreviewParts(car);
		}
		int menuSel = menuSelection[menuDepth];
		byte shownCar = raceSetup[0];
		if(firstFrameInState)
		{
			pushScreen();
			carouselOffset = 0;
			// This content is drawn only on the first frame, between pushScreen and popScreen.
			// Later frames start from drawBackBuffer instead of redrawing it.
			drawScreen(graphics, FixedMath.getText(79), 5, 37, 230, 201, FixedMath.getText(2), FixedMath.getText(1), true, true, false);
			fillFadeBar(graphics, 120, 102, 172, 1, 43, 16777215, 557256, true);
			fillFadeBar(graphics, 120, 55, 172, 1, 43, 16777215, 557256, true);
			fillFadeBar(graphics, 120, 139, 172, 1, 43, 16777215, 557256, true);
			short[] stats = carSpecs[shownCar];
			computeStats(previewStats, previewParts);
			computeStats(currentStats, itemLevels[shownCar]);
			int y = 175;
			fonts[0].setPalette(0);
			// Stat 1 is skipped, so three rows are drawn at y 175, 189 and 203.
			for(int stat = 0; stat < 4; stat++)
			{
				if(stat == 1)
					continue;
				// When metric units are off, the stat 2 label uses labelIds[2] + 1.
				drawResText((stat != 2 ? labelIds[stat] : (!metricUnits ? labelIds[stat] + 1 : labelIds[stat])), 0, 103, y, Graphics.TOP | Graphics.RIGHT);
				sprites[21].drawFrame(graphics, 5, 135, y + 2, 0);
				int installedVal = applyStat(stats[stat], stat + 1, currentStats);
				int previewVal = applyStat(stats[stat], stat + 1, previewStats);
				drawStatBar(installedVal, previewVal, stat, 100, y);
				if(stat == 0)
				{
					// speed is shown in miles unless metric units are set
					int speed = !metricUnits ? (previewVal * 1000) / 1609 : previewVal;
					// Converts metres to miles with integer arithmetic: 200 becomes 200000 / 1609
					// = 124. The unit is text 21 in miles and text 20 in metric.
					drawText("" + speed + " " + FixedMath.getText(!metricUnits ? 21 : 20), 0, 167, y, Graphics.TOP | Graphics.LEFT);
					if(installedVal != previewVal)
						drawText("" + speed + "", 0, 167, y, Graphics.TOP | Graphics.LEFT);
				} else if(stat == 2)
				{
					// Stat 2 is kept in tenths, so 87 is shown as "8.7".
					String decimal = "" + previewVal / 10 + "." + previewVal % 10;
					drawText("" + decimal + " " + FixedMath.getText(stat + 21), 0, 167, y, Graphics.TOP | Graphics.LEFT);
					if(installedVal != previewVal)
						drawText("" + decimal, 0, 167, y, Graphics.TOP | Graphics.LEFT);
				} else
				{
					drawText("" + previewVal + " " + FixedMath.getText(stat + 21), 0, 167, y, Graphics.TOP | Graphics.LEFT);
					if(installedVal != previewVal)
						drawText("" + previewVal + "", 0, 167, y, Graphics.TOP | Graphics.LEFT);
				}
				y += 14;
			}

			popScreen();
		}
		drawBackBuffer();
		drawScrollArrows(graphics, 30, 210, 78, false);
		int nEntries = categoryIcons.length;
		int dx = 70 + carouselOffset;
		int first;
		// Three slots start at menuSel - 1, 50 pixels apart from x 70 + carouselOffset. The index
		// wraps through (nEntries + current) % nEntries, so with 6 entries and menuSel 0 the slots
		// show 5, 0 and 1.
		for(int current = first = menuSel - 1; current < first + 3; current++)
		{
			// the entry sliding out of view is skipped while scrolling
			if((carouselOffset >= -5 || current != first) && (carouselOffset <= 5 || current != first + 3 - 1))
			{
				int idx = (nEntries + current) % nEntries;
				// Entry 1 is hidden when carTypes[car][5] is negative. first++ extends the loop by
				// one, and continue skips dx += 50, so the next entry takes the empty place.
				if(carTypes[shownCar][5] < 0 && idx == 1)
				{
					first++;
					continue;
				}
				int icon = categoryIcons[idx];
				int focused;
				if(menuSel == idx && carouselOffset == 0)
					focused = 1;
				else
					focused = 0;
				drawIconBox(graphics, icon, dx, 65, focused);
				// For categories above 1, frame 6 of sprite 21 blinks (5 frames on, 5 off) while
				// any part from index 1 up has status 1.
				if(idx > 1)
				{
					for(int part = 1; part < partStatus[idx].length; part++)
					{
						if(partStatus[idx][part] == 1 && frameCounter % 10 < 5)
						{
							sprites[21].drawFrame(graphics, 6, dx + 2, 78, 0);
							break;
						}
					}

				}
			}
			dx += 50;
		}

		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		fonts[1].setPalette(0);
		drawText(FixedMath.getText(categoryTextIds[menuSel]), 1, 120, 120, Graphics.VCENTER | Graphics.HCENTER);
		refreshFlags[menuDepth] = false;
		if(updateNavigation(menuDepth, categoryIcons.length, 13, 14, true))
		{
			// selectedCategory carries the chosen category into updatePartSelection.
			selectedCategory = menuSelection[menuDepth];
			FixedMath.playSound(0, 0, 1);
			// Link 0 of the garage node opens the part list (38).
			followLink(0);
		}
		// A negative keyFlags entry marks an active key. Keys 13 or 5 start a slide from -50 and
		// keys 14 or 7 from +50. The newly selected entry and its neighbour on the side it came
		// from have previewParts reset to the installed itemLevels. Without an overlay, entry 1 is
		// skipped by stepping once more in the same direction, modulo CWC_MAXITEMS.
		if(keyFlags[13] >= 0 && keyFlags[5] >= 0)
		{
			if(keyFlags[14] < 0 || keyFlags[7] < 0)
			{
				carouselOffset = 50;
				int currentEntry = menuSelection[menuDepth];
				int otherEntry = (currentEntry + CWC_MAXITEMS - 1) % CWC_MAXITEMS;
				if(carTypes[car][5] < 0 && currentEntry == 1)
					currentEntry = menuSelection[menuDepth] = (menuSelection[menuDepth] + 1) % CWC_MAXITEMS;
				previewParts[currentEntry] = itemLevels[car][currentEntry];
				previewParts[otherEntry] = itemLevels[car][otherEntry];
			}
		} else
		{
			carouselOffset = -50;
			int currentEntry = menuSelection[menuDepth];
			int otherEntry = (currentEntry + 1) % CWC_MAXITEMS;
			if(carTypes[car][5] < 0 && currentEntry == 1)
				currentEntry = menuSelection[menuDepth] = (menuSelection[menuDepth] + CWC_MAXITEMS - 1) % CWC_MAXITEMS;
			previewParts[currentEntry] = itemLevels[car][currentEntry];
			previewParts[otherEntry] = itemLevels[car][otherEntry];
		}
		// Eases the slide back toward 0 by 13 pixels per frame, clamped so it never overshoots 0.
		if(carouselOffset > 0)
		{
			carouselOffset -= 13;
			if(carouselOffset < 0)
				carouselOffset = 0;
		} else if(carouselOffset < 0)
		{
			carouselOffset += 13;
			if(carouselOffset > 0)
				carouselOffset = 0;
		}
		if(keyFlags[18] < 0)
			goBack();
	}

	/**
	 * Part list of category selectedCategory, where category 0 lists colors. Parts in state 0 can't be
	 * chosen, state 1 opens the purchase dialog, and purchase sets state 2.
	 */
	static void updatePartSelection()
	{
		byte car = raceSetup[0];
		// The car preview is redrawn on the first frame or on a refresh. The stat labels are
		// redrawn only on the first frame or after a purchase.
		if(refreshFlags[menuDepth] || firstFrameInState)
		{
			byte shownCar = raceSetup[0];
			if(firstFrameInState || purchased)
			{
				pushScreen();
				carouselOffset = 0;
				drawScreen(graphics, FixedMath.getText(79), 5, 37, 230, 201, FixedMath.getText(2), null, false, true, false);
				fillFadeBar(graphics, 120, 55, 172, 1, 43, 16777215, 557256, true);
				fillFadeBar(graphics, 120, 139, 172, 1, 43, 16777215, 557256, true);
				computeStats(previewStats, previewParts);
				computeStats(currentStats, itemLevels[raceSetup[0]]);
				int y = 175;
				fonts[0].setPalette(0);
				for(int stat = 0; stat < 4; stat++)
				{
					if(stat == 1)
						continue;
					drawResText((stat != 2 ? labelIds[stat] : (!metricUnits ? labelIds[stat] + 1 : labelIds[stat])), 0, 103, y, Graphics.TOP | Graphics.RIGHT);
					sprites[21].drawFrame(graphics, 5, 135, y + 2, 0);
					y += 14;
				}

				popScreen();
			}
			if(refreshFlags[menuDepth] || firstFrameInState)
			{
				pushScreen();
				// Draws the car from sprite carTypes[car][0] + 7 with previewParts[0] as its
				// palette. The overlay uses previewParts[1], so the car shows the previewed color
				// and the previewed category 1 part.
				int spriteIdx = carTypes[shownCar][0] + 7;
				int frame = spriteIdx == 12 ? 14 : 10;
				sprites[spriteIdx].setPalette(previewParts[0]);
				sprites[spriteIdx].drawFrame(graphics, frame, 60, 275, 0);
				if(carTypes[shownCar][5] > 0)
				{
					int yOffset = sprites[spriteIdx].getOffsetY(10, 0);
					int xOffset = sprites[spriteIdx].getOffsetX(10, 0);
					sprites[6].setPalette(previewParts[1]);
					sprites[6].drawFrame(graphics, carTypes[shownCar][5], 60 + xOffset, 275 + yOffset, 0);
				}
				popScreen();
			}
		}
		drawBackBuffer();
		// The cursor starts on the level currently installed for this category.
		if(firstFrameInState)
			menuSelection[menuDepth] = itemLevels[car][selectedCategory];
		if(selectedCategory == 0)
		{
			int blink = frameCounter % 20;
			int colorIdx = menuSelection[menuDepth];
			// The color swatch fades from the car color toward a blend with white, in 2-pixel
			// steps. Frame 33 at (260, 80) marks the installed color.
			fillGradient(graphics, 99, 69, 43, 23, carColors[car][colorIdx], blendColor(16777215, carColors[car][colorIdx], 50), 2, true);
			if(itemLevels[car][selectedCategory] == colorIdx)
				sprites[27].drawFrame(graphics, 33, 260, 80, 0);
			// colorIdx equals the cursor here, so the outline switches between two colors every 10
			// frames.
			if(colorIdx == menuSelection[menuDepth] && blink < 10)
			{
				graphics.setColor(11524080);
				graphics.drawRect(99, 69, 44, 23);
			} else
			{
				graphics.setColor(7829367);
				graphics.drawRect(99, 69, 44, 23);
			}
		} else
		{
			fonts[0].setPalette(0);
			int part;
			String string;
			// Part 0 shows text 171. Any other part shows text partTextBases[category][part] +
			// part, in palette 2 when the part is locked.
			if ((part = menuSelection[menuDepth]) == 0)
				string = FixedMath.getText(171);
			else
				string = FixedMath.getText(partTextBases[selectedCategory][part] + part);
			if (partStatus[selectedCategory][part] == 0)
			{
				fonts[0].setPalette(2);
			}
			drawText(string, 0, 123, 70, Graphics.VCENTER | Graphics.HCENTER);
			fonts[0].setPalette(1);
			// Owned parts (status 2) show text 270 and the installed mark. Locked and buyable
			// parts show the price, statTable[category][part][0] * 1000, so 12 becomes "12 000$".
			if(partStatus[selectedCategory][part] != 1 && partStatus[selectedCategory][part] != 0)
			{
				drawText(FixedMath.getText(270), 0, 123, 90, Graphics.VCENTER | Graphics.HCENTER);
				if(itemLevels[car][selectedCategory] == part)
					sprites[27].drawFrame(graphics, 33, 260, 80, 0);
			} else
			{
				string = formatNumber(statTable[selectedCategory][part][0] * 1000);
				drawText(string, 0, 123, 90, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		drawScrollArrows(graphics, 30, 210, 80, false);
		drawIconBox(graphics, categoryIcons[selectedCategory], 22, 39, 0);
		refreshFlags[menuDepth] = false;
		short[] stats = carSpecs[raceSetup[0]];
		// Stats are recomputed every frame so the bars follow previewParts as the cursor moves.
		// The value uses palette 0 for an improvement and palette 2 for a loss, with the two
		// swapped for stat 2.
		computeStats(previewStats, previewParts);
		computeStats(currentStats, itemLevels[raceSetup[0]]);
		int y = 175;
		for(int stat = 0; stat < 4; stat++)
		{
			if(stat == 1)
				continue;
			fonts[0].setPalette(0);
			int installedVal = applyStat(stats[stat], stat + 1, currentStats);
			int previewVal = applyStat(stats[stat], stat + 1, previewStats);
			drawStatBar(installedVal, previewVal, stat, 100, y);
			if(stat == 0)
			{
				int unitId = metricUnits ? 20 : 21;
				int speed = !metricUnits ? (previewVal * 1000) / 1609 : previewVal;
				drawText("" + speed + " " + FixedMath.getText(unitId), 0, 167, y, Graphics.TOP | Graphics.LEFT);
				if(installedVal != previewVal)
				{
					fonts[0].setPalette(installedVal < previewVal ? 0 : 2);
					drawText("" + speed + "", 0, 167, y, Graphics.TOP | Graphics.LEFT);
				}
			} else if(stat == 2)
			{
				String decimal = "" + previewVal / 10 + "." + previewVal % 10;
				drawText("" + decimal + " " + FixedMath.getText(stat + 21), 0, 167, y, Graphics.TOP | Graphics.LEFT);
				if(installedVal != previewVal)
				{
					fonts[0].setPalette(installedVal < previewVal ? 2 : 0);
					drawText("" + decimal, 0, 167, y, Graphics.TOP | Graphics.LEFT);
				}
			} else
			{
				drawText("" + previewVal + " " + FixedMath.getText(stat + 21), 0, 167, y, Graphics.TOP | Graphics.LEFT);
				if(installedVal != previewVal)
				{
					fonts[0].setPalette(installedVal < previewVal ? 0 : 2);
					drawText("" + previewVal + "", 0, 167, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			y += 14;
		}

		// Only a buyable part (status 1) gets a message. Text 13 with one button appears when
		// money is short, and text 8 with two buttons (mode 0) otherwise. The box height is 181 or
		// 136, so top = 126 - height / 2 gives 36 or 58.
		if(confirmOpen)
		{
			String message = "";
			int mode = 1;
			int part = menuSelection[menuDepth];
			int price = statTable[selectedCategory][part][0] * 1000;
			if(partStatus[selectedCategory][part] == 1)
			{
				if(money < price)
					message = FixedMath.getText(13);
				else
				{
					message = FixedMath.getText(8);
					mode = 0;
				}
			}
			int boxHeight = 91;
			if(mode == 0)
				boxHeight += 90;
			else
			{
				boxHeight += 45;
				dialogState = 1;
			}
			int result = drawChoiceDialog(message, mode, 126 - (boxHeight >> 1), 188, 70);
			// The purchase applies only on result 1, which only mode 0 returns, with the first
			// button chosen. It marks the part owned, deducts the price, adds it to moneySpent,
			// saves, and sets refreshFlags and purchased so the screen is redrawn.
			if(result == 1)
				try
				{
					partStatus[selectedCategory][part] = 2;
					money -= price;
					moneySpent += price;
					saveGame();
					refreshFlags[menuDepth] = true;
					purchased = true;
				}
				catch(Exception e)
				{
				}
		} else
		{
			int part;
			// For categories above 1 and parts above 0, locked parts show frame 4 of sprite 21 and
			// buyable parts blink frame 6.
			if((part = menuSelection[menuDepth]) > 0 && selectedCategory > 1)
				if(partStatus[selectedCategory][part] == 0)
					sprites[21].drawFrame(graphics, 4, 182, 74, 0);
				else if(partStatus[selectedCategory][part] == 1 && frameCounter % 10 < 5)
					sprites[21].drawFrame(graphics, 6, 182, 74, 0);
			if(partStatus[selectedCategory][menuSelection[menuDepth]] != 0)
				drawSoftkeys(null, FixedMath.getText(1));
			// Disables selection on locked entries.
			if(partStatus[selectedCategory][menuSelection[menuDepth]] == 0)
				selectionEnabled = false;
			else
				selectionEnabled = true;
			// Category 0 pages through the car's colors and other categories through partCounts.
			// On confirm, a buyable part opens the dialog with dialogState 2 (the second button)
			// selected. Any other entry that isn't locked is installed at once and saved.
			if(updateNavigation(menuDepth, selectedCategory == 0 ? carColors[car].length : partCounts[selectedCategory], 13, 14, true))
			{
				if(selectedCategory != 0 && menuSelection[menuDepth] > 0 && partStatus[selectedCategory][menuSelection[menuDepth]] == 1)
				{
					confirmOpen = true;
					dialogState = 2;
				} else if(partStatus[selectedCategory][menuSelection[menuDepth]] != 0)
				{
					itemLevels[car][selectedCategory] = (byte) menuSelection[menuDepth];
					FixedMath.playSound(0, 0, 1);
					saveGame();
				}
			}
			// Any active left or right key (13, 5, 14, 7) updates the preview for this category to
			// the cursor.
			if(keyFlags[13] < 0 || keyFlags[5] < 0 || keyFlags[14] < 0 || keyFlags[7] < 0)
				previewParts[selectedCategory] = (byte) menuSelection[menuDepth];
			// Back returns the cursor to the installed level before leaving.
			if(keyFlags[18] < 0)
			{
				menuSelection[menuDepth] = itemLevels[car][selectedCategory];
				goBack();
			}
		}
	}

	/**
	 * Clears the screen to black, draws text 264 wrapped to 200 pixels and centred at (120, 150),
	 * and shows the left softkey with its pressed state.
	 */
	static void drawLoading()
	{
		graphics.setColor(0);
		fillClippedRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		fonts[0].setPalette(2);
		drawParagraphCentered(wrapText(FixedMath.getText(264), 0, 200), 0, 120, 150, Graphics.VCENTER | Graphics.HCENTER);
		fonts[0].palette = 0;
		drawSoftkeys(null, FixedMath.getText(1));
		drawSoftkeysPressed(-1, 1);
	}

	/**
	 * Draws the backdrop and the message wrapped to 180 pixels at top + 64. Mode 0 draws two
	 * buttons at top + 113 and top + 158, highlighting button dialogState (1 or 2). Mode 1 draws a
	 * single highlighted button with text 0.
	 */
	static int drawChoiceDialog(String message, int mode, int top, int unusedA, int unusedB)
	{
		graphics.setColor(0);
		fillClippedRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		fillGradient(graphics, 0, 67, SCREEN_WIDTH, 156, 7223, 13141, 1, false);
		dialogSprite.drawFrame(graphics, 0, 120, 145, 0);
		fonts[1].setPalette(2);
		drawParagraphCentered(wrapText(message, 1, 180), 1, 120, top + 35 + 7 + 22, Graphics.VCENTER | Graphics.HCENTER);
		int buttonY = top + 70 + 33;
		if(mode == 0)
		{
			drawButton(120, buttonY + 10, dialogState == 1);
			drawButton(120, buttonY + 10 + 45, dialogState == 2);
			drawResText(16, 1, 120, buttonY + 10, Graphics.VCENTER | Graphics.HCENTER);
			drawResText(15, 1, 120, buttonY + 10 + 45, Graphics.VCENTER | Graphics.HCENTER);
		} else if(mode == 1)
		{
			drawButton(120, buttonY, true);
			drawResText(0, 1, 120, buttonY, Graphics.VCENTER | Graphics.HCENTER);
		}
		// 0: still open, 1: first choice, 2: second choice or cancelled
		if(keyFlags[18] < 0)
		{
			confirmOpen = false;
			return 2;
		}
		// While none of the confirm keys 15, 19 or 6 is active, keys 12 or 9 switch dialogState
		// between 1 and 2 (3 - dialogState) in any mode, and keys 11 or 3 do so only in mode 0.
		if(keyFlags[15] >= 0 && keyFlags[19] >= 0 && keyFlags[6] >= 0)
		{
			if(mode == 0 && (keyFlags[11] < 0 || keyFlags[3] < 0) || keyFlags[12] < 0 || keyFlags[9] < 0)
				dialogState = 3 - dialogState;
			return 0;
		}
		// A confirm key closes the dialog. Mode 1 reports 2, and any other mode reports the
		// highlighted choice.
		confirmOpen = false;
		if(mode == 1)
			return 2;
		return dialogState;
	}

	/**
	 * Rows are 30 pixels apart, and a block of rowCount rows is centred in 197 pixels below y 28:
	 * with 3 rows the block is 86 high and row 0 starts at 28 + 55 = 83. Each entry packs a high
	 * and a low 16-bit value. Kind 0 is a location, 1 a location with a race type, 2 a car, and 3
	 * a category with a part.
	 */
	static final void drawUnlockEntry(Graphics g, int row, int rowCount, int kind, int index)
	{
		int top = 28 + ((197 - ((rowCount - 1) * 30 + 26)) >> 1) + row * 30;
		int textY = top + 13;
		fonts[0].setPalette(0);
		int high = newUnlocks[kind][index] >> 16;
		int low = newUnlocks[kind][index] & 65535;
		String string;
		if(kind == 0)
		{
			string = FixedMath.getText(trackInfo[low][1]);
			drawIconBox(g, 19, 68, top, 0);
			drawText(string, 0, 122, textY, Graphics.VCENTER | Graphics.LEFT);
		} else if(kind == 3)
		{
			string = FixedMath.getText(categoryTextIds[high]);
			string += "\n" + FixedMath.getText(partTextBases[high][low] + low);
			drawIconBox(g, categoryIcons[high], 68, top, 0);
			drawText(string, 0, 122, textY, Graphics.VCENTER | Graphics.LEFT);
		} else if(kind == 2)
		{
			string = FixedMath.getText(carTypes[low][3]);
			drawIconBox(g, 16, 68, top, 0);
			drawText(string, 0, 122, textY, Graphics.VCENTER | Graphics.LEFT);
		} else if(kind == 1)
		{
			string = FixedMath.getText(trackInfo[high][1]);
			string += "\n" + FixedMath.getText(raceTypes[low][0]);
			drawIconBox(g, raceTypes[low][1], 68, top, 0);
			drawText(string, 0, 122, textY, Graphics.VCENTER | Graphics.LEFT);
		}
	}

	/**
	 * Uses the menuLanguageTextIds list when entered from state 19 and startLanguageTextIds
	 * otherwise. On the first frame the cursor goes to the current language, or 0 if it is
	 * negative. Every frame it redraws the title (282 or 17) and one button per language, 30
	 * pixels apart from y 60.
	 */
	static final void updateLanguageMenu()
	{
		int y = 0;
		int[] textIds;
		if(previousState == 19)
			textIds = menuLanguageTextIds;
		else
			textIds = startLanguageTextIds;
		if(firstFrameInState)
			if(language >= 0)
				menuSelection[0] = language;
			else
				menuSelection[0] = 0;
		// Up and down (2 and 8) move the selection; confirm and back are read further down.
		updateNavigation(0, textIds.length, 11, 12, true);
		setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(0);
		fillClippedRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		y += 30;
		fonts[1].setPalette(2);
		if(previousState == 19)
			drawTextOpt(FixedMath.getText(282), 1, 120, y, Graphics.VCENTER | Graphics.HCENTER, false);
		else
			drawTextOpt(FixedMath.getText(17), 1, 120, y, Graphics.VCENTER | Graphics.HCENTER, false);
		y += 30;
		for(int item = 0; item < textIds.length; item++)
		{
			fonts[1].setPalette(0);
			drawButton(120, y, false);
			if(item == menuSelection[0])
			{
				drawButton(120, y, true);
				fonts[1].setPalette(1);
			}
			drawResTextOpt(textIds[item], 1, 120, y, Graphics.VCENTER | Graphics.HCENTER, false);
			y += 30;
		}

		if(previousState == 19)
			drawSoftkeys(FixedMath.getText(2), null);
		// Keys 11/3 and 12/9 only copy the selection to scrollOffset. Back in menu 19 returns to
		// state 19. A confirm saves the selection, then loads texts and changes state.
		if(keyFlags[12 - 1] >= 0 && keyFlags[3 + 0] >= 0)
		{
			if(keyFlags[6 + 6] >= 0 && keyFlags[9 + 0] >= 0)
			{
				if(keyFlags[15] >= 0 && keyFlags[19] >= 0 && keyFlags[6 + 0] >= 0)
				{
					if(keyFlags[18] < 0 && previousState == 19)
						setState(19);
				} else
				{
					// From state 19, it reloads resource 0 in the new language, sets the status
					// text to 283 + language and returns to 19. Otherwise it loads resource 2,
					// sets text 2 + language, wraps text 8 to 218 pixels into messageLines and
					// enters state 14. Both paths save.
					language = menuSelection[0];
					clearKeyState();
					if(previousState == 19)
					{
						FixedMath.selectResource(0, language);
						statusText = FixedMath.getText(283 + language);
						setState(19);
						saveGame();
					} else
					{
						clearKeyState();
						FixedMath.selectResource(2, language);
						statusText = FixedMath.getText(2 + language);
						messageLines = wrapText(FixedMath.getText(8), 0, 218);
						setState(14);
						saveGame();
					}
				}
			} else
				GameCanvas.scrollOffset = menuSelection[0];
		} else
			GameCanvas.scrollOffset = menuSelection[0];
	}

	/**
	 * On the first frame, or when justShown is set, it draws the full prompt with text 5 and
	 * resets the cursor to 0. Every frame it repaints only the button area and draws two buttons
	 * at y 165 and 193 with texts 6 and 7. Confirming applies the sound choice and moves on with
	 * setStateWithPending(12, 15).
	 */
	static final void updateSettingsPrompt()
	{
		if(firstFrameInState || justShown)
		{
			graphics.setColor(0);
			fillClippedRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			fillGradient(graphics, 0, 82, SCREEN_WIDTH, 156, 7223, 13141, 1, false);
			dialogSprite.drawFrame(graphics, 0, 120, 160, 0);
			menuSelection[0] = 0;
			fonts[1].palette = 1;
			drawLines(wrapText(FixedMath.getText(5), 1, 235), 1, 120, 116, Graphics.VCENTER | Graphics.HCENTER);
			// An exception from drawSoftkeys is ignored, so the rest of the frame still runs.
			try
			{
				drawSoftkeys(null, null);
			}
			catch(Exception e)
			{
			}
		}
		// The backdrop gradient is redrawn only inside this clip, which clears the buttons without
		// erasing the message above.
		graphics.setClip(10, 143, 220, 81);
		fillGradient(graphics, 0, 82, SCREEN_WIDTH, 156, 7223, 13141, 1, false);
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		for(int i = 0; i < 2; i++)
		{
			drawButton(120, 165 + i * 28, i == menuSelection[0]);
			if(i == menuSelection[0] && MenuInput.isInputBlocked())
				fonts[1].palette = 1;
			else
				fonts[1].palette = 0;
			drawResText(6 + i, 1, 120, 165 + i * 28, Graphics.VCENTER | Graphics.HCENTER);
		}
		if(updateNavigation(0, 2, 12 - 1, 13 - 1, true))
		{
			// Choice 1 turns soundOn on.
			soundOn = menuSelection[0] == 1;
			applySoundState();
			soundPromptAnswered = true;
			setStateWithPending(12, 15);
			overlayHidden = false;
		}
	}

	static {
	    // pairs of entries: shape id, then the outline points of that shape
	    vertexTable = new byte[][][]{
	        {{0}},
	        {
	            {-10, -4, 0}, {0, -1, 0}, {9, 0, 0}, {21, 0, 0}, {27, -1, 0}, {32, 1, 0}, {35, -1, 0}, {39, 2, 0},
	            {38, 6, 0}, {36, 8, 0}, {29, 7, 0}, {24, 12, 0}, {15, 14, 0}, {4, 9, 0}, {0, 9, 0}, {-1, 7, 0},
	            {-4, 7, 0}, {-12, 13, 0}, {-19, 13, 0}, {-24, 10, 0}, {-28, 10, 0}, {-31, 12, 0}, {-34, 12, 0},
	            {-40, 6, 0}, {-39, 3, 0}, {-34, -1, 0}, {-28, 0, 0}, {-23, -1, 0}, {-18, 0, 0}, {-10, -4, 0},
	            {4, -13, 0}, {15, -13, 0}, {25, -5, 0}, {27, -1, 0}
	        },
	        {
	            {2}
	        },
	        {
	            {-21, 2, 0}, {-27, -4, 0}, {-27, -10, 0}, {-22, -16, 0}, {-20, -15, 0}, {-5, -15, 0}, {-2, -12, 0},
	            {-2, -7, 0}, {0, -4, 0}, {18, -4, 0}, {24, 2, 0}, {24, 10, 0}, {20, 14, 0}, {12, 15, 0}, {8, 12, 0},
	            {5, 12, 0}, {0, 16, 0}, {-5, 16, 0}, {-12, 8, 0}, {-21, 2, 0}, {-20, 0, 0}, {-23, -2, 0},
	            {-23, -4, 0}, {-25, -6, 0}, {-24, -10, 0}, {-21, -11, 0}, {-20, -15, 0}
	        },
	        {
	            {5}
	        },
	        {
	            {-14, -9, 0}, {-7, -6, 0}, {-2, 0, 0}, {3, -1, 0}, {14, -1, 0}, {17, -2, 0}, {20, -6, 0},
	            {22, -10, 0}, {26, -10, 0}, {29, -9, 0}, {32, -6, 0}, {32, 0, 0}, {31, 1, 0}, {33, 3, 0},
	            {32, 6, 0}, {31, 9, 0}, {28, 11, 0}, {20, 11, 0}, {18, 9, 0}, {-6, 9, 0}, {-10, 12, 0},
	            {-12, 16, 0}, {-21, 16, 0}, {-29, 12, 0}, {-34, 7, 0}, {-34, 0, 0}, {-31, -5, 0}, {-27, -11, 0},
	            {-14, -9, 0}, {-11, -10, 0}, {-4, -16, 0}, {1, -16, 0}, {4, -15, 0}, {5, -12, 0}, {8, -9, 0},
	            {16, -9, 0}, {18, -11, 0}, {22, -10, 0}
	        },
	        {
	            {1}
	        },
	        {
	            {24, -11, 0}, {25, -9, 0}, {21, -1, 0}, {21, 3, 0}, {25, 7, 0}, {32, 8, 0}, {37, 6, 0}, {38, 7, 0},
	            {38, 12, 0}, {32, 17, 0}, {26, 17, 0}, {20, 14, 0}, {11, 13, 0}, {3, 15, 0}, {-5, 17, 0},
	            {-13, 14, 0}, {-17, 14, 0}, {-25, 17, 0}, {-36, 17, 0}, {-38, 16, 0}, {-43, 9, 0}, {-43, 7, 0},
	            {-40, 3, 0}, {-35, 1, 0}, {-30, -4, 0}, {-31, -7, 0}, {-30, -11, 0}, {-21, -16, 0}, {-11, -16, 0},
	            {-2, -11, 0}, {0, -11, 0}, {5, -9, 0}, {13, -11, 0}, {24, -11, 0}, {34, -12, 0}, {39, -10, 0},
	            {43, -5, 0}, {43, -3, 0}, {42, 0, 0}, {38, 7, 0}
	        },
	        {
	            {4}
	        },
	        {
	            {-22, 19, 0}, {-24, 17, 0}, {-31, 17, 0}, {-36, 15, 0}, {-38, 13, 0}, {-40, 12, 0}, {-43, 8, 0},
	            {-43, 0, 0}, {-37, -5, 0}, {-37, -7, 0}, {-35, -10, 0}, {-34, -12, 0}, {-29, -16, 0}, {-23, -18, 0},
	            {-19, -18, 0}, {-17, -20, 0}, {-12, -22, 0}, {-6, -24, 0}, {-5, -25, 0}, {0, -25, 0}, {3, -24, 0},
	            {12, -19, 0}, {16, -18, 0}, {20, -18, 0}, {23, -15, 0}, {23, -5, 0}, {24, -3, 0}, {32, 4, 0},
	            {39, 7, 0}, {42, 10, 0}, {42, 17, 0}, {39, 20, 0}, {26, 20, 0}, {24, 19, 0}, {18, 15, 0},
	            {5, 15, 0}, {0, 12, 0}, {-1, 12, 0}, {-5, 14, 0}, {-9, 18, 0}, {-9, 19, 0}, {-13, 22, 0},
	            {-18, 22, 0}, {-22, 19, 0}, {-20, 17, 0}, {-20, 15, 0}, {-22, 14, 0}, {-25, 11, 0}, {-26, 11, 0},
	            {-28, 9, 0}, {-30, 8, 0}, {-30, 5, 0}, {-27, 3, 0}, {-24, 0, 0}, {-24, -3, 0}, {-28, -7, 0},
	            {-37, -7, 0}
	        },
	        {
	            {3}
	        },
	        {
	            {0, -9, 0}, {1, -12, 0}, {4, -15, 0}, {13, -15, 0}, {15, -13, 0}, {15, -10, 0}, {16, -6, 0},
	            {18, -4, 0}, {20, -4, 0}, {24, -1, 0}, {24, 2, 0}, {22, 6, 0}, {22, 11, 0}, {20, 13, 0},
	            {16, 14, 0}, {11, 12, 0}, {9, 12, 0}, {4, 16, 0}, {-9, 16, 0}, {-13, 14, 0}, {-18, 10, 0},
	            {-18, 7, 0}, {-17, 5, 0}, {-22, 0, 0}, {-22, -3, 0}, {-20, -5, 0}, {-16, -5, 0}, {-13, -2, 0},
	            {-10, -2, 0}, {-8, -3, 0}, {-3, -8, 0}, {0, -9, 0}, {3, -5, 0}, {5, 0, 0}, {8, 3, 0},
	            {12, 3, 0}, {16, 0, 0}, {18, -4, 0}
	        }
	    };
	    // One (triangle, vertex) pair per location, in location order: location 0 uses triangle
	    // 296, vertex 0.
	    slotPositions = new int[]{296, 0, 492, 0, 561, 0, 521, 2, 567, 1, 654, 2};
	    selectedLocationLocked = false;
	    // One row per location, indexed the same way as slotPositions. drawTrackList reads columns
	    // 0, 1 and 2.
	    locationStats = new int[][]{{1700, 671, 13}, {1700, 320, 14}, {1600, 445, 15}, {1700, 650, 16}, {1600, 481, 15}, {1600, 434, 14}};
	    selectedRaceLocked = false;
	}
}
