package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Widget {

   private static int globalTimer;
   private static int globalStep;
   private static int globalMode;
   private static int globalIndex;
   private static int globalLimit = 65;
   private static int globalOffset;
   private static int globalFlags;
   private static int globalSeed = 212321;
   private static short[] globalTable;
   private static final short[] bonusTextIds = {-1, 164, 163, 162, 161, 165, 166, 167, -1};
   private static final short[] statTextIds = {155, 154, 153, 152, 160, 156, 157, 158, 159};
   private static final short[] statAltTextIds = {184, 183, 182, 181, 189, 185, 186, 187, 188};
   private static final short[] optionTextIds = {67, 66, 65, 64, 63, 62, 61, 60};
   // One row of six colours per track variant
   private static final int[][] variantPalettes = {
           {8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
           {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
           {12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
           {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}
   };
   private Image backdropImage;
   private int[] rowColors;
   private int[] rowOffsets;
   private short[] segmentFlags;
   private int activeDecorationCount;
   private int rearSegment = -1;
   private int frontSegment = -1;
   private Image hudImage;
   private int viewX = 0;
   private int viewY = 0;
   private int tick;
   private Animator introAnimator;
   private static int screenWidth;
   private int state;
   public int overlayMode;
   private int selectedIndex;
   private short[] pauseMenuItems;
   private short[] optionMenuItems;
   private int gameMode;
   private byte segmentCount;
   private int cameraX;
   private int xMin;
   private int cameraZ;
   private int xMax;
   private int[] quadBuffer = new int[4];
   private Car playerCar;
   private Car[] cars;
   private int[][] sceneObjects;
   private TrackSpline track;
   private int[] spawnPositions;
   private int[] spawnOffsets;
   private short[] spawnSegments;
   private byte[] spawnTypes;
   private boolean[] spawnUsed;
   private static int backgroundFrame;
   private byte bannerIndex = -1;
   private int panelStyle;
   private int barFill;
   private int barScale;
   private int panelHeight;
   private int panelOffset;
   private int panelScrollX;
   private int panelTextWidth;
   private int panelTextId;
   private Animator panelAnimator;
   private int noticeId;
   private int noticeY;
   private int statsTitleId;
   private int[][] statsRows;

   // Clears what belongs to the segment left behind and places scenery for the segment ahead.
   private void resetEnemies() {
      TrackSpline track = this.track;
      int laneCenter = playerCar.getLaneCenter();
      int rearPosition = track.wrapPosition(laneCenter - 52428);
      int frontPosition = track.wrapPosition(laneCenter - 52428 + 655360);
      int rearIndex = track.findSegment(rearPosition);
      int frontIndex = track.findSegment(frontPosition);
      int rearTag = track.getTag(rearIndex);
      int frontTag = track.getTag(frontIndex);
      boolean changed = false;
      if (rearTag != rearSegment) {
         int leftSegment = rearSegment;
         Car[] cars = this.cars;
         for (int index = 0; index < cars.length; index++) {
            Car car = cars[index];
            short cell = car.getCellIndex();
            if (car.isActive() && car.hasFlag(16) && cell >= 0 && spawnSegments[cell] == leftSegment) {
               car.crash();
            }
         }
         if (leftSegment >= 0) {
            int[][] objects = this.sceneObjects;
            int count = this.activeDecorationCount;
            for (int index = 0; index < 100; index++) {
               int[] object = objects[index];
               if (object[9] == leftSegment) {
                  object[0] = -1;
                  object[2] = 0;
                  object[9] = -1;
                  count--;
               }
            }
            this.activeDecorationCount = count;
         }
         changed = true;
      }
      rearSegment = rearTag;
      if (frontTag != frontSegment) {
         int segment = frontTag;
         GameCanvas canvas = this.owner;
         int spawnCount = spawnPositions.length;
         for (int index = 0; index < spawnCount; index++) {
            Car car;
            if (spawnSegments[index] == segment && (canvas.getTileFlags(spawnTypes[index]) & 0x10) == 0
                    && (spawnTypes[index] != 4 && spawnTypes[index] != 5 || !spawnUsed[index])
                    && (car = findFreeSprite(spawnTypes[index], -1, spawnOffsets[index], spawnPositions[index])) != null) {
               car.assignCell((short) index);
               spawnUsed[index] = true;
            }
         }
         TrackSpline spline = this.track;
         byte segmentCount = this.segmentCount;
         short[] segmentFlags = this.segmentFlags;
         // Lateral offsets in 16.16 fixed point
         int innerRight = FixedMath.fixedMul(91749, 68812);
         int innerLeft = -innerRight;
         int outerRight = FixedMath.fixedMul(91749, 98304);
         int outerLeft = -outerRight;
         int segmentStart = spline.findDistanceByTag(segment);
         int segmentLength;
         if ((segmentLength = spline.findDistanceByTag((segment + 1) % segmentCount) - segmentStart) < 0) {
            segmentLength = spline.getTotalLength() - segmentStart;
         }
         int segmentMiddle = segmentStart + (segmentLength >> 1);
         int firstQuarter = segmentStart + (segmentLength >> 2);
         int thirdQuarter = segmentMiddle + (segmentLength >> 2);
         short flags = segmentFlags[segment];
         if ((flags & 1) != 0) {
            if ((segment & 1) == 0) {
               addSample(231, true, firstQuarter, innerLeft, segment);
               addSample(231, true, thirdQuarter, innerRight, segment);
            } else {
               addSample(231, true, firstQuarter, innerRight, segment);
               addSample(231, true, thirdQuarter, innerLeft, segment);
            }
         }
         if ((flags & 0x1000) != 0) {
            addSample(236, true, segmentStart, outerRight, segment);
            addSample(236, true, segmentStart, outerLeft, segment);
            addSample(236, true, segmentMiddle, outerRight, segment);
            addSample(236, true, segmentMiddle, outerLeft, segment);
         }
         if ((flags & 2) != 0) {
            switch (owner.getTrackVariant()) {
               case 0:
               case 1: {
                  int firstSprite = 216;
                  int secondSprite = 217;
                  addSample(216, true, segmentStart, outerRight, segment);
                  addSample(217, true, firstQuarter, outerLeft, segment);
                  if ((segment & 1) != 0) {
                     firstSprite = 217;
                     secondSprite = 216;
                  }
                  addSample(firstSprite, true, segmentMiddle, outerRight, segment);
                  addSample(secondSprite, true, thirdQuarter, outerLeft, segment);
                  break;
               }
               case 2:
                  addSample(223, true, segmentStart, outerRight, segment);
                  addSample(224, true, firstQuarter, outerLeft, segment);
                  addSample(224, true, segmentMiddle, outerRight, segment);
                  addSample(223, true, thirdQuarter, outerLeft, segment);
                  break;
               default:
                  break;
            }
         }
         if ((flags & 4) != 0) {
            addSample(222, true, firstQuarter, innerLeft, segment);
            addSample(222, true, thirdQuarter, innerRight, segment);
         }
         if ((flags & 0x10) != 0) {
            if ((segment & 1) != 0) {
               addSample(222, true, firstQuarter, innerLeft, segment);
               addSample(222, true, thirdQuarter, innerRight, segment);
            } else {
               addSample(222, true, firstQuarter, innerRight, segment);
               addSample(222, true, thirdQuarter, innerLeft, segment);
            }
         }
         if ((flags & 0x20) != 0) {
            if ((segment & 1) == 0) {
               addSample(233, true, firstQuarter, outerLeft, segment);
               addSample(234, true, thirdQuarter, outerRight, segment);
            } else {
               addSample(233, true, firstQuarter, outerRight, segment);
               addSample(234, true, thirdQuarter, outerLeft, segment);
            }
         }
         if ((flags & 0x40) != 0) {
            addSample(238, true, segmentMiddle, innerLeft, segment);
            addSample(238, true, segmentMiddle, innerRight, segment);
         }
         if ((flags & 0x80) != 0) {
            switch (owner.getTrackVariant()) {
               case 0:
               case 2:
                  addQuad(230, 230, firstQuarter - 78643, segmentMiddle - 78643, thirdQuarter - 78643, innerLeft, innerRight, segment);
                  break;
               case 1:
                  addQuad(237, 237, firstQuarter - 78643, segmentMiddle - 78643, thirdQuarter - 78643, innerLeft, innerRight, segment);
                  break;
               case 3: {
                  int side = innerLeft;
                  if ((segment & 1) == 0) {
                     side = innerRight;
                  }
                  addSample(232, true, segmentStart, side, segment);
                  addSample(232, true, segmentMiddle, side, segment);
                  addSample(232, true, firstQuarter, side, segment);
                  addSample(232, true, thirdQuarter, side, segment);
                  break;
               }
               default:
                  break;
            }
         }
         if ((flags & 0x100) != 0) {
            if (owner.getTrackVariant() == 3) {
               addSample(235, true, segmentStart, innerLeft, segment);
               addSample(235, true, segmentStart, innerRight, segment);
               addSample(235, true, segmentStart + 65536, innerLeft, segment);
               addSample(235, true, segmentStart + 65536, innerRight, segment);
            } else {
               int position = segmentStart;
               int evenSprite = 220;
               int oddSprite = 221;
               if (owner.getTrackVariant() == 2) {
                  evenSprite = 227;
                  oddSprite = 228;
               }
               for (int step = 0; step < 8; step++) {
                  position += 65536;
                  if ((step & 1) == 0) {
                     addSample(evenSprite, true, position, innerLeft, segment);
                     addSample(evenSprite, true, position, innerRight, segment);
                  } else {
                     addSample(oddSprite, true, position, innerLeft, segment);
                     addSample(oddSprite, true, position, innerRight, segment);
                  }
               }
            }
         }
         if ((flags & 0x2000) != 0) {
            if ((segment & 1) == 0) {
               addSample(225, true, firstQuarter, outerLeft, segment);
            } else {
               addSample(225, true, firstQuarter, outerRight, segment);
            }
         }
         if ((flags & 0x4000) != 0) {
            if ((segment & 1) == 0) {
               addSample(223, true, firstQuarter, outerLeft, segment);
               addSample(229, true, firstQuarter, outerRight, segment);
               addSample(229, true, thirdQuarter, outerLeft, segment);
               addSample(224, true, thirdQuarter, outerRight, segment);
            } else {
               addSample(224, true, firstQuarter, outerRight, segment);
               addSample(229, true, firstQuarter, outerLeft, segment);
               addSample(229, true, thirdQuarter, outerRight, segment);
               addSample(223, true, thirdQuarter, outerLeft, segment);
            }
         }
         if ((flags & 0x200) != 0) {
            if ((segment & 1) == 0) {
               addSample(226, true, firstQuarter, outerLeft, segment);
               addSample(226, true, thirdQuarter, outerRight, segment);
            } else {
               addSample(226, true, firstQuarter, outerRight, segment);
               addSample(226, true, thirdQuarter, outerLeft, segment);
            }
         }
         if ((flags & 0x400) != 0) {
            int leftSprite = 210;
            int rightSprite = 210;
            switch (owner.getTrackVariant()) {
               case 0:
                  leftSprite = 249;
                  rightSprite = 250;
                  break;
               case 1:
                  leftSprite = 255;
                  rightSprite = 256;
                  break;
               case 2:
                  leftSprite = 251;
                  rightSprite = 252;
                  break;
               case 3:
                  leftSprite = 253;
                  rightSprite = 254;
                  break;
               default:
                  break;
            }
            addSample(leftSprite, false, segmentStart, outerLeft, segment);
            addSample(rightSprite, false, segmentStart, outerRight, segment);
            addSample(leftSprite, false, segmentMiddle, outerLeft, segment);
            addSample(rightSprite, false, segmentMiddle, outerRight, segment);
         }
         if ((flags & 0x800) != 0) {
            if ((segment & 1) == 0) {
               addSample(259, true, firstQuarter, innerLeft, segment);
               addSample(259, true, thirdQuarter, innerRight, segment);
            } else {
               addSample(259, true, firstQuarter, innerRight, segment);
               addSample(259, true, thirdQuarter, innerLeft, segment);
            }
         }
         int markerPosition = -1;
         if (xMin == segment && (gameMode == 0 || gameMode == 2) && playerCar.getRaceOrder() >= 0) {
            markerPosition = cameraX;
         } else if (xMax == segment && cameraZ != this.track.getTotalLength()) {
            markerPosition = cameraZ;
         }
         if (markerPosition != -1) {
            addSample(215, true, markerPosition, 0, segment);
         }
         changed = true;
      }
      frontSegment = frontTag;
      if (changed) {
         // Keep scene objects ordered by depth
         int[][] objects = this.sceneObjects;
         boolean sorted = false;
         while (!sorted) {
            sorted = true;
            for (int index = 0; index < 99; index++) {
               int[] current = objects[index];
               int[] next = objects[index + 1];
               if (current[2] > next[2]) {
                  int[] swap = current;
                  objects[index] = next;
                  objects[index + 1] = swap;
                  sorted = false;
               }
            }
         }
      }
   }

   public final void onPaint(Graphics graphics) {
      switch (state) {
         case 0:
            this.owner.drawBackground(graphics, super.flags, backgroundFrame);
            drawPanel(graphics);
            break;
         case 2:
            drawPanel(graphics);
            break;
         case 3:
            drawHud2(graphics);
            setFlag(2097152);
            break;
         case 4:
         case 7:
         case 11:
            drawHud2(graphics);
            if (overlayMode == 0) {
               int animX = gameMode == 7 ? 0 : panelScrollX >> 16;
               int animY = gameMode == 7 ? panelOffset >> 16 : 0;
               int textWidth = panelTextWidth >> 16;
               int panelX = gameMode == 7 ? 0 : panelOffset >> 16;
               int panelY = gameMode == 7 ? panelOffset >> 16 : 0;
               int height = panelHeight;
               Palette.setColor(graphics, 0);
               graphics.fillRect(panelX, panelY, screenWidth, height);
               panelAnimator.draw(graphics, animX, animY);
               if (panelStyle == 2) {
                  GameCanvas.drawBar(1, panelTextId == 210 ? panelX + (screenWidth >> 1) : panelX + textWidth + 3, panelY + (height >> 1), panelTextId == 210 ? 3 : 6,
                          barScale * barFill, barScale);
               }
            }
            setFlag(2097152);
            break;
         case 5:
            drawHud2(graphics);
            drawStartCountdown(graphics);
            break;
         case 6:
            drawHud2(graphics);
            if (bannerIndex != -1) {
               drawStartCountdown(graphics);
            }
            if (gameMode == 7 && noticeId != -1 && overlayMode == 0) {
               GameCanvas canvas = this.owner;
               int textHeight = GameCanvas.getLineCount(0) * GameCanvas.getLineHeight(1) + 8;
               int boxHeight = textHeight > 35 ? textHeight : 35;
               Palette.setColor(graphics, 0);
               graphics.fillRect(0, noticeY >> 16, ((Displayable) canvas).getWidth(), boxHeight);
               GameCanvas.drawTextBlock(0, 1, canvas.getHalfWidth(), (noticeY >> 16) + (boxHeight >> 1), 3);
            }
            break;
         case 8:
         case 9:
         case 10:
         case 12:
            drawHud2(graphics);
            break;
         case 13: {
            GameCanvas canvas = this.owner;
            int[][] rows = this.statsRows;
            int font = canvas.getRowHeight();
            int lineHeight = GameCanvas.getLineHeight(font);
            int iconX = canvas.getHalfWidth() - 72;
            int iconY = canvas.getHalfHeight() - (canvas.getItemHeight() >> 1);
            drawHud2(graphics);
            drawMenu(graphics);
            canvas.beginPanel(graphics, true);
            canvas.drawBackdrop(graphics);
            canvas.drawIcon(graphics, 129, iconX, iconY);
            int valueX = canvas.getMenuLeft() + canvas.getMenuWidth() - 5;
            int labelX = canvas.getMenuLeft() + 5;
            int top = canvas.getMenuTop();
            int centerX = canvas.getHalfWidth();
            canvas.drawTile(statsTitleId, 2, centerX, top - 2, 17);
            int y = top + (lineHeight << 1);
            int rowCount = rows.length;
            TextBuffer buffer = GameCanvas.obtainBuffer();
            for (int row = 0; row < rowCount; row++) {
               canvas.drawTile(rows[row][0], font, labelX, y, 20);
               switch (rows[row][0]) {
                  case 72:
                  case 154:
                     if (rows[row][1] == -1) {
                        GameCanvas.appendTextId(buffer, 78);
                        break;
                     }
                     canvas.appendTime(rows[row][1], 1, buffer);
                     break;
                  case 152:
                     canvas.appendRank(rows[row][1], buffer);
                     break;
                  case 157:
                     canvas.appendRank(rows[row][1], buffer);
                     break;
                  case 159:
                  case 160:
                  case 161:
                  case 162:
                  case 163:
                  case 164:
                  case 165:
                  case 250:
                     canvas.appendNumber(rows[row][1], false, buffer);
                     GameCanvas.appendString(buffer, " ");
                     GameCanvas.appendUnitText(buffer, 91);
                     break;
                  default:
                     canvas.appendNumber(rows[row][1], false, buffer);
                     break;
               }
               GameCanvas.drawBuffer(buffer, font, valueX, y, 24);
               y += lineHeight;
            }
            GameCanvas.releaseBuffer(buffer);
            break;
         }
         case 14: {
            GameCanvas canvas = this.owner;
            drawHud2(graphics);
            drawMenu(graphics);
            canvas.beginPanel(graphics, true);
            canvas.drawBackdrop(graphics);
            drawMessageBox(graphics, 7);
            break;
         }
         default:
            break;
      }
      if (state != 0 && state != 13 && state != 14) {
         drawMenu(graphics);
      }
      if (overlayMode != 0) {
         this.owner.beginPanel(graphics, true);
         this.owner.drawBackdrop(graphics);
         switch (overlayMode) {
            case 1: {
               GameCanvas canvas = this.owner;
               short[] items = this.pauseMenuItems;
               canvas.drawIconAt(graphics, 23, canvas.getHalfWidth(), canvas.getHalfHeight(), 3);
               int font = canvas.getRowHeight();
               int textX = canvas.getMenuLeft() + 4;
               int y = canvas.getMenuTop();
               int selectorX = canvas.getMenuLeft();
               int selectorY = y - 2;
               int selectorWidth = canvas.getMenuWidth() - 2;
               canvas.drawSelector(graphics, selectorX, selectorY + selectedIndex * GameCanvas.getLineHeight(font), selectorWidth);
               for (int index = 0; index < items.length; index++) {
                  short item = items[index];
                  int itemFont = font;
                  int shift = 0;
                  if (index == selectedIndex) {
                     itemFont = 0;
                     shift = -1;
                  }
                  this.owner.drawTile(item, itemFont, textX, y + shift, 20);
                  y += GameCanvas.getLineHeight(font);
               }
               break;
            }
            case 2:
               this.owner.drawPrompt(graphics);
               break;
            case 3:
               this.owner.drawPrompt(graphics);
               break;
            case 4: {
               GameCanvas canvas = this.owner;
               short[] items = this.optionMenuItems;
               canvas.drawIcon(graphics, 22, canvas.getHalfWidth() - (canvas.getMenuWidth() >> 1), canvas.getHalfHeight() - (canvas.getItemHeight() >> 1));
               int font = canvas.getRowHeight();
               int textX = canvas.getMenuLeft() + 4;
               int valueX = textX + canvas.getMenuInnerWidth() - 8;
               int y = canvas.getMenuTop();
               canvas.drawSelector(graphics, canvas.getMenuLeft(), y - 2 + selectedIndex * GameCanvas.getLineHeight(font), canvas.getMenuWidth() - 2);
               for (int index = 0; index < items.length; index++) {
                  short item = items[index];
                  int itemFont = font;
                  if (index == selectedIndex) {
                     itemFont = 0;
                  }
                  canvas.drawTile(item, itemFont, textX, y, 20);
                  // Toggle state label shown right-aligned next to the option
                  int valueText = -1;
                  if (items[index] == 60) {
                     valueText = canvas.getPreferences().isFirstOptionOn() ? 65 : 66;
                  } else if (items[index] == 61) {
                     valueText = GameCanvas.isSecondOptionOn() ? 65 : 66;
                  } else if (items[index] == 62) {
                     valueText = GameCanvas.isThirdOptionOn() ? 65 : 66;
                  }
                  if (valueText != -1) {
                     canvas.drawTile(valueText, 1, valueX, y, 24);
                  }
                  y += GameCanvas.getLineHeight(font);
               }
               break;
            }
            case 5:
               drawMessageBox(graphics, 14);
               break;
            case 6:
               drawMessageBox(graphics, 8);
               break;
            default:
               break;
         }
      }
      finishPaint(-1);
   }
}
