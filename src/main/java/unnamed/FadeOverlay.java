package unnamed;

/** The screen shutter that GameCanvas.paint draws: level 0xFFFFFF is open, 0 closed. */
final class FadeOverlay {
    int width;
    int height;
    int level;
}
