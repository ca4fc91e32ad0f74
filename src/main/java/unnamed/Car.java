package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Car implements SymbolTable, Adjustments, SoundResources, PermutationTable, GameAssets, Pausable, Renderable, FrameTables, FrameIds {
    private int playerIndex = 0;
    private GameScreen track;
    private Car rival;
    private int kind;
    private int flags;
    private short mode;
    private int distance;
    private int elapsed;
    private int screenX;
    private int screenY;
    private int depth;
    private int clipInset;
    private Animator soundPlayer;
    private int startTimer;
    private int speedA;
    private int speedB;
    private int spinTimer;
    private TrackSpline physics;
    private int physicsIndex;
    private int speed;
    private int targetSpeed;
    private int topSpeed;
    private int brakeLimit;
    private int brakeLevel;
    private int brakeStep;
    private int altBrakeRate;
    private int altBrakeStep;
    private int dragFactor;
    private int boostTimer;
    private int speedCap;
    private int direction;
    private int steerAngle;
    private int lane;
    private int targetLane;
    private int wheelState;
    private int turnRate;
    private int trackOffset;
    private int minRange;
    private int maxRange;
    private int laneOffset;
    private int jitter;
    private int gearIndex;
    private int gearCount;
    private int[] gearSpeeds;
    private int[] gearRatios;
    private int[] gearLimits;
    private int currentRatio;
    private int currentLimit;
    private int shiftTimer;
    private int startGrid;
    private int penalty;
    private int raceOrder;
    private int speedLimit;
    private int relativePosition;
    private int penaltyTimer;
    private int cooldown;
    private int steering;
    private int countdown;
    private int delayTimer;
    private int overtakeMode;
    private int streak;
    private int hitTimer;
    private int actionCount;
    private int actionLimit;
    private int actionCooldown;
    private int actionType;
    private int heading;
    private int pitch;
    private int roll;
    private int progress;
    private int brakeForce;
    private int zoneStart;
    private int zoneEnd;
    private int sideSign;
    private int boostOffset;
    private int boostAmount;
    private int desiredTilt;
    private int tilt;
    private int pullForce;
    private short command;
    private int tune1;
    private int tune2;
    private int tune3;
    private int tune4;
    private int tune5;
    private int tune6;
    private int tune7;
    private int tune8;
    private int tune9;
    private int tune10;
    private int tune11;
    private int tune12;
    private int tune13;
    private int tune14;
    private int tune15;
    private int recoverTimer;
    private int spinCooldown;
    private Car nearestRival;
    private Car secondRival;
    private Car lastTarget;
    private Car targetCar;
    private int penaltyCounter;

    public final boolean hasFlag(int flag) { return (flags & flag) != 0; }
    private boolean lacksFlag(int flag) { return (flags & flag) == 0; }
    public final void setFlag(int flag) { flags |= flag; }
    public final void clearFlag(int flag) { flags &= ~flag; }

    public final Animator getSoundPlayer() { return soundPlayer; }
    public final int getScreenX() { return screenX; }
    public final int getScreenY() { return screenY; }
    public final int getDepth() { return depth; }
    public final int getHeading() { return depth; }
    public final int getClipInset() { return clipInset; }
    public final void setScreenX(int x) { this.screenX = x; }
    public final void setScreenY(int y) { screenY = y; }
    public final void setDepth(int newDepth) { depth = newDepth; }
    public final void setScale(int inset) { clipInset = inset; }
    public final void setNitro(boolean z) { if (z) { setFlag(64); return; } clearFlag(64); }
    public final boolean isNitro() { return hasFlag(64); }
    public final boolean isVisible() { return isNitro(); }
    public final void setInRange(boolean z) { setNitro(z); }
    public final int getSteerAngle() { return steerAngle; }
    public final int getLaneOffset() { return laneOffset; }
    public final void setDecelerating(boolean z) { if (z) { setFlag(512); return; } clearFlag(512); }
    public final boolean isDecelerating() { return hasFlag(512); }
    public final void setLanded(boolean z) { setDecelerating(z); }
    public final void setBraking(boolean z) { if (z) { setFlag(1024); return; } clearFlag(1024); }
    public final boolean isBraking() { return hasFlag(1024); }
    public final void setWheelState(int amount) { wheelState = amount; }
    public final int getWheelState() { return wheelState; }
    public final void setDamage(int amount) { lane = amount; }
    public final int getDamage() { return lane; }
    public final int getMinRange() { return minRange; }
    public final int getMaxRange() { return maxRange; }
    public final int getTrackOffset() { return trackOffset; }
    public final void setTrackOffset(int amount) { trackOffset = amount; }
    public final int getDriftX() { return trackOffset; }
    public final void clearStartGrid() { startGrid = 0; }
    public final int getStartGrid() { return startGrid; }
    public final void setPenalty(int amount) { penalty = amount; }
    public final int getPenalty() { return penalty; }
    public final void advanceRaceOrder() { raceOrder++; }
    public final int getRaceOrder() { return raceOrder; }
    public final void setSpinning() { flags |= 0x8000000; }
    public final void setReversed() { advanceRaceOrder(); }
    public final void applyLimit() { setSpinning(); }
    public final void spawn() { setSpinning(); }
    public final void startSpin() { setFlag(16384); setRecovering(false); }
    public final boolean isSpinning() { return hasFlag(16384); }
    public final int getBestLap() { return relativePosition; }
    public final int getNegBestLap() { return -relativePosition; }
    public final int getLateralGap() { return getLaneGapTo(rival); }
    public final int getLaneGapTo(Car other) { return other.lane - lane; }
    public final int getOffsetSpan() { return speed; }
    public final boolean isSliding() { return hasFlag(131072); }
    public final boolean isRecovering() { return hasFlag(8192); }
    public final boolean isOnTrack() { return isBraking(); }
    public final void setRecovering(boolean z) { if (z && boostTimer > 0) { setFlag(8192); track.owner.playSound(11); return; } resetBoost(); }
    public final int getBoostTimer() { return boostTimer; }
    public final void setBoostTimer(int value) { boostTimer = value; }
    public final void setGripLost(boolean z) { if (z) { setFlag(65536); return; } clearFlag(65536); }
    public final int getActionCount() { return actionCount; }
    public final int getActionLimit() { return actionLimit; }

    public final void applyDifficulty(int level) {
        steering = level;
        steering = Math.max(0, this.steering);
        int k = steering;
        this.tune1 = FixedMath.lerp(26214, 65536, k);
        this.tune2 = FixedMath.lerp(78643, 131072, k);
        this.tune3 = FixedMath.lerp(65536, 294912, k);
        this.tune4 = FixedMath.lerp(1310720, 1900544, k);
        this.tune5 = FixedMath.lerp(58982, 63569, k);
        this.tune6 = FixedMath.lerp(55705, 57671, k);
        this.tune7 = FixedMath.lerp(393216, 498073, k);
        this.tune8 = FixedMath.lerp(1966080, 655360, k);
        this.tune9 = FixedMath.lerp(66191, 66191, k);
        this.tune10 = FixedMath.lerp(77987, 77987, k);
        this.tune11 = FixedMath.lerp(104857, 99614, k);
        this.tune12 = FixedMath.lerp(65536, 68812, k);
        this.tune13 = FixedMath.lerp(52428, 6553, k);
        this.tune14 = FixedMath.lerp(91750, 26214, k);
        this.tune15 = FixedMath.lerp(516096, 786432, k);
    }

    public final void setStartTimer(int value) { startTimer = value; refreshGear(); }
    public final void setPlayerIndex(int index) { playerIndex = index; }
    public final int getPlayerIndex() { return playerIndex; }
    public final void setCommand(short command) { this.command = command; }
    public final short getCommand() { return command; }
    public final int getRoadGrip() { return mode; }
    public final int getCheckpoint() { return startTimer; }
    public final void setBoostAmount(int boostAmount) { this.boostAmount = boostAmount; }
    public final int getKind() { return kind; }
    public final boolean isIdle() { if (kind == 0) { return true; } return false; }
    public final boolean isActive() { if (!isIdle() && !hasFlag(8)) { return false; } return true; }
    public static final boolean isBackingKind(int kindValue) { if (kindValue != 6 && kindValue != 7) { return false; } return true; }
    public final void setSpeed(int speed) { this.speed = speed; }
    public final int getDirection() { return direction; }
    public final int getRoadPosition() { return FixedMath.mul(speed, speedCap); }
    public final int getLaneCount() { return gearIndex; }
    public final int getSpeedLimit() { return speedLimit; }
    public final void setSpeedLimit(int amount) { speedLimit = amount; }
    public final boolean isInAction() { return hasFlag(262144); }
    public final boolean isAlternate() { return isInAction(); }

    private static final int[] steerFactorsScaled = { 2621, 5242, 7864, 9830 };
    // Keyframes of six values each: duration, pitch, heading, roll, lane shift, unused.
    private static final int[][] gearTable = new int[][]{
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

    public Car(GameScreen track) {
        this.track = track;
        this.kind = -1;
        this.mode = 0;
        this.distance = 0;
        this.elapsed = 0;
        this.soundPlayer = null;
        this.physics = track.getTrackSpline();
        this.physicsIndex = this.physics.addHandle();
    }

    public final boolean initKind(int newKind) {
        GameCanvas canvas = GameCanvas.getInstance();
        this.kind = newKind;
        this.mode = 0;
        this.distance = 0;
        this.elapsed = 0;
        this.startTimer = -1;
        this.speedA = 0;
        this.speedB = 0;
        this.speed = 0;
        this.targetSpeed = 0;
        this.topSpeed = 0;
        this.brakeLimit = 393216;
        this.brakeLevel = -1;
        this.brakeStep = 65536;
        this.boostTimer = 196608;
        this.speedCap = 0;
        this.direction = 0;
        this.steerAngle = 0;
        this.lane = 0;
        this.targetLane = 0;
        this.wheelState = 0;
        this.turnRate = 65536;
        this.trackOffset = 0;
        this.minRange = 0;
        this.maxRange = 0;
        this.laneOffset = 0;
        this.gearIndex = 0;
        this.gearCount = 1;
        this.gearSpeeds = null;
        this.gearRatios = null;
        this.gearLimits = null;
        this.currentRatio = 0;
        this.currentLimit = 0;
        this.shiftTimer = 0;
        this.startGrid = 0;
        this.penalty = 0;
        this.raceOrder = -1;
        this.speedLimit = 0;
        this.relativePosition = 0;
        this.flags = 0;
        this.penaltyTimer = 0;
        this.cooldown = -1;
        this.steering = 0;
        this.overtakeMode = 0;
        this.nearestRival = null;
        this.targetCar = null;
        this.actionCount = 0;
        this.actionLimit = 0;
        this.actionCooldown = 0;
        this.actionType = -1;
        this.heading = 0;
        this.pitch = 0;
        this.roll = 0;
        this.progress = 0;
        this.zoneStart = 0;
        this.zoneEnd = 0;
        this.sideSign = 0;
        this.boostOffset = 0;
        this.boostAmount = 0;
        this.desiredTilt = 0;
        this.tilt = 0;
        this.pullForce = 0;
        this.command = -1;
        this.countdown = 0;
        resetRange();
        this.rival = track.getPlayer();
        switch (newKind) {
            case 0:
                setFlag(65);
                startTimer = 4;
                rival = this;
                break;
            case 1: {
                Car rivalCar = rival;
                startTimer = 4;
                setFlag(137);
                targetSpeed = rivalCar.speed + 204800;
                speed = rivalCar.speed + 204800;
                break;
            }
            case 2:
                break;
            case 3:
                delayTimer = canvas.randomInt(2000, 3000);
                setFlag(393);
                lane = -45875;
                turnRate = 72089;
                countdown = 2000;
                brakeLimit = brakeLimit << 1;
                break;
            case 5:
                kind = 4;
                setSpinning();
            case 4: {
                startTimer = 8;
                setFlag(197);
                soundPlayer = AnimationManager.newState();
                soundPlayer.play(60, false, true);
                Animator animator = soundPlayer;
                Animator current;
                int frameNumber = canvas.randomInt(0, ((current = soundPlayer).index == -1 ? 0 : AnimationManager.frameCount(current.index)) - 1);
                animator.frame = frameNumber;
                lane = 45875;
                targetLane = 45875;
                turnRate = 91750;
                actionLimit = 4;
                brakeLimit = 425984;
                altBrakeRate = FixedMath.lerp(19660, 327680, 0);
                altBrakeStep = FixedMath.lerp(0, 32767, 0);
                setMode((short) 2);
                break;
            }
            case 6:
                startTimer = canvas.nextTrafficModel();
                setFlag(8388739);
                targetSpeed = 409600;
                speed = 409600;
                currentLimit = 409600;
                topSpeed = 40960;
                lane = 45875;
                targetLane = lane;
                turnRate = 13107;
                penaltyTimer = 3000;
                brakeLimit = 327680;
                brakeStep = 524288;
                break;
            case 7:
                startTimer = canvas.nextTrafficModel();
                setFlag(8388739);
                targetSpeed = 20480;
                speed = 20480;
                currentLimit = 409600;
                topSpeed = 40960;
                direction = 1;
                lane = -45875;
                targetLane = lane;
                wheelState = 13107;
                penaltyTimer = 3000;
                break;
            case 8:
                startTimer = canvas.nextTrafficModel();
                setFlag(8388611);
                targetSpeed = 0;
                speed = 0;
                currentLimit = 0;
                topSpeed = 0;
                brakeLimit = 327680;
                brakeStep = 524288;
                break;
            case 9:
                startTimer = canvas.nextTrafficModel();
                setFlag(8388611);
                targetSpeed = 0;
                speed = 0;
                currentLimit = 0;
                topSpeed = 0;
                direction = 1;
                brakeLimit = 327680;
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
                speed = 0;
                setFlag(16);
                break;
            default:
                crash();
                return false;
        }
        refreshGear();
        if (kind == 6 || kind == 7) {
            track.addTrafficCar();
        } else if (isActive()) {
            track.addRacer();
        }
        return true;
    }

    private void refreshGear() {
        GameCanvas canvas = track.owner;
        if (startTimer == -1) {
            return;
        }
        if (direction == 1 || direction == 0) {
            speedB = canvas.getModelLength(startTimer);
            speedA = canvas.getModelWidth(startTimer);
        } else {
            speedB = canvas.getModelWidth(startTimer);
            speedA = canvas.getModelLength(startTimer);
        }
    }

    private void updateSteering(int elapsedTicks) {
        int scaled = elapsedTicks << 6;
        desiredTilt = -FixedMath.mul(12868, FixedMath.div(wheelState + trackOffset, turnRate));
        int step = FixedMath.mul(32768, scaled);
        if (desiredTilt < tilt) {
            tilt -= step;
            if (tilt < desiredTilt) tilt = desiredTilt;
        } else {
            tilt += step;
            if (tilt > desiredTilt) tilt = desiredTilt;
        }
    }

    public final void setLane(int lanePos, int targetPos) {
        physics.setHandlePosition(physicsIndex, lanePos);
        lane = targetPos;
        targetLane = targetPos;
    }

    private int getLaneWidth() {
        int absHeading;
        if (((absHeading = Math.abs(heading)) > 51472 && absHeading < 102944) || (absHeading > 257359 && absHeading < 308831)) {
            return speedB;
        }
        return speedA;
    }

    public final int computeSideSpeed() {
        int halfA = speedA >> 1;
        int halfB = speedB >> 1;
        int angle = getEffectiveSpeed();
        if (isIdle()) {
            angle += track.getSteerYaw();
        }
        int absValue = Math.abs(angle);
        int scale = 65536;
        if (absValue > 6553) {
            scale = 55705;
        }
        int cos = FixedMath.cos(absValue);
        int sin = FixedMath.sin(absValue);
        return Math.abs(FixedMath.mul(FixedMath.mul(halfA, cos) + FixedMath.mul(halfB, sin), scale)) << 1;
    }

    public final int getAltSpeed() {
        int absValue;
        if ((absValue = Math.abs(heading)) > 51472 && absValue < 102944 || absValue > 257359 && absValue < 308831) {
            return speedA;
        }
        return speedB;
    }

    public final int computeForwardSpeed() {
        int halfA = speedA >> 1;
        int halfB = speedB >> 1;
        int angle = getEffectiveSpeed();
        if (isIdle()) {
            angle += track.getSteerYaw();
        }
        int absValue;
        int sin = FixedMath.sin(absValue = Math.abs(angle));
        int cos = FixedMath.cos(absValue);
        return Math.abs(-FixedMath.mul(halfA, sin) + FixedMath.mul(halfB, cos)) << 1;
    }

    public final void crash() {
        if (kind == 6 || kind == 7) {
            track.removeTrafficCar();
        } else if (isActive()) {
            track.removeRacer();
        }
        kind = -1;
        mode = 0;
        clearFlag(64);
        soundPlayer = null;
    }

    public final boolean isAlive() { if (kind != -1) { return true; } return false; }
    public final void resetSteering() { spinTimer = 0; setNitro(true); }

    public final void advance(int elapsedTicks) {
        if (kind == 0) {
            relativePosition = 0;
        } else {
            relativePosition = this.rival.getPhysicsDistanceTo(this);
        }
        int delta = elapsedTicks;
        Car car = this;
        int scaled = delta << 6;
        int handleIndex = car.physicsIndex;
        TrackSpline handles;
        int totalLength = (handles = car.physics).getTotalLength();
        car.steerAngle = car.getLaneCenter();
        car.laneOffset = car.lane;
        Car other = car;
        int laneSpeed = other.speed;
        int sideForce;
        if ((sideForce = other.getSideForce()) != 0) {
            int sideLane;
            int laneFactor = FixedMath.mul(Math.abs(sideLane = other.lane), 46812);
            int steerDelta = FixedMath.mul(laneSpeed, FixedMath.mul(steerFactorsScaled[Math.abs(sideForce)], laneFactor));
            if ((sideForce > 0 && sideLane > 0) || (sideForce < 0 && sideLane < 0)) {
                laneSpeed += steerDelta;
            } else {
                laneSpeed -= steerDelta;
            }
        }
        int turn = FixedMath.mul(scaled, FixedMath.mul(laneSpeed, 58982));
        if (car.direction == 1) turn = -turn;
        if ((car.track.getTrackFlags() & 2) != 0) {
            if (car.steerAngle + turn > totalLength) {
                turn = totalLength - car.steerAngle;
            } else if (car.steerAngle + turn < 0) {
                turn = -car.steerAngle;
            }
        }
        handles.moveHandle(handleIndex, turn);
        elapsed += elapsedTicks;
        distance += elapsedTicks;
        if (spinTimer > 0) {
            setNitro(spinTimer % 360 > 180);
            spinTimer -= elapsedTicks;
            if (spinTimer <= 0) { spinTimer = 0; setNitro(true); }
        }
        if (soundPlayer != null) soundPlayer.advance(elapsedTicks);

        switch (kind) {
            case 0: {
                int tick = elapsedTicks;
                Car c4 = this;
                GameScreen t4 = this.track;
                if (c4.lacksFlag(16384)) c4.startGrid += tick;
                if (c4.hasFlag(131072)) t4.owner.vibrate(250);
                int tick8 = tick << 6;
                if (c4.hasFlag(8192)) {
                    c4.boostTimer -= tick8;
                    if (c4.boostTimer <= 0) { c4.boostTimer = 196608; c4.resetBoost(); }
                }
                if (c4.lane < -72089 || c4.lane > 72089) {
                    if (t4.isSlipstreaming() || t4.isSlipstreamBoost()) t4.endSlipstream();
                }
                break;
            }
            case 1: {
                Car c2 = this;
                Car rivalCar = this.rival;
                int rivalSpeed = rivalCar.speed;
                l2: {
                    if (c2.mode != 6) {
                        int gearSlot;
                        for (gearSlot = 0; gearSlot < c2.gearCount; gearSlot++) {
                            if (c2.gearLimits[gearSlot] > c2.speed) { c2.selectGear(gearSlot); break; }
                        }
                        if (gearSlot == c2.gearCount) c2.selectGear(c2.gearCount - 1);
                        int lead;
                        if ((lead = -c2.relativePosition + 262144) > 0) {
                            int min = Math.min(lead, 131072);
                            c2.targetSpeed = FixedMath.lerp(rivalSpeed, rivalSpeed + 40960, FixedMath.div(min, 131072));
                        } else {
                            c2.targetSpeed = rivalSpeed - 40960;
                        }
                    } else {
                        c2.targetSpeed = rivalSpeed - 163840;
                        if (-c2.relativePosition > 196608) { c2.crash(); break l2; }
                    }
                    c2.targetLane = 19661;
                    c2.clearFlag(1024);
                    if (c2.hasFlag(32768)) {
                        int steer = c2.getTargetSteer();
                        if ((c2.overtakeMode == 1 && c2.targetLane > steer) || (c2.overtakeMode == 2 && c2.targetLane < steer)) c2.targetLane = steer;
                    } else {
                        c2.overtakeMode = 0;
                    }
                }
                updateSteering(elapsedTicks);
                break;
            }
            case 3: {
                int tick = elapsedTicks;
                Car c4 = this;
                GameCanvas canvas = GameCanvas.getInstance();
                int gap;
                int absGap = Math.abs(gap = -c4.relativePosition);
                boolean near;
                int blend;
                if (near = (gap > 0 && absGap < c4.tune7) || (gap < 0 && absGap < c4.tune3) || (c4.track.getGameMode() == 5 && gap < 0)) {
                    blend = 0;
                } else if (gap > 0) {
                    blend = FixedMath.invLerp(c4.tune7, c4.tune8, absGap);
                } else {
                    blend = FixedMath.invLerp(c4.tune3, c4.tune4, absGap);
                }
                int lateral = Math.abs(c4.getLateralGap());
                c4.targetSpeed = c4.tune15;
                if (c4.countdown > 0) {
                    c4.countdown -= tick;
                    if (c4.countdown <= 0) c4.clearFlag(256);
                }
                if (!near) {
                    int baseSpeed = c4.targetSpeed;
                    int factor;
                    if (gap > 0) factor = FixedMath.lerp(c4.tune9, c4.tune10, blend);
                    else factor = FixedMath.lerp(c4.tune5, c4.tune6, blend);
                    c4.targetSpeed = FixedMath.mul(baseSpeed, factor);
                } else if (gap > 0 && !c4.rival.hasFlag(8192) && c4.steering >= 6553 && c4.lacksFlag(32768) && lateral > 32768) {
                    c4.targetSpeed = FixedMath.mul(c4.targetSpeed, c4.tune12);
                }
                if (c4.delayTimer > 0) {
                    c4.delayTimer -= tick;
                } else {
                    int side = c4.getSideForce();
                    int offset = 0;
                    if (side != 0) {
                        int mid = c4.tune13 + (c4.tune14 - c4.tune13 >> 1);
                        if (gap < 0) offset = FixedMath.lerp(mid, c4.tune14, blend);
                        else offset = FixedMath.lerp(mid, c4.tune13, blend);
                    }
                    if (side > 0) {
                        c4.clearFlag(33554432);
                        c4.targetLane = 72089 - offset;
                    } else if (side < 0) {
                        c4.clearFlag(33554432);
                        c4.targetLane = offset - 72089;
                    } else {
                        if (!c4.hasFlag(33554432) || c4.cooldown < 0) {
                            c4.jitter = canvas.randomInt(-39321, 39321);
                            c4.setFlag(33554432);
                            c4.cooldown = canvas.randomInt(1000, 4000);
                        }
                        c4.targetLane = c4.jitter;
                    }
                    c4.turnRate = c4.tune1;
                    c4.clearFlag(1024);
                    if (c4.hasFlag(32768) && gap < 196608) {
                        int steer = c4.getTargetSteer();
                        if ((c4.overtakeMode == 1 && c4.targetLane > steer) || (c4.overtakeMode == 2 && c4.targetLane < steer)) {
                            c4.targetLane = steer;
                            c4.turnRate = c4.tune2;
                        }
                    }
                }
                updateSteering(elapsedTicks);
                if (steering < 26214 && this.track.owner.isQuickRace()) {
                    break;
                }
                int tick2 = elapsedTicks;
                Car c5 = this;
                if (hasFlag(8192)) {
                    c5.boostTimer -= tick2;
                    if (c5.boostTimer <= 0) {
                        c5.clearFlag(8192);
                        c5.recoverTimer = 10000;
                    }
                    break;
                }
                if (c5.recoverTimer <= 0) {
                    int ahead;
                    if ((ahead = -c5.relativePosition) < 0 && ahead > -262144 || ahead > 0) {
                        if (c5.spinCooldown <= 0) {
                            if (GameCanvas.getInstance().randomInt(0, 99) < 10) {
                                c5.setFlag(8192);
                                c5.boostTimer = 4000;
                                break;
                            }
                            c5.spinCooldown = 3000;
                            break;
                        }
                        c5.spinCooldown -= tick2;
                    }
                    break;
                }
                c5.recoverTimer -= tick2;
                break;
            }
            case 4:
                if (actionType != 11 && actionType != 12) {
                    int tick = elapsedTicks;
                    Car c4 = this;
                    Car rivalCar = this.rival;
                    c4.clearFlag(16777216);
                    c4.turnRate = 91750;
                    l4: {
                        switch (c4.mode) {
                            case 1:
                                c4.speed = 0;
                                if (c4.isSettled()) c4.setMode((short) 3);
                            case 2:
                                if (c4.speed <= 409600 && !c4.hasFlag(32768)) {
                                    if (c4.speed < 409600 && c4.lacksFlag(32768)) {
                                        c4.setFlag(512);
                                        c4.clearFlag(1024);
                                    }
                                } else {
                                    c4.clearFlag(512);
                                    c4.setFlag(1024);
                                }
                                if (c4.isSettled()) c4.setMode((short) 3);
                                break;
                            case 3:
                                c4.computeOvertake();
                                c4.pullForce = FixedMath.lerp(45875, 131072, Math.min(FixedMath.div(rivalCar.speed, 368640), 65536));
                                c4.adjustLane(131072);
                                if (c4.relativePosition < -4) c4.speed = c4.rival.speed + 122880;
                                if (c4.hasFlag(32768)) {
                                    int steer = c4.getTargetSteer();
                                    if ((c4.overtakeMode == 1 && c4.targetLane > steer) || (c4.overtakeMode == 2 && c4.targetLane < steer)) c4.targetLane = steer;
                                }
                                if (-c4.relativePosition < 0) {
                                    if (c4.speed > rivalCar.speed + 122880) c4.speed = rivalCar.speed + 122880;
                                    if (c4.track.isSlipstreamBoost()) c4.setMode((short) 4);
                                    break;
                                }
                                c4.cooldown = 3500;
                                break;
                            case 4:
                                if (c4.relativePosition > 0) {
                                    c4.brakeLimit = c4.altBrakeRate;
                                    c4.brakeStep = c4.altBrakeStep;
                                    c4.setFlag(1024);
                                }
                                if (c4.hasFlag(32768)) {
                                    int steer = c4.getTargetSteer();
                                    if ((c4.overtakeMode == 1 && c4.targetLane > steer) || (c4.overtakeMode == 2 && c4.targetLane < steer)) c4.targetLane = steer;
                                }
                                c4.penaltyTimer -= tick;
                                if (c4.penaltyTimer < 0) {
                                    c4.setFlag(16777216);
                                    c4.targetLane = rivalCar.lane;
                                    c4.turnRate = 52428;
                                }
                                if (c4.cooldown < 0) c4.setMode((short) 3);
                                break;
                            case 5:
                                c4.targetLane = rivalCar.lane;
                                c4.computeOvertake();
                                c4.pullForce = FixedMath.lerp(131072, 0, Math.min(FixedMath.div(c4.distance, 2000), 65536));
                                c4.adjustLane(131072);
                                if (c4.hasFlag(32768)) {
                                    int steer = c4.getTargetSteer();
                                    if ((c4.overtakeMode == 1 && c4.targetLane > steer) || (c4.overtakeMode == 2 && c4.targetLane < steer)) c4.targetLane = steer;
                                }
                                if (rivalCar.hasFlag(2048)) {
                                    c4.penaltyTimer = 2000;
                                    break;
                                }
                                c4.penaltyTimer -= tick;
                                if (c4.penaltyTimer >= 0 && -c4.relativePosition <= 0) {
                                    break;
                                }
                                c4.setMode((short) 3);
                                c4.track.clearCopAlert();
                                break;
                            case 6:
                                c4.targetSpeed = 0;
                                if (c4.lacksFlag(262144) && c4.relativePosition < -4) c4.setMode((short) 7);
                                break;
                            case 7:
                                if (c4.distance >= 2000) c4.crash();
                                break;
                            default:
                                break l4;
                        }
                        c4.penaltyCounter -= tick;
                        if (c4.penaltyCounter < 0) c4.penaltyCounter = 300;
                    }
                    updateSteering(elapsedTicks);
                }
                break;
            case 6:
            case 7: {
                int tick = elapsedTicks;
                Car c4 = this;
                if (mode == 6) {
                    c4.setFlag(1024);
                    break;
                }
                c4.targetSpeed = c4.kind == 6 ? 409600 : 20480;
                if (c4.rival.speed < 163840) c4.targetSpeed = 409600;
                c4.clearFlag(1024);
                if ((c4.physics.getSurface(c4.getRoadCurve()) & 2) != 0) {
                    if (c4.kind == 6) { c4.brakeLimit = 327680; c4.brakeStep = 524288; }
                    else if (c4.targetSpeed == 409600) { c4.brakeLimit = 196608; c4.brakeStep = 131072; }
                    else { c4.brakeLimit = 0; c4.brakeStep = 131; }
                    c4.setFlag(1024);
                    break;
                }
                c4.brakeLimit = 327680;
                c4.brakeStep = 524288;
                c4.penaltyTimer -= tick;
                if (c4.kind == 6) {
                    if (c4.hasFlag(32768)) {
                        Car c5;
                        if ((c5 = c4.nearestCar()).kind == 0 && c5.speed < c4.speed) {
                            int carLane;
                            int leftEdge = (carLane = c5.lane) - (c5.getLaneWidth() >> 1);
                            int rightEdge = carLane + (c5.getLaneWidth() >> 1);
                            if (c4.kind == 6 && c5.direction == 0) {
                                int roadEdge = 72089;
                                if (leftEdge - 19661 > c4.getLaneWidth()) {
                                    c4.targetLane = 19661;
                                    c4.targetCar = c5;
                                    c4.turnRate = 52428;
                                } else if (roadEdge - rightEdge > c4.getLaneWidth()) {
                                    c4.targetLane = roadEdge;
                                    c4.targetCar = c5;
                                    c4.turnRate = 52428;
                                }
                            }
                        } else if (c5.lane > 0) {
                            c4.setFlag(1024);
                        }
                    }
                } else if (c4.hasFlag(32768) && c4.nearestRival.lane < 0) {
                    c4.setFlag(1024);
                }
                if (c4.penaltyTimer <= 0 && c4.targetCar == null) {
                    int newLane = 72089;
                    int offset = GameCanvas.getInstance().randomInt(0, 52428);
                    if (c4.kind == 6) newLane = 72089 - offset;
                    else if (c4.kind == 7) newLane = offset - 72089;
                    c4.targetLane = newLane;
                    c4.penaltyTimer = 3000;
                }
                if (c4.targetCar != null) {
                    int gapToTarget = c4.getPhysicsDistanceTo(c4.targetCar);
                    if (gapToTarget >= 0) {
                        Car target = c4.targetCar;
                        if (target.speed <= c4.speed) {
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
        if (!isAlive()) return;
        if (hasFlag(128)) {
            if (lacksFlag(786432) && cooldown > -1) {
                cooldown -= elapsedTicks;
            }
        }

        int ticks = elapsedTicks;
        Car c = this;
        if (c.hasFlag(1)) {
            Car c5 = c;
            int handledTicks = ticks << 6;
            if (c5.isIdle()) {
                int accel = c5.topSpeed;
                int limit = c5.currentLimit;
                if (c5.hasFlag(131072)) {
                    c5.speed -= FixedMath.mul(c5.dragFactor, handledTicks);
                    if (c5.speed < 0) c5.speed = 0;
                }
                if (c5.hasFlag(8192)) {
                    if (c5.track.isStuntNitroActive()) {
                        accel = FixedMath.mul(c5.topSpeed, 196608);
                        limit = FixedMath.mul(limit, 78643);
                    } else {
                        int factor = GameCanvas.getInstance().getPlayerNitroScale();
                        int boost = FixedMath.mul(196608, factor);
                        accel = FixedMath.mul(c5.topSpeed, boost);
                        limit = FixedMath.mul(limit, FixedMath.mul(78643, factor));
                    }
                } else if (c5.track.isSlipstreamBoost()) {
                    accel = FixedMath.mul(c5.topSpeed, 196608);
                    limit = FixedMath.mul(limit, 78643);
                }
                if (c5.hasFlag(1024)) {
                    if (c5.brakeLevel == -1) c5.brakeLevel = c5.brakeLimit;
                    c5.brakeLevel += FixedMath.mul(c5.brakeStep, handledTicks);
                    c5.speed -= FixedMath.mul(c5.brakeLevel, handledTicks);
                    if (c5.speed < 0) c5.speed = 0;
                } else if (c5.hasFlag(512) && !c5.hasFlag(131072) && c5.speed < limit) {
                    c5.speed += FixedMath.mul(accel, handledTicks);
                    if (c5.speed > limit) c5.speed = limit;
                }
                if (!c5.hasFlag(1024)) c5.brakeLevel = -1;
                if (c5.hasFlag(2048) && c5.speed > 327680) {
                    c5.speed -= FixedMath.mul(131072, handledTicks);
                    if (c5.speed < 327680) c5.speed = 327680;
                }
                if (c5.hasFlag(262144)) {
                    c5.speed -= FixedMath.mul(c5.brakeForce, handledTicks);
                    if (c5.speed < 0) c5.speed = 0;
                }
                if (c5.speed > limit) c5.speed -= FixedMath.mul(65536, handledTicks);
            } else {
                int accel = c5.topSpeed;
                int target = c5.targetSpeed;
                if (c5.hasFlag(256)) {
                    accel = FixedMath.mul(c5.topSpeed, c5.tune11);
                } else if (c5.hasFlag(8192)) {
                    target = FixedMath.mul(c5.targetSpeed, 72089);
                    accel = FixedMath.mul(c5.topSpeed, 131072);
                }
                if (c5.hasFlag(1024)) {
                    if (c5.brakeLevel == -1) c5.brakeLevel = c5.brakeLimit;
                    c5.brakeLevel += FixedMath.mul(c5.brakeStep, handledTicks);
                    if (c5.speed > 0) {
                        c5.speed -= FixedMath.mul(c5.brakeLevel, handledTicks);
                        if (c5.speed < 0) c5.speed = 0;
                    } else {
                        c5.speed += FixedMath.mul(c5.brakeLevel, handledTicks);
                        if (c5.speed > 0) c5.speed = 0;
                    }
                } else if (c5.speed > target) {
                    c5.speed -= FixedMath.mul(c5.topSpeed, handledTicks);
                    if (c5.speed < target) c5.speed = target;
                } else {
                    c5.speed += FixedMath.mul(accel, handledTicks);
                    if (c5.speed > target) c5.speed = target;
                }
                if (!c5.hasFlag(1024)) c5.brakeLevel = -1;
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
                } else if (c5.speed < c5.currentRatio && c5.gearIndex > 0) {
                    Car c6 = c5;
                    if (c5.gearIndex > 0) c6.selectGear(c6.gearIndex - 1);
                }
            }

            Car c6 = c;
            int laneStep = ticks << 6;
            if (!c6.isIdle()) {
                if (c6.lane < c6.minRange) {
                    c6.lane = c6.minRange;
                    c6.resetRange();
                } else if (c6.lane > c6.maxRange) {
                    c6.lane = c6.maxRange;
                    c6.resetRange();
                }
            }
            if (c6.hasFlag(128)) {
                if (c6.lacksFlag(786432) && c6.trackOffset == 0) {
                    Car c7 = c6;
                    int steerStep = ticks << 6;
                    int laneDiff = Math.abs(c7.targetLane - c7.lane);
                    if (c7.speed >= 16384) {
                        if (c7.lane < c7.targetLane) {
                            if (c7.wheelState < 0) {
                                c7.wheelState = 0;
                            } else {
                                int ratio;
                                int clamped = (ratio = FixedMath.mul(laneDiff, 187250)) > 65536 ? 65536 : ratio;
                                c7.wheelState = FixedMath.mul(c7.turnRate, clamped);
                                if (c7.hasFlag(131072)) {
                                    c7.wheelState -= FixedMath.mul(1966, steerStep);
                                }
                            }
                            if (c7.lacksFlag(65536)) {
                                c7.lane += FixedMath.mul(c7.wheelState, steerStep);
                                if (c7.lane > c7.targetLane) c7.lane = c7.targetLane;
                            }
                        } else if (c7.lane > c7.targetLane) {
                            if (c7.wheelState > 0) {
                                c7.wheelState = 0;
                            } else {
                                int ratio;
                                int clamped = (ratio = FixedMath.mul(laneDiff, 187250)) > 65536 ? 65536 : ratio;
                                c7.wheelState = -FixedMath.mul(c7.turnRate, clamped);
                                if (c7.hasFlag(131072)) {
                                    c7.wheelState += FixedMath.mul(1966, steerStep);
                                }
                            }
                            if (c7.lacksFlag(65536)) {
                                c7.lane += FixedMath.mul(c7.wheelState, steerStep);
                                if (c7.lane < c7.targetLane) c7.lane = c7.targetLane;
                            }
                        }
                        if (c7.lane >= -72089 && c7.lane <= 72089) c7.clearFlag(6144);
                        else if (c7.lane >= -91749 && c7.lane <= 91749) c7.setFlag(2048);
                        else c7.setFlag(4096);
                    }
                }
            }
            c6.lane += FixedMath.mul(c6.trackOffset, laneStep);
            if (c6.trackOffset != 0) {
                if (c6.trackOffset > 0) {
                    c6.trackOffset -= FixedMath.mul(524288, laneStep);
                    if (c6.trackOffset < 0) c6.trackOffset = 0;
                } else {
                    c6.trackOffset += FixedMath.mul(524288, laneStep);
                    if (c6.trackOffset > 0) c6.trackOffset = 0;
                }
            }
            if (c6.lacksFlag(131072)) {
                int edge = 91749;
                if (c6.lane < -edge) c6.lane = -edge;
                else if (c6.lane > edge) c6.lane = edge;
            }
        }

        int tickCount = elapsedTicks;
        Car c5 = this;
        int step = tickCount << 6;
        c5.actionCooldown -= tickCount;
        if (c5.actionCooldown < 0) c5.actionCooldown = 0;
        c5.progress += step;
        boolean moving;
        if ((moving = c5.hasFlag(1)) && c5.hasFlag(262144)) {
            if (c5.speed < 0 && c5.zoneEnd == -1) {
                c5.clearFlag(262144);
                c5.setFlag(524288);
            }
        }
        if (c5.lacksFlag(262144) && moving) {
            Car c7 = c5;
            int rollStep = tickCount << 6;
            if (c7.roll != 0) {
                if (c7.roll < 0) {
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
            int turnStep = tickCount << 6;
            boolean settled = false;
            if (c7.hasFlag(131072)) {
                c7.spinTimer = 1080;
                c7.clearFlag(131072);
            } else {
                if (c7.heading != 0) {
                    c7.heading %= 411775;
                    if (c7.heading < 0) c7.heading = 411775 + c7.heading;
                    int endHeading;
                    int turnSign;
                    if (c7.heading > 205887) {
                        endHeading = 411775;
                        turnSign = 1;
                    } else {
                        endHeading = 0;
                        turnSign = -1;
                    }
                    int turnRateNow = FixedMath.mul(411775, FixedMath.mul(c7.speed, 8192));
                    int headingStep = FixedMath.mul(turnRateNow, turnStep) * turnSign;
                    c7.heading += headingStep;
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
                int[] keys = gearTable[c7.actionType];
                int index = 0;
                while (index < keys.length) {
                    if ((endTime += keys[index]) <= c7.progress) {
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
                    if (c7.sideSign == 0) {
                        toHeading = -toHeading;
                        toRoll = -toRoll;
                        laneShift = -laneShift;
                        fromHeading = -fromHeading;
                        fromRoll = -fromRoll;
                    }
                    int t = FixedMath.div(c7.progress - startTime, keys[index]);
                    c7.heading = FixedMath.lerp(fromHeading, toHeading, t);
                    c7.pitch = FixedMath.lerp(fromPitch, toPitch, t);
                    c7.roll = FixedMath.lerp(fromRoll, toRoll, t);
                    int shift = FixedMath.mul(laneShift, frameStep);
                    if (c7.direction == 1) shift = -shift;
                    c7.lane += shift;
                    break;
                }
                if (index == keys.length) {
                    if (c7.hasFlag(16)) {
                        c7.crash();
                    } else {
                        int last = keys.length - 6;
                        c7.heading = keys[last + 2];
                        c7.pitch = keys[last + 1];
                        c7.roll = keys[last + 3];
                        if (c7.sideSign == 0) {
                            c7.heading = -c7.heading;
                            c7.roll = -c7.roll;
                        }
                        c7.clearFlag(262144);
                        c7.clearCollision();
                    }
                    c7.actionType = -1;
                } else if (c7.progress > c7.zoneStart && c7.zoneEnd != -1 && c7.speed > 0) {
                    int remaining;
                    if ((remaining = c7.zoneEnd - c7.progress) > 0) {
                        c7.speed -= FixedMath.mul(c7.speed, FixedMath.div(frameStep, remaining));
                        if (c7.speed < 0) c7.speed = 0;
                    } else {
                        c7.speed = 0;
                    }
                }
            } else {
                c7.clearFlag(262144);
                c7.clearCollision();
                if (c7.isIdle() && (c7.actionType == 3 || c7.actionType == 4)) {
                    c7.spinTimer = 1080;
                }
                if ((c7.actionType == 11 || c7.actionType == 12) && c7.hasFlag(4)) {
                    c7.setMode((short) 6);
                }
                c7.actionType = -1;
                c7.clearFlag(67108864);
            }
        }
        if (hitTimer > 0) {
            int hitTicks = elapsedTicks;
            Car c7 = this;
            hitTimer -= hitTicks;
            if (c7.hitTimer <= 0) {
                c7.streak++;
                if (c7.streak < 4) c7.hitTimer += 300;
            }
        }
        if (hasFlag(8388608) && boostAmount != 0) {
            int boostTicks = elapsedTicks;
            Car c7 = this;
            int boostStep = FixedMath.mul(FixedMath.mul(823550, FixedMath.div(c7.boostAmount, 411775)), boostTicks << 6);
            c7.boostOffset += boostStep;
            if (c7.boostAmount > 0) {
                c7.boostAmount -= boostStep;
                if (c7.boostAmount < 0) c7.boostAmount = 0;
            } else {
                c7.boostAmount -= boostStep;
                if (c7.boostAmount > 0) c7.boostAmount = 0;
            }
        }
        if (!this.track.isSlipstreaming() && !this.rival.hasFlag(262144)) {
            Car c7 = this;
            if (hasFlag(1) && c7.kind != 0 && c7.speed > 368640 && c7.direction == 0) {
                int gap = relativePosition;
                int lateral = Math.abs(getLateralGap());
                if (gap > 0 && gap < 262144 && lateral < 26214) this.track.startSlipstream(this);
            }
        }
        if (hasFlag(2)) {
            int gap = relativePosition;
            int minGap = kind == 6 ? -458752 : -262144;
            if (kind != 8 && kind != 9) {
                if (gap > 655360 || gap < minGap) { crash(); return; }
            } else if (gap < minGap) { crash(); return; }
        }
        Car c7 = this;
        clearFlag(32768);
        c7.nearestRival = null;
        c7.secondRival = null;
    }

    public final void enterReverse() { setMode((short) 6); }
    public final void enterStop() { setMode((short) 5); }
    private final boolean isSettled() {
        int gap = -relativePosition;
        if (track.isRacing() && Math.abs(gap) <= 557056) return true;
        return false;
    }

    private final void adjustLane(int horizon) {
        Car rivalCar = this.rival;
        int gap = -relativePosition;
        int rivalSpeed = rivalCar.speed;
        int closing = rivalSpeed - this.speed;
        int lead = gap + pullForce;
        int catchTime = closing > 0 ? FixedMath.div(lead, closing) : Integer.MAX_VALUE;
        int newLane = targetLane;
        clearFlag(1024);
        int desired;
        if (rivalCar.hasFlag(1024) && gap < 0) {
            desired = 0;
            setFlag(1024);
        } else {
            if (Math.abs(lead) < 13107) desired = rivalSpeed;
            else if (lead > 0) {
                if (catchTime > horizon) desired = rivalSpeed + FixedMath.div(lead, horizon);
                else desired = rivalSpeed + FixedMath.div(lead, horizon);
            } else {
                desired = FixedMath.div(lead, horizon) + rivalSpeed;
                if (catchTime > 98304) setFlag(1024);
            }
            if (mode != 4 && gap < 0 && -gap < 557056 && closing > 81920) {
                if (rivalCar.lane > 0) {
                    if (lane > 0) newLane = 72089;
                    else newLane = -72089;
                } else newLane = lane;
            }
        }
        int topGear = gearCount - 1;
        targetSpeed = Math.max(Math.min(desired, gearLimits[topGear]), 0);
        targetLane = newLane;
    }

    private int distanceTo(Car other) { return physics.getHandleDistance(playerIndex, other.playerIndex); }

    private final Car nearestCar() {
        if (nearestRival != null && secondRival != null) {
            if (distanceTo(nearestRival) <= distanceTo(secondRival)) return nearestRival;
        } else if (nearestRival != null) return nearestRival;
        return secondRival;
    }

    private final int getTargetSteer() {
        Car closest;
        Car other = (closest = nearestCar()) == nearestRival ? secondRival : nearestRival;
        if (closest != lastTarget) {
            overtakeMode = 0;
        }
        lastTarget = closest;
        int physicsDist = getPhysicsDistanceTo(closest);
        int laneGap;
        int absGap = Math.abs(laneGap = getLaneGapTo(closest));
        int otherGap = other != null ? getLaneGapTo(other) : 0;
        int speedGap = closest.speed - this.speed;
        int clearance = speedA + closest.getLaneWidth() >> 1;
        int side = overtakeMode;
        boolean switched = false;
        boolean pullingAway = closest.direction == 0 && speedGap >= 0 && physicsDist > 196608;
        if (side == 0 && !pullingAway) {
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
        if ((laneTarget = getLaneTarget(closest, side)) < -52428 || laneTarget > 52428) {
            if (switched) {
                targetSpeed = closest.speed;
                setFlag(1024);
            } else if (physicsDist > 131072) {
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
        if ((ownSpeed = this.speed) > 204800 && Math.abs(laneGap) < clearance
                && (closingSpeed = ownSpeed - (isSameSide(this, closest) ? -closest.speed : closest.speed)) > 0
                && FixedMath.div(physicsDist, closingSpeed) < 32768) {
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

    private final int getLaneTarget(Car other, int side) {
        int otherLane = other.lane;
        int laneWidth = other.getLaneWidth();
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

    private final void computeOvertake() {
        int baseGap = getLaneGapTo(rival);
        int sum = 0;
        Car[] cars = track.getPursuingCops();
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
        int offset = baseGap + FixedMath.mul(sum, 262144);
        targetLane = lane + offset;
    }

    public final void setNearestRival(Car nearest) { setFlag(32768); this.nearestRival = nearest; }
    public final void setSecondRival(Car second) { setFlag(32768); this.secondRival = second; }
    public final Car getNearestRival() { return nearestRival; }
    public final Car getSecondRival() { return secondRival; }

    private void resetBoost() {
        boostTimer = 196608;
        clearFlag(8192);
        if (isIdle()) track.checkNitroTutorialStep();
    }

    public final int getGearLimit(int index) { return gearLimits[index]; }
    public final void setGearCount(byte count) { gearCount = count; }
    public final void setGearSpeeds(int[] speeds) { this.gearSpeeds = speeds; topSpeed = speeds[gearIndex]; }
    public final void setGearRatios(int[] ratios) { this.gearRatios = ratios; currentRatio = ratios[gearIndex]; }
    public final void setGearLimits(int[] limits) { this.gearLimits = limits; currentLimit = limits[gearIndex]; speedCap = FixedMath.div(65536, this.gearLimits[gearCount - 1]); }
    private void selectGear(int index) { currentRatio = gearRatios[index]; currentLimit = gearLimits[index]; topSpeed = gearSpeeds[index]; gearIndex = index; }

    public final void setMode(short newMode) {
        distance = 0;
        switch (mode) {
            case 4: brakeLimit = 425984; brakeStep = 65536; break;
            default: break;
        }
        switch (newMode) {
            case 2: targetSpeed = 409600; targetLane = 45875; break;
            case 3: {
                Car car = this;
                if (lacksFlag(2097152)) car.track.addPursuingCop(car);
                car.setFlag(2097152);
                cooldown = 7000;
                break;
            }
            case 4: penaltyTimer = 5000; cooldown = 4000; break;
            case 7: speed = 0; flags = 0; targetLane = lane; break;
            default: break;
        }
        mode = newMode;
    }

    public final void setMinRange(int amount) { minRange = amount; }
    public final void setMaxRange(int amount) { maxRange = amount; }
    public final void resetRange() { minRange = -91749; maxRange = 91749; }
    public final void updateTilt() { resetRange(); }
    public final boolean isOvertaking() { if (hasFlag(262144) && (actionType == 3 || actionType == 4 || actionType == 2)) { return true; } return false; }
    public final int getEffectiveSpeed() { if (hasFlag(8388608)) return heading + boostOffset; return heading; }

    public final void startAction(int action, int data) {
        int start = 0, end = -1;
        brakeForce = 0;
        if (actionType == action) {
            switch (action) { case 0: case 1: break; default: return; }
        }
        if (hasFlag(4) && actionCooldown <= 0) {
            if (-relativePosition < 65536) {
                switch (action) {
                    case 0: case 1: case 2: case 3: case 4: case 6:
                        actionCount++; hitTimer = 300; streak = 0;
                        break;
                    default:
                        break;
                }
                if (actionCount >= actionLimit && (mode != 6 || mode == 7)) {
                    action = track.owner.randomPercent() < 50 ? 11 : 12;
                    setMode((short) 6);
                }
            }
        }
        switch (action) {
            case 1: brakeForce = 32768; break;
            case 2: brakeForce = 98304; track.owner.playSound(9); break;
            case 3: case 4: brakeForce = 98304; start = 0; end = 98304; this.speed = FixedMath.mul(this.speed, 85196); break;
            case 11: case 12:
                setRecovering(false);
                start = 131072; end = 1800;
                if (hasFlag(4)) {
                    Car car = this;
                    if (hasFlag(2097152)) car.track.removePursuingCop(car);
                    car.clearFlag(2097152);
                    car.track.addCopTakedown();
                }
                break;
            default:
                break;
        }
        Car car = this;
        clearFlag(67633152);
        car.setFlag(262144);
        car.progress = 0;
        car.actionType = action;
        car.sideSign = data;
        car.zoneStart = start;
        car.zoneEnd = end;
        if (gearTable[action].length == 1) car.setFlag(67108864);
        actionCooldown = 1000;
    }

    private final void clearCollision() { setFlag(524288); progress = 0; }
    public final boolean canTakeAction() {
        if (!hasFlag(4341760) && kind != -1 && kind != 24 && kind != 20 && mode != 7 && (!hasFlag(16) || !hasFlag(262144))) return true;
        return false;
    }

    public final void startLaunch() {
        pitch = 0; heading = 0; roll = 0;
        setFlag(131072);
        startAction(11, 1);
        track.owner.playSound(10);
        dragFactor = FixedMath.div(speed, gearTable[11][0]);
    }

    public final void handleModeChange() {
        switch (kind) {
            case 0:
                if (track.isSlipstreamBoost()) {
                    track.endSlipstream();
                    return;
                }
                break;
            case 3: delayTimer = 500; break;
            case 4:
                if (hasFlag(16777216)) { clearFlag(16777216); penaltyTimer = 5000; return; }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                if (track.getGameMode() == 4 && mode != 6 && mode != 7) track.scoreHit(kind);
                targetSpeed = 0;
                brakeLimit = 655360; brakeStep = 524288;
                setFlag(1024);
                setMode((short) 6);
                return;
            default:
                break;
        }
    }

    public final void settle() { handleModeChange(); }
    public final void startRecovery() { startAction(10, 1); }
    public final void setPosition(int action, int side) { startAction(action, side); }
    public final TrackSpline getPhysics() { return physics; }
    public final int getPenaltyTimer() { return penaltyCounter; }
    public final int getPhysicsDistanceTo(Car other) { return physics.getHandleDistance(physicsIndex, other.physicsIndex); }
    public final int getRoadCurve() { return physics.getHandleResult(physicsIndex); }
    public final int getSideForce() { int segment = physics.getHandleResult(physicsIndex); return physics.getKind(segment); }
    public final int getLaneCenter() { return physics.getHandlePosition(physicsIndex); }
    public final void setPhysicsPosition(int amount) { physics.setHandlePosition(physicsIndex, amount); }
    public static boolean isSameSide(Car a1, Car a2) { if (a1.direction != a2.direction) return true; return false; }
    public static boolean isAhead(Car a, Car b) { return isSameSide(a, b); }

    public final void drawGauge(Graphics graphics, int x, int y) {
        int count = actionLimit;
        int h1 = 2 + (count << 1) + 1;
        int h2 = (count << 1) + 1;
        int x1 = x - 5;
        int y1 = y - h1;
        AnimationManager.drawFrame(graphics, 204, 0, x - 1, y + 5);
        graphics.setColor(12910592);
        graphics.fillRect(x1, y1, 10, h1);
        graphics.setColor(0);
        graphics.fillRect(x1 + 1, y1 + 2, 8, h2);
        int shown = actionCount;
        if (hitTimer > 0) shown--;
        int yy = y1 + 3;
        for (int k = 0; k < count; k++) {
            if (k >= shown) {
                if (hitTimer > 0 && k == shown) {
                    if (hitTimer < 150) graphics.setColor(16777215);
                    else graphics.setColor(5570560);
                } else {
                    graphics.setColor(60928);
                }
            } else {
                graphics.setColor(5570560);
            }
            graphics.fillRect(x1 + 2, yy, 6, 1);
            yy += 2;
        }
    }
}
