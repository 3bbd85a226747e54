import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	private static int[] workBuffer;
	
	static final int[][] colorsC;
	
	private static int frameCount;
	
	static int tickCount;
	static long lastTickTime;
	
	static int gameMode;
	static boolean menu2;
	
	private static int[] frameDelays;
	
	static Sprite[] sprites;
	
	private static byte[][] animOffsets;
	
	static Sprite[] fonts;
	
	private static short[] charIndex;
	
	private static short[][] animTimings;
	
	private static Image[][] animFrames;	
	
	private static int introStep;
	private static int levelScore;
	
	private static int[] layoutParams;
	private static int baseX, baseY;
	private static int panelWidth, panelHeight;
	private static int borderColor;
	private static int fillColor;
	private static int boxColor;
	private static int textColor;
	private static int highlightColor;
	private static int accentColor;
	private static int fogStart;	
	private static int evenColor, oddColor;
	
	static int tileWidth, tileHeight;
	private static int bottomColor;
	private static int subtitleColor;
	
	static byte rowCount;
	static int stepLength;
	static int startOffset;
	static int activeCount;
	static int activeMask;
	
	static int segmentCount;
	static int[] angleX, angleY;
	static byte[] angleSteps;	
	static boolean fastMode;
	static int frameIndex;
	
	private static int shapeCount;
	private static byte[] extraBytes;
	private static short[][][] polyData;
	static short[][] sceneIndex;
	
	private static int pointCount;
	private static int[] pointIds;
	private static int[][] paletteIndices;
	private static byte[] pointFlags;
	
	static short[][] sceneA;
	static short[][] sceneB;
	
	static int[] spriteOffsetX, spriteOffsetY;
	private static int markerCount;
	static byte[] flags;
	static short[] markerPositions;
	
	static short[] itemOffsets;
	
	static byte[] bytesB;
	
	private static int extraCount;
	private static int[] extraColors;
	private static short[] depthA, depthB;
	
	private static int[] bannerWidths;
	private static int[] bannerHeights;
	private static int[] bannerOffsets;
	
	static int[] slotValues;
	static byte[] currentSlot;
	private static int[][] frameMasks;
	static int[][] framePalettes;
	private static byte[] frameTypes;
	static short[][] frameBounds;
	
	private static int[] charCodes2;
	
	private static boolean[] spriteUsed;
	
	
	private static int loadStageData(int resId, Sprite2 sprite)	// reads entry resId of resource /6 into sprite; palettes are only kept for sprite.kind 0
	{
		// Stays -1 when the resource cannot be read. Any exception is swallowed, so the sprite may
		// be left partly filled.
		int res = -1;
		try
		{
			FixedMath.openResource("/6");
			FixedMath.selectEntry(resId);
			
			sprite.reset(0, 0, 0, 0);
			
			res = FixedMath.readByte();
			sprite.looping = (FixedMath.readByte() != 0);
			sprite.scale = FixedMath.readShort() << 12;
			
			sprite.speed = FixedMath.scale(FixedMath.readShort(), 8);
			
			for (int i = 0; i < 4; i++)	
			{
				int time = FixedMath.readShort() << 12;
				// Durations are raw << 12 fixed point scaled by 10/36: raw 36 gives 147456 * 10 /
				// 36 = 40960, which is 10.0 with a 12-bit fraction. The product time * 10 fits in
				// an int only for raw values up to 52428.
				sprite.self[i] = time * 10 / 36;
			}
			
			int framesCount = FixedMath.readByte();
			// One extra slot, so entry 0 is the start at 0 and entry i + 1 holds the offset of
			// frame i.
			sprite.frameOffsets = new int[framesCount + 1];
			sprite.frameOffsets[0] = 0;
			
			for (int i = 0; i < framesCount; i++)
			{
				int time = FixedMath.readShort() << 12;
				sprite.frameOffsets[i + 1] = time * 10 / 36;
			}

			sprite.params = new short[12];
			
			// The multiply binds before the shift, so this is raw / 100 with a 12-bit fraction:
			// raw 50 gives (500 << 12) / 1000 = 2048, i.e. 0.5.
			sprite.params[0] = (short)((FixedMath.readByte() * 10 << 12) / 1000);
			sprite.params[1] = (short)((FixedMath.readByte() * 10 << 12) / 1000);
			sprite.params[2] = (short)(FixedMath.readByte() * 100); 
			sprite.baseParam = sprite.params[2];
			
			sprite.params[4] = (short)FixedMath.readByte(); 
			sprite.params[5] = (short)FixedMath.readByte(); 
			sprite.params[6] = (short)FixedMath.readByte(); 
			sprite.params[7] = (short)FixedMath.readByte();
			sprite.params[8] = (short)FixedMath.readByte();
			
			sprite.params[9] = (short)(FixedMath.readByte() * 10);
			
			sprite.params[10] = (short)FixedMath.readByte(); 
			sprite.params[11] = (short)FixedMath.readByte();
			
			if (sprite.kind == 0)
			{
				// Palettes are static on Sprite2, so loading a kind 0 sprite replaces them for
				// every instance.
				Sprite2.palettes = new byte[6][];
				
				for (int i = 0; i < Sprite2.palettes.length; i++)
				{
					int count = FixedMath.readByte();
					Sprite2.palettes[i] = new byte[count * 3];
					
					if (count > 0)
						FixedMath.readBytes(Sprite2.palettes[i], 0, Sprite2.palettes[i].length);
				}
			}
			else
			{
				// Other kinds still consume the six palette blocks so that mode is read from the
				// right position.
				for (int i = 0; i < 6; i++)
					FixedMath.skip(FixedMath.readByte() * 3);
			}
			
			sprite.mode = (byte)FixedMath.readByte();
		}
		catch (Exception e)
		{
		}
		
		return res;
	}
		
	
	private static void loadFrameData(int frameNum)
	{
		// Relies on resource /6 already being open. Nothing here catches exceptions, so a read
		// failure reaches the caller.
		FixedMath.selectEntry(colorsC[frameNum][0]);
		
		frameDelays[frameNum] = FixedMath.readByte();
		// These 13 bytes match the looping flag, scale, speed and four timings that loadStageData
		// reads after its first byte.
		FixedMath.skip(13);
		// The byte read here is the frame count. The 11 bytes match params 0-2 and 4-11, one byte
		// each.
		FixedMath.skip(11 + FixedMath.readByte() * 2);
		
		for (int j = 0; j < 6; j++)
		{
			FixedMath.skip(FixedMath.readByte() * 3);
		}
				
		int framePalCount = FixedMath.readByte();
		framePalettes[frameNum] = new int[framePalCount];

		for (int j = 0; j < framePalettes[frameNum].length; j++)
		{
			// Packs the three bytes as opaque 0xAARRGGBB.
			framePalettes[frameNum][j] = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
		}
		 
		frameTypes[frameNum] = (byte)FixedMath.readByte();
		
		frameBounds[frameNum][0] = (short)FixedMath.readShort();
		frameBounds[frameNum][1] = (short)FixedMath.readShort();
		frameBounds[frameNum][2] = (short)FixedMath.readByte();
		frameBounds[frameNum][3] = (short)FixedMath.readByte();
		
		int bitsInfo = FixedMath.readByte();
		
		for (int j = 0; j < bitsInfo; j++)
		{
			// The index must be below 9, the second dimension of frameMasks.
			int index = FixedMath.readByte();
			
			frameMasks[frameNum][index] = FixedMath.readShort();
		}
		
		for (int j = 0; j < 9; j++)
		{
			// Bit 0 is forced on in every mask, so palette colour 0 is always enabled.
			frameMasks[frameNum][j] |= 1;
		}
		
		// mask 0 enables every palette colour
		frameMasks[frameNum][0] = (1 << framePalCount) - 1;
	}
	
	private static void initTables()
	{
		charIndex = new short[560];
		animTimings = new short[2][4];
		
		try
		{
			// Any exception in this method is swallowed, leaving the tables at their defaults.
			int size = charCodes2.length;
		
			for (int i = 0; i < charIndex.length; i++)
			{
				charIndex[i] = 0; // fill with default values
			}

			for (int i = 0; i < size; i++)
			{
				// Every code in charCodes2 must be below 560. This maps each code back to its
				// position in charCodes2.
				charIndex[charCodes2[i]] = (byte)i;
			}
						
			for (int i = 0; i < animTimings.length; i++)
			{
				// Reads entries 1 and 2 of whatever resource FixedMath has open at call time, one
				// row per font.
				FixedMath.selectEntry(i + 1);
				
				for (int j = 0; j < animTimings[i].length; j++)
				{
					animTimings[i][j] = (short)(FixedMath.readShort());
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	
	private static void loadAnimation(int resId, int fontId)
	{
		fonts[fontId] = null;
		fonts[fontId] = new Sprite();
		fonts[fontId].load(FixedMath.loadEntry(resId), 0, 0, -1);
		
		// Both fonts reference the same charIndex array.
		fonts[fontId].charMap = charIndex;
		// fontId must be 0 or 1, the rows of animTimings.
		fonts[fontId].metrics = animTimings[fontId];
	}
	
	
	private static void loadLevel(int resId, int colorsId)	// reads level resId from resource /2; colorsId selects the entry whose item offsets are kept
	{
		try
		{
			FixedMath.openResource("/2");
			FixedMath.selectEntry(resId);
			
			// Read only for entry colorsId. Further down it says how many segment blocks to skip.
			int pais = 0;
			
			int specialAnimsCount = FixedMath.readByte();
			for (int pi = 0; pi < specialAnimsCount; pi++)
			{
				FixedMath.skip(7);
				
				int animSize;
				
				if (pi == colorsId)
					pais = FixedMath.readByte();	
				else
					FixedMath.readByte();
				
				FixedMath.skip(2 + 4 * 9);	// skipping
				
				FixedMath.skip(FixedMath.readByte() * 5);	// skipping
				
				animSize = FixedMath.readShort();
				
				// When colorsId is not below specialAnimsCount, itemOffsets keeps its previous
				// array.
				if (pi == colorsId)
				{
					itemOffsets = new short[animSize];
					for (int ai = 0; ai < animSize; ai++)
					{
						short value = (short)FixedMath.readShort();
						itemOffsets[ai] = value;
					}
				}
				else
				{
					FixedMath.skip(animSize << 1);	// skipping
				}
			}
						
			layoutParams = new int[7];
			
			layoutParams[0] = FixedMath.readByte();
			layoutParams[1] = FixedMath.readByte();
			baseX = 0 + FixedMath.readByte();
			baseY = 0 + FixedMath.readByte();
		
			panelWidth = FixedMath.readByte();
			panelHeight = FixedMath.readByte();
			
			// Both branches read the same six bytes, so later fields stay aligned.
			if (!menu2)
			{
				borderColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
				fillColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			}
			else	// colors are read but replaced by fixed ones
			{
				borderColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
				fillColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
				
				borderColor = 0xFF115381;
				fillColor = 0xFF176FAD;				
			}
			
			// Blends 100/256 of black over borderColor, scaling each channel to about 61%: 0x80
			// becomes 128 * 156 >> 8 = 78.
			boxColor = blendColor(0, borderColor, 100);
			
			textColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			highlightColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			accentColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			
			int fogStartFixed = FixedMath.readShort();
			fogStart = fogStartFixed;
			
			layoutParams[2] = FixedMath.readByte();
			layoutParams[3] = FixedMath.readByte();
			
			layoutParams[4] = FixedMath.readShort();
			layoutParams[5] = FixedMath.readShort();
			layoutParams[6] = FixedMath.readShort();
			
			evenColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			oddColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);

			// Bytes read only to advance the stream. Their number must match the file layout.
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			
			tileWidth = FixedMath.readShort();
			tileHeight = FixedMath.readShort();
			
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			
			// high nibble: row count, low nibble: mask of active rows
			byte layoutFlags = (byte)FixedMath.readByte();
			
			// Only bits 4-6 give rowCount, so it ranges 0-7. A value of 0 makes the division below
			// throw, and the catch then drops the rest of the level.
			rowCount = (byte)((layoutFlags & 0x70) >> 4);
			activeMask = (byte)((layoutFlags & 0x0F));
			stepLength = ((tileWidth << 1) / rowCount);
			// Centres the rows on 0: tileWidth 30 and 3 rows give stepLength 20 and startOffset
			// -30 + 10 = -20, so rows sit at -20, 0 and 20.
			startOffset = (-(stepLength * rowCount) / 2) + (stepLength / 2);
			activeCount = 0;
			
			// Counts only mask bits within the first rowCount rows.
			for (int i = 0; i < rowCount; i++)
				if (((activeMask >> i) & 1) == 1)
					activeCount++;
			
			bottomColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			subtitleColor = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
			
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readShort();
			FixedMath.readShort();
			FixedMath.readShort();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readShort();
			FixedMath.readByte();
			FixedMath.readByte();
			FixedMath.readByte();
			
			extraCount = FixedMath.readByte();	
			if (extraCount != 0) 	// colors and depths
			{
				extraColors = new int[extraCount];
				depthA = new short[extraCount];
				depthB = new short[extraCount];
								
				for (int i = 0; i < extraCount; i++)
				{
					extraColors[i] = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
					depthA[i] = (short)FixedMath.readShort();
					depthB[i] = (short)FixedMath.readShort();
				}
			}
			else
			{
				extraColors = null;	
				depthA = null;	
				depthB = null;	
			}
				
			int spriteOffsetsCount = FixedMath.readShort();
			
			// With a count of 0 these arrays keep their previous contents.
			if (spriteOffsetsCount > 0)
			{
				spriteOffsetX = new int[spriteOffsetsCount];
				spriteOffsetY = new int[spriteOffsetsCount];
				sceneA = new short[spriteOffsetsCount][];
				sceneB = new short[spriteOffsetsCount][];
			
				for (int i = 0; i < spriteOffsetsCount; i++)
				{
					// 255 marks an unused value
					int st1_1 = FixedMath.readByte();
					if (st1_1 == 255) st1_1 = -1;	
					int st1_2 = FixedMath.readByte();
					if (st1_2 == 255) st1_2 = -1;	
					int st2_1 = FixedMath.readByte();
					if (st2_1 == 255) st2_1 = -1;	
					int st2_2 = FixedMath.readByte();
					if (st2_2 == 255) st2_2 = -1;

					// A scene slot is filled only when both values are valid. Otherwise it stays
					// null and refreshSprites passes over it.
					if (st1_1 >= 0 && st1_2 >= 0)
					{					
						sceneA[i] = new short[2];
						
						sceneA[i][0] = (short)st1_1;
						sceneA[i][1] = (short)st1_2;
					}
					if (st2_1 >= 0 && st2_2 >= 0)
					{					
						sceneB[i] = new short[3];
						
						sceneB[i][0] = (short)st2_1;
						sceneB[i][1] = (short)st2_2;
						
						sceneB[i][2] = 0;
					}
					spriteOffsetX[i] = FixedMath.readShort();
					spriteOffsetY[i] = FixedMath.readShort();
				}
			}
			
			shapeCount = FixedMath.readShort();
			
			if (shapeCount > 0)	
			{
				extraBytes = new byte[shapeCount];
				polyData = new short[shapeCount][][];
				sceneIndex = new short[shapeCount][];
				
				for (int i = 0; i < shapeCount; i++)
				{
					int count;
					
					if ((count = FixedMath.readByte()) > 0)
					{
						// count pairs of shorts.
						sceneIndex[i] = new short[count << 1];
						for (int j = 0; j < sceneIndex[i].length; j++)
						{
							sceneIndex[i][j] = (short)FixedMath.readShort();
						}
					}
					extraBytes[i] = (byte)FixedMath.readByte();

					polyData[i] = new short[extraBytes[i]][];
					
					for (int j = 0; j < extraBytes[i]; j++)
					{
						// Type 0 carries three bytes, types 1 and 3 four shorts, type 2 six
						// shorts. Any other type leaves the slot null and reads nothing more.
						byte polyType = (byte)FixedMath.readByte();
						
						if (polyType == 0)
						{
							polyData[i][j] = new short[4];
							polyData[i][j][0] = polyType;
							polyData[i][j][1] = (short)FixedMath.readByte();
							polyData[i][j][2] = (short)FixedMath.readByte();
							polyData[i][j][3] = (short)FixedMath.readByte();
						}
						else if (polyType == 1)
						{
							polyData[i][j] = new short[5];
							polyData[i][j][0] = polyType;
							polyData[i][j][1] = (short)FixedMath.readShort();
							polyData[i][j][2] = (short)FixedMath.readShort();
							polyData[i][j][3] = (short)FixedMath.readShort();
							polyData[i][j][4] = (short)FixedMath.readShort();
						}
						else if (polyType == 2)
						{
							polyData[i][j] = new short[7];
							polyData[i][j][0] = polyType;
							polyData[i][j][1] = (short)FixedMath.readShort();
							polyData[i][j][2] = (short)FixedMath.readShort();
							polyData[i][j][3] = (short)FixedMath.readShort();
							polyData[i][j][4] = (short)FixedMath.readShort();
							polyData[i][j][5] = (short)FixedMath.readShort();
							polyData[i][j][6] = (short)FixedMath.readShort();
						}
						else if (polyType == 3)
						{
							polyData[i][j] = new short[5];
							polyData[i][j][0] = polyType;
							polyData[i][j][1] = (short)FixedMath.readShort();
							polyData[i][j][2] = (short)FixedMath.readShort();
							polyData[i][j][3] = (short)FixedMath.readShort();
							polyData[i][j][4] = (short)FixedMath.readShort();
						}
					}
				}
			}
			
			pointCount = FixedMath.readShort();
			if (pointCount > 0)
			{
				pointIds = new int[pointCount];
				pointFlags = new byte[pointCount];
				paletteIndices = new int[pointCount][2];
				
				for (int i = 0; i < pointCount; i++)
				{
					pointIds[i] = FixedMath.readShort();
					pointFlags[i] = (byte)FixedMath.readByte();

					for (int j = 0; j < 2; j++)
					{
						paletteIndices[i][j] = 0xFF000000 | (FixedMath.readByte() << 16) | ((FixedMath.readByte() & 0xFF) << 8) | (FixedMath.readByte() & 0xFF);
					}
				}
			}
				
			markerCount = FixedMath.readShort();
			if (markerCount > 0)
			{
				flags = new byte[markerCount];
				markerPositions = new short[markerCount];
				
				for (int i = 0; i < markerCount; i++)
				{
					flags[i] = (byte)FixedMath.readByte();
					markerPositions[i] = (short)FixedMath.readShort();
				}
			}
			
			Sprite2.hitBoxes = new int[8][];
			for (int i = 0; i < 8; i++)
				Sprite2.hitBoxes[i] = new int[2];
			
			FixedMath.readByte();
			// Each pass overwrites segmentCount, which is read afresh below.
			for (int i = 0; i < pais; i++)
				FixedMath.skip((segmentCount = FixedMath.readShort()) * 5);

			angleX = new int[segmentCount = FixedMath.readShort()];
			angleY = new int[segmentCount];
			angleSteps = new byte[segmentCount];
			
			for (int i = 0; i < angleX.length; i++)
			{
				// two signed 5-bit angles and a 6-bit step count
				int angle = FixedMath.readShort();
				
				// Bits 15-11 give ax and bits 10-6 give ay, each sign-extended so 16..31 become
				// -16..-1. Bits 5-0 are the step count.
				int ax = (angle >> 11) & 0x1F;
				if (ax > 15)
					ax -= 32;
					
				// Example: ax 9 gives (9 << 11) / 360 = 51. ax -3 gives -6144 / 360 = -17,
				// truncated toward zero.
				angleX[i] = (ax << 11) / 360;

				int ay = (angle >> 6) & 0x1F;
				if (ay > 15)
					ay -= 32;
				angleY[i] = (ay << 11) / 360;
				angleSteps[i] = (byte)(angle & 63);
			}
			
			for (int i = 0; i < angleX.length; i++)
			{
				short frwa = (short)FixedMath.readShort();		
				// itemOffsets must hold at least segmentCount entries. An offset of zero takes the
				// value from this list.
				if (itemOffsets[i] == 0)
				{
					itemOffsets[i] = frwa;
				}
				// Tag 0x4000 means the low 11 bits index flags, whose unsigned value picks a
				// sceneA entry, and that entry must exist. In mode 5 the item is cleared unless
				// the entry's second value is 1.
				if ((itemOffsets[i] & 0xF000) == 0x4000)
				{
					int val = (int)((itemOffsets[i] & 0x7FF));
					int a1 = flags[val];
					a1 &= 0xFF;
					short a3 = sceneA[a1][1];
					
					if (gameMode == 5)
					{
						if (a3 != 1)
							itemOffsets[i] = 0;
					}
				}
			}
			
			bytesB = new byte[angleX.length];
			for (int i = 0; i < bytesB.length; i++)
				bytesB[i] = (byte)FixedMath.readByte();
			
			// The first 10 slots are kept apart: scene entry i uses slot i + 10, matching what
			// refreshSprites passes to buildComposite.
			animFrames = new Image[spriteOffsetsCount + 10][];
			animOffsets = new byte[spriteOffsetsCount + 10][];
			
			if (gameMode == 5 || gameMode == 2 || gameMode == 3)
				fastMode = false;
			else
				fastMode = true;
			frameIndex = 0;
									
			bannerWidths = new int[4];
			bannerWidths[0] = 400;
			bannerWidths[1] = 400;
			bannerWidths[2] = 380;
			bannerWidths[3] = 370;
			
			bannerHeights = new int[4];
			bannerHeights[0] = 118;
			bannerHeights[1] = 118;
			bannerHeights[2] = 120;
			bannerHeights[3] = 115;
			
			bannerOffsets = new int[4];
			bannerOffsets[0] = 0;
			bannerOffsets[1] = 0;
			bannerOffsets[2] = 10;
			bannerOffsets[3] = 20;
			
			FixedMath.closeResource();
		}
		catch (Exception e)
		{
			
		}
	}
	
	private static void refreshSprites(boolean doLoad)
	{
		// Needs sceneA and sceneB set by loadLevel. With doLoad false this only marks sprites as
		// used; with true it builds the composites.
		for (int i = 0; i < sceneA.length; i++)
		{
			if (sceneA[i] != null)
			{
				short spr = sceneA[i][0];
				short entry = sceneA[i][1];
				
				if (doLoad)
				{
					buildComposite(i + 10, spr, entry, -1, -1, 4);
				}
				else
					spriteUsed[spr] = true;
				
				short spr2 = -1;
				
				if (sceneB[i] != null)
				{
					if ((spr2 = sceneB[i][0]) >= 0)
						if (!doLoad)
							spriteUsed[spr2] = true;
				}
			}
		}
		
		// Sources are released in a second pass because several entries may share one sprite.
		// Clearing a sprite in the first pass would leave a null for a later buildComposite.
		if (doLoad)
		{
			for (int i = 0; i < sceneA.length; i++)
			{
				if (sceneA[i] != null)
				{
					short spr2;
					
					if ((spr2 = sceneA[i][0]) == 14)
					{
						sprites[14].prepare(0, 3, -1, -1);
						sprites[14].commit();

						if (spr2 == 100)
							sprites[14].setColors((int[]) null, 0, 0, -1);
					}
					else
						sprites[spr2] = null;
				}
				
				Sprite sp;
				
				if (sceneB[i] != null)
				{
					if ((sp = sprites[sceneB[i][0]]).frames != null)
					{
						sp.prepare(0, 0, -1, -1);
						sp.commit();
					}
				}
			}
		}
		
		System.gc();
	}
	
	static final int blendColor(int c1, int c2, int factor)		// blends c1 over c2, factor in 0..256
	{
		int c3 = 0xFF0000;
		int r_c2 = 0xFF000000;
		
		if (factor <= 0)
			return c2;
		
		if (factor >= 256)
			return c1;
		
		// Runs for red, green, then blue as c3 moves from 0xFF0000 to 0xFF00 to 0xFF. Alpha is
		// always 0xFF.
		while (c3 > 0)
		{
			// For red the sum can reach the sign bit. The arithmetic shift then spreads it, and &
			// c3 drops those bits. Example: factor 128 with 0xFF0000 over black gives red 0x7F.
			r_c2 |= (((((((c1 & c3) * factor) + ((c2 & c3) * (256 - factor))) >> 8) & c3)));
			c3 >>= 8;
		}
		
		return r_c2;
	}
	
	private static Sprite createSprite(int resId, boolean collisions, int startAnim, int startAnimDuration)
	{		
		Sprite res = new Sprite();
		
		res.load(FixedMath.loadEntry(resId), 0, startAnim, startAnimDuration);

		if (collisions)
		{			
			// Every frame is prepared before a single commit.
			for (int i = 0; i < res.frameCount; i++)
				res.prepare(i, startAnim, startAnimDuration, -1);
			res.commit();
		}
		
		return res;
	}
	
	private static void loadSprite(int resId, boolean collisions)
	{
		sprites[resId] = createSprite(resId, collisions, 0, -1);
	}
	
	// performs one loading step per call; returns true once loading is finished
	private static boolean runLoadStep()
	{
		System.gc();
		
		FixedMath.setStatus(0);
		FixedMath.setProgress(0);
		
		// Each case does one chunk. Cases that decrement introStep repeat until their loop ends,
		// since the increment below brings the step back. Steps with no case (2, 4-8, 11) only
		// advance. levelScore serves as the loop counter.
		switch(introStep)
		{
			case 0:
				{	
					frameMasks = new int[frameCount][9];
					framePalettes = new int[frameCount][];
					frameTypes = new byte[frameCount];
					frameBounds = new short[frameCount][4];
					
					currentSlot = new byte[9];
					slotValues = new int[5];
					
					frameDelays = new int[frameCount];
					
					// Left open for case 1, which reads one frame entry per call and closes the
					// resource after the last one.
					FixedMath.openResource("/6");
				}
				
				levelScore = 0;
				break;
				
			case 1:
				
				if (levelScore < frameCount)
				{
					loadFrameData(levelScore);
					introStep -= 1;
					levelScore++;
					
					break;
				}
				
				FixedMath.closeResource();
				break;
				
			case 3:
				
				if (levelScore < frameCount)
				{
					if (frameTypes[levelScore] != -1)
						loadSprite(frameTypes[levelScore], false);
					introStep -= 1;
					
					levelScore++;
					break;
				}

				levelScore = 0;
				break;
				
			case 9:
				{
					FixedMath.openResource("/5");
					
					levelScore = 0;
					
					loadSprite(7, false);
					loadSprite(8, false);
					loadSprite(9, false);
					loadSprite(10, false);
					loadSprite(11, false);
					loadSprite(12, false);
				}
					
				break;
				
			case 10:
				
				// Loads frameCount - 1 sprites from column 2 of colorsC, while /5, opened in step
				// 9, stays open.
				if (levelScore < frameCount - 1)
				{
					loadSprite(colorsC[levelScore][2], false);
					levelScore++;
					
					introStep -= 1;
					break;
				}

				levelScore = 0;
				
				break;
			
			case 12:
				
				// Returns before the increment, so later calls keep returning true.
				return true;
		}
		
		introStep++;
		
		return false;
	}
}
