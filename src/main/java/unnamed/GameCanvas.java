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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements SymbolTable, Adjustments, SoundResources, PermutationTable, GameAssets, Pausable, Renderable, FrameTables, FrameIds {
   private MonkeyApp app;
   private boolean running;
   private Widget currentWidget;
   private boolean paused;
   public String buyUri;
   public String moreGamesUri;
   private ResourceLoader resourceLoader = null;
   private SoundManager soundManager;
   private Random random;
   private static int[] scratchInts = new int[16];
   private boolean collectPending;
   private static GameCanvas instance = null;
   private static Timer timer = null;
   private static boolean redrawPending = false;
   private static int keyFlags;
   private static int softKeyState;
   private static int[] keyEvents;
   private static int keyEventCount;
   private static int softKeyLeft;
   private static int softKeyRight;
   private static Object[] fonts;
   private static byte[] readBuffer;
   private static final TextBuffer sharedText = new TextBuffer();
   private static final TextBuffer[] textPool = new TextBuffer[15];
   private static final boolean[] textPoolUsed = new boolean[15];
   private static int textPoolHead;
   private static TextBuffer numberBuffer;
   private static short[] resultBuffer;
   private static TextBuffer formatBuffer;
   private static short[][] fontWidths;
   private static TextBuffer[] glyphBuffers;
   private static int[] displayIds = new int[2];
   private static int[] displayWidths = new int[2];
   private static long[] displayTimes = new long[2];
   private static int[] displayOffsets = new int[2];
   private static TextBuffer[] displayTexts = new TextBuffer[2];
   private static FadeOverlay fadeOverlay = new FadeOverlay();
   private static boolean fadeRunning;
   private static int fadeLevel;
   private static int fadeDirection;
   private static int fadeSpeed;
   private static boolean fadeDone;
   private static int pendingScreen;
   private static int pendingParam;
   private boolean[] soundFlags;
   // Element 0 of each sequence holds how far the player has typed into the key codes that follow.
   private static final int[][] keyCombos = new int[][]{{0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35}, {0, 42, 42, 54, 54, 54, 51, 57, 35, 35}, {0, 42, 42, 57, 52, 54}, {0, 42, 42, 53, 54, 55, 51}};
   public final short comboCount;
   // Pairs of resource id and load-group mask, terminated by -1.
   public static final long[] soundTable = {103L, 2L, 110L, 2L, 104L, 2L, 204L, 2L, 203L, 2L, 196L, 1L, 180L, 2L, 194L, 1L,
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
   private static boolean musicOn;
   private static boolean vibrationOn;
   private static boolean sfxOn;
   private static boolean soundDisabled;
   private static int[] randomPool;
   private int randomIndex = 0;
   public static final short[] iconSetA = {73, 74};
   public static final short[] iconSetB = {72, 73, 74};
   public static final short[] iconSetC = {72, 73, 74};
   public static final short[] iconSetD = {76, 74};
   public static final short[] iconSetE = {77, 74};
   public static final short[] iconSetF = {77, 74};
   public static final short[] iconSetG = {77, 74};
   private static short[] spriteTypes;
   private static short[][] tileFrames;
   private static int[][] tileOffsets;
   private static int[][] tileExtents;
   private static byte settingsByte;
   private static boolean progressFlag;
   private static byte selectedMode;
   private static int money;
   private static boolean[][] flagGrid;
   private static byte[] collectedIds;
   private static byte collectCount;
   private static byte[] collectOrder;
   private static byte[][] slotValues;
   private static int[] slotTimes;
   private static int[] slotHighs;
   private static int[] slotTotals;
   private boolean[] pendingFlags;
   private byte selection;
   private int currentIndex;
   private byte partCount;
   private byte[] slotTypes;
   private short[] slotIds;
   private byte[] slotStates;
   private int[] slotExtras;
   private int mode;
   private byte rowIndex;
   private byte colIndex;
   private int baseAngle;
   private int speedA;
   private int speedB;
   private int speedC;
   private int[] currentBase;
   private int[] currentPoints;
   private int[] currentRanges;
   private int scaleFactor;
   private static boolean tweenEnabled;
   private static int viewX;
   private static int viewY;
   private static int viewW;
   private static int viewH;
   private static int startX;
   private static int startY;
   private static int startW;
   private static int startH;
   private static int endX;
   private static int endY;
   private static int endW;
   private static int endH;
   private static int tweenLength;
   private static int tweenPos;
   private int listX;
   private int listPage;
   private int listPages;
   private int listRowsPerPage;
   private int padX;
   private int padY;
   private int listW;
   private int listH;
   private int pad2;
   private int rowY;
   private int listLeft;
   private int listRight;
   private TextBuffer pageLabel = null;
   private TextBuffer totalLabel = null;
   private int selectedRow;
   private int pageIndex;
   private int pageCount;
   private int rowsPerPage;
   private TextBuffer pageLabel2 = null;
   private TextBuffer totalLabel2 = null;
   private int curX;
   private int curY;
   private int stepSize;
   private int fontIndex;
   private int targetX;
   private int targetY;
   private int[][] carSettings;
   private int[][][] carCurves;
   private short[] partIndices;
   private short[] partTypes;
   private short[] partKinds;
   private int[] partBases;
   private int[] partLimits;
   private short[] iconA;
   private short[] iconB;
   private short[] iconC;
   private short[] iconD;
   private short[][] partSlots;
   private short[][] partFrames;
   private short[] stateA;
   private short[] stateB;
   private int[] partStarts;
   private int[] partDelays;
   private int[] partFlags;
   private int[][] partSamples;
   private int[] partValuesA;
   private int[] partValuesB;
   private int[] partValuesC;
   private int[] partOffsetsA;
   private int[] partOffsetsB;
   private int[] partOffsetsC;
   private byte[] stateFlags;
   private int[][] partBase;
   private int[][] partPoints;
   private int[][] partRanges;
   private short[] sampleIds;
   private short[] sampleVols;
   private short[] sampleRates;
   private int[] sampleOffsets;
   private int selectedPart;
   private byte stateCount;
   private short[] stateIds;
   private int[] stateOffsets;
   private byte[] frameCounts;
   private byte[][] frameCodes;
   private byte[][] frameLinks;
   private byte[][] frameTypes;
   private int[][] frameAttrs;
   private short[][] frameSprites;
   private int[][] frameX;
   private int[][] frameY;
   private int[][] frameZ;
   private byte[][] frameFlagsA;
   private byte[][] frameFlagsB;
   private int[][][] frameRefs;
   private short[][][][][] frameRanges;
   private int gridLeft = 0;
   private int gridTop = 0;
   private int gridBottom = 0;

   public final ResourceLoader getResourceLoader() {
      return this.resourceLoader;
   }

   public final SoundManager getSoundManager() {
      return this.soundManager;
   }

   public final int getHalfWidth() {
      return this.getWidth() >> 1;
   }

   public final int getHalfHeight() {
      return this.getHeight() >> 1;
   }

   public static void create(MonkeyApp app) {
      instance = new GameCanvas(app);
   }

   public static GameCanvas getInstance() {
      return instance;
   }

   private GameCanvas(MonkeyApp app) {
      TextRenderer.init(app);
      this.app = app;
      this.running = false;
      tweenEnabled = false;
      keyEvents = new int[8];
      keyEventCount = 0;
      this.collectPending = false;
      this.resourceLoader = new ResourceLoader();
      this.soundManager = new SoundManager(this.resourceLoader);
      this.random = new Random();
      short count;
      for (count = 0; soundTable[count << 1] != -1L; ++count) {
      }

      this.comboCount = count;
      AnimationManager.loadFrames(this.resourceLoader);
      AnimationManager.loadPalette(this.resourceLoader);
      AnimationManager.loadRegions(this.resourceLoader);
      this.loadCarData();
      this.loadCameraData();
      this.loadPartData();
      this.loadSoundData();
      this.loadTrackData();
      this.loadAnimData();
      RecordStore store = null;
      ByteArrayInputStream bytes = null;
      DataInputStream in = null;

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

      this.soundManager.setEnabled(musicOn);
      this.initDefaults();
      this.loadProgress();
      initFontTables();
      readBuffer = new byte[2600];
      TextRenderer.loadHeader(this.readResource("/hdr"));
      TextRenderer.setLanguage(0);
      Object[] loadedFonts = new Object[6];
      Image[] images = new Image[6];
      fonts = loadedFonts;
      String folder = "/" + TextRenderer.getLanguageFolder(0);

      try {
         images[0] = Image.createImage(folder + "font_small_orange.png");
         images[1] = Image.createImage(folder + "font_small_white.png");
         images[2] = Image.createImage(folder + "font_title_white.png");
         images[3] = Image.createImage(folder + "font_title_orange.png");
         images[4] = Image.createImage(folder + "font_numbers.png");
         images[5] = Image.createImage(folder + "font_tacho.png");
      } catch (IOException e) {
      }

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
      TextRenderer.loadStrings(0);
      TextRenderer.loadStringBank(1);
      TextRenderer.loadStringBank(2);
      readBuffer = null;
      collectGarbage();
      initTextPool();
      this.loadResources(1L);

      try {
         this.buyUri = ((MIDlet)this.app).getAppProperty("BUY-URI");
         this.moreGamesUri = ((MIDlet)app).getAppProperty("MoreGames_WAP_URI");
      } catch (Exception e) {
      }

   }

   public final synchronized void resetGame() {
      requestScreen(0, -1);
      new GameScreen(this);
      collectGarbage();
      this.paused = false;
   }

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
      this.setCollectPending(true);
      this.soundManager.unloadAll();
   }

   public final void showNotify() {
      if (this.paused) {
         this.resumeGame();
         this.startTimer();
      }

   }

   public final void hideNotify() {
      // MicroEmulator also hides the canvas that startApp sets current again, after showing it
      if (!this.isShown()) {
         this.pauseGame();
      }
   }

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

   public final void updateFrame(int elapsed) {
      int[] events = keyEvents;
      int released = 0;

      synchronized (events) {
         for (int idx = keyEventCount - 1; idx >= 0; --idx) {
            if (events[idx] < 0) {
               keyFlags &= ~-events[idx];
               if (-events[idx] == 131072 || -events[idx] == 262144 || -events[idx] == 524288) {
                  softKeyState = 0;
               }
            }
         }

         for (int idx = keyEventCount - 1; idx >= 0; --idx) {
            if (events[idx] > 0) {
               keyFlags |= events[idx];
               if (events[idx] == 524288) {
                  softKeyState |= 4;
               } else if (events[idx] == 262144) {
                  softKeyState |= softKeyLeft;
               } else if (events[idx] == 131072) {
                  softKeyState |= softKeyRight;
               }
            }
         }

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
      int step = elapsed;
      if (step > 130) {
         step = 130;
      }

      if (pendingScreen != -1) {
         int screen = pendingScreen;
         int param = pendingParam;
         if (this.currentWidget != null) {
            this.currentWidget.dispose();
            this.currentWidget = null;
            this.setCollectPending(true);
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

      clearFlags(released);
      if (this.collectPending) {
         collectGarbage();
         this.collectPending = false;
      }

      if (this.soundManager != null) {
         this.soundManager.tick(elapsed > 0 ? elapsed : 0);
      }

   }

   public final void stopGame() {
      this.soundManager.stopAll();
      this.running = false;
   }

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

   public final void resumeGame() {
      if (this.soundManager != null) {
         if (this.getMenuScreen() != null && this.getMenuScreen().overlayPage == 1) {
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

   public final synchronized void paint(Graphics g) {
      TextRenderer.setGraphics(g);
      if (this.currentWidget != null && this.running) {
         this.currentWidget.paint(g);
      }

      if (fadeLevel < 16777215) {
         FadeOverlay overlay = fadeOverlay;
         overlay.width = this.getWidth();
         overlay.height = this.getHeight();
         fadeOverlay.level = fadeLevel;
         overlay = fadeOverlay;
         int closed = (overlay.level & 255) * overlay.height >> 9;
         int barHeight = (overlay.height >> 1) - closed;
         g.setColor(0);
         g.fillRect(0, 0, overlay.width, barHeight);
         g.fillRect(0, 0 + overlay.height - barHeight, overlay.width, barHeight);
      }

      if (!fadeDone && (fadeDirection > 0 && fadeLevel >= 16777215 || fadeDirection < 0 && fadeLevel <= 0)) {
         fadeDone = true;
      }

      if (tweenEnabled) {
         drawCorners(g, viewX, viewY, viewW, viewH);
      }

      redrawPending = false;
   }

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
      case 35:
         return 1024;
      case 42:
         return 2048;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      default:
         switch (this.getGameAction(keyCode)) {
         case 1:
            return 8192;
         case 2:
            return 32768;
         case 5:
            return 65536;
         case 6:
            return 16384;
         case 8:
            return 4096;
         default:
            return 0;
         }
      }
   }

   public final void keyPressed(int keyCode) {
      int flag;
      if ((flag = this.keyToFlag(keyCode)) != 0 && keyEventCount < keyEvents.length) {
         synchronized (keyEvents) {
            keyEvents[keyEventCount++] = flag;
         }

         for (byte combo = 0; combo < keyCombos.length; ++combo) {
            int[] sequence = keyCombos[combo];
            int last = sequence.length - 1;
            int progress = sequence[0];
            if (sequence[progress + 1] == keyCode) {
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
                     this.soundFlags[combo] = true;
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

   public final void keyReleased(int keyCode) {
      int flag;
      if ((flag = this.keyToFlag(keyCode)) != 0 && keyEventCount < keyEvents.length) {
         synchronized (keyEvents) {
            keyEvents[keyEventCount++] = -flag;
         }
      }

   }

   public static void clearFlags(int flags) {
      keyFlags &= ~flags;
   }

   public static void clearSoftKeys() {
      softKeyState = 0;
      clearFlags(524288);
   }

   public static void setSoftKeys(int left, int right) {
      if (left != softKeyLeft) {
         softKeyLeft = left;
      }

      if (right != softKeyRight) {
         softKeyRight = right;
      }

   }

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

   private byte[] readResource(String path) {
      byte[] data = null;

      try {
         InputStream in;
         if ((in = this.getClass().getResourceAsStream(path)) != null) {
            int read = in.read(readBuffer);
            int offset = 0;
            int remaining = 2600;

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

   public final void drawString(int textId, int font, int x, int y, int anchor) {
      if (textId >= 0) {
         TextBuffer text = getText(textId);
         TextRenderer.setFont(fonts[font]);
         drawTextBuffer(text, font, x, y, anchor);
      }

   }

   public static void drawTextBuffer(TextBuffer text, int font, int x, int y, int anchor) {
      if (text != null) {
         TextRenderer.setFont(fonts[font]);
         if ((anchor & 2) != 0) {
            y -= (TextRenderer.getGlyphHeight() >> 1) - TextRenderer.getBaselineOffset();
            anchor &= ~2;
         }

         TextRenderer.drawText(text, x, y, anchor);
      }

   }

   public static int getFontAscent(int font) {
      TextRenderer.setFont(fonts[font]);
      return TextRenderer.getLineHeight();
   }

   public static int getFontDescent(int font) {
      TextRenderer.setFont(fonts[font]);
      return TextRenderer.getGlyphHeight();
   }

   public static int getFontSpace(int font) {
      TextRenderer.setFont(fonts[font]);
      return TextRenderer.getBaselineOffset();
   }

   private static TextBuffer getText(int textId) {
      if (textId <= 1) {
         return TextRenderer.getLanguageString(TextRenderer.getLanguage(), textId, sharedText);
      }

      return TextRenderer.getString(textId, sharedText);
   }

   public static int measureText(int textId, int font) {
      TextRenderer.setFont(fonts[font]);
      return TextRenderer.getTextWidth(getText(textId));
   }

   public final boolean containsSpace(int textId) {
      TextBuffer text = getText(textId);

      for (int idx = 0; idx < text.length; ++idx) {
         if (text.charAt(idx) == ' ') {
            return true;
         }
      }

      return false;
   }

   public static int measureBuffer(TextBuffer text) {
      TextRenderer.setFont(fonts[1]);
      return TextRenderer.getTextWidth(text);
   }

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

   private static final void initTextPool() {
      TextBuffer[] pool = textPool;

      for (int idx = 0; idx < 15; ++idx) {
         pool[idx] = new TextBuffer(50);
      }

      numberBuffer = new TextBuffer(12);
      textPoolHead = 0;
   }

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

   public static void appendString(TextBuffer out, String text) {
      int length = text.length();
      short start = out.length;

      for (int idx = 0; idx != length; ++idx) {
         out.setChar(start + idx, text.charAt(idx));
      }

      out.setLength(start + length);
   }

   public final void formatIntInto(TextBuffer out, int value) {
      TextBuffer digits = numberBuffer;
      this.formatInt(value, false, digits);
      out.append(digits);
   }

   private static void initFontTables() {
      resultBuffer = new short[255];
      resultBuffer[0] = 0;
      fontWidths = new short[4][10];

      for (int idx = 0; idx < 4; ++idx) {
         fontWidths[idx][0] = 0;
      }

      glyphBuffers = new TextBuffer[4];
   }

   public final int measureString(int textId, int font, int width) {
      if (textId <= 0) {
         return 0;
      }

      TextRenderer.setFont(fonts[font]);
      formatBuffer = getText(textId).copy();
      if (textId == 30) {
         String version = ((MIDlet)this.app).getAppProperty("MIDlet-Version");
         formatBuffer = formatBuffer.substitute(new TextBuffer[]{new TextBuffer(version)});
      }

      TextRenderer.wrapText(formatBuffer, resultBuffer, width, (short)124);
      return resultBuffer[0];
   }

   public static int getLastWidth() {
      return resultBuffer[0];
   }

   public static void drawFontText(int font, int x, int y) {
      TextRenderer.setFont(fonts[font]);
      TextRenderer.drawLines(formatBuffer, resultBuffer, 1, resultBuffer[0], x, y, 17);
   }

   public static void drawFontClip(int unused, int x, int y, int anchor, int firstLine, int maxLines) {
      TextRenderer.setFont(fonts[1]);
      int lines = Math.min(resultBuffer[0] - firstLine, maxLines);
      if ((anchor & 2) != 0) {
         y -= lines * TextRenderer.getLineHeight() >> 1;
         anchor = anchor ^ 2 | 16;
      }

      TextRenderer.drawLines(formatBuffer, resultBuffer, firstLine + 1, lines, x, y, anchor);
   }

   public static int prepareGlyphs(int slot, int textId, int font, int width) {
      TextRenderer.setFont(fonts[font]);
      if (textId <= 0) {
         return 0;
      }

      glyphBuffers[slot] = getText(textId).copy();
      TextRenderer.wrapText(glyphBuffers[slot], fontWidths[slot], width, (short)124);
      return fontWidths[slot][0];
   }

   public static int getGlyphWidth(int slot) {
      return fontWidths[slot][0];
   }

   public static void drawGlyphs(int slot, int font, int x, int y, int anchor) {
      TextRenderer.setFont(fonts[font]);
      TextRenderer.drawLines(glyphBuffers[slot], fontWidths[slot], 1, fontWidths[slot][0], x, y, anchor);
   }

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
                  displayTimes[idx] -= (long)((wrap << 10) / 20);
               }
            }
         }
      }

   }

   public static void fadeToWhite() {
      fadeLevel = 16777215;
      fadeDirection = -1;
      fadeRunning = true;
      fadeDone = false;
   }

   public static void fadeToGrey() {
      fadeLevel = 11184810;
      fadeDirection = -1;
      fadeRunning = true;
      fadeDone = false;
   }

   public static void fadeToBlack() {
      fadeLevel = 0;
      fadeDirection = 1;
      fadeRunning = true;
      fadeDone = false;
   }

   public static boolean isFadeDone() {
      return fadeDone;
   }

   public static boolean isFadeActive() {
      return fadeRunning && !fadeDone;
   }

   public static void setFadeSpeed(int speed) {
      fadeSpeed = speed;
   }

   public final void drawScanlines(Graphics g, boolean unused) {
      int height = this.getHeight();
      g.setColor(0);
      int width = this.getWidth();

      for (int y = 0; y < height; y += 2) {
         g.fillRect(0, y, width, 1);
      }

   }

   public static final void collectGarbage() {
      System.gc();
      Thread.yield();

      try {
         Thread.sleep(10L);
      } catch (InterruptedException e) {
      }

   }

   public final void setCollectPending(boolean now) {
      if (now) {
         collectGarbage();
         this.collectPending = false;
      } else {
         this.collectPending = true;
      }

   }

   private GameScreen getMenuScreen() {
      return this.currentWidget instanceof GameScreen ? (GameScreen)this.currentWidget : null;
   }

   public static void setPendingScreen() {
      requestScreen(1, -1);
   }

   public static void requestScreen(int screen, int param) {
      pendingScreen = screen;
      pendingParam = param;
   }

   public final int randomInt(int min, int max) {
      return min + this.random.nextInt(max + 1 - min);
   }

   public final int randomPercent() {
      return this.randomInt(0, 99);
   }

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

   public final boolean isSoundFlagSet(int index) {
      return this.soundFlags[index];
   }

   public final void clearSoundFlag(int index) {
      this.soundFlags[index] = false;
   }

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

   public final void playQueuedSounds() {
      this.soundManager.playQueued();
   }

   public final void clearLayers() {
      this.soundManager.playQueued();
      this.soundManager.stopAll();
   }

   private void loadResources(long unused) {
      ResourceLoader loader = this.resourceLoader;

      for (int idx = 0; soundTable[idx << 1] != -1L; ++idx) {
         if ((soundTable[(idx << 1) + 1] & 1L) != 0L) {
            int resourceId = (int)soundTable[idx << 1];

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

   public static void unloadResources(long groups) {
      for (int idx = 0; soundTable[idx << 1] != -1L; ++idx) {
         if ((soundTable[(idx << 1) + 1] & groups) != 0L) {
            AnimationManager.unloadImage((int)soundTable[idx << 1]);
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

   public static final int indexOfByte(int value, byte[] values) {
      for (int idx = 0; idx < values.length; ++idx) {
         if (values[idx] == value) {
            return idx;
         }
      }

      return -1;
   }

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

   private static void resetSettings() {
      musicOn = false;
      vibrationOn = true;
      sfxOn = true;
      settingsByte = 0;
   }

   public final void initDefaults() {
      int length = this.partTypes.length;
      if (this.soundFlags == null) {
         this.soundFlags = new boolean[4];
      }

      for (byte idx = 0; idx < 4; ++idx) {
         this.soundFlags[idx] = false;
      }

      progressFlag = false;
      selectedMode = 0;
      money = this.partStarts[0] + 2000;
      if (slotTimes == null) {
         slotTimes = new int[this.partCount];
      }

      clearInts(slotTimes, 0);
      if (slotHighs == null) {
         slotHighs = new int[this.partCount];
      }

      clearInts(slotHighs, 0);
      if (slotTotals == null) {
         slotTotals = new int[this.partCount];
      }

      clearInts(slotTotals, 0);
      if (flagGrid == null) {
         flagGrid = new boolean[this.stateCount][];
      }

      for (byte idx = 0; idx < flagGrid.length; ++idx) {
         if (flagGrid[idx] == null) {
            flagGrid[idx] = new boolean[this.frameCounts[idx]];
         }

         clearBooleans(flagGrid[idx], false);
      }

      if (collectedIds == null) {
         collectedIds = new byte[length];
      }

      if (collectOrder == null) {
         collectOrder = new byte[length];
      }

      for (byte idx = 0; idx < length; ++idx) {
         collectedIds[idx] = -1;
         collectOrder[idx] = idx;
      }

      collectCount = 0;
      if (slotValues == null) {
         slotValues = new byte[length][4];
      }

      for (int idx = 0; idx < length; ++idx) {
         byte[] values = slotValues[idx];

         for (int slot = 0; slot < values.length; ++slot) {
            values[slot] = 0;
         }
      }

      byte pendingCount = (byte)(this.stateCount - 1);
      if (this.pendingFlags == null) {
         this.pendingFlags = new boolean[pendingCount];
      }

      for (int idx = 0; idx < pendingCount; ++idx) {
         this.pendingFlags[idx] = true;
      }

      soundDisabled = false;
   }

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
            int length = this.partTypes.length;

            for (byte idx = 0; idx < length; ++idx) {
               collectedIds[idx] = in.readByte();
               if (collectedIds[idx] != -1) {
                  ++collectCount;
                  this.removeValue(collectOrder, collectedIds[idx]);
               }
            }

            money = in.readInt();
            byte pendingCount = (byte)(this.stateCount - 1);

            for (int idx = 0; idx < pendingCount; ++idx) {
               this.pendingFlags[idx] = in.readBoolean();
            }

            for (int idx = 0; idx < length; ++idx) {
               for (int slot = 0; slot < 4; ++slot) {
                  slotValues[idx][slot] = in.readByte();
               }
            }

            for (byte state = 0; state < flagGrid.length; ++state) {
               for (byte frame = 0; frame < this.frameCounts[state]; ++frame) {
                  flagGrid[state][frame] = in.readBoolean();
               }
            }

            for (int idx = 0; idx < this.partCount; ++idx) {
               slotTimes[idx] = in.readInt();
               slotHighs[idx] = in.readInt();
               slotTotals[idx] = in.readInt();
            }
         } else {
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

   public final boolean saveProgress() {
      boolean failed = false;
      RecordStore store = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         int length = this.partTypes.length;
         out.writeInt(16);
         out.writeBoolean(progressFlag);
         out.writeBoolean(soundDisabled);
         out.writeByte(selectedMode);

         for (int idx = 0; idx < length; ++idx) {
            out.writeByte(collectedIds[idx]);
         }

         out.writeInt(money);
         byte pendingCount = (byte)(this.stateCount - 1);

         for (int idx = 0; idx < pendingCount; ++idx) {
            out.writeBoolean(this.pendingFlags[idx]);
         }

         for (int idx = 0; idx < length; ++idx) {
            for (int slot = 0; slot < 4; ++slot) {
               out.writeByte(slotValues[idx][slot]);
            }
         }

         for (byte state = 0; state < flagGrid.length; ++state) {
            for (byte frame = 0; frame < this.frameCounts[state]; ++frame) {
               out.writeBoolean(flagGrid[state][frame]);
            }
         }

         for (int idx = 0; idx < this.partCount; ++idx) {
            out.writeInt(slotTimes[idx]);
            out.writeInt(slotHighs[idx]);
            out.writeInt(slotTotals[idx]);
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

   private void loadTrackData() {
      try {
         DataInputStream header;
         byte count = (header = new DataInputStream(this.resourceLoader.openStream(193))).readByte();
         header.close();
         System.gc();
         short[] types = new short[count];
         short[] names = new short[count];
         short[] descriptions = new short[count];
         short[][] frames = new short[count][];
         int[][] offsets = new int[count][];
         int[][] extents = new int[count][];
         DataInputStream in;
         byte entries = (in = new DataInputStream(this.resourceLoader.openStream(193))).readByte();

         for (int idx = 0; idx < entries; ++idx) {
            types[idx] = Pausable.upgradeTextIds[in.readByte()];
            names[idx] = Pausable.upgradeTextIds[in.readByte()];
            descriptions[idx] = Pausable.upgradeTextIds[in.readByte()];
            byte levels = in.readByte();
            frames[idx] = new short[levels];
            offsets[idx] = new int[levels];
            extents[idx] = new int[levels];

            for (int level = 0; level < levels; ++level) {
               frames[idx][level] = Pausable.upgradeTextIds[in.readByte()];
               offsets[idx][level] = in.readInt();
               extents[idx][level] = in.readInt();
            }
         }

         spriteTypes = types;
         tileFrames = frames;
         tileOffsets = offsets;
         tileExtents = extents;
         in.close();
      } catch (Exception e) {
      }

   }

   public static short[] getSpriteTypes() {
      return spriteTypes;
   }

   public static short[][] getTileFrames() {
      return tileFrames;
   }

   public static int[][] getTileOffsets() {
      return tileOffsets;
   }

   public static byte getSlotValue(int part, int slot) {
      return slotValues[part][slot];
   }

   public final void setSlotValue(int part, int slot, byte level) {
      money -= FixedMath.mul(tileOffsets[slot][level - 1], this.partDelays[part]);
      slotValues[part][slot] = level;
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

   public static int getSlotTime(int index) {
      return slotTimes[index];
   }

   public static int getSlotHigh(int index) {
      return slotHighs[index];
   }

   public static int getSlotTotal(int index) {
      return slotTotals[index];
   }

   public final void recordBestTime(int value) {
      int previous;
      if ((previous = slotTimes[this.currentIndex]) <= 0 || value < previous) {
         slotTimes[this.currentIndex] = value;
      }

   }

   public final void recordMinimum(int value) {
      int previous;
      if ((previous = slotHighs[this.currentIndex]) == 0 || value < previous) {
         slotHighs[this.currentIndex] = value;
      }

   }

   public final void recordMaximum(int value) {
      int previous;
      if ((previous = slotHighs[this.currentIndex]) == 0 || value > previous) {
         slotHighs[this.currentIndex] = value;
      }

   }

   public final void recordTotal(int value) {
      int previous;
      if ((previous = slotTotals[this.currentIndex]) == 0 || value > previous) {
         slotTotals[this.currentIndex] = value;
      }

   }

   public final void collectItem(byte part) {
      money -= this.partStarts[part];
      byte[] ids = collectedIds;

      int idx;
      for (idx = 0; idx < ids.length && ids[idx] != -1; ++idx) {
      }

      ids[idx] = part;
      this.removeValue(collectOrder, part);
      ++collectCount;
   }

   public static boolean hasCollected(byte part) {
      for (int idx = 0; idx < collectedIds.length; ++idx) {
         if (collectedIds[idx] == part) {
            return true;
         }
      }

      return false;
   }

   public static byte getCollectCount() {
      return collectCount;
   }

   public static byte getCollectedValue(byte index) {
      return collectedIds[index];
   }

   private void removeValue(byte[] values, byte value) {
      int length = this.partTypes.length;
      int found = -1;

      for (int idx = 0; idx < length; ++idx) {
         if (values[idx] == value) {
            found = idx;
         }
      }

      if (found >= 0) {
         for (int idx = found; idx < collectedIds.length - 1; ++idx) {
            values[idx] = values[idx + 1];
         }

         values[length - 1] = -1;
      }

   }

   public static boolean isFlagAt(int state, int frame) {
      return flagGrid[state][frame];
   }

   public static void setFlagAt(int state, int frame) {
      flagGrid[state][frame] = true;
   }

   public final void setSelection(int value) {
      this.selection = (byte)value;
   }

   public final byte getSelection() {
      return this.selection;
   }

   public static void addMoney(int amount) {
      if ((money += amount) > 99999999) {
         money = 99999999;
      }

   }

   private void loadCarData() {
      try {
         DataInputStream header = new DataInputStream(this.resourceLoader.openStream(233));
         this.partCount = header.readByte();
         header.close();
         System.gc();
         byte count = this.partCount;
         byte[] types = new byte[count];
         short[] ids = new short[count];
         byte[] states = new byte[count];
         int[] extras = new int[count];
         DataInputStream in;
         (in = new DataInputStream(this.resourceLoader.openStream(233))).readByte();

         for (int idx = 0; idx < count; ++idx) {
            types[idx] = in.readByte();
            ids[idx] = FrameIds.frameIdsC[in.readShort()];
            states[idx] = in.readByte();
            extras[idx] = in.readInt();
         }

         this.slotTypes = types;
         this.slotIds = ids;
         this.slotStates = states;
         this.slotExtras = extras;
         in.close();
      } catch (IOException e) {
      }

   }

   public final void setCurrentIndex(int index) {
      this.currentIndex = index;
   }

   public final int getCurrentIndex() {
      return this.currentIndex;
   }

   public final byte getCurrentValue() {
      return this.slotTypes[this.currentIndex];
   }

   public final short getCurrentId() {
      return this.slotIds[this.currentIndex];
   }

   public final byte getSlotStateAt(int index) {
      return this.slotStates[index];
   }

   public final int getItemLabel(int index) {
      return this.slotExtras[index];
   }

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
            int textY = barY + 2;
            this.drawBar(g, x - 6 + 2, barY, barWidth + 6 - 2);
            this.drawString(current, 0, indent + x + 2, textY - 1, 20);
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

   public final void drawScrollList(Graphics g, int x, int y, int height, short[] menu, int barWidth) {
      short current = getMenuCurrent(menu);
      menu[7] = (short)(height / 16);
      if (menu[7] > menu[0]) {
         menu[7] = (short)menu[0];
      }

      TextBuffer text = acquireText();

      for (int row = 0; row < menu[7]; ++row) {
         int item = row + menu[6];
         short part = (short)this.findPartIndex(menu[item + 8]);
         setIntText(text, this.partIndices[part]);
         appendString(text, " ");
         appendIntText(text, menu[item + 8]);
         int rowY;
         int barY = (rowY = y + (row << 4)) - 1;
         if (current != menu[item + 8]) {
            drawTextBuffer(text, 1, x, rowY, 20);
         } else {
            int textY = barY + 1;
            this.drawBar(g, x - 2 - 2, barY, barWidth);
            drawTextBuffer(text, 3, x + 2, textY - 1, 20);
         }

         if (hasRowToggle(menu, item)) {
            int toggleX = (this.getWidth() >> 1) + (this.getWidth() >> 2) + (this.getWidth() >> 4);
            this.drawString(isRowFlagSet(menu, item) ? 65 : 66, 3, toggleX, rowY, 24);
         }
      }

      releaseText(text);
   }

   public final void drawBar(Graphics g, int x, int y, int width) {
      AnimationManager.setColorIndex(g, 100);
      g.fillRect(x, y, 3, 10);
      AnimationManager.setColorIndex(g, 108);
      g.fillRect(x + 3, y, width, 10);
   }

   public static void setViewport(int fromX, int fromY, int fromW, int fromH, int toX, int toY, int toW, int toH, int duration) {
      startX = fromX;
      startY = fromY;
      startW = fromW;
      startH = fromH;
      endX = toX;
      endY = toY;
      endW = toW;
      endH = toH;
      tweenLength = duration;
      tweenPos = 0;
   }

   public static boolean isTweenDone() {
      return tweenPos >= tweenLength;
   }

   public static boolean isTweenNearlyDone() {
      return tweenPos >= tweenLength + 200;
   }

   public static int getViewX() {
      return viewX;
   }

   public static int getViewY() {
      return viewY;
   }

   public static int getViewWidth() {
      return viewW - viewX;
   }

   public static int getViewHeight() {
      return viewH - viewY;
   }

   public static void setTween(int toX, int toY, int toW, int toH, int duration) {
      setViewport(viewX, viewY, viewW, viewH, toX, toY, toW, toH, duration);
   }

   public final void centerTween(int unused) {
      int centerX = viewX + viewW >> 1;
      int centerY = viewY + viewH >> 1;
      setViewport(viewX, viewY, viewW, viewH, centerX, centerY, centerX, centerY, 200);
   }

   public static void stepTween(int elapsed) {
      tweenPos += elapsed;
      int progress = FixedMath.progress(0, tweenLength, tweenPos);
      viewX = startX + FixedMath.mul(progress, endX - startX);
      viewY = startY + FixedMath.mul(progress, endY - startY);
      viewW = startW + FixedMath.mul(progress, endW - startW);
      viewH = startH + FixedMath.mul(progress, endH - startH);
      if (tweenPos > tweenLength + 200) {
         tweenPos = tweenLength + 200;
      }

   }

   public static void setTweenEnabled(boolean enabled) {
      tweenEnabled = enabled;
   }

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
      return getFontAscent(3) + 4;
   }

   public final void setupList(int titleId, int textId, int width, int height) {
      this.listX = titleId;
      this.padX = 5;
      this.padY = 5;
      this.listW = width;
      this.listH = height;
      this.pad2 = 7;
      this.rowY = this.padY + (getFontAscent(3) + 4) + 2;
      this.listLeft = width - 4;
      this.listRight = height - (getFontAscent(3) + 4) - 4;
      this.measureString(textId, 1, this.listLeft);
      this.listRowsPerPage = this.listRight / getFontAscent(1) - 1;
      this.listPage = 0;
      this.listPages = (resultBuffer[0] + this.listRowsPerPage - 1) / this.listRowsPerPage;
      if (this.pageLabel == null || this.totalLabel == null) {
         this.pageLabel = new TextBuffer(2);
         this.totalLabel = new TextBuffer(2);
      }

      this.formatInt(this.listPage + 1, false, this.pageLabel);
      this.formatInt(this.listPages, false, this.totalLabel);
   }

   public final void scrollList(int keys) {
      if ((keys & 32784) != 0 && this.listPage > 0) {
         clearFlags(32784);
         --this.listPage;
         this.formatInt(this.listPage + 1, false, this.pageLabel);
      } else if ((keys & 65600) != 0 && this.listPage < this.listPages - 1) {
         clearFlags(65600);
         ++this.listPage;
         this.formatInt(this.listPage + 1, false, this.pageLabel);
      }

   }

   public static void drawStripes(Graphics g, int x, int y, int width, int unused, int rows, int firstColor, int secondColor) {
      boolean first = true;

      for (int row = 0; row < rows; ++row) {
         AnimationManager.setColorIndex(g, first ? firstColor : secondColor);
         g.fillRect(x, y, width, 15);
         first = !first;
         y += 15;
      }

   }

   public final void drawBox(Graphics g, int titleId, int x, int y, int width, int height) {
      int centerX = x + (width >> 1);
      AnimationManager.setColorIndex(g, 98);
      g.fillRect(x, y, width, height);
      AnimationManager.setColorIndex(g, 96);
      g.drawRect(x, y, width - 1, height - 1);
      if (titleId != -1) {
         g.fillRect(x, y + (getFontAscent(3) + 4) - 1, width - 1, 1);
         this.drawString(titleId, 3, centerX, y + 2, 17);
      }

   }

   public final void drawListHeader(Graphics g) {
      int arrowHeight = Math.max(getFontAscent(2) - getFontSpace(2), AnimationManager.frameHeight(321, 0));
      int arrowWidth = AnimationManager.frameWidth(321, 0);
      int nextX;
      int counterX;
      int prevX;
      int labelX = (prevX = (counterX = (nextX = this.pad2 + this.listLeft - 2 - arrowWidth) - 3 - 10) - 12 - 3 - 2) - arrowWidth - 3;
      int footerY;
      int arrowY = (footerY = this.rowY + this.listRight - arrowHeight) + 1;
      this.drawBox(g, this.listX, this.padX, this.padY, this.listW, this.listH);
      drawFontClip(1, this.pad2, this.rowY, 20, this.listPage * this.listRowsPerPage, this.listRowsPerPage);
      this.drawString(82, 2, labelX, footerY, 24);
      if (this.listPage != 0) {
         AnimationManager.drawFrame(g, 321, 0, prevX, arrowY);
      }

      TextBuffer text;
      (text = acquireText()).append(this.pageLabel);
      appendIntText(text, 83);
      text.append(this.totalLabel);
      drawTextBuffer(text, 2, counterX, footerY, 17);
      releaseText(text);
      if (this.listPage != this.listPages - 1) {
         AnimationManager.drawFrame(g, 322, 0, nextX, arrowY);
      }

   }

   public final void setupGrid(int titleId, int textId) {
      this.selectedRow = titleId;
      this.measureString(textId, 1, this.getWidth() - 20);
      int arrowHeight = Math.max(getFontAscent(2) - getFontSpace(2), AnimationManager.frameHeight(321, 0));
      int lineHeight = getFontAscent(1);
      int available = this.getHeight() - AnimationManager.frameHeight(269, 0);
      int smallHeight = getFontAscent(1);
      int textHeight;
      int rows = (textHeight = available - (getFontAscent(3) + 2 + (smallHeight >> 1) + (smallHeight >> 2)) - arrowHeight - lineHeight) / lineHeight;
      if (textHeight % lineHeight != 0) {
         --rows;
      }

      this.pageIndex = 0;
      this.pageCount = (resultBuffer[0] + rows - 1) / rows;
      this.rowsPerPage = rows;
      if (this.pageLabel2 == null || this.totalLabel2 == null) {
         this.pageLabel2 = new TextBuffer(2);
         this.totalLabel2 = new TextBuffer(2);
      }

      this.formatInt(this.pageIndex + 1, false, this.pageLabel2);
      this.formatInt(this.pageCount, false, this.totalLabel2);
      this.setupScroll(true, this.getWidth() - 10 + 2 + 1, this.rowsPerPage + 1, 1);
   }

   public final int handleGridKey(int keys) {
      if ((keys & 32784) != 0 && this.pageIndex > 0) {
         clearFlags(32784);
         --this.pageIndex;
      } else if ((keys & 65600) != 0 && this.pageIndex < this.pageCount - 1) {
         clearFlags(65600);
         ++this.pageIndex;
      }

      this.formatInt(this.pageIndex + 1, false, this.pageLabel2);
      return this.pageIndex;
   }

   public final void setupScroll(boolean unused, int width, int rows, int unusedStep) {
      int descent = getFontDescent(1);
      int lineHeight;
      int gap = (lineHeight = getFontAscent(1)) - descent;
      int height = this.getHeight();

      // Drop rows until the box fits above the soft key bar.
      while (height >= this.getHeight() - AnimationManager.frameHeight(269, 0)) {
         if ((height = getFontDescent(3) + 4 + 1 + 4 + (rows * lineHeight - gap) + 4 + 1) >= this.getHeight() - AnimationManager.frameHeight(269, 0)) {
            --rows;
         }
      }

      this.targetX = width << 16;
      this.targetY = height << 16;
      this.fontIndex = 1;
      this.curX = this.targetX;
      this.curY = this.targetY;
      this.stepSize = getFontAscent(this.fontIndex) << 16;
   }

   public final int getScrollY() {
      return this.targetY >> 16;
   }

   public final int getScrollX() {
      return this.targetX >> 16;
   }

   public final int getScrollStep() {
      return this.fontIndex;
   }

   public final int getScrollTop() {
      return this.curX >> 16;
   }

   public final void drawScrollBox(Graphics g, int titleId, int centerX, int centerY, int unused) {
      int boxW = this.curX >> 16;
      int boxH = this.curY >> 16;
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
         titleHeight = getFontDescent(3) + 4;
      }

      int titleX = left + (boxW >> 1);
      int titleY = top + titleHeight - 2;
      int lineHeight = getFontAscent(this.fontIndex);
      int titleBottom = top + titleHeight;
      if (titleId != -1) {
         AnimationManager.setColorIndex(g, 114);
         g.fillRect(left, top, boxW, titleHeight);
         int titleWidth = boxW - 6;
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
      g.setClip(left, top + titleHeight, boxW, boxH - titleHeight);
      int stripeY = top + titleHeight + 1 + 4 + getFontDescent(this.fontIndex) - lineHeight + 1;
      AnimationManager.setColorIndex(g, 117);

      for (; stripeY < top + boxH; stripeY = stripeY + lineHeight + (this.stepSize >> 16)) {
         g.fillRect(left, stripeY, boxW, lineHeight);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      AnimationManager.setColorIndex(g, 0);
      g.fillRect(left, top + boxH - 1, boxW, 1);
      this.gridLeft = left;
      this.gridTop = top + titleHeight + 1 + 4;
      this.gridBottom = top + boxH - 4;
   }

   public final void drawGridPage(Graphics g) {
      int centerX = this.getWidth() >> 1;
      int centerY = (this.getHeight() >> 1) - 6;
      this.drawScrollBox(g, this.selectedRow, centerX, centerY, 3);
      int rows = this.rowsPerPage;
      int textX = this.gridLeft + 5;
      int textY = this.gridTop;
      int footerY = this.gridBottom;
      int boxW = this.curX >> 16;
      int arrowWidth = AnimationManager.frameWidth(321, 0);
      int arrowY = footerY + 2 - TextRenderer.getLineHeight();
      int nextX;
      int counterX;
      int prevX;
      int labelX = (prevX = (counterX = (nextX = textX + boxW - arrowWidth - 10) - 10 - 2) - arrowWidth - 10 - 2) - arrowWidth - 2;
      drawFontClip(1, textX, textY, 20, this.pageIndex * rows, rows);
      this.drawString(82, 2, labelX, footerY, 72);
      if (this.pageIndex != 0) {
         AnimationManager.drawFrame(g, 321, 0, prevX, arrowY);
      }

      TextBuffer text;
      (text = acquireText()).append(this.pageLabel2);
      appendIntText(text, 83);
      text.append(this.totalLabel2);
      drawTextBuffer(text, 2, counterX, footerY, 65);
      releaseText(text);
      if (this.pageIndex != this.pageCount - 1) {
         AnimationManager.drawFrame(g, 322, 0, nextX, arrowY);
      }

   }

   public final void drawScrollBoxAt(Graphics g, int titleId, int x, int y) {
      this.drawScrollBox(g, titleId, x + (this.curX >> 16 >> 1), y + (this.curY >> 16 >> 1), 3);
   }

   public final void drawSideIcons(Graphics g) {
      int rightIcon = softKeyIcon(softKeyRight);
      int leftIcon = softKeyIcon(softKeyLeft);
      int width = this.getWidth();
      int height = this.getHeight();
      int baseline = height;
      int iconWidth = AnimationManager.frameWidth(269, 0);
      int halfIcon = iconWidth >> 1;
      int rightX = width - halfIcon;
      if (rightIcon != -1) {
         AnimationManager.drawFrame(g, 269, 0, 0, height);
         if (rightIcon == 276) {
            AnimationManager.drawFrame(g, 269, 0, 15, height);
            AnimationManager.drawFrame(g, 269, 0, 30, height);
            AnimationManager.drawFrame(g, 269, 0, 45, height);
            AnimationManager.drawFrame(g, 269, 0, 60, height);
            this.drawString(rightIcon, 0, halfIcon << 2, baseline, 33);
         } else {
            AnimationManager.drawFrame(g, 268, rightIcon, halfIcon - 2, baseline);
         }
      }

      if (leftIcon != -1) {
         AnimationManager.drawFrame(g, 270, 0, width, height);
         if (leftIcon == 275) {
            int labelX = width - (halfIcon << 2);
            AnimationManager.drawFrame(g, 270, 0, width - 15, height);
            AnimationManager.drawFrame(g, 270, 0, width - 30, height);
            AnimationManager.drawFrame(g, 270, 0, width - 45, height);
            AnimationManager.drawFrame(g, 270, 0, width - 60, height);
            this.drawString(leftIcon, 0, labelX, baseline, 33);
            return;
         }

         AnimationManager.drawFrame(g, 268, leftIcon, rightX + 2, baseline);
      }

   }

   public final void drawLoadingBar(Graphics g, int percent) {
      this.drawPercentBar(g, percent, 0);
   }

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
      int segment = AnimationManager.frameWidth(309, 0) - 2;
      AnimationManager.drawFrame(g, 309, 0, barX - segment, barY);

      for (int done = 0; done < filled; done += segment) {
         AnimationManager.drawFrame(g, 309, 0, barX + done, barY);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private void loadCameraData() {
      try {
         DataInputStream in;
         byte count = (in = new DataInputStream(this.resourceLoader.openStream(190))).readByte();
         int[][] settings = new int[count][4];
         int[][][] curves = new int[count][][];

         for (byte idx = 0; idx < count; ++idx) {
            settings[idx][0] = in.readInt();
            settings[idx][1] = in.readInt();
            settings[idx][2] = in.readInt();
            settings[idx][3] = in.readInt();
            byte points = in.readByte();
            curves[idx] = new int[points][4];

            for (byte point = 0; point < points; ++point) {
               curves[idx][point][0] = in.readInt();
               curves[idx][point][1] = in.readInt();
               curves[idx][point][2] = in.readInt();
               curves[idx][point][3] = in.readByte();
            }
         }

         this.carSettings = settings;
         this.carCurves = curves;
         in.close();
      } catch (IOException e) {
      }

   }

   public final int[] getCarSettings(int index) {
      return this.carSettings[index];
   }

   public final int[][] getCarCurves(int index) {
      return this.carCurves[index];
   }

   private void loadPartData() {
      try {
         DataInputStream header;
         int count = (header = new DataInputStream(this.resourceLoader.openStream(2))).readUnsignedByte();
         header.close();
         System.gc();
         short[] indices = new short[count];
         short[] types = new short[count];
         short[] kinds = new short[count];
         int[] bases = new int[count];
         int[] limits = new int[count];
         short[] iconsA = new short[count];
         short[] iconsB = new short[count];
         short[] iconsC = new short[count];
         short[] iconsD = new short[count];
         short[][] slots = new short[count][];
         short[][] frames = new short[count][];
         short[] statesA = new short[count];
         short[] statesB = new short[count];
         int[] starts = new int[count];
         int[] delays = new int[count];
         int[] flags = new int[count];
         int[][] samples = new int[count][];
         int[] heights = new int[count];
         int[] widths = new int[count];
         int[] valuesC = new int[count];
         int[] offsetsA = new int[count];
         int[] offsetsB = new int[count];
         int[] offsetsC = new int[count];
         byte[] pointCounts = new byte[count];
         int[][] bases2 = new int[count][];
         int[][] ranges = new int[count][];
         int[][] points = new int[count][];
         DataInputStream in;
         int entries = (in = new DataInputStream(this.resourceLoader.openStream(2))).readUnsignedByte();

         for (int idx = 0; idx < entries; ++idx) {
            indices[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            types[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            kinds[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            bases[idx] = in.readInt();
            limits[idx] = in.readInt();
            iconsA[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            iconsB[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            iconsC[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            iconsD[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            short[] slotIds = new short[9];

            for (int slot = 0; slot < 9; ++slot) {
               slotIds[slot] = Renderable.carTextIds[in.readUnsignedByte()];
            }

            slots[idx] = slotIds;
            short[] frameIds = new short[9];

            for (int slot = 0; slot < 9; ++slot) {
               frameIds[slot] = Renderable.carTextIds[in.readUnsignedByte()];
            }

            frames[idx] = frameIds;
            statesA[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            statesB[idx] = Renderable.carTextIds[in.readUnsignedByte()];
            starts[idx] = in.readInt();
            delays[idx] = in.readInt();
            flags[idx] = in.readInt();
            int[] bounds = new int[4];

            for (int corner = 0; corner < 4; ++corner) {
               bounds[corner] = FixedMath.mul(in.readInt(), 78643);
            }

            samples[idx] = bounds;
            heights[idx] = bounds[3] - bounds[1];
            widths[idx] = bounds[2] - bounds[0];
            valuesC[idx] = in.readInt();
            offsetsA[idx] = in.readInt();
            offsetsB[idx] = in.readInt();
            offsetsC[idx] = in.readInt();
            byte pointCount = in.readByte();
            pointCounts[idx] = (byte)pointCount;
            bases2[idx] = new int[pointCount];
            ranges[idx] = new int[pointCount];
            points[idx] = new int[pointCount];

            for (int point = 0; point < pointCount; ++point) {
               bases2[idx][point] = in.readInt();
               points[idx][point] = in.readInt();
               if (point == 0) {
                  ranges[idx][point] = 0;
               } else {
                  ranges[idx][point] = FixedMath.mul(points[idx][point - 1], 54591);
               }
            }
         }

         this.partIndices = indices;
         this.partTypes = types;
         this.partKinds = kinds;
         this.partBases = bases;
         this.partLimits = limits;
         this.iconA = iconsA;
         this.iconB = iconsB;
         this.iconC = iconsC;
         this.iconD = iconsD;
         this.partSlots = slots;
         this.partFrames = frames;
         this.stateA = statesA;
         this.stateB = statesB;
         this.partStarts = starts;
         this.partDelays = delays;
         this.partFlags = flags;
         this.partSamples = samples;
         this.partValuesB = heights;
         this.partValuesA = widths;
         this.partValuesC = valuesC;
         this.partOffsetsA = offsetsA;
         this.partOffsetsB = offsetsB;
         this.partOffsetsC = offsetsC;
         this.stateFlags = pointCounts;
         this.partBase = bases2;
         this.partRanges = ranges;
         this.partPoints = points;
         in.close();
      } catch (Exception e) {
      }

   }

   public final int getPartCount() {
      return this.partTypes.length;
   }

   public final short getPartType(int index) {
      return this.partTypes[index];
   }

   public final short getPartFlags(int index) {
      return this.partKinds[index];
   }

   public final int pickSpawnIndex(int state) {
      int firstCode;
      int secondCode;
      switch (state) {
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
      byte[] codes = this.frameCodes[state];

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

   public final byte findPartIndex(short type) {
      int length = this.partTypes.length;

      for (byte idx = 0; idx != length; ++idx) {
         if (this.partTypes[idx] == type) {
            return idx;
         }
      }

      return -1;
   }

   public final int getPartStart(int index) {
      return this.partStarts[index];
   }

   public final int getPartDelay(int index) {
      return this.partDelays[index];
   }

   public final int countFlagged() {
      int count = 0;

      for (int idx = 0; idx < this.partFlags.length; ++idx) {
         if (this.hasPartFlag(idx, 1)) {
            ++count;
         }
      }

      return count;
   }

   private boolean hasPartFlag(int index, int flag) {
      return (this.partFlags[index] & flag) != 0;
   }

   public final int nextRandomSlot() {
      this.randomIndex %= randomPool.length;
      return randomPool[this.randomIndex++];
   }

   public static int[] getRandomPool() {
      return randomPool;
   }

   public final void initRandomPool() {
      randomPool = new int[4];
      int length = this.partTypes.length;
      int count = 0;

      for (int idx = 0; idx < length; ++idx) {
         if (this.hasPartFlag(idx, 8)) {
            ++count;
         }
      }

      int[] candidates = new int[count];
      int filled = 0;

      for (int idx = 0; idx < length; ++idx) {
         if (this.hasPartFlag(idx, 8)) {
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

      for (int idx = 0; idx < randomPool.length; ++idx) {
         randomPool[idx] = candidates[idx];
      }

   }

   public final short getIconA(int index) {
      return this.iconA[index];
   }

   public final short getIconB(int index) {
      return this.iconB[index];
   }

   public static short getIconForCode(int code, boolean active) {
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

   public final short[] getPartSlots(int index) {
      return this.partSlots[index];
   }

   public final long getPartOffsetX(int index) {
      return (long)this.partBases[index] << 16;
   }

   public final long getPartOffsetY(int index) {
      return (long)this.partLimits[index] << 16;
   }

   public final short[] getPartFrames(int index) {
      return this.partFrames[index];
   }

   public final short getStateA(int index) {
      return this.stateA[index];
   }

   public final short getStateB(int index) {
      return this.stateB[index];
   }

   public final int[] getPartSamples(int index) {
      return this.partSamples[index];
   }

   public final int getPartValueA(int index) {
      return this.partValuesA[index];
   }

   public final int getPartValueB(int index) {
      return this.partValuesB[index];
   }

   public final int getPartValueC(int index) {
      return this.partValuesC[index];
   }

   public final byte getCurrentFlags() {
      return this.stateFlags[this.selectedPart];
   }

   public final byte getFlagByte(int index) {
      return this.stateFlags[index];
   }

   public final int getPartBase(int index) {
      return this.partBase[index][0];
   }

   public final int[] getPartTable(int index) {
      return this.partBase[index];
   }

   public final int[] getPartRanges(int index) {
      return this.partRanges[index];
   }

   public final int[] getPartPoints(int index) {
      return this.partPoints[index];
   }

   public final int getPartPoint(int index, byte point) {
      return this.partPoints[index][point];
   }

   private void loadSoundData() {
      try {
         DataInputStream header;
         byte count = (header = new DataInputStream(this.resourceLoader.openStream(112))).readByte();
         header.close();
         System.gc();
         this.sampleIds = new short[count];
         this.sampleVols = new short[count];
         this.sampleRates = new short[count];
         this.sampleOffsets = new int[count];
         DataInputStream in;
         byte entries = (in = new DataInputStream(this.resourceLoader.openStream(112))).readByte();

         for (int idx = 0; idx < entries; ++idx) {
            this.sampleIds[idx] = Adjustments.deltas[in.readShort()];
            this.sampleVols[idx] = (short)in.readByte();
            this.sampleRates[idx] = in.readShort();
            this.sampleOffsets[idx] = in.readInt();
         }
         in.close();
      } catch (Exception e) {
      }

   }

   public final int getTileFlags(int index) {
      return this.sampleVols[index];
   }

   public final int computeScroll(int index) {
      return this.sampleRates[index];
   }

   public final int impactOf(int index) {
      return this.sampleOffsets[index];
   }

   public final int getSelectedPart() {
      return this.selectedPart;
   }

   public final void setSelectedPart(int part) {
      this.selectedPart = part;
   }

   private void loadAnimData() {
      try {
         DataInputStream header;
         byte count = (header = new DataInputStream(this.resourceLoader.openStream(82))).readByte();
         this.stateCount = count;
         header.close();
         System.gc();
         this.stateIds = new short[count];
         this.stateOffsets = new int[count];
         this.frameCounts = new byte[count];
         this.frameCodes = new byte[count][];
         this.frameLinks = new byte[count][];
         this.frameTypes = new byte[count][];
         this.frameAttrs = new int[count][];
         this.frameSprites = new short[count][];
         this.frameX = new int[count][];
         this.frameY = new int[count][];
         this.frameZ = new int[count][];
         this.frameFlagsA = new byte[count][];
         this.frameFlagsB = new byte[count][];
         this.frameRefs = new int[count][][];
         this.frameRanges = new short[count][][][][];
         DataInputStream in;
         (in = new DataInputStream(this.resourceLoader.openStream(82))).readByte();

         for (int state = 0; state < count; ++state) {
            this.stateIds[state] = FrameTables.frameIdsE[in.readByte()];
            this.stateOffsets[state] = in.readInt();
            byte frames = in.readByte();
            this.frameCounts[state] = frames;
            this.frameCodes[state] = new byte[frames];
            this.frameLinks[state] = new byte[frames];
            this.frameTypes[state] = new byte[frames];
            this.frameAttrs[state] = new int[frames];
            this.frameSprites[state] = new short[frames];
            this.frameX[state] = new int[frames];
            this.frameY[state] = new int[frames];
            this.frameZ[state] = new int[frames];
            this.frameFlagsA[state] = new byte[frames];
            this.frameFlagsB[state] = new byte[frames];
            this.frameRefs[state] = new int[frames][];
            this.frameRanges[state] = new short[frames][][][];

            for (int frame = 0; frame < frames; ++frame) {
               this.frameCodes[state][frame] = in.readByte();
               this.frameLinks[state][frame] = (byte)FrameTables.frameIdsE[in.readByte()];
               this.frameTypes[state][frame] = in.readByte();
               this.frameAttrs[state][frame] = in.readInt();
               in.readShort();
               this.frameSprites[state][frame] = in.readShort();
               this.frameX[state][frame] = in.readInt();
               this.frameY[state][frame] = in.readInt();
               this.frameZ[state][frame] = in.readInt();
               this.frameFlagsA[state][frame] = in.readByte();
               this.frameFlagsB[state][frame] = in.readByte();
               this.frameRanges[state][frame] = new short[5][][];
               byte groups = in.readByte();

               for (int group = 0; group < groups; ++group) {
                  byte slot = in.readByte();
                  byte entries = in.readByte();
                  this.frameRanges[state][frame][slot] = new short[entries][];

                  for (int entry = 0; entry < entries; ++entry) {
                     this.frameRanges[state][frame][slot][entry] = new short[2];
                     this.frameRanges[state][frame][slot][entry][0] = FrameTables.frameIdsI[in.readByte()];
                     this.frameRanges[state][frame][slot][entry][1] = FrameTables.frameIdsJ[in.readByte()];
                  }
               }

               byte refs = in.readByte();
               this.frameRefs[state][frame] = new int[refs];

               for (int ref = 0; ref < refs; ++ref) {
                  this.frameRefs[state][frame][ref] = FrameTables.frameIdsK[in.readByte()];
               }
            }
         }
         in.close();
      } catch (Exception e) {
      }

   }

   public final byte getStateCount() {
      return this.stateCount;
   }

   public final byte getLastStateIndex() {
      return (byte)(this.stateCount - 1);
   }

   public final short getStateId(int state) {
      return this.stateIds[state];
   }

   public final byte getFrameCount(int state) {
      return this.frameCounts[state];
   }

   public final byte getFrameCode(int state, int frame) {
      return this.frameCodes[state][frame];
   }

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

   public final byte getFrameLink(int state, int frame) {
      return this.frameLinks[state][frame];
   }

   public final byte getFrameType(int state, int frame) {
      return this.frameTypes[state][frame];
   }

   public final int getFrameAttr(int state, int frame) {
      if (flagGrid[state][frame]) {
         return FixedMath.mul(this.frameAttrs[state][frame], 16384);
      }

      return this.frameAttrs[state][frame];
   }

   public final short getFrameSprite(int state, int frame) {
      return this.frameSprites[state][frame];
   }

   public final byte getCurrentFrameCode() {
      return this.getFrameCode(this.rowIndex, this.colIndex);
   }

   public final short getTimeLimit() {
      return this.frameSprites[this.rowIndex][this.colIndex];
   }

   public final short getRankLimit() {
      return this.frameSprites[this.rowIndex][this.colIndex];
   }

   public final byte getCapacity() {
      return this.frameTypes[this.rowIndex][this.colIndex];
   }

   public final int getEventCount() {
      return this.frameX[this.rowIndex][this.colIndex];
   }

   public final int getGridStart() {
      return this.frameY[this.rowIndex][this.colIndex];
   }

   public final int getGridEnd() {
      return this.frameZ[this.rowIndex][this.colIndex];
   }

   public final int getEventDelay() {
      return this.frameFlagsA[this.rowIndex][this.colIndex];
   }

   public final int getEventState() {
      return this.frameFlagsB[this.rowIndex][this.colIndex];
   }

   public final int[] getCurrentFrameRefs() {
      return this.frameRefs[this.rowIndex][this.colIndex];
   }

   public final short[][][] getCurrentFrameRanges() {
      return this.frameRanges[this.rowIndex][this.colIndex];
   }

   public final void setFrame(int mode, int row, int col) {
      this.mode = mode;
      this.rowIndex = (byte)row;
      this.colIndex = (byte)col;
      int part = this.selectedPart;
      this.baseAngle = this.partValuesC[part];
      this.speedA = this.partOffsetsA[part];
      this.speedB = this.partOffsetsB[part];
      this.speedC = this.partOffsetsC[part];
      this.currentBase = copyArray(this.partBase[part]);
      this.currentRanges = this.partRanges[part];
      this.currentPoints = copyArray(this.partPoints[part]);
      this.scaleFactor = 65536;
      if (this.isSpecialMode()) {
         this.baseAngle = FixedMath.mul(this.baseAngle, this.getPartValue(2));
         int baseScale = this.getPartValue(1);
         int pointScale = this.getPartValue(0);
         byte points = this.getCurrentFlags();

         for (int idx = 0; idx < points; ++idx) {
            this.currentBase[idx] = FixedMath.mul(this.currentBase[idx], baseScale);
            this.currentPoints[idx] = FixedMath.mul(this.currentPoints[idx], pointScale);
         }

         this.scaleFactor = this.getPartValue(3);
         return;
      }

      this.scaleFactor = getLevelScale(3, 1);
   }

   public final int getBaseAngle() {
      return this.baseAngle;
   }

   public final int getSpeedA() {
      return this.speedA;
   }

   public final int getSpeedB() {
      return this.speedB;
   }

   public final int getSpeedC() {
      return this.speedC;
   }

   public final int getSelectedSlotLevel() {
      return slotValues[this.selectedPart][3];
   }

   public final int getScaleFactor() {
      return this.scaleFactor;
   }

   public final int[] getCurrentBase() {
      return this.currentBase;
   }

   public final int[] getCurrentRanges() {
      return this.currentRanges;
   }

   public final int[] getCurrentPoints() {
      return this.currentPoints;
   }

   private int getPartValue(int slot) {
      return this.getPartUpgradeScale(slot, this.selectedPart);
   }

   public final int getPartUpgradeScale(int slot, int part) {
      return getLevelScale(slot, slotValues[part][slot]);
   }

   public static int getLevelScale(int slot, int level) {
      if (level > 0) {
         return tileExtents[slot][level - 1];
      }

      return 65536;
   }

   public final boolean isSpecialMode() {
      return this.mode == 3;
   }

   public final boolean isNormalMode() {
      return this.mode == 0;
   }

   public final byte getRowIndex() {
      return this.rowIndex;
   }

   public final byte getColIndex() {
      return this.colIndex;
   }

   public static void drawFrame(Matrix4 renderer, int x, int z) {
      renderer.rotate(x, 0, z, 0);
   }

   public static void translateFrame(Matrix4 renderer, int x, int z) {
      renderer.translate(x, 0, z);
   }

   public static void scaleFrame(Matrix4 renderer, int x, int y, int z) {
      renderer.scale(x, y, z);
   }

   public static void transformFrame(Matrix4 renderer, int[] matrix) {
      renderer.transform(matrix);
   }

   // Menu state layout: [0] item count, [1] unused marker, [2] toggle mask, [3] toggle values,
   // [4] marked rows, [5] selection, [6] scroll offset, [7] visible rows, [8..] item text ids.
   public static short[] createMenuState(int capacity) {
      return new short[capacity + 8];
   }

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

   public static short getMenuTop(short[] menu) {
      return menu[7];
   }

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

   public static short getMenuCurrent(short[] menu) {
      return menu[8 + menu[5]];
   }

   public static void setMenuSelected(short[] menu, short row) {
      menu[5] = row;
   }

   public static void setMenuTop(short[] menu, int rows) {
      menu[7] = (short)rows;
   }

   public static void setMenuScroll(short[] menu, short offset) {
      menu[6] = offset;
   }

   public static void selectMenuValue(short[] menu, short textId) {
      for (int row = menu[0] - 1; row >= 0; --row) {
         if (menu[row + 8] == textId) {
            menu[5] = (short)row;
            return;
         }
      }

      menu[5] = 0;
   }

   public static void moveMenuNext(short[] menu) {
      menu[5] = (short)((menu[5] + 1) % menu[0]);
      if (menu[5] >= menu[6] + menu[7]) {
         menu[6] = (short)(menu[5] - menu[7] + 1);
      }

      if (menu[5] < menu[6]) {
         menu[6] = menu[5];
      }

   }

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

   public final int getMenuViewX() {
      return this.gridLeft;
   }

   public final int getMenuViewY() {
      return this.gridTop;
   }

   public final int getFirstUnlocked() {
      for (int idx = 0; idx < this.pendingFlags.length; ++idx) {
         if (this.pendingFlags[idx]) {
            return idx;
         }
      }

      return this.pendingFlags.length;
   }

   public final void clearPendingFlag(int index) {
      this.pendingFlags[index] = false;
   }

   public final boolean isStateComplete(int state) {
      for (int frame = 0; frame < this.frameCounts[state]; ++frame) {
         if (this.frameCodes[state][frame] != 6 && !flagGrid[state][frame]) {
            return false;
         }
      }

      return true;
   }

   public final boolean isNextStateReady(int state) {
      if (state > 0) {
         --state;
         int found = 0;

         for (int frame = 0; frame < this.frameCounts[state]; ++frame) {
            if (this.frameCodes[state][frame] == 6) {
               found = frame;
               break;
            }
         }

         return !flagGrid[state][found];
      }

      return false;
   }

   public final boolean isStateDone(int state) {
      byte frames = this.frameCounts[state];

      for (byte frame = 0; frame < frames; ++frame) {
         if (this.getFrameCode(state, frame) != 6 && !flagGrid[state][frame]) {
            return false;
         }
      }

      return true;
   }

   public final void openUrl(String url) {
      try {
         ((MIDlet)this.app).platformRequest(url);
      } catch (Exception e) {
      }

   }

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

   static boolean markRedrawPending() {
      redrawPending = true;
      return true;
   }
}
