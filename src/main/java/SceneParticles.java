/*
 * Simulates and draws a fixed pool of particles kept in one flat int array with nine ints per
 * slot; a slot whose time value is zero is free. The emit methods fill free slots and applyBlast
 * pushes live ones. update advances each live slot by gravity, drag, wind, frame animation and
 * level collision, caches its screen position, and rebuilds the node's culling rectangle from the
 * moved particles. paint and postPaint draw those cached positions as sprite frames or, for the
 * electricity sub type, as joined lines. create must run before any other method touches the pool,
 * and setSprite must run before particles are drawn as sprites.
 */
import javax.microedition.lcdui.Graphics;

final class SceneParticles extends SceneNode {
    static final int TYPE_STARS = 0;
    static final int TYPE_SMOKE = 1;
    static final int TYPE_FIRE = 3;
    static final int TYPE_BUBBLES = 4;
    static final int TYPE_ELECTRICITY = 5;
    static final int TYPE_LEAVES = 6;
    static final int TYPE_MENU_BRICKS = 7;
    static final int FLAG_GRAVITY = 1;
    static final int FLAG_TIMEOUT = 2;
    static final int FLAG_COLLIDE_LEVEL = 4;
    static final int FLAG_DRAG = 8;
    static final int FLAG_PLAY_FRAMES = 16;
    static final int SUB_TYPE_VOID = 0;
    static final int SUB_TYPE_LEAVES = 1;
    static final int SUB_TYPE_ELECTRICITY = 2;
    /**
     * Bounce factor out of 256 applied to vertical speed after a level hit: the default 224 keeps
     * 7/8 of the speed, so a fall at 512 comes back up at -448.
     */
    int bounce = 224;
    /**
     * Multiplier out of 256 applied to both velocity parts each update when FLAG_DRAG is set, and
     * to horizontal speed for leaves.
     */
    int drag;
    /**
     * Countdown reloaded after every frame step, so a frame advances once every animSpeed + 1
     * updates.
     */
    int animSpeed;
    int subType;
    private Sprite2Data sprite = null;
    /**
     * Sprite box converted into particle position units: x, y, width and height, then half width
     * and half height.
     */
    private int[] spriteRect = {0,0,0,0,0,0};
    /**
     * Offsets of each value inside a particle's nine-int slot; slot p starts at p *
     * PARTICLE_NUM_VAR.
     */
    private static final int PARTICLE_VAR_TIME = 0;
    private static final int PARTICLE_VAR_X = 1;
    private static final int PARTICLE_VAR_Y = 2;
    private static final int PARTICLE_VAR_VELX = 3;
    private static final int PARTICLE_VAR_VELY = 4;
    private static final int PARTICLE_VAR_FRAME = 5;
    private static final int PARTICLE_VAR_OUTX = 6;
    private static final int PARTICLE_VAR_OUTY = 7;
    private static final int PARTICLE_VAR_INITDELAY = 8;
    private static final int PARTICLE_NUM_VAR = 9;
    private int numParticles;
    private int[] particles;
    /**
     * True when the last update moved no particle, so both paint paths skip drawing.
     */
    private boolean noParticles;
    private int spriteOffsetX;
    private int spriteOffsetY;
    int boltColor;
    int boltEdgeColor;
    int misc3;
    private boolean applyGravity;
    private boolean timeOut;
    private boolean collide;
    private boolean applyDrag;
    private boolean playFrames;

    SceneParticles() {
        classType = CLASS_TYPE_PARTICLES;
    }

    void create(int numParticles) {
        this.numParticles = numParticles;
        // All slots start zeroed, so every particle begins free.
        particles = new int[PARTICLE_NUM_VAR * numParticles];
    }

    void destroy() {
        sprite = null;
        particles = null;
    }

    void update() {
        if(enabled) {
            int t, v, x2, y2, prevY;
            int minX=0, minY=0, maxX=0, maxY=0;

            // The node's own motion only shifts where later emitParticle calls spawn; particles
            // already emitted keep their own coordinates.
            posX += velX;
            posY += velY;

            // update particles
            boolean first = true;
            int offset = 0;
            for(int p=0; p<numParticles; p++) {
                // A zero time value marks a free slot, and free slots are skipped entirely.
                if(particles[offset+PARTICLE_VAR_TIME] > 0) {
                    // While the start delay runs, the particle is neither moved nor counted in the
                    // culling box.
                    if(particles[offset+PARTICLE_VAR_INITDELAY] > 0) {
                        particles[offset+PARTICLE_VAR_INITDELAY]--;
                    }
                    else {
                        if(applyGravity) {
                            particles[offset+PARTICLE_VAR_VELY] += gravity;
                        }

                        if(applyDrag) {
                            particles[offset+PARTICLE_VAR_VELX] = (particles[offset+PARTICLE_VAR_VELX] * drag) >> 8;
                            particles[offset+PARTICLE_VAR_VELY] = (particles[offset+PARTICLE_VAR_VELY] * drag) >> 8;
                        }

                        // With FLAG_TIMEOUT the time counts down, and the slot frees itself on
                        // reaching zero. Without it the time counts up, and the slot lives until
                        // its animation ends or leaves drop it.
                        if(timeOut) {
                            particles[offset+PARTICLE_VAR_TIME]--;
                        }
                        else {
                            particles[offset+PARTICLE_VAR_TIME]++;
                        }

                        if(playFrames && sprite != null) {
                            // The frame value packs the countdown in bits 8 to 15 and the frame
                            // index in the low byte. For example, 0x0302 is frame 2 with three
                            // updates left.
                            t = (particles[offset+PARTICLE_VAR_FRAME] & 0xff00) >> 8;
                            v = particles[offset+PARTICLE_VAR_FRAME] & 0xff;
                            if(t == 0) {
                                t = animSpeed;
                                v++;
                                if(hasFrameSequence) {
                                    if(v >= sprite.frameSequences[currentFrameSequence].length) {
                                        // When the last frame is passed, a non-expiring particle
                                        // ends by freeing its slot, while a timed particle wraps
                                        // back to frame 0 and lives on.
                                        if(!timeOut) {
                                            particles[offset+PARTICLE_VAR_TIME] = 0;
                                        }
                                        else {
                                            v = 0;
                                        }
                                    }
                                }
                                else {
                                    if(v >= sprite.frameCount) {
                                        if(!timeOut) {
                                            particles[offset+PARTICLE_VAR_TIME] = 0;
                                        }
                                        else {
                                            v = 0;
                                        }
                                    }
                                }
                            }
                            else {
                                t--;
                            }
                            particles[offset+PARTICLE_VAR_FRAME] = (v & 0xff) | ((t & 0xff) << 8);
                        }

                        // Keeps only the 256-unit row of the old position, so the collision test
                        // below fires only when the particle moves down into a new row.
                        prevY = particles[offset+PARTICLE_VAR_Y] & 0xffffff00;

                        if(subType == SceneParticles.SUB_TYPE_LEAVES) {
                            // Leaves more than 256 units outside the camera rectangle are freed
                            // rather than simulated.
                            if(particles[offset+PARTICLE_VAR_X] <= Game.camRect[0] + Game.camRect[2] + 256 && particles[offset+PARTICLE_VAR_Y] <= Game.camRect[1] + Game.camRect[3] + 256 && particles[offset+PARTICLE_VAR_X] >= Game.camRect[0] - 256 && particles[offset+PARTICLE_VAR_Y] >= Game.camRect[1] - 256) {
                                // animate leaves
                                t = (particles[offset+PARTICLE_VAR_TIME] & 0xffff) - 32768;
                                // The low 16 bits of the time value hold a random-walk wobble
                                // centred on 32768. Each update moves it by -256 to 255, and it is
                                // clamped to within 2048 of the centre.
                                t += ((Entity.random.nextInt() & 0x1ff) - 256);
                                if(t < -2048) {
                                    t = -2048;
                                }
                                if(t > 2048) {
                                    t = 2048;
                                }
                                // Setting bit 0x10000 keeps the time value above zero, so the leaf
                                // stays alive however the wobble moves.
                                particles[offset+PARTICLE_VAR_TIME] = 32768 + t | 0x10000;
                                // Wind is scaled by the wobble: at t = 1024 the leaf gets twice
                                // the wind, and at t = -1024 none.
                                particles[offset+PARTICLE_VAR_VELX] += Game.windVelX + ((Game.windVelX * t) >> 10);
                                v = particles[offset+PARTICLE_VAR_VELX];
                                if(v > 16) {
                                    v = 16;
                                }
                                if(v < -16) {
                                    v = -16;
                                }
                                particles[offset+PARTICLE_VAR_VELY] += (Game.windVelY * (16 - Math.abs(v))) >> 4;
                                // Picks the frame from the clamped horizontal speed. v = -16 gives
                                // frame 0, and v = 16 gives (32 * (frameCount - 1)) >> 5 =
                                // frameCount - 1. This overwrites any value written by the frame
                                // animation above.
                                particles[offset+PARTICLE_VAR_FRAME] = ((v + 16) * (sprite.frameCount-1)) >> 5;

                                particles[offset+PARTICLE_VAR_VELX] = (particles[offset+PARTICLE_VAR_VELX] * drag) >> 8;
                                // Vertical damping grows with sideways speed: at v = 0 it keeps
                                // 160/256, and at |v| = 16 it keeps 192/256.
                                particles[offset+PARTICLE_VAR_VELY] = (particles[offset+PARTICLE_VAR_VELY] * (160 + (Math.abs(v) << 1))) >> 8;
                            }
                            else {
                                particles[offset+PARTICLE_VAR_TIME] = 0;
                            }
                        }

                        particles[offset+PARTICLE_VAR_X] += particles[offset+PARTICLE_VAR_VELX];
                        particles[offset+PARTICLE_VAR_Y] += particles[offset+PARTICLE_VAR_VELY];

                        x2 = particles[offset+PARTICLE_VAR_X];
                        y2 = particles[offset+PARTICLE_VAR_Y];

                        if(collide && ((particles[offset+PARTICLE_VAR_Y] & 0xffffff00) > prevY && Game.collidingMap(x2, y2))) {
                            y2 = y2 & 0xffffff00;
                            // Snaps the particle to one unit above the row it entered and reflects
                            // its vertical speed, scaled by bounce.
                            particles[offset+PARTICLE_VAR_Y] = y2 - 1;
                            particles[offset+PARTICLE_VAR_VELY] = -((particles[offset+PARTICLE_VAR_VELY] * bounce) >> 8);
                        }

                        // The first particle moved this update seeds the box. After that, each
                        // position can only widen minX/maxX and minY/maxY.
                        if(first) {
                            minX = x2;
                            maxX = x2;
                            minY = y2;
                            maxY = y2;
                            first = false;
                        }
                        else {
                            if(x2 < minX) {
                                minX = x2;
                            }
                            else if(x2 > maxX) {
                                maxX = x2;
                            }
                            if(y2 < minY) {
                                minY = y2;
                            }
                            else if(y2 > maxY) {
                                maxY = y2;
                            }
                        }

                        // Converts world units to screen pixels at 48 per 256 and subtracts the
                        // camera. Subtracting the sprite's half size first makes the position the
                        // sprite centre.
                        particles[offset+PARTICLE_VAR_OUTX] = (((x2 - spriteOffsetX) * 48) >> 8) - Game.currentCameraX;
                        particles[offset+PARTICLE_VAR_OUTY] = (((y2 - spriteOffsetY) * 48) >> 8) - Game.currentCameraY;
                    }
                }
                offset += PARTICLE_NUM_VAR;
            }
            // first is still true only if no particle moved this update.
            noParticles = first;

            cullingRect[0] = minX;
            cullingRect[1] = minY;
            cullingRect[2] = maxX - minX;
            cullingRect[3] = maxY - minY;
            // Widens the box by half a sprite on the left and top and by a whole sprite in width
            // and height, so sprites at the edges stay inside. An empty pool leaves a zero box at
            // the origin.
            if(!first) {
                cullingRect[0] -= spriteRect[4];
                cullingRect[1] -= spriteRect[5];
                cullingRect[2] += spriteRect[2];
                cullingRect[3] += spriteRect[3];
            }
            // Entries 4 and 5 hold the half extents of the box.
            cullingRect[4] = cullingRect[2] >> 1;
            cullingRect[5] = cullingRect[3] >> 1;

            super.update();
        }
    }

    void paint(Graphics g, boolean onlyUntagged) {
        // With onlyUntagged set, nodes that have a parent are skipped here.
        if(onlyUntagged && parentNode != null) {
            return;
        }

        if(enabled && !noParticles && visible) {
            paintParticles(g);
        }
    }

    void postPaint(Graphics g) {
        // Draws only nodes with no parent; parented nodes are drawn through paint.
        if(parentNode != null) {
            return;
        }

        if(enabled && !noParticles && visible) {
            paintParticles(g);
        }
    }

    void paintParticles(Graphics g) {
        int px, py;
        int offset = 0;
        if(subType != SceneParticles.SUB_TYPE_ELECTRICITY) {
            for(int p=0; p<numParticles; p++) {
                // Delayed particles are skipped because update has not yet given them a screen
                // position.
                if(particles[offset+PARTICLE_VAR_TIME] > 0 && particles[offset+PARTICLE_VAR_INITDELAY] == 0) {
                    px = particles[offset+PARTICLE_VAR_OUTX];
                    if(px != -6581) { // -6581 marks a particle without a screen position yet
                        py = particles[offset+PARTICLE_VAR_OUTY];
                        int frame = 0;
                        int val = particles[offset+PARTICLE_VAR_FRAME] & 0xff;
                        if(hasFrameSequence) {
                            // Indices past the end of the sequence, or sequence entries above
                            // frameCount, fall back to frame 0.
                            if(val < sprite.frameSequences[currentFrameSequence].length) {
                                frame = sprite.frameSequences[currentFrameSequence][val];
                                if(frame > sprite.frameCount) {
                                    frame = 0;
                                }
                            }
                        }
                        else {
                            // Without sequences the stored index is shifted up by one before it is
                            // passed to sprite.paint.
                            frame = val + 1;
                        }
                        sprite.paint(g, px, py, frame, 0);
                    }
                }
                offset += PARTICLE_NUM_VAR;
            }
        }
        else { // lightning effect
            // Slots are walked in order. xa and ya carry the previous live point's screen
            // position, and col1 and col2 carry the colours set by the most recent root point.
            int colorScale=0, xa=0, ya=0, col1=0, col2=0;
            for(int p=0; p<numParticles; p++) {
                if(particles[offset+PARTICLE_VAR_TIME] > 0) {
                    // A point flagged 128 by emitElectricity is joined to the point before it. It
                    // gets a centre line in the bolt colour, plus edge lines one pixel above and
                    // below.
                    if((particles[offset+PARTICLE_VAR_FRAME] & 0x80) != 0) {
                        g.setColor(col2);
                        g.drawLine(xa, ya+1, particles[offset+PARTICLE_VAR_OUTX], particles[offset+PARTICLE_VAR_OUTY]+1);
                        g.drawLine(xa, ya-1, particles[offset+PARTICLE_VAR_OUTX], particles[offset+PARTICLE_VAR_OUTY]-1);
                        
                        g.setColor(col1);
                        g.drawLine(xa, ya, particles[offset+PARTICLE_VAR_OUTX], particles[offset+PARTICLE_VAR_OUTY]);
                    }
                    else {
                        // A root point sets the brightness from its remaining time: time 1 gives
                        // 128, and time 3 or more is capped at 256.
                        colorScale = 64 + (particles[offset+PARTICLE_VAR_TIME] << 6);
                        if(colorScale > 256) {
                            colorScale = 256;
                        }
                        col1 = Entity.scaleColor(0, boltColor, colorScale);
                        col2 = Entity.scaleColor(0, boltEdgeColor, colorScale);
                    }

                    xa = particles[offset+PARTICLE_VAR_OUTX];
                    ya = particles[offset+PARTICLE_VAR_OUTY];
                }
                offset += PARTICLE_NUM_VAR;
            }
        }
    }

    /**
     * Needs pointCount consecutive free slots and emits nothing if there is no such run.
     * The count must be at least 2, because the step is divided by count - 1.
     */
    void emitElectricity(int sx, int sy, int tx, int ty, int time, int pointCount) {
        // Stays false unless a run of pointCount free slots is found before the end of the pool.
        boolean foundArea = false;
        boolean middle;
        int candidateStart = 0;
        int candidateAt = 0;
        int candidateCount = 0;
        int x2, y2;

        // find an offset with free particles we can use for the effect
        int offset = 0;
        for(int p=0; p<numParticles; p++) {
            if(particles[offset+PARTICLE_VAR_TIME] == 0) {
                // A free slot after a used one starts a new run at p. A used slot resets the run,
                // so only consecutive free slots count.
                if(candidateStart == 0) {
                    candidateStart = 1;
                    candidateAt = p;
                    candidateCount = 1;
                }
                else {
                    candidateCount++;
                }

                if(candidateCount == pointCount) {
                    foundArea = true;
                    break;
                }
            }
            else if(candidateStart != 0) {
                candidateStart = 0;
            }
            offset += PARTICLE_NUM_VAR;
        }

        if(foundArea) {
            // Jumps to the first slot of the run that was found.
            offset = candidateAt * PARTICLE_NUM_VAR;

            // The step is kept with 8 extra fraction bits. For example, from 0 to 1000 with 5
            // points, dx = 256000 / 4 = 64000, and point 2 lands at (64000 * 2) >> 8 = 500.
            int dx = ((tx - sx) << 8) / (pointCount - 1);
            int dy = ((ty - sy) << 8) / (pointCount - 1);

            for(int p=0; p<pointCount; p++) {
                if(p == 0) {
                    particles[offset+PARTICLE_VAR_FRAME] = 0; // root
                    middle = false;
                }
                else  {
                    particles[offset+PARTICLE_VAR_FRAME] = 128; // connected to the previous point
                    if(p == pointCount - 1) {
                        middle = false;
                    } else {
                        middle = true;
                    }
                }

                // These are used as absolute positions; the node position is not added.
                x2 = sx + ((dx * p) >> 8);
                y2 = sy + ((dy * p) >> 8);

                if(middle) {
                    // Inner points get a random offset of (r - 256) / 4, which is -64 to 63, and a
                    // drift speed of (r - 256) / 16, which is -16 to 15. The two end points stay
                    // fixed and still.
                    particles[offset+PARTICLE_VAR_X] = x2 + ((((Entity.random.nextInt() & 0x1ff) - 256) * (64 << 8)) >> 16);
                    particles[offset+PARTICLE_VAR_Y] = y2 + ((((Entity.random.nextInt() & 0x1ff) - 256) * (64 << 8)) >> 16);
                    particles[offset+PARTICLE_VAR_VELX] = (((Entity.random.nextInt() & 0x1ff) - 256) * (16 << 8)) >> 16;
                    particles[offset+PARTICLE_VAR_VELY] = (((Entity.random.nextInt() & 0x1ff) - 256) * (16 << 8)) >> 16;
                }
                else {
                    particles[offset+PARTICLE_VAR_X] = x2;
                    particles[offset+PARTICLE_VAR_Y] = y2;
                    particles[offset+PARTICLE_VAR_VELX] = 0;
                    particles[offset+PARTICLE_VAR_VELY] = 0;
                }

                // Every point of the bolt shares the same time, so with a timeout the points
                // expire together.
                particles[offset+PARTICLE_VAR_TIME] = time;
                offset += PARTICLE_NUM_VAR;
            }
        }
    }

    void emitParticle(int x, int y, int velX, int velY, int time, int initialDelay) {
        // A time of zero or less is ignored, because zero would mark the slot as free.
        if(time > 0) {
            int offset = 0;
            for(int p=0; p<numParticles; p++) {
                // Takes the first free slot. When the pool is full, the particle is dropped
                // silently.
                if(particles[offset+PARTICLE_VAR_TIME] == 0) {
                    particles[offset+PARTICLE_VAR_INITDELAY] = initialDelay;
                    // The position and velocity given are relative: the node's current position
                    // and velocity are added.
                    particles[offset+PARTICLE_VAR_X] = x + posX;
                    particles[offset+PARTICLE_VAR_Y] = y + posY;
                    particles[offset+PARTICLE_VAR_VELX] = velX + this.velX;
                    particles[offset+PARTICLE_VAR_VELY] = velY + this.velY;
                    // Marks the screen position as unset until the next update computes it.
                    particles[offset+PARTICLE_VAR_OUTX] = -6581;
                    // Starts at frame 0 with the countdown set to animSpeed.
                    particles[offset+PARTICLE_VAR_FRAME] = animSpeed << 8;
                    particles[offset+PARTICLE_VAR_TIME] = time;
                    return;
                }
                offset += PARTICLE_NUM_VAR;
            }
        }
    }

    /**
     * Same as emitParticle, except the position and velocity are taken as given, without adding
     * the node's.
     */
    void emitParticleAbs(int x, int y, int velX, int velY, int time, int initialDelay) {
        if(time > 0) {
            int offset = 0;
            for(int p=0; p<numParticles; p++) {
                if(particles[offset+PARTICLE_VAR_TIME] == 0) {
                    particles[offset+PARTICLE_VAR_INITDELAY] = initialDelay;
                    particles[offset+PARTICLE_VAR_X] = x;
                    particles[offset+PARTICLE_VAR_Y] = y;
                    particles[offset+PARTICLE_VAR_VELX] = velX;
                    particles[offset+PARTICLE_VAR_VELY] = velY;
                    particles[offset+PARTICLE_VAR_OUTX] = -6581;
                    particles[offset+PARTICLE_VAR_FRAME] = animSpeed << 8;
                    particles[offset+PARTICLE_VAR_TIME] = time;
                    return;
                }
                offset += PARTICLE_NUM_VAR;
            }
        }
    }

    void applyBlast(int cx, int cy, int force, int radius) {
        int offset = 0;
        int dx, dy, dist;

        // Compares squared distances, so no square root is taken for particles outside the radius.
        radius *= radius;

        for(int p=0; p<numParticles; p++) {
            if(particles[offset+PARTICLE_VAR_TIME] > 0) {
                dx = particles[offset+PARTICLE_VAR_X] - cx;
                dy = particles[offset+PARTICLE_VAR_Y] - cy;
                dist = (dx * dx) + (dy * dy);
                // A particle exactly at the centre has no direction and is left alone.
                if(dist < radius && dist > 0) {
                    dist = (int)Entity.fpSqrtFast(dist) >> 8;
                    if(dist > 0) {
                        // Adds the offset from the centre times force, divided by the reduced
                        // root, so a positive force pushes particles away from the centre.
                        particles[offset+PARTICLE_VAR_VELX] += (dx * force) / dist;
                        particles[offset+PARTICLE_VAR_VELY] += (dy * force) / dist;
                    }
                }
            }
            offset += PARTICLE_NUM_VAR;
        }
    }

    void setSprite(Sprite2Data sprite, int animSpeed, boolean middleJustified) {
        // A null sprite is ignored and the previous sprite stays in use.
        if(sprite != null) {
            this.sprite = sprite;
            if(this.sprite.frameSequences != null) {
                hasFrameSequence = true;
            }
            else {
                hasFrameSequence = false;
            }
            // Converts the sprite box to particle units, the inverse of the 48/256 scaling in
            // update. For example, a width of 24 becomes 128.
            spriteRect[0] = (this.sprite.box[0] << 8) / 48;
            spriteRect[1] = (this.sprite.box[1] << 8) / 48;
            spriteRect[2] = (this.sprite.box[2] << 8) / 48;
            spriteRect[3] = (this.sprite.box[3] << 8) / 48;
            spriteRect[4] = spriteRect[2] >> 1;
            spriteRect[5] = spriteRect[3] >> 1;

            // Half the sprite size is used as the draw offset, so particle positions mark sprite
            // centres.
            spriteOffsetX = spriteRect[4];
            spriteOffsetY = spriteRect[5];
        }
    }

    void setProperties(int flags) {
        applyGravity = (flags & SceneParticles.FLAG_GRAVITY) != 0;
        timeOut = (flags & SceneParticles.FLAG_TIMEOUT) != 0;
        collide = (flags & SceneParticles.FLAG_COLLIDE_LEVEL) != 0;
        applyDrag = (flags & SceneParticles.FLAG_DRAG) != 0;
        playFrames = (flags & SceneParticles.FLAG_PLAY_FRAMES) != 0;

        // Only the FLAG_POST_PAINT bit is kept in properties; every other property bit is cleared.
        properties = flags & FLAG_POST_PAINT;
    }
}
