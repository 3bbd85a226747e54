import javax.microedition.lcdui.Graphics;

/**
 * A car or object of the race: the player (kind 0), the rival (1), the escort car (2) and the
 * pickups and obstacles on the road (3, `type` 1 and 2).
 *
 * Units: a track segment is 1024 units long (1 unit = 1 cm, as the 700-unit camera distance and
 * the road half-width roadHalfWidth suggest); segmentPos is 0..1023 in segment, and progress counts
 * from the start line of lap 1. lateral is the offset from the road centre, positive to the right.
 * Speeds are m/s in 4.12 fixed point (the HUD shows speed * 3.6 >> 12 km/h; /6 gives km/h,
 * stored as (v << 12) * 10 / 36), so a car moves speed * dt / 40960 units in dt ms.
 *
 * Car data from /6 (loadCarDefinition): upgrades[0] is the top speed; gearSpeeds[1..] the top
 * speed of each gear (at least one gear); accelerationTime the time from 0 to top speed and
 * decelerationTime the time from top speed to 0, both seconds in 4.12; params[9] the sideways
 * speed in units per second; params[6] the cruising speed in km/h of the escort car; params[10]
 * and params[11] the rider's sequences (straight, steering) when the car is not singlePart.
 */
class Sprite2 {
    /** The six colour sets of the player's car, RGB triples (/6). */
    static byte[][] palettes;
    /** Per kind, the {progress, lateral} that prepareCollisions noted this frame. */
    static int[][] hitBoxes;
    static Sprite bodySprite;
    static Sprite effectSprite;
    static Sprite extraSprite;
    static Sprite tintedSprite;
    static Sprite riderSprite;
    /** The player's gear, 1 to the number of gears. */
    static int currentGear = 1;
    /** Per-track caches that resetLevel drops; laneData holds the centres of the lanes in activeMask. */
    static int[] curveData;
    static int[] slopeData;
    static int[] speedData;
    static int[] laneData;
    static int[] gearData;
    static Object[] frameCache;
    static int[] pathCache;
    // The cars whose boxes are in hitBoxes this frame, by kind.
    private static final Sprite2[] boxOwners = new Sprite2[8];

    private static final int LENGTH = 400;
    private static final int WIDTH = 200;
    private static final int NEAR = 500;

    final int kind;
    /** Kind 3: 1 = pickup, 2 = obstacle. */
    int type;
    /** Set to frameNo + 1 by the race setup; nothing reads it. */
    int x;
    /** Rival: 2 = joined the race late (mode 5) and chases the player. */
    int behavior;
    /** Rival: racers ahead of it besides the player; it races alone, so 0. */
    int rank;

    boolean singlePart;
    int decelerationTime;
    int accelerationTime;
    int[] upgrades = new int[4];
    int[] gearSpeeds;
    short[] params;
    int baseParam;
    int variantCount;

    int segment;
    int segmentPos;
    int lateral;
    /** Height above the road; the cars keep to it, so 0. */
    int height;
    int speed;
    int maxSpeed;
    int lap;
    int previousLap;
    /** Player: -1 once finished, which shows the results box. */
    int status;
    boolean active;
    boolean finished;
    /** The strip insertIntoStrip put the object in. */
    int row;
    private int laneTarget;
    private int steer;

    Sprite2(int kind) {
        this.kind = kind;
        reset(0, 0, kind == 1 ? GameCanvas.startOffset + (GameCanvas.laneCount - 1) * GameCanvas.stepLength : 0, 0);
    }

    /**
     * Puts the car at the given place and speed on lap 1. The player, and the rival outside mode 5
     * (where it joins on lap 2), start active; the others appear ahead of the player by themselves.
     */
    void reset(int segment, int segmentPos, int lateral, int speed) {
        this.segment = segment;
        this.segmentPos = segmentPos;
        this.lateral = laneTarget = lateral;
        this.speed = speed;
        height = 0;
        lap = previousLap = 1;
        status = 0;
        behavior = 0;
        rank = 0;
        finished = false;
        active = kind == 0 || kind == 1 && GameCanvas.gameMode != 5;
        if (kind == 0) {
            currentGear = 1;
        }
    }

    /** Takes the car data of o; params and upgrades are copied, so they can be changed apart. */
    void copyFrom(Sprite2 o) {
        singlePart = o.singlePart;
        decelerationTime = o.decelerationTime;
        accelerationTime = o.accelerationTime;
        System.arraycopy(o.upgrades, 0, upgrades, 0, upgrades.length);
        gearSpeeds = o.gearSpeeds;
        params = new short[o.params.length];
        System.arraycopy(o.params, 0, params, 0, params.length);
        baseParam = o.baseParam;
        variantCount = o.variantCount;
    }

    void release() {
        params = null;
        upgrades = null;
        gearSpeeds = null;
    }

    /** Speed and steering from the keys: the car speeds up by itself, DOWN/8 brakes, LEFT/4 and RIGHT/6 steer. */
    void updatePlayer(int dt) {
        byte[] keys = GameCanvas.keyFlags;
        maxSpeed = upgrades[0];
        boolean brake = false;
        steer = 0;
        if (!finished) {
            GameCanvas.raceTime += dt;
            // Held keys are positive; only one key is held at a time.
            brake = keys[12] > 0 || keys[9] > 0;
            if (keys[13] > 0 || keys[5] > 0) {
                steer = -1;
            } else if (keys[14] > 0 || keys[7] > 0) {
                steer = 1;
            }
        }
        approach(brake ? 0 : maxSpeed, dt);
        if (speed > 0) {
            lateral += steer * params[9] * dt / 1000;
            // A curve pushes the car outward, with the square of the speed.
            lateral -= GameCanvas.angleX[segment] * (speed * dt / 40960) * (speed >> 12) >> 14;
        }
        keepOnRoad(dt);
        currentGear = 1;
        while (currentGear < gearSpeeds.length - 1 && speed > gearSpeeds[currentGear]) {
            currentGear++;
        }
        GameCanvas.currentSpeed = (int) (((long) speed << 12) / maxSpeed);
    }

    /** The rival races at its top speed and passes a player close ahead in its lane. */
    void updateRival(int dt) {
        if (!active) {
            return;
        }
        Sprite2 p = GameCanvas.player;
        maxSpeed = upgrades[0];
        int gap = distanceTo(p);
        approach(behavior == 2 && gap < 0 ? Math.max(maxSpeed, p.maxSpeed) : maxSpeed, dt);
        if (gap < 0 && gap > -4 * LENGTH && Math.abs(p.lateral - lateral) < WIDTH) {
            laneTarget = p.lateral + (p.lateral > 0 ? -GameCanvas.stepLength : GameCanvas.stepLength);
        }
        lateral = lateral < laneTarget ? Math.min(lateral + params[9] * dt / 1000, laneTarget)
                : Math.max(lateral - params[9] * dt / 1000, laneTarget);
        keepOnRoad(dt);
    }

    /** The escort cruises in its lane; once the player has left it behind it reappears ahead. */
    void updateEscort(int dt) {
        if (!active || distanceTo(GameCanvas.player) < -2 * LENGTH - 1024) {
            placeAhead();
        }
        speed = maxSpeed = (params[6] << 12) * 10 / 36;
    }

    /** A pickup or obstacle stands still; once passed or touched it reappears ahead of the player. */
    void update(int dt) {
        if (!active || distanceTo(GameCanvas.player) < -2 * LENGTH - 1024) {
            placeAhead();
            type = FixedMath.randomRange(1, 3);
        }
    }

    /** Moves the car along the track, counting segments and laps; past the last lap it has finished. */
    void updatePosition(int dt) {
        previousLap = lap;
        segmentPos += speed * dt / 40960;
        while (segmentPos >= 1024) {
            segmentPos -= 1024;
            if (kind == 0) {
                // The road's turn and climb so far, for the backdrop
                GameCanvas.curveAccum = GameCanvas.curveAccum + GameCanvas.angleX[segment] & 0x7ff;
                GameCanvas.heightAccum += GameCanvas.angleY[segment];
            }
            if (++segment >= GameCanvas.segmentCount) {
                segment = 0;
                if (++lap > GameCanvas.totalLaps && !finished) {
                    finished = true;
                    if (kind == 0) {
                        status = -1;
                        GameCanvas.raceFinished = true;
                    }
                }
            }
        }
    }

    /** Notes this car's box for the collide calls that follow; the player's call starts the frame. */
    void prepareCollisions() {
        if (kind == 0) {
            for (int i = 1; i < boxOwners.length; i++) {
                boxOwners[i] = null;
            }
        }
        hitBoxes[kind][0] = progress();
        hitBoxes[kind][1] = lateral;
        boxOwners[kind] = this;
    }

    /**
     * Tests this object against the boxes noted so far. Cars that touch take the speed of the one
     * in front and move apart; the player picks up or hits a kind 3 object, or passes it.
     */
    void collide() {
        for (int i = 0; i < boxOwners.length; i++) {
            Sprite2 o = boxOwners[i];
            if (o == null || o == this || kind == 3 && o.kind != 0) {
                continue;
            }
            int along = progress() - hitBoxes[i][0];
            int across = lateral - hitBoxes[i][1];
            if (Math.abs(along) < LENGTH && Math.abs(across) < WIDTH) {
                if (kind == 3) {
                    GameCanvas.onPickup(this, 0);
                    if (type == 2) {
                        o.speed >>= 1;
                        GameCanvas.penaltySeconds++;
                    }
                    active = false;
                } else {
                    Sprite2 back = along < 0 ? this : o;
                    Sprite2 front = back == this ? o : this;
                    if (back.speed > front.speed) {
                        back.speed = front.speed * 15 / 16;
                    }
                    int push = (WIDTH - Math.abs(across) >> 1) * (across < 0 ? -1 : 1);
                    lateral += push;
                    o.lateral -= push;
                }
            } else if (kind == 3 && along < -LENGTH) {
                GameCanvas.onPickup(this, 1);
                active = false;
            }
        }
    }

    /** Units this object is ahead of o (negative when behind). */
    int distanceTo(Sprite2 o) {
        return progress() - o.progress();
    }

    /** Units covered since the start line of lap 1. */
    int progress() {
        return ((lap - 1) * GameCanvas.segmentCount + segment << 10) + segmentPos;
    }

    /** Puts this object dist units ahead of o (behind when negative). */
    void placeRelativeTo(Sprite2 o, int dist) {
        int lapLength = GameCanvas.segmentCount << 10;
        int at = o.progress() + dist;
        lap = 1;
        while (at < 0) {
            at += lapLength;
            lap--;
        }
        lap += at / lapLength;
        at %= lapLength;
        previousLap = lap;
        segment = at >> 10;
        segmentPos = at & 1023;
    }

    /** Draws the object in its strip: the player's car from its sprites, the others from the composites. */
    void draw() {
        int s = row;
        int depth = GameCanvas.edgeDepth[s] + (GameCanvas.deltaDepth[s] * segmentPos >> 12);
        if (depth < NEAR) {
            return;
        }
        int zoom = (GameCanvas.focalLength << 12) / depth;
        int sx = 120 + ((GameCanvas.edgeX[s] + (GameCanvas.deltaX[s] * segmentPos >> 12) + lateral) * zoom >> 12);
        int sy = GameCanvas.horizonY
                - ((GameCanvas.edgeHeight[s] + (GameCanvas.deltaY[s] * segmentPos >> 12) + height) * zoom >> 12);
        // The composites are full size at the player's distance from the camera.
        int size = (700 + GameCanvas.cameraOffset << 12) / depth;
        switch (kind) {
            case 0: {
                Graphics g = GameCanvas.graphics;
                // Frame 10 is the car seen from behind (14 for car sprite 12), as runRaceLoadStep
                // caches it.
                bodySprite.drawFrame(g, !GameCanvas.altMenu && bodySprite == GameCanvas.sprites[12] ? 14 : 10, sx, sy, 0);
                if (!singlePart) {
                    riderSprite.drawFrame(g, riderSprite.sequenceFrame(steer == 0 ? params[10] : params[11], 0),
                            sx + bodySprite.getOffsetX(10, 0), sy + bodySprite.getOffsetY(10, 0), 0);
                }
                break;
            }
            case 1:
                // Close by, the rival is the full-size image with its rider.
                GameCanvas.drawAnimFrame(size >= 0x1000 ? 1 : 0, size, sx, sy, 0);
                break;
            case 2:
                GameCanvas.drawAnimFrame(2 + ((int) (GameCanvas.elapsedTime >> 8) & 1), size, sx, sy, 0);
                break;
            default:
                GameCanvas.drawAnimFrame(5, size, sx, sy, 0);
                break;
        }
    }

    /** Objects in the far half of a strip are drawn first; they are drawn the same way. */
    void drawBehind() {
        draw();
    }

    // Moves speed toward target, up at maxSpeed per accelerationTime seconds, down at maxSpeed per
    // decelerationTime seconds.
    private void approach(int target, int dt) {
        if (speed < target) {
            speed = Math.min(speed + (int) (((long) maxSpeed * dt << 12) / ((long) accelerationTime * 1000)), target);
        } else if (speed > target) {
            speed = Math.max(speed - (int) (((long) maxSpeed * dt << 12) / ((long) decelerationTime * 1000)), target);
        }
    }

    // Keeps the car on the open lanes of its segment; scraping the edge costs speed.
    private void keepOnRoad(int dt) {
        int lanes = GameCanvas.angleSteps[segment];
        int edge = GameCanvas.roadHalfWidth - (WIDTH >> 1);
        int left = -edge + (lanes >> 2 & 3) * GameCanvas.stepLength;
        int right = edge - (lanes >> 4 & 3) * GameCanvas.stepLength;
        if (lateral < left || lateral > right) {
            lateral = lateral < left ? left : right;
            speed -= speed * dt >> 11;
        }
    }

    // Puts the object 6 to 9 segments ahead of the player, beyond the strips in view, in a random open lane.
    private void placeAhead() {
        if (laneData == null) {
            laneData = new int[GameCanvas.activeCount];
            for (int i = 0, n = 0; i < GameCanvas.laneCount; i++) {
                if ((GameCanvas.activeMask >> i & 1) != 0) {
                    laneData[n++] = GameCanvas.startOffset + i * GameCanvas.stepLength;
                }
            }
        }
        placeRelativeTo(GameCanvas.player, FixedMath.randomRange(6, 10) << 10);
        lateral = laneTarget = laneData[FixedMath.randomRange(0, laneData.length)];
        active = true;
    }
}
