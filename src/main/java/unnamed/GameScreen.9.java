package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Widget {
    private static final int[] markerPos = new int[4];
    private static Matrix4 levelData = new Matrix4();
    private static int tileSize = 36;
    private static int originX;
    private static int originY;
    private static int screenHeight;
    private static int anchorY = 65;
    private static int anchorX;
    private static int maxSpeed = 50;
    private static int markerTop;
    private static int viewTop;
    private static int viewBottom;
    private static int viewDistance = 1310720;
    private static int projectionScale = 212321;
    private static int horizonScale = 154415;
    private boolean bigAirDone;
    private static short[] scaleTable;
    private static short[] widthTable;
    private static short[] colorTable;
    private static final short[] hudFrameIds = {175, 174, 173, 172, 180, 176, 177, 178, 179};
    private Image hudImage;
    private int[] segmentDepths;
    private int[] stripY;
    private int[] stripLeft;
    private int[] stripRight;
    private int[] stripScale;
    private int stripCount;
    private int[] stripColor;
    private int horizonY;
    private int[] stripFlags;
    private int trailCount;
    private int selectedIndex = -1;
    private Image skyImage;
    private Image groundImage;
    private Animator hudAnimator;
    private short[] animationIds;
    private int speedLow;
    private int speedMid;
    private int speedHigh;
    private int speedMax;
    private boolean overlayVisible = false;
    private Animator countdownAnim;
    private Animator lapAnim;
    private Animator wrongWayAnim;
    private Animator boostAnim;
    private Animator sparkAnim;
    private Animator finishAnim;
    private Animator speedoAnim;
    private Animator recordAnim;
    private short tickerOffset;
    private short tickerLength;
    private static int screenWidth;
    private int state;
    private int requestedState;
    private boolean resultsShown = false;
    public int raceTime;
    private int tutorialStep;
    private boolean tutorialDone;
    private int gameMode;
    private byte zoneCount;
    private byte raceFlags;
    private int startPosition;
    private int startSegment;
    private int finishPosition;
    private int finishSegment;
    private int timeLimit;
    private int timeLeft;
    private Car player;
    private Car[] cars;
    private int[][] trail;
    private Car[] drawOrder;
    private Car[] opponents;
    private Car trackedCar;
    private int cameraDistance;
    private boolean cameraLocked;
    private int lastCheckpoint;
    private int bestAirScore;
    private TileBoard track;
    private Bounds[] zones;
    private short[] segmentTypes;
    private boolean[] awardFlags;
    private int timeLimitMs;
    private int overtakes;
    private int collisions;
    private int offroadTime;
    private int accelTime;
    private int accelRate;
    private int brakeRate;
    private int topSpeed;
    private int handling;
    private int[] gearStart;
    private int[] gearRangeInv;
    private int nearMisses;
    private int[] touchPoint = new int[2];
    private short[] resultLabels;
    private TextBuffer[] resultTexts;
    private int totalAirScore;
    private int stuntCount;
    private short messageCount;
    private short bonusCount;
    private TextBuffer statusText;
    private int driftScore;
    private int menuOffset;
    private int menuScroll;
    private int menuSelection;
    private byte resultStep = -1;
    private Animator resultAnim;
    private int resultTimer;
    private static final int[] cornerOffsetsA = {-29491, -9830, 29491, 9830};
    private static final int[] cornerOffsetsB = {-9830, -9830, 9830, 9830};
    private static final int[] angleTable3 = {-22937, -16384, 22937, 16384};
    private boolean raceOver;
    private static final int[] offsetCurve = {0, 65536, 78643, 91750};
    private int eventCount;
    private int eventDelay;
    private int eventStep;
    private int eventState;
    private int eventLane1;
    private int eventLane2;
    private int eventDistance1;
    private int eventDistance2;
    private int comboTimer;
    private int[] hudValues = new int[4];
    private int[] hudTargets = new int[4];
    private int comboCount;
    private TextBuffer comboText;
    private int decayTimer;
    private int popupState;
    private int popupTimer;
    private int popupValue;
    private int popupY;
    private int popupOffset;
    private int popupType;
    private boolean airborne;
    private int airState = -1;
    private int airStart;
    private int airScore;
    private int endReason;
    private int countdownStep;
    private int countdownY;
    private int[][] menuEntries;

    private final void reduceDecayTimer(int amount) {
        decayTimer -= amount;
        if (decayTimer < 0) {
            decayTimer = 0;
        }
    }

    private final void showPopup(int value, int type) {
        this.popupValue = value;
        this.popupType = type;
        popupY = 4915200;
        popupState = 1;
        popupTimer = 300;
    }

    private final void hidePopup() {
        if (popupState != 0) {
            popupState = 3;
            popupTimer = 400;
            popupOffset = 0;
        }
    }

    // Places the marker just above the car's sprite
    private final void getMarkerPosition(int[] out, Car car) {
        out[0] = car.getScreenX();
        int model = car.getModel();
        int height = Sprites.getHeight(codePad.getCarSprite(model), headingFrame(car.getHeading())) + 3;
        out[1] = car.getScreenY() - height;
    }

    private final void drawMarker(Graphics graphics, Car car) {
        int[] pos = markerPos;
        if (car == trackedCar) {
            getEdgeMarkerPosition(pos, car);
        } else {
            getMarkerPosition(pos, car);
        }
        int x = pos[0];
        int y = pos[1];
        Sprites.draw(graphics, 204, 0, x, y);
        if (gameMode != 7) {
            int rank = car.getRank() + 1;
            TextBuffer text = CodePad.obtainBuffer();
            codePad.appendRank(rank, false, text);
            CodePad.drawText(text, 1, x, y - 2, 33);
            CodePad.releaseBuffer(text);
        }
    }

    // Pins the marker to the top edge of the screen unless the car is close to the player
    private void getEdgeMarkerPosition(int[] out, Car car) {
        int y = markerTop - Sprites.getHeight(204, 0);
        int dx = car.getWorldX() - player.getWorldX();
        int offset = FixedMath.mul(scaleTable[63] << 15, dx) + 32768 >> 16;
        int x;
        if ((x = (screenWidth >> 1) + offset) < 0) {
            x = 0;
        } else if (x >= screenWidth) {
            x = screenWidth - 1;
        }
        if (player.getDistance() - car.getDistance() < 52428) {
            getMarkerPosition(out, car);
            return;
        }
        out[0] = x;
        out[1] = y;
    }

    // Returns the index of the zone containing the point, or -1
    private byte findZone(int x, int y, int reserved) {
        for (byte i = 0; i < zoneCount; i++) {
            Bounds zone = zones[i];
            if (x >= zone.left && x <= zone.right && y >= zone.top && y <= zone.bottom) {
                return i;
            }
        }
        return -1;
    }

    private void resetAir() {
        airborne = false;
        player.setLanded(true);
        airState = 0;
    }

    private void endAir() {
        resetAir();
        int points;
        if ((points = airScore >> 12) > 200) {
            showPopup(points, 2);
            if (points > bestAirScore) {
                bestAirScore = points;
            }
            totalAirScore += points;
            if (points > 100) {
                player.setShaking(true);
                player.setShakeAmount(FixedMath.mul(points << 16, 111));
                bigAirDone = true;
            }
            if (gameMode == 7 && tutorialStep == 5) {
                onTutorialJump();
                return;
            }
        } else {
            hidePopup();
        }
    }

    public final Car getPlayerSprite() {
        return player;
    }

    public final TileBoard getTileMap() {
        return track;
    }

    public final void showMessage() {
        messageCount++;
        TextBuffer text;
        CodePad.setText(text = CodePad.obtainBuffer(), 140);
        CodePad.appendText(text, " ");
        CodePad.appendText(text, 141);
        showNotice(text);
        CodePad.releaseBuffer(text);
    }

    private void setState(int newState) {
        state = newState;
        switch (newState) {
            case 0:
                {
                    CodePad.setSoftKeys(0, 0);
                    menuSelection = -1;
                    frameTime = 0;
                    menuScroll = 0;
                    menuOffset = 0;
                    stripColor = null;
                    stripY = null;
                    stripLeft = null;
                    stripScale = null;
                    stripRight = null;
                    if (comboText != null) {
                        CodePad.releaseBuffer(comboText);
                        comboText = null;
                    }
                    if (statusText != null) {
                        CodePad.releaseBuffer(statusText);
                        statusText = null;
                    }
                    if (resultTexts != null) {
                        for (int i = 0; i < resultTexts.length; i++) {
                            if (resultTexts[i] != null) {
                                CodePad.releaseBuffer(resultTexts[i]);
                            }
                            resultTexts[i] = null;
                        }
                    }
                    codePad.resetInput(true);
                    CodePad pad = codePad;
                    switch (codePad.getRaceType()) {
                        case 0:
                            resultLabels = CodePad.raceLabels;
                            break;
                        case 1:
                            resultLabels = CodePad.timeTrialLabels;
                            break;
                        case 2:
                            resultLabels = CodePad.knockoutLabels;
                            break;
                        case 3:
                            resultLabels = CodePad.duelLabels;
                            break;
                        case 4:
                            resultLabels = CodePad.cupLabels;
                            break;
                        case 5:
                            resultLabels = CodePad.tutorialLabels;
                            break;
                        case 6:
                            resultLabels = CodePad.stuntLabels;
                            break;
                        default:
                            break;
                    }
                    if (resultLabels != null) {
                        TextBuffer[] texts = new TextBuffer[resultLabels.length];
                        int record;
                        int recordTime = CodePad.getRecordTime(record = pad.getRecordIndex());
                        int recordValue = CodePad.getRecordValue(record);
                        int recordScore = CodePad.getRecordScore(record);
                        for (int i = 0; i < texts.length; i++) {
                            texts[i] = CodePad.obtainBuffer();
                            switch (resultLabels[i]) {
                                case 72:
                                    if (recordTime > 0) {
                                        pad.appendTime(recordTime, 1, texts[i]);
                                        break;
                                    }
                                    CodePad.setText(texts[i], 78);
                                    break;
                                case 73:
                                case 77:
                                    if (recordValue > 0) {
                                        pad.appendTime(recordValue, 1, texts[i]);
                                        break;
                                    }
                                    CodePad.setText(texts[i], 78);
                                    break;
                                case 74:
                                    if (recordScore > 0) {
                                        CodePad.setText(texts[i], "");
                                        pad.appendNumber(texts[i], recordScore);
                                        break;
                                    }
                                    CodePad.setText(texts[i], 78);
                                    break;
                                case 75:
                                    if (recordValue > 0) {
                                        pad.appendRank(recordValue, false, texts[i]);
                                        break;
                                    }
                                    CodePad.setText(texts[i], 78);
                                    break;
                                case 76:
                                    if (recordValue > 0) {
                                        pad.appendValue(recordValue, texts[i]);
                                        break;
                                    }
                                    CodePad.setText(texts[i], 78);
                                    break;
                                default:
                                    break;
                            }
                        }
                        resultTexts = texts;
                    }
                    if (gameMode == 7) {
                        pad.setupMenu(true, 145, 0, 1);
                    } else {
                        pad.setupMenu(true, 145, 3 + resultLabels.length, 1);
                    }
                    CodePad.resetKeys();
                    return;
                }
            case 1:
                {
                    CodePad.setSoftKeys(0, 0);
                    CodePad pad = codePad;
                    Car[] allCars = cars;
                    for (int i = 0; i < 20; i++) {
                        if (allCars[i].isActive()) {
                            allCars[i].deactivate();
                        }
                    }
                    int mode = gameMode;
                    eventCount = pad.getEventCount();
                    eventDelay = pad.getEventDelay();
                    eventState = pad.getEventState();
                    switch (mode) {
                        case 4:
                            eventState = 3;
                            break;
                        default:
                            break;
                    }
                    int[] models;
                    int count = (models = pad.getOpponentModels()).length;
                    int position = startPosition - 65536;
                    int lane = -26214;
                    if (count != 1) {
                        if (count > 1) {
                            position -= 78643;
                        }
                        lane = 26214;
                    }
                    player = spawnCar(0, -1, position, lane);
                    if ((raceFlags & 2) != 0) {
                        player.setReversed();
                    }
                    if (count > 0) {
                        int[] gridSlots = new int[count];
                        int[] slotModels = new int[count];
                        if (count > 1) {
                            for (int i = 0; i < count; i++) {
                                gridSlots[i] = -1;
                            }
                            int slot = pad.getGridStart();
                            int gridEnd = pad.getGridEnd();
                            int spacing = FixedMath.div(gridEnd - slot, count - 1 << 16);
                            // Shuffle the opponents over evenly spaced slots
                            for (int i = 0; i < count; i++) {
                                int index = pad.random(0, count - 1);
                                while (gridSlots[index] != -1) {
                                    if (++index == count) {
                                        index = 0;
                                    }
                                }
                                gridSlots[index] = slot;
                                slotModels[index] = models[i];
                                slot += spacing;
                            }
                        } else {
                            gridSlots[0] = pad.getGridEnd();
                            slotModels[0] = models[0];
                        }
                        Car car = null;
                        for (int i = 0; i < count; i++) {
                            switch (i) {
                                case 0:
                                    car = spawnCar(3, slotModels[i], position, count > 1 ? -26214 : 26214);
                                    break;
                                case 1:
                                    position += 78643;
                                    car = spawnCar(3, slotModels[i], position, 26214);
                                    break;
                                case 2:
                                    car = spawnCar(3, slotModels[i], position, -26214);
                                    break;
                                default:
                                    break;
                            }
                            if (car != null) {
                                car.setStartOffset(gridSlots[i]);
                            }
                            if ((raceFlags & 2) != 0) {
                                car.setReversed();
                            }
                        }
                        if (opponents == null) {
                            opponents = new Car[count + 1];
                        }
                    }
                    TileBoard board = track;
                    startSegment = board.segmentStart(board.segmentAt(startPosition));
                    finishSegment = board.segmentStart(board.segmentAt(finishPosition));
                    if (eventCount > 0) {
                        eventStep = FixedMath.div(65536, eventCount);
                        eventLane1 = randomLane();
                        eventDistance1 = randomBetween(786432, 5324800);
                        eventLane2 = randomLane();
                        eventDistance2 = randomBetween(786432, 5324800);
                    } else {
                        eventState = 3;
                    }
                    messageCount = 0;
                    int[][] trailData;
                    if ((trailData = trail) == null) {
                        trailData = new int[100][10];
                        trail = trailData;
                    }
                    for (int i = 0; i < 100; i++) {
                        trailData[i][0] = -1;
                        trailData[i][9] = -1;
                    }
                    trailCount = 0;
                    if (gameMode == 3) {
                        timeLimitMs = codePad.getTimeLimit() * 1000;
                    }
                    resetLapData();
                    raceTime = 0;
                    tutorialStep = 0;
                    countdownStep = -1;
                    countdownY = -2293760;
                    endReason = 0;
                    resultStep = -1;
                    cameraDistance = 6553600;
                    cameraLocked = false;
                    lastCheckpoint = -1;
                    bestAirScore = 0;
                    CodePad.fill(awardFlags, false);
                    overtakes = 0;
                    collisions = 0;
                    offroadTime = 0;
                    timeLeft = 0;
                    nearMisses = 0;
                    totalAirScore = 0;
                    driftScore = 0;
                    bonusCount = 0;
                    codePad.appendValue(0, statusText);
                    stuntCount = 0;
                    countdownAnim.visible = false;
                    speedoAnim.play(animationIds[4], true, true);
                    recordAnim.visible = false;
                    lapAnim.visible = false;
                    wrongWayAnim.visible = false;
                    finishAnim.visible = false;
                    resetHud();
                    resetAir();
                    CodePad settings = codePad;
                    Car playerCar = player;
                    accelTime = settings.getAccelTime();
                    accelRate = FixedMath.div(65536, accelTime);
                    brakeRate = settings.getBraking();
                    topSpeed = settings.getTopSpeed();
                    handling = settings.getHandling();
                    brakeRate = FixedMath.mul(brakeRate, 45875);
                    int step = topSpeed >> 5;
                    speedLow = step;
                    speedMid = speedLow + (step << 1);
                    speedHigh = speedMid + (step << 2);
                    speedMax = speedHigh + (step << 2);
                    int[] starts = new int[settings.getGearCount()];
                    starts[0] = 0;
                    starts[1] = 0;
                    for (int i = 2; i < starts.length; i++) {
                        starts[i] = playerCar.getGearLimit(i - 2);
                    }
                    gearStart = starts;
                    int[] ranges = new int[settings.getGearCount()];
                    for (int i = 0; i < ranges.length; i++) {
                        ranges[i] = FixedMath.div(65536, playerCar.getGearLimit(i) - gearStart[i]);
                    }
                    gearRangeInv = ranges;
                    placeCamera(0);
                    int opponentIndex = 0;
                    for (int i = 0; i < cars.length; i++) {
                        Car car = cars[cars.length - i - 1];
                        drawOrder[i] = car;
                        if (opponents != null && car.isOpponent()) {
                            opponents[opponentIndex] = car;
                            opponentIndex++;
                        }
                    }
                    sortDrawOrder();
                    if (opponents != null) {
                        sortOpponents();
                    }
                    timeLeft = timeLimit;
                    raceOver = false;
                    comboTimer = 0;
                    decayTimer = 0;
                    resetCombo();
                    comboCount = 0;
                    setHudFlags(-1);
                    setCameraMode(0);
                    refreshView();
                    player.prepare();
                    buildRoad();
                    horizonY = computeHorizon();
                    buildScanlines();
                    CodePad.resetKeys();
                    setState(3);
                    codePad.playMusic(getMusicTrack());
                    return;
                }
            case 2:
                CodePad.setSoftKeys(0, 8);
                return;
            case 3:
                CodePad.setSoftKeys(1, 0);
                setHudFlags(262144);
                setHudFlags(131089);
                return;
            case 4:
                {
                    short[][][] layouts;
                    if ((layouts = codePad.getIntroLayouts()) != null && layouts[0] != null) {
                        showMenu(layouts[0]);
                    }
                    return;
                }
            case 5:
                CodePad.setSoftKeys(1, 0);
                resultStep = 0;
                resultTimer = 0;
                resultAnim.play(203, true, false);
                return;
            case 6:
                CodePad.setSoftKeys(1, 0);
                setHudFlags(131072);
                if (gameMode == 7 && tutorialStep == 0) {
                    setTutorialStep(1);
                    return;
                }
                break;
            case 7:
                CodePad.setSoftKeys(0, 8);
                return;
            case 8:
                CodePad.setSoftKeys(0, 0);
                openMenu(true);
                refreshView();
                return;
            case 9:
            case 10:
                openMenu(false);
                refreshView();
                return;
            case 11:
                {
                    int layout = 0;
                    short[][] menu;
                    if ((menu = getMenuLayout(1)) == null) {
                        switch (endReason) {
                            case 1:
                                layout = 2;
                                break;
                            case 2:
                                layout = 3;
                                break;
                            default:
                                break;
                        }
                        menu = getMenuLayout(layout);
                    }
                    if (menu != null) {
                        showMenu(menu);
                        return;
                    }
                    if (endReason == 2) {
                        setState(14);
                        return;
                    }
                    requestState(15);
                    return;
                }
            case 12:
                CodePad.requestRepaint();
                return;
            case 13:
                {
                    int itemCount = 2 + menuEntries.length;
                    codePad.setupMenu(true, 145, itemCount, 1);
                    CodePad.setSoftKeys(0, 2);
                    codePad.playMusic(5);
                    return;
                }
            case 14:
                {
                    codePad.setMessage(85, 1, 145);
                    codePad.setupMenu(true, 145, CodePad.getMenuItemCount(), 1);
                    CodePad.setSoftKeys(256, 128);
                    break;
                }
            default:
                break;
        }
    }

    private void requestState(int newState) {
        requestedState = newState;
        CodePad.requestRepaint();
    }
}
