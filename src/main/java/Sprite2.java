import javax.microedition.lcdui.Graphics;

//The data that represents the frames and their collision boxes
//lives separately in Sprite2Data, apart from the usage code that
//determines which tile to paint and what box is active.
//There is a one to many relationship between Sprite2Data
//and Sprite2.
class Sprite2 extends Entity {

  static byte[] nullSequence = {0};

  byte[] frameSequence = null;

  private int ticksSinceFrameChange = 0;
  byte frame = 0;
  byte transform = 0;

  Sprite2Data spriteData = null;

  int ticksPerFrame = 0;

  Sprite2() {};
          
  Sprite2(Sprite2Data spriteData) {
    transmogrify(spriteData);
  }

  void transmogrify(Sprite2Data spriteData) {
    this.spriteData = spriteData;
    ticksSinceFrameChange = 0;
    frameSequence = null;
    // Zero means dead to update(), so restart at the first one based frame.
    frame = 1;
  }

  Sprite2Data getSpriteData() { return spriteData; }

  void reset() {
    super.reset();

    ticksSinceFrameChange = 0;
    frame = 1;
    frameSequence = null;
    ticksPerFrame = 0;

    set(ANIMATION_LOOPED, true);
  }

  void update() {
    //if dead or static just skip this immediately, static sprites
    //have a ticksPerFrame of zero
    if(ticksPerFrame == 0 || frame == 0) {
      return;
    }

    // Time is kept in 1/256 tick units, matching the ticksPerFrame scaled by << 8 in playback; at
    // 3 ticks per frame, 768 / 768 advances one frame after three updates.
    ticksSinceFrameChange += 256;

    // A negative ticksPerFrame makes this negative, so the sequence plays in reverse.
    int framesToAdvance = ticksSinceFrameChange / ticksPerFrame;

    if(framesToAdvance != 0) {
      int frameCount = frameSequence == null ? spriteData.frameCount : frameSequence.length;
      //all frame sequences are one based, so zero based it here for normal progression math
      int adjustedFrame = ((frame < 0 ? -frame : frame) - 1) + framesToAdvance;

      //loop advance
      if(framesToAdvance > 0) {
        if(adjustedFrame >= frameCount) {
          //should the animation loop or complete?
          if(is(ANIMATION_LOOPED)) {
            adjustedFrame %= frameCount;
          } else {
            adjustedFrame = (byte)(frameCount - 1);
          }

          set(ANIMATION_COMPLETE, true);
        }
      //loop reverse
      } else {
        if(adjustedFrame < 0) {
          //loop back to end, otherwise play the first frame forever
          if(is(ANIMATION_LOOPED)) {

            // Java's % keeps the dividend's sign, so with 4 frames an index of -1 becomes 4 + -1 =
            // 3, the last frame.
            adjustedFrame = (byte)((frameCount + adjustedFrame % frameCount) % frameCount);
          } else {
            adjustedFrame = 0;
          }

          set(ANIMATION_COMPLETE, true);
        }
      }

      //tick the leftover time
      ticksSinceFrameChange = 0;
      //restore one based frame counter to the sign of the addend
      adjustedFrame += 1;
      // A negative frame keeps its sign, which getRawFrame passes on to the painted frame.
      frame = (byte)(frame < 0 ? -adjustedFrame : adjustedFrame);
    }
  }

  int getRawFrame() {
    //maps the current frame through the frame sequence if one is set,
    //keeping the sign of the frame
    if(frameSequence == null) {
      return frame;
    } else if (frame < 0) {
      // Frames are one based, so frame -2 reads element 1 and negates it.
      return -frameSequence[-frame - 1];
    } else {
      return frameSequence[frame - 1];
    }
  }

  void paint(Graphics g, int x, int y) {
    //grid layout mode
    if((ticksSinceFrameChange & (1 << 31)) != 0) {
      //save the original x and set this pulled apart x to the first destination column
      int sx = x;
      //the number of columns in the grid
      int dimensions = ticksSinceFrameChange & 0xff;
      //current column
      int ix = 0;
      // Grid frames are painted without transform or an on-screen check.
      for (int i = 0; i < frameSequence.length; i++) {
        //paint each frame at the next x position
        spriteData.paint(g, x, y, frameSequence[i], 0);
        //offset the next x by one tile to the right
        x += spriteData.box[2];
        //once the row is full, reset to the first column
        if(++ix == dimensions) {
          ix = 0;
          x = sx;
          //move to the next row of tiles
          y += spriteData.box[3];
        }
      }
    } else {
      //we have to offscreen check this, use the standard saved box
      if(Screen.isOnScreenPixel(x, y, spriteData.box)) {
        spriteData.paint(g, x, y, getRawFrame(), transform);
      }
    }
  }

  //grid or single frame modes
  int getPixelHeight() {
    if((ticksSinceFrameChange & (1 << 31)) != 0) {
      return (ticksSinceFrameChange >>> 8 & 0xff) * spriteData.box[3];
    } else {
      return spriteData.box[3];
    }
  }

  int getPixelWidth() {
    if((ticksSinceFrameChange & (1 << 31)) != 0) {
      return (ticksSinceFrameChange & 0xff) * spriteData.box[2];
    } else {
      return spriteData.box[2];
    }
  }

  int getFrameCount() {
    return frameSequence == null ? spriteData.frameCount : frameSequence.length;
  }

  void destroy() {
    //unhook the class data so it can be gc'd
    spriteData = null;
    frameSequence = null;
  }

  void playback(byte[] frameSequence, int ticksPerFrame, boolean looping) {
    set(IMAGE_GRID, false);
    this.frameSequence = frameSequence;
    this.ticksPerFrame = ticksPerFrame;
    set(ANIMATION_LOOPED, looping);
    set(ANIMATION_COMPLETE, false);
    // This also wipes any grid data packed by setGrid.
    ticksSinceFrameChange = 0;
    // Reversed playback starts on the last one based frame.
    frame = ticksPerFrame < 0 ? (byte)getFrameCount() : 1;
  }

  void playback(int sequenceNo, boolean looping, boolean isPlayReversed) {
    //scale to the 1/256 tick units used by update()
    playback(spriteData.frameSequences[sequenceNo],
        (isPlayReversed ? -spriteData.ticksPerFrame[sequenceNo] : spriteData.ticksPerFrame[sequenceNo]) << 8,
        looping);
  }

  boolean isPlaying(int sequenceNo) {
    // Compares array identity, not contents.
    return frameSequence == spriteData.frameSequences[sequenceNo];
  }

  void setGrid(byte[] frameSequence, int dimensions) {
    //packs the grid mode flag, the column count and the row count into ticksSinceFrameChange
    set(IMAGE_GRID, true);
    // Bit 31 is the grid flag, the low byte is the column count and the next byte the row count,
    // so dimensions must be 1 to 255. With 10 frames and 4 columns: rows = (10 + 3) / 4 = 3.
    ticksSinceFrameChange = (1 << 31) | dimensions | (((frameSequence.length + dimensions - 1) / dimensions) << 8);
    this.frameSequence = frameSequence;
  }

  short[] getCollisionRect() {
    return spriteData.getCollisionRect(getRawFrame());
  }

}
