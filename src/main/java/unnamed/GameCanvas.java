/*
 * Runs the game shell as a single canvas. It loads the track, track-piece, car-model, road-object,
 * upgrade and career-event tables, restores settings and progress from two record stores, builds
 * six bitmap fonts and loads the base images. keyPressed and keyReleased queue one-bit key flags.
 * updateFrame folds that queue into a held-key mask, performs any screen switch requested through
 * requestScreen, advances the fade and hands keys and a capped time step to the current widget.
 * paint draws the widget, the closing-bar fade and the tween corners. Static helpers serve the
 * screens: pooled text buffers, number and time formatting, wrapped text pages, short[] menu
 * states and framed windows.
 */
package unnamed;

import com.ea.nfsmw2.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Only one instance exists: it is built by create() and reached through getInstance(), and screens
 * share much of its state through static fields. The implemented interfaces supply the lookup
 * tables this class indexes, such as upgradeTextIds, carTextIds, trackFileAssetIds,
 * objectCarModels and the stage, dialogue and opponent tables.
 */
public final class GameCanvas extends Canvas implements SymbolTable, Adjustments, SoundResources, PermutationTable, GameAssets, Pausable, Renderable, FrameTables, FrameIds {
   private MonkeyApp app;
   /**
    * Set by startTimer and cleared by shutdown and stopGame. paint draws the current widget only
    * while this is true, but the fade bars and corners are still drawn when it is false.
    */
   private boolean running;
   /**
    * The screen that receives handleKeys, update and paint calls. updateFrame replaces it only
    * while a pendingScreen request is being handled, and disposes of the previous screen first.
    */
   private Widget currentWidget;
   private boolean paused;
   public String buyUri;
   public String moreGamesUri;
   private ResourceLoader resourceLoader = null;
   private SoundManager soundManager;
   private Random random;
   /**
    * Shared output array for AnimationManager.findAnchor. drawPercentBar reads elements 0 and 1 as
    * an x and y offset straight after each lookup, so the contents are only valid until the next
    * call.
    */
   private static int[] scratchInts = new int[16];
   /**
    * Set by requestGarbageCollection(false). The collection then runs at the end of the next
    * updateFrame, after the widget has updated, instead of inside the caller.
    */
   private boolean garbageCollectionPending;
   private static GameCanvas instance = null;
   private static Timer timer = null;
   private static boolean redrawPending = false;
   /**
    * Bitmask of keys currently counted as held, using the one-bit values from keyToFlag. Presses
    * set bits in updateFrame. Releases clear them there, or at the end of the same frame when a
    * key was pressed and released before the frame ran.
    */
   private static int keyFlags;
   /**
    * OR of the command values of soft keys pressed since the last soft-key release. The 524288 key
    * always adds 4, while the other two add whatever setSoftKeys last stored for that side.
    */
   private static int softKeyState;
   /**
    * Queue of up to eight key events between frames: a positive entry is a pressed flag and a
    * negative entry is a released flag. Writers and updateFrame synchronize on this array, and
    * events that arrive while it is full are dropped.
    */
   private static int[] keyEvents;
   private static int keyEventCount;
   /**
    * Command value that the right soft key adds to softKeyState. drawSoftKeyBar also maps it
    * through softKeyIcon to choose the right-hand icon.
    */
   private static int rightSoftKey;
   private static int leftSoftKey;
   private static Object[] fonts;
   /**
    * Scratch buffer used by readResource. It exists only while the constructor loads the header
    * and font files, and is set to null right after the string banks are loaded.
    */
   private static byte[] readBuffer;
   /**
    * Holder that getText fills, so every getText call overwrites the text of the previous one.
    * Callers that keep a text call copy() on it, as prepareWrappedText and wrapTextInSlot do.
    */
   private static final TextBuffer sharedText = new TextBuffer();
   /**
    * Fifteen reusable buffers of capacity 50, handed out by acquireText and returned by
    * releaseText. textPoolUsed marks which are out, and textPoolHead holds the next free index or
    * -1 when every buffer is in use.
    */
   private static final TextBuffer[] textPool = new TextBuffer[15];
   private static final boolean[] textPoolUsed = new boolean[15];
   private static int textPoolHead;
   /**
    * Twelve-character buffer used only by formatIntInto. It is overwritten on each call, so its
    * content must be appended before the next call.
    */
   private static TextBuffer numberBuffer;
   /**
    * Line table for the single shared wrapped text: element 0 holds the line count and the
    * following elements are filled by TextRenderer.wrapText. prepareWrappedText rewrites it, and
    * the list and text-page views read it.
    */
   private static short[] wrappedLines;
   private static TextBuffer wrappedText;
   /**
    * Four independent wrapped-text slots, each a ten-element line table with the count in element
    * 0. They let up to four texts stay wrapped alongside the shared wrappedText.
    */
   private static short[][] textSlotLines;
   private static TextBuffer[] textSlotTexts;
   /**
    * Parallel arrays for two scrolling-label entries: text id, measured width, elapsed time and
    * current scroll offset. drawWindow uses entry 1 for over-wide titles, and updateDisplayTimes
    * advances the offsets.
    */
   private static int[] displayIds = new int[2];
   private static int[] displayWidths = new int[2];
   private static long[] displayTimes = new long[2];
   private static int[] displayOffsets = new int[2];
   private static TextBuffer[] displayTexts = new TextBuffer[2];
   /**
    * Reused holder for the size and level of the fade bars that paint draws, so painting a fade
    * allocates nothing.
    */
   private static FadeOverlay fadeOverlay = new FadeOverlay();
   private static boolean fadeRunning;
   /**
    * Fade position between 0 and 16777215. 16777215 means fully open, and paint then draws no
    * bars. paint sizes the bars from the low eight bits only.
    */
   private static int fadeLevel;
   /**
    * Direction of the running fade: -1 moves toward 0 and 1 moves toward 16777215. Both
    * updateFrame and paint use it to decide when the fade has reached its end.
    */
   private static int fadeDirection;
   private static int fadeSpeed;
   /**
    * Set by paint once the fade reaches its end in the current direction. It is cleared whenever a
    * new fade starts, so isFadeDone reports completion only after that end has been painted.
    */
   private static boolean fadeDone;
   /**
    * Screen id to switch to at the next updateFrame, or -1 when none is pending. Only ids 0 and 1
    * create a widget.
    */
   private static int pendingScreen;
   private static int pendingParam;
   /**
    * One flag per entry of keyCombos, set when that key sequence is completed on the right kind of
    * screen. Other code reads it with isCheatActive and resets it with clearCheat.
    */
   private boolean[] cheatFlags;
   // Element 0 of each sequence holds how far the player has typed into the key codes that follow.
   private static final int[][] keyCombos = new int[][]{{0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35}, {0, 42, 42, 54, 54, 54, 51, 57, 35, 35}, {0, 42, 42, 57, 52, 54}, {0, 42, 42, 53, 54, 55, 51}};
   /**
    * Number of id/mask pairs in imageGroups before the -1 terminator, counted once in the
    * constructor.
    */
   public final short imageCount;
   // Pairs of resource id and load-group mask, terminated by -1.
   public static final long[] imageGroups = {103L, 2L, 110L, 2L, 104L, 2L, 204L, 2L, 203L, 2L, 196L, 1L, 180L, 2L, 194L, 1L,
           195L, 1L, 105L, 2L, 201L, 2L, 202L, 2L, 102L, 1L, 192L, 64L, 182L, 132L, 189L, 260L, 187L, 516L, 188L,
           1028L, 183L, 136L, 186L, 264L, 184L, 520L, 185L, 1032L, 55L, 17179869184L, 56L, 17179869184L, 57L,
           17179869184L, 58L, 17179869184L, 59L, 17179869184L, 60L, 17179869184L, 61L, 17179869184L, 62L, 17179869184L,
           25L, 4294967296L, 26L, 4294967296L, 27L, 4294967296L, 28L, 4294967296L, 29L, 4294967296L, 30L, 4294967296L,
           31L, 4294967296L, 32L, 4294967296L, 8L, 12582912L, 9L, 8388608L, 63L, 50331648L, 64L, 33554432L, 44L,
           805306368L, 45L, 536870912L, 49L, 3221225472L, 50L, 2147483648L, 68L, 196608L, 69L, 131072L, 3L, 3145728L,
           4L, 2097152L, 34L, 201326592L, 35L, 134217728L, 39L, 786432L, 40L, 524288L, 21L, 34359738368L, 22L,
           34359738368L, 17L, 137438953472L, 18L, 137438953472L, 13L, 549755813888L, 14L, 549755813888L, 54L,
           8589934592L, 23L, 68719476736L, 24L, 68719476736L, 19L, 274877906944L, 20L, 274877906944L, 15L,
           1099511627776L, 16L, 1099511627776L, 129L, 32768L, 130L, 32768L, 131L, 32768L, 132L, 32768L, 133L, 32768L,
           134L, 32768L, 135L, 32768L, 136L, 32768L, 113L, 32768L, 114L, 32768L, 115L, 32768L, 116L, 32768L, 117L,
           32768L, 118L, 32768L, 119L, 32768L, 120L, 32768L, 121L, 32768L, 122L, 32768L, 123L, 32768L, 124L, 32768L,
           125L, 32768L, 126L, 32768L, 127L, 32768L, 128L, 32768L, 144L, 32768L, 145L, 32768L, 146L, 32768L, 147L,
           32768L, 148L, 32768L, 149L, 32768L, 150L, 32768L, 151L, 32768L, 152L, 32768L, 153L, 32768L, 154L, 32768L,
           155L, 32768L, 156L, 32768L, 157L, 32768L, 158L, 32768L, 159L, 32768L, 137L, 32768L, 138L, 32768L, 139L,
           32768L, 140L, 32768L, 141L, 32768L, 142L, 32768L, 143L, 32768L, 160L, 32768L, 161L, 32768L, 162L, 32768L,
           163L, 32768L, 164L, 32768L, 165L, 32768L, 166L, 32768L, 167L, 32768L, 176L, 32768L, 177L, 32768L, 178L,
           32768L, 168L, 128L, 169L, 128L, 170L, 512L, 171L, 512L, 172L, 1024L, 173L, 1024L, 174L, 256L, 175L, 256L,
           10L, 4194304L, 11L, 4194304L, 65L, 16777216L, 66L, 16777216L, 46L, 268435456L, 47L, 268435456L, 51L,
           1073741824L, 52L, 1073741824L, 70L, 65536L, 71L, 65536L, 5L, 1048576L, 6L, 1048576L, 36L, 67108864L, 37L,
           67108864L, 41L, 262144L, 42L, 262144L, 111L, 64L, 94L, 64L, 200L, 2048L, 197L, 4096L, 198L, 8192L, 199L,
           16384L, 96L, 64L, 95L, 64L, 99L, 64L, 181L, 64L, 77L, 64L, 179L, 64L, 33L, 64L, 98L, 64L, 1L, 64L, 205L,
           64L, 74L, 4294967296L, 86L, 144L, 87L, 160L, 92L, 272L, 93L, 288L, 88L, 528L, 89L, 544L, 90L, 1040L, 91L,
           1056L, -1L};
   /**
    * musicOn, vibrationOn, sfxOn and settingsByte form the settings record. saveSettings writes
    * them in this order and the constructor reads them back in the same order.
    */
   private static boolean musicOn;
   private static boolean vibrationOn;
   private static boolean sfxOn;
   /**
    * Stored in the progress record rather than the settings record, and reset to false by
    * initDefaults.
    */
   private static boolean soundDisabled;
   /**
    * Four car-model indices chosen by pickTrafficModels, and cycled by nextTrafficModel through
    * trafficModelIndex.
    */
   private static int[] trafficModels;
   private int trafficModelIndex = 0;
   public static final short[] sprintRecordLabels = {73, 74};
   public static final short[] circuitRecordLabels = {72, 73, 74};
   public static final short[] knockoutRecordLabels = {72, 73, 74};
   public static final short[] destructionRecordLabels = {76, 74};
   public static final short[] pursuitRecordLabels = {77, 74};
   public static final short[] outrunRecordLabels = {77, 74};
   public static final short[] bossRaceRecordLabels = {77, 74};
   /**
    * Upgrade tables filled by loadUpgrades and indexed by category. The inner arrays are indexed
    * by level minus one, because level 0 means that category is not upgraded.
    */
   private static short[] upgradeCategoryNames;
   private static short[][] upgradeLevelNames;
   private static int[][] upgradePrices;
   private static int[][] upgradeScales;
   private static byte settingsByte;
   /**
    * Saved and restored with progress. It is read through isDataLoaded, set only by markDataLoaded
    * and cleared by initDefaults.
    */
   private static boolean progressFlag;
   private static byte selectedMode;
   /**
    * Player balance. addMoney caps it at 99999999 but puts no floor under it, and buyModel and
    * buyUpgrade subtract from it without checking the balance.
    */
   private static int money;
   /**
    * Won flags indexed [stage][event]. Rows are sized from stageEventCounts by initDefaults, and
    * getEventPrize, isStageComplete and isStageLocked read them.
    */
   private static boolean[][] wonEvents;
   /**
    * Packed list of owned model indices: the first ownedModelCount slots are used and the rest
    * hold -1. buyModel appends to the first -1 slot.
    */
   private static byte[] ownedModels;
   private static byte ownedModelCount;
   /**
    * Model indices not yet owned, kept packed by removeValue, which shifts the entries left and
    * pads the end with -1.
    */
   private static byte[] unownedModels;
   /**
    * Upgrade level per model and per category, with four categories. Level 0 means no upgrade, and
    * getUpgradeScale then returns 65536.
    */
   private static byte[][] upgradeLevels;
   /**
    * bestLapTimes, trackRecords and bestStuntScores each hold one value per track, where 0 means
    * no record yet. The record* methods write them at currentTrack.
    */
   private static int[] bestLapTimes;
   private static int[] trackRecords;
   private static int[] bestStuntScores;
   /**
    * One flag per stage except the last, true until markBossBeaten clears it. getLatestOpenStage
    * returns the first index still true.
    */
   private boolean[] bossPending;
   private byte selection;
   /**
    * Track index used by the record* methods and by getCurrentDistrict and getCurrentTrackAssetId.
    * It is set through setCurrentTrack.
    */
   private int currentTrack;
   private byte trackCount;
   private byte[] trackDistricts;
   private short[] trackAssetIds;
   private byte[] trackFlags;
   private int[] trackNames;
   /**
    * Set by setupRace. isCareer tests for 3 and isQuickRace tests for 0.
    */
   private int mode;
   private byte currentStage;
   private byte currentEvent;
   /**
    * The player* fields are a per-race copy of the selected model's handling, filled by setupRace
    * and scaled by upgrade levels in career mode.
    */
   private int playerSteeringTime;
   private int playerBrakeStrength;
   private int playerSteeringLimit;
   private int playerSteeringReturnRate;
   private int[] playerGearAccelerations;
   private int[] playerGearTopSpeeds;
   private int[] playerGearDownshiftSpeeds;
   private int playerNitroScale;
   /**
    * When true, paint draws corner brackets around the current view rectangle after everything
    * else.
    */
   private static boolean tweenEnabled;
   /**
    * The current rectangle stored as left, top, right and bottom edges, which is why getViewWidth
    * and getViewHeight subtract. stepTween interpolates it from the start* edges to the end*
    * edges.
    */
   private static int viewX;
   private static int viewY;
   private static int viewRight;
   private static int viewBottom;
   private static int startX;
   private static int startY;
   private static int startRight;
   private static int startBottom;
   private static int endX;
   private static int endY;
   private static int endRight;
   private static int endBottom;
   /**
    * tweenLength is the duration of the tween and tweenPos the time elapsed in it. stepTween keeps
    * tweenPos at most 200 past the length, which is the hold that isTweenSettled waits for.
    */
   private static int tweenLength;
   private static int tweenPos;
   /**
    * Layout and paging state for the boxed list view built by setupList, drawn by drawListHeader
    * and paged by scrollList.
    */
   private int listTitleId;
   private int listPage;
   private int listPages;
   private int listRowsPerPage;
   private int listBoxX;
   private int listBoxY;
   private int listBoxWidth;
   private int listBoxHeight;
   private int listTextX;
   private int listTextY;
   private int listTextWidth;
   private int listTextHeight;
   /**
    * Two-character labels holding the current page number and the page count. They are allocated
    * lazily by setupList and refreshed whenever the page changes.
    */
   private TextBuffer listPageLabel = null;
   private TextBuffer listPageCountLabel = null;
   /**
    * Paging state for the full-screen text pages built by setupTextPages, drawn by drawTextPage
    * and paged by handleTextPageKeys.
    */
   private int textPagesTitleId;
   private int pageIndex;
   private int pageCount;
   private int rowsPerPage;
   private TextBuffer textPageLabel = null;
   private TextBuffer textPageCountLabel = null;
   /**
    * Window sizes are stored in 16.16 fixed point, so the getters shift right by 16. For example,
    * a width of 160 is stored as 10485760.
    */
   private int windowShownWidth;
   private int windowShownHeight;
   /**
    * Spacing added between the stripes drawn by drawWindow, set to one line height of windowFont
    * in 16.16 fixed point. The stripes therefore cover every other text line.
    */
   private int windowStripeGap;
   private int windowFont;
   private int windowWidth;
   private int windowHeight;
   /**
    * Per piece type: pieceBounds holds four ints, and piecePoints holds a list of points with
    * three ints and one byte-sized value each, as read by loadTrackPieces.
    */
   private int[][] pieceBounds;
   private int[][][] piecePoints;
   /**
    * The model* arrays are parallel tables indexed by car model and filled by loadCarModels.
    * getModelCount and every per-model getter rely on them all having the same length.
    */
   private short[] modelBrands;
   private short[] modelNames;
   private short[] partKinds;
   private int[] playerImageGroups;
   private int[] opponentImageGroups;
   private short[] modelRearAnimations;
   private short[] modelFrontAnimations;
   private short[] iconC;
   private short[] iconD;
   private short[][] modelSteeringAnimations;
   private short[][] modelSteeringOverlayAnimations;
   private short[] modelSpinLeftAnimations;
   private short[] modelSpinRightAnimations;
   private int[] modelPrices;
   private int[] modelUpgradePriceFactors;
   private int[] modelFlags;
   private int[][] modelBounds;
   private int[] modelWidths;
   private int[] modelLengths;
   private int[] modelSteeringTimes;
   private int[] modelBrakeStrengths;
   private int[] modelSteeringLimits;
   private int[] modelSteeringReturnRates;
   private byte[] modelGearCounts;
   private int[][] modelGearAccelerations;
   private int[][] modelGearTopSpeeds;
   private int[][] modelGearDownshiftSpeeds;
   /**
    * Parallel tables indexed by road-object type, filled by loadRoadObjects.
    */
   private short[] roadObjectModels;
   private short[] roadObjectFlags;
   private short[] roadObjectPoints;
   private int[] roadObjectImpacts;
   /**
    * Car model used for the player's race stats in setupRace and for getPlayerGearCount and
    * getPlayerNitroLevel.
    */
   private int selectedModel;
   private byte stageCount;
   private short[] stageNames;
   /**
    * Per-stage tables filled by loadCareerEvents. The event* arrays are indexed [stage][event],
    * and each row is as long as stageEventCounts for that stage.
    */
   private int[] stateOffsets;
   private byte[] stageEventCounts;
   private byte[][] eventModes;
   private byte[][] eventTracks;
   private byte[][] eventLapCounts;
   private int[][] eventPrizes;
   private short[][] eventGoals;
   private int[][] eventTrafficDensities;
   private int[][] eventFirstOpponentDifficulties;
   private int[][] eventLastOpponentDifficulties;
   private byte[][] eventTrafficLimits;
   private byte[][] eventTrafficFlags;
   private int[][][] eventOpponentModels;
   /**
    * Indexed [stage][event][slot][line], with five slots per event. A slot is null when the event
    * data has no entry for it, and each line is a pair of portrait id and text id.
    */
   private short[][][][][] eventDialogues;
   /**
    * Text area edges recorded by the last drawWindow call. drawTextPage reads them right after
    * drawing its window, and getWindowLeft and getWindowTextTop expose them.
    */
   private int windowLeft = 0;
   private int windowTextTop = 0;
   private int windowTextBottom = 0;

   public final ResourceLoader getResourceLoader() {
      return this.resourceLoader;
   }

   public final SoundManager getSoundManager() {
      return this.soundManager;
   }

   /**
    * Half of the canvas width, computed with a shift, for example 176 gives 88.
    */
   public final int getHalfWidth() {
      return this.getWidth() >> 1;
   }

   public final int getHalfHeight() {
      return this.getHeight() >> 1;
   }

   /**
    * Must run before getInstance is used, because the constructor does all data, settings and font
    * loading.
    */
   public static void create(MonkeyApp app) {
      instance = new GameCanvas(app);
   }

   public static GameCanvas getInstance() {
      return instance;
   }

   /**
    * The order of steps matters here. initDefaults reads the model, track and stage counts, so the
    * data tables must already be loaded. loadProgress writes into the arrays that initDefaults
    * allocates. readResource needs readBuffer, so the buffer is created before the font files are
    * read and released afterwards.
    */
   private GameCanvas(MonkeyApp app) {
      TextRenderer.init(app);
      this.app = app;
      this.running = false;
      tweenEnabled = false;
      keyEvents = new int[8];
      keyEventCount = 0;
      this.garbageCollectionPending = false;
      this.resourceLoader = new ResourceLoader();
      this.soundManager = new SoundManager(this.resourceLoader);
      this.random = new Random();
      short count;
      // Counts entries by walking the even positions until the -1 terminator, so the pair layout
      // of imageGroups must end with -1.
      for (count = 0; imageGroups[count << 1] != -1L; ++count) {
      }

      this.imageCount = count;
      AnimationManager.loadFrames(this.resourceLoader);
      AnimationManager.loadPalette(this.resourceLoader);
      AnimationManager.loadRegions(this.resourceLoader);
      this.loadTracks();
      this.loadTrackPieces();
      this.loadCarModels();
      this.loadRoadObjects();
      this.loadUpgrades();
      this.loadCareerEvents();
      RecordStore store = null;
      ByteArrayInputStream bytes = null;
      DataInputStream in = null;

      // Reads the settings record. A record whose leading version int is not 16 is replaced with
      // defaults and rewritten at once. A missing store only resets the defaults, and any other
      // exception leaves the static settings fields as they were.
      try {
         store = RecordStore.openRecordStore("nfsmw2set", false);
         byte[] record = store.getRecord(1);
         bytes = new ByteArrayInputStream(record);
         in = new DataInputStream(bytes);
         if (in.readInt() == 16) {
            musicOn = in.readBoolean();
            vibrationOn = in.readBoolean();
            sfxOn = in.readBoolean();
            settingsByte = in.readByte();
         } else {
            resetSettings();
            this.saveSettings();
         }
      } catch (RecordStoreNotFoundException e) {
         resetSettings();
      } catch (Exception e) {
      }

      // Each close is in its own try block, so a stream left null by an early failure, or a
      // failing close, does not stop the store from being closed.
      try {
         in.close();
      } catch (Exception e) {
      }

      try {
         bytes.close();
      } catch (Exception e) {
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

      // The sound manager starts enabled or disabled from the restored music setting. shutdown
      // reads the state back into musicOn before saving.
      this.soundManager.setEnabled(musicOn);
      this.initDefaults();
      this.loadProgress();
      initTextWrapBuffers();
      // 2600 bytes is the largest resource readResource can return in one read, so every header
      // and font-metric file read below must fit in it.
      readBuffer = new byte[2600];
      TextRenderer.loadHeader(this.readResource("/hdr"));
      TextRenderer.setLanguage(0);
      // Font slots used by the font arguments throughout the class: 0 small orange, 1 small white,
      // 2 title white, 3 title orange, 4 numbers, 5 tacho.
      Object[] loadedFonts = new Object[6];
      Image[] images = new Image[6];
      fonts = loadedFonts;
      String folder = "/" + TextRenderer.getLanguageFolder(0);

      // A failing image load is swallowed and leaves that image slot null, which is then passed to
      // createFont unchanged.
      try {
         images[0] = Image.createImage(folder + "font_small_orange.png");
         images[1] = Image.createImage(folder + "font_small_white.png");
         images[2] = Image.createImage(folder + "font_title_white.png");
         images[3] = Image.createImage(folder + "font_title_orange.png");
         images[4] = Image.createImage(folder + "font_numbers.png");
         images[5] = Image.createImage(folder + "font_tacho.png");
      } catch (IOException e) {
      }

      // The two colour variants of each face share one metrics file, so each .rff file is read
      // once and used for both fonts.
      byte[] fontData = this.readResource(folder + "font_small.rff");
      loadedFonts[0] = TextRenderer.createFont(images[0], fontData);
      loadedFonts[1] = TextRenderer.createFont(images[1], fontData);
      fontData = this.readResource(folder + "font_title.rff");
      loadedFonts[2] = TextRenderer.createFont(images[2], fontData);
      loadedFonts[3] = TextRenderer.createFont(images[3], fontData);
      fontData = this.readResource(folder + "font_numbers.rff");
      loadedFonts[4] = TextRenderer.createFont(images[4], fontData);
      fontData = this.readResource(folder + "font_tacho.rff");
      loadedFonts[5] = TextRenderer.createFont(images[5], fontData);
      TextRenderer.loadStringBank(0);
      TextRenderer.loadStringBank(1);
      TextRenderer.loadStringBank(2);
      // From here on readResource must not be called, because it reads into this buffer.
      readBuffer = null;
      collectGarbage();
      initTextPool();
      // Loads every image whose group mask has bit 0 set. loadResources retries each one until it
      // succeeds, so construction blocks until they are all in memory.
      this.loadResources(1L);

      // The store and more-games URIs come from the application properties. A failing lookup
      // leaves the field null.
      try {
         this.buyUri = this.app.getAppProperty("BUY-URI");
         this.moreGamesUri = app.getAppProperty("MoreGames_WAP_URI");
      } catch (Exception e) {
      }

   }

   /**
    * Queues screen 0, which updateFrame builds as a MenuScreen on its next run. The current widget
    * stays until then.
    */
   public final synchronized void resetGame() {
      requestScreen(0, -1);
      new GameScreen(this);
      collectGarbage();
      this.paused = false;
   }

   /**
    * The music state is copied from the sound manager into musicOn before saveSettings, so the
    * player's last toggle is stored. Progress is saved after the settings, and the sounds are
    * unloaded last.
    */
   public final void shutdown() {
      this.running = false;
      if (timer != null) {
         timer.cancel();
      }
      if (this.currentWidget != null) {
         this.currentWidget.dispose();
      }

      musicOn = this.soundManager.isEnabled();
      this.saveSettings();
      this.saveProgress();
      this.requestGarbageCollection(true);
      this.soundManager.unloadAll();
   }

   /**
    * Resumes only after a pause, and restarts the timer. startTimer cancels any timer that is
    * still scheduled.
    */
   public final void showNotify() {
      if (this.paused) {
         this.resumeGame();
         this.startTimer();
      }

   }

   /**
    * Pauses only when the canvas is really no longer shown, so a hide notification for a canvas
    * that is still visible leaves the game running.
    */
   public final void hideNotify() {
      // MicroEmulator also hides the canvas that startApp sets current again, after showing it
      if (!this.isShown()) {
         this.pauseGame();
      }
   }

   /**
    * Any earlier timer is cancelled first, so only one task is ever scheduled. The new task starts
    * at once and repeats every 15 ms.
    */
   public final void startTimer() {
      this.running = true;
      if (timer != null) {
         timer.cancel();
         timer = null;
         collectGarbage();
      }

      timer = new Timer();
      timer.schedule(new GameTimerTask(this), 0L, 15L);
   }

   /**
    * Runs one frame: apply queued key events, perform a pending screen switch, advance the fade,
    * let the widget handle keys and update, clear keys released this frame, run a deferred garbage
    * collection and tick the sound manager.
    */
   public final void updateFrame(int elapsed) {
      int[] events = keyEvents;
      int released = 0;

      // Releases are applied before presses. So a key pressed and released within one frame,
      // queued as [+4, -4], ends this block with bit 4 set and is seen by the widget for exactly
      // this frame.
      synchronized (events) {
         for (int idx = keyEventCount - 1; idx >= 0; --idx) {
            if (events[idx] < 0) {
               keyFlags &= ~-events[idx];
               // Releasing any of the three soft-key flags clears the whole soft-key state, not
               // just that key's contribution.
               if (-events[idx] == 131072 || -events[idx] == 262144 || -events[idx] == 524288) {
                  softKeyState = 0;
               }
            }
         }

         for (int idx = keyEventCount - 1; idx >= 0; --idx) {
            if (events[idx] > 0) {
               keyFlags |= events[idx];
               // A soft-key press adds the command value assigned to that side: a fixed 4 for the
               // 524288 key, and the values stored by setSoftKeys for the other two.
               if (events[idx] == 524288) {
                  softKeyState |= 4;
               } else if (events[idx] == 262144) {
                  softKeyState |= rightSoftKey;
               } else if (events[idx] == 131072) {
                  softKeyState |= leftSoftKey;
               }
            }
         }

         // Gathers every released flag into released and zeroes the queue entries. Those bits are
         // removed from keyFlags only after the widget has handled this frame's keys, which gives
         // a quick tap one frame of visibility.
         for (int bit = 1; bit <= 18; ++bit) {
            for (int idx = 0; idx < keyEventCount; ++idx) {
               if (events[idx] < 0) {
                  released |= -events[idx];
               } else if (released == 1 << bit && events[idx] > 0) {
                  released &= ~events[idx];
               }

               events[idx] = 0;
            }
         }

         keyEventCount = 0;
      }
      // The update step is capped at 130 ms so a long stall does not make the widget jump. The
      // sound manager still gets the uncapped elapsed time.
      int step = elapsed;
      if (step > 130) {
         step = 130;
      }

      // Screen switch: the old widget is disposed of and memory reclaimed before the new one is
      // built, the fade is reset to fully open and stopped, and keys are cleared so a held key
      // does not leak into the new screen.
      if (pendingScreen != -1) {
         int screen = pendingScreen;
         int param = pendingParam;
         if (this.currentWidget != null) {
            this.currentWidget.dispose();
            this.currentWidget = null;
            this.requestGarbageCollection(true);
         }

         fadeLevel = 16777215;
         fadeDirection = -1;
         fadeRunning = false;
         switch (screen) {
         case 0:
            this.currentWidget = new MenuScreen(this);
            break;
         case 1:
            this.currentWidget = new GameScreen(this);
            break;
         default:
            break;
         }

         this.currentWidget.enter(param);
         keyFlags = 0;
         clearSoftKeys();
         this.repaint();
         pendingScreen = -1;
         pendingParam = -1;
      }

      if (this.currentWidget != null) {
         // The fade moves by fadeSpeed for every whole 8 ms of the step, so steps under 8 ms move
         // nothing. For example, with speed 100000 and step 40 it moves 500000 per frame, and a
         // full fade out from 16777215 takes 34 frames.
         if (fadeRunning) {
            fadeLevel += fadeDirection * fadeSpeed * (step >> 3);
            if (fadeDirection > 0 && fadeLevel >= 16777215) {
               fadeLevel = 16777215;
               fadeRunning = false;
            } else if (fadeDirection < 0 && fadeLevel <= 0) {
               fadeLevel = 0;
               fadeRunning = false;
            }
         }

         if (this.currentWidget != null) {
            this.currentWidget.handleKeys(keyFlags, softKeyState);
            this.currentWidget.update(step);
         }
      }

      // Clears keys released this frame only after the widget has run, as explained above.
      clearKeyFlags(released);
      if (this.garbageCollectionPending) {
         collectGarbage();
         this.garbageCollectionPending = false;
      }

      // A negative elapsed time is passed to the sound manager as 0.
      if (this.soundManager != null) {
         this.soundManager.tick(elapsed > 0 ? elapsed : 0);
      }

   }

   public final void stopGame() {
      this.soundManager.stopAll();
      this.running = false;
   }

   /**
    * Held keys and soft keys are cleared so nothing stays pressed through the pause. The widget
    * and the sound manager each get their own pause call.
    */
   public final void pauseGame() {
      clearSoftKeys();
      keyFlags = 0;
      if (this.currentWidget != null) {
         this.currentWidget.pause();
      }

      if (this.soundManager != null) {
         this.soundManager.pause();
      }

      this.paused = true;
   }

   /**
    * When the race screen is showing overlay page 1, the music is not resumed, while the widget
    * still is. The key queue is emptied so presses made during the pause are dropped.
    */
   public final void resumeGame() {
      if (this.soundManager != null) {
         if (this.getRaceScreen() != null && this.getRaceScreen().overlayPage == 1) {
            System.out.println("I am not updating Music");
         } else {
            this.soundManager.resume();
         }
      }

      if (this.currentWidget != null) {
         this.currentWidget.resume();
      }

      clearSoftKeys();
      keyFlags = 0;
      keyEventCount = 0;
      this.paused = false;
   }

   public final boolean isPaused() {
      return this.paused;
   }

   /**
    * TextRenderer gets the Graphics before the widget paints, because every drawString path draws
    * through it.
    */
   public final synchronized void paint(Graphics g) {
      TextRenderer.setGraphics(g);
      if (this.currentWidget != null && this.running) {
         this.currentWidget.paint(g);
      }

      // Draws two black bars from the top and bottom edges. Only the low eight bits of the level
      // set their size: closed = lowByte * height >> 9 and bar = height/2 - closed. For example,
      // at height 320, a low byte of 128 gives bars of 80 pixels, and level 0 gives two bars of
      // 160 that cover the screen.
      if (fadeLevel < 16777215) {
         FadeOverlay overlay = fadeOverlay;
         overlay.width = this.getWidth();
         overlay.height = this.getHeight();
         overlay.level = fadeLevel;
         int closed = (overlay.level & 255) * overlay.height >> 9;
         int barHeight = (overlay.height >> 1) - closed;
         g.setColor(0);
         g.fillRect(0, 0, overlay.width, barHeight);
         g.fillRect(0, 0 + overlay.height - barHeight, overlay.width, barHeight);
      }

      // Completion is detected at paint time rather than in updateFrame, so isFadeDone turns true
      // only after a frame at the end level has been drawn.
      if (!fadeDone && (fadeDirection > 0 && fadeLevel >= 16777215 || fadeDirection < 0 && fadeLevel <= 0)) {
         fadeDone = true;
      }

      // Corners are drawn after the widget and the fade bars so they stay on top.
      if (tweenEnabled) {
         drawCorners(g, viewX, viewY, viewRight, viewBottom);
      }

      redrawPending = false;
   }

   /**
    * Maps a key code to a one-bit flag. Digits 0 to 9 map to 1 << digit, star to 2048 and pound to
    * 1024. Three negative device codes map to the soft-key flags 131072, 262144 and 524288. Other
    * codes go through getGameAction, where UP, DOWN, FIRE, LEFT and RIGHT take bits 4096 to 65536.
    * Anything else returns 0, which the callers ignore.
    */
   private int keyToFlag(int keyCode) {
      switch (keyCode) {
      case -11:
         return 524288;
      case -8:
         return 524288;
      case -7:
         return 262144;
      case -6:
         return 131072;
      case KEY_POUND:
         return 1024;
      case KEY_STAR:
         return 2048;
      case KEY_NUM0:
         return 1;
      case KEY_NUM1:
         return 2;
      case KEY_NUM2:
         return 4;
      case KEY_NUM3:
         return 8;
      case KEY_NUM4:
         return 16;
      case KEY_NUM5:
         return 32;
      case KEY_NUM6:
         return 64;
      case KEY_NUM7:
         return 128;
      case KEY_NUM8:
         return 256;
      case KEY_NUM9:
         return 512;
      default:
         switch (this.getGameAction(keyCode)) {
         case UP:
            return 8192;
         case LEFT:
            return 32768;
         case RIGHT:
            return 65536;
         case DOWN:
            return 16384;
         case FIRE:
            return 4096;
         default:
            return 0;
         }
      }
   }

   /**
    * Queues the press and then advances the key-sequence matchers. Both steps are skipped when the
    * key has no flag or the queue is already full.
    */
   public final void keyPressed(int keyCode) {
      int flag;
      if ((flag = this.keyToFlag(keyCode)) != 0 && keyEventCount < keyEvents.length) {
         synchronized (keyEvents) {
            keyEvents[keyEventCount++] = flag;
         }

         // Each sequence moves forward by one when the key matches the next expected code and
         // restarts at 0 on any other key. The mismatching key is not tried as a new first key.
         for (byte combo = 0; combo < keyCombos.length; ++combo) {
            int[] sequence = keyCombos[combo];
            int last = sequence.length - 1;
            int progress = sequence[0];
            if (sequence[progress + 1] == keyCode) {
               // On completion the progress resets even if the screen is wrong. Sequences 0 and 1
               // set their flag only on a MenuScreen, and 2 and 3 only on a GameScreen, followed
               // by a 250 ms vibration.
               if (++progress == last) {
                  boolean matched = false;
                  sequence[0] = 0;
                  switch (combo) {
                  case 0:
                  case 1:
                     if (this.currentWidget instanceof MenuScreen) {
                        if (combo == 0) {
                           matched = true;
                           break;
                        }

                        if (combo == 1) {
                           matched = true;
                        }
                     }
                     break;
                  case 2:
                  case 3:
                     if (this.currentWidget instanceof GameScreen) {
                        if (combo == 2) {
                           matched = true;
                           break;
                        }

                        if (combo == 3) {
                           matched = true;
                        }
                     }
                     break;
                  default:
                     break;
                  }

                  if (matched) {
                     this.cheatFlags[combo] = true;
                     this.vibrate(250);
                  }
               } else {
                  sequence[0] = progress;
               }
            } else {
               sequence[0] = 0;
            }
         }
      }

   }

   /**
    * Queues the release as the negative of its flag, so updateFrame can tell presses from releases
    * by sign.
    */
   public final void keyReleased(int keyCode) {
      int flag;
      if ((flag = this.keyToFlag(keyCode)) != 0 && keyEventCount < keyEvents.length) {
         synchronized (keyEvents) {
            keyEvents[keyEventCount++] = -flag;
         }
      }

   }

   public static void clearKeyFlags(int flags) {
      keyFlags &= ~flags;
   }

   /**
    * Clears the 524288 flag along with the soft-key state, so that key's held bit cannot outlive
    * the reset.
    */
   public static void clearSoftKeys() {
      softKeyState = 0;
      clearKeyFlags(524288);
   }

   /**
    * Stores the command values that updateFrame adds to softKeyState when the right or left soft
    * key is pressed. drawSoftKeyBar maps them to icons.
    */
   public static void setSoftKeys(int rightCommand, int leftCommand) {
      if (rightCommand != rightSoftKey) {
         rightSoftKey = rightCommand;
      }

      if (leftCommand != leftSoftKey) {
         leftSoftKey = leftCommand;
      }

   }

   /**
    * Maps a soft-key command value to a frame of animation 268, or to -1 for no icon.
    * drawSoftKeyBar draws 276 on the left and 275 on the right as text labels instead of frames.
    */
   private static int softKeyIcon(int softKey) {
      switch (softKey) {
      case 0:
         return -1;
      case 1:
         return 4;
      case 2:
         return 2;
      case 4:
         return 3;
      case 8:
         return 0;
      case 16:
         return 0;
      case 64:
         return 3;
      case 128:
         return 0;
      case 256:
         return 1;
      case 512:
         return 0;
      case 1024:
         return 3;
      case 2048:
         return 276;
      case 4096:
         return 279;
      case 8192:
         return 275;
      default:
         return -1;
      }
   }

   /**
    * Reads a whole resource into readBuffer and returns a copy trimmed to its length. It returns
    * null if the resource is not found, or if an IOException occurs before the copy is made.
    */
   private byte[] readResource(String path) {
      byte[] data = null;

      try {
         InputStream in;
         if ((in = this.getClass().getResourceAsStream(path)) != null) {
            int read = in.read(readBuffer);
            int offset = 0;
            int remaining = 2600;

            // Keeps reading after the bytes already received until read returns no more. For
            // example, chunks of 1000 and 600 leave offset 1600 and a 1600-byte result.
            for (; read > 0; read = in.read(readBuffer, offset, remaining)) {
               offset += read;
               remaining -= read;
            }

            data = new byte[offset];
            System.arraycopy(readBuffer, 0, data, 0, offset);
            in.close();
         }
      } catch (IOException e) {
      }

      return data;
   }

   /**
    * A negative text id draws nothing.
    */
   public final void drawString(int textId, int font, int x, int y, int anchor) {
      if (textId >= 0) {
         TextBuffer text = getText(textId);
         TextRenderer.setFont(fonts[font]);
         drawTextBuffer(text, font, x, y, anchor);
      }

   }

   /**
    * Graphics has no VCENTER for text, so a centred y is turned into a top-anchored one. y moves
    * up by half the glyph height less the baseline offset. For example, glyph height 12 and offset
    * 2 move it up by 4.
    */
   public static void drawTextBuffer(TextBuffer text, int font, int x, int y, int anchor) {
      if (text != null) {
         TextRenderer.setFont(fonts[font]);
         if ((anchor & Graphics.VCENTER) != 0) {
            y -= (TextRenderer.getGlyphHeight() >> 1) - TextRenderer.getBaselineOffset();
            anchor &= ~Graphics.VCENTER;
         }

         TextRenderer.drawText(text, x, y, anchor);
      }

   }

   public static int getFontLineHeight(int font) {
      TextRenderer.setFont(fonts[font]);
      return TextRenderer.getLineHeight();
   }

   public static int getFontGlyphHeight(int font) {
      TextRenderer.setFont(fonts[font]);
      return TextRenderer.getGlyphHeight();
   }

   public static int getFontBaselineOffset(int font) {
      TextRenderer.setFont(fonts[font]);
      return TextRenderer.getBaselineOffset();
   }

   /**
    * Ids 1 and below come from the current language's own table and all other ids from the loaded
    * string banks. Both write into sharedText, so the result is only valid until the next call.
    */
   private static TextBuffer getText(int textId) {
      if (textId <= 1) {
         return TextRenderer.getLanguageString(TextRenderer.getLanguage(), textId, sharedText);
      }

      return TextRenderer.getString(textId, sharedText);
   }

   /**
    * Width of the text in the given font, measured from the shared buffer that getText fills.
    */
   public static int measureText(int textId, int font) {
      TextRenderer.setFont(fonts[font]);
      return TextRenderer.getTextWidth(getText(textId));
   }

   /**
    * Scans the looked-up text for a space character and returns as soon as one is found.
    */
   public final boolean containsSpace(int textId) {
      TextBuffer text = getText(textId);

      for (int idx = 0; idx < text.length; ++idx) {
         if (text.charAt(idx) == ' ') {
            return true;
         }
      }

      return false;
   }

   /**
    * Always measures with font 1, whatever font the text will be drawn in.
    */
   public static int measureBuffer(TextBuffer text) {
      TextRenderer.setFont(fonts[1]);
      return TextRenderer.getTextWidth(text);
   }

   /**
    * Writes digits from the 10^9 place down, skipping leading zeros. With grouping, the separator
    * text 240 goes after the billions, millions and thousands digits. For example, 1234567 becomes
    * 1, separator, 234, separator, 567. Zero gives "0" and a negative value gets a leading '-'.
    * Fetching the separator overwrites sharedText.
    */
   public final void formatInt(int value, boolean grouped, TextBuffer out) {
      TextBuffer separator = getText(240);
      boolean negative = value < 0;
      if (negative) {
         value = -value;
      }

      int pos = 0;
      if (value == 0) {
         out.setChar(0, '0');
         pos = 1;
      } else {
         boolean started = false;

         for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
            int digit = value / divisor;
            if (digit != 0 || started) {
               if (negative && !started) {
                  out.setChar(0, '-');
                  pos = 1;
               }

               started = true;
               out.setChar(pos, (char)(digit + 48));
               ++pos;
               // The separator is appended rather than written as one char, so a multi-character
               // separator works. pos then jumps to the new length.
               if (grouped && (divisor == 1000000000 || divisor == 1000000 || divisor == 1000)) {
                  out.setLength(pos);
                  out.append(separator);
                  pos = out.length;
               }
            }

            value -= digit * divisor;
         }
      }

      out.setLength(pos);
   }

   /**
    * Builds [-][hh:]mm:ss.t from milliseconds, with the hours shown only when above 0 and
    * two-digit padding for each field. For example, 83456 ms gives 83 seconds, so minutes 1,
    * seconds 23 and tenths 4, written as "01:23.4".
    */
   public final void formatTime(int millis, int unused, TextBuffer out) {
      boolean negative = false;
      if (millis < 0) {
         millis = -millis;
         negative = true;
      }

      int totalSeconds = millis / 1000;
      int totalMinutes = totalSeconds / 60;
      int hours = totalMinutes / 60;
      int fraction = millis % 1000;
      int seconds = totalSeconds % 60;
      int minutes = totalMinutes % 60;
      int tenths = fraction / 100;
      // Takes one pooled buffer for each component and returns it at the end. It uses pool slots
      // rather than sharedText because formatInt calls getText.
      TextBuffer part = acquireText();
      out.setLength(0);
      if (negative) {
         out.setChar(0, '-');
         out.setLength(1);
      }

      if (hours > 0) {
         this.formatInt(hours, false, part);
         if (part.length == 1) {
            out.setChar(out.length, '0');
            out.setLength(out.length + 1);
         }

         out.append(part);
         out.setChar(out.length, ':');
         out.setLength(out.length + 1);
      }

      this.formatInt(minutes, false, part);
      if (part.length == 1) {
         out.setChar(out.length, '0');
         out.setLength(out.length + 1);
      }

      out.append(part);
      out.setChar(out.length, ':');
      out.setLength(out.length + 1);
      this.formatInt(seconds, false, part);
      if (part.length == 1) {
         out.setChar(out.length, '0');
         out.setLength(out.length + 1);
      }

      out.append(part);
      this.formatInt(tenths, false, part);
      out.setChar(out.length, '.');
      out.setLength(out.length + 1);
      short partLength;
      if ((partLength = part.length) < 1) {
         int pad;
         for (pad = 0; pad + partLength < 1; ++pad) {
            out.setChar(out.length + pad, '0');
         }

         out.setLength(out.length + pad);
      }

      out.append(part);
      releaseText(part);
   }

   /**
    * Formats with grouping, strips the minus sign, places the digits into template text 239, then
    * puts the '-' back in front of the whole result. For example, -1500 gives '-' followed by the
    * template filled with 1, separator, 500.
    */
   public final void formatSigned(int value, TextBuffer out) {
      this.formatInt(value, true, out);
      boolean negative = value < 0;
      if (negative) {
         short length = out.length;

         for (int idx = 0; idx < length - 1; ++idx) {
            out.setChar(idx, out.charAt(idx + 1));
         }

         out.setLength(length - 1);
      }

      TextBuffer template = getText(239);
      TextBuffer result = template.substitute(new TextBuffer[]{out});
      out.setLength(0);
      if (negative) {
         out.setChar(0, '-');
         out.setLength(1);
      }

      out.append(result);
   }

   /**
    * Allocates the fifteen pool buffers once, with capacity 50 each. It runs after the fonts are
    * built and must run before any acquireText call.
    */
   private static final void initTextPool() {
      TextBuffer[] pool = textPool;

      for (int idx = 0; idx < 15; ++idx) {
         pool[idx] = new TextBuffer(50);
      }

      numberBuffer = new TextBuffer(12);
      textPoolHead = 0;
   }

   /**
    * Hands out the head slot and marks it used, then searches the next fifteen slots cyclically
    * for a free one to become the new head. For example, with all slots free it returns slot 0 and
    * the head becomes 1. With none free the head becomes -1, and this call then returns null.
    */
   public static final TextBuffer acquireText() {
      TextBuffer[] pool = textPool;
      boolean[] used = textPoolUsed;
      int head;
      if ((head = textPoolHead) != -1) {
         TextBuffer text;
         (text = pool[head]).setLength(0);
         used[head] = true;
         boolean found = false;

         for (int idx = 0; idx < 15; ++idx) {
            head = (head + 1) % 15;
            if (!used[head]) {
               found = true;
               break;
            }
         }

         if (!found) {
            head = -1;
         }

         textPoolHead = head;
         return text;
      }

      return null;
   }

   /**
    * Only buffers that belong to the pool are recognised, and others are ignored. The freed slot
    * becomes the head only when the pool was exhausted, otherwise the existing head is kept.
    */
   public static final void releaseText(TextBuffer text) {
      boolean[] used = textPoolUsed;
      TextBuffer[] pool = textPool;

      int idx;
      for (idx = 0; idx < 15 && text != pool[idx]; ++idx) {
      }

      if (idx < 15) {
         used[idx] = false;
         if (textPoolHead == -1) {
            textPoolHead = idx;
         }
      }

   }

   public static void setIntText(TextBuffer out, int textId) {
      out.setLength(0);
      appendIntText(out, textId);
   }

   public static void setTextBuffer(TextBuffer out, TextBuffer text) {
      out.setLength(0);
      out.append(text);
   }

   public static void setTextString(TextBuffer out, String text) {
      out.setLength(0);
      appendString(out, text);
   }

   public static void appendIntText(TextBuffer out, int textId) {
      out.append(getText(textId));
   }

   public static void appendTextBuffer(TextBuffer out, TextBuffer text) {
      out.append(text);
   }

   /**
    * Copies the characters of the String one by one after the current length and then extends the
    * length.
    */
   public static void appendString(TextBuffer out, String text) {
      int length = text.length();
      short start = out.length;

      for (int idx = 0; idx != length; ++idx) {
         out.setChar(start + idx, text.charAt(idx));
      }

      out.setLength(start + length);
   }

   /**
    * Appends value without grouping, formatted through the shared twelve-character numberBuffer.
    */
   public final void formatIntInto(TextBuffer out, int value) {
      TextBuffer digits = numberBuffer;
      this.formatInt(value, false, digits);
      out.append(digits);
   }

   /**
    * The shared line table gets 255 entries. Each of the four slots gets 10 entries, with element
    * 0 as the line count in all of them.
    */
   private static void initTextWrapBuffers() {
      wrappedLines = new short[255];
      wrappedLines[0] = 0;
      textSlotLines = new short[4][10];

      for (int idx = 0; idx < 4; ++idx) {
         textSlotLines[idx][0] = 0;
      }

      textSlotTexts = new TextBuffer[4];
   }

   /**
    * Copies the text out of the shared holder before wrapping, so later getText calls cannot
    * change it. Text 30 has the MIDlet-Version property substituted into it. Returns the number of
    * wrapped lines, or 0 for an id of 0 or less without touching the previous wrap.
    */
   public final int prepareWrappedText(int textId, int font, int width) {
      if (textId <= 0) {
         return 0;
      }

      TextRenderer.setFont(fonts[font]);
      wrappedText = getText(textId).copy();
      if (textId == 30) {
         String version = this.app.getAppProperty("MIDlet-Version");
         wrappedText = wrappedText.substitute(new TextBuffer[]{new TextBuffer(version)});
      }

      TextRenderer.wrapText(wrappedText, wrappedLines, width, (short)124);
      return wrappedLines[0];
   }

   public static int getWrappedLineCount() {
      return wrappedLines[0];
   }

   public static void drawWrappedText(int font, int x, int y) {
      TextRenderer.setFont(fonts[font]);
      TextRenderer.drawLines(wrappedText, wrappedLines, 1, wrappedLines[0], x, y, 17);
   }

   /**
    * Draws up to maxLines lines starting at firstLine. The line table is read from firstLine + 1
    * because element 0 is the count. With VCENTER the block moves up by half its height and the
    * anchor becomes TOP. For example, 5 lines of 14 pixels move up by 35.
    */
   public static void drawWrappedLines(int unused, int x, int y, int anchor, int firstLine, int maxLines) {
      TextRenderer.setFont(fonts[1]);
      int lines = Math.min(wrappedLines[0] - firstLine, maxLines);
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= lines * TextRenderer.getLineHeight() >> 1;
         anchor = anchor ^ Graphics.VCENTER | Graphics.TOP;
      }

      TextRenderer.drawLines(wrappedText, wrappedLines, firstLine + 1, lines, x, y, anchor);
   }

   /**
    * Wraps into one of the four slots, with slot 0 to 3 as the range. The font is set before the
    * id check, so an id of 0 or less still changes the current font but leaves the slot's previous
    * content in place.
    */
   public static int wrapTextInSlot(int slot, int textId, int font, int width) {
      TextRenderer.setFont(fonts[font]);
      if (textId <= 0) {
         return 0;
      }

      textSlotTexts[slot] = getText(textId).copy();
      TextRenderer.wrapText(textSlotTexts[slot], textSlotLines[slot], width, (short)124);
      return textSlotLines[slot][0];
   }

   public static int getTextSlotLineCount(int slot) {
      return textSlotLines[slot][0];
   }

   public static void drawTextSlot(int slot, int font, int x, int y, int anchor) {
      TextRenderer.setFont(fonts[font]);
      TextRenderer.drawLines(textSlotTexts[slot], textSlotLines[slot], 1, textSlotLines[slot][0], x, y, anchor);
   }

   /**
    * Advances every active label. After a 1500 ms pause its offset grows by 20 pixels per 1024 ms.
    * Once it passes the width plus the 20-pixel gap, both offset and time rewind by one cycle. For
    * example, width 100 gives a 120-pixel cycle, reached 6144 ms after the pause.
    */
   public static void updateDisplayTimes(long elapsed) {
      for (int idx = 0; idx < displayIds.length; ++idx) {
         if (displayIds[idx] != -1 || displayTexts[idx] != null) {
            displayTimes[idx] += elapsed;
            if (displayTimes[idx] > 1500L) {
               long scrolled = displayTimes[idx] - 1500L;
               displayOffsets[idx] = (int)(scrolled * 20L >> 10);
               int wrap = displayWidths[idx] + 20;
               if (displayOffsets[idx] >= wrap) {
                  displayOffsets[idx] -= wrap;
                  displayTimes[idx] -= (wrap << 10) / 20;
               }
            }
         }
      }

   }

   /**
    * Starts a fade from fully open toward 0, so the bars close over the screen.
    */
   public static void fadeOut() {
      fadeLevel = 16777215;
      fadeDirection = -1;
      fadeRunning = true;
      fadeDone = false;
   }

   /**
    * Like fadeOut, but starts below the fully open level, so the bars are visible from the first
    * frame.
    */
   public static void fadeOutFromPartway() {
      fadeLevel = 11184810;
      fadeDirection = -1;
      fadeRunning = true;
      fadeDone = false;
   }

   /**
    * Starts from a closed screen and moves toward fully open, where paint stops drawing bars.
    */
   public static void fadeIn() {
      fadeLevel = 0;
      fadeDirection = 1;
      fadeRunning = true;
      fadeDone = false;
   }

   public static boolean isFadeDone() {
      return fadeDone;
   }

   /**
    * True while the fade is still moving or its final frame has not yet been painted.
    */
   public static boolean isFadeActive() {
      return fadeRunning && !fadeDone;
   }

   /**
    * Amount the fade moves per 8 ms of step time. updateFrame multiplies it by step >> 3.
    */
   public static void setFadeSpeed(int speed) {
      fadeSpeed = speed;
   }

   /**
    * Blacks out every even pixel row across the whole canvas.
    */
   public final void drawScanlines(Graphics g, boolean unused) {
      int height = this.getHeight();
      g.setColor(0);
      int width = this.getWidth();

      for (int y = 0; y < height; y += 2) {
         g.fillRect(0, y, width, 1);
      }

   }

   /**
    * The yield and the 10 ms sleep after System.gc give the collector time to run before loading
    * continues.
    */
   public static final void collectGarbage() {
      System.gc();
      Thread.yield();

      try {
         Thread.sleep(10L);
      } catch (InterruptedException e) {
      }

   }

   /**
    * true collects at once, while false defers collection to the end of the next updateFrame.
    */
   public final void requestGarbageCollection(boolean now) {
      if (now) {
         collectGarbage();
         this.garbageCollectionPending = false;
      } else {
         this.garbageCollectionPending = true;
      }

   }

   private GameScreen getRaceScreen() {
      return this.currentWidget instanceof GameScreen ? (GameScreen)this.currentWidget : null;
   }

   public static void requestRaceScreen() {
      requestScreen(1, -1);
   }

   /**
    * Takes effect at the next updateFrame. A later call made before that frame replaces the
    * earlier request.
    */
   public static void requestScreen(int screen, int param) {
      pendingScreen = screen;
      pendingParam = param;
   }

   /**
    * Both bounds are included. For example, min 0 and max 99 call nextInt(100).
    */
   public final int randomInt(int min, int max) {
      return min + this.random.nextInt(max + 1 - min);
   }

   public final int randomPercent() {
      return this.randomInt(0, 99);
   }

   /**
    * Does nothing when vibration is turned off. Exceptions from the platform call are ignored.
    */
   public final void vibrate(int duration) {
      if (vibrationOn) {
         try {
            Display.getDisplay(this.app).vibrate(duration);
         } catch (Exception e) {
         }
      }

   }

   public static boolean isVibrationEnabled() {
      return vibrationOn;
   }

   public static void setVibrationEnabled(boolean enabled) {
      vibrationOn = enabled;
   }

   public final boolean isCheatActive(int index) {
      return this.cheatFlags[index];
   }

   public final void clearCheat(int index) {
      this.cheatFlags[index] = false;
   }

   /**
    * Sounds whose entry in resourceIds is negative are skipped, so ids without a resource can be
    * passed safely.
    */
   public final void playSound(int sound) {
      if (SoundResources.resourceIds[sound] >= 0) {
         this.soundManager.play(sound);
      }

   }

   public final void queueSound(int sound) {
      if (SoundResources.resourceIds[sound] >= 0) {
         this.soundManager.queue(sound);
      }

   }

   public final void stopQueuedMusic() {
      this.soundManager.stopQueued();
   }

   public final void stopAllSounds() {
      this.soundManager.stopQueued();
      this.soundManager.stopAll();
   }

   /**
    * Loads every image whose mask has bit 0 set. A failed load is retried after a 16 ms sleep and
    * a garbage collection, with no limit on retries.
    */
   private void loadResources(long unused) {
      ResourceLoader loader = this.resourceLoader;

      for (int idx = 0; imageGroups[idx << 1] != -1L; ++idx) {
         if ((imageGroups[(idx << 1) + 1] & 1L) != 0L) {
            int resourceId = (int)imageGroups[idx << 1];

            for (boolean loaded = AnimationManager.loadImage(loader, resourceId); !loaded; loaded = AnimationManager.loadImage(loader, resourceId)) {
               try {
                  Thread.sleep(16L);
                  System.gc();
               } catch (InterruptedException e) {
               }
            }
         }
      }

      collectGarbage();
   }

   /**
    * Unloads every image whose mask shares any bit with groups. For example, groups 64 releases
    * every entry whose mask has bit 6 set.
    */
   public static void unloadResources(long groups) {
      for (int idx = 0; imageGroups[idx << 1] != -1L; ++idx) {
         if ((imageGroups[(idx << 1) + 1] & groups) != 0L) {
            AnimationManager.unloadImage((int)imageGroups[idx << 1]);
         }
      }

      collectGarbage();
   }

   public static final void clearBooleans(boolean[] values, boolean unused) {
      for (int idx = 0; idx < values.length; ++idx) {
         values[idx] = false;
      }

   }

   public static final void clearInts(int[] values, int unused) {
      for (int idx = 0; idx < values.length; ++idx) {
         values[idx] = 0;
      }

   }

   /**
    * Returns the first index holding value, or -1.
    */
   public static final int indexOfByte(int value, byte[] values) {
      for (int idx = 0; idx < values.length; ++idx) {
         if (values[idx] == value) {
            return idx;
         }
      }

      return -1;
   }

   /**
    * Returns a new array, or null for null input. setupRace scales its copies so the shared model
    * tables stay unchanged.
    */
   private static int[] copyArray(int[] source) {
      if (source == null) {
         return null;
      }

      int[] copy = new int[source.length];
      System.arraycopy(source, 0, copy, 0, source.length);
      return copy;
   }

   public static void disableSound() {
      soundDisabled = true;
   }

   public static boolean isSoundDisabled() {
      return soundDisabled;
   }

   /**
    * Defaults for the settings record: music off, vibration and effects on, settings byte 0.
    */
   private static void resetSettings() {
      musicOn = false;
      vibrationOn = true;
      sfxOn = true;
      settingsByte = 0;
   }

   /**
    * Resets progress to a new game. Arrays are allocated only on the first call and cleared on
    * later ones, so references held elsewhere stay valid. Starting money is the price of model 0
    * plus 2000, every model starts unowned and every boss starts pending.
    */
   public final void initDefaults() {
      int carModelCount = this.modelNames.length;
      if (this.cheatFlags == null) {
         this.cheatFlags = new boolean[4];
      }

      for (byte idx = 0; idx < 4; ++idx) {
         this.cheatFlags[idx] = false;
      }

      progressFlag = false;
      selectedMode = 0;
      money = this.modelPrices[0] + 2000;
      if (bestLapTimes == null) {
         bestLapTimes = new int[this.trackCount];
      }

      clearInts(bestLapTimes, 0);
      if (trackRecords == null) {
         trackRecords = new int[this.trackCount];
      }

      clearInts(trackRecords, 0);
      if (bestStuntScores == null) {
         bestStuntScores = new int[this.trackCount];
      }

      clearInts(bestStuntScores, 0);
      if (wonEvents == null) {
         wonEvents = new boolean[this.stageCount][];
      }

      for (byte idx = 0; idx < wonEvents.length; ++idx) {
         if (wonEvents[idx] == null) {
            wonEvents[idx] = new boolean[this.stageEventCounts[idx]];
         }

         clearBooleans(wonEvents[idx], false);
      }

      if (ownedModels == null) {
         ownedModels = new byte[carModelCount];
      }

      if (unownedModels == null) {
         unownedModels = new byte[carModelCount];
      }

      // All owned slots are set to -1 and the unowned list becomes 0, 1, 2 and so on, which
      // loadProgress and buyModel rely on.
      for (byte idx = 0; idx < carModelCount; ++idx) {
         ownedModels[idx] = -1;
         unownedModels[idx] = idx;
      }

      ownedModelCount = 0;
      if (upgradeLevels == null) {
         upgradeLevels = new byte[carModelCount][4];
      }

      for (int idx = 0; idx < carModelCount; ++idx) {
         byte[] values = upgradeLevels[idx];

         for (int category = 0; category < values.length; ++category) {
            values[category] = 0;
         }
      }

      // There is one pending flag per stage except the last, matching what the progress record
      // stores.
      byte pendingCount = (byte)(this.stageCount - 1);
      if (this.bossPending == null) {
         this.bossPending = new boolean[pendingCount];
      }

      for (int idx = 0; idx < pendingCount; ++idx) {
         this.bossPending[idx] = true;
      }

      soundDisabled = false;
   }

   /**
    * Reads progress in exactly the order saveProgress writes it: version 16, two flags, mode, the
    * owned-model list, money, boss flags, upgrade levels, won flags, then three ints per track.
    * Any failure, even after some fields were read, resets everything to defaults.
    */
   private void loadProgress() {
      RecordStore store = null;
      ByteArrayInputStream bytes = null;
      DataInputStream in = null;

      try {
         store = RecordStore.openRecordStore("nfsmw2dat", false);
         byte[] record = store.getRecord(1);
         bytes = new ByteArrayInputStream(record);
         in = new DataInputStream(bytes);
         if (in.readInt() == 16) {
            progressFlag = in.readBoolean();
            soundDisabled = in.readBoolean();
            selectedMode = in.readByte();
            int carModelCount = this.modelNames.length;

            for (byte idx = 0; idx < carModelCount; ++idx) {
               ownedModels[idx] = in.readByte();
               // Rebuilds ownedModelCount and the unowned list from the stored slots. This relies
               // on initDefaults having reset both first.
               if (ownedModels[idx] != -1) {
                  ++ownedModelCount;
                  this.removeValue(unownedModels, ownedModels[idx]);
               }
            }

            money = in.readInt();
            byte pendingCount = (byte)(this.stageCount - 1);

            for (int idx = 0; idx < pendingCount; ++idx) {
               this.bossPending[idx] = in.readBoolean();
            }

            for (int idx = 0; idx < carModelCount; ++idx) {
               for (int category = 0; category < 4; ++category) {
                  upgradeLevels[idx][category] = in.readByte();
               }
            }

            for (byte stage = 0; stage < wonEvents.length; ++stage) {
               for (byte event = 0; event < this.stageEventCounts[stage]; ++event) {
                  wonEvents[stage][event] = in.readBoolean();
               }
            }

            for (int idx = 0; idx < this.trackCount; ++idx) {
               bestLapTimes[idx] = in.readInt();
               trackRecords[idx] = in.readInt();
               bestStuntScores[idx] = in.readInt();
            }
         } else {
            // A record with another version is replaced by fresh defaults and saved at once. A
            // missing store only resets, and the record is created at the next save.
            this.initDefaults();
            this.saveProgress();
         }
      } catch (RecordStoreNotFoundException e) {
         this.initDefaults();
      } catch (Exception e) {
         this.initDefaults();
      }

      try {
         in.close();
      } catch (Exception e) {
      }

      try {
         bytes.close();
      } catch (Exception e) {
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Stores version 16, the three switches and the settings byte as record 1, adding the record
    * when the store is empty. Returns true only if writing and every close succeeded.
    */
   private boolean saveSettings() {
      boolean failed = false;
      RecordStore store = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeInt(16);
         out.writeBoolean(musicOn);
         out.writeBoolean(vibrationOn);
         out.writeBoolean(sfxOn);
         out.writeByte(settingsByte);
         byte[] data = bytes.toByteArray();
         if ((store = RecordStore.openRecordStore("nfsmw2set", true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
         failed = true;
      }

      try {
         out.close();
      } catch (Exception e) {
         failed = true;
      }

      try {
         bytes.close();
      } catch (Exception e) {
         failed = true;
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            failed = true;
         }
      }

      return !failed;
   }

   /**
    * Serialises progress in the layout loadProgress expects. Any change to field order or to the
    * model, track, stage or event counts makes older records load wrongly.
    */
   public final boolean saveProgress() {
      boolean failed = false;
      RecordStore store = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         int carModelCount = this.modelNames.length;
         out.writeInt(16);
         out.writeBoolean(progressFlag);
         out.writeBoolean(soundDisabled);
         out.writeByte(selectedMode);

         for (int idx = 0; idx < carModelCount; ++idx) {
            out.writeByte(ownedModels[idx]);
         }

         out.writeInt(money);
         byte pendingCount = (byte)(this.stageCount - 1);

         for (int idx = 0; idx < pendingCount; ++idx) {
            out.writeBoolean(this.bossPending[idx]);
         }

         for (int idx = 0; idx < carModelCount; ++idx) {
            for (int category = 0; category < 4; ++category) {
               out.writeByte(upgradeLevels[idx][category]);
            }
         }

         for (byte stage = 0; stage < wonEvents.length; ++stage) {
            for (byte event = 0; event < this.stageEventCounts[stage]; ++event) {
               out.writeBoolean(wonEvents[stage][event]);
            }
         }

         for (int idx = 0; idx < this.trackCount; ++idx) {
            out.writeInt(bestLapTimes[idx]);
            out.writeInt(trackRecords[idx]);
            out.writeInt(bestStuntScores[idx]);
         }

         byte[] data = bytes.toByteArray();
         if ((store = RecordStore.openRecordStore("nfsmw2dat", true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
         failed = true;
      }

      try {
         out.close();
      } catch (Exception e) {
         failed = true;
      }

      try {
         bytes.close();
      } catch (Exception e) {
         failed = true;
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            failed = true;
         }
      }

      return !failed;
   }

   /**
    * The stream is opened twice: once only for the count used to size the arrays, then again from
    * the start, where the count is read again. Each category stores text indices mapped through
    * upgradeTextIds, then a list of levels with a name, a price and a scale each.
    */
   private void loadUpgrades() {
      try {
         DataInputStream header;
         byte categoryCount = (header = new DataInputStream(this.resourceLoader.openStream(193))).readByte();
         header.close();
         System.gc();
         short[] categoryNames = new short[categoryCount];
         short[] names = new short[categoryCount];
         short[] descriptions = new short[categoryCount];
         short[][] levelNames = new short[categoryCount][];
         int[][] levelPrices = new int[categoryCount][];
         int[][] levelScales = new int[categoryCount][];
         DataInputStream in;
         byte entries = (in = new DataInputStream(this.resourceLoader.openStream(193))).readByte();

         for (int idx = 0; idx < entries; ++idx) {
            categoryNames[idx] = Pausable.upgradeTextIds[in.readByte()];
            names[idx] = Pausable.upgradeTextIds[in.readByte()];
            descriptions[idx] = Pausable.upgradeTextIds[in.readByte()];
            byte levelCount = in.readByte();
            levelNames[idx] = new short[levelCount];
            levelPrices[idx] = new int[levelCount];
            levelScales[idx] = new int[levelCount];

            for (int level = 0; level < levelCount; ++level) {
               levelNames[idx][level] = Pausable.upgradeTextIds[in.readByte()];
               levelPrices[idx][level] = in.readInt();
               levelScales[idx][level] = in.readInt();
            }
         }

         upgradeCategoryNames = categoryNames;
         upgradeLevelNames = levelNames;
         upgradePrices = levelPrices;
         upgradeScales = levelScales;
         in.close();
      } catch (Exception e) {
      }

   }

   public static short[] getUpgradeCategoryNames() {
      return upgradeCategoryNames;
   }

   public static short[][] getUpgradeLevelNames() {
      return upgradeLevelNames;
   }

   public static int[][] getUpgradePrices() {
      return upgradePrices;
   }

   /**
    * Current level of one category for one model, where 0 means no upgrade.
    */
   public static byte getUpgradeLevel(int carModel, int category) {
      return upgradeLevels[carModel][category];
   }

   /**
    * level is the new 1-based level. The price is that level's base price combined with the
    * model's factor through FixedMath.mul and subtracted from money, without checking the balance.
    */
   public final void buyUpgrade(int carModel, int category, byte level) {
      money -= FixedMath.mul(upgradePrices[category][level - 1], this.modelUpgradePriceFactors[carModel]);
      upgradeLevels[carModel][category] = level;
   }

   public static boolean isSfxOn() {
      return sfxOn;
   }

   public static void setSfxOn(boolean enabled) {
      sfxOn = enabled;
   }

   public static boolean isDataLoaded() {
      return progressFlag;
   }

   public static void markDataLoaded() {
      progressFlag = true;
   }

   public static byte getMode() {
      return selectedMode;
   }

   public static void setMode(byte value) {
      selectedMode = value;
   }

   public static int getMoney() {
      return money;
   }

   public static int getBestLapTime(int index) {
      return bestLapTimes[index];
   }

   public static int getTrackRecord(int index) {
      return trackRecords[index];
   }

   public static int getBestStuntScore(int index) {
      return bestStuntScores[index];
   }

   /**
    * A stored value of 0 or below counts as no time yet, so the first time always replaces it and
    * after that only faster times do.
    */
   public final void recordBestLapTime(int value) {
      int previous;
      if ((previous = bestLapTimes[this.currentTrack]) <= 0 || value < previous) {
         bestLapTimes[this.currentTrack] = value;
      }

   }

   /**
    * For records where lower is better, with 0 meaning none yet.
    */
   public final void recordLowerTrackRecord(int value) {
      int previous;
      if ((previous = trackRecords[this.currentTrack]) == 0 || value < previous) {
         trackRecords[this.currentTrack] = value;
      }

   }

   /**
    * Writes the same array as recordLowerTrackRecord, but keeps the larger value, for records
    * where higher is better.
    */
   public final void recordHigherTrackRecord(int value) {
      int previous;
      if ((previous = trackRecords[this.currentTrack]) == 0 || value > previous) {
         trackRecords[this.currentTrack] = value;
      }

   }

   public final void recordBestStuntScore(int value) {
      int previous;
      if ((previous = bestStuntScores[this.currentTrack]) == 0 || value > previous) {
         bestStuntScores[this.currentTrack] = value;
      }

   }

   /**
    * Subtracts the price, writes the model into the first free slot of the owned list and removes
    * it from the unowned list.
    */
   public final void buyModel(byte carModel) {
      money -= this.modelPrices[carModel];
      byte[] ids = ownedModels;

      int idx;
      for (idx = 0; idx < ids.length && ids[idx] != -1; ++idx) {
      }

      ids[idx] = carModel;
      this.removeValue(unownedModels, carModel);
      ++ownedModelCount;
   }

   public static boolean ownsModel(byte carModel) {
      for (int idx = 0; idx < ownedModels.length; ++idx) {
         if (ownedModels[idx] == carModel) {
            return true;
         }
      }

      return false;
   }

   public static byte getOwnedModelCount() {
      return ownedModelCount;
   }

   public static byte getOwnedModel(byte index) {
      return ownedModels[index];
   }

   /**
    * Finds the last slot holding value, shifts the following entries left and writes -1 into the
    * final slot. For example, [0, 1, 2, 3] with value 1 becomes [0, 2, 3, -1]. Nothing changes
    * when the value is absent.
    */
   private void removeValue(byte[] values, byte value) {
      int carModelCount = this.modelNames.length;
      int found = -1;

      for (int idx = 0; idx < carModelCount; ++idx) {
         if (values[idx] == value) {
            found = idx;
         }
      }

      if (found >= 0) {
         for (int idx = found; idx < ownedModels.length - 1; ++idx) {
            values[idx] = values[idx + 1];
         }

         values[carModelCount - 1] = -1;
      }

   }

   public static boolean isEventWon(int stage, int event) {
      return wonEvents[stage][event];
   }

   public static void setEventWon(int stage, int event) {
      wonEvents[stage][event] = true;
   }

   public final void setSelection(int value) {
      this.selection = (byte)value;
   }

   public final byte getSelection() {
      return this.selection;
   }

   /**
    * Caps the balance at 99999999 after adding. A negative amount can take it below zero.
    */
   public static void addMoney(int amount) {
      if ((money += amount) > 99999999) {
         money = 99999999;
      }

   }

   /**
    * Two-pass read like the other loaders: the first open reads only the count. Each track record
    * holds a district byte, a short index into trackFileAssetIds, a flags byte and an int name
    * text id.
    */
   private void loadTracks() {
      try {
         DataInputStream header = new DataInputStream(this.resourceLoader.openStream(233));
         this.trackCount = header.readByte();
         header.close();
         System.gc();
         byte trackCount = this.trackCount;
         byte[] districts = new byte[trackCount];
         short[] trackFileIds = new short[trackCount];
         byte[] trackFlags = new byte[trackCount];
         int[] trackNameTextIds = new int[trackCount];
         DataInputStream in;
         (in = new DataInputStream(this.resourceLoader.openStream(233))).readByte();

         for (int idx = 0; idx < trackCount; ++idx) {
            districts[idx] = in.readByte();
            trackFileIds[idx] = FrameIds.trackFileAssetIds[in.readShort()];
            trackFlags[idx] = in.readByte();
            trackNameTextIds[idx] = in.readInt();
         }

         this.trackDistricts = districts;
         this.trackAssetIds = trackFileIds;
         this.trackFlags = trackFlags;
         this.trackNames = trackNameTextIds;
         in.close();
      } catch (IOException e) {
      }

   }

   public final void setCurrentTrack(int index) {
      this.currentTrack = index;
   }

   public final int getCurrentTrack() {
      return this.currentTrack;
   }

   public final byte getCurrentDistrict() {
      return this.trackDistricts[this.currentTrack];
   }

   public final short getCurrentTrackAssetId() {
      return this.trackAssetIds[this.currentTrack];
   }

   public final byte getTrackFlags(int index) {
      return this.trackFlags[index];
   }

   public final int getTrackName(int index) {
      return this.trackNames[index];
   }

   /**
    * Rows are 16 pixels apart. The selected row is drawn on a highlight bar in font 0, and other
    * rows in font 1. Marked rows are indented 8 pixels with frame 318 drawn beside them. Toggle
    * rows show text 65 or 66 right-aligned at the widest item's width.
    */
   public final void drawMenuList(Graphics g, int x, int y, short[] menu, boolean highlight) {
      short current = getMenuCurrent(menu);
      short selected = menu[5];
      int barWidth = measureList(3, menu) + 2;

      for (int row = 0; row < menu[0]; ++row) {
         int rowY;
         int barY = (rowY = y + (row << 4)) - 1;
         int indent = 0;
         if (isRowMarked(menu, row)) {
            indent = 8;
         }

         if (row == selected && highlight) {
            this.drawBar(g, x - 6 + 2, barY, barWidth + 6 - 2);
            this.drawString(current, 0, indent + x + 2, barY + 1, 20);
         } else {
            this.drawString(menu[row + 8], 1, x + indent, rowY, 20);
         }

         if (isRowMarked(menu, row)) {
            AnimationManager.drawFrame(g, 318, 0, x, rowY - 1);
         }

         if (hasRowToggle(menu, row)) {
            int toggleX = x + measureList(3, menu);
            this.drawString(isRowFlagSet(menu, row) ? 65 : 66, 3, toggleX, rowY - 1, 24);
         }
      }

   }

   /**
    * Sets the visible row count to height / 16, capped at the item count, then draws the rows from
    * the scroll offset. Each row shows brand plus model name, found by looking up the model whose
    * name id is the item. Toggles sit at 13/16 of the width, for example at x 143 on a 176-pixel
    * canvas.
    */
   public final void drawScrollList(Graphics g, int x, int y, int height, short[] menu, int barWidth) {
      short current = getMenuCurrent(menu);
      menu[7] = (short)(height / 16);
      if (menu[7] > menu[0]) {
         menu[7] = menu[0];
      }

      TextBuffer text = acquireText();

      for (int row = 0; row < menu[7]; ++row) {
         int item = row + menu[6];
         short carModel = this.findModelByName(menu[item + 8]);
         setIntText(text, this.modelBrands[carModel]);
         appendString(text, " ");
         appendIntText(text, menu[item + 8]);
         int rowY;
         int barY = (rowY = y + (row << 4)) - 1;
         if (current != menu[item + 8]) {
            drawTextBuffer(text, 1, x, rowY, 20);
         } else {
            this.drawBar(g, x - 2 - 2, barY, barWidth);
            drawTextBuffer(text, 3, x + 2, barY, 20);
         }

         if (hasRowToggle(menu, item)) {
            int toggleX = (this.getWidth() >> 1) + (this.getWidth() >> 2) + (this.getWidth() >> 4);
            this.drawString(isRowFlagSet(menu, item) ? 65 : 66, 3, toggleX, rowY, 24);
         }
      }

      releaseText(text);
   }

   /**
    * Draws a 3-pixel accent block in colour 100 followed by a bar of the given width in colour
    * 108, both 10 pixels tall.
    */
   public final void drawBar(Graphics g, int x, int y, int width) {
      AnimationManager.setColorIndex(g, 100);
      g.fillRect(x, y, 3, 10);
      AnimationManager.setColorIndex(g, 108);
      g.fillRect(x + 3, y, width, 10);
   }

   /**
    * The third and fourth arguments of each rectangle are right and bottom edges, not sizes, as
    * getViewWidth shows. It also restarts the tween at position 0.
    */
   public static void setViewport(int fromX, int fromY, int fromW, int fromH, int toX, int toY, int toW, int toH, int duration) {
      startX = fromX;
      startY = fromY;
      startRight = fromW;
      startBottom = fromH;
      endX = toX;
      endY = toY;
      endRight = toW;
      endBottom = toH;
      tweenLength = duration;
      tweenPos = 0;
   }

   public static boolean isTweenDone() {
      return tweenPos >= tweenLength;
   }

   /**
    * True once the tween has ended and a further 200 ms has passed.
    */
   public static boolean isTweenSettled() {
      return tweenPos >= tweenLength + 200;
   }

   public static int getViewX() {
      return viewX;
   }

   public static int getViewY() {
      return viewY;
   }

   public static int getViewWidth() {
      return viewRight - viewX;
   }

   public static int getViewHeight() {
      return viewBottom - viewY;
   }

   public static void setTween(int toX, int toY, int toW, int toH, int duration) {
      setViewport(viewX, viewY, viewRight, viewBottom, toX, toY, toW, toH, duration);
   }

   /**
    * Shrinks the current rectangle to its centre point over 200 ms.
    */
   public final void centerTween(int unused) {
      int centerX = viewX + viewRight >> 1;
      int centerY = viewY + viewBottom >> 1;
      setViewport(viewX, viewY, viewRight, viewBottom, centerX, centerY, centerX, centerY, 200);
   }

   /**
    * Moves the position on and places each edge at the matching fraction between its start and
    * end, using FixedMath. The position is held at no more than 200 past the length, so
    * isTweenSettled stays true and the counter does not keep growing.
    */
   public static void stepTween(int elapsed) {
      tweenPos += elapsed;
      int progress = FixedMath.invLerp(0, tweenLength, tweenPos);
      viewX = startX + FixedMath.mul(progress, endX - startX);
      viewY = startY + FixedMath.mul(progress, endY - startY);
      viewRight = startRight + FixedMath.mul(progress, endRight - startRight);
      viewBottom = startBottom + FixedMath.mul(progress, endBottom - startBottom);
      if (tweenPos > tweenLength + 200) {
         tweenPos = tweenLength + 200;
      }

   }

   public static void setTweenEnabled(boolean enabled) {
      tweenEnabled = enabled;
   }

   /**
    * Draws four L-shaped corner marks in colour 81, each with a 5-pixel horizontal arm and a
    * 4-pixel vertical arm, just outside the given edges.
    */
   public static void drawCorners(Graphics g, int left, int top, int right, int bottom) {
      AnimationManager.setColorIndex(g, 81);
      g.fillRect(left - 1, top - 1, 5, 1);
      g.fillRect(left - 1, top, 1, 4);
      g.fillRect(right - 4, top - 1, 5, 1);
      g.fillRect(right, top, 1, 4);
      g.fillRect(left - 1, bottom, 5, 1);
      g.fillRect(left - 1, bottom - 4, 1, 4);
      g.fillRect(right - 4, bottom, 5, 1);
      g.fillRect(right, bottom - 4, 1, 4);
   }

   public static int getRowHeight() {
      return getFontLineHeight(3) + 4;
   }

   /**
    * Puts the box at (5, 5) with the text area below a title row one title line plus 4 tall. Rows
    * per page are the lines that fit, less one for the footer, and the page count rounds up. For
    * example, 30 lines with 8 rows per page give 4 pages.
    */
   public final void setupList(int titleId, int textId, int width, int height) {
      this.listTitleId = titleId;
      this.listBoxX = 5;
      this.listBoxY = 5;
      this.listBoxWidth = width;
      this.listBoxHeight = height;
      this.listTextX = 7;
      this.listTextY = this.listBoxY + (getFontLineHeight(3) + 4) + 2;
      this.listTextWidth = width - 4;
      this.listTextHeight = height - (getFontLineHeight(3) + 4) - 4;
      this.prepareWrappedText(textId, 1, this.listTextWidth);
      this.listRowsPerPage = this.listTextHeight / getFontLineHeight(1) - 1;
      this.listPage = 0;
      this.listPages = (wrappedLines[0] + this.listRowsPerPage - 1) / this.listRowsPerPage;
      if (this.listPageLabel == null || this.listPageCountLabel == null) {
         this.listPageLabel = new TextBuffer(2);
         this.listPageCountLabel = new TextBuffer(2);
      }

      this.formatInt(this.listPage + 1, false, this.listPageLabel);
      this.formatInt(this.listPages, false, this.listPageCountLabel);
   }

   /**
    * 32784 is the LEFT flag plus the 4 key, and 65600 is the RIGHT flag plus the 6 key. The flags
    * are cleared after use, so a held key turns one page per press.
    */
   public final void scrollList(int keys) {
      if ((keys & 32784) != 0 && this.listPage > 0) {
         clearKeyFlags(32784);
         --this.listPage;
         this.formatInt(this.listPage + 1, false, this.listPageLabel);
      } else if ((keys & 65600) != 0 && this.listPage < this.listPages - 1) {
         clearKeyFlags(65600);
         ++this.listPage;
         this.formatInt(this.listPage + 1, false, this.listPageLabel);
      }

   }

   /**
    * Draws rows of 15 pixels that alternate between the two colour indices, starting with the
    * first.
    */
   public static void drawStripes(Graphics g, int x, int y, int width, int unused, int rows, int firstColor, int secondColor) {
      boolean first = true;

      for (int row = 0; row < rows; ++row) {
         AnimationManager.setColorIndex(g, first ? firstColor : secondColor);
         g.fillRect(x, y, width, 15);
         first = !first;
         y += 15;
      }

   }

   /**
    * Fills the box with colour 98 and outlines it in colour 96. With a title, it adds a divider
    * below the title row and centres the title in font 3.
    */
   public final void drawBox(Graphics g, int titleId, int x, int y, int width, int height) {
      int centerX = x + (width >> 1);
      AnimationManager.setColorIndex(g, 98);
      g.fillRect(x, y, width, height);
      AnimationManager.setColorIndex(g, 96);
      g.drawRect(x, y, width - 1, height - 1);
      if (titleId != -1) {
         g.fillRect(x, y + (getFontLineHeight(3) + 4) - 1, width - 1, 1);
         this.drawString(titleId, 3, centerX, y + 2, 17);
      }

   }

   /**
    * The footer is laid out from the right edge of the text area leftward: next arrow, page
    * counter, previous arrow, then label 82. The arrows appear only when a page exists in that
    * direction, and the counter reads current, text 83, total.
    */
   public final void drawListHeader(Graphics g) {
      int arrowHeight = Math.max(getFontLineHeight(2) - getFontBaselineOffset(2), AnimationManager.frameHeight(321, 0));
      int arrowWidth = AnimationManager.frameWidth(321, 0);
      int nextX;
      int counterX;
      int prevX;
      int labelX = (prevX = (counterX = (nextX = this.listTextX + this.listTextWidth - 2 - arrowWidth) - 3 - 10) - 12 - 3 - 2) - arrowWidth - 3;
      int footerY;
      int arrowY = (footerY = this.listTextY + this.listTextHeight - arrowHeight) + 1;
      this.drawBox(g, this.listTitleId, this.listBoxX, this.listBoxY, this.listBoxWidth, this.listBoxHeight);
      drawWrappedLines(1, this.listTextX, this.listTextY, 20, this.listPage * this.listRowsPerPage, this.listRowsPerPage);
      this.drawString(82, 2, labelX, footerY, 24);
      if (this.listPage != 0) {
         AnimationManager.drawFrame(g, 321, 0, prevX, arrowY);
      }

      TextBuffer text;
      (text = acquireText()).append(this.listPageLabel);
      appendIntText(text, 83);
      text.append(this.listPageCountLabel);
      drawTextBuffer(text, 2, counterX, footerY, 17);
      releaseText(text);
      if (this.listPage != this.listPages - 1) {
         AnimationManager.drawFrame(g, 322, 0, nextX, arrowY);
      }

   }

   /**
    * Wraps the text to the canvas width minus 20. The rows that fit are the height left after the
    * soft-key bar, title, margins, footer arrow and one spare line, and the count drops by one
    * more when that height is not an exact multiple. For example, 100 pixels at 14 per line give 6
    * rows. It then sizes the window for one more row than that.
    */
   public final void setupTextPages(int titleId, int textId) {
      this.textPagesTitleId = titleId;
      this.prepareWrappedText(textId, 1, this.getWidth() - 20);
      int arrowHeight = Math.max(getFontLineHeight(2) - getFontBaselineOffset(2), AnimationManager.frameHeight(321, 0));
      int lineHeight = getFontLineHeight(1);
      int available = this.getHeight() - AnimationManager.frameHeight(269, 0);
      int smallHeight = getFontLineHeight(1);
      int textHeight;
      int rows = (textHeight = available - (getFontLineHeight(3) + 2 + (smallHeight >> 1) + (smallHeight >> 2)) - arrowHeight - lineHeight) / lineHeight;
      if (textHeight % lineHeight != 0) {
         --rows;
      }

      this.pageIndex = 0;
      this.pageCount = (wrappedLines[0] + rows - 1) / rows;
      this.rowsPerPage = rows;
      if (this.textPageLabel == null || this.textPageCountLabel == null) {
         this.textPageLabel = new TextBuffer(2);
         this.textPageCountLabel = new TextBuffer(2);
      }

      this.formatInt(this.pageIndex + 1, false, this.textPageLabel);
      this.formatInt(this.pageCount, false, this.textPageCountLabel);
      this.setupWindow(true, this.getWidth() - 10 + 2 + 1, this.rowsPerPage + 1, 1);
   }

   /**
    * Uses the same key pairs as scrollList. The page label is refreshed on every call, even when
    * the page did not change.
    */
   public final int handleTextPageKeys(int keys) {
      if ((keys & 32784) != 0 && this.pageIndex > 0) {
         clearKeyFlags(32784);
         --this.pageIndex;
      } else if ((keys & 65600) != 0 && this.pageIndex < this.pageCount - 1) {
         clearKeyFlags(65600);
         ++this.pageIndex;
      }

      this.formatInt(this.pageIndex + 1, false, this.textPageLabel);
      return this.pageIndex;
   }

   /**
    * The box height adds the title glyph height, borders, 4-pixel margins and the rows less the
    * spacing below the last line. height starts at the full canvas height, so it is always
    * computed at least once.
    */
   public final void setupWindow(boolean unused, int width, int rows, int unusedStep) {
      int descent = getFontGlyphHeight(1);
      int lineHeight;
      int gap = (lineHeight = getFontLineHeight(1)) - descent;
      int height = this.getHeight();

      // Drop rows until the box fits above the soft key bar.
      while (height >= this.getHeight() - AnimationManager.frameHeight(269, 0)) {
         // Each pass removes one row while the box would reach into the soft-key bar, frame 269.
         if ((height = getFontGlyphHeight(3) + 4 + 1 + 4 + (rows * lineHeight - gap) + 4 + 1) >= this.getHeight() - AnimationManager.frameHeight(269, 0)) {
            --rows;
         }
      }

      // Sizes are stored in 16.16 form. The shown size starts equal to the full size.
      this.windowWidth = width << 16;
      this.windowHeight = height << 16;
      this.windowFont = 1;
      this.windowShownWidth = this.windowWidth;
      this.windowShownHeight = this.windowHeight;
      this.windowStripeGap = getFontLineHeight(this.windowFont) << 16;
   }

   public final int getWindowHeight() {
      return this.windowHeight >> 16;
   }

   public final int getWindowWidth() {
      return this.windowWidth >> 16;
   }

   public final int getWindowFont() {
      return this.windowFont;
   }

   public final int getWindowShownWidth() {
      return this.windowShownWidth >> 16;
   }

   /**
    * Draws the window centred on the given point: 6-pixel corner marks in colour 81, a body in
    * colour 115, an optional title band, alternating stripes and a dark bottom edge. It then
    * records the text area edges that drawTextPage reads.
    */
   public final void drawWindow(Graphics g, int titleId, int centerX, int centerY, int unused) {
      int boxW = this.windowShownWidth >> 16;
      int boxH = this.windowShownHeight >> 16;
      int halfW = boxW >> 1;
      int halfH = boxH >> 1;
      int left = centerX - halfW;
      int top = centerY - halfH;
      int outerLeft = left - 1 - 1;
      int outerTop = top - 1 - 1;
      int outerRight = left + boxW + 1 + 1;
      int outerBottom = top + boxH + 1 + 1;
      AnimationManager.setColorIndex(g, 81);
      g.fillRect(outerLeft, outerTop, 6, 1);
      g.fillRect(outerLeft, outerTop, 1, 6);
      g.fillRect(outerRight - 6, outerTop, 6, 1);
      g.fillRect(outerRight - 1, outerTop, 1, 6);
      g.fillRect(outerLeft, outerBottom - 1, 6, 1);
      g.fillRect(outerLeft, outerBottom - 6, 1, 6);
      g.fillRect(outerRight - 6, outerBottom - 1, 6, 1);
      g.fillRect(outerRight - 1, outerBottom - 6, 1, 6);
      AnimationManager.setColorIndex(g, 115);
      g.fillRect(left, top, boxW, boxH);
      int titleHeight = 0;
      if (titleId != -1) {
         titleHeight = getFontGlyphHeight(3) + 4;
      }

      int titleX = left + (boxW >> 1);
      int titleY = top + titleHeight - 2;
      int lineHeight = getFontLineHeight(this.windowFont);
      int titleBottom = top + titleHeight;
      if (titleId != -1) {
         AnimationManager.setColorIndex(g, 114);
         g.fillRect(left, top, boxW, titleHeight);
         int titleWidth = boxW - 6;
         // Scrolling-label entry 1 tracks the title. A new id resets its timer and offset and
         // measures its width, so the scroll restarts whenever the title changes.
         if (1 < displayIds.length) {
            if (displayIds[1] != titleId) {
               displayTimes[1] = 0L;
               displayIds[1] = titleId;
               displayTexts[1] = null;
               if (displayIds[1] != -1) {
                  displayWidths[1] = measureText(titleId, 3);
                  displayOffsets[1] = 0;
               }
            }

            // Anchor 65 is HCENTER plus BASELINE. A title that fits is drawn once. Otherwise two
            // copies 20 pixels apart scroll inside a clip as wide as the band, matching the cycle
            // length used by updateDisplayTimes.
            if (displayWidths[1] <= titleWidth) {
               this.drawString(titleId, 3, titleX, titleY, 65);
            } else {
               // Titles wider than the box scroll as a marquee inside a clip.
               int clipX = g.getClipX();
               int clipY = g.getClipY();
               int clipWidth = g.getClipWidth();
               int clipHeight = g.getClipHeight();
               g.setClip(titleX - (titleWidth >> 1), clipY, titleWidth, clipHeight);
               this.drawString(displayIds[1], 3, titleX - displayOffsets[1], titleY, 65);
               this.drawString(displayIds[1], 3, titleX - displayOffsets[1] + displayWidths[1] + 20, titleY, 65);
               g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
         }
      }

      AnimationManager.setColorIndex(g, 113);
      g.fillRect(left, top, boxW, 1);
      g.fillRect(left, titleBottom, boxW, 1);
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // The stripes are clipped to the body below the title. Each stripe is one line tall and
      // repeats every line plus windowStripeGap, which shades every other text line.
      g.setClip(left, top + titleHeight, boxW, boxH - titleHeight);
      int stripeY = top + titleHeight + 1 + 4 + getFontGlyphHeight(this.windowFont) - lineHeight + 1;
      AnimationManager.setColorIndex(g, 117);

      for (; stripeY < top + boxH; stripeY = stripeY + lineHeight + (this.windowStripeGap >> 16)) {
         g.fillRect(left, stripeY, boxW, lineHeight);
      }

      // Restores the caller's clip before the bottom edge, so the edge line is not clipped away.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      AnimationManager.setColorIndex(g, 0);
      g.fillRect(left, top + boxH - 1, boxW, 1);
      this.windowLeft = left;
      this.windowTextTop = top + titleHeight + 1 + 4;
      this.windowTextBottom = top + boxH - 4;
   }

   /**
    * Draws the window 6 pixels above the canvas centre, then the current page of the shared
    * wrapped text. The footer is laid out right to left from the text's right edge, like
    * drawListHeader, with anchor 72 as RIGHT plus BASELINE.
    */
   public final void drawTextPage(Graphics g) {
      int centerX = this.getWidth() >> 1;
      int centerY = (this.getHeight() >> 1) - 6;
      this.drawWindow(g, this.textPagesTitleId, centerX, centerY, 3);
      int rows = this.rowsPerPage;
      int textX = this.windowLeft + 5;
      int textY = this.windowTextTop;
      int footerY = this.windowTextBottom;
      int boxW = this.windowShownWidth >> 16;
      int arrowWidth = AnimationManager.frameWidth(321, 0);
      int arrowY = footerY + 2 - TextRenderer.getLineHeight();
      int nextX;
      int counterX;
      int prevX;
      int labelX = (prevX = (counterX = (nextX = textX + boxW - arrowWidth - 10) - 10 - 2) - arrowWidth - 10 - 2) - arrowWidth - 2;
      drawWrappedLines(1, textX, textY, 20, this.pageIndex * rows, rows);
      this.drawString(82, 2, labelX, footerY, 72);
      if (this.pageIndex != 0) {
         AnimationManager.drawFrame(g, 321, 0, prevX, arrowY);
      }

      TextBuffer text;
      (text = acquireText()).append(this.textPageLabel);
      appendIntText(text, 83);
      text.append(this.textPageCountLabel);
      drawTextBuffer(text, 2, counterX, footerY, 65);
      releaseText(text);
      if (this.pageIndex != this.pageCount - 1) {
         AnimationManager.drawFrame(g, 322, 0, nextX, arrowY);
      }

   }

   /**
    * Turns a top-left position into the centre that drawWindow expects, using the shown window
    * size.
    */
   public final void drawWindowAt(Graphics g, int titleId, int x, int y) {
      this.drawWindow(g, titleId, x + (this.windowShownWidth >> 16 >> 1), y + (this.windowShownHeight >> 16 >> 1), 3);
   }

   /**
    * Each side draws its bar frame and then an icon from animation 268. When the left value is 276
    * or the right value is 275, four more bar frames widen that side and the value is drawn as a
    * text label instead, with anchor 33 as HCENTER plus BOTTOM.
    */
   public final void drawSoftKeyBar(Graphics g) {
      int leftKeyIcon = softKeyIcon(leftSoftKey);
      int rightKeyIcon = softKeyIcon(rightSoftKey);
      int width = this.getWidth();
      int height = this.getHeight();
      int iconWidth = AnimationManager.frameWidth(269, 0);
      int halfIcon = iconWidth >> 1;
      int rightX = width - halfIcon;
      if (leftKeyIcon != -1) {
         AnimationManager.drawFrame(g, 269, 0, 0, height);
         if (leftKeyIcon == 276) {
            AnimationManager.drawFrame(g, 269, 0, 15, height);
            AnimationManager.drawFrame(g, 269, 0, 30, height);
            AnimationManager.drawFrame(g, 269, 0, 45, height);
            AnimationManager.drawFrame(g, 269, 0, 60, height);
            this.drawString(leftKeyIcon, 0, halfIcon << 2, height, 33);
         } else {
            AnimationManager.drawFrame(g, 268, leftKeyIcon, halfIcon - 2, height);
         }
      }

      if (rightKeyIcon != -1) {
         AnimationManager.drawFrame(g, 270, 0, width, height);
         if (rightKeyIcon == 275) {
            int labelX = width - (halfIcon << 2);
            AnimationManager.drawFrame(g, 270, 0, width - 15, height);
            AnimationManager.drawFrame(g, 270, 0, width - 30, height);
            AnimationManager.drawFrame(g, 270, 0, width - 45, height);
            AnimationManager.drawFrame(g, 270, 0, width - 60, height);
            this.drawString(rightKeyIcon, 0, labelX, height, 33);
            return;
         }

         AnimationManager.drawFrame(g, 268, rightKeyIcon, rightX + 2, height);
      }

   }

   public final void drawLoadingBar(Graphics g, int percent) {
      this.drawPercentBar(g, percent, 0);
   }

   /**
    * Clears the screen to black and centres frame 308. Its anchors give the label position and the
    * top-left and bottom-right corners of the bar. The filled part is percent of the bar width,
    * for example 45 of 100 pixels, and is drawn as repeated frame 309 clipped to the bar.
    */
   public final void drawPercentBar(Graphics g, int percent, int offsetY) {
      int width = this.getWidth();
      int height = this.getHeight();
      int centerX = width >> 1;
      int centerY = (height >> 1) + offsetY;
      int[] marker = scratchInts;
      AnimationManager.setColorIndex(g, 0);
      g.fillRect(0, 0, width, height);
      AnimationManager.drawFrame(g, 308, 0, centerX, centerY);
      AnimationManager.findAnchor(marker, 308, 0, 0);
      this.drawString(38, 0, centerX + marker[0], centerY + marker[1], 17);
      AnimationManager.findAnchor(marker, 308, 0, 1);
      int barX = centerX + marker[0];
      int barY = centerY + marker[1];
      AnimationManager.findAnchor(marker, 308, 0, 2);
      int barWidth = centerX + marker[0] - barX;
      int barHeight = centerY + marker[1] - barY;
      int filled = barWidth * percent / 100;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(barX, barY, barWidth + 1, barHeight + 1);
      // Segments overlap by 2 pixels. One extra segment is drawn just left of the bar, so the
      // clipped edge starts filled even at 0 percent.
      int segment = AnimationManager.frameWidth(309, 0) - 2;
      AnimationManager.drawFrame(g, 309, 0, barX - segment, barY);

      for (int done = 0; done < filled; done += segment) {
         AnimationManager.drawFrame(g, 309, 0, barX + done, barY);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Each piece type holds four footprint ints, a point count and, for each point, three ints and
    * one byte. A read error leaves the tables unassigned.
    */
   private void loadTrackPieces() {
      try {
         DataInputStream in;
         byte pieceTypeCount = (in = new DataInputStream(this.resourceLoader.openStream(190))).readByte();
         int[][] footprints = new int[pieceTypeCount][4];
         int[][][] splinePoints = new int[pieceTypeCount][][];

         for (byte idx = 0; idx < pieceTypeCount; ++idx) {
            footprints[idx][0] = in.readInt();
            footprints[idx][1] = in.readInt();
            footprints[idx][2] = in.readInt();
            footprints[idx][3] = in.readInt();
            byte pointCount = in.readByte();
            splinePoints[idx] = new int[pointCount][4];

            for (byte point = 0; point < pointCount; ++point) {
               splinePoints[idx][point][0] = in.readInt();
               splinePoints[idx][point][1] = in.readInt();
               splinePoints[idx][point][2] = in.readInt();
               splinePoints[idx][point][3] = in.readByte();
            }
         }

         this.pieceBounds = footprints;
         this.piecePoints = splinePoints;
         in.close();
      } catch (IOException e) {
      }

   }

   public final int[] getPieceBounds(int index) {
      return this.pieceBounds[index];
   }

   public final int[][] getPiecePoints(int index) {
      return this.piecePoints[index];
   }

   /**
    * Two-pass read from stream 2 with unsigned counts. Each model stores byte indices mapped
    * through carTextIds for text and animation ids, two image-group ints, nine steering and nine
    * overlay animations, two spin animations, price, upgrade factor, flags, four bound values,
    * handling ints and a gear list.
    */
   private void loadCarModels() {
      try {
         DataInputStream header;
         int carModelCount = (header = new DataInputStream(this.resourceLoader.openStream(2))).readUnsignedByte();
         header.close();
         System.gc();
         short[] brandTextIds = new short[carModelCount];
         short[] modelTextIds = new short[carModelCount];
         short[] kinds = new short[carModelCount];
         int[] playerImageGroups = new int[carModelCount];
         int[] opponentImageGroups = new int[carModelCount];
         short[] rearViewAnimations = new short[carModelCount];
         short[] frontViewAnimations = new short[carModelCount];
         short[] iconsC = new short[carModelCount];
         short[] iconsD = new short[carModelCount];
         short[][] steeringAnimations = new short[carModelCount][];
         short[][] nitroAnimations = new short[carModelCount][];
         short[] spinLeftAnimations = new short[carModelCount];
         short[] spinRightAnimations = new short[carModelCount];
         int[] prices = new int[carModelCount];
         int[] upgradePriceFactors = new int[carModelCount];
         int[] flags = new int[carModelCount];
         int[][] collisionBounds = new int[carModelCount][];
         int[] lengths = new int[carModelCount];
         int[] widths = new int[carModelCount];
         int[] valuesC = new int[carModelCount];
         int[] brakeStrengths = new int[carModelCount];
         int[] offsetsB = new int[carModelCount];
         int[] offsetsC = new int[carModelCount];
         byte[] gearCounts = new byte[carModelCount];
         int[][] gearAccelerations = new int[carModelCount][];
         int[][] gearDownshiftSpeeds = new int[carModelCount][];
         int[][] gearTopSpeeds = new int[carModelCount][];
         DataInputStream in;
         int entries = (in = new DataInputStream(this.resourceLoader.openStream(2))).readUnsignedByte();

         for (int idx = 0; idx < entries; ++idx) {
            brandTextIds[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            modelTextIds[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            kinds[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            playerImageGroups[idx] = in.readInt();
            opponentImageGroups[idx] = in.readInt();
            rearViewAnimations[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            frontViewAnimations[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            iconsC[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            iconsD[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            short[] carSteeringAnimations = new short[9];

            for (int steeringPosition = 0; steeringPosition < 9; ++steeringPosition) {
               carSteeringAnimations[steeringPosition] = Renderable.carTextIds[in.readUnsignedByte()];
            }

            steeringAnimations[idx] = carSteeringAnimations;
            short[] carNitroAnimations = new short[9];

            for (int steeringPosition = 0; steeringPosition < 9; ++steeringPosition) {
               carNitroAnimations[steeringPosition] = Renderable.carTextIds[in.readUnsignedByte()];
            }

            nitroAnimations[idx] = carNitroAnimations;
            spinLeftAnimations[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            spinRightAnimations[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            prices[idx] = in.readInt();
            upgradePriceFactors[idx] = in.readInt();
            flags[idx] = in.readInt();
            int[] bounds = new int[4];

            // Bound values are scaled through FixedMath.mul as they are read. Length is then
            // bounds[3] - bounds[1] and width is bounds[2] - bounds[0].
            for (int corner = 0; corner < 4; ++corner) {
               bounds[corner] = FixedMath.mul(in.readInt(), 78643);
            }

            collisionBounds[idx] = bounds;
            lengths[idx] = bounds[3] - bounds[1];
            widths[idx] = bounds[2] - bounds[0];
            valuesC[idx] = in.readInt();
            brakeStrengths[idx] = in.readInt();
            offsetsB[idx] = in.readInt();
            offsetsC[idx] = in.readInt();
            byte gearCount = in.readByte();
            gearCounts[idx] = gearCount;
            gearAccelerations[idx] = new int[gearCount];
            gearDownshiftSpeeds[idx] = new int[gearCount];
            gearTopSpeeds[idx] = new int[gearCount];

            // Each gear stores its acceleration first and then its top speed. The downshift speed
            // is not stored: gear 0 gets 0 and every later gear derives it from the previous
            // gear's top speed through FixedMath.mul.
            for (int gear = 0; gear < gearCount; ++gear) {
               gearAccelerations[idx][gear] = in.readInt();
               gearTopSpeeds[idx][gear] = in.readInt();
               if (gear == 0) {
                  gearDownshiftSpeeds[idx][gear] = 0;
               } else {
                  gearDownshiftSpeeds[idx][gear] = FixedMath.mul(gearTopSpeeds[idx][gear - 1], 54591);
               }
            }
         }

         this.modelBrands = brandTextIds;
         this.modelNames = modelTextIds;
         this.partKinds = kinds;
         this.playerImageGroups = playerImageGroups;
         this.opponentImageGroups = opponentImageGroups;
         this.modelRearAnimations = rearViewAnimations;
         this.modelFrontAnimations = frontViewAnimations;
         this.iconC = iconsC;
         this.iconD = iconsD;
         this.modelSteeringAnimations = steeringAnimations;
         this.modelSteeringOverlayAnimations = nitroAnimations;
         this.modelSpinLeftAnimations = spinLeftAnimations;
         this.modelSpinRightAnimations = spinRightAnimations;
         this.modelPrices = prices;
         this.modelUpgradePriceFactors = upgradePriceFactors;
         this.modelFlags = flags;
         this.modelBounds = collisionBounds;
         this.modelLengths = lengths;
         this.modelWidths = widths;
         this.modelSteeringTimes = valuesC;
         this.modelBrakeStrengths = brakeStrengths;
         this.modelSteeringLimits = offsetsB;
         this.modelSteeringReturnRates = offsetsC;
         this.modelGearCounts = gearCounts;
         this.modelGearAccelerations = gearAccelerations;
         this.modelGearDownshiftSpeeds = gearDownshiftSpeeds;
         this.modelGearTopSpeeds = gearTopSpeeds;
         in.close();
      } catch (Exception e) {
      }

   }

   public final int getModelCount() {
      return this.modelNames.length;
   }

   public final short getModelName(int index) {
      return this.modelNames[index];
   }

   public final short getPartFlags(int index) {
      return this.partKinds[index];
   }

   /**
    * Chooses between two mode codes for the stage with a coin flip. It returns the first event of
    * that mode, then tries the other code, and returns -1 when neither occurs. Stages 0 and 2 look
    * only for code 1, and stages above 3 only for code 0.
    */
   public final int pickRandomEvent(int stage) {
      int firstCode;
      int secondCode;
      switch (stage) {
      case 0:
      case 2:
         firstCode = 1;
         secondCode = 1;
         break;
      case 1:
         firstCode = 2;
         secondCode = 4;
         break;
      case 3:
         firstCode = 1;
         secondCode = 2;
         break;
      default:
         firstCode = 0;
         secondCode = 0;
         break;
      }

      boolean useFirst = this.randomInt(0, 99) < 50;
      byte[] codes = this.eventModes[stage];

      for (int attempt = 2; attempt > 0; --attempt) {
         int wanted;
         if (useFirst) {
            wanted = firstCode;
         } else {
            wanted = secondCode;
         }

         for (int idx = 0; idx < codes.length; ++idx) {
            if (codes[idx] == wanted) {
               return idx;
            }
         }

         useFirst = !useFirst;
      }

      return -1;
   }

   /**
    * Index of the model whose name text id matches, or -1. drawScrollList uses it to find the
    * brand for a menu row.
    */
   public final byte findModelByName(short modelTextId) {
      int carModelCount = this.modelNames.length;

      for (byte idx = 0; idx != carModelCount; ++idx) {
         if (this.modelNames[idx] == modelTextId) {
            return idx;
         }
      }

      return -1;
   }

   public final int getModelPrice(int index) {
      return this.modelPrices[index];
   }

   public final int getModelUpgradePriceFactor(int index) {
      return this.modelUpgradePriceFactors[index];
   }

   /**
    * Counts models with flag bit 1 set.
    */
   public final int countDealerModels() {
      int count = 0;

      for (int idx = 0; idx < this.modelFlags.length; ++idx) {
         if (this.hasModelFlag(idx, 1)) {
            ++count;
         }
      }

      return count;
   }

   private boolean hasModelFlag(int index, int flag) {
      return (this.modelFlags[index] & flag) != 0;
   }

   /**
    * Cycles through the four chosen models. The modulo runs before each read, so the index wraps
    * back to 0 after the fourth.
    */
   public final int nextTrafficModel() {
      this.trafficModelIndex %= trafficModels.length;
      return trafficModels[this.trafficModelIndex++];
   }

   public static int[] getTrafficModels() {
      return trafficModels;
   }

   /**
    * Collects every model with flag bit 8, shuffles them with 128 random swaps and keeps the first
    * four. At least four such models must exist, or the final copy runs past the candidates.
    */
   public final void pickTrafficModels() {
      trafficModels = new int[4];
      int carModelCount = this.modelNames.length;
      int trafficCount = 0;

      for (int idx = 0; idx < carModelCount; ++idx) {
         if (this.hasModelFlag(idx, 8)) {
            ++trafficCount;
         }
      }

      int[] candidates = new int[trafficCount];
      int filled = 0;

      for (int idx = 0; idx < carModelCount; ++idx) {
         if (this.hasModelFlag(idx, 8)) {
            candidates[filled] = idx;
            ++filled;
         }
      }

      for (int swap = 0; swap < 128; ++swap) {
         int first = this.randomInt(0, candidates.length - 1);
         int second = this.randomInt(0, candidates.length - 1);
         if (first != second) {
            int held = candidates[first];
            candidates[first] = candidates[second];
            candidates[second] = held;
         }
      }

      for (int idx = 0; idx < trafficModels.length; ++idx) {
         trafficModels[idx] = candidates[idx];
      }

   }

   public final short getModelRearAnimation(int index) {
      return this.modelRearAnimations[index];
   }

   public final short getModelFrontAnimation(int index) {
      return this.modelFrontAnimations[index];
   }

   /**
    * Maps a road-object code to one of two animation ids depending on active. Codes 8 and 9 and
    * unknown codes give -1.
    */
   public static short getRoadObjectAnimation(int code, boolean active) {
      switch (code) {
      case 8:
      case 9:
         return -1;
      case 10:
         if (active) {
            return 211;
         }

         return 212;
      case 11:
         if (active) {
            return 242;
         }

         return 241;
      case 13:
         if (active) {
            return 246;
         }

         return 245;
      case 14:
         if (active) {
            return 214;
         }

         return 213;
      case 15:
         if (active) {
            return 240;
         }

         return 239;
      case 16:
         if (active) {
            return 248;
         }

         return 247;
      case 17:
         if (active) {
            return 244;
         }

         return 243;
      case 18:
         if (active) {
            return 258;
         }

         return 257;
      default:
         return -1;
      }
   }

   public final short getIconC(int index) {
      return this.iconC[index];
   }

   public final short getIconD(int index) {
      return this.iconD[index];
   }

   public final short[] getModelSteeringAnimations(int index) {
      return this.modelSteeringAnimations[index];
   }

   /**
    * Returns the stored int widened to a long and shifted left 16, so its bits lie from bit 16
    * upward.
    */
   public final long getPlayerImageGroups(int index) {
      return (long)this.playerImageGroups[index] << 16;
   }

   public final long getOpponentImageGroups(int index) {
      return (long)this.opponentImageGroups[index] << 16;
   }

   public final short[] getModelSteeringOverlayAnimations(int index) {
      return this.modelSteeringOverlayAnimations[index];
   }

   public final short getModelSpinLeftAnimation(int index) {
      return this.modelSpinLeftAnimations[index];
   }

   public final short getModelSpinRightAnimation(int index) {
      return this.modelSpinRightAnimations[index];
   }

   public final int[] getModelBounds(int index) {
      return this.modelBounds[index];
   }

   public final int getModelWidth(int index) {
      return this.modelWidths[index];
   }

   public final int getModelLength(int index) {
      return this.modelLengths[index];
   }

   public final int getModelSteeringTime(int index) {
      return this.modelSteeringTimes[index];
   }

   public final byte getPlayerGearCount() {
      return this.modelGearCounts[this.selectedModel];
   }

   public final byte getModelGearCount(int index) {
      return this.modelGearCounts[index];
   }

   public final int getModelFirstGearAcceleration(int index) {
      return this.modelGearAccelerations[index][0];
   }

   public final int[] getModelGearAccelerations(int index) {
      return this.modelGearAccelerations[index];
   }

   public final int[] getModelGearDownshiftSpeeds(int index) {
      return this.modelGearDownshiftSpeeds[index];
   }

   public final int[] getModelGearTopSpeeds(int index) {
      return this.modelGearTopSpeeds[index];
   }

   public final int getModelGearTopSpeed(int index, byte gear) {
      return this.modelGearTopSpeeds[index][gear];
   }

   /**
    * Two-pass read from stream 112. Each entry holds a short index into objectCarModels, a flags
    * byte widened to short, a short points value and an int impact value.
    */
   private void loadRoadObjects() {
      try {
         DataInputStream header;
         byte objectTypeCount = (header = new DataInputStream(this.resourceLoader.openStream(112))).readByte();
         header.close();
         System.gc();
         this.roadObjectModels = new short[objectTypeCount];
         this.roadObjectFlags = new short[objectTypeCount];
         this.roadObjectPoints = new short[objectTypeCount];
         this.roadObjectImpacts = new int[objectTypeCount];
         DataInputStream in;
         byte entries = (in = new DataInputStream(this.resourceLoader.openStream(112))).readByte();

         for (int idx = 0; idx < entries; ++idx) {
            this.roadObjectModels[idx] = Adjustments.objectCarModels[in.readShort()];
            this.roadObjectFlags[idx] = in.readByte();
            this.roadObjectPoints[idx] = in.readShort();
            this.roadObjectImpacts[idx] = in.readInt();
         }
         in.close();
      } catch (Exception e) {
      }

   }

   public final int getRoadObjectFlags(int index) {
      return this.roadObjectFlags[index];
   }

   public final int getRoadObjectPoints(int index) {
      return this.roadObjectPoints[index];
   }

   public final int getRoadObjectImpact(int index) {
      return this.roadObjectImpacts[index];
   }

   public final int getSelectedModel() {
      return this.selectedModel;
   }

   public final void setSelectedModel(int carModel) {
      this.selectedModel = carModel;
   }

   /**
    * Two-pass read from stream 82. Each stage stores a name index, an int and its events. Each
    * event stores mode, track index, laps, prize, a skipped short, goal, traffic density, first
    * and last opponent difficulty, traffic limit and flags, then dialogue groups and an opponent
    * list.
    */
   private void loadCareerEvents() {
      try {
         DataInputStream header;
         byte stageCount = (header = new DataInputStream(this.resourceLoader.openStream(82))).readByte();
         this.stageCount = stageCount;
         header.close();
         System.gc();
         this.stageNames = new short[stageCount];
         this.stateOffsets = new int[stageCount];
         this.stageEventCounts = new byte[stageCount];
         this.eventModes = new byte[stageCount][];
         this.eventTracks = new byte[stageCount][];
         this.eventLapCounts = new byte[stageCount][];
         this.eventPrizes = new int[stageCount][];
         this.eventGoals = new short[stageCount][];
         this.eventTrafficDensities = new int[stageCount][];
         this.eventFirstOpponentDifficulties = new int[stageCount][];
         this.eventLastOpponentDifficulties = new int[stageCount][];
         this.eventTrafficLimits = new byte[stageCount][];
         this.eventTrafficFlags = new byte[stageCount][];
         this.eventOpponentModels = new int[stageCount][][];
         this.eventDialogues = new short[stageCount][][][][];
         DataInputStream in;
         (in = new DataInputStream(this.resourceLoader.openStream(82))).readByte();

         for (int stage = 0; stage < stageCount; ++stage) {
            this.stageNames[stage] = FrameTables.stageAndTrackIds[in.readByte()];
            this.stateOffsets[stage] = in.readInt();
            byte eventCount = in.readByte();
            this.stageEventCounts[stage] = eventCount;
            this.eventModes[stage] = new byte[eventCount];
            this.eventTracks[stage] = new byte[eventCount];
            this.eventLapCounts[stage] = new byte[eventCount];
            this.eventPrizes[stage] = new int[eventCount];
            this.eventGoals[stage] = new short[eventCount];
            this.eventTrafficDensities[stage] = new int[eventCount];
            this.eventFirstOpponentDifficulties[stage] = new int[eventCount];
            this.eventLastOpponentDifficulties[stage] = new int[eventCount];
            this.eventTrafficLimits[stage] = new byte[eventCount];
            this.eventTrafficFlags[stage] = new byte[eventCount];
            this.eventOpponentModels[stage] = new int[eventCount][];
            this.eventDialogues[stage] = new short[eventCount][][][];

            for (int event = 0; event < eventCount; ++event) {
               this.eventModes[stage][event] = in.readByte();
               this.eventTracks[stage][event] = (byte)FrameTables.stageAndTrackIds[in.readByte()];
               this.eventLapCounts[stage][event] = in.readByte();
               this.eventPrizes[stage][event] = in.readInt();
               in.readShort();
               this.eventGoals[stage][event] = in.readShort();
               this.eventTrafficDensities[stage][event] = in.readInt();
               this.eventFirstOpponentDifficulties[stage][event] = in.readInt();
               this.eventLastOpponentDifficulties[stage][event] = in.readInt();
               this.eventTrafficLimits[stage][event] = in.readByte();
               this.eventTrafficFlags[stage][event] = in.readByte();
               this.eventDialogues[stage][event] = new short[5][][];
               byte scriptCount = in.readByte();

               // Each group names the dialogue slot it fills, which must be 0 to 4. Slots not
               // named stay null for that event.
               for (int group = 0; group < scriptCount; ++group) {
                  byte slot = in.readByte();
                  byte lineCount = in.readByte();
                  this.eventDialogues[stage][event][slot] = new short[lineCount][];

                  for (int line = 0; line < lineCount; ++line) {
                     this.eventDialogues[stage][event][slot][line] = new short[2];
                     this.eventDialogues[stage][event][slot][line][0] = FrameTables.dialoguePortraitIds[in.readByte()];
                     this.eventDialogues[stage][event][slot][line][1] = FrameTables.dialogueTextIds[in.readByte()];
                  }
               }

               byte rivalCount = in.readByte();
               this.eventOpponentModels[stage][event] = new int[rivalCount];

               for (int rival = 0; rival < rivalCount; ++rival) {
                  this.eventOpponentModels[stage][event][rival] = FrameTables.opponentModelIds[in.readByte()];
               }
            }
         }
         in.close();
      } catch (Exception e) {
      }

   }

   public final byte getStageCount() {
      return this.stageCount;
   }

   public final byte getLastStage() {
      return (byte)(this.stageCount - 1);
   }

   public final short getStageName(int stage) {
      return this.stageNames[stage];
   }

   public final byte getStageEventCount(int stage) {
      return this.stageEventCounts[stage];
   }

   public final byte getEventMode(int stage, int event) {
      return this.eventModes[stage][event];
   }

   /**
    * Maps an event mode code to its name text id, with 2 for unknown codes.
    */
   public static short getModeName(int code) {
      switch (code) {
      case 0:
         return 168;
      case 1:
         return 169;
      case 2:
         return 175;
      case 3:
         return 170;
      case 4:
         return 171;
      case 5:
         return 173;
      case 6:
         return 172;
      default:
         return 2;
      }
   }

   public final byte getEventTrack(int stage, int event) {
      return this.eventTracks[stage][event];
   }

   public final byte getEventLapCount(int stage, int event) {
      return this.eventLapCounts[stage][event];
   }

   /**
    * An event already won pays its prize combined with 16384 through FixedMath.mul, where 65536 is
    * the neutral factor used by getUpgradeScale.
    */
   public final int getEventPrize(int stage, int event) {
      if (wonEvents[stage][event]) {
         return FixedMath.mul(this.eventPrizes[stage][event], 16384);
      }

      return this.eventPrizes[stage][event];
   }

   public final short getEventGoal(int stage, int event) {
      return this.eventGoals[stage][event];
   }

   public final byte getCurrentEventMode() {
      return this.getEventMode(this.currentStage, this.currentEvent);
   }

   /**
    * getTimeLimit and getTargetScore both return the current event's goal value. Which meaning
    * applies depends on the event's mode.
    */
   public final short getTimeLimit() {
      return this.eventGoals[this.currentStage][this.currentEvent];
   }

   public final short getTargetScore() {
      return this.eventGoals[this.currentStage][this.currentEvent];
   }

   public final byte getLapCount() {
      return this.eventLapCounts[this.currentStage][this.currentEvent];
   }

   public final int getTrafficDensity() {
      return this.eventTrafficDensities[this.currentStage][this.currentEvent];
   }

   public final int getFirstOpponentDifficulty() {
      return this.eventFirstOpponentDifficulties[this.currentStage][this.currentEvent];
   }

   public final int getLastOpponentDifficulty() {
      return this.eventLastOpponentDifficulties[this.currentStage][this.currentEvent];
   }

   public final int getTrafficLimit() {
      return this.eventTrafficLimits[this.currentStage][this.currentEvent];
   }

   public final int getTrafficFlags() {
      return this.eventTrafficFlags[this.currentStage][this.currentEvent];
   }

   public final int[] getOpponentModels() {
      return this.eventOpponentModels[this.currentStage][this.currentEvent];
   }

   public final short[][][] getCurrentDialogues() {
      return this.eventDialogues[this.currentStage][this.currentEvent];
   }

   /**
    * Copies the selected model's handling into the player fields. The acceleration and top-speed
    * arrays are copied because career upgrades scale them in place, while the downshift array is
    * shared. In career mode, upgrade categories 2, 1, 0 and 3 scale steering time, acceleration,
    * top speed and nitro. Other modes get only the level-1 nitro scale.
    */
   public final void setupRace(int mode, int stage, int event) {
      this.mode = mode;
      this.currentStage = (byte)stage;
      this.currentEvent = (byte)event;
      int carModel = this.selectedModel;
      this.playerSteeringTime = this.modelSteeringTimes[carModel];
      this.playerBrakeStrength = this.modelBrakeStrengths[carModel];
      this.playerSteeringLimit = this.modelSteeringLimits[carModel];
      this.playerSteeringReturnRate = this.modelSteeringReturnRates[carModel];
      this.playerGearAccelerations = copyArray(this.modelGearAccelerations[carModel]);
      this.playerGearDownshiftSpeeds = this.modelGearDownshiftSpeeds[carModel];
      this.playerGearTopSpeeds = copyArray(this.modelGearTopSpeeds[carModel]);
      this.playerNitroScale = 65536;
      if (this.isCareer()) {
         this.playerSteeringTime = FixedMath.mul(this.playerSteeringTime, this.getPlayerUpgradeScale(2));
         int accelerationScale = this.getPlayerUpgradeScale(1);
         int topSpeedScale = this.getPlayerUpgradeScale(0);
         byte gearCount = this.getPlayerGearCount();

         for (int idx = 0; idx < gearCount; ++idx) {
            this.playerGearAccelerations[idx] = FixedMath.mul(this.playerGearAccelerations[idx], accelerationScale);
            this.playerGearTopSpeeds[idx] = FixedMath.mul(this.playerGearTopSpeeds[idx], topSpeedScale);
         }

         this.playerNitroScale = this.getPlayerUpgradeScale(3);
         return;
      }

      this.playerNitroScale = getUpgradeScale(3, 1);
   }

   public final int getPlayerSteeringTime() {
      return this.playerSteeringTime;
   }

   public final int getPlayerBrakeStrength() {
      return this.playerBrakeStrength;
   }

   public final int getPlayerSteeringLimit() {
      return this.playerSteeringLimit;
   }

   public final int getPlayerSteeringReturnRate() {
      return this.playerSteeringReturnRate;
   }

   public final int getPlayerNitroLevel() {
      return upgradeLevels[this.selectedModel][3];
   }

   public final int getPlayerNitroScale() {
      return this.playerNitroScale;
   }

   public final int[] getPlayerGearAccelerations() {
      return this.playerGearAccelerations;
   }

   public final int[] getPlayerGearDownshiftSpeeds() {
      return this.playerGearDownshiftSpeeds;
   }

   public final int[] getPlayerGearTopSpeeds() {
      return this.playerGearTopSpeeds;
   }

   /**
    * Scale for one upgrade category of the currently selected model.
    */
   private int getPlayerUpgradeScale(int category) {
      return this.getModelUpgradeScale(category, this.selectedModel);
   }

   public final int getModelUpgradeScale(int category, int carModel) {
      return getUpgradeScale(category, upgradeLevels[carModel][category]);
   }

   /**
    * Level 0 gives 65536, the neutral factor. A higher level reads that category's table at level
    * - 1, for example level 2 reads index 1.
    */
   public static int getUpgradeScale(int category, int level) {
      if (level > 0) {
         return upgradeScales[category][level - 1];
      }

      return 65536;
   }

   public final boolean isCareer() {
      return this.mode == 3;
   }

   public final boolean isQuickRace() {
      return this.mode == 0;
   }

   public final byte getCurrentStage() {
      return this.currentStage;
   }

   public final byte getCurrentEvent() {
      return this.currentEvent;
   }

   /**
    * Rotates the matrix by degrees about the vector (0, axisY, 0).
    */
   public static void rotateMatrix(Matrix4 matrix, int degrees, int axisY) {
      matrix.rotate(degrees, 0, axisY, 0);
   }

   /**
    * Translates on x and z with no vertical offset.
    */
   public static void translateMatrix(Matrix4 matrix, int x, int z) {
      matrix.translate(x, 0, z);
   }

   public static void scaleMatrix(Matrix4 matrix, int x, int y, int z) {
      matrix.scale(x, y, z);
   }

   public static void transformVertex(Matrix4 matrix, int[] vector) {
      matrix.transform(vector);
   }

   // Menu state layout: [0] item count, [1] unused marker, [2] toggle mask, [3] toggle values,
   // [4] marked rows, [5] selection, [6] scroll offset, [7] visible rows, [8..] item text ids.
   public static short[] createMenuState(int capacity) {
      // The eight header slots come first, so capacity is the number of items. Toggles, flags and
      // marks are bits of one short each, so only rows 0 to 15 can use them.
      return new short[capacity + 8];
   }

   /**
    * Empties the menu and clears the selection, scroll, visible rows, toggle mask and marks. The
    * toggle values in slot 3 are not touched.
    */
   public static void resetMenuState(short[] menu) {
      menu[1] = -1;
      menu[0] = 0;
      menu[5] = 0;
      menu[6] = 0;
      menu[7] = 0;
      menu[2] = 0;
      menu[4] = 0;
   }

   public static void addMenuItem(short[] menu, int textId) {
      addMenuItem(menu, textId, false, false);
   }

   /**
    * Appends the item after the current count without checking capacity. The toggle bit for the
    * row is set with its initial value, or cleared for a plain item.
    */
   public static void addMenuItem(short[] menu, int textId, boolean toggle, boolean toggleValue) {
      short row = menu[0];
      menu[row + 8] = (short)textId;
      if (toggle) {
         menu[2] |= 1 << row;
         setMenuRowFlag(menu, row, toggleValue);
      } else {
         menu[2] &= 0xffff ^ 1 << row;
      }

      ++menu[0];
   }

   public static short getMenuCount(short[] menu) {
      return menu[0];
   }

   public static short getMenuVisibleRows(short[] menu) {
      return menu[7];
   }

   /**
    * Width of the widest item in font 3. When any row has a toggle, it adds the wider of the on
    * and off labels plus 5 pixels.
    */
   public static int measureList(int unused, short[] menu) {
      int onWidth = measureText(65, 3);
      int offWidth = measureText(66, 3);
      int toggleWidth;
      if (onWidth > offWidth) {
         toggleWidth = onWidth;
      } else {
         toggleWidth = offWidth;
      }

      int toggleSpace = toggleWidth + 5;
      int widest = 0;

      for (int row = menu[0] - 1; row >= 0; --row) {
         int itemWidth;
         if ((itemWidth = measureText(menu[row + 8], 3)) > widest) {
            widest = itemWidth;
         }
      }

      if (menu[2] != 0) {
         widest += toggleSpace;
      }

      return widest;
   }

   public static short getMenuSelected(short[] menu) {
      return menu[5];
   }

   /**
    * Text id of the selected row, read from the item area after the eight header slots.
    */
   public static short getMenuCurrent(short[] menu) {
      return menu[8 + menu[5]];
   }

   public static void setMenuSelected(short[] menu, short row) {
      menu[5] = row;
   }

   public static void setMenuVisibleRows(short[] menu, int rows) {
      menu[7] = (short)rows;
   }

   public static void setMenuScroll(short[] menu, short offset) {
      menu[6] = offset;
   }

   /**
    * Selects the row holding textId, searching from the end, and falls back to row 0 when it is
    * absent.
    */
   public static void selectMenuValue(short[] menu, short textId) {
      for (int row = menu[0] - 1; row >= 0; --row) {
         if (menu[row + 8] == textId) {
            menu[5] = (short)row;
            return;
         }
      }

      menu[5] = 0;
   }

   /**
    * Moves forward with wrap-around and then moves the scroll window so the selection stays
    * visible. For example, with 10 items and 4 visible at scroll 0, going from 3 to 4 sets scroll
    * to 1, and going from 9 to 0 sets it back to 0.
    */
   public static void moveMenuNext(short[] menu) {
      menu[5] = (short)((menu[5] + 1) % menu[0]);
      if (menu[5] >= menu[6] + menu[7]) {
         menu[6] = (short)(menu[5] - menu[7] + 1);
      }

      if (menu[5] < menu[6]) {
         menu[6] = menu[5];
      }

   }

   /**
    * Moves back with wrap-around, so from row 0 it goes to the last row and the scroll becomes
    * count minus visible rows.
    */
   public static void moveMenuPrevious(short[] menu) {
      menu[5] = (short)((menu[5] + menu[0] - 1) % menu[0]);
      if (menu[5] < menu[6]) {
         menu[6] = menu[5];
      }

      if (menu[5] >= menu[6] + menu[7]) {
         menu[6] = (short)(menu[5] - menu[7] + 1);
      }

   }

   private static boolean hasRowToggle(short[] menu, int row) {
      return (menu[2] & 1 << row) != 0;
   }

   /**
    * Sets the bit with OR. It clears with XOR only when the bit is already set, because XOR alone
    * would flip a clear bit on.
    */
   public static void setMenuRowFlag(short[] menu, int row, boolean value) {
      if (value) {
         menu[3] |= 1 << row;
      } else if (isRowFlagSet(menu, row)) {
         menu[3] ^= 1 << row;
      }

   }

   private static boolean isRowMarked(short[] menu, int row) {
      return (menu[4] & 1 << row) != 0;
   }

   public static boolean isRowFlagSet(short[] menu, int row) {
      return (menu[3] & 1 << row) != 0;
   }

   public final int getWindowLeft() {
      return this.windowLeft;
   }

   public final int getWindowTextTop() {
      return this.windowTextTop;
   }

   /**
    * Index of the first stage whose boss is still pending. When every boss is beaten it returns
    * the number of flags, which is the last stage.
    */
   public final int getLatestOpenStage() {
      for (int idx = 0; idx < this.bossPending.length; ++idx) {
         if (this.bossPending[idx]) {
            return idx;
         }
      }

      return this.bossPending.length;
   }

   public final void markBossBeaten(int index) {
      this.bossPending[index] = false;
   }

   /**
    * A stage counts as complete when every event except mode-6 events has been won.
    */
   public final boolean isStageComplete(int stage) {
      for (int event = 0; event < this.stageEventCounts[stage]; ++event) {
         if (this.eventModes[stage][event] != 6 && !wonEvents[stage][event]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Stage 0 is never locked. Any other stage stays locked until the first mode-6 event of the
    * previous stage is won, and event 0 stands in when that stage has no mode-6 event.
    */
   public final boolean isStageLocked(int stage) {
      if (stage > 0) {
         --stage;
         int bossEvent = 0;

         for (int event = 0; event < this.stageEventCounts[stage]; ++event) {
            if (this.eventModes[stage][event] == 6) {
               bossEvent = event;
               break;
            }
         }

         return !wonEvents[stage][bossEvent];
      }

      return false;
   }

   /**
    * Hands the URL to the platform. Any exception is ignored.
    */
   public final void openUrl(String url) {
      try {
         this.app.platformRequest(url);
      } catch (Exception e) {
      }

   }

   /**
    * Package-level static accessors that let other classes in this package, given the canvas, read
    * these private fields.
    */
   static boolean accessRunning(GameCanvas canvas) {
      return canvas.running;
   }

   static MonkeyApp accessApp(GameCanvas canvas) {
      return canvas.app;
   }

   static boolean accessPaused(GameCanvas canvas) {
      return canvas.paused;
   }

   static boolean isRedrawPending() {
      return redrawPending;
   }

   /**
    * Always returns true after setting the flag, which paint clears again.
    */
   static boolean markRedrawPending() {
      redrawPending = true;
      return true;
   }
}
