import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the track as six perspective strips ahead of the player: the road surface is filled from
 * near to far, then scenery and cars from far to near.
 */
public class GameCanvas
extends Canvas
implements Runnable {
    private static int[] intTable;
    static Graphics graphics;
    static byte[] keyFlags;
    static int frameCounter;
    static long elapsedTime;
    static boolean cheatEnabled;
    static int combo;
    static int gameMode;
    static boolean altMenu;
    static int focalLength;  // perspective projection constant
    private static int horizonOffset;
    private static int angle;
    private static int animStep;
    private static int playerRow;
    private static int playerX;
    private static int heightOffset;
    private static int baseDepth;
    static int horizonY;
    private static SpriteSheet overlay;
    private static int drawX;
    private static int comboCount;
    private static int drawY;
    private static int borderColor;
    private static int fillColor;
    private static int highlightColor;
    private static int accentColor;
    private static int fogStart;
    private static Image[] cloudImages;
    private static int evenColor;
    private static int oddColor;
    static int tileWidth;
    private static int bottomColor;
    static byte rowCount;
    private static short[] rawShorts;
    static int segmentCount;
    static int[] angleX;
    static int[] angleY;
    static byte[] angleSteps;
    private static byte[] extraBytes;
    private static short[][][] polyData;
    private static int[] pointIds;
    private static int[][] paletteIndices;
    private static byte[] pointFlags;
    static short[] itemOffsets;
    static byte[] bytesB;
    /**
     * Per-strip arrays are indexed 0..6, with slot 6 holding the far edge of strip 5, so each
     * needs at least seven entries.
     */
    private static int[] lineBuffer;
    static int[] leftEdges;
    static int[] rightEdges;
    static int[] midEdges;
    static int[] deltaX;
    static int[] bottomEdges;
    static int[] deltaY;
    private static int[] segmentScales;
    private static int[] clipBottoms;
    private static int[] clipLefts;
    private static int[] clipWidths;
    private static short[] cellCounts;
    private static TrackObject[][] carRows;
    private static short[] backCounts;
    private static TrackObject[][] backObjects;
    private static int horizonLimit;
    private static int[] frontStarts;
    private static int[] backStarts;
    private static int[] laneStarts;
    static TrackObject player;
    static TrackObject aiCar;
    static TrackObject opponentB;
    static TrackObject[] blockPool;
    private static int cameraX;
    private static int cameraY;

    private static void renderScene() {
        int endX = 0;
        int endDepth = 0;
        int endHeight = 0;
        int segment = playerRow;
        int heading = angle;
        int pitch = angleY[segment] - animStep;
        int worldX = -heightOffset;
        int worldDepth = -playerX;
        int baseHeight = -horizonOffset;
        // Height of the player above its segment start: position times the cosine of the pitch,
        // with sine values carrying 12 fraction bits.
        int playerLift = player.position * FixedMath.sin[512 - (angleY[player.segment] - animStep) & 0x7ff] >> 12;
        if (player.segment != playerRow) {
            // When the player has moved past playerRow, a whole segment's rise is added; 1 << 10
            // is the 1024 units one strip can advance at most.
            playerLift += FixedMath.sin[512 - (angleY[playerRow] - animStep) & 0x7ff] << 10 >> 12;
        }
        int worldHeight = baseHeight - (playerLift + baseDepth);
        int roadWidth = tileWidth << 1;
        int stepDepth = 0;
        int slot;
        // Project the edges of the six road strips ahead of the camera
        for (slot = 0; slot < 6; slot++) {
            cellCounts[slot] = 0;
            backCounts[slot] = 0;
            // Each strip advances by a quarter of these sine values (the >> 2 below), so at most
            // 1024 units along each axis.
            int stepX = -FixedMath.sin[512 - heading & 0x7ff];
            stepDepth = FixedMath.sin[heading & 0x7ff] * FixedMath.sin[pitch & 0x7ff] >> 12;
            short stepHeight = FixedMath.sin[512 - pitch & 0x7ff];
            lineBuffer[slot] = segment;
            leftEdges[slot] = worldX;
            rightEdges[slot] = worldDepth;
            midEdges[slot] = worldHeight;
            deltaX[slot] = stepX;
            bottomEdges[slot] = stepDepth;
            deltaY[slot] = stepHeight;
            int startX = worldX - tileWidth;
            int startDepth = worldDepth;
            int startHeight = worldHeight;
            worldX += stepX >> 2;
            worldDepth += stepDepth >> 2;
            worldHeight += stepHeight >> 2;
            endX = worldX - tileWidth;
            endDepth = worldDepth;
            endHeight = worldHeight;
            laneStarts[slot] = 0;
            segmentScales[slot] = 0;
            if (endDepth >= 500) {
                // Clip the strip against the near plane
                if (startDepth < 500) {
                    // Moves the near end onto depth 500 by linear interpolation; with startDepth
                    // 300 and endDepth 1300, it moves 200 / 1000 of the way toward the far end.
                    startX = (endX - startX) * (500 - startDepth) / (endDepth - startDepth) + startX;
                    startHeight = (endHeight - startHeight) * (500 - startDepth) / (endDepth - startDepth) + startHeight;
                    startDepth = 500;
                }
                // Depth is at least 500 here, so there is no division by zero; screen offset =
                // world offset * focalLength / depth, with 12 fraction bits in scale.
                int scale = (focalLength << 12) / startDepth;
                int screenY = horizonY - (startHeight * scale >> 12);
                // 120 is the horizontal centre of the 240-pixel-wide view.
                int screenX = 120 + (startX * scale >> 12);
                int screenWidth = roadWidth * scale >> 12;
                // Rounds the strip's top row up to an even value (37 becomes 38, 38 stays 38)
                // because the road surface is drawn two scanlines at a time.
                int evenY = screenY + 1 & ~1;
                // Keeps (width - 50) >> 3 at 0 or above when it is used to pick a road image; at
                // the upper clamp of 680 the index is 78, so cloudImages needs at least 79
                // entries.
                if (screenWidth < 50) {
                    screenX += screenWidth - 50 >> 1;
                    screenWidth = 50;
                } else if (screenWidth > 680) {
                    int excess = screenWidth - 680;
                    // Excess width is split evenly, plus a share that tracks heightOffset across
                    // the 2 * tileWidth road; with heightOffset 0 and an excess of 100, the road
                    // moves right by 50 and stays centred.
                    screenX += (excess >> 1) + excess * heightOffset / (tileWidth << 1);
                    screenWidth = 680;
                }
                frontStarts[slot] = screenX;
                backStarts[slot] = evenY;
                laneStarts[slot] = screenWidth;
                segmentScales[slot] = scale;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            heading += angleX[segment];
            pitch = angleY[segment] - animStep;
        }
        // The loop leaves slot at 6; this closing far edge of strip 5 is projected only if it lies
        // past the near plane and the track still moves away.
        laneStarts[slot] = 0;
        segmentScales[slot] = 0;
        if (endDepth >= 500 && stepDepth > 0) {
            int scale = (focalLength << 12) / endDepth;
            int screenY = horizonY - (endHeight * scale >> 12);
            int screenX = 120 + (endX * scale >> 12);
            int screenWidth = roadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;
            leftEdges[slot] = worldX;
            rightEdges[slot] = worldDepth;
            midEdges[slot] = worldHeight;
            if (screenWidth < 50) {
                screenX += screenWidth - 50 >> 1;
                screenWidth = 50;
            }
            frontStarts[slot] = screenX;
            backStarts[slot] = evenY;
            laneStarts[slot] = screenWidth;
            segmentScales[slot] = scale;
        }
        clipStatusBar();
        int fog = 0;
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftBarrierX = 0;
        int rightBarrierX = 0;
        int barrierStarted = 0;
        int hasLeftBarrier = 0;
        int hasRightBarrier = 0;
        int rowSegment = playerRow;
        // 320 is the bottom of the play area, so the first strip may fill up to there.
        horizonLimit = 320;
        // Bottom row for clipping objects in each strip; it only ever moves upward as crests are
        // met.
        int clipBottom = 320;
        int leftX = 0 - cameraX;
        graphics.setColor(16711680);
        clipStatusBar();
        for (int strip = 0; strip < 6; strip++) {
            int leftBarrierDrawn = 0;
            int rightBarrierDrawn = 0;
            // A strip is drawn only when both of its edges were projected; a width of 0 marks an
            // edge in front of the near plane.
            if (laneStarts[strip] != 0 && laneStarts[strip + 1] != 0) {
                clipBottoms[strip] = clipBottom;
                clipLefts[strip] = leftX;
                clipWidths[strip] = 240;
                int nearX = frontStarts[strip];
                int nearY = backStarts[strip];
                int nearWidth = laneStarts[strip];
                int farX = frontStarts[strip + 1];
                int farY = backStarts[strip + 1];
                int farWidth = laneStarts[strip + 1];
                // Bits 2-3 and bits 4-5 of angleSteps give how many lanes are closed on the left
                // and on the right.
                int leftLanes = angleSteps[rowSegment] >> 2 & 3;
                int rightLanes = angleSteps[rowSegment] >> 4 & 3;
                int nearRoadX;
                int farRoadX;
                int nearRoadWidth;
                int farRoadWidth;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    nearRoadX = nearX;
                    farRoadX = farX;
                    nearRoadWidth = nearWidth;
                    farRoadWidth = farWidth;
                } else if (leftLanes + rightLanes >= rowCount) {
                    nearRoadX = nearX + (nearWidth >> 1);
                    farRoadX = farX + (farWidth >> 1);
                    nearRoadWidth = 0;
                    farRoadWidth = 0;
                } else {
                    int nearLaneWidth = nearWidth / rowCount;
                    int farLaneWidth = farWidth / rowCount;
                    int nearLeftCut = nearLaneWidth * leftLanes;
                    int farLeftCut = farLaneWidth * leftLanes;
                    nearRoadX = nearX + nearLeftCut;
                    nearRoadWidth = nearWidth - (nearLeftCut + nearLaneWidth * rightLanes);
                    farRoadX = farX + farLeftCut;
                    farRoadWidth = farWidth - (farLeftCut + farLaneWidth * rightLanes);
                }
                // A change in closed lanes restarts the barriers so they hug the new road edges
                // instead of continuing from the old ones.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    barrierStarted = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte flags = bytesB[rowSegment];
                if (nearY >= 39 && farY <= 320) {
                    int stripDepth;
                    if ((stripDepth = rightEdges[strip]) > fogStart) {
                        // Fog weight runs from 0 at fogStart to 256 at depth 6144, six strips of
                        // at most 1024; e.g. fogStart 2048 and depth 4096 give 128, a half blend.
                        // fogStart must not equal 6144.
                        fog = (stripDepth - fogStart << 8) / (6144 - fogStart);
                    } else {
                        fog = 0;
                    }
                    setClipRect(0, 39, 240, 280);
                    int rightX = leftX + 240;
                    // A strip whose near edge is above its far edge faces away behind a crest; it
                    // is not filled, and clipBottom is raised so objects in later, farther strips
                    // are clipped above the crest line.
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                        clipBottoms[strip] = clipBottom;
                    } else if (nearY >= farY) {
                        int scanY = nearY;
                        // horizonLimit is the highest row already painted by nearer strips, so a
                        // farther strip starts two rows above it and never overdraws nearer road.
                        if (nearY >= horizonLimit) {
                            scanY = horizonLimit - 2;
                        } else if (scanY >= 320) {
                            scanY = 318;
                        }
                        if (farY < 39) {
                            farY = 39;
                        }
                        if (scanY >= farY && clipWidths[strip] > 0) {
                            int baseColor = (rowSegment & 1) == 0 ? evenColor : oddColor;
                            int roadColor = blendColor(highlightColor, baseColor, fog);
                            // Roadside barriers
                            if ((flags & 0xc0) == 64) {
                                int barrierType = flags & 0xf;
                                int barrierBase = paletteIndices[barrierType][rowSegment & 1];
                                int barrierColor = blendColor(accentColor, barrierBase, fog);
                                int barrierOffset = pointIds[barrierType];
                                int farScale = segmentScales[strip + 1];
                                // Barrier edges carry over from the previous strip's far edge, so
                                // each is seeded from the near road edge only once per run.
                                if (barrierStarted == 0) {
                                    hasLeftBarrier = 0;
                                    hasRightBarrier = 0;
                                    byte barrierSides = pointFlags[barrierType];
                                    int nearOffset = barrierOffset * segmentScales[strip] >> 12;
                                    if ((barrierSides & 1) != 0) {
                                        leftBarrierX = nearRoadX - nearOffset;
                                        hasLeftBarrier = 1;
                                    }
                                    if ((barrierSides & 2) != 0) {
                                        rightBarrierX = nearRoadX + nearRoadWidth + nearOffset;
                                        hasRightBarrier = 1;
                                    }
                                    barrierStarted = 1;
                                }
                                int farOffset = barrierOffset * farScale >> 12;
                                int innerBound = 0;
                                if (hasLeftBarrier != 0) {
                                    int oldEdge = leftBarrierX;
                                    int newEdge;
                                    leftBarrierX = newEdge = farRoadX - farOffset;
                                    int edgeColor = barrierColor;
                                    int surfaceColor = roadColor;
                                    int edgeLimit = leftX;
                                    int topY = farY;
                                    int bottomY = nearY;
                                    int farInner = farRoadX + 4;
                                    int nearInner = nearRoadX + 4;
                                    int farEdge = newEdge;
                                    int nearEdge = oldEdge;
                                    int nearEdgeY = bottomY;
                                    int cornerX;
                                    int cornerY;
                                    int outerX;
                                    // If the barrier edge widens toward the screen edge going
                                    // down, the near end is cut at the screen edge by
                                    // interpolating its row; otherwise the far end is clamped.
                                    if (farEdge > nearEdge) {
                                        if (nearEdge < edgeLimit) {
                                            nearEdgeY = topY + (bottomY - topY) * (edgeLimit - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = edgeLimit;
                                        }
                                        cornerX = nearEdge;
                                        cornerY = topY;
                                        outerX = farEdge;
                                    } else {
                                        if (farEdge < edgeLimit) {
                                            farEdge = edgeLimit;
                                        }
                                        cornerX = farEdge;
                                        cornerY = bottomY;
                                        outerX = nearEdge;
                                    }
                                    int innerLimit;
                                    if ((innerLimit = Math.max(nearInner, farInner)) > edgeLimit) {
                                        if (innerLimit > outerX) {
                                            graphics.setColor(surfaceColor);
                                            graphics.fillRect(cornerX, topY, innerLimit - cornerX, bottomY - topY);
                                        }
                                        graphics.setColor(edgeColor);
                                        if (outerX > edgeLimit) {
                                            graphics.fillTriangle(nearEdge, nearEdgeY, farEdge, topY, cornerX, cornerY);
                                        }
                                        if (cornerX > edgeLimit) {
                                            graphics.fillRect(edgeLimit, topY, cornerX - edgeLimit, bottomY - topY);
                                        }
                                    }
                                    leftBarrierDrawn = 1;
                                    innerBound = Math.max(nearRoadX, farRoadX);
                                }
                                if (hasRightBarrier != 0) {
                                    int oldEdge = rightBarrierX;
                                    int newEdge;
                                    rightBarrierX = newEdge = farRoadX + farRoadWidth + farOffset;
                                    int edgeColor = barrierColor;
                                    int surfaceColor = roadColor;
                                    int edgeLimit = rightX;
                                    int innerStart = innerBound;
                                    int topY = farY;
                                    int bottomY = nearY;
                                    int farInner = farRoadX + farRoadWidth - 4;
                                    int nearInner = nearRoadX + nearRoadWidth - 4;
                                    int farEdge = newEdge;
                                    int nearEdge = oldEdge;
                                    int nearEdgeY = bottomY;
                                    int cornerX;
                                    int outerX;
                                    int cornerY;
                                    // Mirror image of the left barrier logic against the right
                                    // screen edge.
                                    if (farEdge < nearEdge) {
                                        if (nearEdge > edgeLimit) {
                                            nearEdgeY = topY + (bottomY - topY) * (edgeLimit - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = edgeLimit;
                                        }
                                        cornerX = nearEdge;
                                        outerX = farEdge;
                                        cornerY = topY;
                                    } else {
                                        if (farEdge > edgeLimit) {
                                            farEdge = edgeLimit;
                                        }
                                        cornerX = farEdge;
                                        outerX = nearEdge;
                                        cornerY = bottomY;
                                    }
                                    int innerLimit;
                                    if ((innerLimit = Math.min(nearInner, farInner)) < edgeLimit) {
                                        if (innerLimit < outerX) {
                                            graphics.setColor(surfaceColor);
                                            // Right-side road fill never starts left of the left
                                            // barrier's inner bound, so it cannot paint over that
                                            // barrier.
                                            if (innerLimit < innerStart) {
                                                innerLimit = innerStart;
                                            }
                                            graphics.fillRect(innerLimit, topY, cornerX - innerLimit, bottomY - topY);
                                        }
                                        graphics.setColor(edgeColor);
                                        if (outerX < edgeLimit) {
                                            graphics.fillTriangle(nearEdge, nearEdgeY, farEdge, topY, cornerX, cornerY);
                                        }
                                        if (cornerX < edgeLimit) {
                                            graphics.fillRect(cornerX, topY, edgeLimit - cornerX, bottomY - topY);
                                        }
                                    }
                                    rightBarrierDrawn = 1;
                                }
                            }
                            // Without a barrier, road colour fills from the screen edge to 4
                            // pixels past the road edge, overlapping the surface images so no gap
                            // shows.
                            if (leftBarrierDrawn == 0) {
                                int fillEnd = Math.min(Math.max(nearRoadX, farRoadX) + 4, rightX);
                                if (leftX < fillEnd) {
                                    graphics.setColor(roadColor);
                                    graphics.fillRect(leftX, farY, fillEnd - leftX, nearY - farY);
                                }
                            }
                            if (rightBarrierDrawn == 0) {
                                int fillStart = Math.max(Math.min(nearRoadX + nearRoadWidth, farRoadX + farRoadWidth) - 4, leftX);
                                if (rightX > fillStart) {
                                    graphics.setColor(roadColor);
                                    graphics.fillRect(fillStart, farY, rightX - fillStart, nearY - farY);
                                }
                            }
                            // farY never exceeds nearY on this path, so the divisor farY - nearY -
                            // 1 is at most -1 and never zero; e.g. nearY 200 and farY 180 step by
                            // (farX - nearX) / -21 per row in 16.16 fixed point.
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            int rowX = (nearX << 16) + (scanY - nearY) * xStep;
                            int rowWidth = (nearWidth << 16) + (scanY - nearY) * widthStep;
                            int doubleXStep = xStep << 1;
                            int doubleWidthStep = widthStep << 1;
                            if (leftLanes + rightLanes < rowCount) {
                                setClipRect(0, 39, 240, 281);
                                Image[] images = cloudImages;
                                // Draw the road surface two scanlines at a time, picking the image by line width
                                while (scanY >= farY) {
                                    int lineWidth = rowWidth >> 16;
                                    // Each road image is 8 pixels of line width wider than the
                                    // last, starting at 50; a 66-pixel line uses image 2.
                                    int imageIndex = lineWidth - 50 >> 3;
                                    int imageWidth = images[imageIndex].getWidth();
                                    int lineX = (rowX >> 16) - (imageWidth - lineWidth >> 1);
                                    // rawShorts gives one lane's width in the chosen image, so
                                    // closed lanes are skipped on both sides of the source region.
                                    int srcX = rawShorts[imageIndex] * leftLanes;
                                    int destX = lineX + srcX;
                                    int srcWidth = imageWidth - (srcX + rawShorts[imageIndex] * rightLanes);
                                    int leftOverflow;
                                    // Overflow past the strip's clip area is taken from the source
                                    // region, so drawRegion never receives a rectangle beyond the
                                    // image.
                                    if ((leftOverflow = destX - clipLefts[strip]) < 0) {
                                        srcWidth += leftOverflow;
                                        srcX -= leftOverflow;
                                        destX = clipLefts[strip];
                                    }
                                    int rightOverflow;
                                    if ((rightOverflow = clipLefts[strip] + clipWidths[strip] - (destX + srcWidth)) < 0) {
                                        srcWidth += rightOverflow;
                                    }
                                    if (srcWidth > 0) {
                                        // Anchor 20 is Graphics.TOP | Graphics.LEFT; each call
                                        // copies a 2-row band.
                                        graphics.drawRegion(images[imageIndex], srcX, 0, srcWidth, 2, 0, destX, scanY, 20);
                                    }
                                    scanY -= 2;
                                    rowX -= doubleXStep;
                                    rowWidth -= doubleWidthStep;
                                }
                                // The last band drawn started at scanY + 2, which becomes the
                                // limit for farther strips.
                                horizonLimit = scanY + 2;
                            } else {
                                // With every lane closed, no surface is drawn, and the strip's far
                                // edge becomes the limit.
                                horizonLimit = farY;
                            }
                        }
                    }
                }
                rowSegment++;
                if (rowSegment >= segmentCount) {
                    rowSegment = 0;
                }
                if ((flags & 0x20) != 0) {
                    barrierStarted = 0;
                }
                int polyColor = 0;
                for (int partIndex = 0; partIndex < extraBytes[0] && strip <= 5; partIndex++) {
                    short[] part = polyData[0][partIndex];
                    if (part[0] == 0) {
                        // A type 0 part sets the colour for following parts from red, green and
                        // blue in part[1..3], fogged by the strip's distance.
                        polyColor = part[3] + (part[2] << 8) + (part[1] << 16);
                        if (fog != 0) {
                            polyColor = blendColor(accentColor, polyColor, fog);
                        }
                    } else if (part[0] == 2) {
                        // The top bits of each vertex's height word pick which strip edge it sits
                        // on relative to the current strip; the low 13 bits are the height above
                        // that edge.
                        int slotA = strip + (part[2] >> 14);
                        int slotB = strip + (part[4] >> 14);
                        int slotC = strip + (part[6] >> 14);
                        if (slotA < 6 && slotB < 6 && slotC < 6) {
                            int scaleA = segmentScales[slotA];
                            int scaleB = segmentScales[slotB];
                            int scaleC = segmentScales[slotC];
                            if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                int heightA = (part[2] & 0x1fff) + midEdges[slotA];
                                int heightB = (part[4] & 0x1fff) + midEdges[slotB];
                                int heightC = (part[6] & 0x1fff) + midEdges[slotC];
                                int offsetXA = part[1] + leftEdges[slotA];
                                int offsetXB = part[3] + leftEdges[slotB];
                                int offsetXC = part[5] + leftEdges[slotC];
                                int screenXA = 120 + (offsetXA * scaleA >> 12);
                                int screenXB = 120 + (offsetXB * scaleB >> 12);
                                int screenXC = 120 + (offsetXC * scaleC >> 12);
                                int screenYA = horizonY - (heightA * scaleA >> 12);
                                int screenYB = horizonY - (heightB * scaleB >> 12);
                                int screenYC = horizonY - (heightC * scaleC >> 12);
                                graphics.setColor(polyColor);
                                // Triangles left of the centre are shifted 2 pixels further left.
                                if (screenXA < 120) {
                                    graphics.fillTriangle(screenXA - 2, screenYA, screenXB - 2, screenYB, screenXC - 2, screenYC);
                                } else {
                                    graphics.fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                }
                            }
                        }
                    }
                }
            } else {
                rowSegment++;
                if (rowSegment >= segmentCount) {
                    rowSegment = 0;
                }
            }
        }
        clipLefts[6] = leftX;
        clipWidths[6] = 240;
        clipStatusBar();
        int overlayHeight = overlay.getHeight(0);
        int overlayBottom;
        // The overlay is cut off where road already covers the screen.
        if ((overlayBottom = drawY + overlayHeight) > horizonLimit) {
            overlayHeight = horizonLimit - drawY;
            overlayBottom = horizonLimit;
        } else {
            int gap;
            // If more than 2 rows of gap remain, the overlay drops down to meet the road.
            if ((gap = horizonLimit - overlayBottom) > 2) {
                drawY += gap;
                overlayBottom += gap;
            }
        }
        if (clipWidths[6] > 0) {
            clipStatusBar();
            // cameraY shakes the view; the rows it exposes above or below the play area are
            // filled.
            if (cameraY > 0) {
                graphics.setColor(borderColor);
                graphics.fillRect(0 - cameraX, 39 - cameraY, 240, cameraY);
            } else if (cameraY < 0) {
                graphics.setColor(bottomColor);
                graphics.fillRect(0 - cameraX, 320, 240, -cameraY);
            }
            graphics.clipRect(clipLefts[6], 39, clipWidths[6], 281);
            int bandHeight = 82;
            int bandBottom;
            // The 82-row band starting at drawX is likewise cut off at horizonLimit.
            if ((bandBottom = drawX + 82) > horizonLimit) {
                bandHeight = horizonLimit - drawX;
                bandBottom = horizonLimit;
            }
            if (drawX > 39) {
                graphics.setColor(borderColor);
                graphics.fillRect(0 - cameraX, 39, 240, Math.min(drawX, horizonLimit) - 39);
            }
            if (bandBottom < overlayBottom) {
                graphics.setColor(fillColor);
                fillRect(0 - cameraX, bandBottom, 240, overlayBottom - bandBottom);
            } else {
                bandHeight = overlayBottom - drawX;
            }
            if (bandHeight > 0) {
                graphics.setColor(borderColor);
                graphics.fillRect(0, drawX, 240, bandHeight);
            }
            if (overlayHeight > 0) {
                // The overlay wraps around horizontally, so it is drawn in two clipped pieces
                int firstClipX;
                int firstClipWidth;
                // The first copy sits at comboCount - cameraX and the second 240 pixels to the
                // left, so a scrolled panorama covers the full width.
                if (cameraX + 240 < clipLefts[6]) {
                    firstClipX = clipLefts[6];
                    firstClipWidth = 0;
                } else {
                    firstClipX = Math.max(clipLefts[6], comboCount - cameraX);
                    firstClipWidth = Math.min(clipLefts[6] + clipWidths[6], cameraX + 240) - firstClipX;
                }
                graphics.setClip(firstClipX, 40, firstClipWidth, overlayHeight + drawY - 39 - 1);
                if (firstClipWidth > 0) {
                    if (altMenu) {
                        overlay.draw(graphics, 1, comboCount - cameraX + 120, drawY, 0);
                    } else {
                        overlay.draw(graphics, 0, comboCount - cameraX + 120, drawY, 0);
                    }
                }
                int secondClipX;
                int secondClipWidth;
                if (comboCount - cameraX < clipLefts[6]) {
                    secondClipX = clipLefts[6];
                    secondClipWidth = 0;
                } else {
                    secondClipX = Math.max(clipLefts[6], -cameraX);
                    secondClipWidth = Math.min(clipLefts[6] + clipWidths[6], comboCount - cameraX) - secondClipX;
                }
                graphics.setClip(secondClipX, 40, secondClipWidth, overlayHeight + drawY - 39 - 1);
                if (secondClipWidth > 0) {
                    if (altMenu) {
                        overlay.draw(graphics, 1, -240 + comboCount - cameraX + 120, drawY, 0);
                    } else {
                        overlay.draw(graphics, 0, -240 + comboCount - cameraX + 120, drawY, 0);
                    }
                }
                // Restores the play-area clip that the split drawing narrowed.
                graphics.setClip(clipLefts[6], 39, clipWidths[6], 281);
            }
            if (overlayBottom < horizonLimit) {
                graphics.setColor(highlightColor);
                graphics.fillRect(0 - cameraX, overlayBottom, 240, horizonLimit - overlayBottom);
            }
        }
        // Objects are sorted into per-strip lists whose counts were reset during projection, so
        // this must come after that loop.
        for (int blockIndex = 0; blockIndex < blockPool.length; blockIndex++) {
            insertBlock(blockPool[blockIndex]);
        }
        if (gameMode != 2 && gameMode != 3) {
            insertBlock(aiCar);
        }
        if (gameMode != 2 && gameMode != 3) {
            insertBlock(opponentB);
        }
        insertBlock(player);
        int mirrorXA = 0;
        int mirrorXB = 0;
        int mirrorXC = 0;
        // Draw scenery and objects from the farthest strip to the nearest
        for (int strip = 5; strip >= 0; strip--) {
            clipStatusBar();
            // Each strip's objects are clipped to the row recorded for it, hiding what lies behind
            // a crest.
            graphics.clipRect(clipLefts[strip], 39, clipWidths[strip], clipBottoms[strip] - 39);
            int stripSegment = lineBuffer[strip];
            int stripX = leftEdges[strip];
            int stripDepth = rightEdges[strip];
            int stripHeight = midEdges[strip];
            int stripScale = segmentScales[strip];
            int stripFog;
            if (stripDepth > fogStart) {
                stripFog = (stripDepth - fogStart << 8) / (6144 - fogStart);
            } else {
                stripFog = 0;
            }
            // Checkered banner over the first track segment
            if (stripSegment == 0 && stripDepth > 500) {
                int bannerTop = stripHeight + 800;
                int bannerBottom = stripHeight + 500;
                int bannerLeft = frontStarts[strip];
                int bannerRight = bannerLeft + laneStarts[strip];
                int bannerTopY = horizonY - (bannerTop * stripScale >> 12);
                int bannerBottomY = horizonY - (bannerBottom * stripScale >> 12);
                for (int row = 0; row < 2; row++) {
                    // Each row starts on the opposite shade, giving a checkerboard.
                    int shade = row & 1;
                    for (int column = 0; column < 8; column++) {
                        if (shade == 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        fillRect(((bannerRight - bannerLeft) * column >> 3) + bannerLeft, ((bannerBottomY - bannerTopY) * row >> 1) + bannerTopY, (bannerRight - bannerLeft >> 3) + 1,
                                (bannerBottomY - bannerTopY >> 1) + 1);
                        shade = shade + 1 & 1;
                    }
                }
                graphics.setColor(0);
                graphics.drawLine(bannerLeft, bannerTopY, bannerLeft, backStarts[strip]);
                graphics.drawLine(bannerRight, bannerTopY, bannerRight, backStarts[strip]);
            }
            short item;
            // Items tagged 0x3 in the top nibble are models; bit 0x800 mirrors them and the low 11
            // bits select the model. The nearest strip never shows one.
            if ((item = itemOffsets[stripSegment]) != 0 && stripDepth > 500 && (item & 0xf000) == 12288 && strip != 0 && strip < 15) {
                int mirrored = (item & 0x800) != 0 ? 1 : 0;
                int model = item & 0x7ff;
                int modelColor = 0;
                for (int partIndex = 0; partIndex < extraBytes[model]; partIndex++) {
                    short[] part = polyData[model][partIndex];
                    if (part[0] == 0) {
                        modelColor = part[3] + (part[2] << 8) + (part[1] << 16);
                        if (stripFog != 0) {
                            modelColor = blendColor(accentColor, modelColor, stripFog);
                        }
                    } else if (part[0] == 1) {
                        int boxRight;
                        int boxLeft;
                        if (mirrored != 0) {
                            boxRight = -part[1] + stripX;
                            boxLeft = boxRight - part[3];
                        } else {
                            boxLeft = part[1] + stripX;
                            boxRight = boxLeft + part[3];
                        }
                        int boxBottom = part[2] + stripHeight;
                        int boxTop = boxBottom + part[4];
                        // Beyond strip 3, parts less than 36 units tall are skipped.
                        if (strip <= 3 || Math.abs(boxBottom - boxTop) >= 36) {
                            int leftScreenX = 120 + (boxLeft * stripScale >> 12);
                            int rightScreenX = 120 + (boxRight * stripScale >> 12);
                            int topScreenY = horizonY - (boxTop * stripScale >> 12);
                            int bottomScreenY = horizonY - (boxBottom * stripScale >> 12);
                            graphics.setColor(modelColor);
                            fillRect(leftScreenX, topScreenY, rightScreenX - leftScreenX, bottomScreenY - topScreenY);
                        }
                    } else if (part[0] == 2) {
                        int slotA = strip + (part[2] >> 14);
                        int slotB = strip + (part[4] >> 14);
                        int slotC = strip + (part[6] >> 14);
                        if (slotA < 6 && slotB < 6 && slotC < 6) {
                            int scaleA = segmentScales[slotA];
                            int scaleB = segmentScales[slotB];
                            int scaleC = segmentScales[slotC];
                            if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                int heightA = (part[2] & 0x1fff) + midEdges[slotA];
                                int heightB = (part[4] & 0x1fff) + midEdges[slotB];
                                int heightC = (part[6] & 0x1fff) + midEdges[slotC];
                                int offsetXA;
                                int offsetXB;
                                int offsetXC;
                                if (mirrored != 0) {
                                    offsetXA = -part[1] + leftEdges[slotA];
                                    offsetXB = -part[3] + leftEdges[slotB];
                                    offsetXC = -part[5] + leftEdges[slotC];
                                } else {
                                    offsetXA = part[1] + leftEdges[slotA];
                                    offsetXB = part[3] + leftEdges[slotB];
                                    offsetXC = part[5] + leftEdges[slotC];
                                    // Model 2 is drawn a second time, reflected across the strip's
                                    // centre line.
                                    if (model == 2) {
                                        int mirrorOffsetA = -part[1] + leftEdges[slotA];
                                        int mirrorOffsetB = -part[3] + leftEdges[slotB];
                                        int mirrorOffsetC = -part[5] + leftEdges[slotC];
                                        mirrorXA = 120 + (mirrorOffsetA * scaleA >> 12);
                                        mirrorXB = 120 + (mirrorOffsetB * scaleB >> 12);
                                        mirrorXC = 120 + (mirrorOffsetC * scaleC >> 12);
                                    }
                                }
                                if (strip <= 3 || (Math.abs(heightB - heightA) >= 36 || Math.abs(heightC - heightA) >= 36)
                                        && (Math.abs(heightB - heightA) >= 36 || Math.abs(heightC - heightB) >= 36)) {
                                    int screenXA = 120 + (offsetXA * scaleA >> 12);
                                    int screenXB = 120 + (offsetXB * scaleB >> 12);
                                    int screenXC = 120 + (offsetXC * scaleC >> 12);
                                    int screenYA = horizonY - (heightA * scaleA >> 12);
                                    int screenYB = horizonY - (heightB * scaleB >> 12);
                                    int screenYC = horizonY - (heightC * scaleC >> 12);
                                    graphics.setColor(modelColor);
                                    fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                    if (model == 2) {
                                        fillTriangle(mirrorXA, screenYA, mirrorXB, screenYB, mirrorXC, screenYC);
                                    }
                                }
                            }
                        }
                    } else if (part[0] == 3) {
                        int slotA = strip + (part[2] >> 14);
                        int slotB = strip + (part[4] >> 14);
                        // Line parts may reach the closing edge at slot 6, unlike triangles.
                        if (slotA <= 6 && slotB <= 6) {
                            int scaleA = segmentScales[slotA];
                            int scaleB = segmentScales[slotB];
                            if (scaleA != 0 && scaleB != 0) {
                                int heightA = (part[2] & 0x1fff) + midEdges[slotA];
                                int heightB = (part[4] & 0x1fff) + midEdges[slotB];
                                int offsetXA;
                                int offsetXB;
                                if (mirrored != 0) {
                                    offsetXA = -part[1] + leftEdges[slotA];
                                    offsetXB = -part[3] + leftEdges[slotB];
                                } else {
                                    offsetXA = part[1] + leftEdges[slotA];
                                    offsetXB = part[3] + leftEdges[slotB];
                                }
                                int screenXA = 120 + (offsetXA * scaleA >> 12);
                                int screenXB = 120 + (offsetXB * scaleB >> 12);
                                int screenYA = horizonY - (heightA * scaleA >> 12);
                                int screenYB = horizonY - (heightB * scaleB >> 12);
                                graphics.setColor(modelColor);
                                graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                            }
                        }
                    }
                }
            }
            if (strip <= 12) {
                TrackObject[] behind = backObjects[strip];
                short behindCount = backCounts[strip];
                // Objects behind a strip are drawn before those in front of it.
                for (int index = 0; index < behindCount; index++) {
                    behind[index].drawBehind();
                }
                TrackObject[] front = carRows[strip];
                short frontCount = cellCounts[strip];
                for (int index = 0; index < frontCount; index++) {
                    front[index].draw();
                }
            }
        }
        clipStatusBar();
    }
}
