/*
 * Runs one race from loading to results: it reads a track file into a TrackSpline, simulates the
 * player and a pool of twenty cars each frame, and draws a pseudo-3D road with skyline layers,
 * roadside scenery, cars and HUD. update() drives a numbered state machine covering loading, intro
 * fly-in, dialogue panels, start lights, racing, ending, results and exit. paint() draws whatever
 * that state and overlayPage call for, so both must agree on the state numbers. Marker and scenery
 * data loaded once are turned into spawned cars and scenery slots by updateSegmentObjects as the
 * player moves. Most quantities are 16.16 fixed point handled through FixedMath, and frame times
 * arrive in milliseconds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Widget {

    /**
     * Scratch buffer of four ints shared by track loading (template points, marker projection),
     * HUD anchor lookups and marker placement. Its contents are only meaningful right after the
     * call that fills them, since any of these users overwrites it.
     */
    private static final int[] pointBuffer = new int[4];
    /**
     * One matrix reused for every track piece during loading; it is reset before each piece, so no
     * transform carries over between pieces.
     */
    private static Matrix4 pieceTransform = new Matrix4();
    /**
     * Final y in pixels of the start lights; drawStartLights interpolates from fully above the
     * screen down to this value as startLightsTimer runs from 0 to 1250 ms.
     */
    private static int startLightsY = 36;
    /**
     * Pixel offset of anchor 0 of dashboard frame 302, set in layoutHud; drawHud adds it to the
     * dashboard's draw position to find the rev needle pivot.
     */
    private static int needlePivotX;
    private static int needlePivotY;
    /**
     * Pixel offset of anchor 1 of dashboard frame 302, where the speed number is drawn
     * right-aligned.
     */
    private static int speedTextX;
    private static int speedTextY;
    /**
     * Height of the 3D view in pixels. The constructor sets it to the soft-key bar top, and
     * loading step 4 replaces it with the canvas height minus the dashboard frame height;
     * drawScene clips to it and measures road rows up from it.
     */
    private static int viewHeight;
    /**
     * Vertical pixel position of the stunt balance meter; balanceMeterX is centred on the screen
     * by layoutHud.
     */
    private static int balanceMeterY = 65;
    private static int balanceMeterX;
    private static int lapPopupY = 50;
    /**
     * Top y of the dashboard strip, equal to dashboardRect[1]; the progress strip, the black HUD
     * fill and edge markers for cars behind all measure from here.
     */
    private static int dashboardTop;
    /**
     * Progress strip line: y sits halfway between the dashboard top and the 16-pixel soft-key bar,
     * and it spans from x 5 to the left edge of the dashboard frame minus 5.
     */
    private static int progressBarY;
    private static int progressBarLeft;
    private static int progressBarRight;
    /**
     * Length of the rev needle: 1310720 is 20.0 in 16.16, so after the rounding shift in drawHud
     * the tip lies up to 20 pixels from the pivot.
     */
    private static int needleRadius = 1310720;
    /**
     * Needle angle at zero revs in FixedMath angle units; drawHud adds needleSweep scaled by the
     * rev ratio (capped at 1.1) to this start.
     */
    private static int needleStartAngle = 212321;
    private static int needleSweep = 154415;
    /**
     * Set when a completed stunt grants a boost; while true the nitro meter does not drain and no
     * exhaust flame is shown, though the glow still plays.
     */
    private boolean stuntNitroActive;
    /**
     * Four 64-entry row tables read by loadRoadTables: road strip width and left offset per screen
     * row, and the width and offset used for the mirrored dark stripe rows. Row 0 is the farthest
     * row and row 63 the nearest.
     */
    private static short[] roadRowWidths;
    private static short[] roadRowOffsets;
    private static short[] darkRowWidths;
    private static short[] darkRowOffsets;
    /**
     * Constant factor that computeRowShifts multiplies with (64 - row) times the centre offset, so
     * far rows are displaced more than near ones when the player is off the centre line.
     */
    private static final int lateralShiftScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));
    /**
     * Rows per unit of track distance: 4194304 is 64.0 and 655360 is 10.0, so 6.4 rows per unit
     * and the 10.0-unit view range used by drawScene fills exactly 64 rows.
     */
    private static final int rowsPerDistance = FixedMath.div(4194304, 655360);
    /**
     * Scale applied to scaled scenery on road row 0, the ratio of the farthest row width to the
     * nearest; objectScalePerRow adds (1.0 - farObjectScale) / 63 per row so row 63 draws at 1.0.
     */
    private static int farObjectScale;
    private static int objectScalePerRow;
    /**
     * Frame ids indexed by steerFrame (0 hardest left, 4 straight, 8 hardest right). A -1 entry
     * means no overlay for that steering frame, and the draw code skips it or stops the animator.
     */
    private static final short[] glowFrameIds = {195, 194, 193, 192, 190, 196, 197, 198, 199};
    /**
     * Wheel frames by steerFrame. Entries 3 to 5 are rewritten on every load (step 9) depending on
     * whether the player model is 0, so the array carries the last loaded model's values.
     */
    private static final short[] wheelFrameIds = {-1, 164, 163, 162, 161, 165, 166, 167, -1};
    private static final short[] flameFrameIds = {175, 174, 173, 172, 180, 176, 177, 178, 179};
    private static final short[] squealFrameIds = {155, 154, 153, 152, 160, 156, 157, 158, 159};
    private static final short[] gravelFrameIds = {184, 183, 182, 181, 189, 185, 186, 187, 188};
    /**
     * Cop light frames indexed by depthFrame (0 farthest, 7 nearest), so the lights match the size
     * of the cop sprite they are anchored to.
     */
    private static final short[] copLightFrameIds = {67, 66, 65, 64, 63, 62, 61, 60};
    /**
     * Sky band colours as 0xRRGGBB, one row per district. drawScene paints them upward from just
     * above the skyline image, each band twice as tall as the one below, and fills the rest of the
     * sky with the last colour.
     */
    private static final int[][] skyColors = {
        { 8998455,  8537657,  8077637,  7683149,  7157841,  6764373 },
        { 9281975,  8690355,  8296370,  7574196,  7048626,  6391471 },
        {12508411, 11588083, 10733549,  9945065,  8893410,  7710426 },
        { 3245269,  3047631,  2849995,  2652357,  2520256,  2256568 }
    };
    /**
     * Slide speeds in 16.16 pixels per time unit: update multiplies them by dt << 6, which equals
     * dt/1024 in 16.16, so 15728640 (240.0) moves the portrait about 3.75 pixels in a 16 ms frame.
     */
    private static final int PORTRAIT_SLIDE_SPEED = 15728640;
    private static final int PANEL_SLIDE_SPEED = 32768000;
    private static final int TUTORIAL_PANEL_SLIDE_SPEED = 6291456;
    /**
     * Intro fly-in length in ms; update state 3 sets it to 3000 on every frame and drawScene uses
     * introElapsed < introDuration to choose the flat intro view.
     */
    private int introDuration;
    private Image roadImage;
    private Image darkGrassImage;
    private Image lightGrassImage;
    /**
     * 64 random values in 0..100, one per road row, used as the phase of the grass texture so
     * grass edges do not line up vertically from row to row.
     */
    private int[] randomOffsets;
    /**
     * Per-frame view segments (up to 16): each holds the track length covered, the height slope
     * relative to the camera, the number of screen rows, and the cumulative projected pixel height
     * from the view bottom.
     */
    private int[] viewSegmentLengths;
    private int[] viewSegmentSlopes;
    private int[] viewSegmentRows;
    private int[] viewSegmentHeights;
    private int viewSegmentCount;
    /**
     * Road elevation under the player from computeRoadElevation; drawScene raises or lowers the
     * skyline with it and subtracts it (minus 1.0) from segment elevations.
     */
    private int cameraElevation;
    /**
     * Horizontal pixel offset of each of the 64 road rows from curves ahead and the player's
     * lateral position, rebuilt by computeRowShifts every race frame.
     */
    private int[] rowShifts;
    /**
     * Weighted sum of curve values over the 10.0 units ahead of the camera from measureCurveAhead;
     * it bends the road rows and scrolls the skyline.
     */
    private int curveAhead;
    /**
     * Per-piece data from the track file: elevation, scenery flag bits read by
     * updateSegmentObjects, and the template shape id.
     */
    private int[] pieceElevations;
    private short[] pieceSceneryFlags;
    private int[] pieceShapeIds;
    private int sceneObjectCount;
    /**
     * Elevation of every spline point, interpolated during loading from its piece's elevation
     * toward the next piece's.
     */
    private int[] pointElevations;
    /**
     * Piece index last seen 0.8 behind and 10.0 ahead of the player; starting at -1 makes the
     * first updateSegmentObjects call treat both as changed and populate the first piece.
     */
    private int rearPiece = -1;
    private int frontPiece = -1;
    /**
     * Background skyline; bgScrollX is its scroll position in 16.16 pixels, kept in [0, image
     * width) by scrollSkyline.
     */
    private Image skylineImage;
    /**
     * The foreground layer moves 1.25 times as far as the background for parallax.
     */
    private int bgScrollX = 0;
    private Image skylineForegroundImage;
    private int midScrollX = 0;
    /**
     * Index in carsByTrackPosition of the farthest car within view depth, and the cursor placeCars
     * moves backward from it; drawScene counts placed cars from their difference.
     */
    private int farthestCarIndex = 0;
    private int carCursor = 0;
    private int objectCursor = 0;
    private int farthestObjectIndex = 0;
    /**
     * Depth ahead of the camera for each road row, built by buildRowDepthTable; rowDepths[0] is
     * the largest and serves as the view distance for cars and scenery.
     */
    private int[] rowDepths = null;
    private Animator bodyAnim;
    /**
     * Player body and overlay animation ids for each of the nine steering frames, fetched for the
     * selected model in loading step 9.
     */
    private short[] carBodyFrameIds;
    private short[] carOverlayFrameIds;
    /**
     * Current steering frame 0..8 chosen by steerFrameFor from the gap between track and car
     * heading; it indexes every per-steering frame table while drawing the player.
     */
    private int steerFrame;
    /**
     * Angle thresholds separating the nine steering frames, derived in setState(1) from
     * maxSteerAmount as 1, 3, 7 and 11 thirty-seconds of it.
     */
    private int steerStraightLimit;
    private int steerSlightLimit;
    private int steerMediumLimit;
    private int steerStrongLimit;
    /**
     * Intro timing: introElapsed counts ms in state 3 and introRise grows to 52.0 pixels over the
     * intro to lift the single flat view segment.
     */
    private int introElapsed;
    private int distance;
    private int introRise;
    /**
     * Camera position 0.8 behind the player, wrapped into the track length, and the spline segment
     * the player is in; readPlayerPosition refreshes both.
     */
    private int cameraTrackPosition = 0;
    private int cameraSegment = 0;
    /**
     * Collision sparks: whether they are drawn under the player sprite (player was the rear car)
     * and their pixel position, halfway between the two cars.
     */
    private boolean sparksBehindCar = false;
    private int sparksX = 0;
    private int sparksY = 0;
    private Animator sparksAnim;
    private Animator squealAnim;
    private Animator gravelAnim;
    private Animator nitroGlowAnim;
    private Animator slipstreamBonusAnim;
    private Animator wheelAnim;
    private Animator slipstreamGlowAnim;
    private Animator carOverlayAnim;
    private Animator flameAnim;
    private short spinLeftFrameId;
    private short spinRightFrameId;
    /**
     * Screen metrics set by the constructor; softKeyBarY is 16 pixels above the bottom, matching
     * the 16-pixel bar drawn in drawHud.
     */
    private static int screenWidth;
    private static int softKeyBarY;
    private static int screenCenterX;
    /**
     * Screen state. 0 and 2 load and show records, 3 intro, 4/7/11 dialogue panels, 5 start
     * lights, 6 racing, 8/9 win/lose ending, 10 ending with caption, 12 fade, 13 results, 14 retry
     * question, 15 exit.
     */
    private int state;
    /**
     * State to enter once the current fade completes, or -1; set by requestState and consumed at
     * the top of update.
     */
    private int pendingState;
    private boolean bossBeaten = false;
    private boolean stageCompleted = false;
    /**
     * Overlay page on top of the game: 0 none, 1 pause menu, 2 and 3 text pages, 4 options, 5 and
     * 6 confirmation boxes. While nonzero, update stops simulating.
     */
    public int overlayPage;
    private int tutorialStep;
    private boolean tutorialNitroFired;
    private int selectedIndex;
    private short[] pauseItems;
    private short[] optionItems;
    /**
     * Event mode from the canvas. The code treats 7 as the tutorial, 3 as a timed cop takedown
     * event, 4 as a damage score event, 2 as an elimination race, 5 as a gap duel against
     * carPool[1] and 6 as a career boss race.
     */
    private int gameMode;
    private byte pieceCount;
    private byte trackFlags;
    private int startPosition;
    private int startPiece;
    private int finishPosition;
    private int finishPiece;
    private int trackHeading;
    private int carHeading;
    /**
     * Scratch collision boxes {lateral min, track min, lateral max, track max} filled by
     * computeCollisionBox for each pair tested.
     */
    private int[] firstCarBounds = new int[4];
    private int[] secondCarBounds = new int[4];
    /**
     * Three random pixel offsets from boost or crash shake; element 0 shifts the skyline layers
     * and the road centre.
     */
    private int[] shakeOffsets = {0, 0, 0};
    private Car player;
    private Car[] carPool;
    /**
     * 100 scenery slots of ten ints each: sprite, scaled flag, track position, lateral offset,
     * road row, clip inset, depth, screen x, screen y and owning piece. Sprite -1 marks a free
     * slot.
     */
    private int[][] collisionMatrix;
    /**
     * All twenty pool cars sorted ascending by track position each frame; collision checks,
     * placement and drawing walk it as a ring.
     */
    private Car[] carsByTrackPosition;
    private Car[] racersByRank;
    private Car copAhead;
    private Car copBehind;
    private Car rivalAhead;
    private Car rivalBehind;
    /**
     * Nitro meter from 0 to 6553600 (100.0); boosting needs more than 20.0 and drains it, and it
     * refills whenever the player is not boosting.
     */
    private int nitroMeter;
    private boolean nitroBurning;
    /**
     * Best lap time in ms for this race, -1 until the player completes a lap.
     */
    private int bestLapTime;
    private byte totalLaps;
    private int bestStuntScore;
    private int lapPopupTimer;
    private int lastLapTime;
    private TrackSpline trackSpline;
    private Bounds[] pieceBounds;
    private int[] markerOffsets;
    private int[] markerPositions;
    private short[] markerPieces;
    private byte[] markerKinds;
    private boolean[] markerUsed;
    /**
     * Remaining pursuit time in ms, loaded from the canvas time limit in setState(1) and counted
     * down only while racing in mode 3.
     */
    private int pursuitTimeLeft;
    /**
     * Steering state: steerAmount is the signed input that ramps with held keys, steerYaw is
     * -steerAmount/8, and smoothedSteerYaw eases toward steerYaw in updatePlayerHeading.
     */
    private int steerAmount;
    private int steerYaw;
    private int smoothedSteerYaw;
    private int steerTime;
    private int steerRate;
    private int brakeStrength;
    private int maxSteerAmount;
    private int steerReturnRate;
    private int steerHoldTime;
    /**
     * Per-gear speed at which the rev needle starts, and 1.0 divided by each gear's speed range,
     * so drawHud can map speed to a 0..1 rev ratio with one multiply.
     */
    private int[] gearStartSpeeds;
    private int[] gearRangeInverses;
    /**
     * Sideways drift from curve force, eased toward the target push each frame so the car slides
     * out gradually.
     */
    private int curveDrift;
    /**
     * Slipstream: target car, ms left in the current phase, ms since start, and phase (0 off, 1
     * holding behind the target, 2 boost reward).
     */
    private Car slipstreamTarget;
    private int slipstreamTimer;
    private int slipstreamElapsed;
    private int slipstreamPhase;
    /**
     * Steering keys held this frame: bit 1 left, bit 2 right; rebuilt from keys in handleKeys and
     * read through hasExclusiveInput.
     */
    private int inputMask;
    private int[] drawOffset = new int[2];
    private short[] recordLabels;
    private TextBuffer[] recordValues;
    private int totalStuntPoints;
    /**
     * Scratch corners of one track piece's footprint, each {x, y, z, w}, transformed during
     * loading to compute the piece's bounding box.
     */
    private static int[][] footprintCorners = new int[4][4];
    private int pursuingCopCount;
    private short takedowns;
    private int damageFlashTimer;
    private short damageScore;
    private TextBuffer damageScoreText;
    private int objectHitCount;
    private static int loadingBarOffsetY;
    /**
     * Up to four cops currently chasing the player; empty slots are null and pursuingCopCount
     * tracks how many are in use.
     */
    private Car[] pursuingCops = new Car[4];
    /**
     * Bitmask of image groups this race needs, built by computeLoadGroups and matched against each
     * image's group mask in updateLoading.
     */
    private long loadGroups;
    private int loadTimer;
    private int resourcesLoaded;
    private int loadStep;
    /**
     * Player nitro level; 0 disables boosting and the nitro HUD. Non-career games use 1.
     */
    private int nitroLevel;
    /**
     * Start light phase: -1 inactive, 0 sliding in, 1 light animation playing, 2 sliding out while
     * racing.
     */
    private byte startLightsPhase = -1;
    private Animator startLightsAnim;
    private int startLightsTimer;
    /**
     * Collision boxes for road objects by kind, in the same {lateral min, track min, lateral max,
     * track max} order as computeCollisionBox writes.
     */
    private static final int[] wideObjectBox = {-29491, -9830, 29491, 9830};
    private static final int[] smallObjectBox = {-9830, -9830, 9830, 9830};
    private static final int[] defaultObjectBox = {-22937, -16384, 22937, 16384};
    /**
     * Crash shake strength from 0 to 32768 (0.5); it decays by the frame step and drives
     * shakeOffsets.
     */
    private int crashShake;
    private boolean copAlerted;
    /**
     * Curve push factor indexed by the absolute curve value 0..3, so sharper curves push harder.
     */
    private static final int[] curveForces = {0, 65536, 78643, 91750};
    /**
     * Traffic settings from the canvas: density (spacing is its inverse), maximum moving traffic
     * count, and flag bits where bit 1 stops new spawns.
     */
    private int trafficDensity;
    private int maxTraffic;
    private int trafficSpacing;
    private int trafficOffFlags;
    /**
     * Per-side traffic countdowns, one in ms used at low speed and one in track distance used
     * otherwise; whichever reaches zero first spawns a car.
     */
    private int leftTrafficTimer;
    private int rightTrafficTimer;
    private int leftTrafficDistance;
    private int rightTrafficDistance;
    /**
     * Set by updateCars when a racer sits within 2.0 of the spawn point 10.0 ahead of the player,
     * blocking traffic spawns this frame.
     */
    private boolean spawnPointBlocked;
    private int copMarkerCount;
    private int trafficCount;
    private int racersLeft;
    /**
     * Sideways bump applied to the player after a side hit with a cop; it decays by 0.6 per time
     * unit toward zero.
     */
    private int bumpVelocity;
    /**
     * Offset in 16.16 pixels that pushes the dashboard and race board off the right edge;
     * updateHud slides it down to 0.
     */
    private int hudSlide;
    /**
     * Negative countdown in 16.16 before the mode board appears; it counts up to 0 after the start
     * lights finish.
     */
    private int modeBoardDelay;
    /**
     * HUD frame rectangles {x, y, width, height}; x starts at the screen width and hudSlide is
     * added when drawing.
     */
    private int[] raceBoardRect = new int[4];
    private int[] dashboardRect = new int[4];
    /**
     * 4000 ms cycle; in mode 0 the HUD shows the lap counter for the first 2000 ms and the
     * position for the rest.
     */
    private int hudToggleTimer = 4000;
    private static int hudLabelX;
    private static int hudLabelY;
    private static int hudLabelRightOffset;
    /**
     * HUD flag bits rebuilt every frame by updateHud and drawHud and cleared after drawing, so a
     * flag shows only when set again for the frame.
     */
    private int hudFlags;
    private Animator nitroReadyAnim;
    private int nitroReadyTimer;
    /**
     * Which label flag is active: 256 lap counter, 512 position, 0 neither; setHudFlags(-1) keeps
     * only the active one of the two.
     */
    private int lapOrPositionFlag;
    private TextBuffer caption;
    private int captionTimer;
    /**
     * Score popup: state 0 off, 1 hold, 2 rising, 3 falling; y and vertical velocity are 16.16
     * pixels, and type selects the text format.
     */
    private int popupState;
    private int popupTimer;
    private int popupValue;
    private int popupY;
    private int popupVelocityY;
    private int popupType;
    private boolean stuntActive;
    private int stuntMeterTimer = -1;
    /**
     * Stunt balance: blink timer during the start delay, delay before drift begins, tilt where
     * ±1.0 is failure, and drift direction ±1.
     */
    private int balanceBlinkTimer;
    private int balanceStartDelay;
    private int balanceTilt;
    private int balanceDirection;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean balanced;
    private int stuntScore;
    /**
     * Race outcome: 0 running, 1 win, 2 loss. Once nonzero, updateRace runs a 2000 ms ending
     * before advancing to state 8 or 9.
     */
    private int endReason;
    /**
     * Dialogue panel phase: 0 portrait slides in, 1 panel slides in, 2 text shown, 3 panel slides
     * out, 4 portrait slides out then the state advances.
     */
    private int panelPhase;
    /**
     * Current dialogue: rows of {portrait frame id, text id}, the message shown, and its page
     * within the wrapped text.
     */
    private short[][] eventTable;
    private int eventIndex;
    private int eventMessageCount;
    private int eventPage;
    private int eventPageCount;
    private int linesPerPage;
    private int panelHeight;
    /**
     * Slide offsets in 16.16 pixels; both start negative off-screen and grow to 0.
     */
    private int panelSlide;
    private int portraitSlide;
    private int portraitWidth;
    private int portraitFrameId;
    private Animator portraitAnim;
    /**
     * Opponent model used for the tutorial's slipstream car, loaded by computeLoadGroups in
     * tutorial mode.
     */
    private static final int tutorialCarModel = Adjustments.objectCarModels[1];
    private boolean tutorialStepDone;
    private int tutorialTimer;
    private Car tutorialCar;
    private int tutorialTextId;
    private int tutorialBoxY;
    private int tutorialBoxPhase;
    private int pendingTutorialTextId;
    private int resultTitleId;
    /**
     * Result rows of {label id, value} built by prepareResults and formatted per label in paint
     * state 13.
     */
    private int[][] resultRows;
    private int fadeLevel;
    private int endingTime;
    private int airStart;

    private void loadRoadTables() {
        try {
            // The stream begins with a count byte followed by count tables of 64 shorts; only the
            // first four go into the static row tables and any further tables are read and
            // dropped.
            InputStream in = owner.getResourceLoader().openStream(232);
            DataInputStream tables = new DataInputStream(in);
            byte count = tables.readByte();
            for (int i = 0; i < count; i++) {
                short[] table = new short[64];
                for (int c = 0; c < 64; c++) {
                    table[c] = tables.readShort();
                }
                // The table order in the file fixes the meaning: road widths, road offsets, dark
                // stripe widths, dark stripe offsets.
                switch (i) {
                    case 0:
                        roadRowWidths = table;
                        break;
                    case 1:
                        roadRowOffsets = table;
                        break;
                    case 2:
                        darkRowWidths = table;
                        break;
                    case 3:
                        darkRowOffsets = table;
                        break;
                    default:
                        break;
                }
            }
            // Read errors skip the close and leave the static tables as they were from any earlier
            // load.
            tables.close();
        } catch (IOException ioexception) {
        }
    }

    /**
     * State 6 is the only state in which updateRace spawns traffic, steers, resolves collisions
     * and moves the camera objects.
     */
    public final boolean isRacing() {
        if(state == 6)
            return true;
        else
            return false;
    }

    public final int getGameMode() {
        return gameMode;
    }

    public final byte getTrackFlags() {
        return trackFlags;
    }

    public final int getSteerYaw() {
        return steerYaw;
    }

    /**
     * Starts phase 1 of a slipstream behind the given car: the player must stay within range for
     * 2000 ms, after which updateRace switches to phase 2, a 3000 ms boost.
     */
    public final void startSlipstream(Car car) {
        slipstreamTarget = car;
        slipstreamPhase = 1;
        slipstreamTimer = 2000;
        slipstreamElapsed = 0;
        slipstreamGlowAnim.playing = true;
    }

    public final void endSlipstream() {
        // Tutorial step 6 counts only when the boost phase actually ran; leaving during phase 1
        // does not complete it.
        if (gameMode == 7 && tutorialStep == 6 && slipstreamPhase == 2 && slipstreamElapsed > 0) {
            completeTutorialStep();
        }
        slipstreamTarget = null;
        slipstreamPhase = 0;
        slipstreamTimer = 0;
        slipstreamElapsed = 0;
        slipstreamGlowAnim.playing = false;
        slipstreamBonusAnim.playing = false;
    }

    /**
     * True in both the holding phase and the boost phase.
     */
    public final boolean isSlipstreaming() {
        if(slipstreamPhase != 0)
            return true;
        else
            return false;
    }

    public final boolean isSlipstreamBoost() {
        if(slipstreamPhase == 2)
            return true;
        else
            return false;
    }

    public final boolean isStuntNitroActive() {
        return stuntNitroActive;
    }

    private boolean hasExclusiveInput(int flag) {
        // Pressing both steering keys counts as neither: with inputMask 3 this returns false for
        // flag 1 and for flag 2.
        int other = flag == 1 ? 2 : 1;
        if((inputMask & flag) != 0 && (inputMask & other) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts the cop in the first empty of the four slots; nothing is stored once four are chasing.
     */
    public final void addPursuingCop(Car cop) {
        if(pursuingCopCount >= 4) {
            return;
        }
        for(int slot = 0; slot < 4; slot++) {
            if(pursuingCops[slot] == null) {
                pursuingCops[slot] = cop;
                break;
            }
        }

        pursuingCopCount++;
    }

    /**
     * Frees the slot holding this cop; the count is decremented whether or not the cop was found.
     */
    public final void removePursuingCop(Car cop) {
        for(int slot = 0; slot < 4; slot++) {
            if(pursuingCops[slot] == cop) {
                pursuingCops[slot] = null;
                break;
            }
        }

        pursuingCopCount--;
    }

    public final Car[] getPursuingCops() {
        return pursuingCops;
    }

    /**
     * Reads the event mode, lap count and track flags from the canvas, creates the twenty-car pool
     * with slot indices, and measures the screen for the HUD layout.
     */
    public GameScreen(GameCanvas engine) {
        super(engine);
        pendingState = -1;
        gameMode = engine.getCurrentEventMode();
        totalLaps = engine.getLapCount();
        trackFlags = engine.getTrackFlags(engine.getCurrentTrack());
        trackSpline = new TrackSpline();
        GameCanvas.setTweenEnabled(false);
        if(carPool == null) {
            Car sprites[] = new Car[20];
            // Each car keeps its pool index; computeCollisionBox and updatePlayerHeading use it to
            // look up that car's handle on the spline.
            for(int i = 0; i < 20; i++) {
                sprites[i] = new Car(this);
                sprites[i].setSlotIndex(i);
            }

            carPool = sprites;
            carsByTrackPosition = new Car[20];
        }
        // softKeyBarY leaves 16 pixels at the bottom for the soft-key bar, and viewHeight first
        // spans everything above it until loading replaces it.
        screenWidth = owner.getWidth();
        softKeyBarY = owner.getHeight() - 16;
        screenCenterX = 0 + (screenWidth >> 1);
        viewHeight  = softKeyBarY;
        layoutHud();
        // The loading bar sits two widths of frame 307 below its default spot.
        loadingBarOffsetY = (AnimationManager.frameWidth(307,   0) << 1);
        GameCanvas.setFadeSpeed(0x60606);
    }

    public final void enter(int param) {
        // Closing any overlay first resumes music and soft keys, then state 0 resets the loader.
        setOverlay(0);
        setState(0);
    }

    /**
     * Music id by district: districts 1 to 3 map to 2 to 4, anything else to 1; the same id is
     * loaded, queued and unloaded, so they stay consistent.
     */
    private final int getDistrictMusic() {
        switch(owner.getCurrentDistrict()) {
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

    /**
     * Collects image group bits: a base bit, one per district, the player's model groups, cop
     * groups when the track has cop markers, each opponent and traffic model, and mode extras. It
     * relies on copMarkerCount, counted earlier in loading step 2.
     */
    private void computeLoadGroups() {
        loadGroups = 0x40L;
        byte district;
        if((district = owner.getCurrentDistrict()) == 1)
            loadGroups |= 0x100L;
        else
        if(district == 0)
            loadGroups |= 0x80L;
        else
        if(district == 2)
            loadGroups |= 0x200L;
        else
        if(district == 3)
            loadGroups |= 0x400L;
        int playerModel = owner.getSelectedModel();
        loadGroups |= owner.getPlayerImageGroups(playerModel);
        if(copMarkerCount > 0)
            loadGroups |= owner.getOpponentImageGroups(8);
        // Traffic models are picked before they are read back, so the load mask matches the models
        // that will later be spawned.
        owner.pickTrafficModels();
        int opponentModels[] = owner.getOpponentModels(), trafficModels[] = GameCanvas.getTrafficModels();
        for(int i = 0; i < opponentModels.length; i++)
            loadGroups |= owner.getOpponentImageGroups(opponentModels[i]);

        for(int i = 0; i < trafficModels.length; i++)
            loadGroups |= owner.getOpponentImageGroups(trafficModels[i]);

        // Mode 4 adds its own group; mode 6 adds a per-district group; the tutorial adds the
        // tutorial car's model groups.
        if(gameMode == 4) {
            loadGroups |= 0x8000L;
            return;
        }
        if(gameMode == 6) {
            switch(district) {
            case 0:
                loadGroups |= 2048L;
                return;

            case 1:
                loadGroups |= 4096L;
                return;

            case 2:
                loadGroups |= 8192L;
                return;

            case 3:
                loadGroups |= 16384L;
                break;
            }
        } else
        if(gameMode == 7)
            loadGroups |= owner.getOpponentImageGroups(tutorialCarModel);
    }

    /**
     * Loads at most one image per call and only every 64 ms of accumulated time, so loading
     * spreads over frames. Images outside loadGroups are stepped over but still counted. Progress
     * runs from 15 to 80 and the call returns true at 80.
     */
    private boolean updateLoading(int dt) {
        ResourceLoader resloader = owner.getResourceLoader();
        if(loadTimer <= 0) {
            int loaded = 0;
            while(loaded < 1 && resourcesLoaded < owner.imageCount) {
                // GameCanvas.imageGroups is a flat array of (id, group mask) pairs, so entry n
                // sits at 2n.
                int index = resourcesLoaded << 1;
                int id = (int)GameCanvas.imageGroups[index];
                long groupMask = GameCanvas.imageGroups[index + 1];
                // a resource that is not ready yet is tried again on a later frame instead of being skipped
                boolean pending = false;
                if((groupMask & loadGroups) != 0L) {
                    // The road texture is matched by id before any group bit is tested, so it
                    // always lands in roadImage whatever its mask.
                    if(id == 192) {
                        roadImage = ResourceLoader.loadImage(id);
                        if(roadImage != null) {
                            loaded++;
                        } else {
                            pending = true;
                        }
                    } else {
                        // Skyline, foreground and both grass images are picked out by their group
                        // bits; every other image goes into AnimationManager.
                        if((groupMask & 4L) != 0L) {
                            skylineImage = ResourceLoader.loadImage(id);
                            if(skylineImage != null) {
                                loaded++;
                            } else {
                                pending = true;
                            }
                        } else
                        if((groupMask & 8L) != 0L) {
                            skylineForegroundImage = ResourceLoader.loadImage(id);
                            if(skylineForegroundImage != null) {
                                loaded++;
                            } else {
                                pending = true;
                            }
                        } else {
                            if((groupMask & 16L) != 0L) {
                                darkGrassImage = ResourceLoader.loadImage(id);
                                if(darkGrassImage != null) {
                                    loaded++;
                                } else {
                                    pending = true;
                                }
                            } else
                            if((groupMask & 32L) != 0L) {
                                lightGrassImage = ResourceLoader.loadImage(id);
                                if(lightGrassImage != null) {
                                    loaded++;
                                } else {
                                    pending = true;
                                }
                            } else {
                                if(AnimationManager.loadImage(resloader, id)) {
                                    ++loaded;
                                } else {
                                    pending = true;
                                }
                            }
                        }
                    }
                }
                // A missing image stops the loop without advancing resourcesLoaded, so the same
                // entry is retried next time.
                if(pending)
                    break;
                resourcesLoaded++;
                // Worked example: with 130 images, after 65 entries progress is 15 + 65 × 65 / 130
                // = 47; after all 130 it is exactly 80.
                super.loadingPercent = 15 + (65 * resourcesLoaded) / owner.imageCount;
            }

            // Restarting the 64 ms wait after every attempt gives the rest of the frame back to
            // rendering.
            loadTimer = 64;
        } else {
            loadTimer -= dt;
        }
        // Progress equals 80 only once every entry has been passed, since 65 × n / n is exactly
        // 65.
        if(super.loadingPercent == 80)
            return true;
        else
            return false;
    }

    private void fillRandomOffsets() {
        GameCanvas engine = owner;
        int values[] = new int[64];
        // One independent random value per row; drawRoadRow uses it as the grass texture start.
        for(int i = 63; i >= 0; i--)
            values[i] = engine.randomInt(0, 100);

        randomOffsets = values;
    }

    // tangent table from 15 degrees up to atan(13), stored in reverse order
    private void buildRowDepthTable() {
        int start = 17157;
        // 851968 is 13.0, so span runs from the start angle to atan(13).
        int range = 851968;
        int span = FixedMath.atan2(range, 65536) - start;
        int table[] = new int[64];
        for(int i = 0; i < 64; i++) {
            // Angles step evenly, so rowDepths[0] ends just under 13.0 and serves as the view
            // distance, while row 63 holds the smallest depth nearest the camera.
            int offset = start + (i * span) / 64;
            table[63 - i] = FixedMath.div(FixedMath.sin(offset), FixedMath.cos(offset));
        }

        rowDepths = table;
    }

    /**
     * Brings the car back to neutral when the player finishes or a race restarts: no stunt, shake,
     * boost effects, steering or input.
     */
    private void resetDrivingState() {
        stuntActive = false;
        stuntMeterTimer = -1;
        GameCanvas.clearInts(shakeOffsets, 0);
        crashShake = 0;
        nitroReadyTimer = 0;
        steerYaw = 0;
        smoothedSteerYaw = 0;
        // The car heading snaps to the track heading; updatePlayerHeading(0) then recomputes the
        // track heading and steering frame without moving the smoothed yaw, since a zero time step
        // changes nothing.
        carHeading = trackHeading;
        inputMask = 0;
        updatePlayerHeading(0);
        player.setColliding(false);
        flameAnim.playing = false;
        squealAnim.playing = false;
        gravelAnim.playing = false;
        slipstreamGlowAnim.playing = false;
        nitroGlowAnim.playing = false;
        slipstreamBonusAnim.playing = false;
    }

    /**
     * Sound always pauses, but the pause menu opens only in the scene states 3, 5, 6, 8 and 9 with
     * no overlay already up.
     */
    public final void pause() {
        owner.getSoundManager().pause();
        if(overlayPage == 0) {
            if(state == 6 || state == 3 || state == 5 || state == 8 || state == 9) {
                owner.getSoundManager().unloadAll();
                setOverlay(1);
            }
        }
    }

    public final void resume() {
        // setHudFlags(-1) sets every bit except the inactive lap/position label and bit 2097152;
        // then the base HUD bits are added back.
        setHudFlags(-1);
        setHudFlags(0x260000);
        updateHud(0);
        // A suspend during loading before the final step restarts loading from scratch.
        if(state == 0 && loadStep != 12)
            setState(0);
    }

    /**
     * Releases every image group, the district music and sound 8, and both text buffers held since
     * loading step 0.
     */
    public final void dispose() {
        GameCanvas.unloadResources(-4L);
        SoundManager soundManager = owner.getSoundManager();
        soundManager.unload(getDistrictMusic());
        soundManager.unload(8);

        GameCanvas.releaseText(caption);
        GameCanvas.releaseText(damageScoreText);
        owner.requestGarbageCollection(false);
    }

   public final void update(int delta) {
      // A requested state change waits for the fade to finish, then fades back out and switches;
      // nothing else runs during the fade.
      if(this.pendingState != -1) {
         if(GameCanvas.isFadeDone()) {
            int nextState = this.pendingState;
            this.pendingState = -1;
            GameCanvas.fadeOut();
            this.setState(nextState);
         }
         return;
      }

      // Cheat 2 forces a win and cheat 3 a loss while racing; in the tutorial cheat 2 instead
      // marks the current step done and is cleared.
      if((this.owner.isCheatActive(2) || this.owner.isCheatActive(3)) && this.state == 6) {
         if(this.owner.isCheatActive(2)) {
            if(this.gameMode == 7) {
               this.owner.clearCheat(2);
               this.setTutorialStepDone(true);
            } else {
               this.endReason = 1;
               this.advanceState();
            }
         } else if(this.owner.isCheatActive(3)) {
            this.endReason = 2;
            this.advanceState();
         }
      }

      // An open overlay freezes the simulation; only the HUD keeps updating.
      if(this.overlayPage != 0) {
         this.updateHud(delta);
         return;
      }

      switch(this.state) {
      case 0:
      case 2:
         // loading runs one step per frame; loadingPercent holds the progress up to 100
         if(this.loadingPercent < 100) {
            // Loading steps do not advance while a fade runs, so the loading screen is fully shown
            // first.
            if(!GameCanvas.isFadeActive()) {
               GameCanvas canvas = this.owner;
               switch(this.loadStep) {
               case 0:
                  // These buffers stay held until dispose or the next setState(0).
                  this.caption = GameCanvas.acquireText();
                  this.damageScoreText = GameCanvas.acquireText();
                  this.loadingPercent = 3;
                  this.loadStep++;
                  break;
               case 1:
                  this.loadingPercent = 5;
                  this.loadStep++;
                  break;
               case 2:
                  // Track file layout: piece count byte; per piece x and z ints, angle short, flag
                  // byte (bit 0 mirror), type index short mapped through SymbolTable, elevation
                  // int and scenery flags short; then marker count and per marker x, z and type
                  // index.
                  try {
                     short assetId = canvas.getCurrentTrackAssetId();
                     ResourceLoader loader = canvas.getResourceLoader();
                     this.trackSpline.reset();
                     InputStream stream = loader.openStream(assetId);
                     DataInputStream data = new DataInputStream(stream);
                     int[] point = pointBuffer;
                     int[][] corners = footprintCorners;
                     this.pieceCount = data.readByte();
                     this.pieceElevations = new int[this.pieceCount];
                     this.pieceSceneryFlags = new short[this.pieceCount];
                     this.pieceShapeIds = new int[this.pieceCount];
                     this.pieceBounds = new Bounds[this.pieceCount];
                     Matrix4 matrix = pieceTransform;
                     for(int piece = 0; piece < this.pieceCount; piece++) {
                        int pieceX = data.readInt();
                        int pieceZ = data.readInt();
                        short angle = data.readShort();
                        byte pieceFlags = data.readByte();
                        boolean mirrored = (pieceFlags & 1) != 0;
                        short templateId = SymbolTable.trackTypeIds[data.readShort()];
                        this.pieceShapeIds[piece] = templateId;
                        matrix.reset();
                        GameCanvas.translateMatrix(matrix, pieceX, pieceZ);
                        if(mirrored) {
                           GameCanvas.scaleMatrix(matrix, -65536, 65536, 65536);
                        }
                        // angle << 16 turns the stored whole number into 16.16 before rotation.
                        GameCanvas.rotateMatrix(matrix, -(angle << 16), 65536);
                        this.pieceElevations[piece] = data.readInt();
                        this.pieceSceneryFlags[piece] = data.readShort();
                        int[][] templatePoints = canvas.getPiecePoints(templateId);
                        for(int templatePoint = 0; templatePoint < templatePoints.length; templatePoint++) {
                           System.arraycopy(templatePoints[templatePoint], 0, point, 0, 3);
                           // w = 1.0 makes the translation part of the matrix apply to the point.
                           point[3] = 65536;
                           GameCanvas.transformVertex(matrix, point);
                           // Mirrored pieces negate the curve value so a left bend becomes a right
                           // bend.
                           int curve = templatePoints[templatePoint][3];
                           if(mirrored) {
                              curve = -curve;
                           }
                           // Every spline point records its piece index; later loops use it to
                           // find piece runs, and updateSegmentObjects uses it to detect piece
                           // changes.
                           this.trackSpline.addPoint(point[0], point[1], point[2], curve, pieceFlags, piece);
                        }

                        // transform the four corners of the piece's footprint
                        int[] templateBounds = canvas.getPieceBounds(templateId);
                        corners[0][0] = templateBounds[0];
                        corners[0][1] = 0;
                        corners[0][2] = templateBounds[1];
                        corners[0][3] = 65536;
                        corners[1][0] = templateBounds[0];
                        corners[1][1] = 0;
                        corners[1][2] = templateBounds[3];
                        corners[1][3] = 65536;
                        corners[2][0] = templateBounds[2];
                        corners[2][1] = 0;
                        corners[2][2] = templateBounds[1];
                        corners[2][3] = 65536;
                        corners[3][0] = templateBounds[2];
                        corners[3][1] = 0;
                        corners[3][2] = templateBounds[3];
                        corners[3][3] = 65536;
                        GameCanvas.transformVertex(matrix, corners[0]);
                        GameCanvas.transformVertex(matrix, corners[1]);
                        GameCanvas.transformVertex(matrix, corners[2]);
                        GameCanvas.transformVertex(matrix, corners[3]);
                        // The box is the axis-aligned bounds of the four transformed corners, so
                        // rotated pieces get a looser box; findZone uses these boxes to assign
                        // markers.
                        this.pieceBounds[piece] = new Bounds();
                        int minX = Math.min(Math.min(corners[0][0], corners[1][0]),
                              Math.min(corners[2][0], corners[3][0]));
                        int minZ = Math.min(Math.min(corners[0][2], corners[1][2]),
                              Math.min(corners[2][2], corners[3][2]));
                        int maxX = Math.max(Math.max(corners[0][0], corners[1][0]),
                              Math.max(corners[2][0], corners[3][0]));
                        int maxZ = Math.max(Math.max(corners[0][2], corners[1][2]),
                              Math.max(corners[2][2], corners[3][2]));
                        Bounds bounds = this.pieceBounds[piece];
                        bounds.minX = minX;
                        bounds.minZ = minZ;
                        bounds.maxX = maxX;
                        bounds.maxZ = maxZ;
                     }

                     // Passes true unless trackFlags bit value 2 is set, the same bit that
                     // switches to start and finish markers below.
                     this.trackSpline.recomputeTangents((this.trackFlags & 2) == 0);
                     int pointCount = this.trackSpline.getPointCount();
                     this.pointElevations = new int[pointCount];
                     int tag = -1;
                     int nextTag = -1;
                     int runLength = 0;
                     int runIndex = 0;
                     // For each run of consecutive points in the same piece, elevation steps
                     // linearly from this piece's value toward the next piece's, wrapping to piece
                     // 0 after the last. Example: elevations 0 and 2.0 across 4 points give 0,
                     // 0.5, 1.0, 1.5.
                     for(int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
                        if(tag != this.trackSpline.getPieceIndex(pointIndex)) {
                           tag = this.trackSpline.getPieceIndex(pointIndex);
                           nextTag = (tag + 1) % this.pieceCount;
                           runIndex = 0;
                           runLength = 0;
                           int scan = pointIndex;
                           while(tag == this.trackSpline.getPieceIndex(scan)) {
                              scan++;
                              runLength++;
                           }
                        }
                        int span = this.pieceElevations[nextTag] - this.pieceElevations[tag];
                        // runLength << 16 turns the point count into 16.16, so the division yields
                        // the per-point elevation step.
                        int stepSize = FixedMath.div(span, runLength << 16);
                        this.pointElevations[pointIndex] = this.pieceElevations[tag] + stepSize * runIndex;
                        runIndex++;
                     }

                     short markerCount = data.readShort();
                     int[] projected = pointBuffer;
                     int[] lateralOffsets = new int[markerCount];
                     int[] trackPositions = new int[markerCount];
                     byte[] kinds = new byte[markerCount];
                     short[] segments = new short[markerCount];
                     boolean[] spawned = new boolean[markerCount];
                     // Each marker is assigned to the first piece whose box contains it, then
                     // projected onto the spline: projectOntoTrack writes the lateral offset to
                     // [0] and the track position to [1].
                     for(int marker = 0; marker < markerCount; marker++) {
                        int markerX = data.readInt();
                        int markerZ = data.readInt();
                        kinds[marker] = (byte)SymbolTable.trackTypeIds[data.readShort()];
                        byte segment = this.findZone(markerX, markerZ, -1);
                        segments[marker] = (short)segment;
                        this.trackSpline.projectOntoTrack(projected, markerX, markerZ, segment);
                        lateralOffsets[marker] = projected[0];
                        trackPositions[marker] = projected[1];
                        spawned[marker] = false;
                     }

                     this.markerOffsets = lateralOffsets;
                     this.markerPositions = trackPositions;
                     this.markerPieces = segments;
                     this.markerKinds = kinds;
                     this.markerUsed = spawned;
                     int startPos = 0;
                     int endPos = this.trackSpline.getTotalLength();
                     // With trackFlags bit 2 the race runs between markers of kind 21 and 22 and
                     // is one lap; otherwise it spans the whole loop.
                     if((this.trackFlags & 2) != 0) {
                        int startIndex = GameCanvas.indexOfByte(21, this.markerKinds);
                        startPos = this.markerPositions[startIndex];
                        int endIndex = GameCanvas.indexOfByte(22, this.markerKinds);
                        endPos = this.markerPositions[endIndex];
                        this.totalLaps = 1;
                     }

                     this.startPosition = startPos;
                     this.finishPosition = endPos;
                     this.copMarkerCount = 0;
                     // Kinds 4 and 5 are counted as cop markers; this count sets the takedown
                     // target and the number of rows on the takedown board.
                     for(int marker = 0; marker < this.markerKinds.length; marker++) {
                        if(this.markerKinds[marker] == 4 || this.markerKinds[marker] == 5) {
                           this.copMarkerCount++;
                        }
                     }
                     data.close();
                  } catch (IOException exception) {
                  }

                  this.loadRoadTables();
                  // Both row widths are shifted to 16.16 so the division yields the far-to-near
                  // width ratio.
                  farObjectScale = FixedMath.div(roadRowWidths[0] << 16, roadRowWidths[63] << 16);
                  // 4128768 is 63.0, so the per-row increment lets scale grow linearly from row 0
                  // to exactly 1.0 at row 63.
                  objectScalePerRow = FixedMath.div(65536 - farObjectScale, 4128768);
                  this.rowShifts = new int[64];
                  this.fillRandomOffsets();
                  this.viewSegmentLengths = new int[16];
                  this.viewSegmentSlopes = new int[16];
                  this.viewSegmentHeights = new int[16];
                  this.viewSegmentRows = new int[16];
                  this.buildRowDepthTable();
                  this.computeLoadGroups();
                  this.loadingPercent = 10;
                  this.loadStep++;
                  break;
               case 3:
                  this.loadingPercent = 15;
                  this.loadStep++;
                  break;
               case 4:
                  if(this.updateLoading(delta)) {
                     // After all images are in, the timer is set out of reach and viewHeight
                     // shrinks to leave the dashboard frame visible under the road.
                     this.loadTimer = Integer.MAX_VALUE;
                     viewHeight = canvas.getHeight()
                           - AnimationManager.frameHeight(302, 0);
                     this.loadStep++;
                  }
                  break;
               case 5:
                  // Only career games use the player's purchased nitro level; other modes always
                  // get level 1.
                  this.nitroLevel = canvas.isCareer() ? canvas.getPlayerNitroLevel() : 1;
                  this.loadingPercent = 82;
                  this.loadStep++;
                  break;
               case 6:
                  this.loadingPercent = 84;
                  this.loadStep++;
                  break;
               case 7:
                  this.loadingPercent = 86;
                  this.loadStep++;
                  break;
               case 8:
                  this.loadingPercent = 88;
                  this.loadStep++;
                  break;
               case 9:
                  int playerModel = this.owner.getSelectedModel();
                  this.carBodyFrameIds = this.owner.getModelSteeringAnimations(playerModel);
                  this.carOverlayFrameIds = this.owner.getModelSteeringOverlayAnimations(playerModel);
                  this.spinLeftFrameId = this.owner.getModelSpinLeftAnimation(playerModel);
                  this.spinRightFrameId = this.owner.getModelSpinRightAnimation(playerModel);
                  // Model 0 uses its own wheel frames for the three middle steering frames; the
                  // static table is rewritten on every load, so the other branch restores the
                  // defaults.
                  if(playerModel == 0) {
                     wheelFrameIds[3] = 169;
                     wheelFrameIds[4] = 168;
                     wheelFrameIds[5] = 170;
                  } else {
                     wheelFrameIds[3] = 162;
                     wheelFrameIds[4] = 161;
                     wheelFrameIds[5] = 165;
                  }

                  // Effect animators start stopped and are turned on by updateRace when their
                  // condition occurs.
                  this.sparksAnim = AnimationManager.newAnimator();
                  this.sparksAnim.play(171, true, false);
                  this.sparksAnim.playing = false;
                  this.bodyAnim = AnimationManager.newAnimator();
                  this.bodyAnim.play(this.carBodyFrameIds[4], true, true);
                  this.carOverlayAnim = AnimationManager.newAnimator();
                  this.carOverlayAnim.play(this.carOverlayFrameIds[4], true, true);
                  // Without nitro the flame animator gets no animation, but it still exists so
                  // later writes to playing do not hit null.
                  if(canvas.getPlayerNitroLevel() > 0) {
                     this.flameAnim = AnimationManager.newAnimator();
                     this.flameAnim.play(180, true, true);
                     this.flameAnim.playing = false;
                  } else {
                     this.flameAnim = AnimationManager.newAnimator();
                  }

                  this.squealAnim = AnimationManager.newAnimator();
                  this.squealAnim.play(160, false, true);
                  this.squealAnim.playing = false;
                  this.gravelAnim = AnimationManager.newAnimator();
                  this.gravelAnim.play(189, false, true);
                  this.gravelAnim.playing = false;
                  this.slipstreamGlowAnim = AnimationManager.newAnimator();
                  this.slipstreamGlowAnim.play(190, false, true);
                  this.slipstreamGlowAnim.playing = false;
                  this.nitroGlowAnim = AnimationManager.newAnimator();
                  this.slipstreamBonusAnim = AnimationManager.newAnimator();
                  this.slipstreamBonusAnim.play(191, false, true);
                  this.slipstreamBonusAnim.playing = false;
                  this.wheelAnim = AnimationManager.newAnimator();
                  this.startLightsAnim = AnimationManager.newAnimator();
                  this.loadingPercent = 90;
                  this.loadStep++;
                  break;
               case 10:
                  SoundManager soundManager = this.owner.getSoundManager();
                  // Music and sound 8 are loaded here and released in dispose; the music is queued
                  // to start later.
                  soundManager.load(this.getDistrictMusic());
                  soundManager.load(8);
                  canvas.queueSound(this.getDistrictMusic());
                  this.loadingPercent = 93;
                  this.loadStep++;
                  break;
               case 11:
                  this.loadStep++;
                  break;
               // Loading ends here; advanceState moves state 0 to the record panel (state 2) or,
               // in the tutorial, straight to race setup.
               case 12:
                  this.loadingPercent = 100;
                  this.advanceState();
                  break;
               // setState(0) leaves loadStep at -1, which lands here and starts step 0 on the next
               // frame.
               default:
                  this.loadStep = 0;
                  this.loadingPercent = 0;
                  break;
               }
            }
         }

         // Display timing is kept running during loading, unlike the race states.
         GameCanvas.updateDisplayTimes((long)delta);
         break;
      case 3:
         // The intro lifts the single view segment over 3000 ms: 3407872 is 52.0, so at 1500 ms
         // introRise is 26.0 pixels.
         this.introDuration = 3000;
         this.cameraElevation = this.computeRoadElevation();
         this.introElapsed += delta;
         if(this.introElapsed < this.introDuration) {
            this.introRise = FixedMath.mul(
                  FixedMath.invLerp(0, this.introDuration, this.introElapsed),
                  3407872);
         } else {
            this.advanceState();
         }

         // Scenery for the first pieces is created during the intro so the road is populated when
         // the race starts.
         this.updateSegmentObjects();
         break;
      case 4:
      case 7:
      case 11:
         // dt << 6 is dt/1024 in 16.16, the time unit all slide speeds are scaled by.
         int panelTimeStep = delta << 6;
         // Switches from the intro animation 285 to the portrait once 285 has finished, or
         // whenever the animator holds something other than 285 and the current portrait.
         if(this.portraitAnim.animation == 285 && !this.portraitAnim.playing
               || this.portraitAnim.animation != 285
                     && this.portraitAnim.animation != this.portraitFrameId) {
            this.portraitAnim.play(this.portraitFrameId, true, true);
         }

         this.portraitAnim.advance(delta);
         switch(this.panelPhase) {
         // Phase 0 slides the portrait in from -portraitWidth; reaching 0 starts the panel slide.
         case 0:
            this.portraitSlide += FixedMath.mul(PORTRAIT_SLIDE_SPEED, panelTimeStep);
            if(this.portraitSlide >= 0) {
               this.portraitSlide = 0;
               this.panelPhase = 1;
            }
            break;
         case 1:
            // The tutorial panel slides in slower and vertically from 48 pixels above the top;
            // other panels come from the left across the full screen width.
            int slideInSpeed = this.gameMode == 7 ? TUTORIAL_PANEL_SLIDE_SPEED : PANEL_SLIDE_SPEED;
            this.panelSlide += FixedMath.mul(slideInSpeed, panelTimeStep);
            if(this.panelSlide >= 0) {
               this.panelSlide = 0;
               this.panelPhase = 2;
            }
            break;
         // Phase 3 slides the panel back to its start offset; phase 2 only waits for handleKeys to
         // change the phase.
         case 3:
            int minScroll = this.gameMode == 7 ? -3145728
                  : -(this.owner.getWidth() << 16);
            int slideOutSpeed = this.gameMode == 7 ? TUTORIAL_PANEL_SLIDE_SPEED : PANEL_SLIDE_SPEED;
            this.panelSlide -= FixedMath.mul(slideOutSpeed, panelTimeStep);
            if(this.panelSlide < minScroll) {
               this.panelSlide = minScroll;
               this.panelPhase = 4;
            }
            break;
         case 4:
            // The portrait waits for its exit animation (284) to finish before sliding out; once
            // fully out the state advances.
            if(!this.portraitAnim.playing) {
               this.portraitSlide -= FixedMath.mul(PORTRAIT_SLIDE_SPEED, panelTimeStep);
               if(this.portraitSlide < -this.portraitWidth) {
                  this.portraitSlide = -this.portraitWidth;
                  this.advanceState();
               }
            }
            break;
         default:
            break;
         }
         break;
      case 5:
         this.updateRace(delta);
         break;
      case 6:
         if(this.gameMode == 7) {
            // tutorialTimer counts down only while positive and then stays slightly negative,
            // which the step checks read as elapsed.
            if(this.tutorialTimer >= 0) {
               this.tutorialTimer -= delta;
            }

            // tutorial steps
            switch(this.tutorialStep) {
            // Step 1 ends once the player brakes below 3.75 (245760).
            case 1:
               if(this.player.isBraking() && this.player.getSpeed() < 245760) {
                  this.startTutorialStep(2);
               }
               break;
            case 2:
               // Step 2 needs a brake or steer key (completeTutorialStep then starts a 5000 ms
               // timer) and the timer to run out.
               if(this.tutorialStepDone && this.tutorialTimer < 0) {
                  this.startTutorialStep(3);
               }
               break;
            case 3:
               // Step 3 lasts 10 s; after that it moves to step 5 once no traffic is left, and
               // sets both stop bits so no new traffic appears meanwhile. Step 4 is never entered.
               if(this.tutorialTimer < 0) {
                  if(this.trafficCount == 0) {
                     this.startTutorialStep(5);
                  } else if((this.trafficOffFlags & 1) == 0) {
                     this.trafficOffFlags = 3;
                  }
               }
               break;
            case 5:
               if(this.tutorialStepDone && this.tutorialTimer < 0) {
                  this.startTutorialStep(6);
               }
               break;
            case 6:
               // Step 6 ends once the slipstream boost has been earned and the tutorial car has
               // stopped braking.
               if(this.tutorialStepDone && !this.tutorialCar.isBraking()) {
                  this.startTutorialStep(7);
               }
               break;
            case 7:
               // The last step finishes the tutorial as a win 5 s after the nitro boost.
               if(this.tutorialStepDone && this.tutorialTimer < 0) {
                  this.endReason = 1;
                  this.advanceState();
               }
               break;
            default:
               break;
            }

            int noticeTimeStep = delta << 6;
            // Notice box: phase 0 slides down at 70 pixels per unit (4587520) to y 0; phase 2
            // slides up until above -35 pixels, pins there and shows any pending text.
            switch(this.tutorialBoxPhase) {
            case 0:
               this.tutorialBoxY += FixedMath.mul(4587520, noticeTimeStep);
               if(this.tutorialBoxY > 0) {
                  this.tutorialBoxY = 0;
                  this.tutorialBoxPhase = 1;
               }
               break;
            case 2:
               this.tutorialBoxY -= FixedMath.mul(4587520, noticeTimeStep);
               if(this.tutorialBoxY >> 16 <= -35) {
                  this.tutorialBoxY = -2293760;
                  if(this.pendingTutorialTextId != -1 && this.state == 6) {
                     this.showPendingTutorialNotice();
                  }
               }
               break;
            default:
               break;
            }
         }

         this.updateRace(delta);
         break;
      // Ending states keep simulating so cars move on behind the fade; state 10 also waits for the
      // caption to expire.
      case 8:
      case 9:
      case 10:
         this.updateRace(delta);
         if(this.state == 10) {
            if(this.captionTimer > 0) {
               this.updateCaptionTimer(delta);
            } else {
               this.advanceState();
            }
         }
         break;
      case 12:
         // After the fade the tutorial skips the results window and goes straight to exit.
         if(!GameCanvas.isFadeActive()) {
            if(this.gameMode == 7) {
               this.setState(15);
            } else {
               this.setState(13);
            }
         }
         break;
      case 14:
         GameCanvas.updateDisplayTimes((long)delta);
         break;
      case 15:
         // Progress is saved before leaving; career games pick the next screen by whether a boss
         // was beaten or a stage was completed in this event.
         this.owner.saveProgress();
         if(GameCanvas.isSoundDisabled()) {
            GameCanvas.requestScreen(0, 6);
         } else if(this.owner.isCareer()) {
            if(this.gameMode == 6 && this.bossBeaten) {
               GameCanvas.requestScreen(0, 22);
            } else if(this.stageCompleted) {
               GameCanvas.requestScreen(0, 23);
            } else {
               GameCanvas.requestScreen(0, 21);
            }
         } else {
            GameCanvas.requestScreen(0, 6);
         }
         break;
      default:
         break;
      }

      // The lap popup counts down in every state, so it expires even while the race is ending.
      if(this.lapPopupTimer > 0) {
         this.lapPopupTimer -= delta;
      }

      this.updateHud(delta);
   }
    // Per-frame race update; dt is the elapsed time in milliseconds.
    private void updateRace(int dt) {
        int mode = gameMode;
        // Start lights: phase 0 slides them in for 1250 ms, phase 1 plays the light animation then
        // switches to racing and phase 2, which slides them out as the timer counts back to 0.
        if (startLightsPhase != -1) {
            switch (startLightsPhase) {
                case 0:
                    startLightsTimer += dt;
                    if (startLightsTimer > 1250) {
                        startLightsTimer = 1250;
                        startLightsPhase = 1;
                    }
                    break;
                case 1:
                    if (startLightsAnim.playing) {
                        startLightsAnim.advance(dt);
                        break;
                    }
                    startLightsPhase = 2;
                    // Racing begins inside this call; the check below lets the rest of the race
                    // update run in the same frame.
                    setState(6);
                    break;
                case 2:
                    startLightsTimer -= dt;
                    if (startLightsTimer < 0) {
                        startLightsTimer = 0;
                        startLightsPhase = -1;
                    }
                    break;
                default:
                    break;
            }
            // During phases 0 and 1 nothing else moves.
            if (startLightsPhase != 2) {
                return;
            }
        }
        if (captionTimer > 0) {
            updateCaptionTimer(dt);
        }
        if (mode == 3) {
            if (state == 6) {
                // Running out of pursuit time loses only if takedowns remain; with all cops taken
                // down the win comes from updateCars.
                pursuitTimeLeft -= dt;
                if (pursuitTimeLeft <= 0) {
                    pursuitTimeLeft = 0;
                    if (takedowns < copMarkerCount) {
                        endReason = 2;
                        advanceState();
                    }
                }
            }
        } else if (mode == 5) {
            int gap;
            // Mode 5: the gap to carPool[1] is scaled by about 1.09 (71670); more than 50.0
            // (3276800) ahead wins and more than 50.0 behind loses.
            if ((gap = FixedMath.mul(carPool[1].getNegatedRelativePosition(), 71670)) > 3276800) {
                endReason = 1;
                advanceState();
            } else if (gap < -3276800) {
                endReason = 2;
                advanceState();
            }
        }
        if (endReason != 0) {
            // For 2000 ms after the outcome the fade level ramps and player flag 1024 is set;
            // after that the state advances to the results.
            endingTime += dt;
            if (endingTime < 2000) {
                fadeLevel = computeFade(endingTime << 6);
                player.setFlag(1024);
            } else {
                advanceState();
            }
        }
        if (state != 6) {
            return;
        }

        // Traffic spawning: oncoming cars (kind 7) on the left, same-direction cars (kind 6) on the right
        int step = dt << 6;
        // Bit 1 of trafficOffFlags stops all new traffic; setState(1) sets it when density is 0 or
        // in mode 4, and the tutorial toggles it.
        boolean trafficOff = (trafficOffFlags & 1) != 0;
        int position = player.getTrackPosition();
        int speed;
        int travelled = FixedMath.mul(speed = player.getSpeed(), step);
        TrackSpline playerTrack;
        // Traffic appears 10.0 units ahead of the player, wrapped into the loop.
        int spawnPosition = (playerTrack = player.getSpline()).wrapPosition(position + 655360);
        int segmentFlags = playerTrack.getPieceFlags(playerTrack.findSegment(spawnPosition));
        // No spawns while a racer sits near the spawn point or the piece there has flag bit value
        // 2.
        boolean trafficAllowed = !spawnPointBlocked && (segmentFlags & 2) == 0;
        if (!trafficOff && trafficAllowed) {
            // Below 2.5 (163840) the timer counts down by time; faster, the distance counter
            // counts down by distance travelled.
            if (speed < 163840) {
                leftTrafficTimer -= dt;
            } else {
                leftTrafficDistance -= travelled;
            }
            if (leftTrafficTimer <= 0 || leftTrafficDistance <= 0) {
                // Left traffic gets a lateral offset between -1.1 and -0.3: -72089 is -1.1 and the
                // random part adds up to 0.8.
                spawnCar(7, -1, spawnPosition, -72089 + owner.randomInt(0, 52428));
                leftTrafficTimer = randomSpawnDelay();
                leftTrafficDistance = randomSpawnDistance(786432, 5324800);
            }
            // Same-direction traffic on the right spawns only above 6.25 (409600).
            if (speed > 409600) {
                if (speed < 163840) {
                    rightTrafficTimer -= dt;
                } else {
                    rightTrafficDistance -= travelled;
                }
                if (rightTrafficTimer <= 0 || rightTrafficDistance <= 0) {
                    spawnCar(6, -1, spawnPosition, 72089 - owner.randomInt(0, 52428));
                    rightTrafficTimer = randomSpawnDelay();
                    rightTrafficDistance = randomSpawnDistance(786432, 5324800);
                }
            }
        }

        // Steering
        Car car = player;
        // The steering limit shrinks as speed rises: maxSteerAmount / speedRatio, capped at eight
        // times maxSteerAmount. Example: speed ratio 0.5 gives twice maxSteerAmount; a stopped car
        // uses the cap.
        int speedRatio = car.getSpeedRatio();
        int steerLimit = maxSteerAmount << 3;
        int steer = steerAmount;
        int maxSteer;
        if (speedRatio == 0) {
            maxSteer = steerLimit;
        } else {
            maxSteer = Math.min(FixedMath.div(maxSteerAmount, speedRatio), steerLimit);
        }
        // Steering freezes once the ending flag 1024 is set and the car has stopped.
        if (!car.hasFlag(1024) || car.getSpeed() > 0) {
            if (hasExclusiveInput(1)) {
                if ((steer -= FixedMath.mul(steerRate, step)) < -maxSteer) {
                    steer = -maxSteer;
                }
            } else if (hasExclusiveInput(2)) {
                if ((steer += FixedMath.mul(steerRate, step)) > maxSteer) {
                    steer = maxSteer;
                }
            } else if (steer != 0) {
                if (steer > 0) {
                    if ((steer -= FixedMath.mul(steerReturnRate, step)) < 0) {
                        steer = 0;
                    }
                } else if ((steer += FixedMath.mul(steerReturnRate, step)) > 0) {
                    steer = 0;
                }
            }
        }
        int carX = car.getLanePosition();
        int carMinX = car.getMinRange();
        int carMaxX = car.getMaxRange();
        // At the edge of the lateral range left by separateCars, steering further into the
        // blocking car is damped to 0.7 (45875) each frame.
        if (steer > 0 && carX >= carMaxX || steer < 0 && carX <= carMinX) {
            steer = FixedMath.mul(steer, 45875);
        }
        steerAmount = steer;
        steerYaw = -(steer >> 3);
        // The collision range applies for one frame only and is cleared after use.
        car.resetRange();

        // Lateral movement
        int lateral;
        // During a stunt the balance tilt moves the car sideways instead of steering.
        if (stuntActive) {
            lateral = FixedMath.mul(1966, balanceTilt);
        } else {
            int ratio = car.getSpeedRatio();
            // Sideways step = (steerAmount / maxSteerAmount) × speed ratio × 2.0 × step, so full
            // lock at full speed moves 2.0 per time unit.
            lateral = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.div(steerAmount, maxSteerAmount), ratio), 131072), step);
        }
        int curvePush = 0;
        int curve = car.getCurve();
        if (stuntActive) {
            if (curve == 0) {
                completeStunt();
            }
        } else {
            int curveNow;
            int force;
            // Curve push = curveForces[|curve|] × speed × 0.148 (9709), directed against the curve
            // sign; straights push nothing.
            if ((curveNow = player.getCurve()) == 0) {
                force = 0;
            } else {
                int scaled = FixedMath.mul(player.getSpeed(), 9709);
                int amount = FixedMath.mul(curveForces[Math.abs(curveNow)], scaled);
                force = curveNow > 0 ? -amount : amount;
            }
            curvePush = FixedMath.mul(force, step);
        }
        // When the held steering key matches the curve sign (left for negative, right for
        // positive) the push is scaled by steerTime × 0.8.
        if (curve < 0 && hasExclusiveInput(1) || curve > 0 && hasExclusiveInput(2)) {
            curvePush = FixedMath.mul(FixedMath.mul(curvePush, steerTime), 52428);
        }
        int driftRate;
        // The drift eases toward the push at 0.225 per unit on straights and 0.75 in curves.
        if (curve == 0) {
            driftRate = 14745;
        } else {
            driftRate = 49152;
        }
        // A push in the opposite direction resets the drift at once instead of unwinding it.
        if (curvePush < 0 && curveDrift > 0 || curvePush > 0 && curveDrift < 0) {
            curveDrift = 0;
        }
        if (curveDrift < curvePush) {
            curveDrift += FixedMath.mul(driftRate, step);
            if (curveDrift > curvePush) {
                curveDrift = curvePush;
            }
        } else if (curveDrift > curvePush) {
            curveDrift -= FixedMath.mul(driftRate, step);
            if (curveDrift < curvePush) {
                curveDrift = curvePush;
            }
        }
        int oldX = car.getLanePosition();
        int newX;
        // A crashing car steers at half strength.
        if (car.isCrashing()) {
            newX = oldX + (lateral >> 1);
        } else {
            newX = oldX + lateral;
        }
        // Drift and the car's own push velocity always add on top of steering.
        newX = newX + curveDrift + FixedMath.mul(car.getPushVelocity(), step);
        if (bumpVelocity != 0) {
            newX += FixedMath.mul(bumpVelocity, step);
            if (bumpVelocity > 0) {
                bumpVelocity -= FixedMath.mul(39321, step);
                if (bumpVelocity < 0) {
                    bumpVelocity = 0;
                }
            } else {
                bumpVelocity += FixedMath.mul(39321, step);
                if (bumpVelocity > 0) {
                    bumpVelocity = 0;
                }
            }
        }
        // The velocity is taken from the actual displacement, and the same value scrolls the
        // skyline sideways.
        car.setLateralVelocity(FixedMath.div(newX - oldX, step));
        scrollSkyline(car.getLateralVelocity());
        car.setLanePosition(newX);
        // ±1.1 (72089) is the road edge; leaving it sets flag 2048 and, the first time since
        // clearCopAlert, alerts one chasing cop.
        if (newX >= -72089 && newX <= 72089) {
            car.clearFlag(2048);
        } else {
            car.setFlag(2048);
            if (pursuingCopCount > 0 && !copAlerted) {
                copAlerted = true;
                // Starts at a random slot and walks forward past empty ones; a positive
                // pursuingCopCount means a filled slot exists.
                int pick = owner.randomInt(0, pursuingCopCount - 1);
                Car watcher;
                for (watcher = pursuingCops[pick]; watcher == null; watcher = pursuingCops[pick]) {
                    pick = (pick + 1) % pursuingCops.length;
                }
                watcher.enterAlertMode();
            }
        }

        // Slipstream: stay close behind the target car (phase 1) to get the bonus (phase 2)
        slipstreamUpdate:
        if (slipstreamTimer > 0) {
            slipstreamElapsed += dt;
            slipstreamTimer -= dt;
            if (slipstreamPhase == 1) {
                int ahead = slipstreamTarget.getRelativePosition();
                int side = Math.abs(slipstreamTarget.getLateralGap());
                // In phase 1 the target must stay 0 to 4.0 (262144) ahead and within 0.4 (26214)
                // sideways, or the slipstream ends.
                if (ahead < 0 || ahead > 262144 || side > 26214) {
                    endSlipstream();
                    break slipstreamUpdate;
                }
            }
            if (slipstreamTimer <= 0) {
                // Expiry of phase 1 starts the 3000 ms boost phase with the bonus animation;
                // expiry of phase 2 ends the slipstream.
                switch (slipstreamPhase) {
                    case 1:
                        slipstreamPhase = 2;
                        slipstreamTimer = 3000;
                        slipstreamGlowAnim.playing = true;
                        slipstreamBonusAnim.play(191, true, false);
                        break;
                    case 2:
                        endSlipstream();
                        break;
                    default:
                        break;
                }
            } else {
                switch (slipstreamPhase) {
                    case 1:
                        slipstreamGlowAnim.advance(dt);
                        break;
                    case 2:
                        slipstreamGlowAnim.advance(dt);
                        break;
                    default:
                        break;
                }
            }
        }

        // Boost meter
        if (player.isBoosting() && !nitroBurning && nitroLevel > 0) {
            // nitroBurning latches at the start of each boost so the shake reset below runs once
            // when boosting stops.
            nitroBurning = true;
        } else if (!player.isBoosting()) {
            stuntNitroActive = false;
            if (nitroBurning) {
                nitroBurning = false;
                for (int n = 0; n < 3; n++) {
                    shakeOffsets[n] = 0;
                }
            }
            int meter;
            // The meter refills at 0.55 (36044) per unit up to 100.0 (6553600).
            if ((meter = nitroMeter + FixedMath.mul(36044, step)) >= 6553600) {
                meter = 6553600;
            }
            // secondLevel is 3 × 16.66 (1091829), about 50.0; the ready prompt shows for 3000 ms
            // when the meter crosses 20.0, about 50.0, or reaches 100.0.
            int secondLevel = FixedMath.mul(1091829, 196608);
            if (nitroMeter < 1310720 && meter > 1310720 || nitroMeter < secondLevel && meter > secondLevel || nitroMeter < 6553600 && meter == 6553600) {
                nitroReadyTimer = 3000;
            }
            nitroMeter = meter;
        } else if (!stuntNitroActive) {
            // Boosting drains 16.66 per unit; an empty meter ends the boost. Stunt boosts do not
            // drain it.
            nitroMeter -= FixedMath.mul(1091829, step);
            if (nitroMeter < 0) {
                nitroMeter = 0;
                player.setBoosting(false);
            }
        }
        int boostRatio = player.getSpeedRatio();
        boolean flame = player.isBoosting() && !stuntNitroActive;
        // Glow shows above a speed ratio of 0.6 (39321) while boosting, or throughout a stunt
        // boost.
        boolean glow = flame && boostRatio > 39321 || stuntNitroActive;
        // A frame that switches an effect on or off does not also advance it.
        flameUpdate: {
            if (flame && !flameAnim.playing) {
                flameAnim.playing = true;
                break flameUpdate;
            }
            if (!flame && flameAnim.playing) {
                flameAnim.playing = false;
                break flameUpdate;
            }
            if (flame) {
                flameAnim.advance(dt);
            }
        }
        glowUpdate: {
            if (glow && !nitroGlowAnim.playing) {
                nitroGlowAnim.playing = true;
                break glowUpdate;
            }
            if (!glow && nitroGlowAnim.playing) {
                nitroGlowAnim.playing = false;
                break glowUpdate;
            }
            if (glow) {
                nitroGlowAnim.advance(dt);
            }
        }
        if (flame) {
            // Shake grows with the boost timer up to 192.0 (12582912); invLerp gives 0..1.0, and
            // >> 13 turns that into ±8 pixels at most.
            int amplitude = FixedMath.invLerp(0, 12582912, player.getBoostTimer() << 6);
            for (int n = 0; n < 3; n++) {
                shakeOffsets[n] = owner.randomInt(-(amplitude >> 13), amplitude >> 13);
            }
        }

        // Tyre squeal and gravel animations
        Car skidCar;
        int skidCurve = (skidCar = player).getCurve();
        int skidX = skidCar.getLanePosition();
        boolean gravelLeft = false;
        boolean gravelRight = false;
        boolean squealLeft = false;
        boolean squealRight = false;
        if (!skidCar.isInAction()) {
            // On the road: both sides squeal when braking at a speed ratio under 0.2 (13107) or in
            // a stunt; in curves above 5.625 (368640) one side squeals when steering with the
            // curve sign.
            if (skidX >= -72089 && skidX <= 72089) {
                if (skidCar.isBraking() && !skidCar.isAccelerating() && skidCar.getSpeedRatio() < 13107) {
                    squealLeft = true;
                    squealRight = true;
                } else if (stuntActive) {
                    squealLeft = true;
                    squealRight = true;
                } else if (skidCurve != 0 && skidCar.getSpeed() > 368640) {
                    if (skidCurve < -1 && hasExclusiveInput(1)) {
                        squealRight = true;
                    } else if (skidCurve > 1 && hasExclusiveInput(2)) {
                        squealLeft = true;
                    }
                } else {
                    squealLeft = false;
                    squealRight = false;
                }
            } else if (skidCar.getSpeed() > 122880) {
                if (skidX < -72089) {
                    int depth = -72089 - skidX;
                    gravelLeft = true;
                    if (depth > 19660) {
                        gravelRight = true;
                    }
                } else {
                    int depth = skidX - 72089;
                    gravelRight = true;
                    if (depth > 19660) {
                        gravelLeft = true;
                    }
                }
            }
        }
        boolean gravel = gravelLeft || gravelRight;
        boolean squeal = squealLeft || squealRight;
        if (gravel && !gravelAnim.playing) {
            gravelAnim.playing = true;
        }
        // Gravel replaces squeal; the two never play together.
        if (squeal && !gravel && !squealAnim.playing) {
            squealAnim.playing = true;
        }
        if (!gravel && gravelAnim.playing) {
            gravelAnim.playing = false;
        }
        if ((!squeal || gravel) && squealAnim.playing) {
            squealAnim.playing = false;
        }
        squealAnim.advance(dt);
        gravelAnim.advance(dt);

        // How long a steering key has been held
        int ramp = steerHoldTime;
        int nextRamp;
        // steerHoldTime counts negative while left is held and positive while right is held,
        // resets when the direction flips, and returns to 0 on release.
        if (hasExclusiveInput(1)) {
            if (ramp > 0) {
                ramp = 0;
            }
            nextRamp = ramp - FixedMath.mul(65536, step);
        } else if (hasExclusiveInput(2)) {
            if (ramp < 0) {
                ramp = 0;
            }
            nextRamp = ramp + FixedMath.mul(65536, step);
        } else {
            nextRamp = 0;
        }
        steerHoldTime = nextRamp;
        if (state == 6 && car.getSpeed() == 0 && !car.hasFlag(1024)) {
            owner.playSound(9);
        }
        // Cars advance first, then re-sort and re-rank, so the collision pass below works on this
        // frame's order.
        updateCars(dt);
        sortCarsByPosition();
        if (racersByRank != null) {
            rankRacers();
        }

        // Collisions between neighbouring cars, then each AI car's follow/avoid targets
        Car[] cars;
        int count = (cars = this.carsByTrackPosition).length;
        carLoop:
        for (int index = 0; index < count; index++) {
            Car ownCar;
            // Road obstacles (flag 16) are never the first car of a pair; each other live car
            // checks the next three live cars ahead in the sorted ring, wrapping at the end.
            if ((ownCar = cars[index]).isAlive() && !ownCar.hasFlag(16)) {
                int offset = 0;
                int checked = 0;
                while (checked < 3) {
                    int otherIndex;
                    if ((otherIndex = index + offset + 1) >= count) {
                        otherIndex -= count;
                    }
                    if (otherIndex == index) {
                        break;
                    }
                    Car other;
                    if ((other = cars[otherIndex]).isAlive()) {
                        checked++;
                        boolean touching = false;
                        // Collisions are only resolved near the player: both cars must be no more
                        // than 3.0 (196608) behind it.
                        if (ownCar.canCollide() && other.canCollide()
                                && ownCar.getNegatedRelativePosition() <= 196608 && other.getNegatedRelativePosition() <= 196608) {
                            int gap;
                            // The boxes are only tested when the other car is 0 to 0.9 ahead and
                            // within 0.9 sideways.
                            if ((gap = ownCar.getTrackDistanceTo(other)) <= 58982 && gap >= 0
                                    && Math.abs(ownCar.getLaneGapTo(other)) <= 58982) {
                                computeCollisionBox(ownCar, firstCarBounds);
                                computeCollisionBox(other, secondCarBounds);
                                // Boxes touch when they overlap along both the track and lateral
                                // axes; touching edges count.
                                touching = firstCarBounds[1] <= secondCarBounds[3] && secondCarBounds[1] <= firstCarBounds[3]
                                        && firstCarBounds[0] <= secondCarBounds[2] && secondCarBounds[0] <= firstCarBounds[2];
                            }
                        }
                        if (touching) {
                            if (ownCar.isPlayerCar() || other.isPlayerCar()) {
                                owner.playSound(8);
                                owner.vibrate(250);
                            }
                            collision: {
                                // Hitting a roadside obstacle: the car keeps (1.0 - impact) of its
                                // speed, the obstacle is knocked away at 1.1 times that, and
                                // impacts above 0.5 throw the car into action 6.
                                if (other.hasFlag(16)) {
                                    // Hit a roadside obstacle
                                    ownCar.setColliding(true);
                                    other.setColliding(true);
                                    int impact = owner.getRoadObjectImpact(other.getKind());
                                    int keep = 65536 - impact;
                                    if (ownCar == player) {
                                        startCrashShake(impact);
                                    }
                                    int newSpeed = Math.max(0, FixedMath.mul(ownCar.getSpeed(), keep));
                                    int pushedSpeed = Math.max(0, FixedMath.mul(newSpeed, 72089));
                                    ownCar.setSpeed(newSpeed);
                                    other.setSpeed(pushedSpeed);
                                    if (impact > 32768) {
                                        ownCar.startAction(6, 1);
                                    }
                                    other.knockAway();
                                    // Only mode 4 scores obstacle hits, and only the player's.
                                    if (ownCar == player && gameMode == 4) {
                                        scoreHit(other.getKind());
                                    }
                                } else {
                                    int width1 = ownCar.computeProjectedWidth();
                                    int depth1 = ownCar.computeProjectedLength();
                                    int width2 = other.computeProjectedWidth();
                                    int depth2 = other.computeProjectedLength();
                                    int trackLength = trackSpline.getTotalLength();
                                    int dz;
                                    // dz is made the shorter signed distance around the loop, so
                                    // cars on either side of the start line compare correctly.
                                    if (Math.abs(dz = other.getTrackPosition() - ownCar.getTrackPosition()) > trackLength >> 1) {
                                        if (dz > 0) {
                                            dz -= trackLength;
                                        } else {
                                            dz += trackLength;
                                        }
                                    }
                                    ownCar.setColliding(true);
                                    other.setColliding(true);
                                    if (ownCar.isPlayerCar() || other.isPlayerCar()) {
                                        if (!sparksAnim.playing) {
                                            // Sparks appear once per burst between the two cars;
                                            // whether they draw behind the player depends on which
                                            // car was behind.
                                            sparksX = ownCar.getScreenX() + other.getScreenX() >> 1;
                                            if (ownCar.isPlayerCar()) {
                                                sparksBehindCar = true;
                                                sparksY = other.getScreenY() - 12;
                                            } else if (other.isPlayerCar()) {
                                                sparksBehindCar = false;
                                                sparksY = other.getScreenY() - 12;
                                            }
                                            sparksAnim.play(171, true, false);
                                            sparksAnim.playing = true;
                                        }
                                    }
                                    // Front or rear impact when the cars overlap sideways by more
                                    // than half their summed widths and are more than half their
                                    // summed lengths apart along the track; otherwise it is a side
                                    // impact.
                                    if (Math.abs(other.getLanePosition() - ownCar.getLanePosition()) < width1 + width2 >> 1 && Math.abs(dz) > depth1 + depth2 >> 1) {
                                        // Front or rear impact
                                        int x1 = ownCar.getLanePosition();
                                        int x2 = other.getLanePosition();
                                        int reaction1;
                                        int reaction2;
                                        int facing1;
                                        int facing2;
                                        // Oncoming hits throw both cars (the other one 40% of the
                                        // time into action 5); a cop (flag 4) as the first car
                                        // gets action 11.
                                        if (Car.isOncoming(ownCar, other)) {
                                            reaction1 = 6;
                                            if (owner.randomPercent() < 40) {
                                                reaction2 = 5;
                                            } else {
                                                reaction2 = 6;
                                            }
                                            facing2 = facing1 = x2 > x1 ? 1 : 0;
                                            if (ownCar.hasFlag(4)) {
                                                reaction1 = 11;
                                            }
                                        } else {
                                            reaction1 = 6;
                                            reaction2 = 7;
                                            facing2 = (facing1 = x2 < x1 ? 1 : 0) == 0 ? 1 : 0;
                                        }
                                        // Flag 8388608 cars bounce away through bounceOff instead
                                        // of starting a reaction.
                                        if (ownCar.hasFlag(8388608) || other.hasFlag(8388608)) {
                                            if (ownCar.hasFlag(8388608)) {
                                                bounceOff(ownCar, other);
                                                reaction1 = -1;
                                            }
                                            if (other.hasFlag(8388608)) {
                                                bounceOff(other, ownCar);
                                                reaction2 = -1;
                                            }
                                        }
                                        if (reaction1 != -1) {
                                            ownCar.startAction(reaction1, facing1);
                                        }
                                        if (reaction2 != -1) {
                                            other.startAction(reaction2, facing2);
                                        }
                                        int speed1 = ownCar.getSpeed();
                                        int speed2 = other.getSpeed();
                                        if (ownCar == player) {
                                            // The player crashes when hitting a car not of kind 8
                                            // or 9 nor in mode 6 or 7, and either a stunt is on or
                                            // the other car has direction 1 while the player goes
                                            // above 7.5 (491520).
                                            boolean crashes = other.getKind() != 8 && other.getKind() != 9
                                                    && other.getMode() != 6 && other.getMode() != 7
                                                    && (stuntActive || other.getDirection() == 1 && player.getSpeed() > 491520);
                                            if (crashes) {
                                                player.startCrash();
                                            } else {
                                                int impact;
                                                if (Car.isOncoming(ownCar, other)) {
                                                    impact = speed1 + speed2;
                                                } else {
                                                    impact = speed1 - speed2;
                                                }
                                                startCrashShake(Math.min(65536, FixedMath.mul(impact, 8738)));
                                            }
                                        }
                                        int newSpeed1;
                                        int newSpeed2;
                                        if (!ownCar.hasFlag(8388608) && !other.hasFlag(8388608)) {
                                            if (Car.isOncoming(ownCar, other)) {
                                                // An oncoming hit where the second car is the player
                                                // leaves both speeds unchanged.
                                                if (other == player) {
                                                    break collision;
                                                }
                                                // Oncoming: the first car keeps 0.3 (19660) of its
                                                // speed and the second car is driven backward at the
                                                // first car's full speed.
                                                newSpeed1 = FixedMath.mul(speed1, 19660);
                                                newSpeed2 = -FixedMath.mul(speed1, 65536);
                                            } else {
                                                if (ownCar == player) {
                                                    startCrashShake(Math.min(65536, FixedMath.mul(speed1 - speed2, 8738)));
                                                }
                                                // Rear-end: the rear car drops to 0.9 of the front
                                                // car's speed, the front car gains 0.05 of the rear
                                                // car's; a non-player front car is pushed aside by
                                                // up to 3.3 (216268), full strength at 0.3 lateral
                                                // offset or more.
                                                newSpeed1 = Math.max(0, FixedMath.mul(speed2, 58982));
                                                newSpeed2 = speed2 + Math.max(0, FixedMath.mul(speed1, 3276));
                                                if (other != player) {
                                                    int ownX = ownCar.getLanePosition();
                                                    int otherX = other.getLanePosition();
                                                    int push = Math.min(FixedMath.div(Math.abs(ownX - otherX), 19660), 65536);
                                                    if (ownX > otherX) {
                                                        other.setPushVelocity(-FixedMath.mul(216268, push));
                                                    } else {
                                                        other.setPushVelocity(FixedMath.mul(216268, push));
                                                    }
                                                }
                                            }
                                        } else {
                                            // With a bouncing car involved, the normal car keeps
                                            // 0.55 of the base speed; the bouncing car gets -0.8
                                            // of it when oncoming, else 0.8 plus 0.3 of the
                                            // remainder, and is pushed sideways away from the
                                            // other car.
                                            Car special;
                                            Car normal;
                                            int baseSpeed;
                                            if (ownCar.hasFlag(8388608)) {
                                                special = ownCar;
                                                normal = other;
                                                baseSpeed = speed2;
                                            } else {
                                                special = other;
                                                normal = ownCar;
                                                baseSpeed = speed1;
                                            }
                                            int part = FixedMath.mul(baseSpeed, 52428);
                                            int rest = FixedMath.mul(baseSpeed, 36044);
                                            int specialSpeed;
                                            if (Car.isOncoming(special, normal)) {
                                                specialSpeed = -part;
                                            } else {
                                                specialSpeed = part + FixedMath.mul(rest, 19660);
                                            }
                                            int specialX = special.getLanePosition();
                                            int normalX = normal.getLanePosition();
                                            int push = FixedMath.mul(144179, FixedMath.mul(baseSpeed, 10485));
                                            if (specialX > normalX) {
                                                special.setPushVelocity(push);
                                            } else {
                                                special.setPushVelocity(-push);
                                            }
                                            if (ownCar == special) {
                                                newSpeed1 = specialSpeed;
                                                newSpeed2 = rest;
                                            } else {
                                                newSpeed1 = rest;
                                                newSpeed2 = specialSpeed;
                                            }
                                        }
                                        ownCar.setSpeed(newSpeed1);
                                        other.setSpeed(newSpeed2);
                                        int frontPosition = ownCar.getTrackPosition();
                                        // The second car is placed just ahead of the first by the
                                        // first car's footprint length plus 0.1, so the pair
                                        // separates before the next frame.
                                        other.setTrackPosition(frontPosition + (ownCar.getFootprintLength() + 6553));
                                    } else {
                                        // Side impact
                                        int curveDir = ownCar.getCurve();
                                        int ownX = ownCar.getLanePosition();
                                        int otherX = other.getLanePosition();
                                        int vx1 = ownCar.getLateralVelocity();
                                        int vx2 = other.getLateralVelocity();
                                        int absVx1 = Math.abs(vx1);
                                        int absVx2 = Math.abs(vx2);
                                        int totalVx = absVx1 + absVx2;
                                        Car leftCar;
                                        Car rightCar;
                                        if (ownX > otherX) {
                                            leftCar = other;
                                            rightCar = ownCar;
                                        } else {
                                            leftCar = ownCar;
                                            rightCar = other;
                                        }
                                        Car outerCar = null;
                                        // In a curve the car on the outer side is left for
                                        // positive curves and right for negative ones.
                                        if (curveDir > 0) {
                                            outerCar = leftCar;
                                        } else if (curveDir < 0) {
                                            outerCar = rightCar;
                                        }
                                        // Reaction level from the summed sideways speeds: under
                                        // 1.0 gives 0, under 2.0 gives 1, else 2; the
                                        // faster-moving car reacts one level lower.
                                        int force;
                                        if (totalVx < 65536) {
                                            force = 0;
                                        } else if (totalVx < 131072) {
                                            force = 1;
                                        } else {
                                            force = 2;
                                        }
                                        int reaction1 = force;
                                        int reaction2 = force;
                                        if (absVx1 > absVx2) {
                                            reaction1--;
                                        } else if (absVx2 > absVx1) {
                                            reaction2--;
                                        }
                                        if (outerCar != null) {
                                            int chance = owner.randomPercent();
                                            // 40% of the time an outer car above 5.0 (327680) gets
                                            // the strongest reaction, unless the force is already
                                            // 2.
                                            if (chance < 40 && outerCar.getSpeed() > 327680 && force < 2) {
                                                if (ownCar == outerCar) {
                                                    reaction1 = 2;
                                                } else {
                                                    reaction2 = 2;
                                                }
                                            }
                                        }
                                        if (ownCar.hasFlag(8388608)) {
                                            bounceOff(ownCar, other);
                                        } else if (other.hasFlag(8388608)) {
                                            bounceOff(other, ownCar);
                                        } else {
                                            int facing1;
                                            int facing2;
                                            if (ownCar == leftCar) {
                                                facing1 = 1;
                                                facing2 = 0;
                                            } else {
                                                facing1 = 0;
                                                facing2 = 1;
                                            }
                                            if (reaction1 != -1) {
                                                ownCar.startAction(reaction1, facing1);
                                            }
                                            if (reaction2 != -1) {
                                                other.startAction(reaction2, facing2);
                                            }
                                        }
                                        int posX1 = ownCar.getLanePosition();
                                        int posX2 = other.getLanePosition();
                                        // In a side hit between the player and a cop the player
                                        // gets a bump of 1.5, or 1.8 when the cop has flag
                                        // 16777216, pushing away from the cop if the player is
                                        // above 1.875.
                                        if ((ownCar == player || other == player) && (ownCar.hasFlag(4) || other.hasFlag(4))) {
                                            Car opponent = ownCar == player ? other : ownCar;
                                            int playerSpeed = player.getSpeed();
                                            int bump = 98304;
                                            if (opponent.hasFlag(4) && opponent.hasFlag(16777216)) {
                                                bump = 117964;
                                            }
                                            int playerPosX = ownCar == player ? posX1 : posX2;
                                            int opponentPosX = ownCar == player ? posX2 : posX1;
                                            if (playerSpeed > 122880) {
                                                if (playerPosX > opponentPosX) {
                                                    bumpVelocity = bump;
                                                } else {
                                                    bumpVelocity = -bump;
                                                }
                                            }
                                        }
                                        // separateCars keeps one car in place and moves the other
                                        // to exactly touching distance; the player, or whichever
                                        // car is nearer the player, stays in place.
                                        int halfWidth1 = width1 >> 1;
                                        int halfWidth2 = width2 >> 1;
                                        if (posX1 < posX2) {
                                            if (ownCar == player) {
                                                separateCars(ownCar, posX1, halfWidth1, other, halfWidth2, true);
                                            } else if (other == player) {
                                                separateCars(other, posX2, halfWidth2, ownCar, halfWidth1, false);
                                            } else {
                                                int referenceX;
                                                if (Math.abs((referenceX = player.getLanePosition()) - posX1) < Math.abs(referenceX - posX2)) {
                                                    separateCars(ownCar, posX1, halfWidth1, other, halfWidth2, true);
                                                } else {
                                                    separateCars(other, posX2, halfWidth2, ownCar, halfWidth1, false);
                                                }
                                            }
                                        } else if (ownCar == player) {
                                            separateCars(ownCar, posX1, halfWidth1, other, halfWidth2, false);
                                        } else {
                                            int referenceX;
                                            if (other != player && Math.abs((referenceX = player.getLanePosition()) - posX1) < Math.abs(referenceX - posX2)) {
                                                separateCars(ownCar, posX1, halfWidth1, other, halfWidth2, false);
                                            } else {
                                                separateCars(other, posX2, halfWidth2, ownCar, halfWidth1, true);
                                            }
                                        }
                                        // Both sideways speeds are zeroed after a side hit so the
                                        // cars do not keep sliding into each other.
                                        ownCar.setLateralVelocity(0);
                                        other.setLateralVelocity(0);
                                    }
                                }
                            }
                            ownCar.handleCollision();
                            other.handleCollision();
                        }
                    }
                    offset++;
                }

                // Pick cars to follow or avoid
                int followDistance = 0;
                int avoidDistance = 0;
                // Only flag-1 cars within 3.0 of the player that lack a neighbour or traffic
                // neighbour and have any of flag bits 14 look for cars to follow or avoid.
                if (ownCar.hasFlag(1) && ownCar.getNegatedRelativePosition() < 196608 && (ownCar.getNeighbour() == null || ownCar.getTrafficNeighbour() == null) && ownCar.hasFlag(14)) {
                    // The forward scan ends only by moving on to the next car, so direction-0 cars
                    // never reach the backward scan below.
                    if (ownCar.getDirection() == 0) {
                        int ahead = 0;
                        while (true) {
                            if (ownCar.hasFlag(2) && ownCar.getNeighbour() != null) {
                                continue carLoop;
                            }
                            int aheadIndex;
                            if ((aheadIndex = index + ahead + 1) >= count) {
                                aheadIndex -= count;
                            }
                            if (aheadIndex == index) {
                                continue carLoop;
                            }
                            Car front;
                            if ((front = cars[aheadIndex]).hasFlag(1)) {
                                int gap = ownCar.getTrackDistanceTo(front);
                                int side = Math.abs(front.getLaneGapTo(ownCar));
                                // Candidates must be between 0.9 behind and 6.4 (419430) ahead and
                                // within 0.8 (52428) sideways.
                                if (gap > -58982 && gap < 419430 && side < 52428) {
                                    // Flag-12 cars avoid the nearest flag-2 car that is neither
                                    // flag 12 nor the player, and follow the closest car
                                    // otherwise.
                                    if (ownCar.hasFlag(12)) {
                                        if (!front.hasFlag(12) && !front.isPlayerCar()) {
                                            if (front.hasFlag(2)) {
                                                int sideOffset = Math.abs(ownCar.getLaneGapTo(front));
                                                if (ownCar.getTrafficNeighbour() == null) {
                                                    ownCar.setTrafficNeighbour(front);
                                                    avoidDistance = sideOffset;
                                                } else if (sideOffset < avoidDistance) {
                                                    ownCar.setTrafficNeighbour(front);
                                                    avoidDistance = sideOffset;
                                                }
                                            }
                                        } else if (ownCar.getNeighbour() == null) {
                                            ownCar.setNeighbour(front);
                                            followDistance = side;
                                        } else if (side < followDistance) {
                                            ownCar.setNeighbour(front);
                                            followDistance = side;
                                        }
                                    } else if (ownCar.hasFlag(2)) {
                                        ownCar.setNeighbour(front);
                                    }
                                }
                            }
                            ahead++;
                        }
                    }
                    // The backward scan checks the first three flagged cars behind and takes the
                    // first one 0 to 6.4 behind and within 0.8 sideways.
                    int found = 0;
                    int back = 0;
                    while (found < 3) {
                        int behindIndex;
                        if ((behindIndex = index - (back + 1)) < 0) {
                            behindIndex += count;
                        }
                        if (behindIndex == index) {
                            break;
                        }
                        Car behind;
                        if ((behind = cars[behindIndex]).hasFlag(1)) {
                            found++;
                            int gap = behind.getTrackDistanceTo(ownCar);
                            int side = Math.abs(behind.getLaneGapTo(ownCar));
                            if (gap > 0 && gap < 419430 && side < 52428) {
                                ownCar.setNeighbour(behind);
                                break;
                            }
                        }
                        back++;
                    }
                }
            }
        }

        // Stunt balance: steer to keep balanceTilt near 0; losing balance or speed crashes the car
        if (stuntActive) {
            // The blink cycle is 300 ms; drawHud shows the meter during the start delay only in
            // the half of the cycle above 150.
            balanceBlinkTimer -= dt;
            if (balanceBlinkTimer <= 0) {
                balanceBlinkTimer = 300;
            }
            if (balanceStartDelay > 0) {
                balanceStartDelay -= dt;
            } else {
                int currentBalance = balanceTilt;
                int direction = balanceDirection;
                // The drift direction follows the sign of the tilt, so once off centre the tilt
                // keeps running further away.
                if (currentBalance < 0 && direction == 1) {
                    direction = -1;
                } else if (currentBalance > 0 && direction == -1) {
                    direction = 1;
                }
                // The drift rate is 0.5 + 0.45 × |tilt|, faster as the car leans; a held key
                // counters it at 1.75 (114688) per unit.
                int newBalance = currentBalance + direction * FixedMath.mul(32768 + FixedMath.mul(29491, Math.abs(currentBalance)), step);
                if (leftPressed) {
                    newBalance -= FixedMath.mul(114688, step);
                } else if (rightPressed) {
                    newBalance += FixedMath.mul(114688, step);
                }
                // Within ±0.5 the stunt counts as balanced and scores twice the distance driven.
                balanced = Math.abs(newBalance) <= 32768;
                int gained = FixedMath.mul(player.getSpeed(), step);
                if (balanced) {
                    stuntScore += FixedMath.mul(131072, gained);
                } else {
                    stuntScore += gained;
                }
                // The popup shows stuntScore >> 12; a score of 65536 shows as 16.
                showPopup(stuntScore >> 12, 2);
                // Tilt reaching ±1.0, speed under 2.5 or a collision action ends the stunt with a
                // crash.
                if (Math.abs(newBalance) >= 65536 || player.getSpeed() < 163840 || player.isInAction()) {
                    endStunt();
                    hidePopup();
                    player.startCrash();
                }
                balanceTilt = newBalance;
                balanceDirection = direction;
            }
        } else if (stuntMeterTimer >= 0) {
            // After a stunt the meter stays visible for 1000 ms more.
            stuntMeterTimer += dt;
            if (stuntMeterTimer >= 1000) {
                stuntMeterTimer = -1;
            }
        }

        // dt << 16 times 65 raw is dt/1008 in 16.16, so a 16 ms frame gives about 0.016.
        int frameScale = FixedMath.mul(dt << 16, 65);
        if (curveAhead != 0 && player.getSpeed() > 0) {
            // The skyline scrolls with the curve ahead, scaled by speed ratio and frame time,
            // before the curve is remeasured.
            scrollSkyline(FixedMath.mul(FixedMath.mul(curveAhead << 12, player.getSpeedRatio()), frameScale));
        }
        // Curve, row shifts and elevation are refreshed here for the next drawScene.
        curveAhead = measureCurveAhead();
        computeRowShifts();
        cameraElevation = computeRoadElevation();
        if (!player.isFinished() || player.getSpeed() != 0) {
            bodyAnim.advance(dt);
            carOverlayAnim.advance(dt);
        }
        if (wheelAnim.playing && player.getSpeed() > 0) {
            // The wheel animation speeds up with the speed ratio: at ratio 1.0 it advances twice
            // the frame time.
            wheelAnim.advance(FixedMath.mul(player.getSpeedRatio(), dt << 16) >> 15);
        }
        if (sparksAnim.playing) {
            sparksAnim.advance(dt);
        }
        if (slipstreamBonusAnim.playing) {
            slipstreamBonusAnim.advance(dt);
        }
        if (crashShake > 0) {
            crashShake -= step;
            crashShake = Math.max(0, crashShake);
            // Crash shake maps 0..0.5 onto 0..1.0, which the >> 13 turns into up to ±8 pixels.
            int shakeAmplitude = FixedMath.invLerp(0, 32768, crashShake);
            for (int n = 0; n < 3; n++) {
                shakeOffsets[n] = owner.randomInt(-shakeAmplitude >> 13, shakeAmplitude >> 13);
            }
        }
        // Segment objects update last so pieces entered this frame are populated before drawing.
        updateSegmentObjects();
    }

    private void readPlayerPosition() {
        // 52428 is 0.8, so the camera sits 0.8 behind the player; negative values wrap to the end
        // of the loop.
        this.cameraTrackPosition = this.player.getTrackPosition() - 52428;

        if (this.cameraTrackPosition < 0) {
            this.cameraTrackPosition += this.trackSpline.getTotalLength();
        }

        this.cameraSegment = this.player.getSegment();
    }

    private void scrollSkyline(int shift) {

        // Both layers wrap within their own image width so drawScene can draw each with at most
        // one seam.
        this.bgScrollX += shift;

        int skylineBackgroundWidth = this.skylineImage.getWidth() << 16;
        while (this.bgScrollX < 0) {
            this.bgScrollX += skylineBackgroundWidth;
        }
        while (this.bgScrollX >= skylineBackgroundWidth) {
            this.bgScrollX -= skylineBackgroundWidth;
        }

        this.midScrollX += FixedMath.mul(shift, 81920);

        int skylineForegroundWidth = this.skylineForegroundImage.getWidth() << 16;
        while (this.midScrollX < 0) {
            this.midScrollX += skylineForegroundWidth;
        }
        while (this.midScrollX >= skylineForegroundWidth) {
            this.midScrollX -= skylineForegroundWidth;
        }
    }

    private void computeRowShifts() {
        int rowCurve = this.curveAhead;
        // The player's lateral position times half the row-32 width, plus 0.5 for rounding, then ×
        // 0.8 gives the road's pixel offset; it is truncated to whole pixels before use.
        int scaled = 32768 + FixedMath.mul(this.player.getLanePosition(), roadRowWidths[32] << 15);
        int shift = FixedMath.mul(scaled, 52428) >> 16;
        int scaledX = screenCenterX * shift;

        for (int i = 0; i < 64; i++) {

            int offset = 0;
            if (shift != 0) {
                // The lateral part grows with distance from the nearest row: (64 - row) times the
                // centre offset times lateralShiftScale.
                offset = FixedMath.mul((64 - i) * scaledX,lateralShiftScale) >> 16;
            }

            this.rowShifts[i] = (rowCurve >> 4) + offset;

            // The curve part starts at curveAhead/16 for the farthest row and shrinks by 7/8 per
            // row toward the camera. Example: curveAhead 1600 gives 100 pixels on row 0 and 87 on
            // row 1.
            rowCurve = (rowCurve >> 1) + (rowCurve >> 2) + (rowCurve >> 3);
        }
    }

    /**
     * Sums curve value × distance over the 10.0 units ahead of the camera, using distance >> 11 as
     * the weight (32 per unit of track). Example: curve 2 over the last 4.0 units adds 2 × 128 =
     * 256.
     */
    private int measureCurveAhead() {
        TrackSpline grid = this.trackSpline;
        int sum = 0;
        int remaining = 655360;
        int position = this.cameraTrackPosition;
        int index = this.cameraSegment;
        int lastIndex = grid.getPointCount();
        int delta = grid.getDistanceAt(index + 1) - position;
        if (delta < 0) {
            delta += grid.getTotalLength();
        }

        while (delta < remaining) {
            int next = grid.getDistanceAt(index + 1) - position;
            if (next < 0) {
                next += grid.getTotalLength();
            }

            // Each whole spline interval inside the window adds its curve times its length; the
            // partial last interval is added after the loop.
            int kind = grid.getCurve(index);
            remaining -= next;
            sum += kind * (next >> 11);
            position += next;
            if (++index > lastIndex) {
                index -= lastIndex;
                position -= grid.getTotalLength();
            }

            delta = grid.getDistanceAt(index + 1) - position;
            if (delta < 0) {
                delta += grid.getTotalLength();
            }
        }

        return sum + grid.getCurve(index) * (remaining >> 11);
    }

    private void drawStartLights(Graphics graphics) {
        int lightsHeight = AnimationManager.frameHeight(203, 0);
        // The lights start fully above the screen and end at startLightsY; phase 2 runs the timer
        // backward, sliding them back up.
        int start = -(lightsHeight << 16);
        int end = startLightsY << 16;
        int clamped = FixedMath.invLerp(0, 1250, this.startLightsTimer);
        int x = screenCenterX;
        int y = start + FixedMath.mul(clamped, end - start) >> 16;
        this.startLightsAnim.draw(graphics, x, y);
    }

    private void computeCollisionBox(Car car, int[] bounds) {
        int handlePos = this.trackSpline.getHandlePosition(car.getSlotIndex());
        int carOffset = car.getLanePosition();
        int[] offsets;
        // Flag-1 cars use their model's bounds; road objects use one of three fixed boxes by kind.
        if (car.hasFlag(1)) {
            offsets = this.owner.getModelBounds(car.getModel());
        }
        else
        {
            switch (car.getKind()) {
                default:
                    offsets = defaultObjectBox;
                    break;
                case 10:
                case 15:
                    offsets = wideObjectBox;
                    break;
                case 13:
                case 14:
                case 16:
                case 17:
                case 18:
                    offsets = smallObjectBox;
            }
        }
        // The track axis is measured from the car's spline handle and the lateral axis from its
        // lane position.
        bounds[1] = handlePos + offsets[1];
        bounds[3] = handlePos + offsets[3];
        bounds[2] = carOffset + offsets[2];
        bounds[0] = carOffset + offsets[0];
    }

    private void startCrashShake(int impact) {
        // A shake in progress is not restarted, so repeated hits do not lengthen it.
        if (this.crashShake > 0) {
            return;
        }

        this.crashShake = 32768;
    }

    private void updatePlayerHeading(int dt) {
        Car player = this.player;
        int[] offsets;
        this.trackHeading = FixedMath.wrapAngle(
                FixedMath.atan2((offsets = this.trackSpline.getHandleTangent(player.getSlotIndex()))[0], offsets[2]));
        int targetYaw = this.steerYaw;
        // During a stunt the target yaw is a fixed lean (51472) against the curve's sign instead
        // of the steering.
        if (this.stuntActive) {
            targetYaw = 51472;
            if (player.getCurve() > 0) {
                targetYaw = -targetYaw;
            }
        }

        int diff = targetYaw - this.smoothedSteerYaw;
        int step;
        // The smoothed yaw moves at 80 per ms while already turned and 200 per ms when starting
        // from zero or in a stunt.
        if (this.smoothedSteerYaw != 0 && !this.stuntActive) {
            step = 80;
        } else {
            step = 200;
        }

        if (diff < 0) {
            step = -step;
        }

        // never step past the target
        int change = FixedMath.mul(step, dt << 16);
        if (step > 0 && change > diff || step < 0 && change < diff) {
            change = diff;
        }

        this.smoothedSteerYaw += change;
        // The car's own heading offset from collisions or spins adds to the smoothed yaw.
        int total = this.smoothedSteerYaw + player.getEffectiveHeading();
        this.carHeading = FixedMath.wrapAngle(this.trackHeading + total);

        // Once the race outcome is set, the steering frame stops changing.
        if (this.endReason == 0) {
            this.steerFrame = this.steerFrameFor(
                    FixedMath.wrapAngle(this.trackHeading - this.carHeading));
        }
    }

    public final void clearCopAlert() {
        this.copAlerted = false;
    }

    // Spawns a car of the given kind from the pool; null if no slot is free or the traffic cap is reached.
    private Car spawnCar(int kind, int model, int position, int lateral) {
        Car result = null;

        // scan for an inactive slot
        int freeIndex = -1;
        for (int i = 0; i < this.carPool.length; i++) {
            if (!this.carPool[i].isAlive()) {
                freeIndex = i;
                break;
            }
        }

        // cap on moving traffic (kinds 6 and 7)
        if (Car.isMovingTrafficKind(kind) && this.trafficCount >= this.maxTraffic) {
            return null;
        }

        // if a slot is free and the car accepts this kind, configure it
        if (freeIndex != -1 && this.carPool[freeIndex].initKind(kind)) {
            result = this.carPool[freeIndex];
            if (model != -1) {
                result.setModel(model);
            }

            // The player gets its upgraded gear data, other flag-1 cars their model's gear tables;
            // road objects get none.
            if (result.isPlayerCar()) {
                result.setGearCount(this.owner.getPlayerGearCount());
                result.setGearAccelerations(this.owner.getPlayerGearAccelerations());
                result.setDownshiftSpeeds(this.owner.getPlayerGearDownshiftSpeeds());
                result.setGearLimits(this.owner.getPlayerGearTopSpeeds());
            } else if (result.hasFlag(1)) {
                int racerModel = result.getModel();
                result.setGearCount(this.owner.getModelGearCount(racerModel));
                result.setGearAccelerations(this.owner.getModelGearAccelerations(racerModel));
                result.setDownshiftSpeeds(this.owner.getModelGearDownshiftSpeeds(racerModel));
                result.setGearLimits(this.owner.getModelGearTopSpeeds(racerModel));
            }

            result.placeOnTrack(position, lateral);
            // Kinds 4 and 5 (cop markers) switch traffic off in mode 3, and kind 5 also starts in
            // mode 1; every other kind returns at once.
            switch (kind) {
                case 4:
                    break;
                case 5:
                    result.setMode((short) 1);
                    break;
                default:
                    return result;
            }
            if (this.gameMode == 3) {
                this.trafficOffFlags |= 3;
            }
        }
        return result;
    }

    /**
     * Spawn delay of 1500 to 10000 ms scaled by trafficSpacing. Example: density 2.0 gives spacing
     * 0.5, so 750 to 5000 ms.
     */
    private final int randomSpawnDelay() {
        return FixedMath.mul(this.owner.randomInt(1500, 10000), this.trafficSpacing);
    }

    private final int randomSpawnDistance(int min, int max) {
        return FixedMath.mul(this.owner.randomInt(min, max), this.trafficSpacing);
    }

    /**
     * Advances every live car, handles start-line crossings, laps, eliminations and the player's
     * finish, and records the nearest cop and rival ahead and behind plus whether the traffic
     * spawn point is occupied.
     */
    private final void updateCars(int delta) {
        Car firstCopAhead = null;
        Car firstCopBehind = null;
        Car firstRivalAhead = null;
        Car firstRivalBehind = null;
        int copAheadDistance = Integer.MAX_VALUE;
        int copBehindDistance = Integer.MIN_VALUE;
        int rivalAheadDist = Integer.MAX_VALUE;
        int rivalBehindDist = Integer.MIN_VALUE;
        this.spawnPointBlocked = false;

        for (int i = 0; i < this.carPool.length; i++) {
            Car car;
            if (!(car = this.carPool[i]).isAlive()) {
                continue;
            }
            int before = car.getTrackPosition();

            // After the player finishes, only the player and cars less than 0.8 behind it keep
            // moving.
            if (!this.player.isFinished() || car == this.player || car.getRelativePosition() >= -52428) {
                car.advance(delta);
                if (car.isAlive()) {
                    int after = car.getTrackPosition();

                    if (this.totalLaps > 0 && car.isRacer() && !car.isFinished()) {
                        // A crossing is a position wrap on looped tracks (bit 1) or reaching
                        // finishPosition on point-to-point tracks (bit 2).
                        if ((this.trackFlags & 1) != 0 && before > after
                                || (this.trackFlags & 2) != 0 && after >= this.finishPosition) {

                            car.countLineCrossing();
                            int mode = this.gameMode;
                            int lapsCompleted = car.getLapsCompleted();
                            int isPlayer = car == this.player ? 1 : 0;
                            // Elimination: when the car crossing holds rank standings.length -
                            // laps - 1, the racer at standings[laps - 1] counted from last place
                            // is out. Example: 4 racers after lap 1 eliminate standings[0], the
                            // last place.
                            if (mode == 2 && lapsCompleted > 0) {
                                Car[] standings;
                                int orderIndex = lapsCompleted;
                                int index = (standings = this.racersByRank).length - orderIndex;
                                if (car.getRank() == index - 1 && index < standings.length) {
                                    Car eliminated;
                                    // The player being eliminated loses at once; anyone else
                                    // despawns and a caption shows how many racers are left.
                                    if ((eliminated = standings[--orderIndex]).isPlayerCar()) {
                                        this.endReason = 2;
                                        this.advanceState();
                                    } else {
                                        eliminated.despawn();
                                        if (this.racersLeft > 1) {
                                            TextBuffer text = GameCanvas.acquireText();
                                            this.owner.formatIntInto(text, this.racersLeft);
                                            GameCanvas.appendString(text, " ");
                                            GameCanvas.appendIntText(text, 238);
                                            this.showCaption(text);
                                            GameCanvas.releaseText(text);
                                        }
                                    }
                                }
                            }
                            int currentLap;
                            // The lap number is clamped to 1..totalLaps.
                            if ((currentLap = 1 + lapsCompleted) == 0) {
                                currentLap = 1;
                            } else if (currentLap > this.totalLaps) {
                                currentLap = this.totalLaps;
                            }

                            if (lapsCompleted == 0) {
                                // The first crossing is the start, not a lap.
                            } else {
                                // Every completed lap's time is added to the race time.
                                if (mode == 0 || mode == 2) {
                                    if (lapsCompleted > 0) {
                                        car.setRaceTime(car.getRaceTime() + car.getLapTime());
                                    }
                                } else {
                                    car.setRaceTime(car.getRaceTime() + car.getLapTime());
                                }

                                if (lapsCompleted >= this.totalLaps) {
                                    car.finish();
                                }

                                if (isPlayer != 0 && lapsCompleted != 0) {
                                    if (this.bestLapTime == -1 || car.getLapTime() < this.bestLapTime) {
                                        this.bestLapTime = car.getLapTime();
                                    }

                                    if (mode == 0 || mode == 2) {
                                        // The lap popup shows for 1500 ms, or 1000 ms on the final
                                        // lap.
                                        this.lapPopupTimer = currentLap == this.totalLaps ? 1000 : 1500;
                                        this.lastLapTime = car.getLapTime();
                                    }

                                    // When the player finishes, the outcome is set by mode: mode
                                    // 0, 1 and 6 win only in first place, mode 2 always wins, mode
                                    // 4 compares the damage score with the target.
                                    if (car.isFinished()) {
                                        this.popupState = 0;
                                        this.resetDrivingState();
                                        switch (mode) {
                                            case 0:
                                            case 1:
                                                if (this.player.getRank() == 0) {
                                                    this.endReason = 1;
                                                } else {
                                                    this.endReason = 2;
                                                }

                                                break;
                                            case 2:
                                                this.endReason = 1;
                                                break;
                                            case 4:
                                                if (this.damageScore < this.owner.getTargetScore()) {

                                                    this.endReason = 2;
                                                    this.advanceState();
                                                } else {

                                                    this.endReason = 1;
                                                    this.advanceState();
                                                }
                                                break;
                                            case 6:
                                                if (this.player.getRank() == 0) {
                                                    this.endReason = 1;
                                                    this.advanceState();
                                                } else {
                                                    this.endReason = 2;
                                                    this.advanceState();
                                                }
                                                break;
                                        }
                                    }
                                }
                                if (lapsCompleted > 0) {
                                    car.resetLapTime();
                                }
                            }
                        }
                    }
                    // On point-to-point tracks the start line is marked as passed on every update.
                    if (before > after || (this.trackFlags & 2) != 0) {
                        car.markStartLinePassed();
                    }
                    if (!car.isPlayerCar()) {
                        int relativeDistance;
                        // Other cars are drawn only within 10.0 of the player in either direction.
                        car.setVisible(Math.abs(relativeDistance = car.getRelativePosition()) < 655360);
                        if (car.hasFlag(4)) {
                            // The nearest cop and nearest racer are tracked separately on each
                            // side of the player.
                            if (relativeDistance >= 0 && (relativeDistance < copAheadDistance || firstCopAhead == null)) {
                                firstCopAhead = car;
                                copAheadDistance = relativeDistance;
                            } else if (relativeDistance < 0 && (relativeDistance > copBehindDistance || firstCopBehind == null)) {
                                firstCopBehind = car;
                                copBehindDistance = relativeDistance;
                            }
                        }
                        if (car.isRacer()) {
                            if (relativeDistance >= 0 && (relativeDistance < rivalAheadDist || firstRivalAhead == null)) {
                                firstRivalAhead = car;
                                rivalAheadDist = relativeDistance;
                            } else if (relativeDistance < 0 && (relativeDistance > rivalBehindDist || firstRivalBehind == null)) {
                                firstRivalBehind = car;
                                rivalBehindDist = relativeDistance;
                            }
                        }
                        if (car.hasFlag(1)) {
                            if (relativeDistance > 0) {
                                // A racer within 2.0 of the spawn point 10.0 ahead blocks traffic
                                // spawns.
                                if (Math.abs(relativeDistance - 655360) < 131072) {
                                    this.spawnPointBlocked = true;
                                }
                            }
                        }
                    }

                    if (car.isPlayerCar()) {
                        this.updatePlayerHeading(delta);
                        if (this.gameMode == 3) {
                            // Mode 3 is won once every cop marker has been taken down and the
                            // takedown caption has expired.
                            if (this.takedowns == this.copMarkerCount && this.captionTimer == 0) {
                                this.endReason = 1;
                            }
                        }
                    }
                    // The colliding flag is cleared after every update and set again by this
                    // frame's collisions in updateRace.
                    car.setColliding(false);
                }
            }
        }
        this.copAhead = firstCopAhead;
        this.copBehind = firstCopBehind;
        this.rivalAhead = firstRivalAhead;
        this.rivalBehind = firstRivalBehind;
    }

    public final void addTrafficCar() {
        this.trafficCount++;
    }

    public final void removeTrafficCar() {
        this.trafficCount--;
    }

    public final void addRacer() {
        this.racersLeft++;
    }

    public final void removeRacer() {
        this.racersLeft--;
    }

    /**
     * Six objects: the two sprites on opposite sides at three positions, swapping sides at the
     * middle one.
     */
    private void addSceneryPairs(int firstSprite, int secondSprite, int firstPosition, int secondPosition, int thirdPosition, int leftOffset, int rightOffset, int segment) {
        this.addSceneryObject(firstSprite, true, firstPosition, leftOffset, segment);
        this.addSceneryObject(secondSprite, true, firstPosition, rightOffset, segment);
        this.addSceneryObject(secondSprite, true, secondPosition, leftOffset, segment);
        this.addSceneryObject(firstSprite, true, secondPosition, rightOffset, segment);
        this.addSceneryObject(firstSprite, true, thirdPosition, leftOffset, segment);
        this.addSceneryObject(secondSprite, true, thirdPosition, rightOffset, segment);
    }

    private void addSceneryObject(int sprite, boolean scaled, int position, int lateral, int segment) {
        // Past 100 objects, new ones are dropped.
        if (this.sceneObjectCount >= 100) {
            return;
        }

        // rows are filled from the end of the matrix backwards
        int index = 99 - this.sceneObjectCount;
        int[] sample;
        (sample = this.collisionMatrix[index])[0] = sprite;
        sample[1] = scaled ? 1 : 0;
        sample[2] = position;
        sample[3] = lateral;
        sample[4] = 0;
        sample[5] = 0;
        sample[6] = 0;
        sample[7] = 0;
        sample[8] = 0;
        sample[9] = segment;

        this.sceneObjectCount++;
    }

    /**
     * Walks objects backward from the cursor, farthest first, while their depth lies in (minDepth,
     * maxDepth] for this row, writing row, screen position, depth and clip inset. The cursor ends
     * at the first object not placed, ready for the next row.
     */
    private void placeSceneryObjects(int row, int screenY, int baseX, int minDepth, int maxDepth, int clipInset, int origin, int[] rowShifts) {
        int startIndex;
        int index = startIndex = this.objectCursor;
        int[][] objects;
        int[] object = (objects = this.collisionMatrix)[startIndex];
        int rowScale = roadRowWidths[row] << 15;
        int shift = rowShifts[row];
        int depth;
        // Objects beyond the view depth are not placed.
        if ((depth = distanceAhead(origin, object[2])) < this.rowDepths[0]) {

            while (depth > minDepth && depth <= maxDepth) {
                int lateral = object[3];
                // Screen x = base + lateral × half row width × 0.8 + the row's curve shift.
                object[7] = baseX + (FixedMath.mul(FixedMath.mul(lateral, rowScale), 52428) >> 16) + shift;
                object[8] = screenY;
                object[6] = depth;
                object[5] = clipInset;
                object[4] = row;
                if (--index < 0) {
                    index += 100;
                }

                // Stops after one full lap of the ring so every slot is visited at most once.
                if (startIndex == index) {
                    break;
                }

                depth = distanceAhead(origin, (object = objects[index])[2]);
            }
        }

        this.objectCursor = index;
    }

    // Bubble sort of the cars by track position.
    private void sortCarsByPosition() {
        Car[] list = this.carsByTrackPosition;
        int length = list.length;

        int sorted = 0;
        Car tmp;

        // Each pass shrinks the range by one and the loop ends after a pass with no swaps; since
        // the order changes little between frames, one or two passes usually suffice.
        for (length--; sorted == 0; length--) {
            sorted = 1;
            for (int i = 0; i < length; i++) {
                int position = list[i].getTrackPosition();
                if (list[i + 1].getTrackPosition() < position) {
                    tmp = list[i];
                    list[i] = list[i + 1];
                    list[i + 1] = tmp;
                    sorted = 0;
                }
            }
        }
    }

    /**
     * Sorts racers ascending so last place is at index 0; looped tracks compare completed laps
     * first, then position.
     */
    private void rankRacers() {
        Car[] list = this.racersByRank;
        int length = list.length;
        int sorted = 0;

        Car tmp;
        for (int limit = length - 1; sorted == 0; limit--) {
            sorted = 1;
            for (int i = 0; i < limit; i++) {
                int position = list[i].getTrackPosition();
                int nextPosition = list[i + 1].getTrackPosition();
                int lapsCompleted = list[i].getLapsCompleted();
                int nextLapsCompleted = list[i + 1].getLapsCompleted();
                int swap;
                if ((this.trackFlags & 1) != 0) {
                    if (nextLapsCompleted < lapsCompleted) {
                        swap = 1;
                    } else if (lapsCompleted == nextLapsCompleted && nextPosition < position) {
                        swap = 1;
                    } else {
                        swap = 0;
                    }
                } else if (nextPosition < position) {
                    swap = 1;
                } else {
                    swap = 0;
                }

                if (swap != 0) {
                    tmp = list[i];
                    list[i] = list[i + 1];
                    list[i + 1] = tmp;
                    sorted = 0;
                }
            }
        }

        int playerRankBefore = this.player.getRank();
        for (int i = 0; i < length; i++) {
            // Rank is reversed from the index, so the leader gets rank 0.
            list[i].setRank(length - i - 1);
        }
        // A change in the player's rank makes the position or lap label show this frame.
        if (playerRankBefore != this.player.getRank()) {
            this.setHudFlags(this.lapOrPositionFlag);
        }
    }
   // Clears what belongs to the segment left behind; for the segment ahead, spawns its marker cars and places its scenery.
   private void updateSegmentObjects() {
      TrackSpline track = this.trackSpline;
      int laneCenter = player.getTrackPosition();
      // The window runs from 0.8 behind the player to 10.0 ahead, matching the camera and the view
      // range.
      int rearPosition = track.wrapPosition(laneCenter - 52428);
      int frontPosition = track.wrapPosition(laneCenter - 52428 + 655360);
      int rearIndex = track.findSegment(rearPosition);
      int frontIndex = track.findSegment(frontPosition);
      int rearTag = track.getPieceIndex(rearIndex);
      int frontTag = track.getPieceIndex(frontIndex);
      boolean changed = false;
      // Entering a new rear piece despawns obstacle cars created from the piece left behind and
      // frees its scenery slots.
      if (rearTag != rearPiece) {
         int passedSegment = rearPiece;
         Car[] cars = this.carPool;
         for (int index = 0; index < cars.length; index++) {
            Car car = cars[index];
            short marker = car.getMarkerIndex();
            if (car.isAlive() && car.hasFlag(16) && marker >= 0 && markerPieces[marker] == passedSegment) {
               car.despawn();
            }
         }
         if (passedSegment >= 0) {
            int[][] objects = this.collisionMatrix;
            int count = this.sceneObjectCount;
            for (int index = 0; index < 100; index++) {
               int[] object = objects[index];
               if (object[9] == passedSegment) {
                  object[0] = -1;
                  object[2] = 0;
                  object[9] = -1;
                  count--;
               }
            }
            this.sceneObjectCount = count;
         }
         changed = true;
      }
      rearPiece = rearTag;
      // A new front piece spawns its marker cars, skipping objects with flag bit 0x10 and cop
      // markers already used.
      if (frontTag != frontPiece) {
         int segment = frontTag;
         GameCanvas canvas = this.owner;
         int markerCount = markerOffsets.length;
         for (int index = 0; index < markerCount; index++) {
            Car car;
            if (markerPieces[index] == segment && (canvas.getRoadObjectFlags(markerKinds[index]) & 0x10) == 0
                    && (markerKinds[index] != 4 && markerKinds[index] != 5 || !markerUsed[index])
                    && (car = spawnCar(markerKinds[index], -1, markerPositions[index], markerOffsets[index])) != null) {
               car.setMarkerIndex((short) index);
               markerUsed[index] = true;
            }
         }
         byte segmentCount = this.pieceCount;
         short[] segmentFlags = this.pieceSceneryFlags;
         // Lateral offsets in 16.16 fixed point
         int innerRight = FixedMath.mul(91749, 68812);
         int innerLeft = -innerRight;
         // Lateral positions: inner ±1.47 (1.4 × 1.05) and outer ±2.1 (1.4 × 1.5), both beyond the
         // road edge at ±1.1.
         int outerRight = FixedMath.mul(91749, 98304);
         int outerLeft = -outerRight;
         int segmentStart = track.findPieceStart(segment);
         int segmentLength;
         // The last piece wraps, so its length runs to the end of the loop.
         if ((segmentLength = track.findPieceStart((segment + 1) % segmentCount) - segmentStart) < 0) {
            segmentLength = track.getTotalLength() - segmentStart;
         }
         int segmentMiddle = segmentStart + (segmentLength >> 1);
         int firstQuarter = segmentStart + (segmentLength >> 2);
         int thirdQuarter = segmentMiddle + (segmentLength >> 2);
         short scenery = segmentFlags[segment];
         // Each scenery bit adds a fixed pattern at the piece start, quarters or middle; piece
         // parity swaps sides so neighbouring pieces alternate.
         if ((scenery & 1) != 0) {
            if ((segment & 1) == 0) {
               addSceneryObject(231, true, firstQuarter, innerLeft, segment);
               addSceneryObject(231, true, thirdQuarter, innerRight, segment);
            } else {
               addSceneryObject(231, true, firstQuarter, innerRight, segment);
               addSceneryObject(231, true, thirdQuarter, innerLeft, segment);
            }
         }
         if ((scenery & 0x1000) != 0) {
            addSceneryObject(236, true, segmentStart, outerRight, segment);
            addSceneryObject(236, true, segmentStart, outerLeft, segment);
            addSceneryObject(236, true, segmentMiddle, outerRight, segment);
            addSceneryObject(236, true, segmentMiddle, outerLeft, segment);
         }
         if ((scenery & 2) != 0) {
            switch (owner.getCurrentDistrict()) {
               case 0:
               case 1: {
                  int firstSprite = 216;
                  int secondSprite = 217;
                  addSceneryObject(216, true, segmentStart, outerRight, segment);
                  addSceneryObject(217, true, firstQuarter, outerLeft, segment);
                  if ((segment & 1) != 0) {
                     firstSprite = 217;
                     secondSprite = 216;
                  }
                  addSceneryObject(firstSprite, true, segmentMiddle, outerRight, segment);
                  addSceneryObject(secondSprite, true, thirdQuarter, outerLeft, segment);
                  break;
               }
               case 2:
                  addSceneryObject(223, true, segmentStart, outerRight, segment);
                  addSceneryObject(224, true, firstQuarter, outerLeft, segment);
                  addSceneryObject(224, true, segmentMiddle, outerRight, segment);
                  addSceneryObject(223, true, thirdQuarter, outerLeft, segment);
                  break;
               default:
                  break;
            }
         }
         if ((scenery & 4) != 0) {
            addSceneryObject(222, true, firstQuarter, innerLeft, segment);
            addSceneryObject(222, true, thirdQuarter, innerRight, segment);
         }
         if ((scenery & 0x10) != 0) {
            if ((segment & 1) != 0) {
               addSceneryObject(222, true, firstQuarter, innerLeft, segment);
               addSceneryObject(222, true, thirdQuarter, innerRight, segment);
            } else {
               addSceneryObject(222, true, firstQuarter, innerRight, segment);
               addSceneryObject(222, true, thirdQuarter, innerLeft, segment);
            }
         }
         if ((scenery & 0x20) != 0) {
            if ((segment & 1) == 0) {
               addSceneryObject(233, true, firstQuarter, outerLeft, segment);
               addSceneryObject(234, true, thirdQuarter, outerRight, segment);
            } else {
               addSceneryObject(233, true, firstQuarter, outerRight, segment);
               addSceneryObject(234, true, thirdQuarter, outerLeft, segment);
            }
         }
         if ((scenery & 0x40) != 0) {
            addSceneryObject(238, true, segmentMiddle, innerLeft, segment);
            addSceneryObject(238, true, segmentMiddle, innerRight, segment);
         }
         if ((scenery & 0x80) != 0) {
            switch (owner.getCurrentDistrict()) {
               case 0:
               case 2:
                  addSceneryPairs(230, 230, firstQuarter - 78643, segmentMiddle - 78643, thirdQuarter - 78643, innerLeft, innerRight, segment);
                  break;
               case 1:
                  addSceneryPairs(237, 237, firstQuarter - 78643, segmentMiddle - 78643, thirdQuarter - 78643, innerLeft, innerRight, segment);
                  break;
               case 3: {
                  int side = innerLeft;
                  if ((segment & 1) == 0) {
                     side = innerRight;
                  }
                  addSceneryObject(232, true, segmentStart, side, segment);
                  addSceneryObject(232, true, segmentMiddle, side, segment);
                  addSceneryObject(232, true, firstQuarter, side, segment);
                  addSceneryObject(232, true, thirdQuarter, side, segment);
                  break;
               }
               default:
                  break;
            }
         }
         if ((scenery & 0x100) != 0) {
            if (owner.getCurrentDistrict() == 3) {
               addSceneryObject(235, true, segmentStart, innerLeft, segment);
               addSceneryObject(235, true, segmentStart, innerRight, segment);
               addSceneryObject(235, true, segmentStart + 65536, innerLeft, segment);
               addSceneryObject(235, true, segmentStart + 65536, innerRight, segment);
            } else {
               int position = segmentStart;
               int evenSprite = 220;
               int oddSprite = 221;
               if (owner.getCurrentDistrict() == 2) {
                  evenSprite = 227;
                  oddSprite = 228;
               }
               for (int step = 0; step < 8; step++) {
                  position += 65536;
                  if ((step & 1) == 0) {
                     addSceneryObject(evenSprite, true, position, innerLeft, segment);
                     addSceneryObject(evenSprite, true, position, innerRight, segment);
                  } else {
                     addSceneryObject(oddSprite, true, position, innerLeft, segment);
                     addSceneryObject(oddSprite, true, position, innerRight, segment);
                  }
               }
            }
         }
         if ((scenery & 0x2000) != 0) {
            if ((segment & 1) == 0) {
               addSceneryObject(225, true, firstQuarter, outerLeft, segment);
            } else {
               addSceneryObject(225, true, firstQuarter, outerRight, segment);
            }
         }
         if ((scenery & 0x4000) != 0) {
            if ((segment & 1) == 0) {
               addSceneryObject(223, true, firstQuarter, outerLeft, segment);
               addSceneryObject(229, true, firstQuarter, outerRight, segment);
               addSceneryObject(229, true, thirdQuarter, outerLeft, segment);
               addSceneryObject(224, true, thirdQuarter, outerRight, segment);
            } else {
               addSceneryObject(224, true, firstQuarter, outerRight, segment);
               addSceneryObject(229, true, firstQuarter, outerLeft, segment);
               addSceneryObject(229, true, thirdQuarter, outerRight, segment);
               addSceneryObject(223, true, thirdQuarter, outerLeft, segment);
            }
         }
         if ((scenery & 0x200) != 0) {
            if ((segment & 1) == 0) {
               addSceneryObject(226, true, firstQuarter, outerLeft, segment);
               addSceneryObject(226, true, thirdQuarter, outerRight, segment);
            } else {
               addSceneryObject(226, true, firstQuarter, outerRight, segment);
               addSceneryObject(226, true, thirdQuarter, outerLeft, segment);
            }
         }
         if ((scenery & 0x400) != 0) {
            int leftSprite = 210;
            int rightSprite = 210;
            switch (owner.getCurrentDistrict()) {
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
            addSceneryObject(leftSprite, false, segmentStart, outerLeft, segment);
            addSceneryObject(rightSprite, false, segmentStart, outerRight, segment);
            addSceneryObject(leftSprite, false, segmentMiddle, outerLeft, segment);
            addSceneryObject(rightSprite, false, segmentMiddle, outerRight, segment);
         }
         if ((scenery & 0x800) != 0) {
            if ((segment & 1) == 0) {
               addSceneryObject(259, true, firstQuarter, innerLeft, segment);
               addSceneryObject(259, true, thirdQuarter, innerRight, segment);
            } else {
               addSceneryObject(259, true, firstQuarter, innerRight, segment);
               addSceneryObject(259, true, thirdQuarter, innerLeft, segment);
            }
         }
         // The start gate appears on the start piece in modes 0 and 2 after the player is on the
         // grid; otherwise a finish gate is placed if the finish is not the end of the loop.
         int markerPosition = -1;
         if (startPiece == segment && (gameMode == 0 || gameMode == 2) && player.getLapsCompleted() >= 0) {
            markerPosition = startPosition;
         } else if (finishPiece == segment && finishPosition != this.trackSpline.getTotalLength()) {
            markerPosition = finishPosition;
         }
         if (markerPosition != -1) {
            addSceneryObject(215, true, markerPosition, 0, segment);
         }
         changed = true;
      }
      frontPiece = frontTag;
      if (changed) {
         // Keep scene objects ordered by track position
         int[][] objects = this.collisionMatrix;
         boolean sorted = false;
         // Bubble sort of all 100 slots by track position, so freed slots (position 0) move to the
         // low indices and the draw walk stays in depth order.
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

   public final void paint(Graphics graphics) {
      // Each state draws its scene and panels; the HUD and any overlay are drawn afterward.
      switch (state) {
         case 0:
            this.owner.drawPercentBar(graphics, super.loadingPercent, loadingBarOffsetY);
            drawLoadingPanel(graphics);
            break;
         case 2:
            drawLoadingPanel(graphics);
            break;
         case 3:
            drawScene(graphics);
            setHudFlags(2097152);
            break;
         case 4:
         case 7:
         case 11:
            drawScene(graphics);
            if (overlayPage == 0) {
               // The tutorial slides the panel vertically; other modes slide the portrait and the
               // panel horizontally.
               int portraitX = gameMode == 7 ? 0 : portraitSlide >> 16;
               int portraitY = gameMode == 7 ? panelSlide >> 16 : 0;
               int portraitWidthPixels = portraitWidth >> 16;
               int panelLeft = gameMode == 7 ? 0 : panelSlide >> 16;
               int panelTop = gameMode == 7 ? panelSlide >> 16 : 0;
               int height = panelHeight;
               AnimationManager.setColorIndex(graphics, 0);
               graphics.fillRect(panelLeft, panelTop, screenWidth, height);
               portraitAnim.draw(graphics, portraitX, portraitY);
               if (panelPhase == 2) {
                  // Text appears only once the panel has stopped. Portrait 210 means no portrait,
                  // so text is centred; otherwise it starts past the portrait. The page shows
                  // linesPerPage lines starting at eventPage × linesPerPage.
                  GameCanvas.drawWrappedLines(1, portraitFrameId == 210 ? panelLeft + (screenWidth >> 1) : panelLeft + portraitWidthPixels + 3, panelTop + (height >> 1), portraitFrameId == 210 ? 3 : 6,
                          linesPerPage * eventPage, linesPerPage);
               }
            }
            setHudFlags(2097152);
            break;
         case 5:
            drawScene(graphics);
            drawStartLights(graphics);
            break;
         case 6:
            drawScene(graphics);
            if (startLightsPhase != -1) {
               drawStartLights(graphics);
            }
            if (gameMode == 7 && tutorialTextId != -1 && overlayPage == 0) {
               GameCanvas canvas = this.owner;
               // The tutorial box is as tall as its wrapped text plus 8 pixels, at least 35.
               int textHeight = GameCanvas.getTextSlotLineCount(0) * GameCanvas.getFontLineHeight(1) + 8;
               int boxHeight = textHeight > 35 ? textHeight : 35;
               AnimationManager.setColorIndex(graphics, 0);
               graphics.fillRect(0, tutorialBoxY >> 16, canvas.getWidth(), boxHeight);
               GameCanvas.drawTextSlot(0, 1, canvas.getHalfWidth(), (tutorialBoxY >> 16) + (boxHeight >> 1), 3);
            }
            break;
         case 8:
         case 9:
         case 10:
         case 12:
            drawScene(graphics);
            break;
         case 13: {
            GameCanvas canvas = this.owner;
            int[][] rows = this.resultRows;
            int font = canvas.getWindowFont();
            int lineHeight = GameCanvas.getFontLineHeight(font);
            int iconX = canvas.getHalfWidth() - 72;
            int iconY = canvas.getHalfHeight() - (canvas.getWindowHeight() >> 1);
            drawScene(graphics);
            drawHud(graphics);
            canvas.drawScanlines(graphics, true);
            canvas.drawSoftKeyBar(graphics);
            canvas.drawWindowAt(graphics, 129, iconX, iconY);
            int valueX = canvas.getWindowLeft() + canvas.getWindowWidth() - 5;
            int labelX = canvas.getWindowLeft() + 5;
            int top = canvas.getWindowTextTop();
            int centerX = canvas.getHalfWidth();
            canvas.drawString(resultTitleId, 2, centerX, top - 2, 17);
            int y = top + (lineHeight << 1);
            int rowCount = rows.length;
            TextBuffer buffer = GameCanvas.acquireText();
            for (int row = 0; row < rowCount; row++) {
               canvas.drawString(rows[row][0], font, labelX, y, 20);
               // Values are formatted by label id: times with -1 shown as a fixed text, signed
               // values, or counts with a suffix text.
               switch (rows[row][0]) {
                  case 72:
                  case 154:
                     if (rows[row][1] == -1) {
                        GameCanvas.appendIntText(buffer, 78);
                        break;
                     }
                     canvas.formatTime(rows[row][1], 1, buffer);
                     break;
                  case 152:
                     canvas.formatSigned(rows[row][1], buffer);
                     break;
                  case 157:
                     canvas.formatSigned(rows[row][1], buffer);
                     break;
                  case 159:
                  case 160:
                  case 161:
                  case 162:
                  case 163:
                  case 164:
                  case 165:
                  case 250:
                     canvas.formatInt(rows[row][1], false, buffer);
                     GameCanvas.appendString(buffer, " ");
                     GameCanvas.appendIntText(buffer, 91);
                     break;
                  default:
                     canvas.formatInt(rows[row][1], false, buffer);
                     break;
               }
               GameCanvas.drawTextBuffer(buffer, font, valueX, y, 24);
               y += lineHeight;
            }
            GameCanvas.releaseText(buffer);
            break;
         }
         case 14: {
            GameCanvas canvas = this.owner;
            drawScene(graphics);
            drawHud(graphics);
            canvas.drawScanlines(graphics, true);
            canvas.drawSoftKeyBar(graphics);
            drawMessageBox(graphics, 7);
            break;
         }
         default:
            break;
      }
      // Loading and the two results windows draw the HUD themselves or not at all.
      if (state != 0 && state != 13 && state != 14) {
         drawHud(graphics);
      }
      if (overlayPage != 0) {
         this.owner.drawScanlines(graphics, true);
         this.owner.drawSoftKeyBar(graphics);
         switch (overlayPage) {
            case 1: {
               GameCanvas canvas = this.owner;
               short[] items = this.pauseItems;
               canvas.drawWindow(graphics, 23, canvas.getHalfWidth(), canvas.getHalfHeight(), 3);
               int font = canvas.getWindowFont();
               int textX = canvas.getWindowLeft() + 4;
               int y = canvas.getWindowTextTop();
               int selectorX = canvas.getWindowLeft();
               int selectorY = y - 2;
               int selectorWidth = canvas.getWindowWidth() - 2;
               // The selection bar sits behind the selected row, one text line per item.
               canvas.drawBar(graphics, selectorX, selectorY + selectedIndex * GameCanvas.getFontLineHeight(font), selectorWidth);
               for (int index = 0; index < items.length; index++) {
                  short item = items[index];
                  int itemFont = font;
                  int shift = 0;
                  if (index == selectedIndex) {
                     itemFont = 0;
                     shift = -1;
                  }
                  this.owner.drawString(item, itemFont, textX, y + shift, 20);
                  y += GameCanvas.getFontLineHeight(font);
               }
               break;
            }
            case 2:
               this.owner.drawTextPage(graphics);
               break;
            case 3:
               this.owner.drawTextPage(graphics);
               break;
            case 4: {
               GameCanvas canvas = this.owner;
               short[] items = this.optionItems;
               canvas.drawWindowAt(graphics, 22, canvas.getHalfWidth() - (canvas.getWindowWidth() >> 1), canvas.getHalfHeight() - (canvas.getWindowHeight() >> 1));
               int font = canvas.getWindowFont();
               int textX = canvas.getWindowLeft() + 4;
               int valueX = textX + canvas.getWindowShownWidth() - 8;
               int y = canvas.getWindowTextTop();
               canvas.drawBar(graphics, canvas.getWindowLeft(), y - 2 + selectedIndex * GameCanvas.getFontLineHeight(font), canvas.getWindowWidth() - 2);
               for (int index = 0; index < items.length; index++) {
                  short item = items[index];
                  int itemFont = font;
                  if (index == selectedIndex) {
                     itemFont = 0;
                  }
                  canvas.drawString(item, itemFont, textX, y, 20);
                  // Toggle state label shown right-aligned next to the option
                  int valueText = -1;
                  if (items[index] == 60) {
                     valueText = canvas.getSoundManager().isEnabled() ? 65 : 66;
                  } else if (items[index] == 61) {
                     valueText = GameCanvas.isVibrationEnabled() ? 65 : 66;
                  } else if (items[index] == 62) {
                     valueText = GameCanvas.isSfxOn() ? 65 : 66;
                  }
                  if (valueText != -1) {
                     canvas.drawString(valueText, 1, valueX, y, 24);
                  }
                  y += GameCanvas.getFontLineHeight(font);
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
      // All HUD flags are cleared after the frame.
      clearHudFlags(-1);
   }

    /**
     * Draws the skyline, splits the 10.0 units ahead into view segments by spline point, projects
     * each to rows and pixel heights, draws road rows farthest first while placing cars and
     * scenery on their rows, then draws those back to front.
     */
    private void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, viewHeight);
        this.readPlayerPosition();

        Image image = this.skylineImage;
        int bgWidth = image.getWidth();
        int bgHeight = image.getHeight();

        int horizonBase = 0 + viewHeight - 64;
        // The skyline sits 64 pixels above the view bottom and moves 32 pixels per unit of
        // elevation above 1.0, rounded.
        int bgTop = horizonBase + (FixedMath.mul(this.cameraElevation - 65536, 2097152) + 32768 >> 16);

        // Keep the background above the highest visible road segment.
        int maxHeight = 0;
        int[] heights = this.viewSegmentHeights;
        for (int segmentIndex = 0; segmentIndex < this.viewSegmentCount; segmentIndex++) {
            if (heights[segmentIndex] > maxHeight) {
                maxHeight = heights[segmentIndex];
            }
        }
        if (bgTop < viewHeight - maxHeight) {
            bgTop = viewHeight - maxHeight;
        }

        int skyBottom;
        // Sky bands start 3 pixels tall just above the skyline image and double going up; the last
        // fill covers the rest with the last colour.
        if ((skyBottom = bgTop - bgHeight) > 0) {
            // Fill the sky above the background with bands that double in height going up.
            byte skyStyle = this.owner.getCurrentDistrict();
            int[] bandColorsArr = skyColors[skyStyle];
            int drawW = screenWidth;
            int length = bandColorsArr.length;
            int bandHeight = 3;
            int bandTop = skyBottom - 3;

            for (int band = 0; band < length; band++) {
                graphics.setColor(bandColorsArr[band] >> 16 & 0xff, bandColorsArr[band] >> 8 & 0xff, bandColorsArr[band] & 0xff);
                graphics.fillRect(0, bandTop, drawW, bandHeight);
                bandHeight <<= 1;
                bandTop -= bandHeight;
            }

            graphics.fillRect(0, bandTop, drawW, bandHeight);
        }

        int bgScroll = (this.bgScrollX >> 16) - this.shakeOffsets[0];
        while (bgScroll < 0) bgScroll += bgWidth;
        while (bgScroll >= bgWidth) bgScroll -= bgWidth;

        // The background is drawn in two pieces so the wrap seam lands at the scroll position.
        graphics.drawRegion(image, bgScroll, 0, bgWidth - bgScroll, bgHeight, 0, 0, bgTop, 36);
        if (bgScroll > 0) {
            graphics.drawRegion(image, 0, 0, bgScroll, bgHeight, 0, bgWidth - bgScroll, bgTop, 36);
        }

        Image midImage = this.skylineForegroundImage;
        int midWidth = midImage.getWidth();
        int midHeight = midImage.getHeight();
        int midScroll = (this.midScrollX >> 16) - this.shakeOffsets[0];
        while (midScroll < 0) midScroll += midWidth;
        while (midScroll >= midWidth) midScroll -= midWidth;

        int x = 0;
        // The foreground layer repeats until it covers the screen width.
        do {
            graphics.drawRegion(midImage, midScroll, 0, midWidth - midScroll, midHeight, 0, x, bgTop, 36);
            x += midWidth - midScroll;
            midScroll = 0;
        } while (x < screenWidth);

        // Split the visible stretch of road into segments and project them to the screen.
        if (this.introElapsed < this.introDuration) {
            // During the intro a single 64-row segment is used, raised by introRise.
            this.viewSegmentRows[0] = 64;
            this.viewSegmentHeights[0] = 12 + (this.introRise + 32768 >> 16);
            this.viewSegmentCount = 1;
        } else {
            TrackSpline roadPath = this.trackSpline;
            int totalLength = roadPath.getTotalLength();
            int pointCount = roadPath.getPointCount();
            int startOffset = this.cameraTrackPosition;
            int seg = roadPath.findSegment(this.player.getTrackPosition());
            int remaining = 655360;
            int slope = 65536;
            int heightBase = this.cameraElevation - 65536;
            int count = 0;
            int intervalEnd;
            int nextSeg;

            // The first interval runs from the camera to the next spline point; whole intervals
            // follow until 10.0 is used up, and the remainder forms the last segment.
            if ((nextSeg = seg + 1) == pointCount) {
                intervalEnd = totalLength - startOffset;
            } else if ((intervalEnd = roadPath.getDistanceAt(nextSeg) - startOffset) < 0) {
                intervalEnd += totalLength;
            }

            int[] segmentLengths = this.viewSegmentLengths;
            int[] segmentSlopes = this.viewSegmentSlopes;
            int[] pointElevations = this.pointElevations;

            while (intervalEnd <= remaining) {
                segmentLengths[count] = intervalEnd;
                segmentSlopes[count] = slope;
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

                // Slope is the next point's elevation minus (camera elevation - 1.0), so on flat
                // ground each row adds one pixel.
                slope = pointElevations[seg] - heightBase;
            }

            segmentLengths[count] = remaining;
            segmentSlopes[count] = slope;
            count++;
            this.viewSegmentCount = count;

            int projectedHeight = 0;
            int segmentCount = this.viewSegmentCount;
            int[] slopes = this.viewSegmentSlopes;
            int[] lengths = this.viewSegmentLengths;
            int[] segmentRowCounts = this.viewSegmentRows;
            int[] segmentHeights = this.viewSegmentHeights;

            for (int k = 0; k < segmentCount; k++) {
                int segmentSlope = slopes[k];
                // Rows per segment = length × 6.4, rounded; heights accumulate rows × slope.
                // Example: flat ground over 10.0 units gives 64 rows and 64 pixels.
                int segmentRowsFixed = FixedMath.mul(lengths[k], rowsPerDistance);
                segmentRowCounts[k] = segmentRowsFixed + 32768 >> 16;
                projectedHeight += FixedMath.mul(segmentRowsFixed, segmentSlope);
                segmentHeights[k] = projectedHeight + 32768 >> 16;
            }
        }

        // Farthest car still within the view distance.
        int carSearchOrigin = this.cameraTrackPosition;
        Car[] orderedCars = this.carsByTrackPosition;
        int bestCarDistance = -1;
        int bestCarIndex = -1;
        int carViewDepth = this.rowDepths[0];

        // On equal distance the later index wins, so the cursor starts at the farthest car in sort
        // order.
        for (int carIndex = 0; carIndex < 20; carIndex++) {
            int carDistance;
            if ((carDistance = this.distanceAhead(carSearchOrigin, orderedCars[carIndex].getTrackPosition())) <= carViewDepth
                    && carDistance >= bestCarDistance) {
                bestCarDistance = carDistance;
                bestCarIndex = carIndex;
            }
        }

        this.farthestCarIndex = bestCarIndex;
        this.carCursor = this.farthestCarIndex;

        // Farthest roadside object still within the view distance.
        int objectSearchOrigin = this.cameraTrackPosition;
        int[][] objectSlots = this.collisionMatrix;
        int bestObjectDistance = -1;
        int bestObjectIndex = -1;
        int objectViewDepth = this.rowDepths[0];

        for (int objectIndex = 0; objectIndex < 100; objectIndex++) {
            int objectDistance;
            if ((objectDistance = this.distanceAhead(objectSearchOrigin, objectSlots[objectIndex][2])) <= objectViewDepth
                    && objectDistance >= bestObjectDistance) {
                bestObjectDistance = objectDistance;
                bestObjectIndex = objectIndex;
            }
        }

        this.farthestObjectIndex = bestObjectIndex;
        this.objectCursor = this.farthestObjectIndex;

        // The road centre moves opposite the player's lateral position, plus the shake offset.
        int lateralOffset = FixedMath.mul(this.player.getLanePosition(), roadRowWidths[32] << 15) + 32768;
        int shift = FixedMath.mul(lateralOffset, 52428) >> 16;
        int centerX = this.shakeOffsets[0] - shift + screenCenterX;

        int segmentFirstRow = 0;
        int roadRow = 0;
        int[] rowDepths = this.rowDepths;
        int[] segmentHeights = this.viewSegmentHeights;
        int[] segmentRowCounts = this.viewSegmentRows;
        int trackLength = this.trackSpline.getTotalLength();
        Image texture = this.roadImage;
        int roadOrigin = this.cameraTrackPosition;
        int stripeOffset = FixedMath.mul(roadOrigin, 78643);
        int[] rowShifts = this.rowShifts;

        // Draw the road segments from the farthest to the nearest, walking the rows of each one.
        for (int i = this.viewSegmentCount - 1; i >= 0; i--) {
            int segmentRows;
            if ((segmentRows = segmentRowCounts[i]) > 0) {
                int rowDepth = rowDepths[roadRow];
                int nextRowDepth = 0;

                if (roadRow < 63) {
                    nextRowDepth = rowDepths[roadRow + 1];
                }

                int farEdgeHeight = segmentHeights[i];
                int crestHeight = 0;

                // crestHeight ends as the nearest nearer segment that rises above this one; it
                // becomes the clip inset hiding objects behind the hill.
                if (i > 0) {
                    for (int nearerSegment = i - 1; nearerSegment >= 0; nearerSegment--) {
                        if (segmentHeights[nearerSegment] > segmentHeights[i]) {
                            crestHeight = segmentHeights[nearerSegment];
                        }
                    }
                }

                roadRow = segmentFirstRow;
                int nearEdgeHeight = 0;

                if (i > 0) {
                    nearEdgeHeight = segmentHeights[i - 1];
                }

                // rowDelta is how many pixel lines the segment covers. A Bresenham-style error
                // steps rows against lines: with more lines than rows each line is drawn and rows
                // advance when the error crosses; with more rows than lines, rows advance each
                // step and lines are drawn when it crosses.
                int rowDelta = farEdgeHeight - nearEdgeHeight;
                int stepError = segmentRows;
                int doubleRowCount = segmentRows << 1;
                int doubleLineDelta = rowDelta << 1;
                int yStart;
                int yEnd = (yStart = 0 + viewHeight - farEdgeHeight) + rowDelta;

                if (rowDelta > 0) {
                    if (segmentRows < rowDelta) {
                        for (; yStart < yEnd; yStart++) {
                            this.drawRoadRow(graphics, texture, roadRow, yStart, nextRowDepth, centerX, trackLength, stripeOffset, rowShifts);

                            if ((stepError += doubleRowCount) >= doubleLineDelta) {
                                if (this.carCursor >= 0) {
                                    this.placeCars(roadRow, yStart, centerX, nextRowDepth, rowDepth, crestHeight, roadOrigin, rowShifts);
                                }

                                if (this.objectCursor >= 0) {
                                    this.placeSceneryObjects(roadRow, yStart, centerX, nextRowDepth, rowDepth, crestHeight, roadOrigin, rowShifts);
                                }

                                stepError -= doubleLineDelta;
                                roadRow++;
                                rowDepth = nextRowDepth;

                                if (roadRow < 63) {
                                    nextRowDepth = rowDepths[roadRow + 1];
                                } else {
                                    nextRowDepth = 0;
                                }
                            }
                        }
                    } else {
                        while (yStart < yEnd) {
                            // The row index is clamped so the road tables are never read past
                            // their end.
                            if (roadRow >= roadRowOffsets.length) {
                                roadRow = roadRowOffsets.length - 1;
                            }

                            if ((stepError += doubleLineDelta) > doubleRowCount) {
                                this.drawRoadRow(graphics, texture, roadRow, yStart, nextRowDepth, centerX, trackLength, stripeOffset, rowShifts);
                                yStart++;
                                stepError -= doubleRowCount;
                            }

                            if (this.carCursor >= 0) {
                                this.placeCars(roadRow, yStart, centerX, nextRowDepth, rowDepth, crestHeight, roadOrigin, rowShifts);
                            }

                            if (this.objectCursor >= 0) {
                                this.placeSceneryObjects(roadRow, yStart, centerX, nextRowDepth, rowDepth, crestHeight, roadOrigin, rowShifts);
                            }

                            roadRow++;
                            rowDepth = nextRowDepth;

                            if (roadRow < 63) {
                                nextRowDepth = rowDepths[roadRow + 1];
                                continue;
                            }

                            nextRowDepth = 0;
                        }
                    }
                } else if (rowDelta < 0) {
                    int lineCount;
                    int doubleLineCount = (lineCount = -rowDelta) << 1;

                    if (segmentRows < lineCount) {
                        for (; yStart > yEnd; yStart--) {
                            if ((stepError += doubleRowCount) >= doubleLineCount) {
                                if (this.carCursor >= 0) {
                                    this.placeCars(roadRow, yStart, centerX, nextRowDepth, rowDepth, crestHeight, roadOrigin, rowShifts);
                                }

                                if (this.objectCursor >= 0) {
                                    this.placeSceneryObjects(roadRow, yStart, centerX, nextRowDepth, rowDepth, crestHeight, roadOrigin, rowShifts);
                                }

                                stepError -= doubleLineCount;
                                roadRow++;
                                rowDepth = nextRowDepth;

                                if (roadRow < 63) {
                                    nextRowDepth = rowDepths[roadRow + 1];
                                } else {
                                    nextRowDepth = 0;
                                }
                            }
                        }
                    } else {
                        while (yStart > yEnd) {
                            if ((stepError += doubleLineCount) > doubleRowCount) {
                                if (this.carCursor >= 0) {
                                    this.placeCars(roadRow, yStart, centerX, nextRowDepth, rowDepth, crestHeight, roadOrigin, rowShifts);
                                }

                                if (this.objectCursor >= 0) {
                                    this.placeSceneryObjects(roadRow, yStart, centerX, nextRowDepth, rowDepth, crestHeight, roadOrigin, rowShifts);
                                }

                                yStart--;
                                stepError -= doubleRowCount;
                            }

                            roadRow++;
                            rowDepth = nextRowDepth;

                            if (roadRow < 63) {
                                nextRowDepth = rowDepths[roadRow + 1];
                                continue;
                            }

                            nextRowDepth = 0;
                        }
                    }
                } else if (rowDelta == 0) {
                    // A segment that adds no height skips its rows at once and places objects on
                    // its last row.
                    int segmentEndRow = roadRow + segmentRows;

                    for (; roadRow < segmentEndRow; roadRow++) {
                        nextRowDepth = 0;

                        if (roadRow < 63) {
                            nextRowDepth = rowDepths[roadRow + 1];
                        }
                    }

                    if (this.carCursor >= 0) {
                        this.placeCars(roadRow, yStart, centerX, nextRowDepth, rowDepth, crestHeight, roadOrigin, rowShifts);
                    }

                    if (this.objectCursor >= 0) {
                        this.placeSceneryObjects(roadRow, yStart, centerX, nextRowDepth, rowDepth, crestHeight, roadOrigin, rowShifts);
                    }
                }

                segmentFirstRow += segmentRows;
            }
        }

        // Draw cars and roadside objects from far to near, interleaved by depth.
        int carsLeft = 0;
        int carIdx = this.farthestCarIndex;
        int objectsLeft = 0;
        int objectIdx = this.farthestObjectIndex;
        int clipInset = 0;
        Car[] allCars = this.carsByTrackPosition;

        graphics.setClip(0, 0, screenWidth, viewHeight);

        // Counts how many cars were placed, going backward from the farthest one and wrapping
        // around the ring.
        if (this.farthestCarIndex >= 0 && (carsLeft = this.farthestCarIndex - this.carCursor) <= 0) {
            carsLeft += allCars.length;
        }

        if (this.farthestObjectIndex >= 0 && (objectsLeft = this.farthestObjectIndex - this.objectCursor) <= 0) {
            objectsLeft += 100;
        }

        while (carsLeft > 0 || objectsLeft > 0) {
            Car car = null;
            int objectRow = -1;
            int drawCar = 1;

            // Farther first: the object is drawn before the car when the car is not farther than
            // it.
            if (carsLeft > 0 && objectsLeft > 0) {
                int objectDepth = this.collisionMatrix[objectIdx][6];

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
                // The clip shrinks from the bottom for items behind a crest, so the hill hides
                // their lower part.
                if (clipInset != car.getClipInset()) {
                    clipInset = car.getClipInset();
                    graphics.setClip(0, 0, screenWidth, viewHeight - clipInset);
                }

                if (drawCar != 0 && car.isAlive() && car.isVisible()) {
                    if (car.getKind() == 0) {
                        int carX = car.getScreenX();
                        int carY = car.getScreenY();

                        // While the player is in a collision action, a spin plays in the direction
                        // of the heading difference, then recovery animation 69 or 70 once the
                        // spin has finished.
                        if (this.player.isInAction()) {
                            int currentAnimation;

                            if ((currentAnimation = this.bodyAnim.animation) != 69 && currentAnimation != 70) {
                                if (currentAnimation != this.spinLeftFrameId && currentAnimation != this.spinRightFrameId) {
                                    int direction = FixedMath.sign(this.trackHeading - this.carHeading);
                                    short spinAnimation;

                                    if (direction < 0) {
                                        spinAnimation = this.spinLeftFrameId;
                                    } else {
                                        spinAnimation = this.spinRightFrameId;
                                    }

                                    this.bodyAnim.play(spinAnimation, true, false);
                                } else if (!this.bodyAnim.playing) {
                                    int recovery;

                                    if (currentAnimation == this.spinLeftFrameId) {
                                        recovery = 69;
                                    } else {
                                        recovery = 70;
                                    }

                                    this.bodyAnim.play(recovery, true, false);
                                }
                            }

                            this.bodyAnim.draw(graphics, carX, carY);
                            continue;
                        }

                        int steerIndex = this.steerFrame;

                        // The player is layered bottom to top: sparks behind (first three frames
                        // only), body, overlay, wheels, nitro glow, slipstream bonus and glow,
                        // flame, squeal, gravel, then sparks in front.
                        if (this.sparksAnim.playing && this.sparksBehindCar && this.sparksAnim.frame < 3) {
                            this.sparksAnim.draw(graphics, this.sparksX, this.sparksY);
                        }

                        this.bodyAnim.play(this.carBodyFrameIds[steerIndex], false, true);
                        this.bodyAnim.draw(graphics, carX, carY);

                        if (steerIndex != 0 && steerIndex != 8) {
                            this.carOverlayAnim.play(this.carOverlayFrameIds[steerIndex], false, true);

                            if (this.player.isVisible()) {
                                this.carOverlayAnim.draw(graphics, carX, carY);
                            }
                        }

                        short keyFrame;

                        if ((keyFrame = wheelFrameIds[steerIndex]) == -1) {
                            this.wheelAnim.playing = false;
                        } else {
                            this.wheelAnim.play(keyFrame, false, true);
                            this.wheelAnim.draw(graphics, carX, carY);
                        }

                        if (this.nitroGlowAnim.playing) {
                            short armFrame;

                            if ((armFrame = glowFrameIds[steerIndex]) == -1) {
                                this.nitroGlowAnim.playing = false;
                            } else {
                                this.nitroGlowAnim.play(armFrame, false, true);
                                this.nitroGlowAnim.draw(graphics, carX, carY);
                            }
                        }

                        if (this.slipstreamBonusAnim.playing) {
                            this.slipstreamBonusAnim.draw(graphics, carX, carY);
                        }

                        if (this.slipstreamGlowAnim.playing) {
                            this.slipstreamGlowAnim.play(glowFrameIds[steerIndex], false, true);
                            this.slipstreamGlowAnim.draw(graphics, carX, carY);
                        }

                        if (this.flameAnim != null && this.flameAnim.playing) {
                            this.flameAnim.play(flameFrameIds[steerIndex], false, true);
                            this.flameAnim.draw(graphics, carX, carY);
                        }

                        short squealAnimation;

                        if (this.squealAnim.playing && (squealAnimation = squealFrameIds[steerIndex]) > -1) {
                            this.squealAnim.play(squealAnimation, false, true);
                            this.squealAnim.draw(graphics, carX, carY);
                        }

                        short gravelAnimation;

                        if (this.gravelAnim.playing && (gravelAnimation = gravelFrameIds[steerIndex]) > -1) {
                            this.gravelAnim.play(gravelAnimation, false, true);
                            this.gravelAnim.draw(graphics, carX, carY);
                        }

                        if (this.sparksAnim.playing && !this.sparksBehindCar || this.sparksAnim.frame >= 3 && this.sparksAnim.playing) {
                            this.sparksAnim.draw(graphics, this.sparksX, this.sparksY);
                        }

                        continue;
                    }

                    GameCanvas canvas = this.owner;

                    // Flag-1 cars pick a sprite size by depth; kinds 7 and 9 show the front view,
                    // others the rear.
                    if (car.hasFlag(1)) {
                        int model = car.getModel();
                        int frame = depthFrame(car.getDepth());
                        short spriteId;

                        if (car.getKind() != 7 && car.getKind() != 9) {
                            spriteId = canvas.getModelRearAnimation(model);
                        } else {
                            spriteId = canvas.getModelFrontAnimation(model);
                        }

                        AnimationManager.drawFrame(graphics, spriteId, frame, car.getScreenX(), car.getScreenY());
                        Animator copLights;

                        if ((copLights = car.getCopLights()) != null) {
                            // Model 8 cars also draw their lights at anchor 0 of the same sprite
                            // frame.
                            if (model == 8) {
                                copLights.play(copLightFrameIds[frame], false, true);
                                AnimationManager.findAnchor(this.drawOffset, spriteId, frame, 0);
                                copLights.draw(graphics, car.getScreenX() + this.drawOffset[0], car.getScreenY() + this.drawOffset[1]);
                            }
                        }

                        continue;
                    }

                    // Road objects switch to an alternate sprite while in action.
                    boolean alternate = car.isInAction();
                    AnimationManager.drawFrame(graphics, GameCanvas.getRoadObjectAnimation(car.getKind(), alternate), depthFrame(car.getDepth()), car.getScreenX(), car.getScreenY());
                }

                continue;
            }

            if (objectRow != -1) {
                int[] row = this.collisionMatrix[objectRow];
                int sprite = row[0];
                int mode = row[1];
                int depth = row[6];
                int objectRoadRow = row[4];
                int rowX = row[7];
                int rowY = row[8];
                int flip = row[3];

                if (sprite >= 0) {
                    if (mode == 1) {
                        // Scaled scenery grows linearly from farObjectScale on row 0 to 1.0 on row
                        // 63; the lateral sign picks the horizontal flip.
                        int scale = farObjectScale + FixedMath.mul(objectRoadRow << 16, objectScalePerRow);
                        AnimationManager.drawFrameScaled(graphics, sprite, 0, rowX, rowY, scale, scale, flip > 0);
                        continue;
                    }

                    // Pick a smaller frame the farther away the object is.
                    AnimationManager.drawFrame(graphics, sprite,
                            depth > 537591 ? 0
                            : depth > 458752 ? 1
                            : depth > 393216 ? 2
                            : depth > 327680 ? 3 : depth > 262144 ? 4 : depth > 196608 ? 5 : depth > 65536 ? 6 : 7, rowX, rowY);
                }
            }
        }

        // While racing with the sfx option on, rival markers show within 9.2 ahead or 4.6 behind;
        // cop gauges show for flagged cops within 9.2 that are not yet at their hit limit.
        if (this.state == 6) {
            if (GameCanvas.isSfxOn()) {
                if (this.rivalAhead != null && Math.abs(this.rivalAhead.getRelativePosition()) < 602932) {
                    this.drawMarker(graphics, this.rivalAhead);
                }

                if (this.rivalBehind != null && Math.abs(this.rivalBehind.getRelativePosition()) < 301466) {
                    this.drawMarker(graphics, this.rivalBehind);
                }
            }

            if (this.copAhead != null && Math.abs(this.copAhead.getRelativePosition()) < 602932
                    && this.copAhead.hasFlag(2097152)
                    && this.copAhead.getHitCount() < this.copAhead.getHitLimit()) {
                this.getMarkerPosition(pointBuffer, this.copAhead);
                this.copAhead.drawGauge(graphics, pointBuffer[0], pointBuffer[1]);
            }

            if (this.copBehind != null && Math.abs(this.copBehind.getRelativePosition()) < 602932
                    && this.copBehind.hasFlag(2097152)
                    && this.copBehind.getHitCount() < this.copBehind.getHitLimit()) {
                this.getEdgeMarkerPosition(pointBuffer, this.copBehind);
                this.copBehind.drawGauge(graphics, pointBuffer[0], pointBuffer[1]);
            }
        }

        // The clip is reset to the full screen for the HUD.
        graphics.setClip(0, 0, owner.getWidth(), owner.getHeight());
    }

    private void drawMessageBox(Graphics g, int titleId) {
        GameCanvas canvas = this.owner;
        canvas.drawWindow(g, titleId, canvas.getHalfWidth(), canvas.getHalfHeight(), 3);
        GameCanvas.drawWrappedText(1, canvas.getHalfWidth(), canvas.getWindowTextTop());
    }

    /**
     * The tutorial shows a small box with one string; other modes show a window with track name,
     * mode name and the record rows. Once loading reaches step 12 the screen is cleared first.
     */
    private final void drawLoadingPanel(Graphics g) {
        if (this.gameMode == 7) {
            GameCanvas canvas = this.owner;
            int boxHeight = GameCanvas.getFontLineHeight(3) + 8;
            int left = canvas.getHalfWidth() - 72;
            int top = canvas.getHalfHeight() - (canvas.getWindowHeight() >> 1) - AnimationManager.frameHeight(307, 0);
            if (this.loadStep >= 12) {
                AnimationManager.setColorIndex(g, 0);
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            }
            AnimationManager.setColorIndex(g, 115);
            g.fillRect(left, top, 145, boxHeight);
            AnimationManager.setColorIndex(g, 114);
            g.fillRect(left, top, 145, 1);
            g.fillRect(left, top + boxHeight - 1, 144, 1);
            GameCanvas.drawCorners(g, left - 1, top - 1, left + 145 + 1, top + boxHeight + 1);
            canvas.drawString(34, 3, left + 72, top + 4, 17);
            return;
        }
        GameCanvas canvas = this.owner;
        int font = canvas.getWindowFont();
        int rowHeight = GameCanvas.getFontLineHeight(font);
        int left = canvas.getHalfWidth() - 72;
        int top = canvas.getHalfHeight() - (canvas.getWindowHeight() >> 1) - AnimationManager.frameHeight(307, 0);
        if (this.loadStep >= 12) {
            AnimationManager.setColorIndex(g, 0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        canvas.drawWindowAt(g, 71, left, top);
        int labelX = canvas.getWindowLeft() + 5;
        int rowY = canvas.getWindowTextTop();
        int valueX = canvas.getWindowLeft() + canvas.getWindowShownWidth() - 5;
        int centerX = canvas.getHalfWidth();
        int titleY = rowY - 2;
        canvas.drawString(canvas.getTrackName(canvas.getCurrentTrack()), 2, centerX, titleY, 17);
        canvas.drawString(GameCanvas.getModeName(this.gameMode), 2, centerX, titleY + GameCanvas.getFontLineHeight(2), 17);
        int y = rowY + rowHeight + (rowHeight << 1);
        for (int recordIndex = 0; recordIndex < this.recordLabels.length; recordIndex++) {
            canvas.drawString(this.recordLabels[recordIndex], font, labelX, y, 20);
            GameCanvas.drawTextBuffer(this.recordValues[recordIndex], font, valueX, y, 24);
            y += rowHeight;
        }
    }

    public final void handleKeys(int keys, int softKeyState) {
        // Keys are ignored during fades.
        if (GameCanvas.isFadeActive()) {
            return;
        }
        if (this.overlayPage != 0) {
            GameCanvas canvas = this.owner;
            switch (this.overlayPage) {
                case 1:
                    if (Widget.consumeKeys(keys, softKeyState, 8196, 0)) {
                        // Up and down wrap around the list.
                        this.selectedIndex = (this.selectedIndex + this.pauseItems.length - 1) % this.pauseItems.length;
                        return;
                    } else if (Widget.consumeKeys(keys, softKeyState, 16640, 0)) {
                        GameCanvas.clearKeyFlags(16640);
                        this.selectedIndex = (this.selectedIndex + 1) % this.pauseItems.length;
                        return;
                    } else if (Widget.consumeKeys(keys, softKeyState, 0, 4)) {
                        this.setOverlay(0);
                        return;
                    } else if (Widget.consumeKeys(keys, softKeyState, 4128, 16)) {
                        // Each pause item opens its overlay: resume, the quit or restart
                        // confirmations, options, or one of two text pages.
                        switch (this.pauseItems[this.selectedIndex]) {
                            case 6:
                                this.setOverlay(0);
                                break;
                            case 7:
                                this.setOverlay(6);
                                break;
                            case 10:
                            case 14:
                                this.setOverlay(5);
                                break;
                            case 22:
                                this.setOverlay(4);
                                break;
                            case 24:
                                this.setOverlay(3);
                                break;
                            case 25:
                                this.setOverlay(2);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                case 2:
                case 3:
                    canvas.handleTextPageKeys(keys);
                    if (Widget.consumeKeys(keys, softKeyState, 0, 4)) {
                        this.setOverlay(1);
                        return;
                    }
                    break;
                case 4:
                    if (Widget.consumeKeys(keys, softKeyState, 8196, 0)) {
                        this.selectedIndex = (this.selectedIndex + this.optionItems.length - 1) % this.optionItems.length;
                        return;
                    } else if (Widget.consumeKeys(keys, softKeyState, 16640, 0)) {
                        this.selectedIndex = (this.selectedIndex + 1) % this.optionItems.length;
                        return;
                    } else if (Widget.consumeKeys(keys, softKeyState, 0, 4)) {
                        this.selectedIndex = 0;
                        this.setOverlay(1);
                        return;
                    }
                    short item;
                    switch (item = this.optionItems[this.selectedIndex]) {
                        case 60:
                        case 61:
                        case 62:
                            // Toggles the chosen setting; turning vibration on or off plays a
                            // short vibration.
                            if (Widget.consumeKeys(keys, softKeyState, 102512, 16)) {
                                if (item == 60) {
                                    SoundManager soundManager;
                                    if (!(soundManager = canvas.getSoundManager()).isEnabled()) {
                                        soundManager.setEnabled(true);
                                    } else {
                                        soundManager.setEnabled(false);
                                    }
                                } else if (item == 61) {
                                    GameCanvas.setVibrationEnabled(!GameCanvas.isVibrationEnabled());
                                    canvas.vibrate(400);
                                } else if (item == 62) {
                                    GameCanvas.setSfxOn(!GameCanvas.isSfxOn());
                                }
                                return;
                            }

                            return;
                        default:
                            return;
                    }
                case 5:
                    // Overlay 5 confirmed leaves for screen 28; overlay 6 confirmed restarts the
                    // race through state 1.
                    if (Widget.consumeKeys(keys, softKeyState, 4128, 128)) {
                        GameCanvas.requestScreen(0, 28);
                        return;
                    }
                    if (Widget.consumeKeys(keys, softKeyState, 0, 260)) {
                        this.setOverlay(1);
                    }
                    break;
                case 6:
                    if (Widget.consumeKeys(keys, softKeyState, 4128, 128)) {
                        this.setOverlay(0);
                        this.requestState(1);
                        return;
                    }
                    if (Widget.consumeKeys(keys, softKeyState, 0, 260)) {
                        this.setOverlay(1);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // The pause key works during intro, start lights and racing.
        if (Widget.consumeKeys(keys, softKeyState, 524288, 1) && (this.state == 6 || this.state == 3 || this.state == 5)) {
            this.setOverlay(1);
            return;
        }

        switch (this.state) {
            case 0:
            case 1:
                return;
            case 2:
                if (Widget.consumeKeys(keys, softKeyState, 4128, 8)) {
                    this.advanceState();
                    return;
                }
                break;
            case 4:
            case 7:
            case 11:
                if (Widget.consumeKeys(keys, softKeyState, 4128, 10)) {
                    // Keys are ignored while the panel is leaving; during the slide-in a key skips
                    // straight to the exit.
                    if (this.panelPhase == 3 || this.panelPhase == 4) {
                        return;
                    }

                    if (this.panelPhase == 1) {
                        this.panelPhase = 3;
                        if (this.portraitFrameId == 210) {
                            this.portraitAnim.playing = false;
                            return;
                        }
                        this.portraitFrameId = 284;
                        this.portraitAnim.play(284, true, false);
                        return;
                    }

                    // On the last page: the last message starts the exit, otherwise the next
                    // message is laid out.
                    if (this.eventPage == this.eventPageCount - 1) {
                        if (this.eventIndex == this.eventMessageCount - 1) {
                            this.panelPhase = 3;
                            if (this.portraitFrameId == 210) {
                                this.portraitAnim.playing = false;
                            } else {
                                this.portraitFrameId = 284;
                                this.portraitAnim.play(284, true, false);
                            }

                            GameCanvas.setSoftKeys(0, 0);
                            return;
                        }

                        ++this.eventIndex;
                        this.layoutEvent();
                        if (this.eventPage == this.eventPageCount - 1) {
                            GameCanvas.setSoftKeys(0, 8);
                            return;
                        }

                        GameCanvas.setSoftKeys(0, 2);
                        return;
                    }

                    ++this.eventPage;
                    if (this.eventPage == this.eventPageCount - 1) {
                        GameCanvas.setSoftKeys(0, 8);
                        return;
                    }

                    GameCanvas.setSoftKeys(0, 2);
                }

                return;
            case 5:
            case 6:
                // Soft key 1 pauses while the lights run or while racing.
                if (softKeyState == 1) {
                    this.setOverlay(1);
                } else if (this.stuntActive) {
                    if (Widget.consumeKeys(keys, softKeyState, 4128, 0)) {
                        this.completeStunt();
                    } else {
                        // Balance keys are read only after the start delay, so early presses do
                        // not count.
                        if (this.balanceStartDelay <= 0) {
                            this.leftPressed = (keys & 32784) != 0;
                            this.rightPressed = (keys & 65600) != 0;
                        }

                        if ((keys & 16640) == 0 && this.player.isBraking()) {
                            this.player.setBraking(false);
                        }
                    }
                } else {
                    Car car;
                    // Outside a collision action the car accelerates by default and the steering
                    // bits are rebuilt from the held keys.
                    if (!(car = this.player).isInAction()) {
                        car.setAccelerating(true);
                        car.setBraking(false);
                        this.inputMask = 0;
                        if (GameScreen.isAnyKeyDown(32784, keys)) {
                            this.inputMask |= 1;
                        }

                        if (GameScreen.isAnyKeyDown(65600, keys)) {
                            this.inputMask |= 2;
                        }

                        // Nitro needs more than 20.0 in the meter, a nitro level, the racing state
                        // and no boost already running.
                        if (Widget.consumeKeys(keys, softKeyState, 8196, 0) && this.nitroMeter > 1310720 && this.nitroLevel > 0
                                && this.state == 6 && !car.isBoosting()) {
                            car.setBoosting(true);
                            this.stuntNitroActive = false;
                            if (this.gameMode == 7 && this.tutorialStep == 7) {
                                this.tutorialNitroFired = true;
                            }
                        }

                        if (GameScreen.isAnyKeyDown(16640, keys)) {
                            car.setBraking(true);
                        }

                        if (Widget.consumeKeys(keys, softKeyState, 4128, 0)) {
                            if (!this.stuntActive) {
                                int speed = this.player.getSpeed();
                                // A stunt starts only in a curve above 2.5 (163840); its first
                                // drift direction is random and boost and acceleration are cut.
                                if (this.player.getCurve() != 0 && speed >= 163840) {
                                    this.stuntActive = true;
                                    this.balanceDirection = this.owner.randomPercent() < 50 ? -1 : 1;
                                    this.balanceTilt = 0;
                                    this.leftPressed = false;
                                    this.rightPressed = false;
                                    this.balanceStartDelay = 800;
                                    this.balanceBlinkTimer = 300;
                                    this.balanced = true;
                                    this.stuntScore = 0;
                                    this.stuntMeterTimer = 0;
                                    this.player.setBoosting(false);
                                    this.player.setAccelerating(false);
                                    this.inputMask = 0;
                                    this.steerAmount = 0;
                                    this.owner.playSound(9);
                                    if (this.gameMode == 7 && this.tutorialStep == 5 && !this.tutorialStepDone) {
                                        this.showTutorialNotice(188);
                                    }
                                }
                            } else if (this.stuntActive) {
                                this.completeStunt();
                            }

                            this.setHudFlags(0);
                        }
                    }
                }

                if (this.gameMode == 7) {
                    switch (this.tutorialStep) {
                        case 2:
                            // Tutorial step 2 completes on any key in this mask.
                            if (GameScreen.isAnyKeyDown(98640, keys)) {
                                this.completeTutorialStep();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 13:
                // Confirming the results moves on to the outro dialogue or the exit.
                if (Widget.consumeKeys(keys, softKeyState, 4128, 2)) {
                    this.advanceState();
                    return;
                }
                break;
            case 14:
                // One key retries through race setup, the other exits.
                if (Widget.consumeKeys(keys, softKeyState, 4128, 128)) {
                    this.requestState(1);
                    return;
                }
                if (Widget.consumeKeys(keys, softKeyState, 524288, 256)) {
                    this.requestState(15);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Modes listed here run the start lights; others start racing straight after the intro.
     */
    private final boolean hasStartCountdown() {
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

    private static boolean isAnyKeyDown(int keyMask, int keys) {
        if ((keyMask & keys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Moves the other car to exactly touching distance and limits the anchored car's range on that
     * side. Example: car at 0.2 with half widths 0.3 and 0.25 puts the other at 0.75 when it is to
     * the right.
     */
    private static void separateCars(Car car, int carX, int halfWidth, Car other, int otherHalfWidth, boolean otherOnRight) {
        int otherX;
        if (otherOnRight) {
            otherX = carX + halfWidth + otherHalfWidth;
            car.setMaxRange(carX);
            other.setMinRange(otherX);
        } else {
            otherX = carX - halfWidth - otherHalfWidth;
            car.setMinRange(carX);
            other.setMaxRange(otherX);
        }

        other.setLanePosition(otherX);
    }

    /**
     * Pushes the first car away from the second one, scaled by the
     * second car's speed (less the first car's speed unless the cars are oncoming).
     */
    private static void bounceOff(Car car, Car other) {
        int carX = car.getLanePosition();
        int otherX = other.getLanePosition();
        int bumpSpeed = other.getSpeed();

        if (!Car.isOncoming(car, other)) {
            bumpSpeed -= car.getSpeed();
        }

        // Up to 3.5 (0x38000), scaled by the bump speed over 9.375 (0x96000). Example: bump speed
        // 4.6875 gives 1.75.
        int bounceCoefficient =
                FixedMath.mul(0x38000, FixedMath.div(Math.min(bumpSpeed, 0x96000), 0x96000));

        // The spin points away from the other car; cars at the same lateral position get no spin.
        if (carX > otherX) {
            car.setPendingSpin(-bounceCoefficient);
        } else if (carX < otherX) {
            car.setPendingSpin(bounceCoefficient);
        }

        car.startAction(0, 0);
    }

    /**
     * The same points are added to the score and to the popup; a hit while a damage popup is
     * showing adds to its value, and popupValue is zeroed when a popup ends, so a fresh popup
     * starts from this hit.
     */
    public final void scoreHit(int kind) {
        kind = this.owner.getRoadObjectPoints(kind);
        this.objectHitCount++;
        this.damageScore += kind;
        if (1 != this.popupType) {
            this.showPopup(kind, 1);
        } else {
            this.showPopup(this.popupValue + kind, 1);
        }

        this.owner.formatSigned(this.damageScore, this.damageScoreText);
        this.damageFlashTimer = 1530;
    }

    /**
     * Places the dashboard and race board at x = screen width; hudSlide then pushes them further
     * off the right edge until updateHud slides them in. Also caches needle and speed anchors and
     * the label positions.
     */
    private final void layoutHud() {
        Displayable canvas = this.owner;
        int width = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        this.dashboardRect[2] = AnimationManager.frameWidth(302, 0);
        this.dashboardRect[3] = AnimationManager.frameHeight(302, 0);

        this.dashboardRect[0] = width;
        this.dashboardRect[1] = canvasHeight - this.dashboardRect[3];

        this.raceBoardRect[2] = AnimationManager.frameWidth(300, 0);
        this.raceBoardRect[3] = AnimationManager.frameHeight(300, 0);
        this.raceBoardRect[0] = this.dashboardRect[0];
        this.raceBoardRect[1] = this.dashboardRect[1];

        if (this.gameMode != 7) {
            this.hudSlide = (this.dashboardRect[2] + this.raceBoardRect[2]) << 16;
            // The mode board waits for modeBoardDelay to count up from -45.0.
            this.modeBoardDelay = -2949120;
        }

        AnimationManager.findAnchor(pointBuffer, 302, 0, 0);
        needlePivotX = pointBuffer[0];
        needlePivotY = pointBuffer[1];
        AnimationManager.findAnchor(pointBuffer, 302, 0, 1);
        speedTextX = pointBuffer[0];
        speedTextY = pointBuffer[1];

        balanceMeterX = screenWidth >> 1;
        hudLabelX = 6;
        hudLabelY = canvasHeight - GameCanvas.getFontLineHeight(1) - 2;

        hudLabelRightOffset = AnimationManager.frameWidth(298, 0) + AnimationManager.frameWidth(287, 0) + 2;

        this.nitroReadyAnim = AnimationManager.newAnimator();
        this.nitroReadyAnim.play(301, true, true);

        AnimationManager.findAnchor(pointBuffer, 302, 0, 0);
        dashboardTop = this.dashboardRect[1];

        // The progress strip is centred between the dashboard top and the 16-pixel soft-key bar.
        progressBarY = this.dashboardRect[1] + ((canvasHeight - this.dashboardRect[1] - 16) >> 1);

        progressBarLeft = 5;
        progressBarRight = screenWidth - this.dashboardRect[2] - 5;
    }

    private final void setHudFlags(int bits) {
        // -1 sets every bit except the inactive lap/position label and bit 2097152; other values
        // are ORed in as given.
        if (bits == -1) {
            bits &= 0xffdffcff | this.lapOrPositionFlag;
        }

        this.hudFlags |= bits;
    }

    private final void clearHudFlags(int bits) {
        this.hudFlags &= ~bits;
    }

    private final boolean hasHudFlag(int flag) {
        if ((this.hudFlags & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets each state's base HUD flags, slides the HUD in, cycles the lap/position label, runs the
     * nitro ready prompt and the score popup. Loading, intro and exit states return early with
     * only their base flags.
     */
    private final void updateHud(int dt) {
        switch (this.state) {
            case 0:
            case 2:
                this.hudFlags = 0;
                this.setHudFlags(262144);
                return;
            case 3:
            case 4:
                this.hudFlags = 0;
                this.setHudFlags(393216);
                return;
            case 5:
                this.setHudFlags(131072);
                break;
            case 8:
            case 12:
                this.hudFlags = 0;
                this.setHudFlags(131072);
                return;
            case 15:
                this.hudFlags = 0;
                return;
            default:
                break;
        }

        if (this.state == 13 || this.state == 14) {
            this.setHudFlags(131072);
        }

        if (this.overlayPage == 0) {
            if (this.hasStartCountdown()) {
                if ((this.startLightsPhase == 0 || this.startLightsPhase == 1) && this.hudSlide > 0) {
                    // With start lights the HUD slides in at 70 per unit while the lights run, and
                    // the mode board appears 1.5 units after the lights end (45.0 at 30 per unit).
                    this.hudSlide -= FixedMath.mul(4587520, dt << 6);
                    if (this.hudSlide < 0) {
                        this.hudSlide = 0;
                    }
                }

                if (this.startLightsPhase == -1 && this.modeBoardDelay < 0) {
                    this.modeBoardDelay += FixedMath.mul(1966080, dt << 6);
                    if (this.modeBoardDelay > 0) {
                        this.modeBoardDelay = 0;
                    }
                }
            } else if (this.state == 6) {
                // Without lights the HUD slides in at 230 per unit once racing, and the board
                // follows after 45.0 at 120 per unit.
                if (this.hudSlide > 0) {
                    this.hudSlide -= FixedMath.mul(15073280, dt << 6);
                    if (this.hudSlide < 0) {
                        this.hudSlide = 0;
                    }

                    this.setHudFlags(131072);
                }

                if (this.modeBoardDelay < 0) {
                    this.modeBoardDelay += FixedMath.mul(7864320, dt << 6);
                    if (this.modeBoardDelay > 0) {
                        this.modeBoardDelay = 0;
                    }
                }
            }
        }

        this.setHudFlags(16);
        this.setHudFlags(1);

        if (this.overlayPage == 0) {
            // The 4000 ms cycle only runs with no overlay open.
            this.hudToggleTimer -= dt;
            if (this.hudToggleTimer < 0) {
                this.hudToggleTimer += 4000;
            }
        }

        switch (this.gameMode) {
            case 0:
                // Mode 0 alternates lap and position labels every 2000 ms; modes 1 and 6 show the
                // position only.
                if (this.hudToggleTimer < 2000) {
                    if (this.lapOrPositionFlag != 256) {
                        this.lapOrPositionFlag = 256;
                        this.setHudFlags(this.lapOrPositionFlag);
                        this.clearHudFlags(512);
                    }
                    break;
                }
                if (this.lapOrPositionFlag != 512) {
                    this.lapOrPositionFlag = 512;
                    this.setHudFlags(this.lapOrPositionFlag);
                    this.clearHudFlags(256);
                }
                break;
            case 1:
            case 6:
                this.lapOrPositionFlag = 512;
                this.clearHudFlags(256);
                break;
            // Mode 3 adds its board flag and falls through to the tutorial counter and damage
            // flash handling.
            case 3:
                this.setHudFlags(1048576);
            case 4:
            case 7:
                this.lapOrPositionFlag = 0;
                if (this.tutorialStep > 0) {
                    this.setHudFlags(524288);
                } else {
                    this.clearHudFlags(524288);
                }

                if (this.gameMode == 7) {
                    this.clearHudFlags(1048576);
                }

                if (this.damageFlashTimer > 0) {
                    this.damageFlashTimer -= dt;
                }
                break;
            default:
                break;
        }

        this.clearHudFlags(2);
        if (this.nitroLevel > 0 && this.nitroReadyTimer > 0) {
            this.setHudFlags(2);
            this.nitroReadyAnim.advance(dt);
            this.nitroReadyTimer -= dt;
            if (this.nitroReadyTimer <= 0) {
                this.clearHudFlags(2);
            }
        }

        // 525056 is 524288 + 512 + 256, so the tutorial counter and both labels disappear outside
        // racing or under an overlay.
        if (this.state != 6 || this.overlayPage != 0) {
            this.clearHudFlags(525056);
        }

        if (this.player != null) {
            this.setHudFlags(4);
        }

        // The popup holds for 300 ms, rises at 40 pixels per unit for 1500 ms, or falls under a
        // 400 pixel gravity for 400 ms, then ends.
        if (this.popupState != 0) {
            this.popupTimer -= dt;
            switch (this.popupState) {
                case 2:
                    this.popupY -= FixedMath.mul(2621440, dt << 6);
                    break;
                case 3:
                    this.popupVelocityY += FixedMath.mul(26214400, dt << 6);
                    this.popupY += FixedMath.mul(this.popupVelocityY, dt << 6);
                    break;
                default:
                    break;
            }

            if (this.popupTimer <= 0) {
                switch (this.popupState) {
                    case 1:
                        this.popupState = 2;
                        this.popupTimer = 1500;
                        return;
                    case 2:
                    case 3:
                        this.popupState = 0;
                        this.popupTimer = 0;
                        this.popupValue = 0;
                        break;
                    default:
                        break;
                }
            }
        }
    }
	private final void drawHud(Graphics g) {
		// The dashboard flag also brings the soft-key bar, speed text and needle, plus nitro
		// frames when a nitro level exists and the race board once the meter exceeds 20.0.
		if (hasHudFlag(16)) {
			setHudFlags(262304);
			if (nitroLevel > 0) {
				setHudFlags(1024);
				if (nitroMeter > 1310720) {
					setHudFlags(8);
				}
			}
		}

		if (hasHudFlag(32)) {
			setHudFlags(64);
		}

		if (overlayPage != 0) {
			setHudFlags(262144);
		}

		if (hasHudFlag(lapOrPositionFlag) || hasHudFlag(0) || hasHudFlag(524288) || overlayPage != 0) {
			setHudFlags(131072);
		}

		if (hasHudFlag(131072) && state != 3 && state != 4 && overlayPage == 0) {
			setHudFlags(lapOrPositionFlag);
			setHudFlags(0);
		}

		// 43008 is 32768 + 8192 + 2048: caption and stunt meter flags are cleared and set again
		// from their timers below.
		clearHudFlags(43008);

		if (stuntMeterTimer >= 0) {
			setHudFlags(2048);
		}

		if (captionTimer > 0 && lapPopupTimer <= 0) {
			setHudFlags(32768);
		}

		if (hasHudFlag(1)) {
			// ----- draw the race progress strip
			int stripWidth = progressBarRight - progressBarLeft;
			AnimationManager.setColorIndex(g, 0);
			g.fillRect(0, dashboardTop, owner.getWidth() - needlePivotX, owner.getHeight() - dashboardTop - 16);

			AnimationManager.setColorIndex(g, 4);
			g.drawLine(0, dashboardTop, screenWidth, dashboardTop);
			AnimationManager.setColorIndex(g, 81);
			g.drawLine(progressBarLeft, progressBarY, progressBarLeft + stripWidth, progressBarY);
			g.drawLine(progressBarLeft, progressBarY - 2, progressBarLeft, progressBarY + 2);
			g.drawLine(progressBarLeft + stripWidth, progressBarY - 2, progressBarLeft + stripWidth, progressBarY + 2);

			int lapLength;
			// A single-lap race is measured to finishPosition; with laps, the race length is the
			// loop length times the lap count.
			int raceLength = lapLength = (totalLaps == 1) ? finishPosition : trackSpline.getTotalLength();
			if (totalLaps > 0) {
				int lapMarkSpacing = (stripWidth + 1) / totalLaps;
				int lapMarkX = progressBarLeft + lapMarkSpacing;
				for (int i = 0; i < totalLaps - 1; i++) {
					g.fillRect(lapMarkX, progressBarY, 1, 2);
					lapMarkX += lapMarkSpacing;
				}
				raceLength *= totalLaps;
			}

			int playerX = 0;
			int carCount = this.carsByTrackPosition.length;
			for (int i = 0; i < carCount; i++) {
				Car car = this.carsByTrackPosition[i];
				// Only racers, cops and the player appear on the strip; cars without flag
				// 134217728 sit at its left end.
				if (car.isVisible() && car.isAlive() && (car.hasFlag(8) || car.hasFlag(4) || car.isPlayerCar())) {
					int progress = car.getTrackPosition();
					if (totalLaps > 0) {
						progress += FixedMath.mul(car.getLapsCompleted() << 16, lapLength);
					}
					progress = FixedMath.div(progress, raceLength);

					int x = progressBarLeft + (car.hasFlag(134217728) ? FixedMath.mul(stripWidth << 16, progress) >> 16 : 0);

					if (car.isPlayerCar()) {
						playerX = x;
					} else {
						if (car.hasFlag(4)) {
							// Cops blink red while their light timer is under 150.
							if (car.getLightBlinkTimer() < 150) {
								g.setColor(0xff0000);
							} else {
								g.setColor(0x6aed2);
							}
						} else {
							AnimationManager.setColorIndex(g, 90);
						}
						g.fillRect(x, progressBarY - 2, 2, 2);
					}
				}
			}

			AnimationManager.setColorIndex(g, 106);
			g.drawLine(playerX, progressBarY - 5 - 1, playerX, progressBarY - 1);

			// ----- draw the triangle above the player
			for (int i = 0; i < 4; ++i) {
				g.drawLine(playerX - i, progressBarY - 5 - 1 - i, playerX + i, progressBarY - 5 - 1 - i);
			}
		}

		if (hasHudFlag(131072)) {
			int bottomBarHeight = 16;

			AnimationManager.setColorIndex(g, 0);
			g.fillRect(0, 0 + softKeyBarY, owner.getWidth(), bottomBarHeight);
			AnimationManager.setColorIndex(g, 103);
			g.drawLine(0, 0 + softKeyBarY, owner.getWidth(), 0 + softKeyBarY);
			AnimationManager.setColorIndex(g, 88);
			g.drawLine(0, 0 + softKeyBarY + 1, owner.getWidth(), 0 + softKeyBarY + 1);
			g.drawLine(0, 0 + softKeyBarY + 2, owner.getWidth(), 0 + softKeyBarY + 2);
		}

		if (hasHudFlag(2097152)) {
			int top = dashboardTop;
			int height = owner.getHeight() - top - 16;
			AnimationManager.setColorIndex(g, 0);
			g.fillRect(0, top, owner.getWidth(), height);
		}

		if (hasHudFlag(16)) {
			// ----- dashboard
			int hudX = dashboardRect[0] + (hudSlide >> 16);
			int hudY = dashboardRect[1];
			AnimationManager.drawFrame(g, 302, 0, hudX, hudY);

			if (hasHudFlag(32)) {
				int revRatio = 0;

				// Rev ratio = (speed - gear start) × the gear's inverse range, 0 below the start
				// and capped at 1.1 (72089).
				int speed = player.getSpeed();

				if (speed > gearStartSpeeds[player.getGearIndex()]) {
					revRatio = FixedMath.mul(speed - gearStartSpeeds[player.getGearIndex()], gearRangeInverses[player.getGearIndex()]);
				}

				if (revRatio > 72089) {
					revRatio = 72089;
				}

				// needle angle grows with the revs (speed within the current gear's range), capped above
				int needleAngle = needleStartAngle + FixedMath.mul(needleSweep, revRatio);
				int cosx = FixedMath.cos(needleAngle);
				int siny = FixedMath.sin(needleAngle);
				// Both tip offsets are rounded to whole pixels.
				int tipOffsetX = (FixedMath.mul(cosx, needleRadius) + 0x8000) >> 16;
				int tipOffsetY = (FixedMath.mul(siny, needleRadius) + 0x8000) >> 16;

				AnimationManager.setColorIndex(g, 81);
				int pivotX = hudX + needlePivotX;
				int pivotY = hudY + needlePivotY;
				g.drawLine(pivotX, pivotY, pivotX + tipOffsetX, pivotY + tipOffsetY);
			}

			if (hasHudFlag(64)) {
				AnimationManager.drawFrame(g, 303, 0, hudX, hudY);
			}

			if (hasHudFlag(128)) {
				TextBuffer speedText = GameCanvas.acquireText();
				owner.formatIntInto(speedText, player.getSpeed() >> 12);
				GameCanvas.drawTextBuffer(speedText, 5, hudX + speedTextX, hudY + speedTextY, 24);
				GameCanvas.releaseText(speedText);
			}

			int frame;
			// Nitro frame = meter/100 × 10 - 1, frames 0 to 9; below 10.0 nothing is drawn.
			// Example: 55.0 gives frame 4.
			if (hasHudFlag(1024) && (frame = (FixedMath.mul(655360, FixedMath.div(nitroMeter, 6553600)) >> 16) - 1) >= 0) {
				AnimationManager.drawFrame(g, 286, frame, hudX, hudY);
			}
		}

		if (hasHudFlag(8)) {
			AnimationManager.drawFrame(g, 300, 0, raceBoardRect[0] + (hudSlide >> 16), raceBoardRect[1]);
		}

		if (hasHudFlag(2)) {
			nitroReadyAnim.draw(g, raceBoardRect[0], raceBoardRect[1]);
		}

		// The mode board appears only while racing and after its delay has run out.
		if (state == 6 && modeBoardDelay >= 0) {
			switch (gameMode) {
				case 2: {
					// ----- standings board, the player's row highlighted
					int placeWidth = AnimationManager.frameWidth(298, 0);
					int iconWidth = AnimationManager.frameWidth(287, 0);
					int fontHeight = GameCanvas.getFontLineHeight(0);
					int rowWidth = placeWidth + iconWidth + 1;
					int boardLeft = screenWidth - rowWidth - 1;
					int headerHeight = fontHeight + 3;
					int rowHeight = fontHeight + 2;
					int iconX = screenWidth - 1;
					int placeX = iconX - iconWidth - 1;
					int rowsTop = headerHeight + 2;

					AnimationManager.setColorIndex(g, 120);
					g.fillRect(boardLeft, 1, rowWidth, headerHeight);

					int rowCount = racersByRank.length;
					for (int i = 0; i < rowCount; i++) {
						int rowY = rowsTop + i * (rowHeight + 1);
						int placeFrame;
						int iconFrame;
						// Rows past the racers left are blank; the player's row gets a different
						// icon and an arrow.
						if (i >= racersLeft) {
							placeFrame = 298;
							iconFrame = 290;
						} else {
							switch (i) {
								case 1: placeFrame = 292; break;
								case 2: placeFrame = 293; break;
								case 3: placeFrame = 294; break;
								case 4: placeFrame = 295; break;

								default: placeFrame = 291; break;
							}
							// racersByRank is ascending, so the rows read it backward to put the
							// leader first.
							if (racersByRank[rowCount - 1 - i] == player) {
								iconFrame = 288;
							} else {
								iconFrame = 287;
							}
						}

						AnimationManager.drawFrame(g, placeFrame, 0, placeX, rowY);
						AnimationManager.drawFrame(g, iconFrame, 0, iconX, rowY);

						if (iconFrame == 288) {
							AnimationManager.drawFrame(g, 299, 0, boardLeft - 2, rowY + (rowHeight >> 1) + 1);
							AnimationManager.setColorIndex(g, 118);
							g.drawRect(placeX - placeWidth, rowY, placeWidth - 1, rowHeight - 1);
						}

						AnimationManager.setColorIndex(g, 122);
						g.fillRect(boardLeft, rowY + rowHeight, rowWidth, 1);
					}

					g.fillRect(boardLeft - 1, rowsTop, 1, rowCount * (rowHeight + 1));
					g.fillRect(placeX, rowsTop, 1, rowCount * (rowHeight + 1));
					g.fillRect(iconX, rowsTop, 1, rowCount * (rowHeight + 1));

					g.drawRect(boardLeft - 1, 0, rowWidth + 1, headerHeight + 1);

					setHudFlags(256);

					break;
				}
				case 3: {
					// ----- takedown board (one row per cop) with the time left
					int placeWidth = AnimationManager.frameWidth(298, 0);
					int iconWidth = AnimationManager.frameWidth(287, 0);
					int fontHeight = GameCanvas.getFontLineHeight(0);
					int rowWidth = placeWidth + iconWidth + 1;
					int x = screenWidth - rowWidth - 1;
					int headerHeight = fontHeight + 3;
					int rowHeight = fontHeight + 2;
					int iconX = screenWidth - 1;
					int placeX = iconX - iconWidth - 1;
					int rowsTop = headerHeight + 2;
					int timeX = screenWidth - 2;

					AnimationManager.setColorIndex(g, 120);
					g.fillRect(x, 1, rowWidth, headerHeight);

					int rowCount = copMarkerCount;
					for (int i = 0; i < rowCount; i++) {
						int rowY = rowsTop + i * (rowHeight + 1);
						int placeFrame;
						int iconFrame;
						// The last takedowns rows are blanked, so rows empty from the bottom as
						// cops are taken down.
						if (i >= rowCount - takedowns) {
							placeFrame = 298;
							iconFrame = 290;
						} else {
							switch (i) {
								case 1: placeFrame = 292; break;
								case 2: placeFrame = 293; break;
								case 3: placeFrame = 294; break;
								case 4: placeFrame = 295; break;

								default: placeFrame = 291; break;
							}
							iconFrame = 289;
						}

						AnimationManager.drawFrame(g, placeFrame, 0, placeX, rowY);
						AnimationManager.drawFrame(g, iconFrame, 0, iconX, rowY);

						AnimationManager.setColorIndex(g, 122);
						g.fillRect(x, rowY + rowHeight, rowWidth, 1);
					}

					g.fillRect(x - 1, rowsTop, 1, rowCount * (rowHeight + 1));
					g.fillRect(placeX, rowsTop, 1, rowCount * (rowHeight + 1));
					g.fillRect(iconX, rowsTop, 1, rowCount * (rowHeight + 1));

					g.drawRect(x - 1, 0, rowWidth + 1, headerHeight + 1);

					TextBuffer text = GameCanvas.acquireText();
					owner.formatTime(pursuitTimeLeft, 1, text);
					GameCanvas.drawTextBuffer(text, 1, timeX, 2, 24);
					GameCanvas.releaseText(text);

					break;
				}
				case 4: {
					int fontHeight = GameCanvas.getFontLineHeight(0);
					int x = screenWidth - 92 - 1;
					int headerHeight = fontHeight + 3;
					int rowHeight = fontHeight + 2;
					int rowsTop = headerHeight + 2;
					int fieldLeft = x + AnimationManager.frameWidth(297, 0) + 1;
					int fieldWidth = fieldLeft - 1;
					int labelRightX = fieldLeft + 46 - 3;
					int valueX = screenWidth - 3;
					int valueY = rowsTop + 1;

					AnimationManager.setColorIndex(g, 120);
					g.fillRect(x, 1, 92, headerHeight);
					AnimationManager.drawFrame(g, 297, 0, fieldLeft - 1, rowsTop);

					// The frame flashes while the damage timer's low byte is above 100.
					if (damageFlashTimer > 0 && (damageFlashTimer & 0xff) > 100) {
						AnimationManager.setColorIndex(g, 81);
					} else {
						AnimationManager.setColorIndex(g, 122);
					}

					g.drawRect(x - 1, 0, 93, rowsTop + rowHeight);
					g.fillRect(x - 1, rowsTop - 1, 93, 1);
					g.fillRect(fieldLeft - 1, rowsTop, 1, rowHeight);
					AnimationManager.setColorIndex(g, 0);
					g.fillRect(fieldLeft, rowsTop, fieldWidth, rowHeight);

					TextBuffer text = GameCanvas.acquireText();
					owner.drawString(88, 1, labelRightX, 2, 24);
					owner.formatSigned(GameCanvas.getTrackRecord(owner.getCurrentTrack()), text);
					GameCanvas.drawTextBuffer(text, 1, valueX, 2, 24);
					owner.drawString(89, 0, labelRightX, valueY, 24);
					GameCanvas.drawTextBuffer(damageScoreText, 0, valueX, valueY, 24);
					GameCanvas.releaseText(text);

					break;
				}
				case 5: {
					// ----- duel board: who leads, and both values
					int iconBoxWidth = AnimationManager.frameWidth(297, 0);
					int iconWidth = AnimationManager.frameWidth(287, 0);
					int fontHeight = GameCanvas.getFontLineHeight(0);
					int x = screenWidth - 123 - 1;
					int headerHeight = fontHeight + 3;
					int rowHeight = fontHeight + 2;
					int rowsTop = headerHeight + 2;
					int leftIconX = x + iconWidth;
					int rightIconX = screenWidth - 1;
					int barLeft = leftIconX + 1 + iconBoxWidth;
					int barRight = rightIconX - 1 - iconWidth;
					int barWidth = barRight - barLeft - iconBoxWidth - 2;
					int labelLeft = x + 3;
					int valueX = barRight - (iconBoxWidth << 1);
					int valueY = rowsTop + 1;
					// A positive gap means the player leads, so the player's icon goes on the
					// left.
					int gap = carPool[1].getNegatedRelativePosition();
					boolean leading = gap > 0;

					AnimationManager.setColorIndex(g, 122);
					g.drawRect(barLeft - iconBoxWidth - 1, rowsTop - 1, iconBoxWidth + 1, rowHeight + 1);
					g.drawRect(barRight - iconBoxWidth - 1, rowsTop - 1, iconBoxWidth + 1, rowHeight + 1);
					g.drawRect(x - 1, 0, 124, rowsTop + rowHeight);
					g.fillRect(x, rowsTop - 1, 123, 1);

					AnimationManager.setColorIndex(g, 120);
					g.fillRect(x, 1, 123, headerHeight);

					AnimationManager.setColorIndex(g, 0);
					g.fillRect(barLeft + 1, rowsTop, barWidth, rowHeight);

					AnimationManager.drawFrame(g, 288, 0, leading ? leftIconX : rightIconX, rowsTop);
					AnimationManager.drawFrame(g, 287, 0, leading ? rightIconX : leftIconX, rowsTop);
					AnimationManager.drawFrame(g, 297, 0, barLeft, rowsTop);
					AnimationManager.drawFrame(g, 296, 0, barRight, rowsTop);

					TextBuffer text = GameCanvas.acquireText();
					owner.drawString(88, 1, labelLeft, 2, 20);
					owner.formatInt(50, false, text);
					GameCanvas.appendString(text, " ");
					GameCanvas.appendIntText(text, 247);
					GameCanvas.drawTextBuffer(text, 1, valueX, 2, 24);
					// The gap is scaled by about 1.09 and shown in whole units next to the fixed
					// value 50.
					owner.formatInt(FixedMath.mul(gap, 71670) >> 16, false, text);
					GameCanvas.appendString(text, " ");
					GameCanvas.appendIntText(text, 247);
					GameCanvas.drawTextBuffer(text, 0, valueX, valueY, 24);
					GameCanvas.releaseText(text);

					break;
				}
				default:
					break;
			}
		}

		if (hasHudFlag(256)) {
			// ----- lap counter
			int lap = player.getLapsCompleted();
			// Before the start line laps are -1, which shows lap 1; the display stops at the
			// total.
			if (lap + 1 == 0) {
				lap = 1;
			} else if (lap + 1 <= totalLaps) {
				lap++;
			}

			TextBuffer text = GameCanvas.acquireText();
			GameCanvas.appendString(text, " ");
			owner.formatIntInto(text, lap);
			GameCanvas.appendString(text, "/");
			owner.formatIntInto(text, totalLaps);

			int labelWidth = GameCanvas.measureText(86, 1);
			// Mode 2 puts the lap label at the top right next to its standings board.
			boolean topRight = gameMode == 2;
			int lapLabelX = topRight ? screenWidth - hudLabelRightOffset : hudLabelX;
			int lapLabelY = topRight ? 2 : hudLabelY;
			owner.drawString(86, 1, lapLabelX, lapLabelY, 20);
			GameCanvas.drawTextBuffer(text, 1, lapLabelX + labelWidth, lapLabelY, 20);
			GameCanvas.releaseText(text);
		}

		if (hasHudFlag(512)) {
			// ----- race position
			int position = player.getRank() + 1;
			int total = racersByRank.length;

			TextBuffer text = GameCanvas.acquireText();
			GameCanvas.appendString(text, " ");
			owner.formatIntInto(text, position);
			GameCanvas.appendString(text, "/");
			owner.formatIntInto(text, total);

			int labelWidth = GameCanvas.measureText(87, 1);
			owner.drawString(87, 1, hudLabelX, hudLabelY, 20);
			GameCanvas.drawTextBuffer(text, 1, hudLabelX + labelWidth, hudLabelY, 20);
			GameCanvas.releaseText(text);
		}

		if (hasHudFlag(524288)) {
			TextBuffer text = GameCanvas.acquireText();
			GameCanvas.appendIntText(text, 34);
			text.appendText(" ");
			owner.formatIntInto(text, tutorialStep);
			text.appendText("/");
			owner.formatIntInto(text, 7);
			GameCanvas.drawTextBuffer(text, 1, hudLabelX + 20, hudLabelY, 20);
			GameCanvas.releaseText(text);
		}

		if (hasHudFlag(2048)) {
			// balance meter: blinks during the start delay, then stays on
			if (stuntActive && (balanceStartDelay <= 0 || balanceBlinkTimer > 150)) {
				// The marker moves half the meter width per 1.0 of tilt and changes frame when out
				// of balance.
				int frame = balanced ? 202 : 201;
				int iconWidth = AnimationManager.frameWidth(200, 0);
				AnimationManager.drawFrame(g, 200, 0, balanceMeterX, balanceMeterY);
				AnimationManager.drawFrame(g, frame, 0, balanceMeterX + (FixedMath.mul(iconWidth << 15, balanceTilt) >> 16), balanceMeterY);
			}
		}

		if (hasHudFlag(32768)) {
			// ----- popup message
			TextBuffer message = caption;
			int fontHeight = GameCanvas.getFontLineHeight(1);
			int textWidth = GameCanvas.measureBuffer(message);
			int paddedTextWidth = textWidth + 12;
			// The caption box is at least 90 pixels wide and centred on the screen.
			int boxW = 90 > paddedTextWidth ? 90 : paddedTextWidth;
			int rowHeight = fontHeight + 2;
			int x = owner.getWidth() - boxW >> 1;
			int y = 65 - (rowHeight >> 1);

			AnimationManager.setColorIndex(g, 108);
			g.fillRect(x, y, boxW, rowHeight);
			AnimationManager.setColorIndex(g, 0);
			g.fillRect(x, y - 1, boxW, 1);
			g.fillRect(x, y + rowHeight, boxW, 1);
			GameCanvas.drawTextBuffer(message, 1, x + (boxW - textWidth >> 1), y + 1, 20);
		}

		if (popupState != 0 && state == 6) {
			TextBuffer text = GameCanvas.acquireText();
			TextBuffer shown = null;

			// Type 0 shows the number, type 1 puts it into text 239, type 2 prefixes a plus sign.
			switch (popupType) {
				case 0: {
					owner.formatIntInto(text, popupValue);
					shown = text;

					break;
				}
				case 1: {
					GameCanvas.appendIntText(text, 239);
					shown = text.substitute(new TextBuffer[]{new TextBuffer(new StringBuffer().append("").append(popupValue).toString())});

					break;
				}
				case 2: {
					GameCanvas.appendString(text, "+");
					owner.formatIntInto(text, popupValue);
					shown = text;

					break;
				}
				default:
					break;
			}

			GameCanvas.drawTextBuffer(shown, 4, owner.getWidth() >> 1, popupY >> 16, 17);
			GameCanvas.releaseText(text);
		}

		if (lapPopupTimer > 0) {
			// ----- lap completed popup with the lap time
			TextBuffer title = GameCanvas.acquireText();
			TextBuffer info = GameCanvas.acquireText();
			TextBuffer time = GameCanvas.acquireText();
			owner.formatTime(lastLapTime, 1, time);

			// The title shows a final-lap text, the lap number, or text 84 past the total.
			int lap = player.getLapsCompleted() + 1;
			if (lap == totalLaps) {
				GameCanvas.appendIntText(title, 70);
			} else {
				GameCanvas.appendIntText(title, 86);
				GameCanvas.appendString(title, " ");
				if (lap < totalLaps) {
					owner.formatIntInto(title, lap);
				} else {
					GameCanvas.appendIntText(title, 84);
				}
			}

			GameCanvas.appendIntText(info, 68);
			GameCanvas.appendTextBuffer(info, time);

			int centerY = lapPopupY;
			int fontHeight = GameCanvas.getFontLineHeight(1);
			int titleWidth = GameCanvas.measureBuffer(title);
			int infoWidth = GameCanvas.measureBuffer(info);
			int paddedTextWidth = (titleWidth > infoWidth ? titleWidth : infoWidth) + 12;
			int rowH = fontHeight + 2;
			// The lap popup is at least 80 pixels wide and holds title and time rows.
			int boxW = 80 > paddedTextWidth ? 80 : paddedTextWidth;
			int boxH = rowH + 1 + rowH;
			int x = owner.getWidth() - boxW >> 1;
			int y = centerY - (boxH >> 1);

			AnimationManager.setColorIndex(g, 88);
			g.fillRect(x, y, boxW, rowH);
			AnimationManager.setColorIndex(g, 108);
			g.fillRect(x, y + rowH + 1, boxW, rowH);
			AnimationManager.setColorIndex(g, 0);
			g.fillRect(x, y - 1, boxW, 1);
			g.fillRect(x, y + rowH, boxW, 1);
			g.fillRect(x, y + boxH, boxW, 1);
			GameCanvas.drawTextBuffer(title, 1, x + (boxW - titleWidth >> 1), y + 1, 20);
			GameCanvas.drawTextBuffer(info, 1, x + (boxW - infoWidth >> 1), y + boxH - 1, 68);
			GameCanvas.releaseText(title);
			GameCanvas.releaseText(info);
			GameCanvas.releaseText(time);
		}

		if (hasHudFlag(262144)) {
			owner.drawSoftKeyBar(g);
		}

		// ----- reset the flags for the next frame
		hudFlags = 0;
	}
    private final void updateCaptionTimer(int dt) {
        // The timer stops at 0, which other code reads as no caption.
        captionTimer -= dt;
        if (captionTimer < 0) {
            captionTimer = 0;
        }
    }

    private final void showPopup(int value, int type) {
        this.popupValue = value;
        this.popupType = type;
        // Popups start at y 75.0 (4915200) and hold for 300 ms.
        popupY = 4915200;
        popupState = 1;
        popupTimer = 300;
    }

    private final void hidePopup() {
        // A showing popup switches to falling for 400 ms; a hidden one is left alone.
        if (popupState != 0) {
            popupState = 3;
            popupTimer = 400;
            popupVelocityY = 0;
        }
    }

    // Places the marker just above the car's sprite
    private final void getMarkerPosition(int[] out, Car car) {
        // Uses the rear view sprite at the car's depth size to find its height.
        out[0] = car.getScreenX();
        int model = car.getModel();
        int height = AnimationManager.frameHeight(owner.getModelRearAnimation(model), depthFrame(car.getDepth())) + 3;
        out[1] = car.getScreenY() - height;
    }

    private final void drawMarker(Graphics graphics, Car car) {
        int[] pos = pointBuffer;
        // The rival behind is pinned above the dashboard unless it is close.
        if (car == rivalBehind) {
            getEdgeMarkerPosition(pos, car);
        } else {
            getMarkerPosition(pos, car);
        }
        int x = pos[0];
        int y = pos[1];
        AnimationManager.drawFrame(graphics, 204, 0, x, y);
        if (gameMode != 7) {
            // The marker shows the car's race position except in the tutorial.
            int position = car.getRank() + 1;
            TextBuffer text = GameCanvas.acquireText();
            owner.formatInt(position, false, text);
            GameCanvas.drawTextBuffer(text, 1, x, y - 2, 33);
            GameCanvas.releaseText(text);
        }
    }

    // Pins the marker just above the dashboard unless the car is close behind the player
    private void getEdgeMarkerPosition(int[] out, Car car) {
        // x maps the lateral gap through the nearest row width, clamped to the screen.
        int y = dashboardTop - AnimationManager.frameHeight(204, 0);
        int dx = car.getLanePosition() - player.getLanePosition();
        int offset = FixedMath.mul(roadRowWidths[63] << 15, dx) + 32768 >> 16;
        int x;
        if ((x = (screenWidth >> 1) + offset) < 0) {
            x = 0;
        } else if (x >= screenWidth) {
            x = screenWidth - 1;
        }
        // A car less than 0.8 behind, or ahead, is marked above its sprite instead.
        if (player.getTrackPosition() - car.getTrackPosition() < 52428) {
            getMarkerPosition(out, car);
            return;
        }
        out[0] = x;
        out[1] = y;
    }

    // Returns the index of the track piece whose bounds contain the point (x, z), or -1
    private byte findZone(int x, int z, int unused) {
        // Overlapping boxes resolve to the lowest piece index.
        for (byte i = 0; i < pieceCount; i++) {
            Bounds zone = pieceBounds[i];
            if (x >= zone.minX && x <= zone.maxX && z >= zone.minZ && z <= zone.maxZ) {
                return i;
            }
        }
        return -1;
    }

    private void endStunt() {
        // Ending a stunt restarts acceleration and keeps the meter visible 1000 ms.
        stuntActive = false;
        player.setAccelerating(true);
        stuntMeterTimer = 0;
    }

    private void completeStunt() {
        endStunt();
        int points;
        // Stunts above 200 points show a popup and add to best and total; above 100 they also
        // grant a boost timed from the points (points × 111 raw) that does not drain the meter.
        if ((points = stuntScore >> 12) > 200) {
            showPopup(points, 2);
            if (points > bestStuntScore) {
                bestStuntScore = points;
            }
            totalStuntPoints += points;
            if (points > 100) {
                player.setBoosting(true);
                player.setBoostTimer(FixedMath.mul(points << 16, 111));
                stuntNitroActive = true;
            }
            // Tutorial step 5 completes on a scoring stunt.
            if (gameMode == 7 && tutorialStep == 5) {
                completeTutorialStep();
                return;
            }
        } else {
            hidePopup();
        }
    }

    public final Car getPlayer() {
        return player;
    }

    public final TrackSpline getTrackSpline() {
        return trackSpline;
    }

    public final void addCopTakedown() {
        // Each takedown shows a caption; mode 3 is won in updateCars once all are done.
        takedowns++;
        TextBuffer text;
        GameCanvas.setIntText(text = GameCanvas.acquireText(), 140);
        GameCanvas.appendString(text, " ");
        GameCanvas.appendIntText(text, 141);
        showCaption(text);
        GameCanvas.releaseText(text);
    }

    /**
     * Sets the state and runs its entry work: loading reset, race setup, panels, lights, results
     * or windows. Case 1 enters state 3 itself before returning.
     */
    private void setState(int newState) {
        state = newState;
        switch (newState) {
            case 0:
                {
                    GameCanvas.setSoftKeys(0, 0);
                    // loadStep -1 makes update start loading from step 0 on the next frame.
                    loadStep = -1;
                    loadingPercent = 0;
                    resourcesLoaded = 0;
                    loadTimer = 0;
                    rowShifts = null;
                    viewSegmentLengths = null;
                    viewSegmentSlopes = null;
                    viewSegmentHeights = null;
                    viewSegmentRows = null;
                    if (caption != null) {
                        GameCanvas.releaseText(caption);
                        caption = null;
                    }
                    if (damageScoreText != null) {
                        GameCanvas.releaseText(damageScoreText);
                        damageScoreText = null;
                    }
                    if (recordValues != null) {
                        for (int i = 0; i < recordValues.length; i++) {
                            if (recordValues[i] != null) {
                                GameCanvas.releaseText(recordValues[i]);
                            }
                            recordValues[i] = null;
                        }
                    }
                    owner.requestGarbageCollection(true);
                    GameCanvas canvas = owner;
                    // Record labels depend on the event mode; each label id picks how its stored
                    // value is formatted.
                    switch (owner.getCurrentEventMode()) {
                        case 0:
                            recordLabels = GameCanvas.circuitRecordLabels;
                            break;
                        case 1:
                            recordLabels = GameCanvas.sprintRecordLabels;
                            break;
                        case 2:
                            recordLabels = GameCanvas.knockoutRecordLabels;
                            break;
                        case 3:
                            recordLabels = GameCanvas.pursuitRecordLabels;
                            break;
                        case 4:
                            recordLabels = GameCanvas.destructionRecordLabels;
                            break;
                        case 5:
                            recordLabels = GameCanvas.outrunRecordLabels;
                            break;
                        case 6:
                            recordLabels = GameCanvas.bossRaceRecordLabels;
                            break;
                        default:
                            break;
                    }
                    if (recordLabels != null) {
                        TextBuffer[] texts = new TextBuffer[recordLabels.length];
                        int record;
                        int recordTime = GameCanvas.getBestLapTime(record = canvas.getCurrentTrack());
                        int recordValue = GameCanvas.getTrackRecord(record);
                        int recordScore = GameCanvas.getBestStuntScore(record);
                        for (int i = 0; i < texts.length; i++) {
                            texts[i] = GameCanvas.acquireText();
                            switch (recordLabels[i]) {
                                // Each record shows its value when positive and a fixed text
                                // otherwise.
                                case 72:
                                    if (recordTime > 0) {
                                        canvas.formatTime(recordTime, 1, texts[i]);
                                        break;
                                    }
                                    GameCanvas.setIntText(texts[i], 78);
                                    break;
                                case 73:
                                case 77:
                                    if (recordValue > 0) {
                                        canvas.formatTime(recordValue, 1, texts[i]);
                                        break;
                                    }
                                    GameCanvas.setIntText(texts[i], 78);
                                    break;
                                case 74:
                                    if (recordScore > 0) {
                                        GameCanvas.setTextString(texts[i], "");
                                        canvas.formatIntInto(texts[i], recordScore);
                                        break;
                                    }
                                    GameCanvas.setIntText(texts[i], 78);
                                    break;
                                case 75:
                                    if (recordValue > 0) {
                                        canvas.formatInt(recordValue, false, texts[i]);
                                        break;
                                    }
                                    GameCanvas.setIntText(texts[i], 78);
                                    break;
                                case 76:
                                    if (recordValue > 0) {
                                        canvas.formatSigned(recordValue, texts[i]);
                                        break;
                                    }
                                    GameCanvas.setIntText(texts[i], 78);
                                    break;
                                default:
                                    break;
                            }
                        }
                        recordValues = texts;
                    }
                    // The tutorial loading window has no record rows.
                    if (gameMode == 7) {
                        canvas.setupWindow(true, 145, 0, 1);
                    } else {
                        canvas.setupWindow(true, 145, 3 + recordLabels.length, 1);
                    }
                    GameCanvas.clearSoftKeys();
                    return;
                }
            case 1:
                {
                    GameCanvas.setSoftKeys(0, 0);
                    GameCanvas canvas = owner;
                    Car[] allCars = carPool;
                    // Every pool car despawns so the race starts empty.
                    for (int i = 0; i < 20; i++) {
                        if (allCars[i].isAlive()) {
                            allCars[i].despawn();
                        }
                    }
                    trafficDensity = canvas.getTrafficDensity();
                    maxTraffic = canvas.getTrafficLimit();
                    trafficOffFlags = canvas.getTrafficFlags();
                    switch (gameMode) {
                        case 4:
                            trafficOffFlags = 3;
                            break;
                        default:
                            break;
                    }
                    int[] models;
                    int count = (models = canvas.getOpponentModels()).length;
                    // Player grid: 1.0 behind the start at lane -0.4 with one opponent, or 1.2
                    // further back at +0.4 with more.
                    int position = startPosition - 65536;
                    int lane = -26214;
                    if (count != 1) {
                        if (count > 1) {
                            position -= 78643;
                        }
                        lane = 26214;
                    }
                    player = spawnCar(0, -1, position, lane);
                    if ((trackFlags & 2) != 0) {
                        player.countLineCrossing();
                    }
                    if (count > 0) {
                        int[] gridSlots = new int[count];
                        int[] slotModels = new int[count];
                        if (count > 1) {
                            for (int i = 0; i < count; i++) {
                                gridSlots[i] = -1;
                            }
                            int slot = canvas.getFirstOpponentDifficulty();
                            int gridEnd = canvas.getLastOpponentDifficulty();
                            int spacing = FixedMath.div(gridEnd - slot, count - 1 << 16);
                            // Shuffle the opponents over evenly spaced slots
                            for (int i = 0; i < count; i++) {
                                int index = canvas.randomInt(0, count - 1);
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
                            gridSlots[0] = canvas.getLastOpponentDifficulty();
                            slotModels[0] = models[0];
                        }
                        Car car = null;
                        for (int i = 0; i < count; i++) {
                            // Only the first three opponents get a grid place; the second is 1.2
                            // further ahead on the right.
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
                                car.applyDifficulty(gridSlots[i]);
                            }
                            if ((trackFlags & 2) != 0) {
                                car.countLineCrossing();
                            }
                        }
                        if (racersByRank == null) {
                            racersByRank = new Car[count + 1];
                        }
                    }
                    TrackSpline track = trackSpline;
                    startPiece = track.getPieceIndex(track.findSegment(startPosition));
                    finishPiece = track.getPieceIndex(track.findSegment(finishPosition));
                    if (trafficDensity > 0) {
                        // Spacing is 1.0 over density, so denser traffic shortens the spawn
                        // delays.
                        trafficSpacing = FixedMath.div(65536, trafficDensity);
                        leftTrafficTimer = randomSpawnDelay();
                        leftTrafficDistance = randomSpawnDistance(786432, 5324800);
                        rightTrafficTimer = randomSpawnDelay();
                        rightTrafficDistance = randomSpawnDistance(786432, 5324800);
                    } else {
                        trafficOffFlags = 3;
                    }
                    takedowns = 0;
                    int[][] objectSlots;
                    // The scenery slots are allocated once and cleared on every restart.
                    if ((objectSlots = collisionMatrix) == null) {
                        objectSlots = new int[100][10];
                        collisionMatrix = objectSlots;
                    }
                    for (int i = 0; i < 100; i++) {
                        objectSlots[i][0] = -1;
                        objectSlots[i][9] = -1;
                    }
                    sceneObjectCount = 0;
                    if (gameMode == 3) {
                        pursuitTimeLeft = owner.getTimeLimit() * 1000;
                    }
                    clearLapPopup();
                    overlayPage = 0;
                    tutorialStep = 0;
                    tutorialTextId = -1;
                    tutorialBoxY = -2293760;
                    endReason = 0;
                    startLightsPhase = -1;
                    nitroMeter = 6553600;
                    nitroBurning = false;
                    bestLapTime = -1;
                    bestStuntScore = 0;
                    GameCanvas.clearBooleans(markerUsed, false);
                    steerAmount = 0;
                    steerYaw = 0;
                    smoothedSteerYaw = 0;
                    carHeading = 0;
                    curveDrift = 0;
                    totalStuntPoints = 0;
                    objectHitCount = 0;
                    damageScore = 0;
                    owner.formatSigned(0, damageScoreText);
                    pursuingCopCount = 0;
                    squealAnim.playing = false;
                    carOverlayAnim.play(carOverlayFrameIds[4], true, true);
                    flameAnim.playing = false;
                    gravelAnim.playing = false;
                    nitroGlowAnim.playing = false;
                    slipstreamGlowAnim.playing = false;
                    resetDrivingState();
                    endStunt();
                    Car playerCar = player;
                    steerTime = canvas.getPlayerSteeringTime();
                    // steerRate is the inverse of steerTime; braking is scaled to 0.7.
                    steerRate = FixedMath.div(65536, steerTime);
                    brakeStrength = canvas.getPlayerBrakeStrength();
                    maxSteerAmount = canvas.getPlayerSteeringLimit();
                    steerReturnRate = canvas.getPlayerSteeringReturnRate();
                    brakeStrength = FixedMath.mul(brakeStrength, 45875);
                    // Steering frame thresholds at 1, 3, 7 and 11 thirty-seconds of the limit.
                    // Example: a limit of 3.2 gives 0.1, 0.3, 0.7 and 1.1.
                    int step = maxSteerAmount >> 5;
                    steerStraightLimit = step;
                    steerSlightLimit = steerStraightLimit + (step << 1);
                    steerMediumLimit = steerSlightLimit + (step << 2);
                    steerStrongLimit = steerMediumLimit + (step << 2);
                    // Gears 0 and 1 start the needle at 0; gear i starts at gear i-2's limit, and
                    // each range is stored inverted.
                    int[] starts = new int[canvas.getPlayerGearCount()];
                    starts[0] = 0;
                    starts[1] = 0;
                    for (int i = 2; i < starts.length; i++) {
                        starts[i] = playerCar.getGearLimit(i - 2);
                    }
                    gearStartSpeeds = starts;
                    int[] ranges = new int[canvas.getPlayerGearCount()];
                    for (int i = 0; i < ranges.length; i++) {
                        ranges[i] = FixedMath.div(65536, playerCar.getGearLimit(i) - gearStartSpeeds[i]);
                    }
                    gearRangeInverses = ranges;
                    updatePlayerHeading(0);
                    int opponentIndex = 0;
                    // The sorted list starts from the pool in reverse order; racersByRank collects
                    // every racer, then both are sorted.
                    for (int i = 0; i < carPool.length; i++) {
                        Car car = carPool[carPool.length - i - 1];
                        carsByTrackPosition[i] = car;
                        if (racersByRank != null && car.isRacer()) {
                            racersByRank[opponentIndex] = car;
                            opponentIndex++;
                        }
                    }
                    sortCarsByPosition();
                    if (racersByRank != null) {
                        rankRacers();
                    }
                    carHeading = trackHeading;
                    copAlerted = false;
                    bumpVelocity = 0;
                    captionTimer = 0;
                    clearScorePopup();
                    nitroReadyTimer = 0;
                    setHudFlags(-1);
                    setOverlay(0);
                    GameCanvas.fadeIn();
                    player.stopBlinking();
                    initCameraView();
                    cameraElevation = computeRoadElevation();
                    computeRowShifts();
                    GameCanvas.clearSoftKeys();
                    // Setup moves straight into the intro state.
                    setState(3);
                    owner.playSound(getDistrictMusic());
                    return;
                }
            case 2:
                GameCanvas.setSoftKeys(0, 8);
                return;
            case 3:
                // Intro shows the soft-key bar and dashboard flags.
                GameCanvas.setSoftKeys(1, 0);
                setHudFlags(262144);
                setHudFlags(131089);
                return;
            case 4:
                {
                    short[][][] layouts;
                    if ((layouts = owner.getCurrentDialogues()) != null && layouts[0] != null) {
                        openEventPanel(layouts[0]);
                    }
                    return;
                }
            case 5:
                GameCanvas.setSoftKeys(1, 0);
                // Start lights begin sliding in with their animation queued.
                startLightsPhase = 0;
                startLightsTimer = 0;
                startLightsAnim.play(203, true, false);
                return;
            case 6:
                GameCanvas.setSoftKeys(1, 0);
                setHudFlags(131072);
                // The tutorial begins at step 1 on entering racing.
                if (gameMode == 7 && tutorialStep == 0) {
                    startTutorialStep(1);
                    return;
                }
                break;
            case 7:
                GameCanvas.setSoftKeys(0, 8);
                return;
            case 8:
                GameCanvas.setSoftKeys(0, 0);
                // A win prepares success results; both ending states fade in.
                prepareResults(true);
                GameCanvas.fadeIn();
                return;
            case 9:
            case 10:
                prepareResults(false);
                GameCanvas.fadeIn();
                return;
            case 11:
                {
                    int scriptIndex = 0;
                    short[][] script;
                    // Outro dialogue: script 1 if present, else script 2 or 3 by outcome; with
                    // none, a loss asks to retry and a win exits.
                    if ((script = getEventScript(1)) == null) {
                        switch (endReason) {
                            case 1:
                                scriptIndex = 2;
                                break;
                            case 2:
                                scriptIndex = 3;
                                break;
                            default:
                                break;
                        }
                        script = getEventScript(scriptIndex);
                    }
                    if (script != null) {
                        openEventPanel(script);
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
                GameCanvas.fadeIn();
                return;
            case 13:
                {
                    // Two extra window rows hold the title and spacing.
                    int itemCount = 2 + resultRows.length;
                    owner.setupWindow(true, 145, itemCount, 1);
                    GameCanvas.setSoftKeys(0, 2);
                    owner.playSound(5);
                    return;
                }
            case 14:
                {
                    owner.prepareWrappedText(85, 1, 145);
                    owner.setupWindow(true, 145, GameCanvas.getWrappedLineCount(), 1);
                    GameCanvas.setSoftKeys(256, 128);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * The switch happens in update once the fade ends.
     */
    private void requestState(int newState) {
        pendingState = newState;
        GameCanvas.fadeIn();
    }

    /**
     * Moves to the next state in sequence; some steps go through a fade and some switch at once.
     */
    private final void advanceState() {
        GameCanvas engine = this.owner;
        switch (this.state) {
            case 0:
                if (this.gameMode == 7) requestState(1);
                else setState(2);
                return;
            case 1:
            default:
                return;
            case 2:
                for (int index = 0; index < this.recordValues.length; index++) {
                    GameCanvas.releaseText(this.recordValues[index]);
                }

                requestState(1);
                return;
            case 3:
                // The intro leads to dialogue if script 0 exists in career or quick race, straight
                // to racing for tutorial and pursuit, otherwise to the lights.
                if (this.getEventScript(0) != null && (engine.isCareer() || engine.isQuickRace())) {
                    setState(4);
                } else if (this.gameMode == 7 || this.gameMode == 3) {
                    setState(6);
                } else {
                    setState(5);
                }

                return;
            case 4:
                if (this.hasStartCountdown()) setState(5);
                else setState(6);

                return;
            case 5:
                setState(6);
                return;
            case 6:
                switch (this.endReason) {
                    case 1:
                        setState(8);
                        break;
                    case 2:
                        setState(9);
                }

                return;
            // Back from a tutorial panel into racing, with the notice for the current step.
            case 7:
                setState(6);
                if (this.gameMode == 7) {
                    switch (this.tutorialStep) {
                        case 1:
                            this.showTutorialNotice(183);
                            return;
                        case 2:
                            this.showTutorialNotice(184);
                            return;
                        case 3:
                            this.showTutorialNotice(185);
                            return;
                        case 4:
                        default:
                            return;
                        case 5:
                            this.showTutorialNotice(187);
                            return;
                        case 6:
                            this.showTutorialNotice(189);
                            return;
                        case 7:
                            this.showTutorialNotice(190);
                            return;
                    }
                }

                return;
            case 8:
            case 9:
            case 10:
                setState(12);
                return;
            case 11:
                if (this.gameMode == 7) this.setState(12);
                else if (this.endReason == 2) this.setState(14);
                else this.requestState(15);

                return;
            // Results lead to the outro dialogue in career or quick race, otherwise to the exit.
            case 13:
                if (engine.isCareer() || engine.isQuickRace()) this.setState(11);
                else this.requestState(15);
        }
    }

    private final short[][] getEventScript(int index) {
        short[][][] scripts;
        // Returns null when there are no dialogues or the script is missing.
        return (scripts = this.owner.getCurrentDialogues()) != null
                && scripts[index] != null ? scripts[index] : null;
    }

    /**
     * Opens an overlay and sets its soft keys and window; 0 resumes music and gameplay.
     */
    private void setOverlay(int newOverlay) {
        GameCanvas engine = this.owner;
        int previousLevel = this.overlayPage;
        this.overlayPage = newOverlay;
        switch (this.overlayPage) {
            case 0:
                engine.queueSound(this.getDistrictMusic());
                this.owner.getSoundManager().resume();
                GameCanvas.setSoftKeys(1, 0);
                this.setHudFlags(0x60000 | this.lapOrPositionFlag);
                return;
            case 1:
                engine.stopAllSounds();
                GameCanvas.setSoftKeys(4, 16);
                // Pause items are rebuilt only when coming from gameplay, so the selection
                // survives returning from submenus.
                if (previousLevel == 0) {
                    this.pauseItems = new short[]{6, 22, 25, 24, 7, 14};
                    this.optionItems = new short[]{60, 61, 62};
                }

                engine.setupWindow(true, 122, this.pauseItems.length, 1);
                return;
            case 2:
                GameCanvas.setSoftKeys(4, 0);
                engine.setupTextPages(25, 31);
                return;
            case 3:
                GameCanvas.setSoftKeys(4, 0);
                engine.setupTextPages(24, 30);
                return;
            case 4:
                engine.setupWindow(true, 122, this.optionItems.length, 1);
                GameCanvas.setSoftKeys(4, 16);
                this.selectedIndex = 0;
                return;
            case 5:
                engine.prepareWrappedText(36, 1, 145);
                GameCanvas.setSoftKeys(256, 128);
                engine.setupWindow(true, 145, GameCanvas.getWrappedLineCount(), 1);
                return;
            case 6:
                engine.prepareWrappedText(9, 1, 145);
                GameCanvas.setSoftKeys(256, 128);
                engine.setupWindow(true, 145, GameCanvas.getWrappedLineCount(), 1);
        }
    }

    /**
     * Captions show for 1500 ms.
     */
    private void showCaption(TextBuffer text) {
        GameCanvas.setTextBuffer(this.caption, text);
        this.captionTimer = 1500;
    }

    private final void openEventPanel(short[][] events) {
        if (this.portraitAnim == null) this.portraitAnim = AnimationManager.newAnimator();

        this.eventTable = events;
        this.eventIndex = 0;
        this.eventMessageCount = events.length;
        int maxHeight = 0;

        // The panel height fits the tallest portrait in the script, or 48 pixels when none has a
        // portrait (210).
        for (int index = 0; index < this.eventMessageCount; index++) {
            short frame;
            if ((frame = events[index][0]) != 210) {
                int height;
                if ((height = AnimationManager.frameHeight(frame, 0)) > maxHeight) maxHeight = height;
            }
        }

        this.panelHeight = maxHeight == 0 ? 48 : maxHeight;
        this.layoutEvent();
        this.portraitSlide = -this.portraitWidth;
        // The tutorial panel starts 48 pixels above the top; others start a screen width to the
        // left.
        this.panelSlide = this.gameMode == 7 ? -3145728 : -this.owner.getWidth() << 16;
        this.panelPhase = 0;
        this.tutorialBoxY = -2293760;
        // Portraits open with the intro animation 285; without a portrait 210 loops.
        if (this.portraitFrameId != 210) this.portraitAnim.play(285, true, false);
        else this.portraitAnim.play(210, true, true);
    }

    private final void layoutEvent() {
        GameCanvas engine = this.owner;
        short frame = this.eventTable[this.eventIndex][0];
        int frameWidth = AnimationManager.frameWidth(frame, 0);
        // Text wraps to the width left beside the portrait.
        int textWidth = engine.getWidth() - frameWidth - 6;
        engine.prepareWrappedText(this.eventTable[this.eventIndex][1], 1, textWidth);
        int lineHeight = GameCanvas.getFontLineHeight(1);
        this.linesPerPage = this.panelHeight / lineHeight;
        this.portraitFrameId = frame;
        this.eventPage = 0;
        // Pages = lines per page rounded up. Example: 7 lines at 3 per page give 3 pages, and 6
        // lines give 2.
        this.eventPageCount = 1 + GameCanvas.getWrappedLineCount() / this.linesPerPage;
        if ((GameCanvas.getWrappedLineCount() % this.linesPerPage) == 0) --this.eventPageCount;

        this.portraitWidth = frameWidth << 16;
        if (this.eventPageCount > 1) GameCanvas.setSoftKeys(0, 2);
        else GameCanvas.setSoftKeys(0, 8);
    }

    public final void checkNitroTutorialStep() {
        if (this.gameMode == 7 && this.tutorialStep == 7
                && this.tutorialNitroFired) this.completeTutorialStep();
    }

    /**
     * Each step completes once; steps 2, 5 and 7 start a 5000 ms wait, step 6 makes the tutorial
     * car drop back.
     */
    private final void completeTutorialStep() {
        if (!this.tutorialStepDone) {
            switch (this.tutorialStep) {
                case 0:
                case 1:
                case 3:
                case 4:
                default:
                    break;
                case 2:
                    this.tutorialTimer = 5000;
                    break;
                case 5:
                    this.tutorialTimer = 5000;
                    break;
                case 6:
                    this.tutorialCar.enterFallBackMode();
                    break;
                case 7:
                    this.tutorialTimer = 5000;
            }

            this.tutorialStepDone = true;
        }
    }

    /**
     * Sets up a tutorial step: notices, traffic, meter refills, the slipstream car, or a
     * one-message panel.
     */
    private final void startTutorialStep(int step) {
        Car car = this.player;
        int messageId = -1;
        switch (step) {
            case 0:
            case 4:
            default:
                break;
            case 1:
                this.showTutorialNotice(183);
                this.nitroMeter = 6553600;
                break;
            case 2:
                this.tutorialStepDone = false;
                this.showTutorialNotice(184);
                break;
            case 3:
                // Step 3 turns traffic back on (bit 1 clear) for 10 s.
                this.trafficOffFlags = 2;
                this.tutorialTimer = 10000;
                this.showTutorialNotice(185);
                break;
            case 5:
                this.tutorialStepDone = false;
                this.showTutorialNotice(187);
                break;
            case 6:
                this.tutorialStepDone = false;
                // Step 6 spawns the slipstream car 5.0 behind the player in the same lane.
                this.tutorialCar = this.spawnCar(1, tutorialCarModel, car.getTrackPosition() - 327680, car.getLanePosition());
                this.tutorialCar.markStartLinePassed();
                this.showTutorialNotice(189);
                break;
            case 7:
                this.tutorialStepDone = false;
                this.tutorialNitroFired = false;
                messageId = 181;
                this.showTutorialNotice(190);
                this.nitroMeter = 6553600;
        }

        // Step 7 opens a one-message panel without portrait and switches to the panel state.
        if (messageId != -1) {
            short[][] events = new short[1][2];
            events[0][0] = 210;
            events[0][1] = (short) messageId;
            this.openEventPanel(events);
            this.setState(7);
        }

        this.tutorialStep = step;
    }

    private final void showTutorialNotice(int labelId) {
        this.pendingTutorialTextId = labelId;
        // With a notice showing, the old one slides out first and update shows the new one once it
        // is hidden.
        if (this.tutorialTextId == -1) this.showPendingTutorialNotice();
        else this.tutorialBoxPhase = 2;
    }

    private final void showPendingTutorialNotice() {
        // Text wraps 8 pixels narrower than the screen.
        int width = this.owner.getWidth() - 8;
        GameCanvas.wrapTextInSlot(0, this.pendingTutorialTextId, 1, width);
        this.tutorialTextId = this.pendingTutorialTextId;
        this.pendingTutorialTextId = -1;
        this.tutorialBoxPhase = 0;
    }

    /**
     * Picks the result title and rows, pays the prize and marks progress in career games, and
     * records best times and scores.
     */
    private void prepareResults(boolean success) {
        GameCanvas engine = this.owner;
        int titleId = 0;
        int mode = this.gameMode;
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 6:
                // Cheats decide the title and force the player's rank.
                if (!engine.isCheatActive(2) && !engine.isCheatActive(3)) {
                    titleId = this.player.getRank() == 0 ? 176 : 177;
                } else if (engine.isCheatActive(2)) {
                    titleId = 176;
                    this.player.setRank(0);
                } else {
                    titleId = 177;
                    this.player.setRank(this.racersByRank.length - 1);
                }
                break;
            case 3:
                titleId = success ? 138 : 139;
                break;
            case 4:
            case 5:
                titleId = success ? 176 : 177;
                break;
            // The tutorial records its stats, marks the event won and builds no rows.
            case 7:
                engine.clearCheat(2);
                engine.clearCheat(3);
                engine.recordBestLapTime(this.bestLapTime);
                engine.recordLowerTrackRecord(this.player.getRaceTime());
                engine.recordBestStuntScore(this.bestStuntScore);
                GameCanvas.setEventWon(engine.getCurrentStage(), engine.getCurrentEvent());
                return;
            default:
                break;
        }
        engine.clearCheat(2);
        engine.clearCheat(3);

        Car car = this.player;
        boolean careerMode = engine.isCareer();
        int raceTime;
        // Time shown: current lap time for modes 3 and 5, race time plus the running lap in mode 2
        // before finishing, race time otherwise.
        if ((mode == 3 || mode == 5)) raceTime = car.getLapTime();
        else if (mode == 2) {
            if (car.getLapsCompleted() == 0) raceTime = car.getLapTime();
            else if (!car.isFinished()) raceTime = car.getRaceTime() + car.getLapTime();
            else raceTime = car.getRaceTime();
        } else raceTime = car.getRaceTime();

        int lapsCompleted = car.getLapsCompleted() == -1 ? 0 : car.getLapsCompleted();
        int prize = 0;
        if (success) {
            prize = engine.getEventPrize(engine.getCurrentStage(), engine.getCurrentEvent());
        }

        int[][] entries = null;
        switch (mode) {
            case 0:
            case 2:
                if (careerMode) {
                    entries = new int[][]{{153, car.getRank() + 1},
                        {154, raceTime}, {72, this.bestLapTime}, {155, lapsCompleted},
                        {166, this.totalStuntPoints}, {152, prize}};
                } else {
                    entries = new int[][]{{153, car.getRank() + 1},
                        {154, raceTime}, {72, this.bestLapTime}, {155, lapsCompleted},
                        {166, this.totalStuntPoints}};
                }

                break;
            case 1:
                if (careerMode) {
                    entries = new int[][]{{153, car.getRank() + 1},
                        {154, raceTime}, {166, this.totalStuntPoints}, {152, prize}};
                } else {
                    entries = new int[][]{{153, car.getRank() + 1},
                        {154, raceTime}, {166, this.totalStuntPoints}};
                }

                break;
            case 3:
                if (careerMode) {
                    entries = new int[][]{{154, raceTime}, {150, this.takedowns},
                        {166, this.totalStuntPoints}, {152, prize}};
                } else {
                    entries = new int[][]{{154, raceTime}, {150, this.takedowns},
                        {166, this.totalStuntPoints}};
                }

                break;
            case 4:
                if (careerMode) {
                    entries = new int[][]{{157, this.damageScore},
                        {154, raceTime}, {158, this.objectHitCount}, {166, this.totalStuntPoints}, {152, prize}};
                } else {
                    entries = new int[][]{{157, this.damageScore},
                        {154, raceTime}, {158, this.objectHitCount}, {166, this.totalStuntPoints}};
                }

                break;
            case 5:
            case 6:
                if (careerMode) {
                    entries = new int[][]{{154, raceTime},
                        {166, this.totalStuntPoints}, {152, prize}};
                } else {
                    entries = new int[][]{{154, raceTime},
                        {166, this.totalStuntPoints}};
                }

                break;
            default:
                entries = new int[0][];
        }

        this.resultTitleId = titleId;
        this.resultRows = entries;
        if (success && engine.isCareer()) {
            byte cellX = engine.getCurrentStage();
            byte cellY = engine.getCurrentEvent();
            GameCanvas.addMoney(engine.getEventPrize(cellX, cellY));
            if (this.gameMode == 6) {
                if (!GameCanvas.isEventWon(cellX, cellY)) {
                    this.bossBeaten = true;
                }

                engine.markBossBeaten(cellX);
            }

            // stageCompleted is set only when this win completes the stage.
            boolean wasComplete = engine.isStageComplete(cellX);
            GameCanvas.setEventWon(cellX, cellY);
            if (engine.isStageComplete(cellX) && !wasComplete) this.stageCompleted = true;

            if (this.gameMode == 3 || this.gameMode == 5) {
                engine.recordLowerTrackRecord(this.player.getLapTime());
            }
        }

        engine.recordBestStuntScore(this.bestStuntScore);
        // Mode 4 stores the higher damage score; other modes store best lap and race time.
        if (this.gameMode == 4) {
            engine.recordHigherTrackRecord(this.damageScore);
        } else if (this.totalLaps > -1) {
            engine.recordBestLapTime(this.bestLapTime);
            engine.recordLowerTrackRecord(this.player.getRaceTime());
        }

        GameCanvas.markDataLoaded();
        engine.saveProgress();
    }

    private void drawRoadRow(Graphics graphics, Image roadImage,
            int row, int y, int depth, int centerX,
            int trackLength, int stripeOffset, int[] rowShifts) {
        // Stripes alternate every 1.0 of camera position × 1.2 plus the row depth.
        int stripePosition = stripeOffset + depth;
        if (stripePosition > trackLength) stripePosition -= trackLength;

        int left = centerX + rowShifts[row];
        short srcX = 0;
        Image grassImage;
        int grassOffset;
        short width;
        // Odd stripes draw the mirrored road row with the dark grass, even ones the plain row with the light grass
        if ((stripePosition >> 16 & 1) == 0) {
            grassImage = this.lightGrassImage;
            grassOffset = this.randomOffsets[row];
            left -= roadRowOffsets[row];
            width = roadRowWidths[row];
        } else {
            int mirrored = 63 - row;
            grassImage = this.darkGrassImage;
            grassOffset = this.randomOffsets[mirrored];
            left -= darkRowOffsets[row];
            srcX = roadRowWidths[mirrored];
            width = darkRowWidths[row];
            row = mirrored;
        }

        if (width > 0) {
            graphics.drawRegion(roadImage, srcX, row, width, 1, 0, left, y, 20);
        }

        // Grass fills the gap on each side when the road strip does not reach that screen edge.
        int leftFill = 0;
        int rightFill = 0;
        if (left > 0) {
            leftFill = grassImage.getWidth() - grassOffset;
        }

        int right;
        if ((right = left + width) < 0 + screenWidth) {
            rightFill = grassImage.getWidth() - grassOffset;
        }

        if (leftFill > 0) {
            graphics.drawRegion(grassImage, 0, 0, leftFill, 1, 0, left - grassImage.getWidth() + grassOffset, y, 20);
        }

        if (rightFill > 0) {
            graphics.drawRegion(grassImage, grassOffset, 0, rightFill, 1, 0, right, y, 20);
        }
    }

    /**
     * Same backward walk as the scenery placement, for cars, leaving carCursor at the first car
     * not placed.
     */
    private void placeCars(int row, int screenY, int baseX, int minDepth, int maxDepth, int clipInset,
            int origin, int[] rowShifts) {
        int startIndex;
        int index = startIndex = this.carCursor;
        Car[] cars = this.carsByTrackPosition;
        int rowScale = roadRowWidths[row] << 15;
        int shift = rowShifts[row];
        int depth;
        // Cars beyond the view depth are not placed.
        if ((depth = this.distanceAhead(origin, cars[index].getTrackPosition())) < this.rowDepths[0]) {
            // Walk backwards through the ring of cars while they fall inside this row's depth range
            for (; depth > minDepth && depth <= maxDepth;
                    depth = this.distanceAhead(origin, cars[index].getTrackPosition())) {
                Car car;
                if ((car = cars[index]).isAlive()) {
                    // Screen x = base + lateral × half row width × 0.8 + the row shift.
                    int offset = FixedMath.mul(car.getLanePosition(), rowScale);
                    car.setScreenX(baseX + (FixedMath.mul(offset, 52428) >> 16) + shift);
                    car.setScreenY(screenY);
                    car.setDepth(depth);
                    car.setClipInset(clipInset);
                }

                if (--index < 0) index += cars.length;

                if (startIndex == index) break;
            }
        }

        this.carCursor = index;
    }

    /**
     * Nine frames, symmetric around straight. Example: with thresholds 0.1, 0.3, 0.7 and 1.1, an
     * angle of 0.5 gives frame 6.
     */
    private int steerFrameFor(int angle) {
        if (angle < -this.steerStrongLimit) {
            return 0;
        } else if (angle < -this.steerMediumLimit) {
            return 1;
        } else if (angle < -this.steerSlightLimit) {
            return 2;
        } else if (angle < -this.steerStraightLimit) {
            return 3;
        } else if (angle <= this.steerStraightLimit) {
            return 4;
        } else if (angle <= this.steerSlightLimit) {
            return 5;
        } else if (angle <= this.steerMediumLimit) {
            return 6;
        } else {
            return angle <= this.steerStrongLimit ? 7 : 8;
        }
    }

    /**
     * Eight sprite sizes, 0 for the farthest and 7 for the nearest.
     */
    private static int depthFrame(int depth) {
        if (depth > 394723) {
            return 0;
        } else if (depth > 274006) {
            return 1;
        } else if (depth > 202309) {
            return 2;
        } else if (depth > 153288) {
            return 3;
        } else if (depth > 116523) {
            return 4;
        } else if (depth > 86966) {
            return 5;
        } else {
            return depth > 61800 ? 6 : 7;
        }
    }

    private int computeRoadElevation() {
        TrackSpline track = this.trackSpline;
        int position = this.player.getTrackPosition();
        int segment = track.findSegment(position);
        int[] elevations = this.pointElevations;
        int next;
        int nextStart;
        if ((next = segment + 1) == track.getPointCount()) {
            nextStart = track.getTotalLength();
        } else {
            nextStart = track.getDistanceAt(next);
        }

        int remaining;
        // Near the end of a segment, blend toward the next point's elevation
        if ((remaining = nextStart - position) <= 327680) {
            int delta;
            if (segment == track.getPointCount() - 1) {
                delta = elevations[0] - elevations[segment];
            } else {
                delta = elevations[segment + 1] - elevations[segment];
            }

            int blend = FixedMath.mul(delta, FixedMath.div(327680 - remaining, 327680));
            return elevations[segment] + blend;
        } else {
            return elevations[segment];
        }
    }

    /**
     * Distance forward around the loop, always in 0..track length.
     */
    private int distanceAhead(int origin, int position) {
        int delta;
        if ((delta = position - origin) < 0) {
            delta += this.trackSpline.getTotalLength();
        }

        return delta;
    }

    private int computeFade(int time) {
        // Ramps to 1.0 over 2000 ms when called with endingTime << 6, since time >> 1 reaches
        // 65536 then.
        return FixedMath.invLerp(0, 65536, time >> 1);
    }

    /**
     * Sets the camera and the curve before the first frame draws.
     */
    private void initCameraView() {
        readPlayerPosition();
        curveAhead = measureCurveAhead();
    }

    private void clearScorePopup() {
        popupState = 0;
    }

    private void clearLapPopup() {
        lapPopupTimer = 0;
    }

    private void setTutorialStepDone(boolean done) {
        tutorialStepDone = done;
    }
}
