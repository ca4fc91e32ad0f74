package unnamed;
import javax.microedition.lcdui.Image;

final class GameScreen extends Widget {

    private static Matrix4 levelData = new Matrix4();
    private static int hudTop = 36;
    private static int hudLeft;
    private static int hudRight;
    private static int hudBottom;
    private static int hudCenterX;
    private static int hudCenterY;
    private static int gaugeWidth = 65;
    private static int gaugeX;
    private static int gaugeHeight = 50;
    private static int gaugeY;
    private static int mapX;
    private static int mapY;
    private static int boostStepOne = 1310720;
    private static int gripHigh = 212321;
    private static int gripLow = 154415;
    private boolean boostSuspended;
    private static short[] spriteFrames;
    private static short[] shadowFrames;
    private static short[] effectFrames;
    private static final short[] bodyFrames = {195, 194, 193, 192, 190, 196, 197, 198, 199};
    private static final short[] wheelFrames = {-1, 164, 163, 162, 161, 165, 166, 167, -1};
    private static final short[] riderFrames = {155, 154, 153, 152, 160, 156, 157, 158, 159};
    private Image backgroundImage;
    private Image skyImage;
    private int[] roadEdges;
    private int[] roadWidths;
    private int viewX;
    private int viewY;
    private int[] roadColors;
    private int steerInput;
    private int[] stripeRows;
    private int[] curveOffsets;
    private int turnTarget;
    private int[] hillOffsets;
    private Image overlayImage;
    private int overlayX = 0;
    private int overlayY = 0;
    private int overlayFrame = 0;
    private Animator engineAnim;
    private int fadeLevel;
    private int fadeTarget;
    private int endingTime;
    private boolean sparkFlipped = false;
    private int sparkX = 0;
    private int sparkY = 0;
    private Animator sparkAnim;
    private Animator squealAnim;
    private Animator gravelAnim;
    private Animator boostGlowAnim;
    private Animator eventAnim;
    private Animator roadAnim;
    private Animator bannerAnim;
    private Animator wheelAnim;
    private Animator flameAnim;
    private short lapNumber;
    private int gameState;
    public int totalScore;
    private int raceMode;
    private byte difficulty;
    private int[] firstBounds = new int[4];
    private int[] secondBounds = new int[4];
    private int[] shakeOffsets = {0, 0, 0};
    private Car player;
    private Car[] racers;
    private int[][] gridPositions;
    private Car[] sortedCars;
    private Car[] trafficCars;
    private int boostMeter;
    private boolean boostStarted;
    private TrackSpline track;
    private int timeLeft;
    private int steerVelocity;
    private int bodyLean;
    private int curveResist;
    private int steerAccel;
    private int steerMax;
    private int steerReturn;
    private int holdRamp;
    private int curveDrift;
    private Car eventCar;
    private int eventTimer;
    private int eventElapsed;
    private int eventPhase;
    private int watcherCount;
    private short checkpointsPassed;
    private Car[] watchers = new Car[4];
    private int nitroCount;
    private byte introPhase = -1;
    private Animator introAnim;
    private int introFade;
    private int crashShake;
    private boolean watchersAlerted;
    private static final int[] curveForces = {0, 65536, 78643, 91750};
    private int sceneryFlags;
    private int leftSceneryTime;
    private int rightSceneryTime;
    private int leftSceneryDistance;
    private int rightSceneryDistance;
    private boolean sceneryDisabled;
    private int checkpointsNeeded;
    private int bumpVelocity;
    private int boostMessageTime;
    private int messageTime;
    private boolean balanceMode;
    private int balanceEndTimer = -1;
    private int balanceBlink;
    private int balanceDelay;
    private int balance;
    private int balanceDir;
    private boolean leanLeft;
    private boolean leanRight;
    private boolean balanced;
    private int balanceScore;
    private int outcome;

    // Per-frame race update; dt is the elapsed time in milliseconds.
    private void updateRace(int dt) {
        int mode = raceMode;
        if (introPhase != -1) {
            switch (introPhase) {
                case 0:
                    introFade += dt;
                    if (introFade > 1250) {
                        introFade = 1250;
                        introPhase = 1;
                    }
                    break;
                case 1:
                    if (introAnim.playing) {
                        introAnim.update(dt);
                        break;
                    }
                    introPhase = 2;
                    setGameState(6);
                    break;
                case 2:
                    introFade -= dt;
                    if (introFade < 0) {
                        introFade = 0;
                        introPhase = -1;
                    }
                    break;
                default:
                    break;
            }
            if (introPhase != 2) {
                return;
            }
        }
        if (messageTime > 0) {
            updateMessage(dt);
        }
        if (mode == 3) {
            if (gameState == 6) {
                timeLeft -= dt;
                if (timeLeft <= 0) {
                    timeLeft = 0;
                    if (checkpointsPassed < checkpointsNeeded) {
                        outcome = 2;
                        advanceEnding();
                    }
                }
            }
        } else if (mode == 5) {
            int gap;
            if ((gap = FixedMath.mul(racers[1].getRelativeDistance(), 71670)) > 3276800) {
                outcome = 1;
                advanceEnding();
            } else if (gap < -3276800) {
                outcome = 2;
                advanceEnding();
            }
        }
        if (outcome != 0) {
            endingTime += dt;
            if (endingTime < 2000) {
                fadeLevel = computeFade(endingTime << 6);
                player.setFlag(1024);
            } else {
                advanceEnding();
            }
        }
        if (gameState != 6) {
            return;
        }

        // Roadside scenery spawning
        int step = dt << 6;
        boolean sceneryOff = (sceneryFlags & 1) != 0;
        int position = player.getTrackPosition();
        int speed;
        int travelled = FixedMath.mul(speed = player.getSpeed(), step);
        TrackSpline playerTrack;
        int segment = (playerTrack = player.getTrack()).segmentAt(position + 655360);
        int segmentFlags = playerTrack.flagsOf(playerTrack.typeOf(segment));
        boolean sceneryAllowed = !sceneryDisabled && (segmentFlags & 2) == 0;
        if (!sceneryOff && sceneryAllowed) {
            if (speed < 163840) {
                leftSceneryTime -= dt;
            } else {
                leftSceneryDistance -= travelled;
            }
            if (leftSceneryTime <= 0 || leftSceneryDistance <= 0) {
                spawnScenery(7, -1, segment, -72089 + canvas.randomInt(0, 52428));
                leftSceneryTime = randomSceneryDelay();
                leftSceneryDistance = randomRange(786432, 5324800);
            }
            if (speed > 409600) {
                if (speed < 163840) {
                    rightSceneryTime -= dt;
                } else {
                    rightSceneryDistance -= travelled;
                }
                if (rightSceneryTime <= 0 || rightSceneryDistance <= 0) {
                    spawnScenery(6, -1, segment, 72089 - canvas.randomInt(0, 52428));
                    rightSceneryTime = randomSceneryDelay();
                    rightSceneryDistance = randomRange(786432, 5324800);
                }
            }
        }

        // Steering
        Car car = player;
        int speedRatio = car.getSpeedRatio();
        int steerLimit = steerMax << 3;
        int steer = steerVelocity;
        int maxSteer;
        if (speedRatio == 0) {
            maxSteer = steerLimit;
        } else {
            maxSteer = Math.min(FixedMath.div(steerMax, speedRatio), steerLimit);
        }
        if (!car.hasFlag(1024) || car.getSpeed() > 0) {
            if (isKeyHeld(1)) {
                if ((steer -= FixedMath.mul(steerAccel, step)) < -maxSteer) {
                    steer = -maxSteer;
                }
            } else if (isKeyHeld(2)) {
                if ((steer += FixedMath.mul(steerAccel, step)) > maxSteer) {
                    steer = maxSteer;
                }
            } else if (steer != 0) {
                if (steer > 0) {
                    if ((steer -= FixedMath.mul(steerReturn, step)) < 0) {
                        steer = 0;
                    }
                } else if ((steer += FixedMath.mul(steerReturn, step)) > 0) {
                    steer = 0;
                }
            }
        }
        int carX = car.getX();
        int carMinX = car.getMinX();
        int carMaxX = car.getMaxX();
        if (steer > 0 && carX >= carMaxX || steer < 0 && carX <= carMinX) {
            steer = FixedMath.mul(steer, 45875);
        }
        steerVelocity = steer;
        bodyLean = -(steer >> 3);
        car.updateTilt();

        // Lateral movement
        int lateral;
        if (balanceMode) {
            lateral = FixedMath.mul(1966, balance);
        } else {
            int ratio = car.getSpeedRatio();
            lateral = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.div(steerVelocity, steerMax), ratio), 131072), step);
        }
        int curvePush = 0;
        int curve = car.getCurve();
        if (balanceMode) {
            if (curve == 0) {
                leaveBalanceMode();
            }
        } else {
            Car curveCar;
            int curveNow;
            int force;
            if ((curveNow = (curveCar = player).getCurve()) == 0) {
                force = 0;
            } else {
                int scaled = FixedMath.mul(curveCar.getSpeed(), 9709);
                int amount = FixedMath.mul(curveForces[Math.abs(curveNow)], scaled);
                force = curveNow > 0 ? -amount : amount;
            }
            curvePush = FixedMath.mul(force, step);
        }
        if (curve < 0 && isKeyHeld(1) || curve > 0 && isKeyHeld(2)) {
            curvePush = FixedMath.mul(FixedMath.mul(curvePush, curveResist), 52428);
        }
        int driftRate;
        if (curve == 0) {
            driftRate = 14745;
        } else {
            driftRate = 49152;
        }
        if (curvePush < 0 && curveDrift > 0 || curvePush > 0 && curveDrift < 0) {
            curveDrift = 0;
        }
        if (curveDrift < curvePush) {
            curveDrift += FixedMath.mul(driftRate, step);
            if (curveDrift > curvePush) {
                curveDrift = curvePush;
            }
        } else if (curveDrift > curvePush) {
            curveDrift -= FixedMath.mul(driftRate, step);
            if (curveDrift < curvePush) {
                curveDrift = curvePush;
            }
        }
        int oldX = car.getX();
        int newX;
        if (car.isSkidding()) {
            newX = oldX + (lateral >> 1);
        } else {
            newX = oldX + lateral;
        }
        newX = newX + curveDrift + FixedMath.mul(car.getDriftX(), step);
        if (bumpVelocity != 0) {
            newX += FixedMath.mul(bumpVelocity, step);
            if (bumpVelocity > 0) {
                bumpVelocity -= FixedMath.mul(39321, step);
                if (bumpVelocity < 0) {
                    bumpVelocity = 0;
                }
            } else {
                bumpVelocity += FixedMath.mul(39321, step);
                if (bumpVelocity > 0) {
                    bumpVelocity = 0;
                }
            }
        }
        car.setVelocityX(FixedMath.div(newX - oldX, step));
        applyYaw(car.getVelocityX());
        car.setX(newX);
        if (newX >= -72089 && newX <= 72089) {
            car.clearFlag(2048);
        } else {
            car.setFlag(2048);
            if (watcherCount > 0 && !watchersAlerted) {
                watchersAlerted = true;
                int pick = canvas.randomInt(0, watcherCount - 1);
                Car watcher;
                for (watcher = watchers[pick]; watcher == null; watcher = watchers[pick]) {
                    pick = (pick + 1) % watchers.length;
                }
                watcher.alert();
            }
        }

        // Scripted event
        eventUpdate:
        if (eventTimer > 0) {
            eventElapsed += dt;
            eventTimer -= dt;
            if (eventPhase == 1) {
                int ahead = eventCar.getRelativeZ();
                int side = Math.abs(eventCar.getRelativeX());
                if (ahead < 0 || ahead > 262144 || side > 26214) {
                    endEvent();
                    break eventUpdate;
                }
            }
            if (eventTimer <= 0) {
                switch (eventPhase) {
                    case 1:
                        eventPhase = 2;
                        eventTimer = 3000;
                        bannerAnim.playing = true;
                        eventAnim.play(191, true, false);
                        break;
                    case 2:
                        endEvent();
                        break;
                    default:
                        break;
                }
            } else {
                switch (eventPhase) {
                    case 1:
                        bannerAnim.update(dt);
                        break;
                    case 2:
                        bannerAnim.update(dt);
                        break;
                    default:
                        break;
                }
            }
        }

        // Boost meter
        if (player.isBoosting() && !boostStarted && nitroCount > 0) {
            boostStarted = true;
        } else if (!player.isBoosting()) {
            boostSuspended = false;
            if (boostStarted) {
                boostStarted = false;
                for (int n = 0; n < 3; n++) {
                    shakeOffsets[n] = 0;
                }
            }
            int meter;
            if ((meter = boostMeter + FixedMath.mul(36044, step)) >= 6553600) {
                meter = 6553600;
            }
            int secondLevel = FixedMath.mul(1091829, 196608);
            if (boostMeter < 1310720 && meter > 1310720 || boostMeter < secondLevel && meter > secondLevel || boostMeter < 6553600 && meter == 6553600) {
                boostMessageTime = 3000;
            }
            boostMeter = meter;
        } else if (!boostSuspended) {
            boostMeter -= FixedMath.mul(1091829, step);
            if (boostMeter < 0) {
                boostMeter = 0;
                player.setBoosting(false);
            }
        }
        int boostRatio = player.getSpeedRatio();
        boolean flame = player.isBoosting() && !boostSuspended;
        boolean glow = flame && boostRatio > 39321 || boostSuspended;
        flameUpdate: {
            if (flame && !flameAnim.playing) {
                flameAnim.playing = true;
                break flameUpdate;
            }
            if (!flame && flameAnim.playing) {
                flameAnim.playing = false;
                break flameUpdate;
            }
            if (flame) {
                flameAnim.update(dt);
            }
        }
        glowUpdate: {
            if (glow && !boostGlowAnim.playing) {
                boostGlowAnim.playing = true;
                break glowUpdate;
            }
            if (!glow && boostGlowAnim.playing) {
                boostGlowAnim.playing = false;
                break glowUpdate;
            }
            if (glow) {
                boostGlowAnim.update(dt);
            }
        }
        if (flame) {
            int amplitude = FixedMath.clamp(0, 12582912, player.getBoostPower() << 6);
            for (int n = 0; n < 3; n++) {
                shakeOffsets[n] = canvas.randomInt(-(amplitude >> 13), amplitude >> 13);
            }
        }

        // Tyre squeal and gravel sounds
        Car skidCar;
        int skidCurve = (skidCar = player).getCurve();
        int skidX = skidCar.getX();
        boolean gravelLeft = false;
        boolean gravelRight = false;
        boolean squealLeft = false;
        boolean squealRight = false;
        if (!skidCar.isAirborne()) {
            if (skidX >= -72089 && skidX <= 72089) {
                if (skidCar.isBraking() && !skidCar.isReversing() && skidCar.getSpeedRatio() < 13107) {
                    squealLeft = true;
                    squealRight = true;
                } else if (balanceMode) {
                    squealLeft = true;
                    squealRight = true;
                } else if (skidCurve != 0 && skidCar.getSpeed() > 368640) {
                    if (skidCurve < -1 && isKeyHeld(1)) {
                        squealRight = true;
                    } else if (skidCurve > 1 && isKeyHeld(2)) {
                        squealLeft = true;
                    }
                } else {
                    squealLeft = false;
                    squealRight = false;
                }
            } else if (skidCar.getSpeed() > 122880) {
                if (skidX < -72089) {
                    int depth = -72089 - skidX;
                    gravelLeft = true;
                    if (depth > 19660) {
                        gravelRight = true;
                    }
                } else {
                    int depth = skidX - 72089;
                    gravelRight = true;
                    if (depth > 19660) {
                        gravelLeft = true;
                    }
                }
            }
        }
        boolean gravel = gravelLeft || gravelRight;
        boolean squeal = squealLeft || squealRight;
        if (gravel && !gravelAnim.playing) {
            gravelAnim.playing = true;
        }
        if (squeal && !gravel && !squealAnim.playing) {
            squealAnim.playing = true;
        }
        if (!gravel && gravelAnim.playing) {
            gravelAnim.playing = false;
        }
        if ((!squeal || gravel) && squealAnim.playing) {
            squealAnim.playing = false;
        }
        squealAnim.update(dt);
        gravelAnim.update(dt);

        // How long a steering key has been held
        int ramp = holdRamp;
        int nextRamp;
        if (isKeyHeld(1)) {
            if (ramp > 0) {
                ramp = 0;
            }
            nextRamp = ramp - FixedMath.mul(65536, step);
        } else if (isKeyHeld(2)) {
            if (ramp < 0) {
                ramp = 0;
            }
            nextRamp = ramp + FixedMath.mul(65536, step);
        } else {
            nextRamp = 0;
        }
        holdRamp = nextRamp;
        if (gameState == 6 && car.getSpeed() == 0 && !car.hasFlag(1024)) {
            canvas.playSound(9);
        }
        updateCars(dt);
        updateRanking();
        if (trafficCars != null) {
            updateExtraCars();
        }

        // Collisions and drafting between neighbouring cars
        Car[] cars;
        int count = (cars = sortedCars).length;
        carLoop:
        for (int index = 0; index < count; index++) {
            Car car1;
            if ((car1 = cars[index]).isActive() && !car1.hasFlag(16)) {
                int offset = 0;
                int checked = 0;
                while (checked < 3) {
                    int otherIndex;
                    if ((otherIndex = index + offset + 1) >= count) {
                        otherIndex -= count;
                    }
                    if (otherIndex == index) {
                        break;
                    }
                    Car other;
                    if ((other = cars[otherIndex]).isActive()) {
                        checked++;
                        boolean touching = false;
                        if (car1.isCollidable() && other.isCollidable()
                                && car1.getRelativeDistance() <= 196608 && other.getRelativeDistance() <= 196608) {
                            int gap;
                            if ((gap = car1.distanceTo(other)) <= 58982 && gap >= 0
                                    && Math.abs(car1.lateralOffsetTo(other)) <= 58982) {
                                computeBounds(car1, firstBounds);
                                computeBounds(other, secondBounds);
                                touching = firstBounds[1] <= secondBounds[3] && secondBounds[1] <= firstBounds[3]
                                        && firstBounds[0] <= secondBounds[2] && secondBounds[0] <= firstBounds[2];
                            }
                        }
                        if (touching) {
                            if (car1.isPlayerControlled() || other.isPlayerControlled()) {
                                canvas.playSound(8);
                                canvas.vibrate(250);
                            }
                            collision: {
                                if (other.hasFlag(16)) {
                                    // Hit a roadside obstacle
                                    car1.setCollided(true);
                                    other.setCollided(true);
                                    int impact = canvas.impactOf(other.getType());
                                    int keep = 65536 - impact;
                                    Car current = player;
                                    if (car1 == current) {
                                        addImpact(impact);
                                    }
                                    int newSpeed = Math.max(0, FixedMath.mul(car1.getSpeed(), keep));
                                    int pushedSpeed = Math.max(0, FixedMath.mul(newSpeed, 72089));
                                    car1.setSpeed(newSpeed);
                                    other.setSpeed(pushedSpeed);
                                    if (impact > 32768) {
                                        car1.playReaction(6, 1);
                                    }
                                    other.onHit();
                                    if (car1 == current && raceMode == 4) {
                                        onPlayerHit(other.getType());
                                    }
                                } else {
                                    int width1 = car1.getWidth();
                                    int depth1 = car1.getDepth();
                                    int width2 = other.getWidth();
                                    int depth2 = other.getDepth();
                                    int trackLength = track.getLength();
                                    int dz;
                                    if (Math.abs(dz = other.getWorldZ() - car1.getWorldZ()) > trackLength >> 1) {
                                        if (dz > 0) {
                                            dz -= trackLength;
                                        } else {
                                            dz += trackLength;
                                        }
                                    }
                                    car1.setCollided(true);
                                    other.setCollided(true);
                                    if (car1.isPlayerControlled() || other.isPlayerControlled()) {
                                        if (!sparkAnim.playing) {
                                            sparkX = car1.getScreenX() + other.getScreenX() >> 1;
                                            if (car1.isPlayerControlled()) {
                                                sparkFlipped = true;
                                                sparkY = other.getScreenY() - 12;
                                            } else if (other.isPlayerControlled()) {
                                                sparkFlipped = false;
                                                sparkY = other.getScreenY() - 12;
                                            }
                                            sparkAnim.play(171, true, false);
                                            sparkAnim.playing = true;
                                        }
                                    }
                                    if (Math.abs(other.getWorldX() - car1.getWorldX()) < width1 + width2 >> 1 && Math.abs(dz) > depth1 + depth2 >> 1) {
                                        // Front or rear impact
                                        int x1 = car1.getX();
                                        int x2 = other.getX();
                                        int reaction1;
                                        int reaction2;
                                        int facing1;
                                        int facing2;
                                        if (Car.isAhead(car1, other)) {
                                            reaction1 = 6;
                                            if (canvas.randomPercent() < 40) {
                                                reaction2 = 5;
                                            } else {
                                                reaction2 = 6;
                                            }
                                            facing2 = facing1 = x2 > x1 ? 1 : 0;
                                            if (car1.hasFlag(4)) {
                                                reaction1 = 11;
                                            }
                                        } else {
                                            reaction1 = 6;
                                            reaction2 = 7;
                                            facing2 = (facing1 = x2 < x1 ? 1 : 0) == 0 ? 1 : 0;
                                        }
                                        if (car1.hasFlag(8388608) || other.hasFlag(8388608)) {
                                            if (car1.hasFlag(8388608)) {
                                                handleSpecialCollision(car1, other);
                                                reaction1 = -1;
                                            }
                                            if (other.hasFlag(8388608)) {
                                                handleSpecialCollision(other, car1);
                                                reaction2 = -1;
                                            }
                                        }
                                        if (reaction1 != -1) {
                                            car1.playReaction(reaction1, facing1);
                                        }
                                        if (reaction2 != -1) {
                                            other.playReaction(reaction2, facing2);
                                        }
                                        int speed1 = car1.getSpeed();
                                        int speed2 = other.getSpeed();
                                        Car current = player;
                                        if (car1 == current) {
                                            boolean crashes = other.getType() != 8 && other.getType() != 9
                                                    && other.getAction() != 6 && other.getAction() != 7
                                                    && (balanceMode || other.getMode() == 1 && player.getSpeed() > 491520);
                                            if (crashes) {
                                                player.crash();
                                            } else {
                                                int impact;
                                                if (Car.isAhead(car1, other)) {
                                                    impact = speed1 + speed2;
                                                } else {
                                                    impact = speed1 - speed2;
                                                }
                                                addImpact(Math.min(65536, FixedMath.mul(impact, 8738)));
                                            }
                                        }
                                        int newSpeed1;
                                        int newSpeed2;
                                        if (!car1.hasFlag(8388608) && !other.hasFlag(8388608)) {
                                            if (Car.isAhead(car1, other)) {
                                                if (other == player) {
                                                    break collision;
                                                }
                                                newSpeed1 = FixedMath.mul(speed1, 19660);
                                                newSpeed2 = -FixedMath.mul(speed1, 65536);
                                            } else {
                                                if (car1 == current) {
                                                    addImpact(Math.min(65536, FixedMath.mul(speed1 - speed2, 8738)));
                                                }
                                                newSpeed1 = Math.max(0, FixedMath.mul(speed2, 58982));
                                                newSpeed2 = speed2 + Math.max(0, FixedMath.mul(speed1, 3276));
                                                if (other != current) {
                                                    int ownX = car1.getX();
                                                    int otherX = other.getX();
                                                    int push = Math.min(FixedMath.div(Math.abs(ownX - otherX), 19660), 65536);
                                                    if (ownX > otherX) {
                                                        other.pushX(-FixedMath.mul(216268, push));
                                                    } else {
                                                        other.pushX(FixedMath.mul(216268, push));
                                                    }
                                                }
                                            }
                                        } else {
                                            Car special;
                                            Car normal;
                                            int baseSpeed;
                                            if (car1.hasFlag(8388608)) {
                                                special = car1;
                                                normal = other;
                                                baseSpeed = speed2;
                                            } else {
                                                special = other;
                                                normal = car1;
                                                baseSpeed = speed1;
                                            }
                                            int part = FixedMath.mul(baseSpeed, 52428);
                                            int rest = FixedMath.mul(baseSpeed, 36044);
                                            int specialSpeed;
                                            if (Car.isAhead(special, normal)) {
                                                specialSpeed = -part;
                                            } else {
                                                specialSpeed = part + FixedMath.mul(rest, 19660);
                                            }
                                            int specialX = special.getX();
                                            int normalX = normal.getX();
                                            int push = FixedMath.mul(144179, FixedMath.mul(baseSpeed, 10485));
                                            if (specialX > normalX) {
                                                special.pushX(push);
                                            } else {
                                                special.pushX(-push);
                                            }
                                            if (car1 == special) {
                                                newSpeed1 = specialSpeed;
                                                newSpeed2 = rest;
                                            } else {
                                                newSpeed1 = rest;
                                                newSpeed2 = specialSpeed;
                                            }
                                        }
                                        car1.setSpeed(newSpeed1);
                                        other.setSpeed(newSpeed2);
                                        int frontPosition = car1.getTrackPosition();
                                        other.setPosition(frontPosition + (car1.getLength() + 6553));
                                    } else {
                                        // Side impact
                                        int curveDir = car1.getCurve();
                                        int ownX = car1.getX();
                                        int otherX = other.getX();
                                        int vx1 = car1.getVelocityX();
                                        int vx2 = other.getVelocityX();
                                        int absVx1 = Math.abs(vx1);
                                        int absVx2 = Math.abs(vx2);
                                        int totalVx = absVx1 + absVx2;
                                        Car leftCar;
                                        Car rightCar;
                                        if (ownX > otherX) {
                                            leftCar = other;
                                            rightCar = car1;
                                        } else {
                                            leftCar = car1;
                                            rightCar = other;
                                        }
                                        Car outerCar = null;
                                        if (curveDir > 0) {
                                            outerCar = leftCar;
                                        } else if (curveDir < 0) {
                                            outerCar = rightCar;
                                        }
                                        int force;
                                        if (totalVx < 65536) {
                                            force = 0;
                                        } else if (totalVx < 131072) {
                                            force = 1;
                                        } else {
                                            force = 2;
                                        }
                                        int reaction1 = force;
                                        int reaction2 = force;
                                        if (absVx1 > absVx2) {
                                            reaction1--;
                                        } else if (absVx2 > absVx1) {
                                            reaction2--;
                                        }
                                        if (outerCar != null) {
                                            int chance = canvas.randomPercent();
                                            if (chance < 40 && outerCar.getSpeed() > 327680 && force < 2) {
                                                if (car1 == outerCar) {
                                                    reaction1 = 2;
                                                } else {
                                                    reaction2 = 2;
                                                }
                                            }
                                        }
                                        if (car1.hasFlag(8388608)) {
                                            handleSpecialCollision(car1, other);
                                        } else if (other.hasFlag(8388608)) {
                                            handleSpecialCollision(other, car1);
                                        } else {
                                            int facing1;
                                            int facing2;
                                            if (car1 == leftCar) {
                                                facing1 = 1;
                                                facing2 = 0;
                                            } else {
                                                facing1 = 0;
                                                facing2 = 1;
                                            }
                                            if (reaction1 != -1) {
                                                car1.playReaction(reaction1, facing1);
                                            }
                                            if (reaction2 != -1) {
                                                other.playReaction(reaction2, facing2);
                                            }
                                        }
                                        int posX1 = car1.getX();
                                        int posX2 = other.getX();
                                        Car current = player;
                                        if ((car1 == current || other == current) && (car1.hasFlag(4) || other.hasFlag(4))) {
                                            Car opponent = car1 == current ? other : car1;
                                            int playerSpeed = current.getSpeed();
                                            int bump = 98304;
                                            if (opponent.hasFlag(4) && opponent.hasFlag(16777216)) {
                                                bump = 117964;
                                            }
                                            int playerPosX = car1 == current ? posX1 : posX2;
                                            int opponentPosX = car1 == current ? posX2 : posX1;
                                            if (playerSpeed > 122880) {
                                                if (playerPosX > opponentPosX) {
                                                    bumpVelocity = bump;
                                                } else {
                                                    bumpVelocity = -bump;
                                                }
                                            }
                                        }
                                        int halfWidth1 = width1 >> 1;
                                        int halfWidth2 = width2 >> 1;
                                        if (posX1 < posX2) {
                                            if (car1 == current) {
                                                separateCars(car1, posX1, halfWidth1, other, halfWidth2, true);
                                            } else if (other == current) {
                                                separateCars(other, posX2, halfWidth2, car1, halfWidth1, false);
                                            } else {
                                                int referenceX;
                                                if (Math.abs((referenceX = current.getX()) - posX1) < Math.abs(referenceX - posX2)) {
                                                    separateCars(car1, posX1, halfWidth1, other, halfWidth2, true);
                                                } else {
                                                    separateCars(other, posX2, halfWidth2, car1, halfWidth1, false);
                                                }
                                            }
                                        } else if (car1 == current) {
                                            separateCars(car1, posX1, halfWidth1, other, halfWidth2, false);
                                        } else {
                                            int referenceX;
                                            if (other != current && Math.abs((referenceX = current.getX()) - posX1) < Math.abs(referenceX - posX2)) {
                                                separateCars(car1, posX1, halfWidth1, other, halfWidth2, false);
                                            } else {
                                                separateCars(other, posX2, halfWidth2, car1, halfWidth1, true);
                                            }
                                        }
                                        car1.setVelocityX(0);
                                        other.setVelocityX(0);
                                    }
                                }
                            }
                            car1.settle();
                            other.settle();
                        }
                    }
                    offset++;
                }

                // Pick cars to follow or avoid
                int followDistance = 0;
                int avoidDistance = 0;
                if (car1.hasFlag(1) && car1.getRelativeDistance() < 196608 && (car1.getFollowTarget() == null || car1.getAvoidTarget() == null) && car1.hasFlag(14)) {
                    if (car1.getMode() == 0) {
                        int ahead = 0;
                        while (true) {
                            if (car1.hasFlag(2) && car1.getFollowTarget() != null) {
                                continue carLoop;
                            }
                            int aheadIndex;
                            if ((aheadIndex = index + ahead + 1) >= count) {
                                aheadIndex -= count;
                            }
                            if (aheadIndex == index) {
                                continue carLoop;
                            }
                            Car front;
                            if ((front = cars[aheadIndex]).hasFlag(1)) {
                                int gap = car1.distanceTo(front);
                                int side = Math.abs(front.lateralOffsetTo(car1));
                                if (gap > -58982 && gap < 419430 && side < 52428) {
                                    if (car1.hasFlag(12)) {
                                        if (!front.hasFlag(12) && !front.isPlayerControlled()) {
                                            if (front.hasFlag(2)) {
                                                int sideOffset = Math.abs(car1.lateralOffsetTo(front));
                                                if (car1.getAvoidTarget() == null) {
                                                    car1.setAvoidTarget(front);
                                                    avoidDistance = sideOffset;
                                                } else if (sideOffset < avoidDistance) {
                                                    car1.setAvoidTarget(front);
                                                    avoidDistance = sideOffset;
                                                }
                                            }
                                        } else if (car1.getFollowTarget() == null) {
                                            car1.setFollowTarget(front);
                                            followDistance = side;
                                        } else if (side < followDistance) {
                                            car1.setFollowTarget(front);
                                            followDistance = side;
                                        }
                                    } else if (car1.hasFlag(2)) {
                                        car1.setFollowTarget(front);
                                    }
                                }
                            }
                            ahead++;
                        }
                    }
                    int found = 0;
                    int back = 0;
                    while (found < 3) {
                        int behindIndex;
                        if ((behindIndex = index - (back + 1)) < 0) {
                            behindIndex += count;
                        }
                        if (behindIndex == index) {
                            break;
                        }
                        Car behind;
                        if ((behind = cars[behindIndex]).hasFlag(1)) {
                            found++;
                            int gap = behind.distanceTo(car1);
                            int side = Math.abs(behind.lateralOffsetTo(car1));
                            if (gap > 0 && gap < 419430 && side < 52428) {
                                car1.setFollowTarget(behind);
                                break;
                            }
                        }
                        back++;
                    }
                }
            }
        }

        // Balance mini-game
        if (balanceMode) {
            balanceBlink -= dt;
            if (balanceBlink <= 0) {
                balanceBlink = 300;
            }
            if (balanceDelay > 0) {
                balanceDelay -= dt;
            } else {
                Car rider = player;
                int tilt = balance;
                int direction = balanceDir;
                if (tilt < 0 && direction == 1) {
                    direction = -1;
                } else if (tilt > 0 && direction == -1) {
                    direction = 1;
                }
                int newTilt = tilt + direction * FixedMath.mul(32768 + FixedMath.mul(29491, Math.abs(tilt)), step);
                if (leanLeft) {
                    newTilt -= FixedMath.mul(114688, step);
                } else if (leanRight) {
                    newTilt += FixedMath.mul(114688, step);
                }
                balanced = Math.abs(newTilt) <= 32768;
                int gained = FixedMath.mul(rider.getSpeed(), step);
                if (balanced) {
                    balanceScore += FixedMath.mul(131072, gained);
                } else {
                    balanceScore += gained;
                }
                addScore(balanceScore >> 12, 2);
                if (Math.abs(newTilt) >= 65536 || rider.getSpeed() < 163840 || rider.isCrashed()) {
                    endBalance();
                    resetBalance();
                    player.crash();
                }
                balance = newTilt;
                balanceDir = direction;
            }
        } else if (balanceEndTimer >= 0) {
            balanceEndTimer += dt;
            if (balanceEndTimer >= 1000) {
                balanceEndTimer = -1;
            }
        }

        int frameScale = FixedMath.mul(dt << 16, 65);
        if (steerInput != 0 && player.getSpeed() > 0) {
            applyYaw(FixedMath.mul(FixedMath.mul(steerInput << 12, player.getSpeedRatio()), frameScale));
        }
        steerInput = readSteering();
        updateCamera();
        viewY = computeHorizon();
        if (!player.isParked() || player.getSpeed() != 0) {
            engineAnim.update(dt);
            wheelAnim.update(dt);
        }
        if (roadAnim.playing && player.getSpeed() > 0) {
            roadAnim.update(FixedMath.mul(player.getSpeedRatio(), dt << 16) >> 15);
        }
        if (sparkAnim.playing) {
            sparkAnim.update(dt);
        }
        if (eventAnim.playing) {
            eventAnim.update(dt);
        }
        if (crashShake > 0) {
            crashShake -= step;
            crashShake = Math.max(0, crashShake);
            int shakeAmount = FixedMath.clamp(0, 32768, crashShake);
            for (int n = 0; n < 3; n++) {
                shakeOffsets[n] = canvas.randomInt(-shakeAmount >> 13, shakeAmount >> 13);
            }
        }
        updateEffects();
    }
}
