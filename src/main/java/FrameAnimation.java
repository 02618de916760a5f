/*
 * Animates or tiles frames from a SpriteSheet. In sequence mode, update advances a 1-based
 * frameIndex at a rate set by speed, using packed as a tick accumulator, and draw shows the
 * current frame. After setFrames, packed holds a grid layout instead, and draw, getWidth and
 * getHeight treat the frames array as tiles laid out in rows. setTileSet and reset go back to
 * sequence mode at the first frame.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameAnimation extends Widget {

    /**
     * This field has two uses: a tick accumulator in sequence mode, or, with the high bit set, the
     * grid's column count in the low byte and its row count in the next byte.
     */
    private int packed = 0;

    /**
     * This is a 1-based position in the sequence, and 0 stops update. Its sign is kept through
     * every step, and it negates the value that currentFrame returns.
     */
    public byte frameIndex = 0;
    public byte flipMode = 0;
    public SpriteSheet tileSet = null;
    public int speed = 0;
    /**
     * An optional list of sheet frame numbers; when it is null, the sheet's own frames are stepped
     * through directly.
     */
    public byte[] frames = null;

    public FrameAnimation() {
    }

    public FrameAnimation(SpriteSheet sheet) {
        setTileSet(sheet);
    }

    public final void setTileSet(SpriteSheet sheet) {
        this.tileSet = sheet;
        this.packed = 0;
        this.frames = null;
        this.frameIndex = 1;
    }

    public final void reset() {
        super.reset();
        this.packed = 0;
        this.frameIndex = 1;
        this.frames = null;
        this.speed = 0;
        // Flag 0x80 makes the sequence wrap instead of stopping at an end.
        setFlag(0x80, true);
    }

    public final void update() {
        if (this.speed != 0 && this.frameIndex != 0) {
            // Each call adds 256, so speed is the number of 1/256 ticks per frame. With speed 512,
            // the second call gives adv 1. A negative speed gives a negative adv and plays the
            // sequence backwards.
            this.packed += 256;
            int adv = this.packed / this.speed;
            if (adv != 0) {
                int total = this.frames == null ? this.tileSet.frameCount : this.frames.length;
                // Convert to a 0-based index and add the step; the sign of frameIndex is stripped
                // here and restored below.
                int idx = (this.frameIndex < 0 ? -this.frameIndex : this.frameIndex) - 1 + adv;
                if (adv > 0) {
                    if (idx >= total) {
                        if (hasFlag(0x80)) {
                            idx %= total;
                        } else {
                            idx = (byte)(total - 1);
                        }
                        // Flag 0x40 records that an end was reached, whether the sequence wrapped
                        // or clamped.
                        setFlag(0x40, true);
                    }
                } else if (idx < 0) {
                    if (hasFlag(0x80)) {
                        // Stepping back from idx 0 with 4 frames gives idx -1, and 4 + (-1 % 4) =
                        // 3, which is the last frame.
                        idx = (byte)(total + idx % total);
                    } else {
                        idx = 0;
                    }
                    setFlag(0x40, true);
                }
                // Any surplus in the accumulator is dropped, so each frame change restarts the
                // count.
                this.packed = 0;
                /* move to next frame in list */
                idx++;
                this.frameIndex = (byte)(this.frameIndex < 0 ? -idx : idx);
            }
        }
    }

    public final int currentFrame() {
        int ref;
        if (this.frames == null) {
            ref = this.frameIndex;
        } else if (this.frameIndex < 0) {
            // A negative index reads the same slot and negates the stored frame number.
            ref = -this.frames[-this.frameIndex - 1];
        } else {
            ref = this.frames[this.frameIndex - 1];
        }
        return ref;
    }

    public final void draw(Graphics g, int x, int y) {
        if ((this.packed & 0x80000000) != 0) {
            int ox = x;
            int cols = this.packed & 255;
            int rowPos = 0;
            // Tiles are laid left to right and wrap to a new row after cols frames; each row moves
            // y down by one tile height.
            for (int i = 0; i < this.frames.length; i++) {
                this.tileSet.draw(g, ox, y, this.frames[i], 0);
                ox += this.tileSet.offsets[2];
                if (++rowPos == cols) {
                    rowPos = 0;
                    ox = x;
                    y += this.tileSet.offsets[3];
                }
            }
        } else if (Display.visible(x, y, this.tileSet.offsets)) {
            // Only sequence mode is checked against the view before drawing.
            this.tileSet.draw(g, x, y, currentFrame(), this.flipMode);
        }
    }

    public final int getHeight() {
        if ((this.packed & 0x80000000) != 0) {
            int rows = (this.packed >>> 8) & 255;
            return this.tileSet.offsets[3] * rows;
        }
        return this.tileSet.offsets[3];
    }

    public final int getWidth() {
        if ((this.packed & 0x80000000) != 0) {
            int cols = this.packed & 255;
            return this.tileSet.offsets[2] * cols;
        }
        return this.tileSet.offsets[2];
    }

    public final void setFrames(byte[] sequence, int rowWidth) {
        // Flag 0x100 is set when a grid is installed. rowWidth must be non-zero and below 256 to
        // fit the low byte. For example, 5 frames at width 2 give (5 + 1) / 2 = 3 rows.
        setFlag(0x100, true);
        // high bit marks a grid; low byte holds the columns, the next byte the rows
        this.packed = 0x80000000 | rowWidth | ((sequence.length + rowWidth - 1) / rowWidth << 8);
        this.frames = sequence;
    }
}
