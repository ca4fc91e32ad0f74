package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas {

    private static int tileSize = 36;
    private static int offsetY;
    private static int frameCount;
    private static int lapCount;
    private static int baseHeight;
    private static int anchorY = 65;
    private static int anchorX;
    private static int decayTimer;
    private static int baseY;
    private static int comboCount;
    private static int bonusPoints;
    private static int gravityLimit = 1310720;
    private static int accelRate = 212321;
    private static int brakeRate = 154415;
    private boolean active;
    private static short[] angleTable;
    private static short[] angleTable2;
    private static short[] cosTable;
    private static final int rotationScale = FixedMath.divide(65536,
            FixedMath.multiply(131, 4194304));
    private static final short[] altKeyCodes = {-1, 164, 163, 162, 161, 165, 166, 167, -1};
    private static final short[] frameIdsC2 = {175, 174, 173, 172, 180, 176, 177, 178, 179};
    private Image carImage;
    private Image bgImage;
    private int[] randomOffsets;
    private int[] gateX;
    private int cameraX2;
    private int[] heightMap;
    private int drift;
    private int[] rowBuffer;
    private int activeCount;
    private int currentSegment = -1;
    private Image iconImage;
    private int bgScrollX = 0;
    private Image cursorImage;
    private int midScrollX = 0;
    private int dragDeltaX = 0;
    private int dragDeltaY = 0;
    private int[] columnProfile = null;
    private Animator activeSprite;
    private int activePart;
    private int buildCost;
    private int roadPosition = 0;
    private int subTicks = 0;
    private boolean dirty = false;
    private Animator buttonNode;
    private static int startX;
    private boolean soundEnabled;
    private int gameMode;
    private byte alignment;
    private byte flags2;
    private int cameraZ;
    private int baseIndex;
    private int savedIndex;
    private Car player;
    private Car[] enemySprites;
    private int[][] collisionMatrix;
    private Car[] cars;
    private Car[] extraCars;
    private Car leadSprite;
    private Car chaseSprite;
    private Car frontItem;
    private Car backItem;
    private int enemyCount;
    private byte capacity;
    private int alertTimer;
    private int alertId;
    private Path grid;
    private int chargeLevel;
    private int chargeDelay;
    private short rank;
    private short lapProgress;
    private Car[] activeSprites = new Car[4];
    private Animator blinker;
    private int bonusTimer;
    private static final int[] cornerOffsetsA = {-29491, -9830, 29491, 9830};
    private static final int[] cornerOffsetsB = {-9830, -9830, 9830, 9830};
    private static final int[] angleTable3 = {-22937, -16384, 22937, 16384};
    private int boostTimer;
    private boolean bonusActive;
    private int ringAngle;
    private int difficulty;
    private int controlFlags;
    private boolean gameOver2;
    private int rankGoal;
    private int crashTimer2;
    private int ammo;
    private int mask;
    private int bonusLeft;
    private int fadeTarget;
    private boolean alarm;
    private int endReason;

    private void readPlayerPosition() {
        Path grid = this.grid;

        this.roadPosition = this.player.getLaneCenter() - 52428;

        if (this.roadPosition < 0) {
            this.roadPosition += grid.getTotalLength();
        }

        this.subTicks = this.player.getRoadCurve();
    }

    private void advanceScroll(int scrollSpeed) {

        this.bgScrollX += scrollSpeed;

        int iconWidth = this.iconImage.getWidth() << 16;
        while (this.bgScrollX < 0) {
            this.bgScrollX += iconWidth;
        }
        while (this.bgScrollX >= iconWidth) {
            this.bgScrollX -= iconWidth;
        }

        this.midScrollX += FixedMath.multiply(scrollSpeed, 81920);

        int cursorWidth = this.cursorImage.getWidth() << 16;
        while (this.midScrollX < 0) {
            this.midScrollX += cursorWidth;
        }
        while (this.midScrollX >= cursorWidth) {
            this.midScrollX -= cursorWidth;
        }
    }

    private void updateSampleTable() {
        int drift = this.drift;
        int scaled = 32768 + FixedMath.multiply(this.player.getDamage(), angleTable[32] << 15);
        int shift = FixedMath.multiply(scaled, 52428) >> 16;
        int scaledX = startX * shift;

        for (int i = 0; i < 64; i++) {

            int offset = 0;
            if (shift != 0) {
                offset = FixedMath.multiply((64 - i) * scaledX,rotationScale) >> 16;
            }

            this.heightMap[i] = (drift >> 4) + offset;

            drift = (drift >> 1) + (drift >> 2) + (drift >> 3);
        }
    }

    private int findStartIndex() {
        Path grid = this.grid;
        int sum = 0;
        int remaining = 655360;
        int position = this.roadPosition;
        int index = this.subTicks;
        int lastIndex = grid.getPointCount();
        int delta = grid.getDistanceAt(index + 1) - position;
        if (delta < 0) {
            delta += grid.getTotalLength();
        }

        while (delta < remaining) {
            int next = grid.getDistanceAt(index + 1) - position;
            if (next < 0) {
                next += grid.getTotalLength();
            }

            int kind = grid.getKind(index);
            remaining -= next;
            sum += kind * (next >> 11);
            position += next;
            if (++index > lastIndex) {
                index -= lastIndex;
                position -= grid.getTotalLength();
            }

            delta = grid.getDistanceAt(index + 1) - position;
            if (delta < 0) {
                delta += grid.getTotalLength();
            }
        }

        return sum + grid.getKind(index) * (remaining >> 11);
    }

    private void drawHud(Graphics graphics) {
        int bandWidth = ClipUtil.clampValue(203, 0);
        int start = -(bandWidth << 16);
        int end = tileSize << 16;
        int clamped = FixedMath.clamp(0, 1250, this.bonusTimer);
        int x = startX;
        int y = start + FixedMath.multiply(clamped, end - start) >> 16;
        this.blinker.draw(graphics, x, y);
    }

    private void computeCorners(Car car, int[] bounds) {
        int handlePos = this.grid.getHandlePosition(car.getPlayerIndex());
        int carOffset = car.getDamage();
        Object marker = null;
        int[] offsets;
        if (car.hasFlag(1)) {
            offsets = this.owner.getTrackOffsets(car.getCheckpoint());
        }
        else
        {
            switch (car.getLapTime()) {
                default:
                    offsets = angleTable3;
                    break;
                case 10:
                case 15:
                    offsets = cornerOffsetsA;
                    break;
                case 13:
                case 14:
                case 16:
                case 17:
                case 18:
                    offsets = cornerOffsetsB;
            }
        }
        bounds[1] = handlePos + offsets[1];
        bounds[3] = handlePos + offsets[3];
        bounds[2] = carOffset + offsets[2];
        bounds[0] = carOffset + offsets[0];
    }

    private void applyDamage(int damage) {
        if (this.boostTimer > 0) {
            return;
        }

        Math.min(65536, Math.max(0, damage));

        this.boostTimer = 32768;
    }

    private void setItemIndex(int amount) {
        Car player = this.player;
        int[] offsets;
        this.baseIndex = FixedMath.wrapAngle(
                FixedMath.distance((offsets = this.grid.getHandleOffsets(player.getPlayerIndex()))[0], offsets[2]));
        int level = this.chargeLevel;
        if (this.alarm) {
            level = 51472;
            if (player.getSideForce() > 0) {
                level = -level;
            }
        }

        int diff = level - this.chargeDelay;
        int step;
        if (this.chargeDelay != 0 && !this.alarm) {
            step = 80;
        } else {
            step = 200;
        }

        if (diff < 0) {
            step = -step;
        }

        // never step past the target
        int change = FixedMath.multiply(step, amount << 16);
        if (step > 0 && change > diff || step < 0 && change < diff) {
            change = diff;
        }

        this.chargeDelay += change;
        int total = this.chargeDelay + player.getEffectiveSpeed();
        this.savedIndex = FixedMath.wrapAngle(this.baseIndex + total);

        if (this.endReason == 0) {
            this.activePart = this.mapAngleToIndex(
                    FixedMath.wrapAngle(this.baseIndex - this.savedIndex));
        }
    }

    public final void resetReady() {
        this.bonusActive = false;
    }

    // Find a free sprite slot for an enemy spawn.
    private Car findFreeSprite(int type, int lane, int x, int y) {
        Car result = null;
        GameScreen self = this;

        // scan for an inactive slot
        int freeIndex = -1;
        for (int i = 0; i < self.enemySprites.length; i++) {
            if (!self.enemySprites[i].isActive()) {
                freeIndex = i;
                break;
            }
        }

        // cap check for special types
        if (Car.isSpecialType(type) && self.crashTimer2 >= self.ringAngle) {
            return null;
        }

        int slot = freeIndex;
        // if we found a free slot and the sprite can accept this type, configure it
        if (slot != -1 && self.enemySprites[slot].canAccept(type)) {
            result = self.enemySprites[slot];
            if (lane != -1) {
                result.setLaneIndex(lane);
            }

            Car t = result;
            BaseCanvas base = self;

            if (t.isLeader()) {
                t.setFrameId(base.owner.getSpriteFrameId());
                t.setFrameId(base.owner.getSpriteFlags());
                t.setOffsetX(base.owner.getSpriteWidth());
                t.setOffsetY(base.owner.getSpriteHeight());
            } else if (t.hasFlag(1)) {
                int score = t.getCheckpoint();
                t.setFrameId(base.owner.getFrameIdFor(score));
                t.setFrameId(base.owner.getFlagsFor(score));
                t.setOffsetX(base.owner.getWidthFor(score));
                t.setOffsetY(base.owner.getHeightFor(score));
            }

            result.setTarget(x, y);
            switch (type) {
                case 4:
                    break;
                case 5:
                    result.setOffsetX((short) 1);
                    break;
                default:
                    return result;
            }
            if (self.gameMode == 3) {
                self.controlFlags |= 3;
            }
        }
        return result;
    }

    private final int pickRandomSpeed() {
        return FixedMath.multiply(this.owner.randomBetween(1500, 10000), this.difficulty);
    }

    private final int randomInRange(int min, int max) {
        return FixedMath.multiply(this.owner.randomBetween(min, max), this.difficulty);
    }

    private final void updateSprites(int delta) {
        Car firstAhead = null;
        Car firstBehind = null;
        Car firstRivalAhead = null;
        Car firstRivalBehind = null;
        int aheadDist = Integer.MAX_VALUE;
        int behindDist = Integer.MIN_VALUE;
        int rivalAheadDist = Integer.MAX_VALUE;
        int rivalBehindDist = Integer.MIN_VALUE;
        this.gameOver2 = false;

        for (int i = 0; i < this.enemySprites.length; i++) {
            Car car;
            if (!(car = this.enemySprites[i]).isActive()) {
                continue;
            }
            int before = car.getLaneCenter();

            if (!this.player.isOutOfBounds() || car == this.player || car.getBestLap() >= -52428) {
                car.advance(delta);
                if (car.isActive()) {
                    int after = car.getLaneCenter();
                    int beforePos = before;
                    Car target = car;
                    GameScreen self = this;

                    if (this.capacity > 0 && target.isRival() && !target.isOutOfBounds()) {
                        if ((this.flags2 & 1) != 0 && beforePos > after
                                || (this.flags2 & 2) != 0 && after >= this.cameraZ) {

                            Car t = target;
                            GameScreen screen = self;

                            t.resetPenalty();
                            int mode = screen.gameMode;
                            int raceOrder = t.getRaceOrder();
                            int isPlayer = t == screen.player ? 1 : 0;
                            if (mode == 2 && raceOrder > 0) {
                                Car[] extras;
                                int orderIndex = raceOrder;
                                int index = (extras = screen.extraCars).length - orderIndex;
                                if (t.getSpeedLimit() == index - 1 && index < extras.length) {
                                    Car other;
                                    if ((other = extras[--orderIndex]).isLeader()) {
                                        screen.endReason = 2;
                                        screen.endLevel();
                                    } else {
                                        other.crash();
                                        if (screen.ammo > 1) {
                                            TextBuffer text = GameCanvas.createTextBuffer();
                                            screen.owner.appendNumber(text, screen.ammo);
                                            GameCanvas.emit(text, " ");
                                            GameCanvas.emit(text, 238);
                                            screen.drawText(text);
                                            GameCanvas.flushText(text);
                                        }
                                    }
                                }
                            }
                            int slot;
                            if ((slot = 1 + raceOrder) == 0) {
                                slot = 1;
                            } else if (slot > screen.capacity) {
                                slot = screen.capacity;
                            }

                            if (slot == 1) {

                                GameCanvas.emit(0, 28);
                            } else {
                                if (mode == 0 || mode == 2) {
                                    if (raceOrder > 0) {
                                        t.setPosition(t.getPenalty() + t.getStartGrid());
                                    }
                                } else {
                                    t.setPosition(t.getPenalty() + t.getStartGrid());
                                }

                                if (raceOrder >= screen.capacity) {
                                    t.resetSpeed();
                                }

                                if (isPlayer != 0 && raceOrder != 0) {
                                    if (screen.enemyCount == -1 || t.getStartGrid() < screen.enemyCount) {
                                        screen.enemyCount = t.getStartGrid();
                                    }

                                    if (mode == 0 || mode == 2) {
                                        screen.alertTimer = slot == screen.capacity ? 1000 : 1500;
                                        screen.alertId = t.getStartGrid();
                                    }

                                    if (t.isOutOfBounds()) {
                                        screen.fadeTarget = 0;
                                        screen.resetState();
                                        switch (mode) {
                                            case 0:
                                            case 1:
                                                if (screen.player.getSpeedLimit() == 0) {
                                                    screen.endReason = 1;
                                                } else {
                                                    screen.endReason = 2;
                                                }

                                                break;
                                            case 2:
                                                screen.endReason = 1;
                                                break;
                                            case 4:
                                                if (screen.lapProgress < screen.owner.getRankLimit()) {

                                                    screen.endReason = 2;
                                                    screen.endLevel();
                                                } else {

                                                    screen.endReason = 1;
                                                    screen.endLevel();
                                                }
                                                break;
                                            case 6:
                                                if (screen.player.getSpeedLimit() == 0) {
                                                    screen.endReason = 1;
                                                    screen.endLevel();
                                                } else {
                                                    screen.endReason = 2;
                                                    screen.endLevel();
                                                }
                                                break;
                                        }
                                    }
                                }
                                if (raceOrder > 0) {
                                    t.decelerate();
                                }
                            }
                        }
                    }
                    if (beforePos > after || (self.flags2 & 2) != 0) {
                        target.applyLimit();
                    }
                    if (!car.isLeader()) {
                        int lapValue;
                        car.setInRange(Math.abs(lapValue = car.getBestLap()) < 655360);
                        if (car.hasFlag(4)) {
                            if (lapValue >= 0 && (lapValue < aheadDist || firstAhead == null)) {
                                firstAhead = car;
                                aheadDist = lapValue;
                            } else if (lapValue < 0 && (lapValue > behindDist || firstBehind == null)) {
                                firstBehind = car;
                                behindDist = lapValue;
                            }
                        }
                        if (car.isRival()) {
                            if (lapValue >= 0 && (lapValue < rivalAheadDist || firstRivalAhead == null)) {
                                firstRivalAhead = car;
                                rivalAheadDist = lapValue;
                            } else if (lapValue < 0 && (lapValue > rivalBehindDist || firstRivalBehind == null)) {
                                firstRivalBehind = car;
                                rivalBehindDist = lapValue;
                            }
                        }
                        if (car.hasFlag(1)) {
                            if (lapValue > 0) {
                                if (Math.abs(lapValue - 655360) < 131072) {
                                    this.gameOver2 = true;
                                }
                            } else {
                                Math.abs(lapValue + 458752);
                            }
                        }
                    }

                    if (car.isLeader()) {
                        this.setItemIndex(delta);
                        if (this.gameMode == 3) {
                            if (this.rank == this.rankGoal && this.bonusLeft == 0) {
                                this.endReason = 1;
                            }
                        }
                    }
                    car.setActive(false);
                }
            }
        }
        this.leadSprite = firstAhead;
        this.chaseSprite = firstBehind;
        this.frontItem = firstRivalAhead;
        this.backItem = firstRivalBehind;
    }

    public final void holdInput() {
        this.crashTimer2++;
    }

    public final void releaseInput() {
        this.crashTimer2--;
    }

    public final void addPending() {
        this.ammo++;
    }

    public final void removePending() {
        this.ammo--;
    }

    private void addQuad(int leftA, int rightA, int nearA, int farA, int lowA, int highA, int lowB, int highB) {
        this.addSample(leftA, true, nearA, highA, highB);
        this.addSample(rightA, true, nearA, lowB, highB);
        this.addSample(rightA, true, farA, highA, highB);
        this.addSample(leftA, true, farA, lowB, highB);
        this.addSample(leftA, true, lowA, highA, highB);
        this.addSample(rightA, true, lowA, lowB, highB);
    }

    private void addSample(int lane, boolean flag, int pos, int span, int extra) {
        if (this.activeCount >= 100) {
            return;
        }

        // rows are filled from the end of the matrix backwards
        int index = 99 - this.activeCount;
        int[] sample;
        (sample = this.collisionMatrix[index])[0] = lane;
        sample[1] = flag ? 1 : 0;
        sample[2] = pos;
        sample[3] = span;
        sample[4] = 0;
        sample[5] = 0;
        sample[6] = 0;
        sample[7] = 0;
        sample[8] = 0;
        sample[9] = extra;

        this.activeCount++;
    }

    private void addSampleRow(int lane, int kind, int base, int low, int high, int tag, int scale, int[] offsets) {
        int startIndex;
        int index = startIndex = this.dragDeltaX;
        int[][] matrix;
        int[] row = (matrix = this.collisionMatrix)[startIndex];
        int scaleValue = angleTable[lane] << 15;
        int laneOffset = offsets[lane];
        int value;
        if ((value = computeLaneOffset(scale, row[2])) < this.columnProfile[0]) {

            while (value > low && value <= high) {
                int span = row[3];
                row[7] = base + (FixedMath.multiply(FixedMath.multiply(span, scaleValue), 52428) >> 16) + laneOffset;
                row[8] = kind;
                row[6] = value;
                row[5] = tag;
                row[4] = lane;
                if (--index < 0) {
                    index += 100;
                }

                if (startIndex == index) {
                    break;
                }

                value = computeLaneOffset(scale, (row = matrix[index])[2]);
            }
        }

        this.dragDeltaX = index;
    }

    // Bubble sort of the cars by lane position.
    private void buildPaths() {
        Car[] list = this.cars;
        int length = list.length;

        int sorted = 0;
        Car tmp;

        for (length--; sorted == 0; length--) {
            sorted = 1;
            for (int i = 0; i < length; i++) {
                int lane = list[i].getLaneCenter();
                if (list[i + 1].getLaneCenter() < lane) {
                    tmp = list[i];
                    list[i] = list[i + 1];
                    list[i + 1] = tmp;
                    sorted = 0;
                }
            }
        }
    }

    private void buildEnemyPaths() {
        Car[] list = this.extraCars;
        int length = list.length;
        int sorted = 0;

        Car tmp;
        for (int limit = length - 1; sorted == 0; limit--) {
            sorted = 1;
            for (int i = 0; i < limit; i++) {
                int laneA = list[i].getLaneCenter();
                int laneB = list[i + 1].getLaneCenter();
                int orderA = list[i].getRaceOrder();
                int orderB = list[i + 1].getRaceOrder();
                int nextLane = laneB;
                int nextOrder = orderB;
                int curLane = laneA;
                int curOrder = orderA;
                Object marker = null;
                int swap;
                if ((this.flags2 & 1) != 0) {
                    if (nextOrder < curOrder) {
                        swap = 1;
                    } else if (curOrder == nextOrder && nextLane < curLane) {
                        swap = 1;
                    } else {
                        swap = 0;
                    }
                } else if (nextLane < curLane) {
                    swap = 1;
                } else {
                    swap = 0;
                }

                if (swap != 0) {
                    tmp = list[i];
                    list[i] = list[i + 1];
                    list[i + 1] = tmp;
                    sorted = 0;
                }
            }
        }

        int before = this.player.getSpeedLimit();
        for (int i = 0; i < length; i++) {
            list[i].setRank(length - i - 1);
        }
        if (before != this.player.getSpeedLimit()) {
            this.setFlag(this.mask);
        }
    }
}
