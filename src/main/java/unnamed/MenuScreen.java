/*
 * Runs the front-end menus as a state machine over page numbers. setPage rebuilds the shared menu
 * state, soft keys and box layout for a page; handleKeys and select react to input through
 * setPage, buy or message; paint draws whatever the current page and layout fields describe. Every
 * entry passes through page 0 first, which loads image groups one per update before jumping to
 * afterLoad. Purchases, locked-content notices and post-race results all go through the window
 * pages 10 and 11, which return to nextPage when dismissed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen 0, the front end. Pages: 0 loading, 1 title, 2 main menu, 3 options, 4 help/about,
// 5 stages, 6 events, 7 garage (owned cars), 8 car dealer, 9 tuner shop, 10 confirm, 11 message, 12 dialogue.
final class MenuScreen extends Widget {
   /**
    * Shared list state, read and written through GameCanvas helpers and cleared by setPage on
    * every page change; bit i of menu[4] is set here for row i when that stage is complete or that
    * event is won.
    */
   final short[] menu = GameCanvas.createMenuState(16);
   int page;
   /**
    * Page the loading page switches to once every image group is done.
    */
   private int afterLoad;
   private int loadIndex;
   private Image title;
   /**
    * Last main-menu item chosen; setPage(2) reselects it, and page 4 uses it to pick its text.
    */
   private int choice;
   /**
    * 3 when item 300 started the run, 0 for item 301; passed to setupRace and setMode.
    */
   private int mode;
   private int stage;
   private int event;
   private int model;
   private int category;
   /**
    * True when the garage was opened from the main menu for the tuner, false when reached from an
    * event to pick a car for a race.
    */
   private boolean tuning;
   private int titleId = -1;
   private int messageId;
   private int nextPage;
   /**
    * 1 for a car purchase, 2 for an upgrade; read when the confirm page is accepted.
    */
   private int purchaseKind;
   private int cost;
   /**
    * Dialogue lines, each holding an animation id at [0] and a text id at [1].
    */
   private short[][] lines;
   private int line;
   private Animator portrait = AnimationManager.newAnimator();
   /**
    * Visible list rows set by layout; 0 on pages without a list, which turns off both the list
    * drawing and the highlight tween.
    */
   private int rows;
   private int boxX;
   private int boxY;
   private int boxW;
   private int boxH;
   private int listX;
   private int listY;
   private int barWidth;
   /**
    * Top of the highlight bar last passed to setTween; -1 forces the next update to start a new
    * tween.
    */
   private int tweenTop;

   MenuScreen(GameCanvas canvas) {
      super(canvas);
      this.model = canvas.getSelectedModel();
   }

   // -1 at boot; 6/21/28 back to the events, 22 a boss beaten the first time, 23 a district's races all won.
   public final void enter(int param) {
      GameCanvas canvas = this.owner;
      this.afterLoad = 1;
      // A non-negative param means a return from a race: mode, item, stage and event are restored
      // so the menus reopen where the player left, and loading leads to the events list.
      if (param >= 0) {
         this.mode = GameCanvas.getMode();
         this.choice = this.mode == 3 ? 300 : 301;
         this.stage = canvas.getCurrentStage();
         this.event = canvas.getCurrentEvent();
         this.afterLoad = 6;
         if (param == 22) {
            // The last stage's boss picks text 318, any other boss 317; the message comes after
            // the boss's dialogue when there is one, then the stages page follows.
            this.messageId = this.stage == canvas.getLastStage() ? 318 : 317;
            this.nextPage = 5;
            this.lines = canvas.getCurrentDialogues()[4];
            // The stages page will highlight the newest open district rather than the one just
            // finished.
            this.stage = canvas.getLatestOpenStage();
            this.afterLoad = this.lines != null ? 12 : 11;
         } else if (param == 23) {
            this.messageId = 316;
            this.nextPage = 6;
            this.afterLoad = 11;
         }

         canvas.saveProgress();
      }

      // Every entry goes through the loading page, which reloads the bit-2 image groups that
      // dispose hands to unloadResources.
      this.setPage(0);
   }

   public final void update(int step) {
      GameCanvas canvas = this.owner;
      // Cheats are polled on every update; each flag is cleared before it acts, so the effect is
      // applied once.
      if (canvas.isCheatActive(0)) {
         // **383687## (EVENTS): every career event counts as won, which opens every district and boss
         canvas.clearCheat(0);
         for (int stageIndex = 0; stageIndex < canvas.getStageCount(); ++stageIndex) {
            for (int eventIndex = 0; eventIndex < canvas.getStageEventCount(stageIndex); ++eventIndex) {
               GameCanvas.setEventWon(stageIndex, eventIndex);
            }
         }
      }

      if (canvas.isCheatActive(1)) {
         // **66639## (MONEY): as much cash as addMoney allows
         canvas.clearCheat(1);
         GameCanvas.addMoney(99999999);
      }

      if (this.page == 0) {
         // imageGroups holds pairs of image id and flag word; groups without bit 2 in their flags
         // are skipped.
         while (this.loadIndex < canvas.imageCount && (GameCanvas.imageGroups[(this.loadIndex << 1) + 1] & 2L) == 0L) {
            ++this.loadIndex;
         }

         if (this.loadIndex < canvas.imageCount) {
            // One image per update keeps the loading bar moving; loadIndex advances only when
            // loadImage returns true, so a false result tries the same image again on the next
            // frame.
            if (AnimationManager.loadImage(canvas.getResourceLoader(), (int)GameCanvas.imageGroups[this.loadIndex << 1])) {
               ++this.loadIndex;
            }
         } else {
            // Once all groups are done, the title picture and sound are loaded and the page stored
            // in afterLoad takes over: 1 at boot, otherwise events, dialogue or a message.
            this.title = ResourceLoader.loadImage(85);
            canvas.getSoundManager().load(0);
            canvas.queueSound(0);
            this.setPage(this.afterLoad);
         }
      } else if (this.page == 12) {
         this.portrait.advance(step);
      }

      if (this.rows > 0) {
         // menu[6] is the first visible row
         int top = this.listY + ((GameCanvas.getMenuSelected(this.menu) - this.menu[6]) << 4) - 3;
         if (top != this.tweenTop) {
            this.tweenTop = top;
            GameCanvas.setTween(this.listX - 6, top, this.listX + this.barWidth + 4, top + 13, 150);
         }

         GameCanvas.stepTween(step);
      }

   }

   public final void handleKeys(int keys, int soft) {
      GameCanvas canvas = this.owner;
      short[] menu = this.menu;
      switch (this.page) {
      case 0:
         return;
      case 1:
         if (Widget.consumeKeys(keys, soft, 4128, 8)) {
            this.setPage(2);
         }
         return;
      case 4:
         canvas.handleTextPageKeys(keys);
         if (Widget.consumeKeys(keys, soft, 0, 4)) {
            this.setPage(2);
         }
         return;
      case 10:
         if (Widget.consumeKeys(keys, soft, 4128, 128)) {
            // An upgrade buys the level one above the model's current one, the same level
            // upgradePrice quoted.
            if (this.purchaseKind == 1) {
               canvas.buyModel((byte)this.model);
            } else {
               canvas.buyUpgrade(this.model, this.category, (byte)(GameCanvas.getUpgradeLevel(this.model, this.category) + 1));
            }

            // Progress is saved right after each purchase; accepting and declining both return to
            // the shop page that buy recorded.
            canvas.saveProgress();
            this.setPage(this.nextPage);
         } else if (Widget.consumeKeys(keys, soft, 0, 260)) {
            this.setPage(this.nextPage);
         }
         return;
      case 11:
         if (Widget.consumeKeys(keys, soft, 4128, 8)) {
            this.setPage(this.nextPage);
         }
         return;
      case 12:
         if (Widget.consumeKeys(keys, soft, 4128, 8)) {
            this.nextLine();
         }
         return;
      default:
         if (Widget.consumeKeys(keys, soft, 8196, 0)) {
            GameCanvas.moveMenuPrevious(menu);
         } else if (Widget.consumeKeys(keys, soft, 16640, 0)) {
            GameCanvas.moveMenuNext(menu);
         } else if (Widget.consumeKeys(keys, soft, 0, 4)) {
            // back: events to stages, garage to events (racing) or main (tuning), tuner to garage, the rest to main
            this.setPage(this.page == 6 ? 5 : this.page == 7 && !this.tuning ? 6 : this.page == 9 ? 7 : 2);
         } else if (Widget.consumeKeys(keys, soft, this.page == 3 ? 102512 : 4128, 16)) {
            this.select(GameCanvas.getMenuSelected(menu), GameCanvas.getMenuCurrent(menu));
         }
      }
   }

   private void select(int row, short item) {
      GameCanvas canvas = this.owner;
      switch (this.page) {
      case 2:
         // Stored so the main menu reselects this item and the help page knows which text to show.
         this.choice = item;
         switch (item) {
         case 300:
         case 301:
            this.mode = item == 300 ? 3 : 0;
            this.stage = canvas.getLatestOpenStage();
            this.setPage(5);
            return;
         case 302:
            this.setPage(8);
            return;
         case 303:
            this.tuning = true;
            this.setPage(7);
            return;
         case 22:
            this.setPage(3);
            return;
         case 24:
         case 25:
            this.setPage(4);
            return;
         case 304:
            canvas.openUrl(canvas.buyUri);
            return;
         case 305:
            canvas.openUrl(canvas.moreGamesUri);
            return;
         // Item 306, added last by setPage, falls through to here and stops the game.
         default:
            canvas.stopGame();
            return;
         }
      case 3:
         if (item == 60) {
            SoundManager sound = canvas.getSoundManager();
            sound.setEnabled(!sound.isEnabled());
         } else if (item == 61) {
            GameCanvas.setVibrationEnabled(!GameCanvas.isVibrationEnabled());
            canvas.vibrate(400);
         } else {
            GameCanvas.setSfxOn(!GameCanvas.isSfxOn());
         }

         // The row's check mark is flipped to match the setting just toggled.
         GameCanvas.setMenuRowFlag(this.menu, row, !GameCanvas.isRowFlagSet(this.menu, row));
         return;
      case 5:
         this.stage = row;
         this.event = 0;
         if (canvas.isStageLocked(row)) {
            this.message(308, 5);
         } else {
            this.setPage(6);
         }
         return;
      case 6:
         this.event = row;
         // Mode 6 marks the district's boss event, which is refused until isStageComplete holds
         // for the district.
         if (canvas.getEventMode(this.stage, row) == 6 && !canvas.isStageComplete(this.stage)) {
            this.message(308, 6);
         } else {
            this.tuning = false;
            this.setPage(7);
         }
         return;
      case 7:
         // Garage rows list the owned models by name, so the model index is recovered from the
         // name.
         this.model = canvas.findModelByName(item);
         if (this.tuning) {
            this.setPage(9);
         } else {
            // Track, car, race setup and mode are all set before the race screen is requested.
            canvas.setCurrentTrack(canvas.getEventTrack(this.stage, this.event));
            canvas.setSelectedModel(this.model);
            canvas.setupRace(this.mode, this.stage, this.event);
            GameCanvas.setMode((byte)this.mode);
            GameCanvas.requestRaceScreen();
         }
         return;
      case 8:
         // Dealer rows are models 0 up to countDealerModels in order, so the row is the model
         // index; picking an owned car does nothing.
         this.model = row;
         if (!GameCanvas.ownsModel((byte)row)) {
            this.buy(item, 1, canvas.getModelPrice(row));
         }
         return;
      default:
         this.category = row;
         // level counts the upgrades already bought, so names[level] names the next one; once
         // level reaches the list length the category is maxed and nothing is offered.
         int level = GameCanvas.getUpgradeLevel(this.model, row);
         short[] names = GameCanvas.getUpgradeLevelNames()[row];
         if (level < names.length) {
            this.buy(names[level], 2, this.upgradePrice(row, level));
         }
      }
   }

   // What buyUpgrade takes for the level after `level`.
   private int upgradePrice(int category, int level) {
      // Base price for the category and level, scaled by the model's 16.16 factor: 1000 with
      // factor 98304 (1.5) costs 1500.
      return FixedMath.mul(GameCanvas.getUpgradePrices()[category][level], this.owner.getModelUpgradePriceFactor(this.model));
   }

   private void buy(int name, int kind, int price) {
      // Too little money shows text 309 and returns to the same shop page; otherwise the confirm
      // page shows the item name as its title and this price.
      if (price > GameCanvas.getMoney()) {
         this.message(309, this.page);
      } else {
         this.titleId = name;
         this.messageId = 310;
         this.purchaseKind = kind;
         this.cost = price;
         this.nextPage = this.page;
         this.setPage(10);
      }
   }

   private void message(int textId, int next) {
      this.titleId = -1;
      this.messageId = textId;
      this.nextPage = next;
      this.setPage(11);
   }

   private void nextLine() {
      if (++this.line < this.lines.length) {
         short anim = this.lines[this.line][0];
         this.portrait.play(anim, true, true);
         // The text wraps into the width left beside the portrait's first frame, less 6 pixels.
         this.owner.prepareWrappedText(this.lines[this.line][1], 1, this.owner.getWidth() - AnimationManager.frameWidth(anim, 0) - 6);
      } else {
         this.setPage(11);
      }
   }

   private void setPage(int next) {
      GameCanvas canvas = this.owner;
      short[] menu = this.menu;
      // Each page change clears the list, hides the highlight and restores the default soft keys
      // before the cases below override them.
      this.page = next;
      this.rows = 0;
      GameCanvas.setTweenEnabled(false);
      GameCanvas.resetMenuState(menu);
      GameCanvas.setSoftKeys(4, 16);
      switch (next) {
      case 0:
         this.loadIndex = 0;
         GameCanvas.setSoftKeys(0, 0);
         return;
      case 1:
         GameCanvas.setSoftKeys(0, 8);
         return;
      case 2:
         GameCanvas.addMenuItem(menu, 300);
         GameCanvas.addMenuItem(menu, 301);
         GameCanvas.addMenuItem(menu, 302);
         GameCanvas.addMenuItem(menu, 303);
         GameCanvas.addMenuItem(menu, 22);
         GameCanvas.addMenuItem(menu, 25);
         GameCanvas.addMenuItem(menu, 24);
         if (canvas.buyUri != null) {
            GameCanvas.addMenuItem(menu, 304);
         }

         if (canvas.moreGamesUri != null) {
            GameCanvas.addMenuItem(menu, 305);
         }

         GameCanvas.addMenuItem(menu, 306);
         GameCanvas.selectMenuValue(menu, (short)this.choice);
         GameCanvas.setSoftKeys(0, 16);
         this.layout(-1, false);
         return;
      case 3:
         GameCanvas.addMenuItem(menu, 60, true, canvas.getSoundManager().isEnabled());
         GameCanvas.addMenuItem(menu, 61, true, GameCanvas.isVibrationEnabled());
         GameCanvas.addMenuItem(menu, 62, true, GameCanvas.isSfxOn());
         this.layout(22, false);
         return;
      case 4:
         canvas.setupTextPages(this.choice, this.choice == 25 ? 31 : 30);
         GameCanvas.setSoftKeys(4, 0);
         return;
      case 5:
         for (int stageIndex = 0; stageIndex < canvas.getStageCount(); ++stageIndex) {
            GameCanvas.addMenuItem(menu, canvas.getStageName(stageIndex));
            if (canvas.isStageComplete(stageIndex)) {
               // Marks row i as completed for the list drawing.
               menu[4] |= (short)(1 << stageIndex);
            }
         }

         GameCanvas.setMenuSelected(menu, (short)this.stage);
         this.layout(this.mode == 3 ? 300 : 301, false);
         return;
      case 6:
         for (int eventIndex = 0; eventIndex < canvas.getStageEventCount(this.stage); ++eventIndex) {
            GameCanvas.addMenuItem(menu, canvas.getTrackName(canvas.getEventTrack(this.stage, eventIndex)));
            if (GameCanvas.isEventWon(this.stage, eventIndex)) {
               menu[4] |= (short)(1 << eventIndex);
            }
         }

         GameCanvas.setMenuSelected(menu, (short)this.event);
         this.layout(canvas.getStageName(this.stage), false);
         return;
      case 7:
         // With no owned car the garage becomes text 315 leading to the dealer; message calls
         // setPage(11) itself, so this case returns at once.
         if (GameCanvas.getOwnedModelCount() == 0) {
            this.message(315, 8);
            return;
         }

         for (byte idx = 0; idx < GameCanvas.getOwnedModelCount(); ++idx) {
            GameCanvas.addMenuItem(menu, canvas.getModelName(GameCanvas.getOwnedModel(idx)));
         }

         GameCanvas.selectMenuValue(menu, canvas.getModelName(this.model));
         this.layout(314, true);
         return;
      case 8:
         for (int idx = 0; idx < canvas.countDealerModels(); ++idx) {
            GameCanvas.addMenuItem(menu, canvas.getModelName(idx));
         }

         GameCanvas.selectMenuValue(menu, canvas.getModelName(this.model));
         this.layout(302, true);
         return;
      case 9:
         short[] types = GameCanvas.getUpgradeCategoryNames();
         for (int idx = 0; idx < types.length; ++idx) {
            GameCanvas.addMenuItem(menu, types[idx]);
         }

         GameCanvas.setMenuSelected(menu, (short)this.category);
         this.layout(canvas.getModelName(this.model), false);
         return;
      case 12:
         this.line = -1;
         this.nextLine();
         GameCanvas.setSoftKeys(0, 8);
         return;
      default:
         // Pages 10 and 11 share this window: messageId wraps to 145 pixels and the window is
         // sized to the wrapped line count; only the confirm page gets both soft keys.
         canvas.prepareWrappedText(this.messageId, 1, 145);
         canvas.setupWindow(true, 145, GameCanvas.getWrappedLineCount(), 1);
         GameCanvas.setSoftKeys(next == 10 ? 256 : 0, next == 10 ? 128 : 8);
      }
   }

   // Centres the list box above two detail lines and the soft-key bar.
   private void layout(int titleId, boolean cars) {
      GameCanvas canvas = this.owner;
      short[] menu = this.menu;
      // The title row takes the title font's line height plus 4, or nothing when there is no
      // title.
      int titleHeight = titleId != -1 ? GameCanvas.getFontLineHeight(3) + 4 : 0;
      // Space above the soft-key bar, measured by frame 0 of animation 269, less two lines of the
      // detail font.
      int space = canvas.getHeight() - AnimationManager.frameHeight(269, 0) - (GameCanvas.getFontLineHeight(1) << 1);
      // Rows are 16 pixels and the box adds 8 of padding: space 272 and title height 20 give (272
      // - 20 - 8) >> 4 = 15 rows, fewer if the list is shorter.
      this.rows = Math.min(GameCanvas.getMenuCount(menu), (space - titleHeight - 8) >> 4);
      // Car lists span the screen width less 24; other lists fit their widest item.
      this.barWidth = cars ? canvas.getWidth() - 24 : GameCanvas.measureList(3, menu) + 2;
      this.boxW = Math.max(this.barWidth, titleId != -1 ? GameCanvas.measureText(titleId, 3) : 0) + 16;
      this.boxH = titleHeight + (this.rows << 4) + 8;
      // Shift binds looser than minus, so this is (width - boxW) / 2; in the 15-row example boxH =
      // 20 + 240 + 8 = 268 and boxY = (272 - 268) >> 1 = 2.
      this.boxX = canvas.getWidth() - this.boxW >> 1;
      this.boxY = space - this.boxH >> 1;
      this.listX = this.boxX + 8;
      this.listY = this.boxY + titleHeight + 5;
      this.titleId = titleId;
      GameCanvas.setMenuVisibleRows(menu, this.rows);
      // A selection below the visible rows scrolls so that it becomes the last visible row:
      // selected 20 with 15 rows scrolls to 6.
      if (GameCanvas.getMenuSelected(menu) >= this.rows) {
         GameCanvas.setMenuScroll(menu, (short)(GameCanvas.getMenuSelected(menu) - this.rows + 1));
      }

      // Reset so that update starts a fresh tween to the selection.
      this.tweenTop = -1;
      GameCanvas.setTweenEnabled(true);
   }

   private void drawAmount(Graphics g, int labelId, int amount, int x, int y) {
      // Builds the label, a space and the signed amount in two pooled buffers, then releases both
      // after drawing.
      TextBuffer text = GameCanvas.acquireText();
      TextBuffer number = GameCanvas.acquireText();
      GameCanvas.setIntText(text, labelId);
      GameCanvas.appendString(text, " ");
      this.owner.formatSigned(amount, number);
      GameCanvas.appendTextBuffer(text, number);
      GameCanvas.drawTextBuffer(text, 1, x, y, 17);
      GameCanvas.releaseText(number);
      GameCanvas.releaseText(text);
   }

   public final void paint(Graphics g) {
      GameCanvas canvas = this.owner;
      int width = canvas.getWidth();
      int height = canvas.getHeight();
      int centerX = width >> 1;
      if (this.page == 0) {
         // Progress is the share of image groups passed, counting skipped ones.
         canvas.drawLoadingBar(g, this.loadIndex * 100 / canvas.imageCount);
         return;
      }

      AnimationManager.setColorIndex(g, 0);
      g.fillRect(0, 0, width, height);
      if (this.title != null) {
         g.drawImage(this.title, centerX, height >> 1, 3);
      }

      if (this.page == 1) {
         canvas.drawString(307, 1, centerX, height - AnimationManager.frameHeight(269, 0) - 2, 33);
      } else {
         // Pages other than the title get scanlines over the picture.
         canvas.drawScanlines(g, true);
      }

      if (this.rows > 0) {
         canvas.drawBox(g, this.titleId, this.boxX, this.boxY, this.boxW, this.boxH);
         // Garage and dealer use the scrolling list widened to barWidth; other pages use the plain
         // menu list.
         if (this.page == 7 || this.page == 8) {
            canvas.drawScrollList(g, this.listX, this.listY, this.rows << 4, this.menu, this.barWidth);
         } else {
            canvas.drawMenuList(g, this.listX, this.listY, this.menu, true);
         }
      }

      int row = GameCanvas.getMenuSelected(this.menu);
      int lineY = this.boxY + this.boxH + 4;
      int lineHeight = GameCanvas.getFontLineHeight(1);
      switch (this.page) {
      case 4:
         canvas.drawTextPage(g);
         break;
      case 6:
         // Shows the highlighted event's race type, and in mode 3 its prize underneath.
         canvas.drawString(GameCanvas.getModeName(canvas.getEventMode(this.stage, row)), 1, centerX, lineY, 17);
         if (this.mode == 3) {
            this.drawAmount(g, 152, canvas.getEventPrize(this.stage, row), centerX, lineY + lineHeight);
         }
         break;
      case 8:
         this.drawAmount(g, 312, GameCanvas.getMoney(), centerX, 2);
         if (GameCanvas.ownsModel((byte)row)) {
            canvas.drawString(311, 1, centerX, lineY, 17);
         } else {
            this.drawAmount(g, 313, canvas.getModelPrice(row), centerX, lineY);
         }
         break;
      case 9:
         this.drawAmount(g, 312, GameCanvas.getMoney(), centerX, 2);
         int level = GameCanvas.getUpgradeLevel(this.model, row);
         short[] names = GameCanvas.getUpgradeLevelNames()[row];
         // Shows the name of the level bought last, or text 320 when there is none, then either
         // the next price or text 319 once maxed.
         canvas.drawString(level > 0 ? names[level - 1] : 320, 1, centerX, lineY, 17);
         if (level < names.length) {
            this.drawAmount(g, 313, this.upgradePrice(row, level), centerX, lineY + lineHeight);
         } else {
            canvas.drawString(319, 1, centerX, lineY + lineHeight, 17);
         }
         break;
      case 10:
      case 11:
         canvas.drawWindow(g, this.titleId, centerX, height >> 1, 3);
         GameCanvas.drawWrappedText(1, centerX, canvas.getWindowTextTop());
         if (this.page == 10) {
            // The confirm page shows the cost just below the centred window.
            this.drawAmount(g, 313, this.cost, centerX, (height >> 1) + (canvas.getWindowHeight() >> 1) + 4);
         }
         break;
      case 12:
         short anim = this.lines[this.line][0];
         int frameWidth = AnimationManager.frameWidth(anim, 0);
         // The panel is as tall as the portrait or the text, whichever is more, plus 4, and sits
         // on top of the soft-key bar.
         int panelHeight = Math.max(AnimationManager.frameHeight(anim, 0), GameCanvas.getWrappedLineCount() * lineHeight) + 4;
         int top = height - AnimationManager.frameHeight(269, 0) - panelHeight;
         AnimationManager.setColorIndex(g, 0);
         g.fillRect(0, top, width, panelHeight);
         this.portrait.draw(g, 0, top);
         // With animation 210 the text is centred across the screen; otherwise it starts 3 pixels
         // right of the portrait.
         GameCanvas.drawWrappedLines(1, anim == 210 ? centerX : frameWidth + 3, top + (panelHeight >> 1), anim == 210 ? 3 : 6, 0, GameCanvas.getWrappedLineCount());
         break;
      default:
         break;
      }

      canvas.drawSoftKeyBar(g);
   }

   public final void dispose() {
      GameCanvas canvas = this.owner;
      // Undoes what loading and layout set up: the tween, the music, sound bank 0, and the
      // resources of bit 2, the same bit the loading page used to select image groups.
      GameCanvas.setTweenEnabled(false);
      canvas.stopQueuedMusic();
      canvas.getSoundManager().unload(0);
      GameCanvas.unloadResources(2L);
      this.title = null;
   }

   public final void pause() {
   }

   public final void resume() {
   }
}
