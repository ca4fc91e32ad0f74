package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Widget {
    private static int laneSpacing = 36;
    private static int viewTop;
    private static int viewBottom;
    private static int horizonY;
    private static int roadTop;
    private static int roadMargin = 65;
    private static int roadBottom;
    private static int cameraLead = 50;
    private static int skyHeight;
    private static int roadHeight;
    private static int centerX;
    private static int centerY;
    private static int maxSpeed = 1310720;
    private static int turnFactor = 212321;
    private static short[] angleTable;
    private static short[] angleTable2;
    private static short[] glyphRowsC;
    private static short[] cosTable;
    private static final short[] directionFrames = {195, 194, 193, 192, 190, 196, 197, 198, 199};
    private Image skyImage;
    private Image bannerImage;
    private Image bgImage;
    private int[] randomOffsets;
    private int[] lineOffsets;
    private int scrollX;
    private int scrollY;
    private int[] curveTable;
    private int selectedRow = -1;
    private int selectedColumn = -1;
    private Image overlayImage;
    private int carCursor = 0;
    private int[] columnProfile = null;
    private int buildCost;
    private int waveIndex;
    private int waveOffset;
    private int waveHeight;
    private short headingFrame;
    private static int screenWidth;
    private int state;
    private boolean gameOver = false;
    private boolean finished = false;
    public int currentLevel;
    private int bonusType;
    private boolean soundEnabled;
    private int menuSelection;
    private short[] bufferA;
    private short[] bufferB;
    private int gameMode;
    private byte startPhase;
    private Car player;
    private Car[] opponents;
    private Car[] cars;
    private Car[] extraCars;
    private int pressure;
    private int enemyCount;
    private byte capacity;
    private int spawnRate;
    private Path track;
    private int[] scoreTable;
    private Task[] tasks;
    private int particleCount;
    private static int[][] cellGrid = new int[4][4];
    private short rank;
    private short lapProgress;
    private int lapTotal;
    private int hudAlpha;
    private AnimationState backgroundAnim;
    private int mask;
    private Task caption;
    private int bonus_left;
    private boolean paused;
    private int endReason;
    private int gridSpacing;
    private short[][] eventTable;
    private int eventIndex;
    private int eventDelay;
    private int bonusTimer2;
    private int bonusStep;
    private int spawnCooldown;
    private int speedBoost;
    private int scrollXSpeed;
    private int scrollYSpeed;
    private int pauseTicks;
    private int accentColor;
    private AnimationState carSprite;
    private static final int bonusCoefficient = GameData.objectTypes[1];
    private boolean autoScroll;
    private int crashCooldown;
    private Car cursorSprite;
    private int cursorFrame;
    private int hitBoxTop;
    private int cursorY;
    private int hitBoxRight;
    private int resultTitle;
    private int[][] menuEntries;

    private final void resolveState() {
        GameEngine engine = this.owner;
        switch (this.state) {
            case 0:
                if (this.gameMode == 7) showErrorState(1);
                else setState(2);
                return;
            case 1:
            default:
                return;
            case 2:
                for (int index = 0; index < this.tasks.length; index++) {
                    GameEngine.releaseTask(this.tasks[index]);
                }

                showErrorState(1);
                return;
            case 3:
                if (this.getEventFrames(0) != null && (engine.isCareerMode() || engine.isChallengeMode())) {
                    setState(4);
                } else if (this.gameMode == 7 || this.gameMode == 3) {
                    setState(6);
                } else {
                    setState(5);
                }

                return;
            case 4:
                if (this.isActive2()) setState(5);
                else setState(6);

                return;
            case 5:
                setState(6);
                return;
            case 6:
                switch (this.endReason) {
                    case 1:
                        setState(8);
                        break;
                    case 2:
                        GameEngine.playSound(0, 28);
                }

                return;
            case 7:
                setState(6);
                if (this.gameMode == 7) {
                    switch (this.bonusType) {
                        case 1:
                            this.enterBonus(183);
                            return;
                        case 2:
                            this.enterBonus(184);
                            return;
                        case 3:
                            this.enterBonus(185);
                            return;
                        case 4:
                        default:
                            return;
                        case 5:
                            this.enterBonus(187);
                            return;
                        case 6:
                            this.enterBonus(189);
                            return;
                        case 7:
                            this.enterBonus(190);
                            return;
                    }
                }

                return;
            case 8:
            case 9:
            case 10:
                GameEngine.playSound(0, 28);
                return;
            case 11:
                if (this.gameMode == 7) this.setState(12);
                else if (this.endReason == 2) this.setState(14);
                else this.showErrorState(15);

                return;
            case 13:
                if (engine.isCareerMode() || engine.isChallengeMode()) this.setState(11);
                else this.showErrorState(15);
        }
    }

    private final short[][] getEventFrames(int index) {
        short[][][] scripts;
        return (scripts = this.owner.getEventScripts()) != null
                && scripts[index] != null ? scripts[index] : null;
    }

    private void setViewState(int level) {
        GameEngine engine = this.owner;
        int previousLevel = this.currentLevel;
        this.currentLevel = level;
        switch (this.currentLevel) {
            case 0:
                engine.setLayer(this.getDifficultyLevel());
                this.owner.getStage().reset();
                GameEngine.setViewport(1, 0);
                this.setFlag(0x60000 | this.mask);
                return;
            case 1:
                engine.clearLayers();
                GameEngine.setViewport(4, 16);
                if (previousLevel == 0) {
                    this.bufferA = new short[]{6, 22, 25, 24, 7, 14};
                    this.bufferB = new short[]{60, 61, 62};
                }

                engine.setItems(true, 122, this.bufferA.length, 1);
                return;
            case 2:
                GameEngine.setViewport(4, 0);
                engine.setRange(25, 31);
                return;
            case 3:
                GameEngine.setViewport(4, 0);
                engine.setRange(24, 30);
                return;
            case 4:
                engine.setItems(true, 122, this.bufferB.length, 1);
                GameEngine.setViewport(4, 16);
                this.menuSelection = 0;
                return;
            case 5:
                engine.addItem(36, 1, 145);
                GameEngine.setViewport(256, 128);
                engine.setItems(true, 145, GameEngine.getSlotCount(), 1);
                return;
            case 6:
                engine.addItem(9, 1, 145);
                GameEngine.setViewport(256, 128);
                engine.setItems(true, 145, GameEngine.getSlotCount(), 1);
        }
    }

    private void showCaption(Task task) {
        GameEngine.replaceTask(this.caption, task);
        this.bonus_left = 1500;
    }

    private final void loadEvents(short[][] events) {
        if (this.carSprite == null) this.carSprite = AnimationManager.newState();

        this.eventTable = events;
        this.eventIndex = 0;
        this.eventDelay = events.length;
        int maxHeight = 0;

        for (int index = 0; index < this.eventDelay; index++) {
            short frame;
            if ((frame = events[index][0]) != 210) {
                int height;
                if ((height = AnimationManager.frameHeight(frame, 0)) > maxHeight) maxHeight = height;
            }
        }

        this.speedBoost = maxHeight == 0 ? 48 : maxHeight;
        this.layoutEvent();
        this.scrollYSpeed = -this.pauseTicks;
        this.scrollXSpeed = this.gameMode == 7 ? -3145728 : -((Displayable) this.owner).getWidth() << 16;
        this.gridSpacing = 0;
        this.hitBoxTop = -2293760;
        if (this.accentColor != 210) this.carSprite.play(285, true, false);
        else this.carSprite.play(210, true, true);
    }

    private final void layoutEvent() {
        GameEngine engine = this.owner;
        short frame = this.eventTable[this.eventIndex][0];
        int frameWidth = AnimationManager.frameWidth(frame, 0);
        int textWidth = ((Displayable) engine).getWidth() - frameWidth - 6;
        engine.addItem(this.eventTable[this.eventIndex][1], 1, textWidth);
        int lineHeight = GameEngine.measureFont(1);
        this.spawnCooldown = this.speedBoost / lineHeight;
        this.accentColor = frame;
        this.bonusTimer2 = 0;
        this.bonusStep = 1 + GameEngine.getSlotCount() / this.spawnCooldown;
        if ((GameEngine.getSlotCount() % this.spawnCooldown) == 0) --this.bonusStep;

        this.pauseTicks = frameWidth << 16;
        if (this.bonusStep > 1) GameEngine.setViewport(0, 2);
        else GameEngine.setViewport(0, 8);
    }

    public final void checkAutoScroll() {
        if (this.gameMode == 7 && this.bonusType == 7
                && this.soundEnabled) this.updateAutoScroll();
    }

    private final void updateAutoScroll() {
        if (!this.autoScroll) {
            switch (this.bonusType) {
                case 0:
                case 1:
                case 3:
                case 4:
                default:
                    break;
                case 2:
                    this.crashCooldown = 5000;
                    break;
                case 5:
                    this.crashCooldown = 5000;
                    break;
                case 6:
                    this.cursorSprite.reset();
                    break;
                case 7:
                    this.crashCooldown = 5000;
            }

            this.autoScroll = true;
        }
    }

    private final void enterLevel(int level) {
        Car car = this.player;
        int messageId = -1;
        switch (level) {
            case 0:
            case 4:
            default:
                break;
            case 1:
                this.enterBonus(183);
                this.pressure = 6553600;
                break;
            case 2:
                this.autoScroll = false;
                this.enterBonus(184);
                break;
            case 3:
                this.hudAlpha = 2;
                this.crashCooldown = 10000;
                this.enterBonus(185);
                break;
            case 5:
                this.autoScroll = false;
                this.enterBonus(187);
                break;
            case 6:
                this.autoScroll = false;
                this.cursorSprite = this.findFreeSprite(1, bonusCoefficient, car.getLaneCenter() - 327680, car.getDamage());
                this.cursorSprite.spawn();
                this.enterBonus(189);
                break;
            case 7:
                this.autoScroll = false;
                this.soundEnabled = false;
                messageId = 181;
                this.enterBonus(190);
                this.pressure = 6553600;
        }

        if (messageId != -1) {
            short[][] events = new short[1][2];
            events[0][0] = 210;
            events[0][1] = (short) messageId;
            this.loadEvents(events);
            this.setState(7);
        }

        this.bonusType = level;
    }

    private final void enterBonus(int labelId) {
        this.hitBoxRight = labelId;
        if (this.cursorFrame == -1) this.flushBonus();
        else this.cursorY = 2;
    }

    private final void flushBonus() {
        int width = ((Displayable) this.owner).getWidth() - 8;
        GameEngine.showLabel(0, this.hitBoxRight, 1, width);
        this.cursorFrame = this.hitBoxRight;
        this.hitBoxRight = -1;
        this.cursorY = 0;
    }

    private void refreshMenu(boolean success) {
        GameEngine engine = this.owner;
        int titleId = 0;
        int mode = this.gameMode;
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 6:
                if (!engine.hasInput(2) && !engine.hasInput(3)) {
                    titleId = this.player.getPlace() == 0 ? 176 : 177;
                } else if (engine.hasInput(2)) {
                    titleId = 176;
                    this.player.setLateralGap(0);
                    engine.consumeInput(2);
                } else {
                    titleId = 177;
                    this.player.setLateralGap(this.extraCars.length - 1);
                    engine.consumeInput(3);
                }
                break;
            case 3:
                titleId = success ? 138 : 139;
                break;
            case 4:
            case 5:
                titleId = success ? 176 : 177;
                break;
            case 7:
                engine.setCursorX(this.enemyCount);
                engine.setCursorY(this.player.getScore());
                engine.setSpeed(this.spawnRate);
                GameEngine.flushCell(engine.getCellX(), engine.getCellY());
                return;
            default:
                break;
        }

        Car car = this.player;
        mode = this.gameMode;
        boolean careerMode = engine.isCareerMode();
        int score;
        if ((mode == 3 || mode == 5)) score = car.getBonusScore();
        else if (mode == 2) {
            if (car.getCollected() == 0) score = car.getBonusScore();
            else if (!car.isFinished()) score = car.getScore() + car.getBonusScore();
            else score = car.getScore();
        } else score = car.getScore();

        int collected = car.getCollected() == -1 ? 0 : car.getCollected();
        int cellValue = 0;
        if (success) {
            cellValue = engine.getCellValue(engine.getCellX(), engine.getCellY());
        }

        int[][] entries = null;
        switch (mode) {
            case 0:
            case 2:
                if (careerMode) {
                    entries = new int[][]{{153, car.getPlace() + 1},
                        {154, score}, {72, this.enemyCount}, {155, collected},
                        {166, this.particleCount}, {152, cellValue}};
                } else {
                    entries = new int[][]{{153, car.getPlace() + 1},
                        {154, score}, {72, this.enemyCount}, {155, collected},
                        {166, this.particleCount}};
                }

                break;
            case 1:
                if (careerMode) {
                    entries = new int[][]{{153, car.getPlace() + 1},
                        {154, score}, {166, this.particleCount}, {152, cellValue}};
                } else {
                    entries = new int[][]{{153, car.getPlace() + 1},
                        {154, score}, {166, this.particleCount}};
                }

                break;
            case 3:
                if (careerMode) {
                    entries = new int[][]{{154, score}, {150, this.rank},
                        {166, this.particleCount}, {152, cellValue}};
                } else {
                    entries = new int[][]{{154, score}, {150, this.rank},
                        {166, this.particleCount}};
                }

                break;
            case 4:
                if (careerMode) {
                    entries = new int[][]{{157, this.lapProgress},
                        {154, score}, {158, this.lapTotal}, {166, this.particleCount}, {152, cellValue}};
                } else {
                    entries = new int[][]{{157, this.lapProgress},
                        {154, score}, {158, this.lapTotal}, {166, this.particleCount}};
                }

                break;
            case 5:
            case 6:
                if (careerMode) {
                    entries = new int[][]{{154, score},
                        {166, this.particleCount}, {152, cellValue}};
                } else {
                    entries = new int[][]{{154, score},
                        {166, this.particleCount}};
                }

                break;
            default:
                entries = new int[0][];
        }

        this.resultTitle = titleId;
        this.menuEntries = entries;
        if (success && engine.isCareerMode()) {
            byte cellX = engine.getCellX();
            byte cellY = engine.getCellY();
            GameEngine.applyColor(engine.getCellValue(cellX, cellY));
            if (this.gameMode == 6) {
                if (!GameEngine.isCellEmpty(cellX, cellY)) {
                    this.gameOver = true;
                }

                engine.markCell(cellX);
            }

            boolean wasComplete = engine.isColumnComplete(cellX);
            GameEngine.flushCell(cellX, cellY);
            if (engine.isColumnComplete(cellX) && !wasComplete) this.finished = true;

            if (this.gameMode == 3 || this.gameMode == 5) {
                engine.setCursorY(this.player.getBonusScore());
            }
        }

        engine.setSpeed(this.spawnRate);
        if (this.gameMode == 4) {
            engine.setLapIndex(this.lapProgress);
        } else if (this.capacity > -1) {
            engine.setCursorX(this.enemyCount);
            engine.setCursorY(this.player.getScore());
        }

        GameEngine.commitFrame();
        engine.present();
    }

    private void drawWaveBand(Graphics graphics, Image image,
            int row, int y, int phase, int x,
            int period, int time, int[] rowShifts) {
        int wave = time + phase;
        if (wave > period) wave -= period;

        int left = x + rowShifts[row];
        short srcX = 0;
        Image border;
        int borderOffset;
        short width;
        // Odd wave halves draw the row mirrored with the other border image
        if ((wave >> 16 & 1) == 0) {
            border = this.bgImage;
            borderOffset = this.randomOffsets[row];
            left -= angleTable2[row];
            width = angleTable[row];
        } else {
            int mirrored = 63 - row;
            border = this.bannerImage;
            borderOffset = this.randomOffsets[mirrored];
            left -= cosTable[row];
            srcX = angleTable[mirrored];
            width = glyphRowsC[row];
            row = mirrored;
        }

        if (width > 0) {
            graphics.drawRegion(image, srcX, row, width, 1, 0, left, y, 20);
        }

        int leftFill = 0;
        int rightFill = 0;
        if (left > 0) {
            leftFill = border.getWidth() - borderOffset;
        }

        int right;
        if ((right = left + width) < 0 + screenWidth) {
            rightFill = border.getWidth() - borderOffset;
        }

        if (leftFill > 0) {
            graphics.drawRegion(border, 0, 0, leftFill, 1, 0, left - border.getWidth() + borderOffset, y, 20);
        }

        if (rightFill > 0) {
            graphics.drawRegion(border, borderOffset, 0, rightFill, 1, 0, right, y, 20);
        }
    }

    private void placeCars(int row, int screenY, int baseX, int minDepth, int maxDepth, int scale,
            int origin, int[] rowShifts) {
        int startIndex;
        int index = startIndex = this.carCursor;
        Car[] cars = this.cars;
        int curve = angleTable[row] << 15;
        int shift = rowShifts[row];
        int depth;
        if ((depth = this.segmentDelta(origin, cars[index].getLaneCenter())) < this.columnProfile[0]) {
            // Walk backwards through the ring of cars while they fall inside this row's depth range
            for (; depth > minDepth && depth <= maxDepth;
                    depth = this.segmentDelta(origin, cars[index].getLaneCenter())) {
                Car car;
                if ((car = cars[index]).isActive()) {
                    int offset = FixedMath.multiply(car.getDamage(), curve);
                    car.setScreenX(baseX + (FixedMath.multiply(offset, 52428) >> 16) + shift);
                    car.setScreenY(screenY);
                    car.setDepth(depth);
                    car.setScale(scale);
                }

                if (--index < 0) index += cars.length;

                if (startIndex == index) break;
            }
        }

        this.carCursor = index;
    }

    private int classifyDistance(int offset) {
        if (offset < -this.waveHeight) {
            return 0;
        } else if (offset < -this.waveOffset) {
            return 1;
        } else if (offset < -this.waveIndex) {
            return 2;
        } else if (offset < -this.buildCost) {
            return 3;
        } else if (offset <= this.buildCost) {
            return 4;
        } else if (offset <= this.waveIndex) {
            return 5;
        } else if (offset <= this.waveOffset) {
            return 6;
        } else {
            return offset <= this.waveHeight ? 7 : 8;
        }
    }

    private static int clampIndex(int value) {
        if (value > 394723) {
            return 0;
        } else if (value > 274006) {
            return 1;
        } else if (value > 202309) {
            return 2;
        } else if (value > 153288) {
            return 3;
        } else if (value > 116523) {
            return 4;
        } else if (value > 86966) {
            return 5;
        } else {
            return value > 61800 ? 6 : 7;
        }
    }

    private int computeCurveOffset() {
        Path track = this.track;
        int position = this.player.getLaneCenter();
        int segment = track.segmentAt(position);
        int[] curveTable = this.curveTable;
        int next;
        int nextStart;
        if ((next = segment + 1) == track.getSegmentCount()) {
            nextStart = track.getLength();
        } else {
            nextStart = track.getSegmentStart(next);
        }

        int remaining;
        // Near the end of a segment, blend toward the next segment's curve value
        if ((remaining = nextStart - position) <= 327680) {
            int delta;
            if (segment == track.getSegmentCount() - 1) {
                delta = curveTable[0] - curveTable[segment];
            } else {
                delta = curveTable[segment + 1] - curveTable[segment];
            }

            int blend = FixedMath.multiply(delta, FixedMath.divide(327680 - remaining, 327680));
            return curveTable[segment] + blend;
        } else {
            return curveTable[segment];
        }
    }

    private int segmentDelta(int origin, int position) {
        int delta;
        if ((delta = position - origin) < 0) {
            delta += this.track.getLength();
        }

        return delta;
    }
}
