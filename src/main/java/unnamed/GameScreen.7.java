package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Widget {
    private static final int[] pointBuffer = new int[4];
    private static int tileSize = 36;
    private static int offsetX;
    private static int offsetY;
    private static int frameCount;
    private static int lapCount2;
    private static int anchorY = 65;
    private static int anchorX;
    private static int maxSpeed = 50;
    private static int decayTimer;
    private static int baseY;
    private static int comboCount;
    private static int bonusPoints;
    private static int accelRate = 212321;
    private static int brakeRate = 154415;
    private boolean active;
    private static short[] angleTable;
    private static short[] angleTable2;
    private static short[] glyphRowsC;
    private static short[] cosTable;
    private static final short[] armFrameIds = {195, 194, 193, 192, 190, 196, 197, 198, 199};
    private static final short[] altKeyCodes = {-1, 164, 163, 162, 161, 165, 166, 167, -1};
    private static final short[] bodyFrameIds = {155, 154, 153, 152, 160, 156, 157, 158, 159};
    private static final short[] frameIdsE2 = {184, 183, 182, 181, 189, 185, 186, 187, 188};
    private static final short[] cornerFrameIds = {67, 66, 65, 64, 63, 62, 61, 60};
    private Image carImage;
    private Image bgImage;
    private int[] randomOffsets;
    private int[] gateX;
    private int trackLen;
    private int activeCount;
    private int options2 = -1;
    private Image iconImage;
    private int midScrollX = 0;
    private int dragStartX = 0;
    private int errorStateIndex;
    private short horizonRow;
    private static int screenWidth;
    private int state;
    public int currentLevel;
    private int ammo2;
    private boolean soundEnabled;
    private int selectedIndex;
    private short[] bufferA;
    private short[] bufferB;
    private int gameMode;
    private Car player;
    private int pressure;
    private int shotInterval;
    private int inputMask;
    private short[] sampleBuffer;
    private TextBuffer[] menuItems;
    private int v2Wid;
    private short lapProgress2;
    private TextBuffer backgroundImage;
    private int hudAlpha;
    private int pageIndex;
    private int lapTarget;
    private byte lastAction = -1;
    private int comboTimer;
    private int lastCombo;
    private int[] pathX = new int[4];
    private int[] drawPos = new int[4];
    private int maxTicks = 4000;
    private static int panelX;
    private static int panelY;
    private static int panelOffset;
    private int deltaTicks;
    private Animator labelScore;
    private int menuIndex;
    private int mask;
    private int fadeTarget;
    private int shakeOffsetX;
    private int amount;
    private int amountY;
    private int amountVelocity;
    private int amountSign;
    private boolean alarm;
    private int focusIndex = -1;
    private int chargeTimer;
    private int bonusTotal;
    private int queueSize;
    private int queueCapacity;
    private boolean leftPressed;
    private boolean musicMuted;
    private boolean flipped;
    private int gridX;
    private int gridSpacing;
    private int eventIndex;
    private int eventDelay;
    private int bonusTimer2;
    private int bonusStep;
    private int accentColor;
    private Animator carSprite;
    private boolean autoScroll;

    private void drawItem(Graphics paramGraphics, int paramInt) {
        GameCanvas localGameCanvas = this.engine;
        localGameCanvas.drawSpriteFrame(paramGraphics, paramInt, localGameCanvas.getHalfWidth(), localGameCanvas.getHalfHeight(), 3);
        GameCanvas.markRegionDirty(1, localGameCanvas.getHalfWidth(), localGameCanvas.getTopY());
    }

    private final void drawPanel(Graphics g) {
        if (this.gameMode == 7) {
            GameCanvas l = this.engine;
            int k = GameCanvas.getGlyphSize(3) + 8;
            int left = l.getHalfWidth() - 72;
            int top = l.getHalfHeight() - (l.getFrameHeight() >> 1) - AnimationManager.frameHeight(307, 0);
            if (this.pageIndex >= 12) {
                AnimationManager.setColor(g, 0);
                g.fillRect(0, 0, ((Displayable) l).getWidth(), ((Displayable) l).getHeight());
            }
            AnimationManager.setColor(g, 115);
            g.fillRect(left, top, 145, k);
            AnimationManager.setColor(g, 114);
            g.fillRect(left, top, 145, 1);
            g.fillRect(left, top + k - 1, 144, 1);
            GameCanvas.drawFrameRect(g, left - 1, top - 1, left + 145 + 1, top + k + 1);
            l.drawLabel(34, 3, left + 72, top + 4, 17);
            return;
        }
        GameCanvas l = this.engine;
        int spacing = l.getSpacing();
        int rowHeight = GameCanvas.getGlyphSize(spacing);
        int left = l.getHalfWidth() - 72;
        int top = l.getHalfHeight() - (l.getFrameHeight() >> 1) - AnimationManager.frameHeight(307, 0);
        if (this.pageIndex >= 12) {
            AnimationManager.setColor(g, 0);
            g.fillRect(0, 0, ((Displayable) l).getWidth(), ((Displayable) l).getHeight());
        }
        l.drawSpriteFrame(g, 71, left, top);
        int labelX = l.getLeftX() + 5;
        int rowY = l.getTopY();
        int valueX = l.getLeftX() + l.getPanelWidth() - 5;
        int centerX = l.getHalfWidth();
        int titleY = rowY - 2;
        l.drawLabel(l.getItemLabel(l.getCurrentIndex()), 2, centerX, titleY, 17);
        l.drawLabel(GameCanvas.getModeName(this.gameMode), 2, centerX, titleY + GameCanvas.getGlyphSize(2), 17);
        int y = rowY + rowHeight + (rowHeight << 1);
        for (int c = 0; c < this.sampleBuffer.length; c++) {
            l.drawLabel(this.sampleBuffer[c], spacing, labelX, y, 20);
            GameCanvas.drawTextBuffer(this.menuItems[c], spacing, valueX, y, 24);
            y += rowHeight;
        }
    }

    public final void onPointer(int keys, int keyEdge) {
        if (GameCanvas.isFadeActive()) {
            return;
        }
        if (this.currentLevel != 0) {
            GameCanvas var2 = this.engine;
            switch (this.currentLevel) {
                case 1:
                    if (Widget.hasFlags(keys, keyEdge, 8196, 0)) {
                        this.selectedIndex = (this.selectedIndex + this.bufferA.length - 1) % this.bufferA.length;
                        return;
                    } else if (Widget.hasFlags(keys, keyEdge, 16640, 0)) {
                        GameCanvas.triggerKey(16640);
                        this.selectedIndex = (this.selectedIndex + 1) % this.bufferA.length;
                        return;
                    } else if (Widget.hasFlags(keys, keyEdge, 0, 4)) {
                        this.changeScreen(0);
                        return;
                    } else if (Widget.hasFlags(keys, keyEdge, 4128, 16)) {
                        switch (this.bufferA[this.selectedIndex]) {
                            case 6:
                                this.changeScreen(0);
                                break;
                            case 7:
                                this.changeScreen(6);
                                break;
                            case 10:
                            case 14:
                                this.changeScreen(5);
                                break;
                            case 22:
                                this.changeScreen(4);
                                break;
                            case 24:
                                this.changeScreen(3);
                                break;
                            case 25:
                                this.changeScreen(2);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                case 2:
                case 3:
                    var2.handleInput(keys);
                    if (Widget.hasFlags(keys, keyEdge, 0, 4)) {
                        this.changeScreen(1);
                        return;
                    }
                    break;
                case 4:
                    if (Widget.hasFlags(keys, keyEdge, 8196, 0)) {
                        this.selectedIndex = (this.selectedIndex + this.bufferB.length - 1) % this.bufferB.length;
                        return;
                    } else if (Widget.hasFlags(keys, keyEdge, 16640, 0)) {
                        this.selectedIndex = (this.selectedIndex + 1) % this.bufferB.length;
                        return;
                    } else if (Widget.hasFlags(keys, keyEdge, 0, 4)) {
                        this.selectedIndex = 0;
                        this.changeScreen(1);
                        return;
                    }
                    short item;
                    switch (item = this.bufferB[this.selectedIndex]) {
                        case 60:
                        case 61:
                        case 62:
                            if (Widget.hasFlags(keys, keyEdge, 102512, 16)) {
                                if (item == 60) {
                                    SoundManager sb;
                                    if (!(sb = var2.getSoundManager()).isEnabled()) {
                                        sb.setEnabled(true);
                                    } else {
                                        sb.setEnabled(false);
                                    }
                                } else if (item == 61) {
                                    GameCanvas.setVibrationEnabled(!GameCanvas.isVibrationEnabled());
                                    var2.vibrate2(400);
                                } else if (item == 62) {
                                    GameCanvas.setSfxEnabled(!GameCanvas.isSfxOn());
                                }
                                return;
                            }

                            return;
                        default:
                            return;
                    }
                case 5:
                    if (Widget.hasFlags(keys, keyEdge, 4128, 128)) {
                        GameCanvas.notifyAlert(0, 28);
                        return;
                    }
                    if (Widget.hasFlags(keys, keyEdge, 0, 260)) {
                        this.changeScreen(1);
                    }
                    break;
                case 6:
                    if (Widget.hasFlags(keys, keyEdge, 4128, 128)) {
                        this.changeScreen(0);
                        this.showErrorState(1);
                        return;
                    }
                    if (Widget.hasFlags(keys, keyEdge, 0, 260)) {
                        this.changeScreen(1);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (Widget.hasFlags(keys, keyEdge, 524288, 1) && (this.state == 6 || this.state == 3 || this.state == 5)) {
            this.changeScreen(1);
            return;
        }

        switch (this.state) {
            case 0:
            case 1:
                return;
            case 2:
                if (Widget.hasFlags(keys, keyEdge, 4128, 8)) {
                    this.finishLevel();
                    return;
                }
                break;
            case 4:
            case 7:
            case 11:
                if (Widget.hasFlags(keys, keyEdge, 4128, 10)) {
                    if (this.gridSpacing == 3 || this.gridSpacing == 4) {
                        return;
                    }

                    if (this.gridSpacing == 1) {
                        this.gridSpacing = 3;
                        if (this.accentColor == 210) {
                            this.carSprite.playing = false;
                            return;
                        }
                        this.accentColor = 284;
                        this.carSprite.play(284, true, false);
                        return;
                    }

                    if (this.bonusTimer2 == this.bonusStep - 1) {
                        if (this.eventIndex == this.eventDelay - 1) {
                            this.gridSpacing = 3;
                            if (this.accentColor == 210) {
                                this.carSprite.playing = false;
                            } else {
                                this.accentColor = 284;
                                this.carSprite.play(284, true, false);
                            }

                            GameCanvas.notifyState(0, 0);
                            return;
                        }

                        ++this.eventIndex;
                        this.advanceCourse();
                        if (this.bonusTimer2 == this.bonusStep - 1) {
                            GameCanvas.notifyState(0, 8);
                            return;
                        }

                        GameCanvas.notifyState(0, 2);
                        return;
                    }

                    ++this.bonusTimer2;
                    if (this.bonusTimer2 == this.bonusStep - 1) {
                        GameCanvas.notifyState(0, 8);
                        return;
                    }

                    GameCanvas.notifyState(0, 2);
                }

                return;
            case 5:
            case 6:
                if (keyEdge == 1) {
                    this.changeScreen(1);
                } else if (this.alarm) {
                    if (Widget.hasFlags(keys, keyEdge, 4128, 0)) {
                        this.handleLevelTimeout();
                    } else {
                        if (this.bonusTotal <= 0) {
                            this.leftPressed = (keys & 32784) != 0;
                            this.musicMuted = (keys & 65600) != 0;
                        }

                        if ((keys & 16640) == 0 && this.player.isEngaged()) {
                            this.player.setEngaged(false);
                        }
                    }
                } else {
                    Car car;
                    if (!(car = this.player).isLocked()) {
                        car.setThrottle(true);
                        car.setEngaged(false);
                        this.inputMask = 0;
                        if (GameScreen.hasFlag(32784, keys)) {
                            this.inputMask |= 1;
                        }

                        if (GameScreen.hasFlag(65600, keys)) {
                            this.inputMask |= 2;
                        }

                        if (Widget.hasFlags(keys, keyEdge, 8196, 0) && this.pressure > 1310720 && this.lapTarget > 0
                                && this.state == 6 && !car.isBoosting()) {
                            car.setTurbo(true);
                            this.active = false;
                            if (this.gameMode == 7 && this.ammo2 == 7) {
                                this.soundEnabled = true;
                            }
                        }

                        if (GameScreen.hasFlag(16640, keys)) {
                            car.setEngaged(true);
                        }

                        if (Widget.hasFlags(keys, keyEdge, 4128, 0)) {
                            if (!this.alarm) {
                                int energy = this.player.getEnergy();
                                if (this.player.getSideForce() != 0 && energy >= 163840) {
                                    this.alarm = true;
                                    this.queueCapacity = this.engine.randomPercent() < 50 ? -1 : 1;
                                    this.queueSize = 0;
                                    this.leftPressed = false;
                                    this.musicMuted = false;
                                    this.bonusTotal = 800;
                                    this.chargeTimer = 300;
                                    this.flipped = true;
                                    this.gridX = 0;
                                    this.focusIndex = 0;
                                    this.player.setTurbo(false);
                                    this.player.setThrottle(false);
                                    this.inputMask = 0;
                                    this.shotInterval = 0;
                                    this.engine.playEffect(9);
                                    if (this.gameMode == 7 && this.ammo2 == 5 && !this.autoScroll) {
                                        this.enterBonus(188);
                                    }
                                }
                            } else if (this.alarm) {
                                this.handleLevelTimeout();
                            }

                            this.setFlag(0);
                        }
                    }
                }

                if (this.gameMode == 7) {
                    switch (this.ammo2) {
                        case 2:
                            if (GameScreen.hasFlag(98640, keys)) {
                                this.resetScores();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 13:
                if (Widget.hasFlags(keys, keyEdge, 4128, 2)) {
                    this.finishLevel();
                    return;
                }
                break;
            case 14:
                if (Widget.hasFlags(keys, keyEdge, 4128, 128)) {
                    this.showErrorState(1);
                    return;
                }
                if (Widget.hasFlags(keys, keyEdge, 524288, 256)) {
                    this.showErrorState(15);
                }
                break;
            default:
                break;
        }
    }

    private final boolean isActive2() {
        switch (this.gameMode) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

    private static boolean hasFlag(int x, int y) {
        if ((x & y) != 0) {
            return true;
        }
        return false;
    }

    private static void placeBetween(Car car, int position, int width, Car enemy, int distance, boolean trackViewPerspective) {
        int damage;
        if (trackViewPerspective) {
            damage = position + width + distance;
            car.setRoadPosition(position);
            enemy.setTrackPosition(damage);
        } else {
            damage = position - width - distance;
            car.setTrackPosition(position);
            enemy.setRoadPosition(damage);
        }

        enemy.setDamage(damage);
    }

    /**
     * Pushes the first car away from the second one, scaled by the
     * second car's energy (relative to the first one unless both are on the same side).
     */
    private static void bounceOff(Car car, Car other) {
        int trackPosition = car.getDamage();
        int theoreticalPosition = other.getDamage();
        int bumpSpeed = other.getEnergy();

        if (!Car.isSameSide(car, other)) {
            bumpSpeed -= car.getEnergy();
        }

        int bounceCoefficient =
                FixedMath.multiply(0x38000, FixedMath.divide(Math.min(bumpSpeed, 0x96000), 0x96000));

        if (trackPosition > theoreticalPosition) {
            car.setSpeed(-bounceCoefficient);
        } else if (trackPosition < theoreticalPosition) {
            car.setSpeed(bounceCoefficient);
        }

        FixedMath.normalize(car.getEffectiveSpeed());
        car.setPosition(0, 0);
    }

    public final void scroll(int x) {
        x = this.engine.computeScroll(x);
        this.hudAlpha++;
        this.lapProgress2 += x;
        if (1 != this.amountSign) {
            this.resetLevelParams(x, 1);
        } else {
            this.resetLevelParams(this.amount + x, 1);
        }

        this.engine.emitTile(this.lapProgress2, this.backgroundImage);
        this.v2Wid = 1530;
    }

    private final void layoutScreen() {
        Displayable canvas = this.engine;
        int width = canvas.getWidth();
        int screenHeight = canvas.getHeight();

        this.drawPos[2] = AnimationManager.frameWidth(302, 0);
        this.drawPos[3] = AnimationManager.frameHeight(302, 0);

        this.drawPos[0] = width;
        this.drawPos[1] = screenHeight - this.drawPos[3];

        this.pathX[2] = AnimationManager.frameWidth(300, 0);
        this.pathX[3] = AnimationManager.frameHeight(300, 0);
        this.pathX[0] = this.drawPos[0];
        this.pathX[1] = this.drawPos[1];

        if (this.gameMode != 7) {
            this.comboTimer = (this.drawPos[2] + this.pathX[2]) << 16;
            this.lastCombo = -2949120;
        }

        AnimationManager.findAnchor(pointBuffer, 302, 0, 0);
        offsetX = pointBuffer[0];
        offsetY = pointBuffer[1];
        AnimationManager.findAnchor(pointBuffer, 302, 0, 1);
        frameCount = pointBuffer[0];
        lapCount2 = pointBuffer[1];

        anchorX = screenWidth >> 1;
        panelX = 6;
        panelY = screenHeight - GameCanvas.getGlyphSize(1) - 2;

        panelOffset = AnimationManager.frameWidth(298, 0) + AnimationManager.frameWidth(287, 0) + 2;

        this.labelScore = AnimationManager.newState();
        this.labelScore.play(301, true, true);

        AnimationManager.findAnchor(pointBuffer, 302, 0, 0);
        decayTimer = this.drawPos[1];

        baseY = this.drawPos[1] + ((screenHeight - this.drawPos[1] - 16) >> 1);

        comboCount = 5;
        bonusPoints = screenWidth - this.drawPos[2] - 5;
    }

    private final void setFlag(int flags) {
        if (flags == -1) {
            flags &= 0xffdffcff | this.mask;
        }

        this.deltaTicks |= flags;
    }

    private final void clearFlag(int flags) {
        this.deltaTicks &= ~flags;
    }

    private final boolean hasStateFlag(int flag) {
        if ((this.deltaTicks & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private final void setBonusTime(int var1) {
        switch (this.state) {
            case 0:
            case 2:
                this.deltaTicks = 0;
                this.setFlag(262144);
                return;
            case 3:
            case 4:
                this.deltaTicks = 0;
                this.setFlag(393216);
                return;
            case 5:
                this.setFlag(131072);
                break;
            case 8:
            case 12:
                this.deltaTicks = 0;
                this.setFlag(131072);
                return;
            case 15:
                this.deltaTicks = 0;
                return;
            default:
                break;
        }

        if (this.state == 13 || this.state == 14) {
            this.setFlag(131072);
        }

        if (this.currentLevel == 0) {
            if (this.isActive2()) {
                if ((this.lastAction == 0 || this.lastAction == 1) && this.comboTimer > 0) {
                    this.comboTimer -= FixedMath.multiply(4587520, var1 << 6);
                    if (this.comboTimer < 0) {
                        this.comboTimer = 0;
                    }
                }

                if (this.lastAction == -1 && this.lastCombo < 0) {
                    this.lastCombo += FixedMath.multiply(1966080, var1 << 6);
                    if (this.lastCombo > 0) {
                        this.lastCombo = 0;
                    }
                }
            } else if (this.state == 6) {
                if (this.comboTimer > 0) {
                    this.comboTimer -= FixedMath.multiply(15073280, var1 << 6);
                    if (this.comboTimer < 0) {
                        this.comboTimer = 0;
                    }

                    this.setFlag(131072);
                }

                if (this.lastCombo < 0) {
                    this.lastCombo += FixedMath.multiply(7864320, var1 << 6);
                    if (this.lastCombo > 0) {
                        this.lastCombo = 0;
                    }
                }
            }
        }

        this.setFlag(16);
        this.setFlag(1);

        if (this.currentLevel == 0) {
            this.maxTicks -= var1;
            if (this.maxTicks < 0) {
                this.maxTicks += 4000;
            }
        }

        switch (this.gameMode) {
            case 0:
                if (this.maxTicks < 2000) {
                    if (this.mask != 256) {
                        this.mask = 256;
                        this.setFlag(this.mask);
                        this.clearFlag(512);
                    }
                    break;
                }
                if (this.mask != 512) {
                    this.mask = 512;
                    this.setFlag(this.mask);
                    this.clearFlag(256);
                }
                break;
            case 1:
            case 6:
                this.mask = 512;
                this.clearFlag(256);
                break;
            case 3:
                this.setFlag(1048576);
            case 4:
            case 7:
                this.mask = 0;
                if (this.ammo2 > 0) {
                    this.setFlag(524288);
                } else {
                    this.clearFlag(524288);
                }

                if (this.gameMode == 7) {
                    this.clearFlag(1048576);
                }

                if (this.v2Wid > 0) {
                    this.v2Wid -= var1;
                }
                break;
            default:
                break;
        }

        this.clearFlag(2);
        if (this.lapTarget > 0 && this.menuIndex > 0) {
            this.setFlag(2);
            this.labelScore.advance(var1);
            this.menuIndex -= var1;
            if (this.menuIndex <= 0) {
                this.clearFlag(2);
            }
        }

        if (this.state != 6 || this.currentLevel != 0) {
            this.clearFlag(525056);
        }

        if (this.player != null) {
            this.setFlag(4);
        }

        if (this.fadeTarget != 0) {
            this.shakeOffsetX -= var1;
            switch (this.fadeTarget) {
                case 2:
                    this.amountY -= FixedMath.multiply(2621440, var1 << 6);
                    break;
                case 3:
                    this.amountVelocity += FixedMath.multiply(26214400, var1 << 6);
                    this.amountY += FixedMath.multiply(this.amountVelocity, var1 << 6);
                    break;
                default:
                    break;
            }

            if (this.shakeOffsetX <= 0) {
                switch (this.fadeTarget) {
                    case 1:
                        this.fadeTarget = 2;
                        this.shakeOffsetX = 1500;
                        return;
                    case 2:
                    case 3:
                        this.fadeTarget = 0;
                        this.shakeOffsetX = 0;
                        this.amount = 0;
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
