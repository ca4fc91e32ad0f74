package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;

final class GameScreen extends Widget {
	private static final int GRID_SPACING_CLOSE = 15728640;
	private static final int GRID_SPACING_FAR = 32768000;
	private static final int CAMERA_DISTANCE = 6291456;
	private static final int[] pointBuffer = new int[4];
	private static Matrix4 levelData = new Matrix4();
	private static int tileSize = 36;
	private static int offsetX;
	private static int offsetY;
	private static int frameCount;
	private static int lapCount;
	private static int baseHeight;
	private static int anchorX;
	private static int maxSpeed = 50;
	private static int decayTimer;
	private static int baseY;
	private static int comboCount;
	private static int bonusPoints;
	private static int gravityLimit = 1310720;
	private static int accelRate = 212321;
	private static int brakeRate = 154415;
	private static short[] angleTable;
	private static short[] angleTable2;
	private static int curveFactor;
	private static int laneOffsetY;
	private static final short[] armFrameIds = {195, 194, 193, 192, 190, 196, 197, 198, 199};
	private static final short[] altKeyCodes = {-1, 164, 163, 162, 161, 165, 166, 167, -1};
	private int queueLimit;
	private int[] gateX;
	private int[] columnOffsets;
	private int[] gateWidth;
	private int[] gateHeight;
	private int baseY2;
	private int[] heightMap;
	private int drift;
	private int[] rowBuffer;
	private short[] cellValues;
	private int[] cellFlags2;
	private int[] curveTable;
	private int currentSegment = -1;
	private Animator activeSprite;
	private short[] bodyPartIds;
	private short[] overlayPartIds;
	private int distanceTravelled;
	private int horizonAngle;
	private Animator buttonNode;
	private Animator buttonUp;
	private Animator buttonDown;
	private Animator armSprite;
	private Animator buttonBack;
	private Animator buttonStart;
	private Animator buttonOk;
	private Animator labelSpeed;
	private Animator extraSprite;
	private short horizonRow;
	private short curveFlag;
	private int state;
	private int pendingState;
	private boolean gameOver = false;
	private boolean finished = false;
	public int currentLevel;
	private int ammo2;
	private short[] bufferB;
	private int gameMode;
	private byte alignment;
	private byte flags2;
	private int cameraX;
	private int cameraZ;
	private Car player;
	private byte altFlag;
	private int alertTimer;
	private TrackSpline grid;
	private Bounds[] cells;
	private int[] cellStartX;
	private int[] cellStartY;
	private short[] cellHeights;
	private byte[] cellTypes;
	private boolean[] cellFlags;
	private static int[][] colorLookup = new int[4][4];
	private TextBuffer backgroundImage;
	private int frameBudget;
	private int pageIndex;
	private int lapTarget;
	private Animator blinker;
	private boolean bonusActive;
	private int controlFlags;
	private boolean gameOver2;
	private int cornerCount;
	private int crashTimer2;
	private Animator labelScore;
	private TextBuffer caption;
	private int bonusLeft;
	private int bonusTotal;
	private boolean musicMuted;
	private int endReason;
	private int gridSpacing;
	private int scrollXSpeed;
	private int scrollYSpeed;
	private int pauseTicks;
	private int accentColor;
	private Animator carSprite;
	private boolean autoScroll;
	private int crashCooldown;
	private Car cursorSprite;
	private int hitBoxLeft;
	private int hitBoxTop;
	private int hitBoxRight;

   public final void onKey(int delta) {
      if(this.pendingState != -1) {
         if(GameCanvas.isFadeDone()) {
            int state1 = this.pendingState;
            this.pendingState = -1;
            GameCanvas.resetPending();
            this.setState(state1);
         }
         return;
      }

      if((this.owner.isKeyPressed(2) || this.owner.isKeyPressed(3)) && this.state == 6) {
         GameScreen canvas = this;
         GameCanvas canvas2;
         if((canvas2 = this.owner).isKeyPressed(2)) {
            if(canvas.gameMode == 7) {
               canvas2.clearKey(2);
               canvas.setFinished(true);
            } else {
               canvas.endReason = 1;
               canvas.finishRound();
            }
         } else if(canvas2.isKeyPressed(3)) {
            canvas2.clearKey(3);
            canvas.endReason = 2;
            canvas.finishRound();
         }
      }

      if(this.currentLevel != 0) {
         this.setBonusTime(delta);
         return;
      }

      switch(this.state) {
      case 0:
      case 2:
         // loading runs one step per frame; flags holds the progress up to 100
         if(this.flags < 100) {
            if(!GameCanvas.isFadeActive()) {
               GameCanvas canvas = this.owner;
               switch(this.pageIndex) {
               case 0:
                  this.caption = GameCanvas.createTextBuffer();
                  this.backgroundImage = GameCanvas.createTextBuffer();
                  this.flags = 3;
                  this.pageIndex++;
                  break;
               case 1:
                  this.flags = 5;
                  this.pageIndex++;
                  break;
               case 2:
                  try {
                     short assetId = canvas.nextAssetId();
                     ResourceLoader loader = canvas.getLoader();
                     this.grid.reset();
                     InputStream stream = loader.openStream(assetId);
                     DataInputStream data = new DataInputStream(stream);
                     int[] point = pointBuffer;
                     int[][] corners = colorLookup;
                     this.alignment = data.readByte();
                     this.rowBuffer = new int[this.alignment];
                     this.cellValues = new short[this.alignment];
                     this.cellFlags2 = new int[this.alignment];
                     this.cells = new Bounds[this.alignment];
                     Matrix4 matrix = levelData;
                     for(int piece = 0; piece < this.alignment; piece++) {
                        int pieceX = data.readInt();
                        int pieceZ = data.readInt();
                        short angle = data.readShort();
                        byte pieceFlags = data.readByte();
                        boolean mirrored = (pieceFlags & 1) != 0;
                        short frameId = Catalog.frameIds[data.readShort()];
                        this.cellFlags2[piece] = frameId;
                        matrix.reset();
                        GameCanvas.translateMatrix(matrix, pieceX, pieceZ);
                        if(mirrored) {
                           GameCanvas.scaleMatrix(matrix, -65536, 65536, 65536);
                        }
                        GameCanvas.rotateMatrix(matrix, -(angle << 16), 65536);
                        this.rowBuffer[piece] = data.readInt();
                        this.cellValues[piece] = data.readShort();
                        int[][] frameCorners = canvas.getFrameCorners(frameId);
                        for(int corner = 0; corner < frameCorners.length; corner++) {
                           System.arraycopy(frameCorners[corner], 0, point, 0, 3);
                           point[3] = 65536;
                           GameCanvas.multiplyVertex(matrix, point);
                           int tangent = frameCorners[corner][3];
                           if(mirrored) {
                              tangent = -tangent;
                           }
                           this.grid.addPoint(point[0], point[1], point[2], tangent, pieceFlags, piece);
                        }

                        // transform the four corners of the piece's footprint
                        int[] frameBounds = canvas.getFrameBounds(frameId);
                        corners[0][0] = frameBounds[0];
                        corners[0][1] = 0;
                        corners[0][2] = frameBounds[1];
                        corners[0][3] = 65536;
                        corners[1][0] = frameBounds[0];
                        corners[1][1] = 0;
                        corners[1][2] = frameBounds[3];
                        corners[1][3] = 65536;
                        corners[2][0] = frameBounds[2];
                        corners[2][1] = 0;
                        corners[2][2] = frameBounds[1];
                        corners[2][3] = 65536;
                        corners[3][0] = frameBounds[2];
                        corners[3][1] = 0;
                        corners[3][2] = frameBounds[3];
                        corners[3][3] = 65536;
                        GameCanvas.multiplyVertex(matrix, corners[0]);
                        GameCanvas.multiplyVertex(matrix, corners[1]);
                        GameCanvas.multiplyVertex(matrix, corners[2]);
                        GameCanvas.multiplyVertex(matrix, corners[3]);
                        this.cells[piece] = new Bounds();
                        int minX = Math.min(Math.min(corners[0][0], corners[1][0]),
                              Math.min(corners[2][0], corners[3][0]));
                        int minZ = Math.min(Math.min(corners[0][2], corners[1][2]),
                              Math.min(corners[2][2], corners[3][2]));
                        int maxX = Math.max(Math.max(corners[0][0], corners[1][0]),
                              Math.max(corners[2][0], corners[3][0]));
                        int maxZ = Math.max(Math.max(corners[0][2], corners[1][2]),
                              Math.max(corners[2][2], corners[3][2]));
                        Bounds bounds = this.cells[piece];
                        bounds.minX = minX;
                        bounds.minY = minZ;
                        bounds.maxX = maxX;
                        bounds.maxY = maxZ;
                     }

                     this.grid.recomputeTangents((this.flags2 & 2) == 0);
                     int pointCount = this.grid.getPointCount();
                     this.curveTable = new int[pointCount];
                     int tag = -1;
                     int nextTag = -1;
                     int runLength = 0;
                     int runIndex = 0;
                     for(int curveTableIndex = 0; curveTableIndex < pointCount; curveTableIndex++) {
                        if(tag != this.grid.getTag(curveTableIndex)) {
                           tag = this.grid.getTag(curveTableIndex);
                           nextTag = (tag + 1) % this.alignment;
                           runIndex = 0;
                           runLength = 0;
                           int scan = curveTableIndex;
                           while(tag == this.grid.getTag(scan)) {
                              scan++;
                              runLength++;
                           }
                        }
                        int span = this.rowBuffer[nextTag] - this.rowBuffer[tag];
                        int stepSize = FixedMath.divide(span, runLength << 16);
                        this.curveTable[curveTableIndex] = this.rowBuffer[tag] + stepSize * runIndex;
                        runIndex++;
                     }

                     short markerCount = data.readShort();
                     int[] projected = pointBuffer;
                     int[] startX = new int[markerCount];
                     int[] startY = new int[markerCount];
                     byte[] types = new byte[markerCount];
                     short[] heights = new short[markerCount];
                     boolean[] markerFlags = new boolean[markerCount];
                     for(int marker = 0; marker < markerCount; marker++) {
                        int markerX = data.readInt();
                        int markerZ = data.readInt();
                        types[marker] = (byte)Catalog.frameIds[data.readShort()];
                        byte cell = this.lookupCell(markerX, markerZ, -1);
                        heights[marker] = (short)cell;
                        this.grid.projectPoint(projected, markerX, markerZ, cell);
                        startX[marker] = projected[0];
                        startY[marker] = projected[1];
                        markerFlags[marker] = false;
                     }

                     this.cellStartX = startX;
                     this.cellStartY = startY;
                     this.cellHeights = heights;
                     this.cellTypes = types;
                     this.cellFlags = markerFlags;
                     int startPos = 0;
                     int endPos = this.grid.getTotalLength();
                     if((this.flags2 & 2) != 0) {
                        int startIndex = GameCanvas.findCellIndex(21, this.cellTypes);
                        startPos = this.cellStartY[startIndex];
                        int endIndex = GameCanvas.findCellIndex(22, this.cellTypes);
                        endPos = this.cellStartY[endIndex];
                        this.altFlag = 1;
                     }

                     this.cameraX = startPos;
                     this.cameraZ = endPos;
                     this.cornerCount = 0;
                     for(int marker = 0; marker < this.cellTypes.length; marker++) {
                        if(this.cellTypes[marker] == 4 || this.cellTypes[marker] == 5) {
                           this.cornerCount++;
                        }
                     }
                  } catch (IOException param) {
                  }

                  this.loadGlyphTables();
                  curveFactor = FixedMath.divide(angleTable[0] << 16, angleTable[63] << 16);
                  laneOffsetY = FixedMath.divide(65536 - curveFactor, 4128768);
                  this.heightMap = new int[64];
                  this.fillRandomOffsets();
                  this.gateX = new int[16];
                  this.columnOffsets = new int[16];
                  this.gateHeight = new int[16];
                  this.gateWidth = new int[16];
                  this.buildCurveTable();
                  this.updateRenderFlags();
                  this.flags = 10;
                  this.pageIndex++;
                  break;
               case 3:
                  this.flags = 15;
                  this.pageIndex++;
                  break;
               case 4:
                  if(this.updateLoading(delta)) {
                     this.frameBudget = Integer.MAX_VALUE;
                     baseHeight = ((Displayable)canvas).getHeight()
                           - AnimationManager.frameHeight(302, 0);
                     this.pageIndex++;
                  }
                  break;
               case 5:
                  this.lapTarget = canvas.isMultiplayer() ? canvas.getCount() : 1;
                  this.flags = 82;
                  this.pageIndex++;
                  break;
               case 6:
                  this.flags = 84;
                  this.pageIndex++;
                  break;
               case 7:
                  this.flags = 86;
                  this.pageIndex++;
                  break;
               case 8:
                  this.flags = 88;
                  this.pageIndex++;
                  break;
               case 9:
                  int skin = this.owner.pickSkin();
                  this.bodyPartIds = this.owner.getPartIds(skin);
                  this.overlayPartIds = this.owner.getOverlayIds(skin);
                  this.horizonRow = this.owner.getBodyLevel(skin);
                  this.curveFlag = this.owner.getBonusLevel(skin);
                  if(skin == 0) {
                     altKeyCodes[3] = 169;
                     altKeyCodes[4] = 168;
                     altKeyCodes[5] = 170;
                  } else {
                     altKeyCodes[3] = 162;
                     altKeyCodes[4] = 161;
                     altKeyCodes[5] = 165;
                  }

                  this.buttonNode = AnimationManager.newState();
                  this.buttonNode.play(171, true, false);
                  this.buttonNode.playing = false;
                  this.activeSprite = AnimationManager.newState();
                  this.activeSprite.play(this.bodyPartIds[4], true, true);
                  this.labelSpeed = AnimationManager.newState();
                  this.labelSpeed.play(this.overlayPartIds[4], true, true);
                  if(canvas.getCount() > 0) {
                     this.extraSprite = AnimationManager.newState();
                     this.extraSprite.play(180, true, true);
                     this.extraSprite.playing = false;
                  } else {
                     this.extraSprite = AnimationManager.newState();
                  }

                  this.buttonUp = AnimationManager.newState();
                  this.buttonUp.play(160, false, true);
                  this.buttonUp.playing = false;
                  this.buttonDown = AnimationManager.newState();
                  this.buttonDown.play(189, false, true);
                  this.buttonDown.playing = false;
                  this.buttonOk = AnimationManager.newState();
                  this.buttonOk.play(190, false, true);
                  this.buttonOk.playing = false;
                  this.armSprite = AnimationManager.newState();
                  this.buttonBack = AnimationManager.newState();
                  this.buttonBack.play(191, false, true);
                  this.buttonBack.playing = false;
                  this.buttonStart = AnimationManager.newState();
                  this.blinker = AnimationManager.newState();
                  this.flags = 90;
                  this.pageIndex++;
                  break;
               case 10:
                  SoundPlayer sound;
                  (sound = this.owner.getSound()).load(this.getDifficultyLevel());
                  sound.load(8);
                  canvas.playTrack(this.getDifficultyLevel());
                  this.flags = 93;
                  this.pageIndex++;
                  break;
               case 11:
                  this.pageIndex++;
                  break;
               case 12:
                  this.flags = 100;
                  this.finishRound();
                  break;
               default:
                  this.pageIndex = 0;
                  this.flags = 0;
                  break;
               }
            }
         }

         GameCanvas.tick((long)delta);
         break;
      case 3:
         int delta1 = delta;
         GameScreen canvas3 = this;
         this.queueLimit = 3000;
         canvas3.baseY2 = canvas3.computeSlope();
         canvas3.distanceTravelled += delta1;
         if(canvas3.distanceTravelled < canvas3.queueLimit) {
            canvas3.horizonAngle = FixedMath.multiply(
                  FixedMath.clamp(0, canvas3.queueLimit, canvas3.distanceTravelled),
                  3407872);
         } else {
            canvas3.setState(4);
         }

         this.updateIntro();
         break;
      case 4:
      case 7:
      case 11:
         int delta2 = delta;
         GameScreen canvas4 = this;
         int speed = delta2 << 6;
         if(canvas4.carSprite.index == 285 && !canvas4.carSprite.playing
               || canvas4.carSprite.index != 285
                     && canvas4.carSprite.index != canvas4.accentColor) {
            canvas4.carSprite.play(canvas4.accentColor, true, true);
         }

         canvas4.carSprite.advance(delta2);
         switch(canvas4.gridSpacing) {
         case 0:
            canvas4.scrollYSpeed += FixedMath.multiply(GRID_SPACING_CLOSE, speed);
            if(canvas4.scrollYSpeed >= 0) {
               canvas4.scrollYSpeed = 0;
               canvas4.gridSpacing = 1;
            }
            break;
         case 1:
            int fastAccel = canvas4.gameMode == 7 ? CAMERA_DISTANCE : GRID_SPACING_FAR;
            canvas4.scrollXSpeed += FixedMath.multiply(fastAccel, speed);
            if(canvas4.scrollXSpeed >= 0) {
               canvas4.scrollXSpeed = 0;
               canvas4.gridSpacing = 2;
            }
            break;
         case 3:
            int minScroll = canvas4.gameMode == 7 ? -3145728
                  : -(((Displayable)canvas4.owner).getWidth() << 16);
            int brakeAccel = canvas4.gameMode == 7 ? CAMERA_DISTANCE : GRID_SPACING_FAR;
            canvas4.scrollXSpeed -= FixedMath.multiply(brakeAccel, speed);
            if(canvas4.scrollXSpeed < minScroll) {
               canvas4.scrollXSpeed = minScroll;
               canvas4.gridSpacing = 4;
            }
            break;
         case 4:
            if(!canvas4.carSprite.playing) {
               canvas4.scrollYSpeed -= FixedMath.multiply(GRID_SPACING_CLOSE, speed);
               if(canvas4.scrollYSpeed < -canvas4.pauseTicks) {
                  canvas4.scrollYSpeed = -canvas4.pauseTicks;
                  canvas4.finishRound();
               }
            }
            break;
         default:
            break;
         }
         break;
      case 5:
         this.update(delta);
         break;
      case 6:
         if(this.gameMode == 7) {
            int delta4 = delta;
            GameScreen canvas6 = this;
            Car car1 = this.player;
            if(canvas6.crashCooldown >= 0) {
               canvas6.crashCooldown -= delta4;
            }

            // tutorial steps
            switch(canvas6.ammo2) {
            case 1:
               if(car1.isOnTrack() && car1.getOffsetSpan() < 245760) {
                  canvas6.enterLevel(2);
               }
               break;
            case 2:
               if(canvas6.autoScroll && canvas6.crashCooldown < 0) {
                  canvas6.enterLevel(3);
               }
               break;
            case 3:
               if(canvas6.crashCooldown < 0) {
                  if(canvas6.crashTimer2 == 0) {
                     canvas6.enterLevel(5);
                  } else if((canvas6.controlFlags & 1) == 0) {
                     canvas6.controlFlags = 3;
                  }
               }
               break;
            case 5:
               if(canvas6.autoScroll && canvas6.crashCooldown < 0) {
                  canvas6.enterLevel(6);
               }
               break;
            case 6:
               if(canvas6.autoScroll && !canvas6.cursorSprite.isBraking()) {
                  canvas6.enterLevel(7);
               }
               break;
            case 7:
               if(canvas6.autoScroll && canvas6.crashCooldown < 0) {
                  canvas6.endReason = 1;
                  canvas6.finishRound();
               }
               break;
            default:
               break;
            }

            int speed1 = delta4 << 6;
            switch(canvas6.hitBoxTop) {
            case 0:
               canvas6.hitBoxLeft += FixedMath.multiply(4587520, speed1);
               if(canvas6.hitBoxLeft > 0) {
                  canvas6.hitBoxLeft = 0;
                  canvas6.hitBoxTop = 1;
               }
               break;
            case 2:
               canvas6.hitBoxLeft -= FixedMath.multiply(4587520, speed1);
               if(canvas6.hitBoxLeft >> 16 <= -35) {
                  canvas6.hitBoxLeft = -2293760;
                  if(canvas6.hitBoxRight != -1 && canvas6.state == 6) {
                     canvas6.handleCrash();
                  }
               }
               break;
            default:
               break;
            }
         }

         this.update(delta);
         break;
      case 8:
      case 9:
      case 10:
         this.update(delta);
         if(this.state == 10) {
            if(this.bonusLeft > 0) {
               this.reduceDecayTimer(delta);
            } else {
               this.finishRound();
            }
         }
         break;
      case 12:
         if(!GameCanvas.isFadeActive()) {
            if(this.gameMode == 7) {
               this.setState(15);
            } else {
               this.setState(13);
            }
         }
         break;
      case 14:
         GameCanvas.tick((long)delta);
         break;
      case 15:
         this.owner.updateScreen();
         if(this.owner.isLoadDone()) {
            GameCanvas.showScreen(0, 6);
         } else if(this.owner.isMultiplayer()) {
            if(this.gameMode == 6 && this.gameOver) {
               GameCanvas.showScreen(0, 22);
            } else if(this.finished) {
               GameCanvas.showScreen(0, 23);
            } else {
               GameCanvas.showScreen(0, 21);
            }
         } else {
            GameCanvas.showScreen(0, 6);
         }
         break;
      default:
         break;
      }

      if(this.alertTimer > 0) {
         this.alertTimer -= delta;
      }

      this.setBonusTime(delta);
   }
}
