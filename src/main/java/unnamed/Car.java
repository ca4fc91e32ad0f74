/*
 * Simulates one vehicle or roadside object on a shared track spline: the player, a tutorial car,
 * racers, cops, moving and parked traffic, and static obstacles. initKind picks a kind, which sets
 * the flag bits and tuning fields. advance runs once per frame. It moves the car's spline handle
 * by its curve-adjusted speed, then runs a controller for that kind which sets targetSpeed,
 * targetLane and the brake/accelerate bits. Next it integrates speed, gears and lateral motion,
 * plays keyframed actions and decides despawning. Neighbour links set through
 * setNeighbour/setTrafficNeighbour last only until the end of the next advance, and startAction,
 * startCrash and handleCollision trigger the scripted reactions that advance later plays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One Car object is reused across spawns. The constructor binds it once to the race and a spline
 * handle. initKind resets most per-spawn state, and a kind of -1 marks the object as free.
 */
public final class Car implements SymbolTable, Adjustments, SoundResources, PermutationTable, GameAssets, Pausable, Renderable, FrameTables, FrameIds {
    /**
     * Set through setSlotIndex; distanceTo passes this value, not splineHandle, to
     * getHandleDistance.
     */
    private int slotIndex = 0;
    private GameScreen race;
    private Car player;
    private int kind;
    /**
     * Bitmask read across the whole class. 1 enables speed and lane integration, 2 despawns the
     * car by distance, 4 enables the hit gauge, 8 marks a racer, 16 despawns when an action ends,
     * 64 makes the car visible, 128 enables steering AI, 256 gives start acceleration, 512/1024
     * mean accelerate/brake, 2048/4096 are the lane-overrun levels, 8192 is boost, 16384 finished,
     * 32768 has neighbours, 65536 colliding, 131072 crashing, 262144 in an action, 524288
     * straightening.
     */
    private int flags;
    /**
     * Controller state. setMode resets modeTime and runs entry and exit effects, so changing this
     * field directly would skip them. The cop controller uses modes 1 to 7, and mode 6 is also the
     * fallback state for hit traffic and the tutorial car.
     */
    private short mode;
    private int modeTime;
    private int elapsed;
    private int screenX;
    private int screenY;
    private int depth;
    private int clipInset;
    private Animator copLights;
    private int model;
    private int bodyWidth;
    private int bodyLength;
    private int blinkTimer;
    private TrackSpline spline;
    private int splineHandle;
    private int speed;
    private int targetSpeed;
    private int acceleration;
    /**
     * initialBrake seeds brakeLevel on the first braking frame. brakeLevel then grows by brakeStep
     * per scaled tick, and -1 means it is not braking.
     */
    private int initialBrake;
    private int brakeLevel;
    private int brakeStep;
    private int altBrakeRate;
    private int altBrakeStep;
    private int dragFactor;
    private int boostTimer;
    /**
     * Set by setGearLimits to the reciprocal of the top gear limit, so getSpeedRatio returns speed
     * as a fraction of that limit.
     */
    private int inverseTopSpeed;
    private int direction;
    private int previousTrackPosition;
    /**
     * Lateral position on the 65536-per-unit scale. While the car is not crashing it is clamped to
     * plus or minus 91749. Between plus and minus 72089 the lane-overrun flags are cleared.
     */
    private int lane;
    private int targetLane;
    private int lateralVelocity;
    private int turnRate;
    /**
     * A lateral shove added to lane each frame. It decays toward zero by 524288 per scaled tick,
     * and steering is suspended while it is non-zero.
     */
    private int pushVelocity;
    /**
     * Lane clamp for non-player cars. Once a clamp fires, resetRange restores the default of plus
     * or minus 91749, so a custom range holds for a single clamp.
     */
    private int minRange;
    private int maxRange;
    private int previousLane;
    private int jitter;
    private int gearIndex;
    private int gearCount;
    private int[] gearAccelerations;
    private int[] downshiftSpeeds;
    private int[] gearLimits;
    private int downshiftSpeed;
    private int currentLimit;
    private int shiftTimer;
    private int lapTime;
    private int raceTime;
    private int lapsCompleted;
    private int rank;
    /**
     * The player's track distance to this car, refreshed at the start of every advance and 0 for
     * the player. The controllers mostly read its negation as gap.
     */
    private int relativePosition;
    private int maneuverTimer;
    /**
     * Stays idle at -1. It counts down in raw ticks only while flag 128 is set and no action or
     * straightening is running, and it times the racer jitter and the cop mode changes.
     */
    private int cooldown;
    private int skill;
    private int startBoostTimer;
    private int delayTimer;
    /**
     * 0 means no passing side. With 1, getLaneTarget aims at the lower-lane side of the closest
     * car, and with 2 at the higher side.
     */
    private int overtakeMode;
    private int hitBlinkCount;
    private int hitTimer;
    private int hitCount;
    private int hitLimit;
    private int actionCooldown;
    /**
     * Row of actionKeyframes being played; -1 when no action is running.
     */
    private int actionType;
    private int heading;
    private int pitch;
    private int roll;
    private int actionTime;
    private int brakeForce;
    /**
     * Action-time window in which an action bleeds speed down to zero. slowdownEnd of -1 turns the
     * window off.
     */
    private int slowdownStart;
    private int slowdownEnd;
    private int actionSide;
    private int spinAngle;
    private int pendingSpin;
    /**
     * desiredTilt is recomputed every frame from lateral motion, and tilt eases toward it.
     */
    private int desiredTilt;
    private int tilt;
    private int chaseLead;
    private short markerIndex;
    private int cruiseTurnRate;
    private int passTurnRate;
    private int aheadNearDistance;
    private int aheadFarDistance;
    private int aheadNearSpeedFactor;
    private int aheadFarSpeedFactor;
    private int behindNearDistance;
    private int behindFarDistance;
    private int behindNearSpeedFactor;
    private int behindFarSpeedFactor;
    private int startAccelFactor;
    private int closeBehindSpeedFactor;
    private int behindCurveMargin;
    private int aheadCurveMargin;
    private int cruiseSpeed;
    private int boostCooldown;
    private int boostRetryTimer;
    /**
     * Both neighbour links are valid only until the end of the next advance. advance clears them
     * together with flag 32768, so the caller must set them again before each frame.
     */
    private Car neighbour;
    private Car trafficNeighbour;
    private Car lastTarget;
    private Car targetCar;
    private int lightBlinkTimer;

    public final boolean hasFlag(int flag) { return (flags & flag) != 0; }
    private boolean lacksFlag(int flag) { return (flags & flag) == 0; }
    public final void setFlag(int flag) { flags |= flag; }
    public final void clearFlag(int flag) { flags &= ~flag; }

    public final Animator getCopLights() { return copLights; }
    public final int getScreenX() { return screenX; }
    public final int getScreenY() { return screenY; }
    public final int getDepth() { return depth; }
    public final int getClipInset() { return clipInset; }
    public final void setScreenX(int x) { this.screenX = x; }
    public final void setScreenY(int y) { screenY = y; }
    public final void setDepth(int newDepth) { depth = newDepth; }
    public final void setClipInset(int inset) { clipInset = inset; }
    public final void setVisible(boolean visible) { if (visible) { setFlag(64); return; } clearFlag(64); }
    public final boolean isVisible() { return hasFlag(64); }
    public final int getPreviousTrackPosition() { return previousTrackPosition; }
    public final int getPreviousLane() { return previousLane; }
    public final void setAccelerating(boolean accelerating) { if (accelerating) { setFlag(512); return; } clearFlag(512); }
    public final boolean isAccelerating() { return hasFlag(512); }
    public final void setBraking(boolean braking) { if (braking) { setFlag(1024); return; } clearFlag(1024); }
    public final boolean isBraking() { return hasFlag(1024); }
    public final void setLateralVelocity(int amount) { lateralVelocity = amount; }
    public final int getLateralVelocity() { return lateralVelocity; }
    public final void setLanePosition(int amount) { lane = amount; }
    public final int getLanePosition() { return lane; }
    public final int getMinRange() { return minRange; }
    public final int getMaxRange() { return maxRange; }
    public final int getPushVelocity() { return pushVelocity; }
    public final void setPushVelocity(int amount) { pushVelocity = amount; }
    public final void resetLapTime() { lapTime = 0; }
    public final int getLapTime() { return lapTime; }
    public final void setRaceTime(int amount) { raceTime = amount; }
    public final int getRaceTime() { return raceTime; }
    public final void countLineCrossing() { lapsCompleted++; }
    public final int getLapsCompleted() { return lapsCompleted; }
    /**
     * Sets bit 0x8000000, which nothing else in this class reads.
     */
    public final void markStartLinePassed() { flags |= 0x8000000; }
    /**
     * Also ends any boost. Through resetBoost that refills the boost timer.
     */
    public final void finish() { setFlag(16384); setBoosting(false); }
    public final boolean isFinished() { return hasFlag(16384); }
    public final int getRelativePosition() { return relativePosition; }
    public final int getNegatedRelativePosition() { return -relativePosition; }
    /**
     * Positive when the player's lane value is greater than this car's.
     */
    public final int getLateralGap() { return getLaneGapTo(player); }
    public final int getLaneGapTo(Car other) { return other.lane - lane; }
    public final int getSpeed() { return speed; }
    public final boolean isCrashing() { return hasFlag(131072); }
    public final boolean isBoosting() { return hasFlag(8192); }
    /**
     * Boost only starts if time remains. Any other call, including turning it off, goes through
     * resetBoost, which refills boostTimer to 196608 and clears bit 8192.
     */
    public final void setBoosting(boolean boosting) { if (boosting && boostTimer > 0) { setFlag(8192); race.owner.playSound(11); return; } resetBoost(); }
    public final int getBoostTimer() { return boostTimer; }
    public final void setBoostTimer(int value) { boostTimer = value; }
    public final void setColliding(boolean colliding) { if (colliding) { setFlag(65536); return; } clearFlag(65536); }
    public final int getHitCount() { return hitCount; }
    public final int getHitLimit() { return hitLimit; }

    /**
     * Each tuning field is interpolated between an easy and a hard endpoint by skill. Only
     * negative levels are clamped. For example, skill 32768 puts cruiseSpeed halfway between
     * 516096 and 786432, at 651264. Some fields shrink as skill rises, such as behindFarDistance
     * and both curve margins. The two behind speed factors have equal endpoints, so they stay
     * constant.
     */
    public final void applyDifficulty(int level) {
        skill = level;
        skill = Math.max(0, this.skill);
        this.cruiseTurnRate = FixedMath.lerp(26214, 65536, skill);
        this.passTurnRate = FixedMath.lerp(78643, 131072, skill);
        this.aheadNearDistance = FixedMath.lerp(65536, 294912, skill);
        this.aheadFarDistance = FixedMath.lerp(1310720, 1900544, skill);
        this.aheadNearSpeedFactor = FixedMath.lerp(58982, 63569, skill);
        this.aheadFarSpeedFactor = FixedMath.lerp(55705, 57671, skill);
        this.behindNearDistance = FixedMath.lerp(393216, 498073, skill);
        this.behindFarDistance = FixedMath.lerp(1966080, 655360, skill);
        this.behindNearSpeedFactor = FixedMath.lerp(66191, 66191, skill);
        this.behindFarSpeedFactor = FixedMath.lerp(77987, 77987, skill);
        this.startAccelFactor = FixedMath.lerp(104857, 99614, skill);
        this.closeBehindSpeedFactor = FixedMath.lerp(65536, 68812, skill);
        this.behindCurveMargin = FixedMath.lerp(52428, 6553, skill);
        this.aheadCurveMargin = FixedMath.lerp(91750, 26214, skill);
        this.cruiseSpeed = FixedMath.lerp(516096, 786432, skill);
    }

    public final void setModel(int value) { model = value; loadDimensions(); }
    public final void setSlotIndex(int index) { slotIndex = index; }
    public final int getSlotIndex() { return slotIndex; }
    public final void setMarkerIndex(short markerIndex) { this.markerIndex = markerIndex; }
    public final short getMarkerIndex() { return markerIndex; }
    public final int getMode() { return mode; }
    public final int getModel() { return model; }
    public final void setPendingSpin(int pendingSpin) { this.pendingSpin = pendingSpin; }
    public final int getKind() { return kind; }
    /**
     * Kind 0 is the player. initKind also points the player reference at this car.
     */
    public final boolean isPlayerCar() { if (kind == 0) { return true; } return false; }
    /**
     * Racers are the player plus any car with flag 8, which kinds 1 and 3 set. initKind and
     * despawn use this test to keep the race's racer count in step.
     */
    public final boolean isRacer() { if (!isPlayerCar() && !hasFlag(8)) { return false; } return true; }
    /**
     * Kinds 6 and 7 are the ones counted through addTrafficCar and removeTrafficCar.
     */
    public static final boolean isMovingTrafficKind(int kindValue) { if (kindValue != 6 && kindValue != 7) { return false; } return true; }
    public final void setSpeed(int speed) { this.speed = speed; }
    public final int getDirection() { return direction; }
    public final int getSpeedRatio() { return FixedMath.mul(speed, inverseTopSpeed); }
    public final int getGearIndex() { return gearIndex; }
    public final int getRank() { return rank; }
    public final void setRank(int amount) { rank = amount; }
    public final boolean isInAction() { return hasFlag(262144); }

    /**
     * Indexed by the absolute value of the track curve in advance, and only for non-zero curves,
     * so curves must lie within plus or minus 3.
     */
    private static final int[] curveLaneFactors = { 2621, 5242, 7864, 9830 };
    // Keyframes of six values each: duration, pitch, heading, roll, lane shift, unused.
    private static final int[][] actionKeyframes = new int[][]{
        new int[]{9096, 0, -8000, -8000, -10000, 0, 4096, 0, -8000, -8000, -10000, 0, 9000, 0, -4000, 0, 0, 0, 9000, 0, 0, 4000, 0, 0, 10000, 0, 0, 0, 0, 0},
        new int[]{9096, 0, -28000, -12000, -100000, 0, 4096, 0, -28000, -12000, -50000, 0, 9000, 0, -14000, 0, 0, 0, 9000, 0, 0, 8000, 0, 0, 10000, 0, 0, 0, 0, 0},
        new int[]{10096, 0, -38000, -10000, -100000, 0, 10096, 0, -38000, 0, -100000, 0, 15192, 0, -2000, 0, 0, 0, 13768, 0, 40000, 10000, -50000, 0, 15768, 0, 48000, 10000, 0, 0, 12096, 0, 40000, 10000, 0, 0, 28000, 0, 0, -10000, 0, 0, 10000, 0, 0, 0, 0, 0},
        new int[]{65536, 0, 0, 0, 0, 0},
        new int[]{65536, 0, 0, 0, 0, 0},
        new int[]{4096, 9000, -28000, 0, 0, 0, 9096, 9000, -56000, 0, -90000, 0, 5000, 0, -70000, 0, -70000, 0, 14096, 0, -100000, 0, -40000, 0, 5000, 0, -100000, 0, -30000, 0, 50000, 0, -100000, 0, -20000, 0},
        new int[]{5096, 5000, 0, 0, 0, 0, 5096, 5000, 0, 0, 0, 0, 10000, 0, 0, 0, 0, 0},
        new int[]{4096, 4000, 0, 0, 0, 0, 9096, 4000, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 14096, 0, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 20000, 0, 0, 0, 0, 0},
        new int[]{4096, 4000, -28000, 0, 0, 0, 9096, 4000, -30000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 14096, 0, -30000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 20000, 0, 0, 0, 0, 0},
        new int[]{4096, 4000, -28000, 0, 0, 0, 9096, 4000, -56000, 0, -10000, 0, 5000, 0, -60000, 0, -10000, 0, 14096, 0, -60000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 100000, 0, 0, 0, 0, 0},
        new int[]{20000, 100000, -50000, 0, 0, 25000, 1000, 100000, -50000, 0, -20000, 25000, 20000, 100000, -50000, 0, -20000, 0},
        new int[]{131072, 0, 0, 0, 0, 0},
        new int[]{131072, 0, 0, 0, 0, 0}
    };

    /**
     * The spline handle is allocated once here and kept for every later spawn of this object.
     */
    public Car(GameScreen race) {
        this.race = race;
        this.kind = -1;
        this.mode = 0;
        this.modeTime = 0;
        this.elapsed = 0;
        this.copLights = null;
        this.spline = race.getTrackSpline();
        this.splineHandle = this.spline.addHandle();
    }

    /**
     * Returns false and frees the slot for an unknown kind. Flags were already zeroed by then, so
     * despawn changes no counters in that case. For a known kind it loads the body size for the
     * chosen model and registers the car as traffic or as a racer.
     */
    public final boolean initKind(int newKind) {
        GameCanvas canvas = GameCanvas.getInstance();
        this.kind = newKind;
        this.mode = 0;
        this.modeTime = 0;
        this.elapsed = 0;
        this.model = -1;
        this.bodyWidth = 0;
        this.bodyLength = 0;
        this.speed = 0;
        this.targetSpeed = 0;
        this.acceleration = 0;
        this.initialBrake = 393216;
        this.brakeLevel = -1;
        this.brakeStep = 65536;
        this.boostTimer = 196608;
        this.inverseTopSpeed = 0;
        this.direction = 0;
        this.previousTrackPosition = 0;
        this.lane = 0;
        this.targetLane = 0;
        this.lateralVelocity = 0;
        this.turnRate = 65536;
        this.pushVelocity = 0;
        this.minRange = 0;
        this.maxRange = 0;
        this.previousLane = 0;
        this.gearIndex = 0;
        this.gearCount = 1;
        this.gearAccelerations = null;
        this.downshiftSpeeds = null;
        this.gearLimits = null;
        this.downshiftSpeed = 0;
        this.currentLimit = 0;
        this.shiftTimer = 0;
        this.lapTime = 0;
        this.raceTime = 0;
        this.lapsCompleted = -1;
        this.rank = 0;
        this.relativePosition = 0;
        this.flags = 0;
        this.maneuverTimer = 0;
        this.cooldown = -1;
        this.skill = 0;
        this.overtakeMode = 0;
        this.neighbour = null;
        this.targetCar = null;
        this.hitCount = 0;
        this.hitLimit = 0;
        this.actionCooldown = 0;
        this.actionType = -1;
        this.heading = 0;
        this.pitch = 0;
        this.roll = 0;
        this.actionTime = 0;
        this.slowdownStart = 0;
        this.slowdownEnd = 0;
        this.actionSide = 0;
        this.spinAngle = 0;
        this.pendingSpin = 0;
        this.desiredTilt = 0;
        this.tilt = 0;
        this.chaseLead = 0;
        this.markerIndex = -1;
        this.startBoostTimer = 0;
        resetRange();
        // Taken before the switch so kind 1 can read the player's speed. Kind 0 then points the
        // reference at itself.
        this.player = race.getPlayer();
        switch (newKind) {
            case 0:
                // 65 is 64 plus 1: visible and moving, with no steering AI.
                setFlag(65);
                model = 4;
                player = this;
                break;
            case 1: {
                Car playerCar = player;
                model = 4;
                // 137 is 128 plus 8 plus 1. The tutorial car spawns 204800 faster than the player,
                // at the target speed it starts from.
                setFlag(137);
                targetSpeed = playerCar.speed + 204800;
                speed = playerCar.speed + 204800;
                break;
            }
            case 2:
                break;
            case 3:
                // The racer steers only once delayTimer runs out in advance. 393 adds start
                // acceleration (256) to the steering, racer and moving bits. The doubled brake
                // gives 786432.
                delayTimer = canvas.randomInt(2000, 3000);
                setFlag(393);
                lane = -45875;
                turnRate = 72089;
                startBoostTimer = 2000;
                initialBrake = initialBrake << 1;
                break;
            // Kind 5 is stored as kind 4 and falls through to the cop setup, differing only by the
            // start-line bit.
            case 5:
                kind = 4;
                markStartLinePassed();
            case 4: {
                model = 8;
                // 197 is 128 plus 64 plus 4 plus 1, so cops steer, are visible, use the hit gauge
                // and move.
                setFlag(197);
                copLights = AnimationManager.newAnimator();
                copLights.play(60, false, true);
                // Starts the light animation on a random frame from 0 to frame count minus 1.
                int frameNumber = canvas.randomInt(0, (copLights.animation == -1 ? 0 : AnimationManager.frameCount(copLights.animation)) - 1);
                copLights.frame = frameNumber;
                lane = 45875;
                targetLane = 45875;
                turnRate = 91750;
                hitLimit = 4;
                initialBrake = 425984;
                // Both lerps use t 0, so altBrakeRate becomes 19660 and altBrakeStep 0. Cop mode 4
                // swaps these in as its brake ramp.
                altBrakeRate = FixedMath.lerp(19660, 327680, 0);
                altBrakeStep = FixedMath.lerp(0, 32767, 0);
                setMode((short) 2);
                break;
            }
            case 6:
                model = canvas.nextTrafficModel();
                // 8388739 is 8388608 plus 128 plus 2 plus 1: spin enabled, steering, distance
                // despawn and moving.
                setFlag(8388739);
                targetSpeed = 409600;
                speed = 409600;
                currentLimit = 409600;
                acceleration = 40960;
                lane = 45875;
                targetLane = lane;
                turnRate = 13107;
                maneuverTimer = 3000;
                initialBrake = 327680;
                brakeStep = 524288;
                break;
            // Same-model traffic running with direction 1 on the negative lane side. It spawns at
            // the slow target of 20480.
            case 7:
                model = canvas.nextTrafficModel();
                setFlag(8388739);
                targetSpeed = 20480;
                speed = 20480;
                currentLimit = 409600;
                acceleration = 40960;
                direction = 1;
                lane = -45875;
                targetLane = lane;
                lateralVelocity = 13107;
                maneuverTimer = 3000;
                break;
            case 8:
                model = canvas.nextTrafficModel();
                // 8388611 lacks the steering bit, so parked kinds 8 and 9 never change lane on
                // their own.
                setFlag(8388611);
                targetSpeed = 0;
                speed = 0;
                currentLimit = 0;
                acceleration = 0;
                initialBrake = 327680;
                brakeStep = 524288;
                break;
            case 9:
                model = canvas.nextTrafficModel();
                setFlag(8388611);
                targetSpeed = 0;
                speed = 0;
                currentLimit = 0;
                acceleration = 0;
                direction = 1;
                initialBrake = 327680;
                brakeStep = 524288;
                break;
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // Static objects keep model -1, so loadDimensions leaves their body size at 0.
                // Flag 16 makes them despawn when an action ends.
                speed = 0;
                setFlag(16);
                break;
            default:
                despawn();
                return false;
        }
        loadDimensions();
        if (kind == 6 || kind == 7) {
            race.addTrafficCar();
        } else if (isRacer()) {
            race.addRacer();
        }
        return true;
    }

    /**
     * Directions 0 and 1 use the model's length and width as they are. Any other direction swaps
     * them. The method does nothing for model -1.
     */
    private void loadDimensions() {
        GameCanvas canvas = race.owner;
        if (model == -1) {
            return;
        }
        if (direction == 1 || direction == 0) {
            bodyLength = canvas.getModelLength(model);
            bodyWidth = canvas.getModelWidth(model);
        } else {
            bodyLength = canvas.getModelWidth(model);
            bodyWidth = canvas.getModelLength(model);
        }
    }

    /**
     * desiredTilt is 12868 times the ratio of lateral plus push velocity to turnRate, with the
     * sign flipped. For example, moving sideways at exactly turnRate gives -12868. tilt then steps
     * toward it by half the scaled time. With 20 ticks the step is 640, so one frame never
     * overshoots.
     */
    private void updateBodyTilt(int elapsedTicks) {
        int scaled = elapsedTicks << 6;
        desiredTilt = -FixedMath.mul(12868, FixedMath.div(lateralVelocity + pushVelocity, turnRate));
        int step = FixedMath.mul(32768, scaled);
        if (desiredTilt < tilt) {
            tilt -= step;
            if (tilt < desiredTilt) tilt = desiredTilt;
        } else {
            tilt += step;
            if (tilt > desiredTilt) tilt = desiredTilt;
        }
    }

    /**
     * Sets both lane and targetLane, so the steering AI does not pull the car straight back to an
     * old lane.
     */
    public final void placeOnTrack(int trackPosition, int startLane) {
        spline.setHandlePosition(splineHandle, trackPosition);
        lane = startLane;
        targetLane = startLane;
    }

    /**
     * When the absolute heading lies between 51472 and 102944, or between 257359 and 308831, the
     * body counts as rotated and its length is used as its width.
     */
    private int getFootprintWidth() {
        int absHeading;
        if (((absHeading = Math.abs(heading)) > 51472 && absHeading < 102944) || (absHeading > 257359 && absHeading < 308831)) {
            return bodyLength;
        }
        return bodyWidth;
    }

    /**
     * Projects the half extents through the absolute effective heading, adding the steering yaw
     * for the player, and returns twice the result. Beyond 6553 of angle it is scaled by
     * 55705/65536. At angle 0 it gives bodyWidth rounded down to an even value.
     */
    public final int computeProjectedWidth() {
        int halfWidth = bodyWidth >> 1;
        int halfLength = bodyLength >> 1;
        int angle = getEffectiveHeading();
        if (isPlayerCar()) {
            angle += race.getSteerYaw();
        }
        int absValue = Math.abs(angle);
        int scale = 65536;
        if (absValue > 6553) {
            scale = 55705;
        }
        int cos = FixedMath.cos(absValue);
        int sin = FixedMath.sin(absValue);
        return Math.abs(FixedMath.mul(FixedMath.mul(halfWidth, cos) + FixedMath.mul(halfLength, sin), scale)) << 1;
    }

    public final int getFootprintLength() {
        int absValue;
        if ((absValue = Math.abs(heading)) > 51472 && absValue < 102944 || absValue > 257359 && absValue < 308831) {
            return bodyWidth;
        }
        return bodyLength;
    }

    /**
     * Same projection for the along-track extent, without the extra scale. At angle 0 it returns
     * bodyLength rounded down to an even value.
     */
    public final int computeProjectedLength() {
        int halfWidth = bodyWidth >> 1;
        int halfLength = bodyLength >> 1;
        int angle = getEffectiveHeading();
        if (isPlayerCar()) {
            angle += race.getSteerYaw();
        }
        int absValue;
        int sin = FixedMath.sin(absValue = Math.abs(angle));
        int cos = FixedMath.cos(absValue);
        return Math.abs(-FixedMath.mul(halfWidth, sin) + FixedMath.mul(halfLength, cos)) << 1;
    }

    /**
     * The counter checks must run before kind becomes -1, because both tests read kind and the
     * flags. Clearing bit 64 hides the car at once.
     */
    public final void despawn() {
        if (kind == 6 || kind == 7) {
            race.removeTrafficCar();
        } else if (isRacer()) {
            race.removeRacer();
        }
        kind = -1;
        mode = 0;
        clearFlag(64);
        copLights = null;
    }

    public final boolean isAlive() { if (kind != -1) { return true; } return false; }
    public final void stopBlinking() { blinkTimer = 0; setVisible(true); }

    /**
     * elapsedTicks is the raw frame time. elapsedTicks << 6 is the fixed-point step used in most
     * integration, so 1000 ticks become 64000.
     */
    public final void advance(int elapsedTicks) {
        if (kind == 0) {
            relativePosition = 0;
        } else {
            relativePosition = this.player.getTrackDistanceTo(this);
        }
        Car car = this;
        int scaled = elapsedTicks << 6;
        int handleIndex = car.splineHandle;
        TrackSpline handles;
        int totalLength = (handles = car.spline).getTotalLength();
        // Pre-move lane and track position, exposed through getters so callers can compare them
        // with where the car ends up after this frame.
        car.previousTrackPosition = car.getTrackPosition();
        car.previousLane = car.lane;
        Car other = car;
        int laneSpeed = other.speed;
        int curve;
        // On a curve, lane speed rises on the side whose sign matches the curve and drops on the
        // other side. For example, at lane 45875 the lane factor is about 32768. Curve 2 then
        // gives factor 7864, so lane speed changes by about 6 percent.
        if ((curve = other.getCurve()) != 0) {
            int sideLane;
            int laneFactor = FixedMath.mul(Math.abs(sideLane = other.lane), 46812);
            int curveSpeedDelta = FixedMath.mul(laneSpeed, FixedMath.mul(curveLaneFactors[Math.abs(curve)], laneFactor));
            if ((curve > 0 && sideLane > 0) || (curve < 0 && sideLane < 0)) {
                laneSpeed += curveSpeedDelta;
            } else {
                laneSpeed -= curveSpeedDelta;
            }
        }
        // Distance is the step times lane speed times 58982/65536, which is 0.9. Direction 1
        // travels backward along the spline.
        int travel = FixedMath.mul(scaled, FixedMath.mul(laneSpeed, 58982));
        if (car.direction == 1) travel = -travel;
        // With track flag 2 set, travel is cut so the position stays within 0 and the total
        // length.
        if ((car.race.getTrackFlags() & 2) != 0) {
            if (car.previousTrackPosition + travel > totalLength) {
                travel = totalLength - car.previousTrackPosition;
            } else if (car.previousTrackPosition + travel < 0) {
                travel = -car.previousTrackPosition;
            }
        }
        handles.moveHandle(handleIndex, travel);
        elapsed += elapsedTicks;
        modeTime += elapsedTicks;
        if (blinkTimer > 0) {
            // The car shows while the remainder mod 360 is above 180, so it toggles every 180
            // ticks until the timer runs out, then stays visible.
            setVisible(blinkTimer % 360 > 180);
            blinkTimer -= elapsedTicks;
            if (blinkTimer <= 0) { blinkTimer = 0; setVisible(true); }
        }
        if (copLights != null) copLights.advance(elapsedTicks);

        switch (kind) {
            case 0: {
                Car c4 = this;
                GameScreen t4 = this.race;
                // Lap time stops counting once the car is finished. The crash vibration repeats
                // every frame while bit 131072 is set.
                if (c4.lacksFlag(16384)) c4.lapTime += elapsedTicks;
                if (c4.hasFlag(131072)) t4.owner.vibrate(250);
                int scaledTicks = elapsedTicks << 6;
                if (c4.hasFlag(8192)) {
                    // The player's boost drains by the scaled step. 196608 therefore lasts about
                    // 3072 ticks, whereas racers drain their boostTimer in raw ticks.
                    c4.boostTimer -= scaledTicks;
                    if (c4.boostTimer <= 0) { c4.boostTimer = 196608; c4.resetBoost(); }
                }
                // Leaving the road band beyond plus or minus 72089 ends any slipstream or
                // slipstream boost.
                if (c4.lane < -72089 || c4.lane > 72089) {
                    if (t4.isSlipstreaming() || t4.isSlipstreamBoost()) t4.endSlipstream();
                }
                break;
            }
            case 1: {
                Car c2 = this;
                Car playerCar = this.player;
                int playerSpeed = playerCar.speed;
                tutorialCarUpdate: {
                    if (c2.mode != 6) {
                        int gearSlot;
                        // Picks the first gear whose limit is above the current speed. If none is,
                        // it uses the top gear.
                        for (gearSlot = 0; gearSlot < c2.gearCount; gearSlot++) {
                            if (c2.gearLimits[gearSlot] > c2.speed) { c2.selectGear(gearSlot); break; }
                        }
                        if (gearSlot == c2.gearCount) c2.selectGear(c2.gearCount - 1);
                        int lead;
                        // lead falls as relativePosition grows. For example, relativePosition
                        // 200000 gives lead 62144, about 47 percent of 131072, so the target is
                        // about 19420 above the player's speed. From 262144 upward the target is
                        // 40960 below the player's speed.
                        if ((lead = -c2.relativePosition + 262144) > 0) {
                            int cappedLead = Math.min(lead, 131072);
                            c2.targetSpeed = FixedMath.lerp(playerSpeed, playerSpeed + 40960, FixedMath.div(cappedLead, 131072));
                        } else {
                            c2.targetSpeed = playerSpeed - 40960;
                        }
                    } else {
                        // In fallback mode the car drops 163840 below the player's speed and frees
                        // its slot once the negated gap passes 196608. The labelled break skips
                        // the lane logic.
                        c2.targetSpeed = playerSpeed - 163840;
                        if (-c2.relativePosition > 196608) { c2.despawn(); break tutorialCarUpdate; }
                    }
                    c2.targetLane = 19661;
                    c2.clearFlag(1024);
                    if (c2.hasFlag(32768)) {
                        int steer = c2.computePassingLane();
                        // A passing lane is accepted only if it moves the target further toward
                        // the chosen side. Side 1 may only lower targetLane, and side 2 may only
                        // raise it.
                        if ((c2.overtakeMode == 1 && c2.targetLane > steer) || (c2.overtakeMode == 2 && c2.targetLane < steer)) c2.targetLane = steer;
                    } else {
                        c2.overtakeMode = 0;
                    }
                }
                updateBodyTilt(elapsedTicks);
                break;
            }
            case 3: {
                Car c4 = this;
                GameCanvas canvas = GameCanvas.getInstance();
                int gap;
                int absGap = Math.abs(gap = -c4.relativePosition);
                boolean near;
                int blend;
                // near is true inside the near distance on either side, or in game mode 5 whenever
                // gap is negative. blend is 0 then. Otherwise blend is the inverse lerp of absGap
                // between the near and far distances for that side.
                if (near = (gap > 0 && absGap < c4.behindNearDistance) || (gap < 0 && absGap < c4.aheadNearDistance) || (c4.race.getGameMode() == 5 && gap < 0)) {
                    blend = 0;
                } else if (gap > 0) {
                    blend = FixedMath.invLerp(c4.behindNearDistance, c4.behindFarDistance, absGap);
                } else {
                    blend = FixedMath.invLerp(c4.aheadNearDistance, c4.aheadFarDistance, absGap);
                }
                int lateral = Math.abs(c4.getLateralGap());
                c4.targetSpeed = c4.cruiseSpeed;
                if (c4.startBoostTimer > 0) {
                    c4.startBoostTimer -= elapsedTicks;
                    // When the start timer runs out, the start acceleration bit 256 is cleared and
                    // normal acceleration resumes.
                    if (c4.startBoostTimer <= 0) c4.clearFlag(256);
                }
                if (!near) {
                    int baseSpeed = c4.targetSpeed;
                    int factor;
                    if (gap > 0) factor = FixedMath.lerp(c4.behindNearSpeedFactor, c4.behindFarSpeedFactor, blend);
                    else factor = FixedMath.lerp(c4.aheadNearSpeedFactor, c4.aheadFarSpeedFactor, blend);
                    // Away from the player, the cruise target is scaled by a factor blended
                    // between the near and far speed factors for that side.
                    c4.targetSpeed = FixedMath.mul(baseSpeed, factor);
                } else if (gap > 0 && !c4.player.hasFlag(8192) && c4.skill >= 6553 && c4.lacksFlag(32768) && lateral > 32768) {
                    c4.targetSpeed = FixedMath.mul(c4.targetSpeed, c4.closeBehindSpeedFactor);
                }
                if (c4.delayTimer > 0) {
                    c4.delayTimer -= elapsedTicks;
                } else {
                    int segmentCurve = c4.getCurve();
                    int offset = 0;
                    if (segmentCurve != 0) {
                        // Because minus binds tighter than shift, this is the midpoint of the two
                        // margins. At skill 0 it is 52428 plus 39322/2, which is 72089.
                        int mid = c4.behindCurveMargin + (c4.aheadCurveMargin - c4.behindCurveMargin >> 1);
                        if (gap < 0) offset = FixedMath.lerp(mid, c4.aheadCurveMargin, blend);
                        else offset = FixedMath.lerp(mid, c4.behindCurveMargin, blend);
                    }
                    if (segmentCurve > 0) {
                        c4.clearFlag(33554432);
                        // On a positive curve the target sits offset inside the 72089 edge, and on
                        // a negative curve the mirror image. The offset moves from the midpoint
                        // toward the margin of the player's side as blend grows.
                        c4.targetLane = 72089 - offset;
                    } else if (segmentCurve < 0) {
                        c4.clearFlag(33554432);
                        c4.targetLane = offset - 72089;
                    } else {
                        // On straights a random target lane within plus or minus 39321 is kept
                        // until cooldown goes negative. cooldown is reloaded with 1000 to 4000
                        // ticks, and a curve clears bit 33554432 so a new jitter is drawn
                        // afterwards.
                        if (!c4.hasFlag(33554432) || c4.cooldown < 0) {
                            c4.jitter = canvas.randomInt(-39321, 39321);
                            c4.setFlag(33554432);
                            c4.cooldown = canvas.randomInt(1000, 4000);
                        }
                        c4.targetLane = c4.jitter;
                    }
                    c4.turnRate = c4.cruiseTurnRate;
                    c4.clearFlag(1024);
                    // Overtaking only starts within 196608 of gap, and an accepted passing lane
                    // also switches to the faster passTurnRate.
                    if (c4.hasFlag(32768) && gap < 196608) {
                        int steer = c4.computePassingLane();
                        if ((c4.overtakeMode == 1 && c4.targetLane > steer) || (c4.overtakeMode == 2 && c4.targetLane < steer)) {
                            c4.targetLane = steer;
                            c4.turnRate = c4.passTurnRate;
                        }
                    }
                }
                updateBodyTilt(elapsedTicks);
                // In a quick race, racers below skill 26214 never use nitro.
                if (skill < 26214 && this.race.owner.isQuickRace()) {
                    break;
                }
                Car c5 = this;
                if (hasFlag(8192)) {
                    // A racer's boost drains in raw ticks from 4000 and is followed by a
                    // 10000-tick cooldown.
                    c5.boostTimer -= elapsedTicks;
                    if (c5.boostTimer <= 0) {
                        c5.clearFlag(8192);
                        c5.boostCooldown = 10000;
                    }
                    break;
                }
                if (c5.boostCooldown <= 0) {
                    int ahead;
                    // Nitro is rolled for only when gap lies between -262144 and 0, or is
                    // positive. Each roll has a randomInt(0, 99) below 10 chance, and a failed
                    // roll waits 3000 ticks before the next one.
                    if ((ahead = -c5.relativePosition) < 0 && ahead > -262144 || ahead > 0) {
                        if (c5.boostRetryTimer <= 0) {
                            if (GameCanvas.getInstance().randomInt(0, 99) < 10) {
                                c5.setFlag(8192);
                                c5.boostTimer = 4000;
                                break;
                            }
                            c5.boostRetryTimer = 3000;
                            break;
                        }
                        c5.boostRetryTimer -= elapsedTicks;
                    }
                    break;
                }
                c5.boostCooldown -= elapsedTicks;
                break;
            }
            case 4:
                // While a crash action (11 or 12) plays, the cop controller and tilt update are
                // skipped entirely.
                if (actionType != 11 && actionType != 12) {
                    Car c4 = this;
                    Car playerCar = this.player;
                    // The ram bit is cleared every frame, and mode 4 sets it again only while its
                    // maneuver runs.
                    c4.clearFlag(16777216);
                    c4.turnRate = 91750;
                    copUpdate: {
                        switch (c4.mode) {
                            case 1:
                                // A parked cop stays at speed 0 and falls through into the mode 2
                                // cruise checks.
                                c4.speed = 0;
                                if (c4.isPlayerNear()) c4.setMode((short) 3);
                            case 2:
                                // Mode 2 holds about 409600. It accelerates below that with no
                                // neighbours, and it brakes when above that or when neighbours are
                                // present.
                                if (c4.speed <= 409600 && !c4.hasFlag(32768)) {
                                    if (c4.speed < 409600 && c4.lacksFlag(32768)) {
                                        c4.setFlag(512);
                                        c4.clearFlag(1024);
                                    }
                                } else {
                                    c4.clearFlag(512);
                                    c4.setFlag(1024);
                                }
                                if (c4.isPlayerNear()) c4.setMode((short) 3);
                                break;
                            case 3:
                                c4.computeChaseLane();
                                // chaseLead grows from 45875 to 131072 as the player's speed
                                // approaches 368640.
                                c4.chaseLead = FixedMath.lerp(45875, 131072, Math.min(FixedMath.div(playerCar.speed, 368640), 65536));
                                c4.chasePlayer(131072);
                                // With relativePosition below -4, speed is set directly to the
                                // player's speed plus 122880.
                                if (c4.relativePosition < -4) c4.speed = c4.player.speed + 122880;
                                if (c4.hasFlag(32768)) {
                                    int steer = c4.computePassingLane();
                                    if ((c4.overtakeMode == 1 && c4.targetLane > steer) || (c4.overtakeMode == 2 && c4.targetLane < steer)) c4.targetLane = steer;
                                }
                                // On the side where relativePosition is positive, speed is capped
                                // at the player's speed plus 122880, and a slipstream boost starts
                                // mode 4. Otherwise cooldown is held at 3500.
                                if (-c4.relativePosition < 0) {
                                    if (c4.speed > playerCar.speed + 122880) c4.speed = playerCar.speed + 122880;
                                    if (c4.race.isSlipstreamBoost()) c4.setMode((short) 4);
                                    break;
                                }
                                c4.cooldown = 3500;
                                break;
                            case 4:
                                if (c4.relativePosition > 0) {
                                    // On the positive relativePosition side the brake ramp
                                    // switches to the alternate values. setMode restores the
                                    // defaults when the cop leaves mode 4.
                                    c4.initialBrake = c4.altBrakeRate;
                                    c4.brakeStep = c4.altBrakeStep;
                                    c4.setFlag(1024);
                                }
                                if (c4.hasFlag(32768)) {
                                    int steer = c4.computePassingLane();
                                    if ((c4.overtakeMode == 1 && c4.targetLane > steer) || (c4.overtakeMode == 2 && c4.targetLane < steer)) c4.targetLane = steer;
                                }
                                // maneuverTimer starts at 5000 on entering mode 4. After it
                                // expires the cop rams toward the player's lane with bit 16777216
                                // set, until the 4000 cooldown drops below zero.
                                c4.maneuverTimer -= elapsedTicks;
                                if (c4.maneuverTimer < 0) {
                                    c4.setFlag(16777216);
                                    c4.targetLane = playerCar.lane;
                                    c4.turnRate = 52428;
                                }
                                if (c4.cooldown < 0) c4.setMode((short) 3);
                                break;
                            case 5:
                                c4.targetLane = playerCar.lane;
                                c4.computeChaseLane();
                                // chaseLead shrinks linearly from 131072 to 0 over the first 2000
                                // ticks of modeTime in mode 5.
                                c4.chaseLead = FixedMath.lerp(131072, 0, Math.min(FixedMath.div(c4.modeTime, 2000), 65536));
                                c4.chasePlayer(131072);
                                if (c4.hasFlag(32768)) {
                                    int steer = c4.computePassingLane();
                                    if ((c4.overtakeMode == 1 && c4.targetLane > steer) || (c4.overtakeMode == 2 && c4.targetLane < steer)) c4.targetLane = steer;
                                }
                                // While the player has bit 2048 set, the alert timer stays at
                                // 2000. The cop returns to mode 3 and clears the alert once the
                                // timer goes negative or the negated gap turns positive.
                                if (playerCar.hasFlag(2048)) {
                                    c4.maneuverTimer = 2000;
                                    break;
                                }
                                c4.maneuverTimer -= elapsedTicks;
                                if (c4.maneuverTimer >= 0 && -c4.relativePosition <= 0) {
                                    break;
                                }
                                c4.setMode((short) 3);
                                c4.race.clearCopAlert();
                                break;
                            case 6:
                                c4.targetSpeed = 0;
                                // A stopped cop moves to mode 7 once its action has ended and
                                // relativePosition is below -4. Mode 7 then frees the slot after
                                // 2000 ticks.
                                if (c4.lacksFlag(262144) && c4.relativePosition < -4) c4.setMode((short) 7);
                                break;
                            case 7:
                                if (c4.modeTime >= 2000) c4.despawn();
                                break;
                            default:
                                // Unknown modes leave through the label, so the light blink timer
                                // does not run for them.
                                break copUpdate;
                        }
                        c4.lightBlinkTimer -= elapsedTicks;
                        // The light blink timer cycles back to 300 each time it drops below zero.
                        if (c4.lightBlinkTimer < 0) c4.lightBlinkTimer = 300;
                    }
                    updateBodyTilt(elapsedTicks);
                }
                break;
            case 6:
            case 7: {
                Car c4 = this;
                // Traffic knocked into mode 6 only brakes.
                if (mode == 6) {
                    c4.setFlag(1024);
                    break;
                }
                c4.targetSpeed = c4.kind == 6 ? 409600 : 20480;
                // Traffic returns to full speed when the player is slower than 163840.
                if (c4.player.speed < 163840) c4.targetSpeed = 409600;
                c4.clearFlag(1024);
                // On track pieces with flag 2, traffic brakes with rates that depend on kind and
                // target. The slow kind-7 case starts from 0 and ramps by 131.
                if ((c4.spline.getPieceFlags(c4.getSegment()) & 2) != 0) {
                    if (c4.kind == 6) { c4.initialBrake = 327680; c4.brakeStep = 524288; }
                    else if (c4.targetSpeed == 409600) { c4.initialBrake = 196608; c4.brakeStep = 131072; }
                    else { c4.initialBrake = 0; c4.brakeStep = 131; }
                    c4.setFlag(1024);
                    break;
                }
                c4.initialBrake = 327680;
                c4.brakeStep = 524288;
                c4.maneuverTimer -= elapsedTicks;
                if (c4.kind == 6) {
                    if (c4.hasFlag(32768)) {
                        Car closest;
                        // Kind 6 tries to pass only when the closest neighbour is the player, is
                        // slower and runs in direction 0. It takes the gap between the player's
                        // left edge and 19661, or between the right edge and 72089, if the gap is
                        // wider than its own footprint.
                        if ((closest = c4.closestNeighbour()).kind == 0 && closest.speed < c4.speed) {
                            int carLane;
                            int leftEdge = (carLane = closest.lane) - (closest.getFootprintWidth() >> 1);
                            int rightEdge = carLane + (closest.getFootprintWidth() >> 1);
                            if (c4.kind == 6 && closest.direction == 0) {
                                int roadEdge = 72089;
                                if (leftEdge - 19661 > c4.getFootprintWidth()) {
                                    c4.targetLane = 19661;
                                    c4.targetCar = closest;
                                    c4.turnRate = 52428;
                                } else if (roadEdge - rightEdge > c4.getFootprintWidth()) {
                                    c4.targetLane = roadEdge;
                                    c4.targetCar = closest;
                                    c4.turnRate = 52428;
                                }
                            }
                        } else if (closest.lane > 0) {
                            c4.setFlag(1024);
                        }
                    }
                } else if (c4.hasFlag(32768) && c4.neighbour.lane < 0) {
                    c4.setFlag(1024);
                }
                // With no pass in progress, a new random target lane is drawn every 3000 ticks.
                // For kind 6 it lies between 19661 and 72089, and for kind 7 it is mirrored.
                if (c4.maneuverTimer <= 0 && c4.targetCar == null) {
                    int newLane = 72089;
                    int offset = GameCanvas.getInstance().randomInt(0, 52428);
                    if (c4.kind == 6) newLane = 72089 - offset;
                    else if (c4.kind == 7) newLane = offset - 72089;
                    c4.targetLane = newLane;
                    c4.maneuverTimer = 3000;
                }
                if (c4.targetCar != null) {
                    // The pass ends once the target falls behind or becomes faster. turnRate then
                    // returns to the slow traffic value.
                    int gapToTarget = c4.getTrackDistanceTo(c4.targetCar);
                    if (gapToTarget >= 0) {
                        if (c4.targetCar.speed <= c4.speed) {
                            break;
                        }
                    }
                    c4.targetCar = null;
                    c4.turnRate = 13107;
                }
                break;
            }
            default:
                break;
        }
        // Controllers can despawn the car, as the tutorial car and cop mode 7 do, and a freed slot
        // must not be integrated.
        if (!isAlive()) return;
        if (hasFlag(128)) {
            // 786432 is 262144 plus 524288, so the cooldown pauses during an action and while
            // straightening.
            if (lacksFlag(786432) && cooldown > -1) {
                cooldown -= elapsedTicks;
            }
        }

        Car c = this;
        if (c.hasFlag(1)) {
            Car c5 = c;
            int handledTicks = elapsedTicks << 6;
            if (c5.isPlayerCar()) {
                int accel = c5.acceleration;
                int limit = c5.currentLimit;
                if (c5.hasFlag(131072)) {
                    // While crashing, speed bleeds off by dragFactor, which startCrash sets so
                    // speed reaches zero over the crash's first keyframe.
                    c5.speed -= FixedMath.mul(c5.dragFactor, handledTicks);
                    if (c5.speed < 0) c5.speed = 0;
                }
                if (c5.hasFlag(8192)) {
                    if (c5.race.isStuntNitroActive()) {
                        // Boost and slipstream boost triple acceleration and raise the limit by
                        // 78643/65536, about 1.2. Outside a stunt-nitro phase, the player's nitro
                        // scale multiplies both of those factors.
                        accel = FixedMath.mul(c5.acceleration, 196608);
                        limit = FixedMath.mul(limit, 78643);
                    } else {
                        int factor = GameCanvas.getInstance().getPlayerNitroScale();
                        int boost = FixedMath.mul(196608, factor);
                        accel = FixedMath.mul(c5.acceleration, boost);
                        limit = FixedMath.mul(limit, FixedMath.mul(78643, factor));
                    }
                } else if (c5.race.isSlipstreamBoost()) {
                    accel = FixedMath.mul(c5.acceleration, 196608);
                    limit = FixedMath.mul(limit, 78643);
                }
                if (c5.hasFlag(1024)) {
                    // The brake ramps up from initialBrake. For example, with 393216 and step
                    // 65536, 1000 ticks (64000) raise the level to 457216 and remove about 446500
                    // of speed.
                    if (c5.brakeLevel == -1) c5.brakeLevel = c5.initialBrake;
                    c5.brakeLevel += FixedMath.mul(c5.brakeStep, handledTicks);
                    c5.speed -= FixedMath.mul(c5.brakeLevel, handledTicks);
                    if (c5.speed < 0) c5.speed = 0;
                } else if (c5.hasFlag(512) && !c5.hasFlag(131072) && c5.speed < limit) {
                    c5.speed += FixedMath.mul(accel, handledTicks);
                    if (c5.speed > limit) c5.speed = limit;
                }
                if (!c5.hasFlag(1024)) c5.brakeLevel = -1;
                // Lane-overrun bit 2048 pulls speed down to 327680 at 131072 per scaled unit.
                if (c5.hasFlag(2048) && c5.speed > 327680) {
                    c5.speed -= FixedMath.mul(131072, handledTicks);
                    if (c5.speed < 327680) c5.speed = 327680;
                }
                if (c5.hasFlag(262144)) {
                    c5.speed -= FixedMath.mul(c5.brakeForce, handledTicks);
                    if (c5.speed < 0) c5.speed = 0;
                }
                // Once a boost ends, speed above the normal limit decays at 65536 per scaled unit
                // instead of dropping at once.
                if (c5.speed > limit) c5.speed -= FixedMath.mul(65536, handledTicks);
            } else {
                int accel = c5.acceleration;
                int target = c5.targetSpeed;
                if (c5.hasFlag(256)) {
                    // The start bit multiplies acceleration by startAccelFactor. Otherwise a boost
                    // raises the target by 72089/65536, about 1.1, and doubles acceleration.
                    accel = FixedMath.mul(c5.acceleration, c5.startAccelFactor);
                } else if (c5.hasFlag(8192)) {
                    target = FixedMath.mul(c5.targetSpeed, 72089);
                    accel = FixedMath.mul(c5.acceleration, 131072);
                }
                if (c5.hasFlag(1024)) {
                    if (c5.brakeLevel == -1) c5.brakeLevel = c5.initialBrake;
                    c5.brakeLevel += FixedMath.mul(c5.brakeStep, handledTicks);
                    // Braking always moves speed toward zero, so reversed speeds from actions also
                    // stop.
                    if (c5.speed > 0) {
                        c5.speed -= FixedMath.mul(c5.brakeLevel, handledTicks);
                        if (c5.speed < 0) c5.speed = 0;
                    } else {
                        c5.speed += FixedMath.mul(c5.brakeLevel, handledTicks);
                        if (c5.speed > 0) c5.speed = 0;
                    }
                } else if (c5.speed > target) {
                    c5.speed -= FixedMath.mul(c5.acceleration, handledTicks);
                    if (c5.speed < target) c5.speed = target;
                } else {
                    c5.speed += FixedMath.mul(accel, handledTicks);
                    if (c5.speed > target) c5.speed = target;
                }
                if (!c5.hasFlag(1024)) c5.brakeLevel = -1;
                // Any lane-overrun bit slows the car toward a floor of 163840. The outer band
                // (4096) slows it twice as hard.
                if (c5.hasFlag(6144) && c5.speed > 163840) {
                    int decel = c5.hasFlag(4096) ? 262144 : 131072;
                    c5.speed -= FixedMath.mul(decel, handledTicks);
                    if (c5.speed < 163840) c5.speed = 163840;
                }
                if (c5.hasFlag(262144)) {
                    if (c5.speed > 0) {
                        c5.speed -= FixedMath.mul(c5.brakeForce, handledTicks);
                        if (c5.speed < 0) c5.speed = 0;
                    } else {
                        c5.speed += FixedMath.mul(c5.brakeForce, handledTicks);
                        if (c5.speed > 0) c5.speed = 0;
                    }
                }
            }
            if (c5.mode != 6 && !c5.hasFlag(2)) {
                // At the gear limit, speed is held at currentLimit until shiftTimer reaches 16384
                // scaled, about 256 ticks, or 3276 while boosting. Then the car shifts up. Cars in
                // mode 6 and those with flag 2 never change gear.
                if (c5.speed >= c5.currentLimit && c5.gearIndex < c5.gearCount - 1) {
                    int shiftDelay = c5.hasFlag(8192) ? 3276 : 16384;
                    if (c5.shiftTimer >= shiftDelay) {
                        Car c6 = c5;
                        if (c5.gearIndex < c6.gearCount - 1) c6.selectGear(c6.gearIndex + 1);
                        c5.shiftTimer = 0;
                    } else {
                        c5.speed = c5.currentLimit;
                        c5.shiftTimer += handledTicks;
                    }
                } else if (c5.speed < c5.downshiftSpeed && c5.gearIndex > 0) {
                    Car c6 = c5;
                    if (c5.gearIndex > 0) c6.selectGear(c6.gearIndex - 1);
                }
            }

            Car c6 = c;
            int laneStep = elapsedTicks << 6;
            if (!c6.isPlayerCar()) {
                if (c6.lane < c6.minRange) {
                    c6.lane = c6.minRange;
                    c6.resetRange();
                } else if (c6.lane > c6.maxRange) {
                    c6.lane = c6.maxRange;
                    c6.resetRange();
                }
            }
            if (c6.hasFlag(128)) {
                if (c6.lacksFlag(786432) && c6.pushVelocity == 0) {
                    Car c7 = c6;
                    int steerStep = elapsedTicks << 6;
                    // Steering speed is turnRate times the lane distance scaled by 187250/65536,
                    // capped at 1. The cap is reached from about 22937 away. For example, a
                    // distance of 11469 gives half of turnRate.
                    int laneDiff = Math.abs(c7.targetLane - c7.lane);
                    if (c7.speed >= 16384) {
                        if (c7.lane < c7.targetLane) {
                            // When the direction reverses, velocity drops to zero for one frame
                            // first. If the car is already on its target, lateralVelocity keeps
                            // its last value.
                            if (c7.lateralVelocity < 0) {
                                c7.lateralVelocity = 0;
                            } else {
                                int ratio;
                                int clamped = (ratio = FixedMath.mul(laneDiff, 187250)) > 65536 ? 65536 : ratio;
                                c7.lateralVelocity = FixedMath.mul(c7.turnRate, clamped);
                                if (c7.hasFlag(131072)) {
                                    c7.lateralVelocity -= FixedMath.mul(1966, steerStep);
                                }
                            }
                            // The colliding bit freezes the lane, but velocity is still computed
                            // so tilt keeps responding.
                            if (c7.lacksFlag(65536)) {
                                c7.lane += FixedMath.mul(c7.lateralVelocity, steerStep);
                                if (c7.lane > c7.targetLane) c7.lane = c7.targetLane;
                            }
                        } else if (c7.lane > c7.targetLane) {
                            if (c7.lateralVelocity > 0) {
                                c7.lateralVelocity = 0;
                            } else {
                                int ratio;
                                int clamped = (ratio = FixedMath.mul(laneDiff, 187250)) > 65536 ? 65536 : ratio;
                                c7.lateralVelocity = -FixedMath.mul(c7.turnRate, clamped);
                                if (c7.hasFlag(131072)) {
                                    c7.lateralVelocity += FixedMath.mul(1966, steerStep);
                                }
                            }
                            if (c7.lacksFlag(65536)) {
                                c7.lane += FixedMath.mul(c7.lateralVelocity, steerStep);
                                if (c7.lane < c7.targetLane) c7.lane = c7.targetLane;
                            }
                        }
                        // The lane-overrun bits change only here, so they hold their last value
                        // for cars that do not steer or are below 16384 speed.
                        if (c7.lane >= -72089 && c7.lane <= 72089) c7.clearFlag(6144);
                        else if (c7.lane >= -91749 && c7.lane <= 91749) c7.setFlag(2048);
                        else c7.setFlag(4096);
                    }
                }
            }
            c6.lane += FixedMath.mul(c6.pushVelocity, laneStep);
            if (c6.pushVelocity != 0) {
                if (c6.pushVelocity > 0) {
                    // A push of 65536 decays to zero in 8192 scaled units, about 128 ticks.
                    c6.pushVelocity -= FixedMath.mul(524288, laneStep);
                    if (c6.pushVelocity < 0) c6.pushVelocity = 0;
                } else {
                    c6.pushVelocity += FixedMath.mul(524288, laneStep);
                    if (c6.pushVelocity > 0) c6.pushVelocity = 0;
                }
            }
            // Crashing cars may leave the plus or minus 91749 band.
            if (c6.lacksFlag(131072)) {
                int edge = 91749;
                if (c6.lane < -edge) c6.lane = -edge;
                else if (c6.lane > edge) c6.lane = edge;
            }
        }

        Car c5 = this;
        int step = elapsedTicks << 6;
        c5.actionCooldown -= elapsedTicks;
        if (c5.actionCooldown < 0) c5.actionCooldown = 0;
        c5.actionTime += step;
        boolean moving;
        // A moving action car whose speed went negative, in an action with no slowdown window,
        // switches straight to straightening.
        if ((moving = c5.hasFlag(1)) && c5.hasFlag(262144)) {
            if (c5.speed < 0 && c5.slowdownEnd == -1) {
                c5.clearFlag(262144);
                c5.setFlag(524288);
            }
        }
        if (c5.lacksFlag(262144) && moving) {
            Car c7 = c5;
            int rollStep = elapsedTicks << 6;
            if (c7.roll != 0) {
                if (c7.roll < 0) {
                    // Outside actions, roll returns to zero at 65536 per scaled unit.
                    c7.roll += FixedMath.mul(65536, rollStep);
                    if (c7.roll > 0) c7.roll = 0;
                } else if (c7.roll > 0) {
                    c7.roll -= FixedMath.mul(65536, rollStep);
                    if (c7.roll < 0) c7.roll = 0;
                }
            }
        }
        if (c5.hasFlag(524288)) {
            Car c7 = c5;
            int turnStep = elapsedTicks << 6;
            boolean settled = false;
            // A crashed car spends its first straightening frame starting a 1080-tick blink and
            // clearing the crash bit. The heading turn begins on the next frame.
            if (c7.hasFlag(131072)) {
                c7.blinkTimer = 1080;
                c7.clearFlag(131072);
            } else {
                if (c7.heading != 0) {
                    // Heading is wrapped into 0 to 411775. Above FixedMath.PI the car turns up to
                    // 411775, otherwise down to 0, at a rate proportional to speed.
                    c7.heading %= 411775;
                    if (c7.heading < 0) c7.heading = 411775 + c7.heading;
                    int endHeading;
                    int turnSign;
                    if (c7.heading > FixedMath.PI) {
                        endHeading = 411775;
                        turnSign = 1;
                    } else {
                        endHeading = 0;
                        turnSign = -1;
                    }
                    int turnRateNow = FixedMath.mul(411775, FixedMath.mul(c7.speed, 8192));
                    int headingStep = FixedMath.mul(turnRateNow, turnStep) * turnSign;
                    c7.heading += headingStep;
                    // While the heading stays within 102944 of 102944 (turning down) or of 308831
                    // (turning up), the car also drifts sideways. Direction 1 mirrors the drift.
                    if ((turnSign == -1 && Math.abs(c7.heading - 102944) < 102944) ||
                        (turnSign == 1 && Math.abs(c7.heading - 308831) < 102944)) {
                        int driftRate = FixedMath.mul(196608, FixedMath.mul(c7.speed, 8192));
                        int laneShift = FixedMath.mul(driftRate, turnStep) * turnSign;
                        if (c7.direction == 1) laneShift = -laneShift;
                        c7.lane += laneShift;
                    }
                    if ((turnSign == 1 && c7.heading >= endHeading) || (turnSign == -1 && c7.heading <= endHeading)) {
                        settled = true;
                    }
                } else {
                    settled = true;
                }
                if (settled) {
                    c7.heading = 0;
                    c7.clearFlag(786432);
                }
            }
        } else if (c5.hasFlag(262144)) {
            int frameStep = step;
            Car c7 = c5;
            int startTime = 0;
            int endTime = 0;
            int fromHeading = 0;
            int fromPitch = 0;
            int fromRoll = 0;
            if (!c7.hasFlag(67108864)) {
                int[] keys = actionKeyframes[c7.actionType];
                int index = 0;
                // Keyframe durations are accumulated until the segment containing actionTime is
                // found. The pose lerps from the previous keyframe, or from zero for the first, to
                // the current one. Segment field 4 is a lane-shift rate applied per frame.
                while (index < keys.length) {
                    if ((endTime += keys[index]) <= c7.actionTime) {
                        startTime = endTime;
                        fromHeading = keys[index + 2];
                        fromPitch = keys[index + 1];
                        fromRoll = keys[index + 3];
                        index += 6;
                        continue;
                    }
                    int toHeading = keys[index + 2];
                    int toPitch = keys[index + 1];
                    int toRoll = keys[index + 3];
                    int laneShift = keys[index + 4];
                    // actionSide 0 mirrors heading, roll and lane shift. Pitch is never mirrored.
                    if (c7.actionSide == 0) {
                        toHeading = -toHeading;
                        toRoll = -toRoll;
                        laneShift = -laneShift;
                        fromHeading = -fromHeading;
                        fromRoll = -fromRoll;
                    }
                    int t = FixedMath.div(c7.actionTime - startTime, keys[index]);
                    c7.heading = FixedMath.lerp(fromHeading, toHeading, t);
                    c7.pitch = FixedMath.lerp(fromPitch, toPitch, t);
                    c7.roll = FixedMath.lerp(fromRoll, toRoll, t);
                    int shift = FixedMath.mul(laneShift, frameStep);
                    if (c7.direction == 1) shift = -shift;
                    c7.lane += shift;
                    break;
                }
                // Past the last keyframe, static objects (flag 16) despawn. Other cars hold the
                // final pose, mirrored like the keyframes, and start straightening.
                if (index == keys.length) {
                    if (c7.hasFlag(16)) {
                        c7.despawn();
                    } else {
                        int last = keys.length - 6;
                        c7.heading = keys[last + 2];
                        c7.pitch = keys[last + 1];
                        c7.roll = keys[last + 3];
                        if (c7.actionSide == 0) {
                            c7.heading = -c7.heading;
                            c7.roll = -c7.roll;
                        }
                        c7.clearFlag(262144);
                        c7.startStraightening();
                    }
                    c7.actionType = -1;
                } else if (c7.actionTime > c7.slowdownStart && c7.slowdownEnd != -1 && c7.speed > 0) {
                    int remaining;
                    // Speed falls by the share of the remaining window that this frame uses, so it
                    // reaches zero at slowdownEnd. For example, 1280 of 32000 remaining removes 4
                    // percent.
                    if ((remaining = c7.slowdownEnd - c7.actionTime) > 0) {
                        c7.speed -= FixedMath.mul(c7.speed, FixedMath.div(frameStep, remaining));
                        if (c7.speed < 0) c7.speed = 0;
                    } else {
                        c7.speed = 0;
                    }
                }
            } else {
                // Bit 67108864 ends the action on its first frame without playing keyframes.
                c7.clearFlag(262144);
                c7.startStraightening();
                if (c7.isPlayerCar() && (c7.actionType == 3 || c7.actionType == 4)) {
                    c7.blinkTimer = 1080;
                }
                // A cop whose crash action ends this way is put into mode 6.
                if ((c7.actionType == 11 || c7.actionType == 12) && c7.hasFlag(4)) {
                    c7.setMode((short) 6);
                }
                c7.actionType = -1;
                c7.clearFlag(67108864);
            }
        }
        if (hitTimer > 0) {
            Car c7 = this;
            hitTimer -= elapsedTicks;
            // A hit flashes for four 300-tick periods. drawGauge reads hitTimer to blink the
            // newest segment.
            if (c7.hitTimer <= 0) {
                c7.hitBlinkCount++;
                if (c7.hitBlinkCount < 4) c7.hitTimer += 300;
            }
        }
        if (hasFlag(8388608) && pendingSpin != 0) {
            Car c7 = this;
            // spinStep equals 2 times pendingSpin times the step, so the remaining spin shrinks
            // toward zero. For example, 65536 with step 1280 turns 2560 this frame.
            int spinStep = FixedMath.mul(FixedMath.mul(823550, FixedMath.div(c7.pendingSpin, 411775)), elapsedTicks << 6);
            c7.spinAngle += spinStep;
            if (c7.pendingSpin > 0) {
                c7.pendingSpin -= spinStep;
                if (c7.pendingSpin < 0) c7.pendingSpin = 0;
            } else {
                c7.pendingSpin -= spinStep;
                if (c7.pendingSpin > 0) c7.pendingSpin = 0;
            }
        }
        if (!this.race.isSlipstreaming() && !this.player.hasFlag(262144)) {
            Car c7 = this;
            // A moving non-player car in direction 0 above 368640 starts a slipstream when
            // relativePosition lies between 0 and 262144 and the lateral gap is under 26214.
            if (hasFlag(1) && c7.kind != 0 && c7.speed > 368640 && c7.direction == 0) {
                int gap = relativePosition;
                int lateral = Math.abs(getLateralGap());
                if (gap > 0 && gap < 262144 && lateral < 26214) this.race.startSlipstream(this);
            }
        }
        if (hasFlag(2)) {
            int gap = relativePosition;
            // Cars with flag 2 are freed beyond 655360 or below minGap, where kind 6 gets a wider
            // minGap. Parked kinds 8 and 9 are freed only on the minGap side.
            int minGap = kind == 6 ? -458752 : -262144;
            if (kind != 8 && kind != 9) {
                if (gap > 655360 || gap < minGap) { despawn(); return; }
            } else if (gap < minGap) { despawn(); return; }
        }
        Car c7 = this;
        clearFlag(32768);
        c7.neighbour = null;
        c7.trafficNeighbour = null;
    }

    public final void enterFallBackMode() { setMode((short) 6); }
    public final void enterAlertMode() { setMode((short) 5); }
    private final boolean isPlayerNear() {
        int gap = -relativePosition;
        // Near means racing and within 557056 of track gap on either side.
        if (race.isRacing() && Math.abs(gap) <= 557056) return true;
        return false;
    }

    /**
     * Aims to close lead, which is gap plus chaseLead, over horizon. For example, lead 65536 with
     * horizon 131072 sets the desired speed 32768 above the player's. The result is clamped to
     * between 0 and the top gear limit.
     */
    private final void chasePlayer(int horizon) {
        Car playerCar = this.player;
        int gap = -relativePosition;
        int playerSpeed = playerCar.speed;
        int closing = playerSpeed - this.speed;
        int lead = gap + chaseLead;
        int catchTime = closing > 0 ? FixedMath.div(lead, closing) : Integer.MAX_VALUE;
        int newLane = targetLane;
        clearFlag(1024);
        int desired;
        // If the player brakes while gap is negative, the cop stops and brakes too.
        if (playerCar.hasFlag(1024) && gap < 0) {
            desired = 0;
            setFlag(1024);
        } else {
            if (Math.abs(lead) < 13107) desired = playerSpeed;
            else if (lead > 0) {
                if (catchTime > horizon) desired = playerSpeed + FixedMath.div(lead, horizon);
                else desired = playerSpeed + FixedMath.div(lead, horizon);
            } else {
                desired = FixedMath.div(lead, horizon) + playerSpeed;
                // catchTime is Integer.MAX_VALUE when closing is not positive, so in that case a
                // negative lead always brakes.
                if (catchTime > 98304) setFlag(1024);
            }
            // When overtaking within 557056 at more than 81920 closing speed, and not in mode 4,
            // the cop blocks. It goes to the edge on its own side if the player's lane is
            // positive, otherwise it holds its current lane.
            if (mode != 4 && gap < 0 && -gap < 557056 && closing > 81920) {
                if (playerCar.lane > 0) {
                    if (lane > 0) newLane = 72089;
                    else newLane = -72089;
                } else newLane = lane;
            }
        }
        int topGear = gearCount - 1;
        targetSpeed = Math.max(Math.min(desired, gearLimits[topGear]), 0);
        targetLane = newLane;
    }

    private int distanceTo(Car other) { return spline.getHandleDistance(slotIndex, other.slotIndex); }

    /**
     * Picks the nearer link and returns neighbour on a tie. With no links it returns null, so
     * callers must check flag 32768 first.
     */
    private final Car closestNeighbour() {
        if (neighbour != null && trafficNeighbour != null) {
            if (distanceTo(neighbour) <= distanceTo(trafficNeighbour)) return neighbour;
        } else if (neighbour != null) return neighbour;
        return trafficNeighbour;
    }

    private final int computePassingLane() {
        Car closest;
        Car other = (closest = closestNeighbour()) == neighbour ? trafficNeighbour : neighbour;
        // The side decision is cleared whenever the closest car changes.
        if (closest != lastTarget) {
            overtakeMode = 0;
        }
        lastTarget = closest;
        int trackGap = getTrackDistanceTo(closest);
        int laneGap;
        int absGap = Math.abs(laneGap = getLaneGapTo(closest));
        int otherGap = other != null ? getLaneGapTo(other) : 0;
        int speedGap = closest.speed - this.speed;
        // Minus binds tighter than shift, so this is half the sum of own body width and the other
        // car's footprint.
        int clearance = bodyWidth + closest.getFootprintWidth() >> 1;
        int side = overtakeMode;
        boolean switched = false;
        // A closest car in direction 0 that is at least as fast and more than 196608 away is not
        // passed. The side stays 0 and getLaneTarget returns the own lane.
        boolean pullingAway = closest.direction == 0 && speedGap >= 0 && trackGap > 196608;
        if (side == 0 && !pullingAway) {
            // Lanes within 19660 pick a side at random. Otherwise the car passes on the side away
            // from the closest car, and it flips if the second neighbour lies on that side.
            if (absGap < 19660) {
                if (GameCanvas.getInstance().randomPercent() >= 50) {
                    side = 2;
                } else {
                    side = 1;
                }
            } else if (laneGap < 0) {
                side = 2;
            } else {
                side = 1;
            }
            if (other != null && ((otherGap < 0 && side == 1) || (otherGap > 0 && side == 2))) {
                side = otherSide(side);
                switched = true;
            }
        }
        int laneTarget;
        // A target beyond plus or minus 52428 means no room. After a flip the car matches speed
        // and brakes. From more than 131072 away it tries the opposite side. When closer it slows
        // to 45875/65536, about 0.7, of the other car's speed.
        if ((laneTarget = getLaneTarget(closest, side)) < -52428 || laneTarget > 52428) {
            if (switched) {
                targetSpeed = closest.speed;
                setFlag(1024);
            } else if (trackGap > 131072) {
                int opposite = otherSide(side);
                int check;
                if ((check = getLaneTarget(closest, opposite)) > -52428 && check < 52428) {
                    side = opposite;
                }
            } else {
                targetSpeed = FixedMath.mul(closest.speed, 45875);
            }
        }
        int ownSpeed;
        int closingSpeed;
        // Emergency brake above 204800 when the lanes overlap and the time to contact is under
        // 32768. Oncoming cars add their speed to the closing rate.
        if ((ownSpeed = this.speed) > 204800 && Math.abs(laneGap) < clearance
                && (closingSpeed = ownSpeed - (isOncoming(this, closest) ? -closest.speed : closest.speed)) > 0
                && FixedMath.div(trackGap, closingSpeed) < 32768) {
            setFlag(1024);
        }
        int result = getLaneTarget(closest, side);
        overtakeMode = side;
        return result;
    }

    private static int otherSide(int side) {
        if (side == 2) return 1;
        return 2;
    }

    /**
     * Leaves a full footprint plus 26214 beside the other car. For example, lane 0 with width
     * 20000 gives -46214 for side 1 and 46214 for side 2. Side 0 returns the own lane.
     */
    private final int getLaneTarget(Car other, int side) {
        int otherLane = other.lane;
        int laneWidth = other.getFootprintWidth();
        int target;
        switch (side) {
            case 1:
                target = otherLane - laneWidth - 26214;
                break;
            case 2:
                target = otherLane + laneWidth + 26214;
                break;
            default:
                target = lane;
                break;
        }
        return target;
    }

    /**
     * The target becomes the player's lane plus 4 times a push away from other pursuing cops on
     * the negative-gap side within 32768 lanes. A cop 8192 lower than this one adds weight 24576,
     * which shifts the target up by 98304.
     */
    private final void computeChaseLane() {
        int playerLaneGap = getLaneGapTo(player);
        int sum = 0;
        Car[] cars = race.getPursuingCops();
        for (int index = 0; index < cars.length; index++) {
            Car other;
            if ((other = cars[index]) != null && other != this) {
                int laneGap;
                int absGap;
                if (-other.relativePosition < 0 && (absGap = Math.abs(laneGap = getLaneGapTo(other))) < 32768) {
                    int overlap;
                    int weight = (overlap = 32768 - absGap) < 0 ? 0 : overlap;
                    if (laneGap < 0) sum += weight;
                    else sum -= weight;
                }
            }
        }
        int offset = playerLaneGap + FixedMath.mul(sum, 262144);
        targetLane = lane + offset;
    }

    /**
     * Both setters raise flag 32768, which advance clears again at its end.
     */
    public final void setNeighbour(Car neighbour) { setFlag(32768); this.neighbour = neighbour; }
    public final void setTrafficNeighbour(Car trafficCar) { setFlag(32768); this.trafficNeighbour = trafficCar; }
    public final Car getNeighbour() { return neighbour; }
    public final Car getTrafficNeighbour() { return trafficNeighbour; }

    private void resetBoost() {
        boostTimer = 196608;
        clearFlag(8192);
        if (isPlayerCar()) race.checkNitroTutorialStep();
    }

    public final int getGearLimit(int index) { return gearLimits[index]; }
    public final void setGearCount(byte count) { gearCount = count; }
    /**
     * gearIndex selects the active entry, so these setters must run after it is set. setGearCount
     * must come before setGearLimits, because the inverse top speed reads the last limit.
     * selectGear needs all three arrays.
     */
    public final void setGearAccelerations(int[] accelerations) { this.gearAccelerations = accelerations; acceleration = accelerations[gearIndex]; }
    public final void setDownshiftSpeeds(int[] speeds) { this.downshiftSpeeds = speeds; downshiftSpeed = speeds[gearIndex]; }
    public final void setGearLimits(int[] limits) { this.gearLimits = limits; currentLimit = limits[gearIndex]; inverseTopSpeed = FixedMath.div(65536, this.gearLimits[gearCount - 1]); }
    private void selectGear(int index) { downshiftSpeed = downshiftSpeeds[index]; currentLimit = gearLimits[index]; acceleration = gearAccelerations[index]; gearIndex = index; }

    public final void setMode(short newMode) {
        modeTime = 0;
        // Leaving mode 4 restores the default cop brake ramp replaced by the alternate rates.
        switch (mode) {
            case 4: initialBrake = 425984; brakeStep = 65536; break;
            default: break;
        }
        switch (newMode) {
            case 2: targetSpeed = 409600; targetLane = 45875; break;
            case 3: {
                Car car = this;
                // Bit 2097152 makes sure a cop is added to the pursuer list only once.
                if (lacksFlag(2097152)) car.race.addPursuingCop(car);
                car.setFlag(2097152);
                cooldown = 7000;
                break;
            }
            case 4: maneuverTimer = 5000; cooldown = 4000; break;
            // Mode 7 zeroes every flag, so the car becomes invisible and stops moving at once.
            case 7: speed = 0; flags = 0; targetLane = lane; break;
            default: break;
        }
        mode = newMode;
    }

    public final void setMinRange(int amount) { minRange = amount; }
    public final void setMaxRange(int amount) { maxRange = amount; }
    public final void resetRange() { minRange = -91749; maxRange = 91749; }
    public final boolean isOvertaking() { if (hasFlag(262144) && (actionType == 3 || actionType == 4 || actionType == 2)) { return true; } return false; }
    public final int getEffectiveHeading() { if (hasFlag(8388608)) return heading + spinAngle; return heading; }

    public final void startAction(int action, int side) {
        int start = 0, end = -1;
        brakeForce = 0;
        // Repeating the running action is ignored, except actions 0 and 1, which restart.
        if (actionType == action) {
            switch (action) { case 0: case 1: break; default: return; }
        }
        // A cop whose action cooldown has run out takes a hit within 65536 of negated gap for
        // actions 0 to 4 and 6. Reaching hitLimit outside mode 6 turns the action into crash 11 or
        // 12 and enters mode 6.
        if (hasFlag(4) && actionCooldown <= 0) {
            if (-relativePosition < 65536) {
                switch (action) {
                    case 0: case 1: case 2: case 3: case 4: case 6:
                        hitCount++; hitTimer = 300; hitBlinkCount = 0;
                        break;
                    default:
                        break;
                }
                if (hitCount >= hitLimit && (mode != 6 || mode == 7)) {
                    action = race.owner.randomPercent() < 50 ? 11 : 12;
                    setMode((short) 6);
                }
            }
        }
        switch (action) {
            case 1: brakeForce = 32768; break;
            case 2: brakeForce = 98304; race.owner.playSound(9); break;
            // Actions 3 and 4 multiply speed by 85196/65536, about 1.3, and slow it over action
            // time 0 to 98304.
            case 3: case 4: brakeForce = 98304; start = 0; end = 98304; this.speed = FixedMath.mul(this.speed, 85196); break;
            case 11: case 12:
                setBoosting(false);
                start = 131072; end = 1800;
                // A cop taking a crash action leaves the pursuer list and counts as a takedown.
                if (hasFlag(4)) {
                    Car car = this;
                    if (hasFlag(2097152)) car.race.removePursuingCop(car);
                    car.clearFlag(2097152);
                    car.race.addCopTakedown();
                }
                break;
            default:
                break;
        }
        Car car = this;
        // 67633152 is 67108864 plus 524288, which clears the skip and straightening bits from any
        // earlier action.
        clearFlag(67633152);
        car.setFlag(262144);
        car.actionTime = 0;
        car.actionType = action;
        car.actionSide = side;
        car.slowdownStart = start;
        car.slowdownEnd = end;
        if (actionKeyframes[action].length == 1) car.setFlag(67108864);
        // Blocks hit counting for the next 1000 raw ticks.
        actionCooldown = 1000;
    }

    private final void startStraightening() { setFlag(524288); actionTime = 0; }
    public final boolean canCollide() {
        // 4341760 is 4194304 plus 131072 plus 16384, so crashing or finished cars are excluded. So
        // are free slots, kinds 20 and 24, mode 7, and static objects already in an action.
        if (!hasFlag(4341760) && kind != -1 && kind != 24 && kind != 20 && mode != 7 && (!hasFlag(16) || !hasFlag(262144))) return true;
        return false;
    }

    public final void startCrash() {
        pitch = 0; heading = 0; roll = 0;
        setFlag(131072);
        startAction(11, 1);
        race.owner.playSound(10);
        // Sets drag so the player's speed bleeds to zero over the first crash keyframe of 131072.
        // For example, speed 393216 gives dragFactor 196608.
        dragFactor = FixedMath.div(speed, actionKeyframes[11][0]);
    }

    public final void handleCollision() {
        switch (kind) {
            case 0:
                // A player hit during slipstream boost only ends the boost.
                if (race.isSlipstreamBoost()) {
                    race.endSlipstream();
                    return;
                }
                break;
            case 3: delayTimer = 500; break;
            case 4:
                // A cop hit while ramming clears the ram bit and restarts its 5000-tick maneuver.
                if (hasFlag(16777216)) { clearFlag(16777216); maneuverTimer = 5000; return; }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // In game mode 4, traffic that is not already stopped scores a hit. It then brakes
                // hard and stops in mode 6.
                if (race.getGameMode() == 4 && mode != 6 && mode != 7) race.scoreHit(kind);
                targetSpeed = 0;
                initialBrake = 655360; brakeStep = 524288;
                setFlag(1024);
                setMode((short) 6);
                return;
            default:
                break;
        }
    }

    public final void knockAway() { startAction(10, 1); }
    public final TrackSpline getSpline() { return spline; }
    public final int getLightBlinkTimer() { return lightBlinkTimer; }
    public final int getTrackDistanceTo(Car other) { return spline.getHandleDistance(splineHandle, other.splineHandle); }
    public final int getSegment() { return spline.getHandleSegment(splineHandle); }
    public final int getCurve() { int segment = spline.getHandleSegment(splineHandle); return spline.getCurve(segment); }
    public final int getTrackPosition() { return spline.getHandlePosition(splineHandle); }
    public final void setTrackPosition(int amount) { spline.setHandlePosition(splineHandle, amount); }
    public static boolean isOncoming(Car a1, Car a2) { if (a1.direction != a2.direction) return true; return false; }

    /**
     * The gauge is 2 times hitLimit plus 3 pixels tall. For example, 4 gives 11 pixels outer and 9
     * inner. Segments are 1-pixel lines every 2 pixels from the top. Hits taken are drawn at the
     * top, and while hitTimer runs the newest one blinks, switching colour in its last 150 ticks.
     */
    public final void drawGauge(Graphics graphics, int x, int y) {
        int segmentCount = hitLimit;
        int outerHeight = 2 + (segmentCount << 1) + 1;
        int innerHeight = (segmentCount << 1) + 1;
        int left = x - 5;
        int top = y - outerHeight;
        AnimationManager.drawFrame(graphics, 204, 0, x - 1, y + 5);
        graphics.setColor(12910592);
        graphics.fillRect(left, top, 10, outerHeight);
        graphics.setColor(0);
        graphics.fillRect(left + 1, top + 2, 8, innerHeight);
        int hitsShown = hitCount;
        if (hitTimer > 0) hitsShown--;
        int segmentY = top + 3;
        for (int segment = 0; segment < segmentCount; segment++) {
            if (segment >= hitsShown) {
                if (hitTimer > 0 && segment == hitsShown) {
                    if (hitTimer < 150) graphics.setColor(16777215);
                    else graphics.setColor(5570560);
                } else {
                    graphics.setColor(60928);
                }
            } else {
                graphics.setColor(5570560);
            }
            graphics.fillRect(left + 2, segmentY, 6, 1);
            segmentY += 2;
        }
    }
}
