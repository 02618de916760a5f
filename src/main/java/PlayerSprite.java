/*
 * Drives one sprite of three kinds, chosen by type. Type 0 is steered through moveLeft, moveRight,
 * crouch and dampFall, while update runs its five-state animation machine and handles any carrier
 * or riding sprite. Types 1 and 2 glide on their own between cells of World.stage, clearing or
 * filling a cell after each hop and returning to their spawn point after a run of hops. After the
 * per-type logic, update applies gravity, drag and the landing check, then picks the frame that
 * render draws. Both methods read the sheet that setLevel stores.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends Sprite {

    /**
     * Per-type flag words, indexed by type 0..2. In setType the low 7 bits become input; in
     * update, 0x100 enables gravity and 0x200 enables drag. For type 0, 0x31d & 127 = 0x1d.
     */
    private static int[] typeFlags = new int[] { 0x31d, 0x1000, 0x1000 };
    /**
     * Drag factors in 1/256 units that multiply velocity every tick, so type 0 keeps 160/256 of
     * velX per tick.
     */
    private static final int[] DRAG_Y = new int[]     { 208, 227, 227 };
    private static final int[] DRAG_X = new int[]     { 160, 227, 227 };
    private static final int[] WALK_FORCE = new int[] { 14, 14, 14 };
    private static final int[] RUN_FORCE = new int[]  { 14, 14, 14 };
    private static final int[] JUMP_FORCE = new int[] { 128, 128, 128 };
    private static final int[] MAXSPEED_Y = new int[] { 0, 240, 240 };
    private static final int[] SQUASH_Y = new int[]   { 0, 32, 32 };
    /**
     * These three tables are indexed by state 0..4. They say whether the animation loops, whether
     * it advances with horizontal speed, and whether a separate left-facing frame set follows
     * animBase.
     */
    private static final boolean[] ANIM_LOOP = new boolean[] { true, false, false, true, false };
    private static final boolean[] ANIM_FIXED_WPN = new boolean[] { true, false, false, false, false };
    private static final boolean[] ANIM_DIR_SKIN = new boolean[] { true, true, true, false, false };

    /**
     * Type 0 uses states 0..4 through setState. Types 1 and 2 use 0 to wait, 1 to glide, 2 to act
     * on a cell, and 3 after launchFrom, which their switch leaves untouched.
     */
    public int state;
    public boolean crouching = false;
    public int animBase;
    /**
     * Animation position. Type 0 draws frame animOffset >> 6, so 64 units make one frame.
     */
    public int animOffset;
    public boolean facingLeft;

    /**
     * Glide progress from 0 to 65536, advanced by progressStep on each state-1 tick.
     */
    private int progress;
    private int progressStep;

    /**
     * Cell visits left before returning to spawn. Once it drops below zero, the next target is the
     * spawn point, so hops = n gives n + 1 visits.
     */
    private int hops;
    private int originX;
    private int originY;
    private int targetX;
    private int targetY;
    /**
     * Grid cell chosen as the current target, which state 2 acts on.
     */
    private int cellX;
    private int cellY;

    private SpriteSheet level;

    public PlayerSprite() {
        this.kind = 1;
        this.state = 0;
    }

    public final void clearLevel() {
        this.level = null;
    }

    public final void update() {
        if (this.active) {
            if (this.type == 0) {
                switch (this.state) {
                case 0:
                    if (Math.abs(this.velX) >= 4 || !this.onGround) {
                        break;
                    }
                    // Slow and on the ground: go to state 3, which switches back to 0 once |velX|
                    // exceeds 4.
                    setState(3);
                    break;
                case 1:
                case 4:
                    // States 1 and 4 end as soon as velY turns positive.
                    if (this.velY > 0) {
                        setState(0);
                        break;
                    }
                    break;
                case 2:
                    // State 2 lasts for the 10 ticks that setState gives it, facing against the
                    // horizontal motion, then settles into state 3.
                    this.timer--;
                    if (this.timer >= 0) {
                        if (this.velX < -3) {
                            this.facingLeft = false;
                            break;
                        } else if (this.velX > 3) {
                            this.facingLeft = true;
                            break;
                        }
                    } else {
                        setState(3);
                        break;
                    }
                    break;
                case 3:
                    if (Math.abs(this.velX) > 4) {
                        setState(0);
                        break;
                    }
                    break;
                default:
                    break;
                }
                // Only state 0 ties the animation to ground speed. Other states advance half a
                // frame per tick, except state 3 while riding, which holds frame 0.
                if (ANIM_FIXED_WPN[this.state]) {
                    if (this.onGround) {
                        this.animOffset += this.velX;
                    }
                } else if (this.state != 3 || this.riding == null) {
                    this.animOffset += 32;
                } else {
                    this.animOffset = 0;
                }
                int frameCount = this.level.frameTable[this.animBase].length;
                // Looping states wrap within frameCount * 64, and the others clamp to the last
                // frame. With 4 frames, an offset of 270 becomes 14 when looping or 192 when
                // clamped.
                if (ANIM_LOOP[this.state]) {
                    if (this.animOffset < 0) {
                        this.animOffset += frameCount << 6;
                    }
                    if (this.animOffset >= frameCount << 6) {
                        this.animOffset -= frameCount << 6;
                    }
                } else {
                    if (this.animOffset < 0) {
                        this.animOffset = 0;
                    }
                    if (this.animOffset >= frameCount << 6) {
                        this.animOffset = (frameCount - 1) << 6;
                    }
                }
                // A carrier without a riding link is released: the sprite is pushed by
                // -liftOffset. A kind 2 carrier also has data[0] cleared, and for type 2 its
                // data[1] and data[2] become the world checkpoint.
                if (this.carrier != null) {
                    if (this.riding == null) {
                        this.carrier.push(this, 0, -this.liftOffset);
                        if (((Sprite)this.carrier).kind == 2) {
                            ((Enemy)this.carrier).data[0] = 0;
                            if (this.carrier.type == 2) {
                                World.checkpointSet = true;
                                World.checkpointX = ((Enemy)this.carrier).data[1];
                                World.checkpointY = ((Enemy)this.carrier).data[2];
                                World.switchTo(1);
                            } else if (World.finalStage) {
                                World.switchTo(9);
                            }
                        }
                        this.carrier = null;
                    }
                } else if (this.riding != null
                           && ((Sprite)this.riding).kind == 2
                           && this.riding.type == 2) {
                    ((Enemy)this.riding).data[1] = World.checkpointX;
                    ((Enemy)this.riding).data[2] = World.checkpointY;
                }
            } else if (this.type == 1 || this.type == 2) {
                int nx;
                int ny;
                switch (this.state) {
                case 0:
                    this.animOffset++;
                    this.timer--;
                    if (this.timer >= 0) {
                        break;
                    }
                    // If no suitable cell is found, state stays 0 with timer below zero, so the
                    // search repeats on the next tick.
                    boolean hit = false;
                    if (World.stage != null) {
                        if (this.hops >= 0) {
                            if (this.type == 1) {
                                // Type 1 picks a random column and takes its topmost non-empty
                                // cell. It aims at that cell's horizontal centre, offset 32 within
                                // the 64-unit cell step.
                                cellX = (Widget.random.nextInt() & 255) % World.stage.columns;
                                for (cellY = 0; cellY < World.stage.rows; cellY++) {
                                    if (World.stage.cells[cellX + cellY * World.stage.columns] != 0) {
                                        targetX = World.stage.originX - World.stage.offsets[4] + (64 * cellX) + 32;
                                        targetY = World.stage.originY - World.stage.offsets[3] + (64 * cellY);
                                        hit = true;
                                        break;
                                    }
                                }
                            } else {
                                int idx;
                                // Type 2 needs a non-empty cell below row 2 whose upper-right
                                // neighbour is empty. It aims at the right edge of the row above,
                                // and cellY is stepped back to that row. The column range stops
                                // one short so that cellX + 1 stays inside the row.
                                cellX = (Widget.random.nextInt() & 0xff) % (World.stage.columns - 1);
                                for (cellY = 1; cellY < World.stage.rows; cellY++) {
                                    idx = cellX + cellY * World.stage.columns;
                                    if (World.stage.cells[idx] != 0 && cellY > 2 && World.stage.cells[cellX + 1 + (cellY - 1) * World.stage.columns] == 0) {
                                        targetX = World.stage.originX - World.stage.offsets[4] + (64 * cellX) + 64;
                                        targetY = World.stage.originY - World.stage.offsets[3] + (64 * (cellY - 1));
                                        cellY--;
                                        hit = true;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // With the hops used up, the glide heads back to the spawn point.
                            targetX = this.spawnX;
                            targetY = this.spawnY;
                            hit = true;
                        }
                        if (hit) {
                            originX = posX;
                            originY = posY;
                            nx = targetX - originX;
                            ny = targetY - originY;
                            // progressStep is 2^28 / dist, so longer glides take more ticks. For
                            // example, dist 40960 gives 6553, and progress passes 65536 on the
                            // eleventh tick; a zero distance finishes in one step.
                            int dist = (int)Widget.sqrt((long)(nx * nx + ny * ny));
                            if (dist > 0) {
                                progressStep = (int)(268435456L / dist);
                            } else {
                                progressStep = 65536;
                            }
                            progress = 0;
                            this.state = 1;
                        }
                    }
                    break;
                case 1:
                    nx = targetX - originX;
                    ny = targetY - originY;
                    if (this.type == 1 && this.hops >= 0) {
                        // Type 1 on a hop shortens its vertical span by 640.
                        ny -= 640;
                    }
                    progress += progressStep;
                    // After a return to spawn, the sprite reloads 1 or 2 hops and waits 256..511
                    // ticks. Otherwise one hop is spent and state 2 runs for 20 ticks.
                    if (progress > 65536) {
                        progress = 65536;
                        if (this.hops < 0) {
                            this.hops = 1 + (Widget.random.nextInt() & 1);
                            this.state = 0;
                            this.timer = 256 + (Widget.random.nextInt() & 255);
                        } else {
                            this.hops--;
                            this.state = 2;
                            this.timer = 20;
                        }
                    }
                    // progress >> 8 runs from 0 to 256. The eased factor scales the offset in
                    // 1/256 units, and velocities are zeroed so the physics below adds no drift.
                    int ease = Widget.sine(progress >> 8);
                    posX = originX + (nx * ease >> 8);
                    posY = originY + (ny * ease >> 8);
                    this.velX = 0;
                    this.velY = 0;
                    this.animOffset += 2;
                    break;
                case 2:
                    this.timer--;
                    // At timer 10 the cell changes: type 1 clears it, and type 2 calls setCell
                    // with 2 and a random 0..2, but only when that cell and the next are both
                    // empty.
                    if (this.timer == 10) {
                        if (this.type == 1) {
                            World.stage.clearCell(cellX, cellY);
                        } else {
                            int idx = cellX + cellY * World.stage.columns;
                            if (World.stage.cells[idx] == 0
                                && World.stage.cells[idx + 1] == 0) {
                                World.stage.setCell(cellX, cellY, 2, (Widget.random.nextInt() & 0xff) % 3);
                            }
                        }
                    } else if (this.timer > 10) {
                        this.animOffset += 4;
                    }
                    // The state ends at timer -1, so the next state-0 tick already sees timer
                    // below zero and picks a new target at once.
                    if (this.timer < 0) {
                        this.state = 0;
                    }
                    break;
                default:
                    break;
                }
            }
            // Physics runs only while ridden is null; otherwise the sprite is only marked not
            // dirty.
            if (this.ridden == null) {
                if ((this.flags & 0x100) != 0) {
                    this.velY += this.gravity;
                }
                this.posX += this.velX;
                this.posY += this.velY;
                if ((this.flags & 0x200) != 0) {
                    this.velX = (DRAG_X[this.type] * this.velX) >> 8;
                    this.velY = (DRAG_Y[this.type] * this.velY) >> 8;
                    // Speeds below 8 snap to zero, so drag brings the sprite to a full stop.
                    if (Math.abs(this.velX) < 8) {
                        this.velX = 0;
                    }
                    if (Math.abs(this.velY) < 8) {
                        this.velY = 0;
                    }
                }
                // onGround is cleared before checkLanding, which runs only when input bit 1 is
                // set; the test below reads onGround after that call.
                this.onGround = false;
                // Types 1 and 2 have input 0 until launchFrom sets flags 0x1301, so only a
                // launched one can land here. On landing it bursts, goes inactive, scores 1000 in
                // mode 0 and starts a transition.
                if ((this.input & 1) != 0 && checkLanding(SQUASH_Y[this.type])
                    && (this.type == 1 || this.type == 2) && this.onGround) {
                    World.addBurst(64, 64);
                    this.active = false;
                    if (World.mode == 0) {
                        World.score += 1000;
                    }
                    World.transition(3, 1 + World.levelInfo[3], true);
                }
                if ((this.flags & 4) != 0) {
                    World.stage.cutAt(this);
                }
                if (this.input != 0) {
                    this.dirty = true;
                }
                // While riding, frame and height come from the metrics row one after animBase, or
                // two after when facing left in a direction-skinned state.
                if (this.riding != null) {
                    if (ANIM_DIR_SKIN[this.state]) {
                        this.frameId = this.level.metrics[this.animBase + (this.facingLeft ? 2 : 1)][0];
                        this.height = this.level.metrics[this.animBase + (this.facingLeft ? 2 : 1)][1];
                    } else {
                        this.frameId = this.level.metrics[this.animBase + 1][0];
                        this.height = this.level.metrics[this.animBase + 1][1];
                    }
                }
                super.update();
            } else {
                this.dirty = false;
            }
        }
        // carrier is cleared on every call, even when inactive, so it must be set again before
        // each update.
        this.carrier = null;
    }

    public final void render(Graphics g, boolean overlay) {
        // In the overlay pass, a ridden sprite skips drawing entirely, including the base render.
        if (overlay && this.ridden != null) {
            return;
        }
        if (this.active && this.visible && this.level != null) {
            int[][] anim;
            switch (this.type) {
            case 0:
                // Direction-skinned states use the frame set right after animBase when facing
                // left.
                if (ANIM_DIR_SKIN[this.state]) {
                    anim = this.level.frameTable;
                    int skin = this.animBase + (this.facingLeft ? 1 : 0);
                    this.level.draw(g, this.screenX, this.screenY, anim[skin][this.animOffset >> 6], 0);
                } else {
                    anim = this.level.frameTable;
                    int skin = this.animBase;
                    this.level.draw(g, this.screenX, this.screenY, anim[skin][this.animOffset >> 6], 0);
                }
                break;
            case 1:
            case 2:
                anim = this.level.frameTable;
                int skin = this.animBase;
                // Types 1 and 2 alternate between the first two frames every 4 animOffset units:
                // 4..7 shows frame 1 and 8..11 shows frame 0.
                this.level.draw(g, this.screenX, this.screenY, anim[skin][this.animOffset >> 2 & 1], 0);
                break;
            default:
                break;
            }
        }
        super.render(g, overlay);
    }

    /**
     * Ignored in state 2. Ground and air forces are looked up separately, though the tables hold
     * equal values.
     */
    public final void moveLeft() {
        if (this.state != 2) {
            if (this.onGround) {
                this.velX -= RUN_FORCE[this.type];
            } else {
                this.velX -= WALK_FORCE[this.type];
            }
            this.facingLeft = true;
        }
    }

    public final void moveRight() {
        if (this.state != 2) {
            if (this.onGround) {
                this.velX += RUN_FORCE[this.type];
            } else {
                this.velX += WALK_FORCE[this.type];
            }
            this.facingLeft = false;
        }
    }

    /**
     * Applies an upward impulse when on the ground: 128, or 128 * 320 >> 8 = 160 while crouching.
     * It then enters state 1, even in mid-air.
     */
    public final void crouch() {
        if (this.state != 2) {
            if (this.onGround) {
                if (!this.crouching) {
                    this.velY -= JUMP_FORCE[this.type];
                } else {
                    this.velY -= (JUMP_FORCE[this.type] * 320) >> 8;
                }
            }
            if (this.state != 1) {
                setState(1);
            }
        }
    }

    /**
     * Adds lift only while not rising and not in state 2; for example, s = 128 takes 64 off velY
     * for every type.
     */
    public final void dampFall(int s) {
        if (this.state != 2 && this.velY >= 0) {
            this.velY -= (JUMP_FORCE[this.type] * s) >> 8;
            this.onGround = false;
        }
    }

    /**
     * A change resets animOffset and selects the frame set. Setting the current state again does
     * nothing, so the timer is not restarted.
     */
    public final void setState(int s) {
        if (this.state != s) {
            this.state = s;
            switch (this.state) {
            case 0:
                this.animBase = 0;
                break;
            case 1:
                this.animBase = 4;
                break;
            case 2:
                this.animBase = 2;
                this.timer = 10;
                break;
            case 3:
                this.animBase = 7;
                break;
            case 4:
                this.animBase = 6;
                break;
            default:
                break;
            }
            this.animOffset = 0;
        }
    }

    /**
     * setType restores the table flags, undoing any 0x1301 that launchFrom set. hops starts at
     * 1..4, and the first target search waits for the timer of 32 to run out.
     */
    public final void respawn() {
        if (this.type != 0) {
            setPosition(this.spawnX, this.spawnY, false);
            this.hops = 1 + (Widget.random.nextInt() & 3);
            this.state = 0;
            this.timer = 32;
            this.velX = 0;
            this.velY = 0;
            setType(this.type);
            this.active = true;
        }
    }

    public final boolean collidesWith(Sprite other) {
        return false;
    }

    /**
     * input mirrors the low 7 bits of the flags.
     */
    public final void setType(int t) {
        super.setType(t);
        this.flags = typeFlags[t];
        this.maxSpeedY = MAXSPEED_Y[t];
        this.input = this.flags & 127;
    }

    /**
     * Kept here because update and render read its frameTable and metrics; after clearLevel,
     * render draws nothing of its own.
     */
    public final void setLevel(SpriteSheet level, int x, boolean y) {
        this.level = level;
        super.setLevel(level, x, y);
    }

    /**
     * Type 0 goes into state 2 with a quarter-strength push. Types 1 and 2 take flags 0x1301,
     * which add gravity, drag and the landing check, and move to state 3, which the glide logic
     * leaves alone.
     */
    public final void launchFrom(int dist, int speed, Sprite src) {
        int scale = 256;
        switch (this.type) {
        case 0:
            setState(2);
            scale = 64;
            break;
        case 1:
        case 2:
            this.flags = 0x1301;
            this.input = this.flags & 127;
            this.state = 3;
            break;
        default:
            break;
        }
        // Velocity starts from the offset between position and anchor.
        this.velX = this.posX - this.anchorX;
        this.velY = this.posY - this.anchorY;
        // dist goes through sqrt and is shifted down 8 bits. f then falls from 256 at distance 0
        // to 0 at distance speed; speed 100 and distance 25 give f = 192. speed must not be zero.
        dist = (int)Widget.sqrt((long)dist) >> 8;
        int f = (speed - dist << 8) / speed;
        int dx = (this.posX - src.posX) * f;
        int dy = (this.posY - src.posY) * f;
        // The push along the line from src is divided by the distance and skipped at distance 0,
        // which also avoids dividing by zero.
        if (dist > 0) {
            int ddx = dx / dist;
            int ddy = dy / dist;
            this.velX += (ddx * scale) >> 8;
            this.velY += (ddy * scale) >> 8;
        }
    }
}
