package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Widget {
    private static final int[] pointBuffer = new int[4];
    private static Matrix4 transform = new Matrix4();
    private static int tileSize = 36;
    private static int viewOriginX;
    private static int viewOriginY;
    private static int screenHeight;
    private static int pivotY = 65;
    private static int tickCounter;
    private static int seed = 212321;
    private static short[] speedTable;
    private static short[] angleTable2;
    private static short[] cosTable;
    private static final int halfScreenScale = FixedMath.div(4194304, 655360);
    private static int curveFactor;
    private static int laneOffsetY;

    private static final short[] armFrameIds =
        {0xC3, 0xC2, 0xC1, 0xC0, 0xBE, 0xC4, 0xC5, 0xC6, 0xC7};

    private static final short[] altKeyCodes =
        {-1, 0xA4, 0xA3, 0xA2, 0xA1, 0xA5, 0xA6, 0xA7, -1};

    private static final short[] frameIdsC2 =
        {0xAF, 0xAE, 0xAD, 0xAC, 0xB4, 0xB0, 0xB1, 0xB2, 0xB3};

    private static final short[] bodyFrameIds =
        {0x9B, 0x9A, 0x99, 0x98, 0xA0, 0x9C, 0x9D, 0x9E, 0x9F};

    private static final short[] frameIdsE2 =
        {0xB8, 0xB7, 0xB6, 0xB5, 0xBD, 0xB9, 0xBA, 0xBB, 0xBC};

    private static final short[] cornerFrameIds =
        {0x43, 0x42, 0x41, 0x40, 0x3F, 0x3E, 0x3D, 0x3C};

    // Sky band colours, one row per sky style, from the horizon upwards.
    private static final int[][] colorTable =
        {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
         {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
         {12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
         {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};

    private int queueLimit;
    private Image carImage;
    private int[] gateX;
    private int[] columnOffsets;
    private int[] gateWidth;
    private int[] gateHeight;
    private int cameraX2;
    private int baseY2;
    private int[] heightMap;
    private int[] rowBuffer;
    private int[] curveTable;
    private Image iconImage;
    private int bgScrollX = 0;
    private Image cursorImage;
    private int midScrollX = 0;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int dragDeltaX = 0;
    private int dragDeltaY = 0;
    private int[] columnProfile = null;
    private Animator activeSprite;
    private short[] bodyPartIds;
    private short[] overlayPartIds;
    private int activePart;
    private int buildCost;
    private int distanceTravelled;
    private int horizonAngle;
    private int sampleOffset = 0;
    private boolean dirty = false;
    private int crashTimer = 0;
    private int crashLimit = 0;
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
    private static int screenWidth;
    private static int screenCenterX;
    private int state;
    private boolean gameOver = false;
    private boolean finished = false;
    private byte flags2;
    private int baseIndex;
    private int savedIndex;
    private int[] cameraPosition = {0, 0, 0};
    private Car player;
    private int[][] collisionMatrix;
    private Car[] cars;
    private Car leadSprite;
    private Car chaseSprite;
    private Car frontItem;
    private Car backItem;
    private Path grid;
    private int[] drawOffset = new int[2];

    private void drawHud2(Graphics graphics) {
        GameScreen gameScreen = this;
        Displayable owner = this.owner;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        gameScreen.readPlayerPosition();

        Graphics graphics1 = graphics;
        Image image = gameScreen.iconImage;
        int bgWidth = image.getWidth();
        int bgHeight = image.getHeight();

        int horizonBase = 0 + screenHeight - 64;
        int bgTop = horizonBase + (FixedMath.mul(gameScreen.baseY2 - 65536, 2097152) + 32768 >> 16);

        // Keep the background above the highest visible road segment.
        int maxHeight = 0;
        int[] heights = gameScreen.gateHeight;
        for (int bandY = 0; bandY < gameScreen.cameraX2; bandY++) {
            if (heights[bandY] > maxHeight) {
                maxHeight = heights[bandY];
            }
        }
        if (bgTop < screenHeight - maxHeight) {
            bgTop = screenHeight - maxHeight;
        }

        int skyBottom;
        if ((skyBottom = bgTop - bgHeight) > 0) {
            // Fill the sky above the background with bands that double in height going up.
            byte skyStyle = gameScreen.owner.getSkyStyle();
            int[] bandColorsArr = colorTable[skyStyle];
            int drawW = screenWidth;
            int length = bandColorsArr.length;
            int bh = 3;
            int yUpper = skyBottom - 3;

            for (int band = 0; band < length; band++) {
                graphics1.setColor(bandColorsArr[band] >> 16 & 0xff, bandColorsArr[band] >> 8 & 0xff, bandColorsArr[band] & 0xff);
                graphics1.fillRect(0, yUpper, drawW, bh);
                bh <<= 1;
                yUpper -= bh;
            }

            graphics1.fillRect(0, yUpper, drawW, bh);
        }

        int bgScroll = (gameScreen.bgScrollX >> 16) - gameScreen.cameraPosition[0];
        while (bgScroll < 0) bgScroll += bgWidth;
        while (bgScroll >= bgWidth) bgScroll -= bgWidth;

        graphics1.drawRegion(image, bgScroll, 0, bgWidth - bgScroll, bgHeight, 0, 0, bgTop, 36);
        if (bgScroll > 0) {
            graphics1.drawRegion(image, 0, 0, bgScroll, bgHeight, 0, bgWidth - bgScroll, bgTop, 36);
        }

        Image midImage = gameScreen.cursorImage;
        int midWidth = midImage.getWidth();
        int midHeight = midImage.getHeight();
        int midScroll = (gameScreen.midScrollX >> 16) - gameScreen.cameraPosition[0];
        while (midScroll < 0) midScroll += midWidth;
        while (midScroll >= midWidth) midScroll -= midWidth;

        int x = 0;
        do {
            graphics1.drawRegion(midImage, midScroll, 0, midWidth - midScroll, midHeight, 0, x, bgTop, 36);
            x += midWidth - midScroll;
            midScroll = 0;
        } while (x < screenWidth);

        Graphics graphics2 = graphics;

        // Split the visible stretch of road into segments and project them to the screen.
        if (gameScreen.distanceTravelled < gameScreen.queueLimit) {
            gameScreen.gateWidth[0] = 64;
            gameScreen.gateHeight[0] = 12 + (gameScreen.horizonAngle + 32768 >> 16);
            gameScreen.cameraX2 = 1;
        } else {
            Path roadPath = gameScreen.grid;
            int totalLength = roadPath.getTotalLength();
            int pointCount = roadPath.getPointCount();
            int startOffset = gameScreen.sampleOffset;
            int seg = roadPath.findSegment(gameScreen.player.getLaneCenter());
            int remaining = 655360;
            int slope = 65536;
            int heightBase = gameScreen.baseY2 - 65536;
            int count = 0;
            int intervalEnd;
            int nextSeg;

            if ((nextSeg = seg + 1) == pointCount) {
                intervalEnd = totalLength - startOffset;
            } else if ((intervalEnd = roadPath.getDistanceAt(nextSeg) - startOffset) < 0) {
                intervalEnd += totalLength;
            }

            int[] bgGateX = gameScreen.gateX;
            int[] bgColumnOffsets = gameScreen.columnOffsets;
            int[] bgCurveTable = gameScreen.curveTable;

            while (intervalEnd <= remaining) {
                bgGateX[count] = intervalEnd;
                bgColumnOffsets[count] = slope;
                count++;
                remaining -= intervalEnd;
                startOffset += intervalEnd;

                if (++seg >= pointCount) {
                    seg -= pointCount;
                    startOffset -= totalLength;
                }

                if ((nextSeg = seg + 1) == pointCount) {
                    intervalEnd = totalLength - startOffset;
                } else if ((intervalEnd = roadPath.getDistanceAt(nextSeg) - startOffset) < 0) {
                    intervalEnd += totalLength;
                }

                slope = bgCurveTable[seg] - heightBase;
            }

            bgGateX[count] = remaining;
            bgColumnOffsets[count] = slope;
            count++;
            gameScreen.cameraX2 = count;

            int prevScale = 0;
            int segmentCount = gameScreen.cameraX2;
            int[] slopes = gameScreen.columnOffsets;
            int[] lengths = gameScreen.gateX;
            int[] widths = gameScreen.gateWidth;
            int[] segmentHeights = gameScreen.gateHeight;

            for (int k = 0; k < segmentCount; k++) {
                int localScale = slopes[k];
                int scaledColWidth = FixedMath.mul(lengths[k], halfScreenScale);
                widths[k] = scaledColWidth + 32768 >> 16;
                prevScale += FixedMath.mul(scaledColWidth, localScale);
                segmentHeights[k] = prevScale + 32768 >> 16;
            }
        }

        // Farthest car still within the view distance.
        int startOffset = gameScreen.sampleOffset;
        Car[] racers = gameScreen.cars;
        int bestDist = -1;
        int bestIdx = -1;
        int maxCollision = gameScreen.columnProfile[0];

        for (int stagingIndex = 0; stagingIndex < 20; stagingIndex++) {
            int collDist;
            if ((collDist = gameScreen.distanceBetween(startOffset, racers[stagingIndex].getLaneCenter())) <= maxCollision
                    && collDist >= bestDist) {
                bestDist = collDist;
                bestIdx = stagingIndex;
            }
        }

        gameScreen.dragStartX = bestIdx;
        gameScreen.dragStartY = gameScreen.dragStartX;

        // Farthest roadside object still within the view distance.
        int startOffset2 = gameScreen.sampleOffset;
        int[][] nodeMatrix = gameScreen.collisionMatrix;
        int bestMeta2 = -1;
        int bestStagingIndex2 = -1;
        int maxR2 = gameScreen.columnProfile[0];

        for (int geomIndex = 0; geomIndex < 100; geomIndex++) {
            int collDist2;
            if ((collDist2 = gameScreen.distanceBetween(startOffset2, nodeMatrix[geomIndex][2])) <= maxR2
                    && collDist2 >= bestMeta2) {
                bestMeta2 = collDist2;
                bestStagingIndex2 = geomIndex;
            }
        }

        gameScreen.dragDeltaY = bestStagingIndex2;
        gameScreen.dragDeltaX = gameScreen.dragDeltaY;

        int dmg = FixedMath.mul(gameScreen.player.getDamage(), speedTable[32] << 15) + 32768;
        int shift = FixedMath.mul(dmg, 52428) >> 16;
        int centerX = gameScreen.cameraPosition[0] - shift + screenCenterX;

        int colPtr = 0;
        int prevRight = 0;
        int[] var81 = gameScreen.columnProfile;
        int[] heightRef = gameScreen.gateHeight;
        int[] widthRef = gameScreen.gateWidth;
        int biasRaw = gameScreen.grid.getTotalLength();
        Image texture = gameScreen.carImage;
        int rawOffset = gameScreen.sampleOffset;
        int prevX = FixedMath.mul(rawOffset, 78643);
        int[] var93 = gameScreen.heightMap;

        // Draw the road segments from the farthest to the nearest, walking the rows of each one.
        for (int i = gameScreen.cameraX2 - 1; i >= 0; i--) {
            int segWidth;
            if ((segWidth = widthRef[i]) > 0) {
                int arrayRightWidth = var81[prevRight];
                int arrayRightFar = 0;

                if (prevRight < 63) {
                    arrayRightFar = var81[prevRight + 1];
                }

                int arrayLeftWidth = heightRef[i];
                int arrayLeftFar = 0;

                if (i > 0) {
                    for (int colNearWidth = i - 1; colNearWidth >= 0; colNearWidth--) {
                        if (heightRef[colNearWidth] > heightRef[i]) {
                            arrayLeftFar = heightRef[colNearWidth];
                        }
                    }
                }

                prevRight = colPtr;
                int rowPrevProfile = 0;

                if (i > 0) {
                    rowPrevProfile = heightRef[i - 1];
                }

                int rowDelta = arrayLeftWidth - rowPrevProfile;
                int xAccumulator = segWidth;
                int xRemainder = segWidth << 1;
                int xIncrement = rowDelta << 1;
                int yStart;
                int yEnd = (yStart = 0 + screenHeight - arrayLeftWidth) + rowDelta;

                if (rowDelta > 0) {
                    if (segWidth < rowDelta) {
                        for (; yStart < yEnd; yStart++) {
                            this.drawColumn(graphics2, texture, prevRight, yStart, arrayRightFar, centerX, biasRaw, prevX, var93);

                            if ((xAccumulator += xRemainder) >= xIncrement) {
                                if (this.dragStartY >= 0) {
                                    this.drawLowerEdge(prevRight, yStart, centerX, arrayRightFar, arrayRightWidth, arrayLeftFar, rawOffset, var93);
                                }

                                if (this.dragDeltaX >= 0) {
                                    this.drawUpperEdge(prevRight, yStart, centerX, arrayRightFar, arrayRightWidth, arrayLeftFar, rawOffset, var93);
                                }

                                xAccumulator -= xIncrement;
                                prevRight++;
                                arrayRightWidth = arrayRightFar;

                                if (prevRight < 63) {
                                    arrayRightFar = var81[prevRight + 1];
                                } else {
                                    arrayRightFar = 0;
                                }
                            }
                        }
                    } else {
                        while (yStart < yEnd) {
                            if (prevRight >= angleTable2.length) {
                                prevRight = angleTable2.length - 1;
                            }

                            if ((xAccumulator += xIncrement) > xRemainder) {
                                this.drawColumn(graphics2, texture, prevRight, yStart, arrayRightFar, centerX, biasRaw, prevX, var93);
                                yStart++;
                                xAccumulator -= xRemainder;
                            }

                            if (this.dragStartY >= 0) {
                                this.drawLowerEdge(prevRight, yStart, centerX, arrayRightFar, arrayRightWidth, arrayLeftFar, rawOffset, var93);
                            }

                            if (this.dragDeltaX >= 0) {
                                this.drawUpperEdge(prevRight, yStart, centerX, arrayRightFar, arrayRightWidth, arrayLeftFar, rawOffset, var93);
                            }

                            prevRight++;
                            arrayRightWidth = arrayRightFar;

                            if (prevRight < 63) {
                                arrayRightFar = var81[prevRight + 1];
                                continue;
                            }

                            arrayRightFar = 0;
                        }
                    }
                } else if (rowDelta < 0) {
                    int var42;
                    int var30 = (var42 = -rowDelta) << 1;

                    if (segWidth < var42) {
                        for (; yStart > yEnd; yStart--) {
                            if ((xAccumulator += xRemainder) >= var30) {
                                if (this.dragStartY >= 0) {
                                    this.drawLowerEdge(prevRight, yStart, centerX, arrayRightFar, arrayRightWidth, arrayLeftFar, rawOffset, var93);
                                }

                                if (this.dragDeltaX >= 0) {
                                    this.drawUpperEdge(prevRight, yStart, centerX, arrayRightFar, arrayRightWidth, arrayLeftFar, rawOffset, var93);
                                }

                                xAccumulator -= var30;
                                prevRight++;
                                arrayRightWidth = arrayRightFar;

                                if (prevRight < 63) {
                                    arrayRightFar = var81[prevRight + 1];
                                } else {
                                    arrayRightFar = 0;
                                }
                            }
                        }
                    } else {
                        while (yStart > yEnd) {
                            if ((xAccumulator += var30) > xRemainder) {
                                if (this.dragStartY >= 0) {
                                    this.drawLowerEdge(prevRight, yStart, centerX, arrayRightFar, arrayRightWidth, arrayLeftFar, rawOffset, var93);
                                }

                                if (this.dragDeltaX >= 0) {
                                    this.drawUpperEdge(prevRight, yStart, centerX, arrayRightFar, arrayRightWidth, arrayLeftFar, rawOffset, var93);
                                }

                                yStart--;
                                xAccumulator -= xRemainder;
                            }

                            prevRight++;
                            arrayRightWidth = arrayRightFar;

                            if (prevRight < 63) {
                                arrayRightFar = var81[prevRight + 1];
                                continue;
                            }

                            arrayRightFar = 0;
                        }
                    }
                } else if (rowDelta == 0) {
                    int var76 = prevRight + segWidth;

                    for (; prevRight < var76; prevRight++) {
                        arrayRightFar = 0;

                        if (prevRight < 63) {
                            arrayRightFar = var81[prevRight + 1];
                        }
                    }

                    if (this.dragStartY >= 0) {
                        this.drawLowerEdge(prevRight, yStart, centerX, arrayRightFar, arrayRightWidth, arrayLeftFar, rawOffset, var93);
                    }

                    if (this.dragDeltaX >= 0) {
                        this.drawUpperEdge(prevRight, yStart, centerX, arrayRightFar, arrayRightWidth, arrayLeftFar, rawOffset, var93);
                    }
                }

                colPtr += segWidth;
            }
        }

        // Draw cars and roadside objects from far to near, interleaved by depth.
        Graphics graphics3 = graphics;
        int carsLeft = 0;
        int carIdx = gameScreen.dragStartX;
        int objectsLeft = 0;
        int objectIdx = gameScreen.dragDeltaY;
        int clipInset = 0;
        Car[] allCars = gameScreen.cars;

        graphics3.setClip(0, 0, screenWidth, screenHeight);

        if (gameScreen.dragStartX >= 0 && (carsLeft = gameScreen.dragStartX - gameScreen.dragStartY) <= 0) {
            carsLeft += allCars.length;
        }

        if (gameScreen.dragDeltaY >= 0 && (objectsLeft = gameScreen.dragDeltaY - gameScreen.dragDeltaX) <= 0) {
            objectsLeft += 100;
        }

        while (carsLeft > 0 || objectsLeft > 0) {
            Car car = null;
            int objectRow = -1;
            int drawCar = 1;

            if (carsLeft > 0 && objectsLeft > 0) {
                int objectDepth = gameScreen.collisionMatrix[objectIdx][6];

                if (allCars[carIdx].getDepth() <= objectDepth) {
                    drawCar = 0;
                }
            } else if (objectsLeft > 0) {
                drawCar = 0;
            }

            if (drawCar != 0) {
                car = allCars[carIdx];
                carsLeft--;

                if (--carIdx < 0) {
                    carIdx += allCars.length;
                }
            } else {
                objectRow = objectIdx;
                objectsLeft--;

                if (--objectIdx < 0) {
                    objectIdx += 100;
                }
            }

            if (car != null) {
                if (clipInset != car.getClipInset()) {
                    clipInset = car.getClipInset();
                    graphics3.setClip(0, 0, screenWidth, screenHeight - clipInset);
                }

                if (drawCar != 0 && car.isActive() && car.isVisible()) {
                    if (car.getType() == 0) {
                        int carX = car.getScreenX();
                        int carY = car.getScreenY();

                        if (gameScreen.player.isOutOfControl()) {
                            int current;

                            if ((current = gameScreen.activeSprite.currentAnimation) != 69 && current != 70) {
                                if (current != gameScreen.horizonRow && current != gameScreen.curveFlag) {
                                    int direction = FixedMath.sign(gameScreen.baseIndex - gameScreen.savedIndex);
                                    short spinAnimation;

                                    if (direction < 0) {
                                        spinAnimation = gameScreen.horizonRow;
                                    } else {
                                        spinAnimation = gameScreen.curveFlag;
                                    }

                                    gameScreen.activeSprite.setAnimation(spinAnimation, true, false);
                                } else if (!gameScreen.activeSprite.active) {
                                    int recovery;

                                    if (current == gameScreen.horizonRow) {
                                        recovery = 69;
                                    } else {
                                        recovery = 70;
                                    }

                                    gameScreen.activeSprite.setAnimation(recovery, true, false);
                                }
                            }

                            gameScreen.activeSprite.draw(graphics3, carX, carY);
                            continue;
                        }

                        int part = gameScreen.activePart;

                        if (gameScreen.buttonNode.active && gameScreen.dirty && gameScreen.buttonNode.frame < 3) {
                            gameScreen.buttonNode.draw(graphics3, gameScreen.crashTimer, gameScreen.crashLimit);
                        }

                        gameScreen.activeSprite.setAnimation(gameScreen.bodyPartIds[part], false, true);
                        gameScreen.activeSprite.draw(graphics3, carX, carY);

                        if (part != 0 && part != 8) {
                            gameScreen.labelSpeed.setAnimation(gameScreen.overlayPartIds[part], false, true);

                            if (gameScreen.player.hasOverlay()) {
                                gameScreen.labelSpeed.draw(graphics3, carX, carY);
                            }
                        }

                        short keyFrame;

                        if ((keyFrame = altKeyCodes[part]) == -1) {
                            gameScreen.buttonStart.active = false;
                        } else {
                            gameScreen.buttonStart.setAnimation(keyFrame, false, true);
                            gameScreen.buttonStart.draw(graphics3, carX, carY);
                        }

                        if (gameScreen.armSprite.active) {
                            short armFrame;

                            if ((armFrame = armFrameIds[part]) == -1) {
                                gameScreen.armSprite.active = false;
                            } else {
                                gameScreen.armSprite.setAnimation(armFrame, false, true);
                                gameScreen.armSprite.draw(graphics3, carX, carY);
                            }
                        }

                        if (gameScreen.buttonBack.active) {
                            gameScreen.buttonBack.draw(graphics3, carX, carY);
                        }

                        if (gameScreen.buttonOk.active) {
                            short okFrame = armFrameIds[part];
                            gameScreen.buttonOk.setAnimation(okFrame, false, true);
                            gameScreen.buttonOk.draw(graphics3, carX, carY);
                        }

                        if (gameScreen.extraSprite != null && gameScreen.extraSprite.active) {
                            gameScreen.extraSprite.setAnimation(frameIdsC2[part], false, true);
                            gameScreen.extraSprite.draw(graphics3, carX, carY);
                        }

                        short bodyFrame;

                        if (gameScreen.buttonUp.active && (bodyFrame = bodyFrameIds[part]) > -1) {
                            gameScreen.buttonUp.setAnimation(bodyFrame, false, true);
                            gameScreen.buttonUp.draw(graphics3, carX, carY);
                        }

                        short frameE;

                        if (gameScreen.buttonDown.active && (frameE = frameIdsE2[part]) > -1) {
                            gameScreen.buttonDown.setAnimation(frameE, false, true);
                            gameScreen.buttonDown.draw(graphics3, carX, carY);
                        }

                        if (gameScreen.buttonNode.active && !gameScreen.dirty || gameScreen.buttonNode.frame >= 3 && gameScreen.buttonNode.active) {
                            gameScreen.buttonNode.draw(graphics3, gameScreen.crashTimer, gameScreen.crashLimit);
                        }

                        continue;
                    }

                    GameCanvas canvas = gameScreen.owner;

                    if (car.hasFlagValue(1)) {
                        int kind = car.getKind();
                        int frame = depthFrame(car.getDepth());
                        short spriteId;

                        if (car.getType() != 7 && car.getType() != 9) {
                            spriteId = canvas.spriteForObject(kind);
                        } else {
                            spriteId = canvas.altSpriteForObject(kind);
                        }

                        SpriteBank.drawFrame(graphics3, spriteId, frame, car.getScreenX(), car.getScreenY());
                        Animator effect;

                        if ((effect = car.getEffect()) != null) {
                            if (kind == 8) {
                                effect.setAnimation(cornerFrameIds[frame], false, true);
                                SpriteBank.getFrameOffset(gameScreen.drawOffset, spriteId, frame, 0);
                                effect.draw(graphics3, car.getScreenX() + gameScreen.drawOffset[0], car.getScreenY() + gameScreen.drawOffset[1]);
                            }
                        }

                        continue;
                    }

                    boolean alternate = car.isAlternate();
                    SpriteBank.drawFrame(graphics3, GameCanvas.spriteFor(car.getType(), alternate), depthFrame(car.getDepth()), car.getScreenX(), car.getScreenY());
                }

                continue;
            }

            if (objectRow != -1) {
                int[] row = gameScreen.collisionMatrix[objectRow];
                int sprite = row[0];
                int mode = row[1];
                int depth = row[6];
                int size = row[4];
                int rowX = row[7];
                int rowY = row[8];
                int flip = row[3];

                if (sprite >= 0) {
                    if (mode == 1) {
                        int scale = curveFactor + FixedMath.mul(size << 16, laneOffsetY);
                        SpriteBank.drawScaled(graphics3, sprite, 0, rowX, rowY, scale, scale, flip > 0);
                        continue;
                    }

                    // Pick a smaller frame the farther away the object is.
                    SpriteBank.drawFrame(graphics3, sprite,
                            depth > 537591 ? 0
                            : depth > 458752 ? 1
                            : depth > 393216 ? 2
                            : depth > 327680 ? 3 : depth > 262144 ? 4 : depth > 196608 ? 5 : depth > 65536 ? 6 : 7, rowX, rowY);
                }
            }
        }

        if (gameScreen.state == 6) {
            Graphics g2 = graphics;
            GameScreen trackRef = gameScreen;

            if (GameCanvas.isSfxOn()) {
                if (trackRef.frontItem != null && Math.abs(trackRef.frontItem.getBestLap()) < 602932) {
                    trackRef.drawCarSprite(g2, trackRef.frontItem);
                }

                if (trackRef.backItem != null && Math.abs(trackRef.backItem.getBestLap()) < 301466) {
                    trackRef.drawCarSprite(g2, trackRef.backItem);
                }
            }

            if (trackRef.leadSprite != null && Math.abs(trackRef.leadSprite.getBestLap()) < 602932
                    && trackRef.leadSprite.hasFlagValue(2097152)
                    && trackRef.leadSprite.getBoostLevel() < trackRef.leadSprite.getNitroLevel()) {
                trackRef.computeCorners(pointBuffer, trackRef.leadSprite);
                trackRef.leadSprite.draw(g2, pointBuffer[0], pointBuffer[1]);
            }

            if (trackRef.chaseSprite != null && Math.abs(trackRef.chaseSprite.getBestLap()) < 602932
                    && trackRef.chaseSprite.hasFlagValue(2097152)
                    && trackRef.chaseSprite.getBoostLevel() < trackRef.chaseSprite.getNitroLevel()) {
                trackRef.computeCornersAlt(pointBuffer, trackRef.chaseSprite);
                trackRef.chaseSprite.draw(g2, pointBuffer[0], pointBuffer[1]);
            }
        }

        graphics.setClip(0, 0, owner.getWidth(), owner.getHeight());
    }
}
