import java.util.Random;

import javax.microedition.lcdui.Graphics;

// coordinates
// a subpixel system is used, where 1 pixel is divided into 256 subpixels
class Entity
{
	// entity types
	static final byte TYPE_UNSPECIFIED = 0;

	// entity state bits
	static final int INVISIBLE = 1 << 0;
	static final int INACTIVE = 1 << 1;
	static final int DRAW_FIRST = 1 << 2;
	static final int COLLIDABLE = 1 << 3;
	static final int DISMISSABLE = 1 << 4;
	static final int CLR_BACK = 1 << 5;
	/**
	 * Bits from 6 up mean different things in each flag group (SKIP_INTRO, READY, IN_GAME and
	 * ANIMATION_COMPLETE are all bit 6), so test a flag only on entities that use its group.
	 */
	static final int SKIP_INTRO = 1 << 6;
	static final int READY = 1 << 6;
	static final int RESOURCES_LOADED = 1 << 7;
	static final int IGNORE_KEYS = 1 << 8;
	static final int BOMB_BLAST = 1 << 9;
	static final int PAUSE = 1 << 10;
	static final int STEP_FRAME = 1 << 11;
	static final int UNLIMITED_BALLS = 1 << 12;
	static final int AIM_ACTIVE = 1 << 13;
	static final int CHEATING = 1 << 14;
	static final int BOSS_LEVEL = 1 << 15;
	static final int HIDDEN_FIGURE_LEVEL = 1 << 16;
	static final int COMPLETING_LEVEL = 1 << 17;
	static final int TUTORIAL_ACTIVE = 1 << 18;
	static final int ENTER_PAUSE = 1 << 19;
	static final int QUEST_MODE = 1 << 20;
	static final int GAME_COMPLETED = 1 << 21;

	static final int IN_GAME = 1 << 6;
	static final int WRAP_SELECTION = 1 << 7;
	static final int SHOW_LOGO = 1 << 8;
	static final int MAXIMIZED = 1 << 9;
	static final int NO_BOX = 1 << 10;
	static final int NO_BACKGROUND = 1 << 11;
	static final int NO_FALLING_BRICKS = 1 << 12;
	static final int ALWAYS_SELECT = 1 << 13;
	static final int SCROLLING_BACKGROUND = 1 << 14;
	static final int NO_ANIMATION = 1 << 17;
	static final int NO_SCROLLING = 1 << 18;
	static final int LEAVE_UNUSED_COMMANDS = 1 << 19;
	static final int CENTER_SELECTED = 1 << 20;
	static final int END_DIALOG = 1 << 21;
	static final int DIMENSIONS_INITIALIZED = 1 << 22;
	static final int HAS_NEXT = 1 << 23;
	static final int HAS_PREVIOUS = 1 << 24;

	static final int VALIGN_CENTER = 1 << 7;
	static final int VALIGN_BOTTOM = 1 << 8;
	static final int ALIGN_RIGHT = 1 << 9;
	static final int ALIGN_CENTER = 1 << 10;

	static final int COMPACT = 1 << 11;
	static final int KEYSET_STATE = 1 << 12;

	static final int SELECTABLE = 1 << 13;
	static final int SELECTED = 1 << 14;
	static final int MARQUEE = 1 << 15;
	static final int COMPOSITE_INLINE = 1 << 16;
	static final int MAXIMIZED_WIDTH = 1 << 17;
	static final int REVERSE_ARROWS = 1 << 18;
	static final int CAN_SCROLL = 1 << 19;
	static final int STORED_OPTION = 1 << 21;
	static final int QUOTED = 1 << 23;

	static final int ANIMATION_COMPLETE = 1 << 6;
	static final int ANIMATION_LOOPED = 1 << 7;
	static final int IMAGE_GRID = 1 << 8;
	
	// Bit mask for widget alignment.
	static final int HCENTER = 1 << 0;
	/**
	 * Like HCENTER, these anchor bits reuse the values of INVISIBLE..CLR_BACK, but align() reads
	 * them from its arguments, not from state.
	 */
	static final int VCENTER = 1 << 1;
	static final int LEFT    = 1 << 2;
	static final int RIGHT   = 1 << 3;
	static final int TOP     = 1 << 4;
	static final int BOTTOM  = 1 << 5;

	int state = 0; // bit mask describing the state and behavior of the entity

	// coordinates
	int posX = 0;
	int posY = 0;

	static Random random = new Random();

	private static int[] tempV = new int[4];

	static int defaultColor = 0xffffff;
	static int defaultBackColor = 0x000000;
	static int defaultShadowColor = 0x000000;

	static Game game = null;
	
	private final static int restitutionA = -42;
	private final static int restitutionB = 64;
	/**
	 * restitutionMax must start non-zero: the static block calls getRestitutedValue(256) while it
	 * is still 256, giving 5632 / 256 = 22. After that, getRestitutedValue(256) returns 5632 / 22
	 * = 256.
	 */
	private static int restitutionMax = 256;
	static {
		restitutionMax = getRestitutedValue(256);
	}

// global class functions

	void update()
	{
	}

	void paint(Graphics g)
	{
		paint(g, Screen.toScreenPixelX(posX), Screen.toScreenPixelY(posY));
	}

	void paint(Graphics g, int x, int y)
	{
	}

	void paintOverlay(Graphics g)
	{
	}

	int getColor()
	{
		return defaultColor;
	}

	int getBackColor()
	{
		return defaultBackColor;
	}

	int getShadowColor()
	{
		return defaultShadowColor;
	}

	/**
	 * True only if every bit of mask is set; is(0) is always true.
	 */
	final boolean is(int mask)
	{
		return (state & mask) == mask;
	}

	final boolean isOnOff(int mask1, int mask2)
	{
		return ((state & mask1) == mask1) && ((state & mask2) == 0);
	}

	final boolean isAnyOf(int mask)
	{
		return (state & mask) != 0;
	}

	/**
	 * Returns whether any bit of mask is set after the flip.
	 */
	final boolean toggle(int mask)
	{
		state ^= mask;
		return (state & mask) != 0;
	}

	final void set(int mask, boolean val)
	{
		if (val)
			state |= mask;
		else
			state &= ~mask;
	}

	final void onOff(int mask1, int mask2)
	{
		state |= mask1;
		state &= ~mask2;
	}

	/**
	 * Only the bits in mask are replaced; all other bits keep their values.
	 */
	final void copyState(Entity ent, int mask)
	{
		state &= ~mask;
		state |= (ent.state & mask);
	}

	void suspend()
	{
	}

	void resume()
	{
	}

	void reset()
	{
		state = 0;
	}

	void optionChanged(int item, int prevOption, int newOption)
	{
		Screen.advanceProgress(newOption);
	}

// position and size properties, in subpixels

	int getCenterX()
	{
		return getLeft() + (getWidth() >> 1);
	}

	int getCenterY()
	{
		return getTop() + (getHeight() >> 1);
	}

	int getPixelWidth()
	{
		return 0;
	}

	int getPixelHeight()
	{
		return 0;
	}

	int getHeight()
	{
		// Pixel sizes become subpixels, e.g. 3 pixels gives 768.
		return scaleFromPixel(getPixelHeight());
	}

	int getWidth()
	{
		return scaleFromPixel(getPixelWidth());
	}

	int getLeft()
	{
		return posX;
	}

	int getTop()
	{
		return posY;
	}

	int getRight()
	{
		return posX + getWidth();
	}

	int getBottom()
	{
		return posY + getHeight();
	}

	void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	short[] getCollisionRect()
	{
		return Screen.NULL_RECT;
	}

	void updateDrawOrder()
	{
	}

	int getDrawOrder()
	{
		// DRAW_FIRST entities sort before all others, which share Integer.MAX_VALUE.
		return is(DRAW_FIRST) ? 0 : Integer.MAX_VALUE;
	}

	// fills bounds with [left, top, right, bottom] of the collision rect placed at the given position
	void getCollisionBoundaries(int x, int y, int[] bounds)
	{
		// The collision rect is [x, y, width, height] in pixels, relative to the entity; each part
		// is shifted into subpixels before it is added.
		short[] collisionRect = getCollisionRect();
		bounds[0] = x + scaleFromPixel(collisionRect[0]);
		bounds[1] = y + scaleFromPixel(collisionRect[1]);
		bounds[2] = bounds[0] + scaleFromPixel(collisionRect[2]);
		bounds[3] = bounds[1] + scaleFromPixel(collisionRect[3]);
	}

	boolean checkCollision(int[] bounds)
	{
		// tempV is shared static scratch space; align and checkCollision each overwrite what the
		// other left there.
		getCollisionBoundaries(posX, posY, tempV);
		return isIntersecting(tempV, bounds);
	}

	// place the entity so that its anchor point lies at [x, y]
	void align(int x, int y, int anchor, boolean useCollisionRect)
	{
		if (useCollisionRect)
			getCollisionBoundaries(posX, posY, tempV);
		else
		{
			tempV[0] = posX;
			tempV[1] = posY;
			tempV[2] = getRight();
			tempV[3] = getBottom();
		}

		// Turns tempV into the reference rect's offset from posX plus its width, then shifts x
		// back by the anchored point. E.g. a collision rect 2 px in and 10 px wide (512, 2560)
		// with HCENTER gives an offset of 512 + 1280 = 1792. With no horizontal bit, x is used as
		// posX unchanged.
		if ((anchor & (HCENTER | LEFT | RIGHT)) != 0)
		{
			tempV[2] = tempV[2] - tempV[0];
			tempV[0] -= posX;
			int offset;
			if ((anchor & HCENTER) != 0)
				offset = tempV[0] + tempV[2] / 2;
			else if ((anchor & RIGHT) != 0)
				offset = tempV[0] + tempV[2];
			else
				offset = tempV[0];
			x -= offset;
		}

		if ((anchor & (VCENTER | TOP | BOTTOM)) != 0)
		{
			tempV[3] = tempV[3] - tempV[1];
			tempV[1] -= posY;
			int offset;
			if ((anchor & VCENTER) != 0)
				offset = tempV[1] + tempV[3] / 2;
			else if ((anchor & BOTTOM) != 0)
				offset = tempV[1] + tempV[3];
			else
				offset = tempV[1];
			y -= offset;
		}

		setPosition(x, y);
	}

	// place the entity's anchor point at the target anchor point of the given entity
	void align(Entity ent, int anchor, int targetAnchor, boolean useCollisionRect, boolean useTargetCollisionRect)
	{
		// If targetAnchor has no bit for an axis, that coordinate stays 0 instead of following
		// ent.
		if (useTargetCollisionRect)
			ent.getCollisionBoundaries(ent.posX, ent.posY, tempV);
		else
		{
			tempV[0] = ent.posX;
			tempV[1] = ent.posY;
			tempV[2] = ent.getRight();
			tempV[3] = ent.getBottom();
		}

		int x = 0;
		int y = 0;

		if ((targetAnchor & (HCENTER | LEFT | RIGHT)) != 0)
		{
			if ((targetAnchor & HCENTER) != 0)
				x = (tempV[0] + tempV[2]) / 2;
			else if ((targetAnchor & RIGHT) != 0)
				x = tempV[2];
			else
				x = tempV[0];
		}

		if ((targetAnchor & (VCENTER | TOP | BOTTOM)) != 0)
		{
			if ((targetAnchor & VCENTER) != 0)
				y = (tempV[1] + tempV[3]) / 2;
			else if ((targetAnchor & BOTTOM) != 0)
				y = tempV[3];
			else
				y = tempV[1];
		}

		// The call below reuses tempV, which is fine because x and y have already been read from
		// it.
		align(x, y, anchor, useCollisionRect);
	}

// some auxiliary functions

	final static int pointToLineDistance(int x, int y, int lx1, int ly1, int lx2, int ly2)
	{
		// The numerator is a signed cross product whose sign tells which side of the line the point
		// is on. The endpoints must differ, otherwise the divisor is zero and the division throws.
		final long dy = ly2 - ly1;
		final long dx = lx2 - lx1;

		return (int)((dy * (x - lx1) - dx * (y - ly1)) / (fpSqrtFast(dx * dx + dy * dy) >> 8));
	}

	final static int perpProduct(final int rx, final int ry, final int r2x, final int r2y)
	{
		// The >> 8 keeps the result in the same 8-bit fraction format as the inputs.
		return (int)(((long)rx * (long)r2y - (long)r2x * (long)ry) >> 8);
	}

	final static int scaleToPixel(final int val)
	{
		return (val >> 8);
	}

	final static int scaleFromPixel(final int val)
	{
		return (val << 8);
	}

	// returns fp math number to string representation
	final static String fpToString(int val)
	{
		// 384 (0x180) gives "1.50"; the fraction is in hundredths, truncated.
		return ("" + (val >> 8) + "." + (((val & 0xff) * 100) >> 8));
	}

	// returns true if rectangles are intersecting
	static final boolean areRectsIntersecting(short[] rect1, short[] rect2)
	{
		// Rects are [x, y, width, height]; edges that only touch do not count.
		return (((rect1[0] < (rect2[0] + rect2[2])) && ((rect1[0] + rect1[2]) > rect2[0])) &&
				((rect1[1] < (rect2[1] + rect2[3])) && ((rect1[1] + rect1[3]) > rect2[1])));
	}

	// plane is [x1, y1, z1, x2, y2, z2] with one flat axis; ret receives x, y, z of the intersection
	static final boolean axisAlignedPlaneLineIntersection(int x1, int y1, int z1, int x2, int y2, int z2, int zOffset, final int[] plane, final int[] ret)
	{
		// Orders plane z so that plane[2] >= plane[5]; this writes into the caller's array.
		if (plane[2] < plane[5])
		{
			int tempVal = plane[2];
			plane[2] = plane[5];
			plane[5] = tempVal;
		}

		// The axis whose min equals its max is the flat one. The y and z cases swap coordinates
		// into the x-aligned solver and swap the result back. Throws when no axis is flat.
		if (plane[0] == plane[3])
			return xAlignedPlaneLineIntersection(x1, y1, z1, x2, y2, z2, plane[0], plane[1], plane[2] - zOffset, plane[4], plane[5], ret);
		else if (plane[1] == plane[4])
		{
			if (xAlignedPlaneLineIntersection(y1, x1, z1, y2, x2, z2, plane[1], plane[0], plane[2] - zOffset, plane[3], plane[5], ret) == true)
			{
				int tempVal = ret[0];
				ret[0] = ret[1];
				ret[1] = tempVal;
				return true;
			}
		}
		else if (plane[2] == plane[5])
		{
			if (xAlignedPlaneLineIntersection(z1, y1, x1, z2, y2, x2, plane[2], plane[1], plane[0], plane[4], plane[3], ret) == true)
			{
				int tempVal = ret[0];
				ret[0] = ret[2];
				ret[2] = tempVal;
				return true;
			}
		}
		else
			throw(new IllegalArgumentException());

		return false;
	}

	static final int random(final int start, final int end)
	{
		return range(random.nextInt(), start, end);
	}

	static final int range(final int val, final int start, final int end)
	{
		// The result lies in [start, end] inclusive, e.g. random(3, 5) gives abs(val) % 3 + 3. If
		// end + 1 == start, this divides by zero.
		return (((val < 0) ? -val : val) % ((end + 1) - start)) + start;
	}

	static final void scaleVector(final int[] vec, final int mul)
	{
		// mul is in 8.8 form: 256 keeps the length and 128 halves it.
		vec[0] = (int)(((long)vec[0] * (long)mul) >> 8);
		vec[1] = (int)(((long)vec[1] * (long)mul) >> 8);
		vec[2] = (int)(((long)vec[2] * (long)mul) >> 8);
	}

	static final void scaleVector2D(final int[] vec, final int mul)
	{
		vec[0] = (int)(((long)vec[0] * (long)mul) >> 8);
		vec[1] = (int)(((long)vec[1] * (long)mul) >> 8);
	}

	static final boolean checkPointToLineDistance(int x, int y, int lx1, int ly1, int lx2, int ly2, long distance)
	{
		long dy = ly2 - ly1;
		long dx = lx2 - lx1;

		long cross = (dy * (x - lx1) - dx * (y - ly1));

		// Compares squares so no root is needed; a zero-length line makes the divisor zero.
		return ((cross * cross) / (dx * dx + dy * dy)) <= (distance * distance);
	}

	static final boolean checkRange(int vx, int vy, int vz, int dx, int dy, int dz, int range)
	{
		vx -= dx;
		vy -= dy;
		vz -= dz;
		// The squares are taken in long so subpixel distances do not overflow; a point exactly at
		// range counts.
		return ((long)vx * (long)vx + (long)vy * (long)vy + (long)vz * (long)vz) <= ((long)range * (long)range);
	}

	static final int dotProduct(int ax, int ay, int bx, int by)
	{
		// E.g. dotProduct(256, 0, 512, 0) = 512, i.e. 1.0 * 2.0 = 2.0.
		return (int)((((long)ax * (long)bx) + ((long)ay * (long)by)) >> 8);
	}

	// check if two AABB rectangles intersect
	static final boolean isIntersecting(int x11, int y11, int x12, int y12, int x21, int y21, int x22, int y22)
	{
		return (x11 < x22 && x12 > x21 && y11 < y22 && y12 > y21);
	}

	static final boolean isIntersecting(final int[] r1, final int[] r2)
	{
		// Arrays are [left, top, right, bottom]; edges that only touch do not count.
		return (r1[0] < r2[2] && r1[2] > r2[0] && r1[1] < r2[3] && r1[3] > r2[1]);
	}

	static final int isIntersecting(int x1, int y1, int x2, int y2, int[][] clipRects, final int startIndex)
	{
		// Returns the index of the first clip rect from startIndex on that overlaps, or -1.
		for (int i = startIndex; i < clipRects.length; i++)
		{
			if (isIntersecting(x1, y1, x2, y2, clipRects[i][0], clipRects[i][1], clipRects[i][2], clipRects[i][3]))
				return i;
		}

		return -1;
	}

	// given points p1 and p2 define non-vertical line l (which don't intersect x-axis at right angle)
	// return intersection point i of l and x-axis aligned plane
	static final boolean xAlignedLineWithLineIntersection(int p1x, int p1y, int p2x, int p2y, int x, final int[] intersection)
	{
		// if line l is vertical, skip
		if (p1x == p2x)
			return false;

		// The slope keeps 16 fraction bits: p1 (0, 0), p2 (4, 2) and x 2 give (2 << 16) / 4 * 2 >>
		// 16 = 1.
		int y = (int)((((long)(p2y - p1y) << 16) / (p2x - p1x) * (long)(x - p1x)) >> 16);

		intersection[0] = x;
		intersection[1] = p1y + y;
		return true;
	}

	static final boolean xAlignedLineSegmentWithLineIntersection(int p1x, int p1y, int p2x, int p2y, int x, int planeMinY, int planeMaxY, final int[] intersection)
	{
		// if line l is vertical, skip
		if (p1x == p2x)
			return false;

		int y = (int)((((long)(p2y - p1y) << 16) / (p2x - p1x) * (long)(x - p1x)) >> 16) + p1y;

		// planeMinY and planeMaxY may come in either order; a y exactly on a bound still counts.
		if ((y < planeMinY && y < planeMaxY) || (y > planeMinY && y > planeMaxY))
			return false;
		
		intersection[0] = x;
		intersection[1] = y;

		return true;
	}



	static final boolean xAlignedLineSegmentWithLineSegmentIntersection(int px, int py1, int px2, int py2, int x, int planeMinY, int planeMaxY, final int[] intersection)
	{
		// points out of x-axis range, skip
		if ((x < px && x < px2) || (x > px && x > px2))
			return false;
		
		return xAlignedLineSegmentWithLineIntersection(px, py1, px2, py2, x, planeMinY, planeMaxY, intersection);
	}

	static final boolean xAlignedPlaneLineIntersection(int x1, int y1, int z1, int x2, int y2, int z2, int planeX, int planeMinY, int planeMinZ, int planeMaxY, int planeMaxZ, final int[] intersection)
	{
		if (xAlignedLineSegmentWithLineSegmentIntersection(x1, z1, x2, z2, planeX, planeMinZ, planeMaxZ, intersection) == true)
		{
			// z must be saved into [2] before the second call overwrites [0] and [1] with x and y.
			intersection[2] = intersection[1];
			if (xAlignedLineSegmentWithLineSegmentIntersection(x1, y1, x2, y2, planeX, planeMinY, planeMaxY, intersection) == true)
				return true;
		}

		return false;
	}

	// check if line segment from [x1, y1] to [x2, y2] intersects line segment from [x3, y3] to [x4, y4]
	// if intersection return true, and store the intersection point in ret
	static final boolean lineIntersection(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int[] ret)
	{
		// line directions
		final long dx1 = x2 - x1;
		final long dy1 = y2 - y1;
		final long dx2 = x4 - x3;
		final long dy2 = y4 - y3;

		// offset between line starts
		final long ox = x1 - x3;
		final long oy = y1 - y3;

		// denom is zero for parallel or collinear segments, and those report no intersection.
		final long denom = (dy2 * dx1) - (dx2 * dy1);

		if (denom == 0)
			return false;

		// get alpha
		long alpha = ((dx2 * oy) - (dy2 * ox)) << 16;
		// alpha and beta are positions along each segment with 16 fraction bits; 0 and 0x10000 are
		// the endpoints, and both count as hits.
		alpha /= denom;

		// if no intersection exit
		if ((alpha < 0) || (alpha > 0x10000))
			return false;

		// get beta
		long beta = ((dx1 * oy) - (dy1 * ox)) << 16;
		beta /= denom;

		// if no intersection exit
		if ((beta < 0) || (beta > 0x10000))
			return false;

		// store intersection point coords
		ret[0] = (int)(x1 + ((dx1 * alpha) >> 16));
		ret[1] = (int)(y1 + ((dy1 * alpha) >> 16));

		return true;
	}

	final static long fpSqrtFast(long val)
	{
		// Newton steps toward the root of val << 16, so the result carries 8 fraction bits: 65536
		// reaches exactly 65536 in the five steps. The start guess is val / 2, so inputs below 2
		// return 0, and inputs far from that scale stop short of the root.
		long guess = val >> 1;

		for (int count = 0; count < 5 && guess != 0; count++)
			guess = (guess + (val << 16) / guess) >> 1;

		return guess;
	}

	final static long getVectorLength(long x, long y, long z)
	{
		// The >> 8 drops the fraction, e.g. getVectorLength(256, 0, 0) = 65536 >> 8 = 256.
		return fpSqrtFast(x * x + y * y + z * z) >> 8;
	}

	final static long getVectorLength(long x, long y)
	{
		return fpSqrtFast(x * x + y * y) >> 8;
	}

	static final void setVectorLength(int[] vec, final int length)
	{
		setVectorLength(vec, (int)getVectorLength(vec[0], vec[1], vec[2]), length);
	}

	static final void setVectorLength2D(int[] vec, final int length)
	{
		setVectorLength2D(vec, (int)getVectorLength(vec[0], vec[1], 0L), length);
	}

	static final void setVectorLength(int[] vec, final int currentLength, final int length)
	{
		// A zero-length vector is set to zero instead of dividing by zero.
		if (currentLength != 0)
		{
			vec[0] = (int)(((long)vec[0] * (long)length) / (long)currentLength);
			vec[1] = (int)(((long)vec[1] * (long)length) / (long)currentLength);
			vec[2] = (int)(((long)vec[2] * (long)length) / (long)currentLength);
		}
		else
			vec[0] = vec[1] = vec[2] = 0;
	}

	static final void setVectorLength2D(int[] vec, int currentLength, final int length)
	{
		if (currentLength != 0)
		{
			vec[0] = (int)(((long)vec[0] * (long)length) / (long)currentLength);
			vec[1] = (int)(((long)vec[1] * (long)length) / (long)currentLength);
		}
		else
			vec[0] = vec[1] = 0;
	}

	static int blendColors(final int color1, final int color2, final int alpha)
	{
		// alpha 256 gives only color1 and alpha 0 gives only color2. alpha is not clamped, and the
		// top byte is dropped. E.g. 0xff0000 with 0x0000ff at 128 gives 0x7f007f.
		final int invAlpha = 0x100 - alpha;

		final int r = (((color1 >>> 16) & 0xff) * alpha + ((color2 >>> 16) & 0xff) * invAlpha) >>> 8;
		final int g = (((color1 >>> 8) & 0xff) * alpha + ((color2 >>> 8) & 0xff) * invAlpha) >>> 8;
		final int b = ((color1 & 0xff) * alpha + (color2 & 0xff) * invAlpha) >>> 8;

		return (r << 16) | (g << 8) | b;
	}

	// scale color from 1st color, towards second color given alpha amount between two
	static int scaleColor(final int color, final int dest, int alpha)
	{
		if (alpha <= 0)
			return color;
		
		if (alpha >= 0x100)
			return dest;

		final int baseR = (color & 0xff0000) >>> 16;
		final int baseG = (color & 0xff00) >>> 8;
		final int baseB = (color & 0xff);

		// For a negative channel difference, >>> 8 leaves bits from 1 << 24 up, and & 0xff drops
		// them. So 0xff0000 toward black at 128 still gives 0x7f0000.
		final int r = (baseR + ((((dest & 0xff0000) >>> 16) - baseR) * alpha >>> 8)) & 0xff;
		final int g = (baseG + ((((dest & 0xff00) >>> 8) - baseG) * alpha >>> 8)) & 0xff;
		final int b = (baseB + (((dest & 0xff) - baseB) * alpha >>> 8)) & 0xff;

		return (r << 16) | (g << 8) | b;
	}

	// get ranged restituted value (0 - 256 -> 0 - 256)
	static int getRestitutedValue(final int val)
	{
		// A cubic ease, -42v³/65536 + 64v²/256, divided by restitutionMax so that 0 maps to 0 and
		// 256 to 256; 128 gives 2752 / 22 = 125.
		final long valSquared = val * val;
		
		return (int)((((restitutionA * val * valSquared) >> 16) + (((long)restitutionB * valSquared) >> 8)) / restitutionMax);
	}

	// get ranged restituted value with 2nd pass (0 - 256 -> 0 - 256)
	static int getRestitutedValue2(final long val)
	{
		// Applies the curve twice: 128 goes to 125, then to 120.
		final long valSquared1 = val * val;

		final long restitutedVal1 = (((((long)restitutionA * val * valSquared1) >> 16) + (((long)restitutionB * valSquared1) >> 8)) / restitutionMax);

		final long valSquared2 = restitutedVal1 * restitutedVal1;

		final long restitutedVal2 = (((((long)restitutionA * restitutedVal1 * valSquared2) >> 16) + (((long)restitutionB * valSquared2) >> 8)) / restitutionMax);

		return (int)restitutedVal2;
	}
	
//============================================================================
	
	/**
	 * Test for intersection of two axis aligned bounding boxes.
	 * 
	 * @param a First box.
	 * @param ofsX Position of first box.
	 * @param ofsY Position of first box.
	 * @param b Second box.
	 * @return true if boxes intersect, otherwise false.
	 */
	public static boolean intersectingRect(int[] a, int ofsX, int ofsY, int[] b)
	{
		// Indices 4 and 5 are half width and half height, so a[0] + a[4] is the centre; indices 2
		// and 3 are not read. Touching boxes count as intersecting.
		int dx = a[0] + a[4] + ofsX - (b[0] + b[4]);
		if (Math.abs(dx) > a[4] + b[4])
		{
			return false;
		}

		int dy = a[1] + a[5] + ofsY - (b[1] + b[5]);
		if (Math.abs(dy) > a[5] + b[5])
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Test for intersection of two bounding spheres.
	 * 
	 * @param x1 Position of first sphere.
	 * @param y1 Position of first sphere.
	 * @param r1 Radius of first sphere.
	 * @param x2 Position of second sphere.
	 * @param y2 Position of second sphere.
	 * @param r2 Radius of second sphere.
	 * @return true if spheres intersect, otherwise false.
	 */
	public static boolean intersectingSpheres(int x1, int y1, int r1,
							   int x2, int y2, int r2)
	{
		int dr = r1 + r2;
		int dx = x2 - x1;
		int dy = y2 - y1;
		
		// Touching spheres count as intersecting.
		return (dx * dx + dy * dy <= dr * dr) ? true : false;
	}
	
	/**
	 * Test whether a rectangle contains a point.
	 * @param box Rectangle to test.
	 * @param x X-coord of point.
	 * @param y Y-coord of point.
	 * @return true if rect contains point, otherwise false.
	 */
	public static boolean rectContaining(int[] box, int x, int y)
	{
		// box is [x, y, width, height], and both edges count as inside.
		if (x < box[0] || x > box[0] + box[2])
			return false;
		
		if (y < box[1] || y > box[1] + box[3])
			return false;
		
		return true;
	}	
}
