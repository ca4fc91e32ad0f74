package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas {

    private static final int[] tempInts = new int[4];
    private static Matrix4 matrix = new Matrix4();
    private static int tileSize = 36;
    private static int offsetX;
    private static int offsetY;
    private static int frameCount;
    private static int lapCount;
    private static int baseHeight;
    private static int anchorY = 65;
    private static int anchorX;
    private static int maxSpeed = 50;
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
    private static short[] glyphRowsC;
    private static short[] cosTable;
    private static final int clampLimit = FixedMath.div(65536, FixedMath.mul(131, 4194304));
    private static final int scaleLimit = FixedMath.div(4194304, 655360);
    private static int fadeSpeed;
    private static int fadeDelay;
    private static final short[] armFrameIds = {195, 194, 193, 192, 190, 196, 197, 198, 199};
    private static final short[] altKeyCodes = {-1, 164, 163, 162, 161, 165, 166, 167, -1};
    private static final short[] frameIdsC2 = {175, 174, 173, 172, 180, 176, 177, 178, 179};
    private static final short[] bodyFrameIds = {155, 154, 153, 152, 160, 156, 157, 158, 159};
    private static final short[] frameIdsE2 = {184, 183, 182, 181, 189, 185, 186, 187, 188};
    private static final short[] cornerFrameIds = {67, 66, 65, 64, 63, 62, 61, 60};
    private static final int[][] colorTable = {
        { 8998455,  8537657,  8077637,  7683149,  7157841,  6764373 },
        { 9281975,  8690355,  8296370,  7574196,  7048626,  6391471 },
        {12508411, 11588083, 10733549,  9945065,  8893410,  7710426 },
        { 3245269,  3047631,  2849995,  2652357,  2520256,  2256568 }
    };
    private int queueLimit;
    private Image carImage;
    private Image bannerImage;
    private Image bgImage;
    private int[] randomOffsets;
    private int[] gateX;
    private int[] columnOffsets;
    private int[] gateWidth;
    private int[] gateHeight;
    private int cameraX2;
    private int baseY2;
    private int[] heightMap;
    private int drift;
    private int[] rowBuffer;
    private short[] cellValues;
    private int[] cellFlags2;
    private int activeCount;
    private int[] curveTable;
    private int lastRowKey = -1;
    private int currentSegment = -1;
    private Image iconImage;
    private int bgScrollX = 0;
    private Image cursorImage;
    private int midScrollX = 0;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int dragDeltaX = 0;
    private int dragDeltaY = 0;
    private int[] columnProfile = null;
    private Cell activeSprite;
    private short[] bodyPartIds;
    private short[] overlayPartIds;
    private int activePart;
    private int buildCost;
    private int waveIndex;
    private int waveOffset;
    private int waveHeight;
    private int distanceTravelled;
    private int distance;
    private int horizonAngle;
    private int tickCount = 0;
    private int subTicks = 0;
    private boolean dirty = false;
    private int crashTimer = 0;
    private int crashLimit = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenCenterX;
    private int state;
    private int pendingState;
    private boolean gameOver = false;
    private boolean finished = false;
    public int currentLevel;
    private int ammo2;
    private boolean soundEnabled;
    private int selectedIndex;
    private short[] bufferA;
    private short[] bufferB;
    private int gameMode;
    private byte alignment;
    private byte flags2;
    private int cameraX;
    private int xMin;
    private int cameraZ;
    private int xMax;
    private int baseIndex;
    private int savedIndex;
    private int[] fadeValues = new int[4];
    private int[] fadeTargets = new int[4];
    private int[] cameraPosition = {0, 0, 0};
    private Sprite player;
    private Sprite[] enemySprites;
    private int[][] collisionMatrix;
    private Sprite[] cars;
    private Sprite[] extraCars;
    private Sprite leadSprite;
    private Sprite chaseSprite;
    private Sprite frontItem;
    private Sprite backItem;
    private int pressure;
    private boolean spawnLocked;
    private int enemyCount;
    private byte capacity;
    private int spawnRate;
    private int alertTimer;
    private int alertId;
    private Path grid;
    private Bounds[] cells;
    private int[] cellStartX;
    private int[] cellStartY;
    private short[] cellHeights;
    private byte[] cellTypes;
    private boolean[] cellFlags;
    private int bossShots;
    private int shotInterval;
    private int chargeLevel;
    private int chargeDelay;
    private int blinkTimer;
    private int blinkStep;
    private int flashTimer;
    private int flashStep;
    private int shakeTimer;
    private int shakeAmount;
    private int[] hitCounts;
    private int[] missCounts;
    private int hitTotal;
    private Sprite targetSprite;
    private int focusTimer;
    private int focusStep;
    private int focusState;
    private int inputMask;
    private int[] drawOffset = new int[2];
    private short[] sampleBuffer;
    private Task[] menuItems;
    private int particleCount;
    private static int[][] colorLookup = new int[4][4];
    private int activeCount2;
    private short rank;
    private int overheat;
    private short lapProgress;
    private Task backgroundImage;
    private int hudAlpha;
    private static int backgroundColor;
    private Sprite[] activeSprites = new Sprite[4];
    private long renderFlags;
    private int frameBudget;
    private int heartCount;
    private int pageIndex;
    private int lapTarget;
    private byte lastAction = -1;
    private Cell blinker;
    private int bonusTimer;
    private static final int[] steerTableA = {-29491, -9830, 29491, 9830};
    private static final int[] steerTableB = {-9830, -9830, 9830, 9830};
    private static final int[] steerTableC = {-22937, -16384, 22937, 16384};
    private int boostTimer;
    private boolean bonusActive;
    private static final int[] offsetCurve = {0, 65536, 78643, 91750};
    private int ringRadius;
    private int ringAngle;
    private int difficulty;
    private int controlFlags;
    private int boardWidth;
    private int boardHeight;
    private int cursorRow;
    private int cursorCol;
    private boolean gameOver2;
    private int cornerCount;
    private int crashTimer2;
    private int ammo;
    private int reloadTimer;
    private int comboTimer;
    private int lastCombo;
    private int[] cornerScratch = new int[4];
    private int[] cornerScratch2 = new int[4];
    private int maxTicks = 4000;
    private static int panelX;
    private static int panelY;
    private static int panelOffset;
    private int deltaTicks;
    private Cell labelScore;
    private int menuIndex;
    private int mask;
    private Task caption;
    private int bonusLeft;
    private int fadeTarget;
    private int shakeOffsetX;
    private int amount;
    private int amountY;
    private int tileCol;
    private int amountSign;
    private boolean paused;
    private int focusIndex = -1;
    private int chargeTimer;
    private int bonusTotal;
    private int queueSize;
    private int queueCapacity;
    private boolean leftPressed;
    private boolean musicMuted;
    private boolean flipped;
    private int gridX;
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
    private Cell carSprite;
    private static final int bonusCoefficient = Constants.resourceIds[1];
    private boolean autoScroll;
    private int crashCooldown;
    private Sprite cursorSprite;
    private int cursorFrame;
    private int hitBoxLeft;
    private int hitBoxTop;
    private int hitBoxRight;
    private int cursorY;
    private int[][] menuEntries;
    private Cell buttonNode;
    private Cell buttonUp;
    private Cell buttonDown;
    private Cell armSprite;
    private Cell buttonBack;
    private Cell buttonStart;
    private Cell buttonOk;
    private Cell labelSpeed;
    private Cell extraSprite;
    private short horizonRow;
    private short curveFlag;

    private void loadGlyphTables() {
        try {
            InputStream in = game.getLoader().openStream(232);
            DataInputStream tables = new DataInputStream(in);
            byte count = tables.readByte();
            for (int i = 0; i < count; i++) {
                short[] table = new short[64];
                for (int c = 0; c < 64; c++) {
                    table[c] = tables.readShort();
                }
                switch (i) {
                    case 0:
                        angleTable = table;
                        break;
                    case 1:
                        angleTable2 = table;
                        break;
                    case 2:
                        glyphRowsC = table;
                        break;
                    case 3:
                        cosTable = table;
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException ioexception) {
        }
    }

    public final boolean isLevelComplete() {
        if(state == 6)
            return true;
        else
            return false;
    }

    public final int getStage() {
        return gameMode;
    }

    public final byte getBorderStyle() {
        return flags2;
    }

    public final int getChargeLevel() {
        return chargeLevel;
    }

    public final void setTargetSprite(Sprite sprite) {
        targetSprite = sprite;
        focusState = 1;
        focusTimer = 2000;
        focusStep = 0;
        buttonOk.visible = true;
    }

    public final void clearTarget() {
        if (gameMode == 7 && ammo2 == 6 && focusState == 2 && focusStep > 0) {
            commitScore();
        }
        targetSprite = null;
        focusState = 0;
        focusTimer = 0;
        focusStep = 0;
        buttonOk.visible = false;
        buttonBack.visible = false;
    }

    public final boolean isFocused() {
        if(focusState != 0)
            return true;
        else
            return false;
    }

    public final boolean isFocusLocked() {
        if(focusState == 2)
            return true;
        else
            return false;
    }

    public final boolean isActive() {
        return active;
    }

    private boolean hasExclusiveInput(int flag) {
        int other = flag == 1 ? 2 : 1;
        if((inputMask & flag) != 0 && (inputMask & other) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void addActiveSprite(Sprite sprite) {
        if(activeCount2 >= 4) {
            return;
        }
        for(int slot = 0; slot < 4; slot++) {
            if(activeSprites[slot] == null) {
                activeSprites[slot] = sprite;
                break;
            }
        }

        activeCount2++;
    }

    public final void removeActiveSprite(Sprite sprite) {
        for(int slot = 0; slot < 4; slot++) {
            if(activeSprites[slot] == sprite) {
                activeSprites[slot] = null;
                break;
            }
        }

        activeCount2--;
    }

    public final Sprite[] getActiveSprites() {
        return activeSprites;
    }

    public GameScreen(GameEngine engine) {
        super(engine);
        pendingState = -1;
        gameMode = engine.getGameMode();
        capacity = engine.getCapacity();
        flags2 = engine.getBorderStyle(engine.getCurrentTrack());
        grid = new Path();
        GameEngine.setReady(false);
        if(enemySprites == null) {
            Sprite sprites[] = new Sprite[20];
            for(int i = 0; i < 20; i++) {
                sprites[i] = new Sprite(this);
                sprites[i].setIndex(i);
            }

            enemySprites = sprites;
            cars = new Sprite[20];
        }
        screenWidth = ((Displayable)game).getWidth();
        screenHeight = ((Displayable)game).getHeight() - 16;
        screenCenterX = 0 + (screenWidth >> 1);
        baseHeight  = screenHeight;
        layoutScreen();
        backgroundColor = (ClipUtil.getFrameWidth(307,   0) << 1);
        GameEngine.setClearColor(0x60606);
    }

    public final void onUpdate(int ticks) {
        setLevel(0);
        setState(0);
    }

    private final int getDifficultyLevel() {
        switch(game.getDifficultySetting()) {
        case 1:
            return 2;

        case 2:
            return 3;

        case 3:
            return 4;

        default:
            return 1;
        }
    }

    private void updateRenderFlags() {
        renderFlags = 0x40L;
        byte sound;
        if((sound = game.getVariant()) == 1)
            renderFlags |= 0x100L;
        else
        if(sound == 0)
            renderFlags |= 0x80L;
        else
        if(sound == 2)
            renderFlags |= 0x200L;
        else
        if(sound == 3)
            renderFlags |= 0x400L;
        int menuIndex1 = game.getMenuIndex();
        renderFlags |= game.getMenuFlags(menuIndex1);
        if(cornerCount > 0)
            renderFlags |= game.getResourceFlag(8);
        game.prepareResources();
        int ids[] = game.getCarIds(), aIds1[] = GameEngine.getSharedIds();
        for(int i = 0; i < ids.length; i++)
            renderFlags |= game.getResourceFlag(ids[i]);

        for(int i = 0; i < aIds1.length; i++)
            renderFlags |= game.getResourceFlag(aIds1[i]);

        if(gameMode == 4) {
            renderFlags |= 0x8000L;
            return;
        }
        if(gameMode == 6) {
            switch(sound) {
            case 0:
                renderFlags |= 2048L;
                return;

            case 1:
                renderFlags |= 4096L;
                return;

            case 2:
                renderFlags |= 8192L;
                return;

            case 3:
                renderFlags |= 16384L;
                break;
            }
        } else
        if(gameMode == 7)
            renderFlags |= game.getResourceFlag(bonusCoefficient);
    }

    private boolean updateLoading(int dt) {
        ResourceLoader resloader = game.getLoader();
        if(frameBudget <= 0) {
            int loaded = 0;
            while(loaded < 1 && heartCount < game.resourceCount) {
                int index = heartCount << 1;
                int id = (int)GameEngine.resourceTable[index];
                long flags = GameEngine.resourceTable[index + 1];
                // a resource that is not ready yet is tried again instead of being skipped
                boolean pending = false;
                if((flags & renderFlags) != 0L) {
                    if(id == 192) {
                        carImage = ResourceLoader.loadImage(id);
                        if(carImage != null) {
                            loaded++;
                        } else {
                            pending = true;
                        }
                    } else {
                        if((flags & 4L) != 0L) {
                            iconImage = ResourceLoader.loadImage(id);
                            if(iconImage != null) {
                                loaded++;
                            } else {
                                pending = true;
                            }
                        } else
                        if((flags & 8L) != 0L) {
                            cursorImage = ResourceLoader.loadImage(id);
                            if(cursorImage != null) {
                                loaded++;
                            } else {
                                pending = true;
                            }
                        } else {
                            if((flags & 16L) != 0L) {
                                bannerImage = ResourceLoader.loadImage(id);
                                if(bannerImage != null) {
                                    loaded++;
                                } else {
                                    pending = true;
                                }
                            } else
                            if((flags & 32L) != 0L) {
                                bgImage = ResourceLoader.loadImage(id);
                                if(bgImage != null) {
                                    loaded++;
                                } else {
                                    pending = true;
                                }
                            } else {
                                if(ClipUtil.load(resloader, id)) {
                                    ++loaded;
                                } else {
                                    pending = true;
                                }
                            }
                        }
                    }
                }
                if(!pending)
                    heartCount++;
                super.progress = 15 + (65 * heartCount) / game.resourceCount;
            }

            frameBudget = 64;
        } else {
            frameBudget -= dt;
        }
        if(super.progress == 80)
            return true;
        else
            return false;
    }

    private void fillRandomOffsets() {
        GameEngine engine = game;
        int values[] = new int[64];
        for(int i = 63; i >= 0; i--)
            values[i] = engine.randomInt(0, 100);

        randomOffsets = values;
    }

    // tangent table from 15 degrees up to atan(13), stored in reverse order
    private void buildCurveTable() {
        int start = 17157;
        int range = 851968;
        int span = FixedMath.atan2(range, 65536) - start;
        int table[] = new int[64];
        for(int i = 0; i < 64; i++) {
            int offset = start + (i * span) / 64;
            table[63 - i] = FixedMath.div(FixedMath.sin(offset), FixedMath.cos(offset));
        }

        columnProfile = table;
    }

    private void resetState() {
        paused = false;
        focusIndex = -1;
        GameEngine.fill(cameraPosition, 0);
        boostTimer = 0;
        menuIndex = 0;
        chargeLevel = 0;
        chargeDelay = 0;
        savedIndex = baseIndex;
        inputMask = 0;
        setItemIndex(0);
        player.setActive(false);
        extraSprite.visible = false;
        buttonUp.visible = false;
        buttonDown.visible = false;
        buttonOk.visible = false;
        armSprite.visible = false;
        buttonBack.visible = false;
    }

    public final void onEnter() {
        game.getSoundManager().pause();
        if(currentLevel == 0) {
            if(state == 6 || state == 3 || state == 5 || state == 8 || state == 9) {
                game.getSoundManager().unloadAll();
                setLevel(1);
            }
        }
    }

    public final void onExit() {
        setFlag(-1);
        setFlag(0x260000);
        setBonusTime(0);
        if(state == 0 && pageIndex != 12)
            setState(0);
    }

    public final void onReset() {
        GameEngine.releaseCache(-4L);
        SoundManager soundManager;
        (soundManager = game.getSoundManager()).unload(getDifficultyLevel());
        soundManager.unload(8);

        GameEngine.releaseTask(caption);
        GameEngine.releaseTask(backgroundImage);
        game.setRunning(false);
    }
}
