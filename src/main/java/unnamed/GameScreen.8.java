package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Widget {
	private static int offsetX;
	private static int offsetY;
	private static int scaleW;
	private static int scaleH;
	private static int timerY = 65;
	private static int timerX;
	private static int lapPopupY = 50;
	private static int baseY;
	private static int trackBarY;
	private static int comboCount;
	private static int trackBarRight;
	private static int accelRate = 1310720;
	private static int gravityLimit = 212321;
	private static int needleSweep = 154415;
	private static short[] frameTable;
	private static final short[] STEER_KEYS = {-1, 164, 163, 162, 161, 165, 166, 167, -1};

	private Image bgImage;
	private int[] scanBuf;
	private int lastRowKey = -1;
	private int currentSegment = -1;
	private Image overlayImage;
	private int bonusBar = 0;
	private int tweakTempo;
	private boolean initState = false;
	private short audioVol;
	private static int screenWidth;
	private static int headerY;
	private int state;
	public int currentLevel;
	private int stage;
	private int raceMode;
	private byte itemTag;
	private int cameraZ;
	private Car player;
	private Car[] competitors;
	private Car[] cars;
	private Car[] extras;
	private int pressure;
	private byte countCars;
	private int alertTimer;
	private int lastLapTime;
	private Track track;
	private int raceTime;
	private int[] hitCounts;
	private int[] missCounts;
	private short checkpointsLeft;
	private int ratingValue;
	private TextBuffer ratingText;
	private int lapTarget;
	private int laneC;
	private int boostFlag;
	private int ammo2; // fixed-point horizontal offset of the dashboard
	private int boostStrTimer;
	private int[] warningPos = new int[4];
	private int[] pathX = new int[4];
	private static int labelX;
	private static int labelY;
	private static int labelRightOffset;
	private int hudFlags;
	private Overlay overlay;
	private int extraHudFlag;
	private TextBuffer popupText;
	private int bonusLeft;
	private int fadeTarget;
	private int scoreValue;
	private int scoreY; // fixed-point
	private int amountK;
	private boolean timerVisible;
	private int alertId = -1;
	private int timerRemaining;
	private int timerBlink;
	private int timerProgress;
	private boolean timerAlt;

	private final void drawMenu(Graphics g) {
		if (hasStateFlag(16)) {
			setFlag(262304);
			if (lapTarget > 0) {
				setFlag(1024);
				if (pressure > 1310720) {
					setFlag(8);
				}
			}
		}

		if (hasStateFlag(32)) {
			setFlag(64);
		}

		if (currentLevel != 0) {
			setFlag(262144);
		}

		if (hasStateFlag(extraHudFlag) || hasStateFlag(0) || hasStateFlag(524288) || currentLevel != 0) {
			setFlag(131072);
		}

		if (hasStateFlag(131072) && state != 3 && state != 4 && currentLevel == 0) {
			setFlag(extraHudFlag);
			setFlag(0);
		}

		clearFlag(43008);

		if (alertId >= 0) {
			setFlag(2048);
		}

		if (bonusLeft > 0 && alertTimer <= 0) {
			setFlag(32768);
		}

		if (hasStateFlag(1)) {
			// ----- draw the race progress strip
			int width2 = trackBarRight - comboCount;
			ClipUtil.setColor(g, 0);
			g.fillRect(0, baseY, owner.getWidth() - offsetX, owner.getHeight() - baseY - 16);

			ClipUtil.setColor(g, 4);
			g.drawLine(0, baseY, screenWidth, baseY);
			ClipUtil.setColor(g, 81);
			g.drawLine(comboCount, trackBarY, comboCount + width2, trackBarY);
			g.drawLine(comboCount, trackBarY - 2, comboCount, trackBarY + 2);
			g.drawLine(comboCount + width2, trackBarY - 2, comboCount + width2, trackBarY + 2);

			int scale;
			int cars = scale = (countCars == 1) ? cameraZ : track.getLapLength();
			if (countCars > 0) {
				int difW = (width2 + 1) / countCars;
				int difX = comboCount + difW;
				for (int i = 0; i < countCars - 1; i++) {
					g.fillRect(difX, trackBarY, 1, 2);
					difX += difW;
				}
				cars *= countCars;
			}

			int playerX = 0;
			int displayCars = this.cars.length;
			for (int i = 0; i < displayCars; i++) {
				Car car = this.cars[i];
				if (car.isVisible() && !car.isRemoved() && (car.hasFlag(8) || car.hasFlag(4) || car.isMarker())) {
					int carX = car.getLaneCenter();
					if (countCars > 0) {
						carX += FixedMath.multiply(car.getRaceOrder() << 16, scale);
					}
					carX = FixedMath.divide(carX, cars);

					int x = comboCount + (car.hasFlag(134217728) ? FixedMath.multiply(width2 << 16, carX) >> 16 : 0);

					if (car.isMarker()) {
						playerX = x;
					} else {
						if (car.hasFlag(4)) {
							if (car.getPenaltyTimer() < 150) {
								g.setColor(0xff0000);
							} else {
								g.setColor(0x6aed2);
							}
						} else {
							ClipUtil.setColor(g, 90);
						}
						g.fillRect(x, trackBarY - 2, 2, 2);
					}
				}
			}

			ClipUtil.setColor(g, 106);
			g.drawLine(playerX, trackBarY - 5 - 1, playerX, trackBarY - 1);

			// ----- draw the triangle above the player
			for (int i = 0; i < 4; ++i) {
				g.drawLine(playerX - i, trackBarY - 5 - 1 - i, playerX + i, trackBarY - 5 - 1 - i);
			}
		}

		if (hasStateFlag(131072)) {
			int fh = 16;

			ClipUtil.setColor(g, 0);
			g.fillRect(0, 0 + headerY, owner.getWidth(), fh);
			ClipUtil.setColor(g, 103);
			g.drawLine(0, 0 + headerY, owner.getWidth(), 0 + headerY);
			ClipUtil.setColor(g, 88);
			g.drawLine(0, 0 + headerY + 1, owner.getWidth(), 0 + headerY + 1);
			g.drawLine(0, 0 + headerY + 2, owner.getWidth(), 0 + headerY + 2);
		}

		if (hasStateFlag(2097152)) {
			int top = baseY;
			int height = owner.getHeight() - top - 16;
			ClipUtil.setColor(g, 0);
			g.fillRect(0, top, owner.getWidth(), height);
		}

		if (hasStateFlag(16)) {
			// ----- dashboard
			int hudX = pathX[0] + (ammo2 >> 16);
			int hudY = pathX[1];
			ClipUtil.drawFrame(g, 302, 0, hudX, hudY);

			if (hasStateFlag(32)) {
				int score = 0;

				int pprogress = player.getProgress();

				if (pprogress > hitCounts[player.getSegmentIndex()]) {
					score = FixedMath.multiply(pprogress - hitCounts[player.getSegmentIndex()], missCounts[player.getSegmentIndex()]);
				}

				if (score > 72089) {
					score = 72089;
				}

				// needle angle grows with the score, capped above
				int rad = gravityLimit + FixedMath.multiply(needleSweep, score);
				int cosx = FixedMath.cos(rad);
				int siny = FixedMath.sin(rad);
				int radius = (FixedMath.multiply(cosx, accelRate) + 0x8000) >> 16;
				int radiusY = (FixedMath.multiply(siny, accelRate) + 0x8000) >> 16;

				ClipUtil.setColor(g, 81);
				int cx = hudX + offsetX;
				int cy = hudY + offsetY;
				g.drawLine(cx, cy, cx + radius, cy + radiusY);
			}

			if (hasStateFlag(64)) {
				ClipUtil.drawFrame(g, 303, 0, hudX, hudY);
			}

			if (hasStateFlag(128)) {
				TextBuffer speedText = GameCanvas.obtainBuffer();
				owner.appendNumber(speedText, player.getProgress() >> 12);
				GameCanvas.drawText(speedText, 5, hudX + scaleW, hudY + scaleH, 24);
				GameCanvas.releaseBuffer(speedText);
			}

			int frame;
			if (hasStateFlag(1024) && (frame = (FixedMath.multiply(655360, FixedMath.divide(pressure, 6553600)) >> 16) - 1) >= 0) {
				ClipUtil.drawFrame(g, 286, frame, hudX, hudY);
			}
		}

		if (hasStateFlag(8)) {
			ClipUtil.drawFrame(g, 300, 0, warningPos[0] + (ammo2 >> 16), warningPos[1]);
		}

		if (hasStateFlag(2)) {
			overlay.paint(g, warningPos[0], warningPos[1]);
		}

		if (state == 6 && boostStrTimer >= 0) {
			switch (raceMode) {
				case 2: {
					// ----- standings board, the player's row highlighted
					int w1 = ClipUtil.frameWidth(298, 0);
					int w3 = ClipUtil.frameWidth(287, 0);
					int h = GameCanvas.fontHeight(0);
					int w4 = w1 + w3 + 1;
					int x4 = screenWidth - w4 - 1;
					int y2 = h + 3;
					int h2 = h + 2;
					int lx = screenWidth - 1;
					int lx2 = lx - w3 - 1;
					int y3 = y2 + 2;

					ClipUtil.setColor(g, 120);
					g.fillRect(x4, 1, w4, y2);

					int cn = extras.length;
					for (int i = 0; i < cn; i++) {
						int i6 = y3 + i * (h2 + 1);
						int tc;
						int lc;
						if (i >= boostFlag) {
							tc = 298;
							lc = 290;
						} else {
							switch (i) {
								case 1: tc = 292; break;
								case 2: tc = 293; break;
								case 3: tc = 294; break;
								case 4: tc = 295; break;

								default: tc = 291; break;
							}
							if (extras[cn - 1 - i] == player) {
								lc = 288;
							} else {
								lc = 287;
							}
						}

						ClipUtil.drawFrame(g, tc, 0, lx2, i6);
						ClipUtil.drawFrame(g, lc, 0, lx, i6);

						if (lc == 288) {
							ClipUtil.drawFrame(g, 299, 0, x4 - 2, i6 + (h2 >> 1) + 1);
							ClipUtil.setColor(g, 118);
							g.drawRect(lx2 - w1, i6, w1 - 1, h2 - 1);
						}

						ClipUtil.setColor(g, 122);
						g.fillRect(x4, i6 + h2, w4, 1);
					}

					g.fillRect(x4 - 1, y3, 1, cn * (h2 + 1));
					g.fillRect(lx2, y3, 1, cn * (h2 + 1));
					g.fillRect(lx, y3, 1, cn * (h2 + 1));

					g.drawRect(x4 - 1, 0, w4 + 1, y2 + 1);

					setFlag(256);

					break;
				}
				case 3: {
					// ----- checkpoint board with the race time
					int w1 = ClipUtil.frameWidth(298, 0);
					int w3 = ClipUtil.frameWidth(287, 0);
					int h = GameCanvas.fontHeight(0);
					int w4 = w1 + w3 + 1;
					int x = screenWidth - w4 - 1;
					int y3 = h + 3;
					int h2 = h + 2;
					int lx = screenWidth - 1;
					int lx2 = lx - w3 - 1;
					int y = y3 + 2;
					int x3 = screenWidth - 2;

					ClipUtil.setColor(g, 120);
					g.fillRect(x, 1, w4, y3);

					int cn = laneC;
					for (int i = 0; i < cn; i++) {
						int i6 = y + i * (h2 + 1);
						int tc;
						int lc;
						if (i >= cn - checkpointsLeft) {
							tc = 298;
							lc = 290;
						} else {
							switch (i) {
								case 1: tc = 292; break;
								case 2: tc = 293; break;
								case 3: tc = 294; break;
								case 4: tc = 295; break;

								default: tc = 291; break;
							}
							lc = 289;
						}

						ClipUtil.drawFrame(g, tc, 0, lx2, i6);
						ClipUtil.drawFrame(g, lc, 0, lx, i6);

						ClipUtil.setColor(g, 122);
						g.fillRect(x, i6 + h2, w4, 1);
					}

					g.fillRect(x - 1, y, 1, cn * (h2 + 1));
					g.fillRect(lx2, y, 1, cn * (h2 + 1));
					g.fillRect(lx, y, 1, cn * (h2 + 1));

					g.drawRect(x - 1, 0, w4 + 1, y3 + 1);

					TextBuffer text = GameCanvas.obtainBuffer();
					owner.appendTime(raceTime, 1, text);
					GameCanvas.drawText(text, 1, x3, 2, 24);
					GameCanvas.releaseBuffer(text);

					break;
				}
				case 4: {
					int h = GameCanvas.fontHeight(0);
					int x = screenWidth - 92 - 1;
					int y2 = h + 3;
					int h2 = h + 2;
					int y = y2 + 2;
					int bx = x + ClipUtil.frameWidth(297, 0) + 1;
					int bw = bx - 1;
					int tx = bx + 46 - 3;
					int x3 = screenWidth - 3;
					int y3 = y + 1;

					ClipUtil.setColor(g, 120);
					g.fillRect(x, 1, 92, y2);
					ClipUtil.drawFrame(g, 297, 0, bx - 1, y);

					if (ratingValue > 0 && (ratingValue & 0xff) > 100) {
						ClipUtil.setColor(g, 81);
					} else {
						ClipUtil.setColor(g, 122);
					}

					g.drawRect(x - 1, 0, 93, y + h2);
					g.fillRect(x - 1, y - 1, 93, 1);
					g.fillRect(bx - 1, y, 1, h2);
					ClipUtil.setColor(g, 0);
					g.fillRect(bx, y, bw, h2);

					TextBuffer text = GameCanvas.obtainBuffer();
					owner.drawMessage(88, 1, tx, 2, 24);
					owner.appendRecord(owner.getRecord(), text);
					GameCanvas.drawText(text, 1, x3, 2, 24);
					owner.drawMessage(89, 0, tx, y3, 24);
					GameCanvas.drawText(ratingText, 0, x3, y3, 24);
					GameCanvas.releaseBuffer(text);

					break;
				}
				case 5: {
					// ----- duel board: who leads, and both values
					int w1 = ClipUtil.frameWidth(297, 0);
					int w3 = ClipUtil.frameWidth(287, 0);
					int h = GameCanvas.fontHeight(0);
					int x = screenWidth - 123 - 1;
					int y2 = h + 3;
					int h2 = h + 2;
					int y = y2 + 2;
					int leftIconX = x + w3;
					int rightIconX = screenWidth - 1;
					int barLeft = leftIconX + 1 + w1;
					int barRight = rightIconX - 1 - w3;
					int barWidth = barRight - barLeft - w1 - 2;
					int labelLeft = x + 3;
					int valueX = barRight - (w1 << 1);
					int y3 = y + 1;
					int score = competitors[1].getScore();
					boolean leading = score > 0;

					ClipUtil.setColor(g, 122);
					g.drawRect(barLeft - w1 - 1, y - 1, w1 + 1, h2 + 1);
					g.drawRect(barRight - w1 - 1, y - 1, w1 + 1, h2 + 1);
					g.drawRect(x - 1, 0, 124, y + h2);
					g.fillRect(x, y - 1, 123, 1);

					ClipUtil.setColor(g, 120);
					g.fillRect(x, 1, 123, y2);

					ClipUtil.setColor(g, 0);
					g.fillRect(barLeft + 1, y, barWidth, h2);

					ClipUtil.drawFrame(g, 288, 0, leading ? leftIconX : rightIconX, y);
					ClipUtil.drawFrame(g, 287, 0, leading ? rightIconX : leftIconX, y);
					ClipUtil.drawFrame(g, 297, 0, barLeft, y);
					ClipUtil.drawFrame(g, 296, 0, barRight, y);

					TextBuffer text = GameCanvas.obtainBuffer();
					owner.drawMessage(88, 1, labelLeft, 2, 20);
					owner.appendValue(50, false, text);
					GameCanvas.appendLiteral(text, " ");
					GameCanvas.appendChar(text, 247);
					GameCanvas.drawText(text, 1, valueX, 2, 24);
					owner.appendValue(FixedMath.multiply(score, 71670) >> 16, false, text);
					GameCanvas.appendLiteral(text, " ");
					GameCanvas.appendChar(text, 247);
					GameCanvas.drawText(text, 0, valueX, y3, 24);
					GameCanvas.releaseBuffer(text);

					break;
				}
				default:
					break;
			}
		}

		if (hasStateFlag(256)) {
			// ----- lap counter
			int lap = player.getRaceOrder();
			if (lap + 1 == 0) {
				lap = 1;
			} else if (lap + 1 <= countCars) {
				lap++;
			}

			TextBuffer text = GameCanvas.obtainBuffer();
			GameCanvas.appendLiteral(text, " ");
			owner.appendNumber(text, lap);
			GameCanvas.appendLiteral(text, "/");
			owner.appendNumber(text, countCars);

			int w1 = GameCanvas.messageWidth(86, 1);
			boolean topRight = raceMode == 2;
			int mx = topRight ? screenWidth - labelRightOffset : labelX;
			int my = topRight ? 2 : labelY;
			owner.drawMessage(86, 1, mx, my, 20);
			GameCanvas.drawText(text, 1, mx + w1, my, 20);
			GameCanvas.releaseBuffer(text);
		}

		if (hasStateFlag(512)) {
			// ----- race position
			int rank = player.getRank() + 1;
			int total = extras.length;

			TextBuffer text = GameCanvas.obtainBuffer();
			GameCanvas.appendLiteral(text, " ");
			owner.appendNumber(text, rank);
			GameCanvas.appendLiteral(text, "/");
			owner.appendNumber(text, total);

			int w1 = GameCanvas.messageWidth(86, 1);
			owner.drawMessage(87, 1, labelX, labelY, 20);
			GameCanvas.drawText(text, 1, labelX + w1, labelY, 20);
			GameCanvas.releaseBuffer(text);
		}

		if (hasStateFlag(524288)) {
			TextBuffer text = GameCanvas.obtainBuffer();
			GameCanvas.appendMessage(text, 34);
			text.append(" ");
			owner.appendNumber(text, stage);
			text.append("/");
			owner.appendNumber(text, 7);
			GameCanvas.drawText(text, 1, labelX + 20, labelY, 20);
			GameCanvas.releaseBuffer(text);
		}

		if (hasStateFlag(2048)) {
			// blinks while little time is left
			if (timerVisible && (timerBlink <= 0 || timerRemaining > 150)) {
				int frame = timerAlt ? 202 : 201;
				int iconWidth = ClipUtil.frameWidth(200, 0);
				ClipUtil.drawFrame(g, 200, 0, timerX, timerY);
				ClipUtil.drawFrame(g, frame, 0, timerX + (FixedMath.multiply(iconWidth << 15, timerProgress) >> 16), timerY);
			}
		}

		if (hasStateFlag(32768)) {
			// ----- popup message
			TextBuffer message = popupText;
			int h = GameCanvas.fontHeight(1);
			int textWidth = GameCanvas.textWidth(message);
			int boxWidth = textWidth + 12;
			int boxW = 90 > boxWidth ? 90 : boxWidth;
			int h2 = h + 2;
			int x = owner.getWidth() - boxW >> 1;
			int y = 65 - (h2 >> 1);

			ClipUtil.setColor(g, 108);
			g.fillRect(x, y, boxW, h2);
			ClipUtil.setColor(g, 0);
			g.fillRect(x, y - 1, boxW, 1);
			g.fillRect(x, y + h2, boxW, 1);
			GameCanvas.drawText(message, 1, x + (boxW - textWidth >> 1), y + 1, 20);
		}

		if (fadeTarget != 0 && state == 6) {
			TextBuffer text = GameCanvas.obtainBuffer();
			TextBuffer shown = null;

			switch (amountK) {
				case 0: {
					owner.appendNumber(text, scoreValue);
					shown = text;

					break;
				}
				case 1: {
					GameCanvas.appendMessage(text, 239);
					int value = scoreValue;
					shown = text.format(new TextBuffer[]{new TextBuffer(new StringBuffer().append("").append(value).toString())});

					break;
				}
				case 2: {
					GameCanvas.appendText(text, "+");
					owner.appendNumber(text, scoreValue);
					shown = text;

					break;
				}
				default:
					break;
			}

			GameCanvas.drawText(shown, 4, owner.getWidth() >> 1, scoreY >> 16, 17);
			GameCanvas.releaseBuffer(text);
		}

		if (alertTimer > 0) {
			// ----- lap completed popup with the lap time
			Car self = player;
			TextBuffer title = GameCanvas.obtainBuffer();
			TextBuffer info = GameCanvas.obtainBuffer();
			TextBuffer time = GameCanvas.obtainBuffer();
			owner.appendTime(lastLapTime, 1, time);

			int lap = self.getRaceOrder() + 1;
			if (lap == countCars) {
				GameCanvas.appendMessage(title, 70);
			} else {
				GameCanvas.appendMessage(title, 86);
				GameCanvas.appendLiteral(title, " ");
				if (lap < countCars) {
					owner.appendNumber(title, lap);
				} else {
					GameCanvas.appendMessage(title, 84);
				}
			}

			GameCanvas.appendMessage(info, 68);
			GameCanvas.appendBuffer(info, time);

			int centerY = lapPopupY;
			int h = GameCanvas.fontHeight(1);
			int titleWidth = GameCanvas.textWidth(title);
			int infoWidth = GameCanvas.textWidth(info);
			int textW = (titleWidth > infoWidth ? titleWidth : infoWidth) + 12;
			int rowH = h + 2;
			int boxW = 80 > textW ? 80 : textW;
			int boxH = rowH + 1 + rowH;
			int x = owner.getWidth() - boxW >> 1;
			int y = centerY - (boxH >> 1);

			ClipUtil.setColor(g, 88);
			g.fillRect(x, y, boxW, rowH);
			ClipUtil.setColor(g, 108);
			g.fillRect(x, y + rowH + 1, boxW, rowH);
			ClipUtil.setColor(g, 0);
			g.fillRect(x, y - 1, boxW, 1);
			g.fillRect(x, y + rowH, boxW, 1);
			g.fillRect(x, y + boxH, boxW, 1);
			GameCanvas.drawText(title, 1, x + (boxW - titleWidth >> 1), y + 1, 20);
			GameCanvas.drawText(info, 1, x + (boxW - infoWidth >> 1), y + boxH - 1, 68);
			GameCanvas.releaseBuffer(title);
			GameCanvas.releaseBuffer(info);
			GameCanvas.releaseBuffer(time);
		}

		if (hasStateFlag(262144)) {
			owner.drawPause(g);
		}

		// ----- reset the flags for the next frame
		hudFlags = 0;
	}
}
