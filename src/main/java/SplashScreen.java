/*
 * Shows each frame of a splash sheet in turn with a sideways ripple, then waits for a tap. In each
 * frame's cycle, holdTimer counts down while wobble rises; then flipPhase reverses the ripple
 * direction and wobble falls, and once it reaches zero the next frame starts. A key press skips
 * straight to the finished state, flagged 0x40. paint reads step, wobble and flipPhase and draws
 * the current frame as 32 strips, each shifted by its own lagging phase. loadLogo must run before
 * paint or update.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Widget {

    /**
     * 1-based frame of the logo sheet; paint draws nothing once it passes frameCount.
     */
    private int step = 1;
    private int holdTimer = 40;
    private int wobble = 0;
    private int flipPhase = 0;
    private SpriteSheet logo = null;

    public final void loadLogo(int viewHeight) throws IOException {
        this.logo = SpriteSheet.load("/splash.s2", null, viewHeight);
    }

    public final void paint(Graphics g) {
        Display.fill(g, 0xffffff);
        if (this.step <= this.logo.frameCount) {
            // Logo height split into 32 strips in 1/256 units: a 64-pixel logo gives 512, or two
            // pixels per strip.
            int slice = (this.logo.offsets[3] << 8) / 32;
            int top = Display.viewY + ((Display.width - this.logo.offsets[3]) >> 1);
            int left = Display.viewX + ((Display.height - this.logo.offsets[2]) >> 1);
            int prevY = 0;
            Display.beginFrame();
            for (int i = 0; i < 32; i++) {
                // Each lower strip lags the wobble by 4, clamped to 0..256, so the shift travels
                // down the logo as a wave.
                int phase = this.wobble - (i * 4);
                if (phase < 0) {
                    phase = 0;
                }
                if (phase > 256) {
                    phase = 256;
                }
                int offset = ((256 - Widget.sine(phase)) * this.logo.offsets[2]) >> 7;
                // An odd flipPhase mirrors the shift, so each cycle swings the other way.
                if ((this.flipPhase & 1) != 0) {
                    offset = -offset;
                }
                int bottom = top + ((slice * (i + 1)) >> 8);
                // The whole frame is drawn on every pass, and this clip lets only the current
                // strip show.
                g.setClip(Display.viewX, prevY, Display.height, bottom - prevY);
                prevY = bottom;
                this.logo.draw(g, left + offset, top, this.step, 0);
            }
            Display.endFrame(g, true);
        }
    }

    public final void update() {
        if (!Display.isBusy()) {
            // Flag 0x40 marks the end: the view creeps by one each tick, and a tap sets flag 1.
            if (hasFlag(0x40)) {
                Display.moveView(0, -1);
                if (Display.consumeTap()) {
                    setFlag(1, true);
                }
            } else {
                if (this.step < this.logo.frameCount) {
                    Display.moveView(0, -24);
                }
                // Any of these keys ends the splash at once.
                if ((Display.keys() & 0x2000300) != 0) {
                    setFlag(0x40, true);
                } else {
                    // Over the hold, wobble climbs 16 per tick to its cap of 384. At holdTimer 0
                    // the direction flips, and wobble then drops 16 per tick; the next frame
                    // starts on the tick after wobble reaches 0.
                    this.holdTimer--;
                    if (this.holdTimer <= 0) {
                        if (this.holdTimer == 0) {
                            this.flipPhase++;
                            if (this.step == this.logo.frameCount) {
                                Display.moveView(0, -1);
                            }
                        }
                        if (this.wobble <= 0) {
                            this.step++;
                            if (this.step > this.logo.frameCount) {
                                setFlag(0x40, true);
                            } else {
                                this.holdTimer = 40;
                            }
                        } else {
                            this.wobble -= 16;
                            if (this.wobble < -128) {
                                this.wobble = -128;
                            }
                        }
                    } else {
                        this.wobble += 16;
                        if (this.wobble > 384) {
                            this.wobble = 384;
                        }
                    }
                }
            }
        }
    }
}
