import javax.microedition.lcdui.Graphics;

/**
 * Positions use 8 fraction bits (256 = one unit). Each node holds at most one child, so several
 * attachments form a linked chain.
 */
class SceneNode extends Entity
{
	// debugging
	boolean debug;	
	static int numVisible;
	/**
	 * Shifting by 8 turns a fixed-point position into whole units.
	 */
	private static int segmentShift = 8;

	int ID;
	
	// possible class types of this actor
	final static int CLASS_TYPE_NODE = 0;
	final static int CLASS_TYPE_ACTOR = 1;
	final static int CLASS_TYPE_ITEM = 2;
	final static int CLASS_TYPE_PARTICLES = 3;
	final static int CLASS_TYPE_BRICK_CONTAINER = 4;
	
	// item collision properties
	final static int COLLIDE_VOID = 0x00;
	final static int COLLIDE_LEVEL = 0x01;
	final static int COLLIDE_STATIC = 0x02;
	final static int COLLIDE_BRICK_CONTAINER = 0x04;
	final static int COLLIDE_PICKUP = 0x08;
	final static int COLLIDE_MASK = 0x0f;
	
	// collide groups
	final static int COLLIDE_GROUP_1 = 0x10;
	final static int COLLIDE_GROUP_2 = 0x20;
	final static int COLLIDE_GROUP_3 = 0x40;
	final static int COLLIDE_GROUP_MASK = 0x70;
	
	/**
	 * Covers the collide bits (0x0f) and group bits (0x70); FLAG_POST_PAINT sits just above them.
	 */
	final static int COLLISION_ALL_MASK = 0x7f;
	
	final static int FLAG_POST_PAINT = 0x80;

	// signals
	final static int SIGNAL_VOID = 0;
	final static int SIGNAL_ENTER = 1;
	final static int SIGNAL_UP = 2;
	final static int SIGNAL_DOWN = 3;

	// class type
	int classType = CLASS_TYPE_NODE;
	
	// active, visible status
	boolean enabled;
	boolean visible;
	
	// level collision flags
	int collisionType;
	boolean checkCollision;
	boolean isOnGround;
	
	protected SceneNode childNode;
	protected SceneNode parentNode;
	
	protected int initX, initY;
	protected int attachX, attachY;		// offset to parent node
	protected int anchorX, anchorY;	// where is the anchor for the image to be drawn ( in relation to posX, posY )
	protected int lastX, lastY;

	protected int segmentX;
	protected int segmentY;
	protected int lastSegmentX;
	protected int lastSegmentY;
	
	protected int velX;
	protected int velY;
	protected int bounce;
	int gravity;
	protected int timer;		// specified here for generic use ease
	protected int frame;
	protected int rootFrame;		// first frame of animation
	
	// our position in this frame ( in pixels )
	protected int outX;
	protected int outY;

	// x, y, width, height, half width, half height
	int[] cullingRect = new int [6];
	// x, y, half width, height, half height
	int[] collisionRect = new int [5];
	
	int segmentWidth;
	int segmentHeight;
	
	int radius;
	
	// type within the class type
	int type;
	
	// properties ( generic )
	int properties;

	protected int currentFrameSequence;
	protected boolean hasFrameSequence;
	
	// pickable node ?
	SceneNode pickupCandidate;
	
	SceneNode()
	{
		// Default gravity of 10 per update, and a radius of one unit.
		gravity = 10;

		checkCollision = false;
		collisionType = 0;

		radius = (1<<8);
	}
	
	void destroy()
	{
		childNode = null;
	}
	
	// after this the node position and lastPosition are equal
	void postUpdate()
	{
		// The level collision and door tests read lastX/lastY as the previous frame's position, so
		// this must run once per frame after them.
		lastX = posX;
		lastY = posY;
		
		lastSegmentX = segmentX;
		lastSegmentY = segmentY;
	}
	
	// default update routine
	void update()
	{		
		if (parentNode == null && classType != CLASS_TYPE_PARTICLES)
		{
			// segmentWidth shifted by the whole-unit position: a mask of 7 at unit 3 gives 0x38.
			segmentX = segmentWidth << ((posX - anchorX) >> segmentShift);
			segmentY = segmentHeight << ((posY - anchorY) >> segmentShift);
		}
		
		pickupCandidate = null;
	}

	// update node to screen position table ( coordinate transforming )
	void updateToScreen()
	{
		// Children are positioned before culling, so they follow the parent even when it is off
		// screen. Particles are culled from a zero origin with no anchor offset.
		int updatePosX = 0;
		int updatePosY = 0;
		
		if (classType != CLASS_TYPE_PARTICLES)
		{
			updatePosX = posX - anchorX;
			updatePosY = posY - anchorY;
		}
		
		// update our child if we have one
		if (childNode != null)
			childNode.updateChild();
		
		if (intersectingRect(cullingRect, updatePosX, updatePosY, Game.currentCameraRect))
		{
			visible = true;
			
			toScreenSpace();
		}
		else
		{
			visible = false;
		}
	}
	
	/**
	 * The child copies the parent's velocity and its position plus the parent's attachX/attachY,
	 * then recurses down the chain. Attached nodes never request collision checks.
	 */
	protected void updateChild()
	{
		checkCollision = false;
		
		velX = parentNode.velX;
		velY = parentNode.velY;

		posX = parentNode.posX + parentNode.attachX;
		posY = parentNode.posY + parentNode.attachY;

		segmentX = segmentWidth << (posX >> segmentShift);
		segmentY = segmentHeight << (posY >> segmentShift);
		
		toScreenSpace();
		
		if (childNode != null)
			childNode.updateChild();
	}

	// default paint routine
	void paint(Graphics g, boolean rootOnly)
	{
		if (rootOnly && parentNode != null)
			return;

		if (enabled && visible)
		{
		}
		
		// call paint on our childs (only on parent nodes)
		if (childNode != null)
			childNode.paint(g, false);
	}
	
	// paints the child of an actor
	void postPaint(Graphics g)
	{
		// call paint on our childs (only on parent nodes)
		if (classType == CLASS_TYPE_ACTOR && childNode != null)
			childNode.paint(g, false);
	}


	// initializers
	
	// setup properties of item using these sprite
	void setSprite(Sprite2Data sprite, int rootFrame, boolean fitToFrame)
	{
		if (sprite != null)
		{
			this.rootFrame = rootFrame;
			
			// Sprite frame indices are rootFrame+1; a rootFrame of -1 uses the whole sprite box.
			short frameRefPoints[][] = sprite.getFrameRefPoints(rootFrame + 1);
			if (frameRefPoints == null)
				frameRefPoints = sprite.refPoints;
			
			if (frameRefPoints != null && frameRefPoints[0] != null)
			{
				anchorX = frameRefPoints[0][0];
				anchorY = frameRefPoints[0][1]; 
			}

			short box[];
			// The box is in pixels; times 256/48 gives fixed point, the inverse of toScreenSpace,
			// so 48 pixels become one unit.
			if (rootFrame == -1)
				box = sprite.box;
			else
				box = sprite.getImageBoundingRect(rootFrame + 1);
			
			
			// setup collision rect
			setRects(
					(box[0] << 8) / 48,
					(box[1] << 8) / 48,
					(box[2] << 8) / 48,
					(box[3] << 8) / 48, fitToFrame);
		}
	}

	// this sets all the collision rects from a specified rectangle
	void setRects(int x, int y, int width, int height, boolean fitToFrame)
	{
		// setup collision rect
		cullingRect[0] = x;
		cullingRect[1] = y;
		cullingRect[2] = width;
		cullingRect[3] = height;
		cullingRect[4] = width >> 1;
		cullingRect[5] = height >> 1;
		
		// With fitToFrame the collision rect starts at the origin and uses the full culling width
		// and height.
		if (fitToFrame) 
			setCollisionRect(0, 0, cullingRect[2], height);
		
		int sqRad = cullingRect[2] * cullingRect[2] + cullingRect[3] * cullingRect[3];
		// A zero-sized rect would give a zero radius, so one unit (0x100) is used instead.
		if (sqRad > 0)
		{
			// half of the diagonal
			radius = (int)(fpSqrtFast(sqRad) >> 9);
		}
		else radius = 0x100;
	}
	
	// set coordinates of collision rect
	void setCollisionRect(int x, int y, int width, int height)
	{
		// Slots [2] and [4] hold half sizes, because the overlap tests compare centre distances.
		collisionRect[0] = x;
		collisionRect[1] = y;
		collisionRect[2] = width >> 1;
		collisionRect[3] = height;
		collisionRect[4] = height >> 1;
	}
	
	void calcSegmentSize()
	{
		// The mask grows with size: a width of one unit (256) gives segSz 2 and (4<<2)-1 = 15.
		int segSz  = 1 + (cullingRect[2] >> segmentShift);
		segmentWidth = (4 << segSz) -1;

		segSz  = 1 + (cullingRect[3] >> segmentShift);
		segmentHeight = (4 << segSz) -1;
	}
	
	// reset node position
	void setPosition(int x, int y, boolean setInitial)
	{
		// The last position is set too, so the next level collision sees no movement instead of
		// sweeping from the old spot.
		posX = x;
		this.posY = y;
				
		lastX = x;
		lastY = y;
		
		if (setInitial)
		{	
			initX = x;
			initY = y;
		}
	}
	
	// set velocity of this node
	void setVelocity(int velX, int velY)
	{
		this.velX = velX;
		this.velY = velY;
	}
	
	void setTimer(int timer)
	{
		this.timer = timer;
	}
	
	void setType(int type)
	{
		this.type = type;
	}
	
	void setFrame(int frame)
	{
		this.frame = frame;
	}
	
	void setGravity(int gravity)
	{
		this.gravity = gravity; 
	}

	void setCollisionType(int collisionType)
	{
		this.collisionType = collisionType; 
	}
	
	
	// computes the on-screen position of this node
	void toScreenSpace()
	{
		// One unit maps to 48 pixels (256*48>>8), then the camera offset is removed and the screen
		// origin added.
		outX = (((posX - anchorX) * 48) >> 8) - Game.currentCameraX + Screen.left;
		outY = (((posY - anchorY) * 48) >> 8) - Game.currentCameraY + Screen.top;
	}
		
	// attaches this node to another node
	void attachTo(SceneNode parentNode)
	{
		// just set initial attachment offset point
		attachTo(parentNode, this.posX - parentNode.posX, this.posY - parentNode.posY);
	}
	
	void attachTo(SceneNode parentNode, int fromX, int fromY)
	{
		// The new node becomes the parent's first child, and the previous first child becomes this
		// node's child.
		if (parentNode.childNode != null)
		{
			// make this first child
			parentNode.childNode.parentNode = this;
			this.childNode = parentNode.childNode;
			parentNode.childNode = this;
			this.parentNode = parentNode;
		}
		else
		{
			// only child
			parentNode.childNode = this;
			this.parentNode = parentNode;
		}
		
		this.attachX = fromX;
		this.attachY = fromY;
		
		posX = parentNode.posX + fromX;
		posY = parentNode.posY + fromY;
		velX = parentNode.velX;
		velY = parentNode.velY;
		
		isOnGround = false;
	}
	
	void detachFromParent()
	{
		// Clears both links between this node and its parent; this node's own child stays attached
		// to it.
		if (parentNode != null)
		{
			parentNode.childNode = null;
			parentNode = null;
		}
	}
	
	SceneNode detachChild()
	{
		if (childNode != null)
		{
			childNode.parentNode = null;
			SceneNode returnNode = childNode;
			childNode = null;
			return returnNode;
		}
		else return null;
	}
	
	// checks whether the specified object intersects this object (default)
	boolean intersecting(SceneNode object)
	{
		// Boxes overlap when the centre distance on each axis is at most the sum of their half
		// sizes.
		int rectX = posX + collisionRect[0];
		if (Math.abs(object.posX + object.collisionRect[0] - rectX) <= collisionRect[2] + object.collisionRect[2])
		{
			int rectY = posY + anchorY - collisionRect[4];
			if (Math.abs(object.posY + object.anchorY - object.collisionRect[4] - rectY) <= collisionRect[4] + object.collisionRect[4])
				return true;
		}
		
		return false;
	}	
	
	// allow for more complicated behaviour than block collision
	boolean isIntersecting(SceneNode object)
	{
		return false;
	}

	// checks whether this object contains a point belonging to the specified object
	boolean containsPosition(SceneNode object)
	{
		int rectX = posX + collisionRect[0];
		if (Math.abs(object.posX - rectX) <= collisionRect[2])
		{
			int rectY = posY - collisionRect[4];
			if (Math.abs(object.posY - rectY) <= collisionRect[4])
				return true;
		}
		
		return false;
	}	
	
	// level collision
	
	// collision rects of all actors/objects
	boolean resolveLevelCollision(int floorThreshold)
	{
		// Whole units are map cells.
		int ax = posX >> 8;
		int ay = posY >> 8;
		
		int aox = lastX >> 8;
		int aoy = lastY >> 8;
		
		int dx = posX - lastX;
		int dy = posY - lastY;
		
		// Movement inside one cell is never tested against the map.
		if (ax == aox && ay == aoy)
			return false;
		
		// For a diagonal move, the sign of side picks which axis is resolved first; the other axis
		// is then tested from the old cell on the first axis.
		if (ax != aox && ay != aoy)
		{
			// pixel position determined by furthest x,y points.
			int cntx = ax < aox ? aox << 8 : (aox + 1) << 8;
			int	cnty = ay < aoy ? aoy << 8 : (aoy + 1) << 8;

			int side = (cntx - lastX) * dy - (cnty - lastY) * dx;
			if ((ax > aox) == (ay > aoy))
				side = -side;

			if (side > 0)
			{
				// x level collision is first
				if (resolveLevelCollisionX(ax, aox, aoy))
				{
					// if x collision, then y test is made at aox position
					resolveLevelCollisionY(aox, ay, aoy, floorThreshold);
					return true;
				}
				else
					return resolveLevelCollisionY(ax, ay, aoy, floorThreshold);
			}
			else
			{
				// y level collision is first
				if (resolveLevelCollisionY(aox, ay, aoy, floorThreshold))
				{
					resolveLevelCollisionX(ax, aox, aoy);
					return true;
				}
				else
					return resolveLevelCollisionX(ax, aox, ay);
			}
		}
		else if (ax != aox)
			return resolveLevelCollisionX(ax, aox, ay);
		else
			return resolveLevelCollisionY(ax, ay, aoy, floorThreshold);
	}
	
	private boolean resolveLevelCollisionX(int x, int ox, int y)
	{
		if (Game.collidingMap(x, y))
		{
			// The node snaps just inside the edge of its old cell: moving right from cell 3 gives
			// 4*256-1 = 1023.
			if (ox < x)
				posX = ((ox + 1) << 8) - 1;
			else
				posX = (ox << 8) + 1;
			
			// Reverses velocity and scales it by bounce/256.
			velX = -((velX * bounce) >> 8);
			
			return true;
		}
		
		return false;
	}
	
	private boolean resolveLevelCollisionY(int x, int y, int oy, int floorThreshold)
	{
		if (Game.collidingMap(x, y))
		{
			velY = -((velY * bounce) >> 8);

			if (oy < y)
			{
				posY = ((oy + 1) << 8) - 1;
				// Only a downward hit whose rebound speed is at most floorThreshold counts as
				// standing; SceneItem passes 64.
				if (Math.abs(velY) <= floorThreshold)
					isOnGround = true;
			}
			else
			{
				posY = (oy << 8) + 1;
			}

			return true;
		}
		
		return false;
	}
	
	protected int sqDistance(SceneNode object)
	{
		// Returns -1 when there is no object.
		if (object != null)
		{
			int dx = posX - object.posX;
			int dy = posY - object.posY;
			
			return (dx*dx + dy*dy);
		}
		else
			return -1;
	}
	
	
	/**
	 * Outlines the culling rect in red for debugging, then restores the previous colour.
	 */
	public void paintSceneNodeRect(Graphics g, int offsetX, int offsetY)
	{
		int outCollisionX = ((cullingRect[0] + posX - anchorX - offsetX) * 48) >> 8;
		int outCollisionY = ((cullingRect[1] + posY - anchorY - offsetY) * 48) >> 8;
		int outCollisionW = (cullingRect[2] * 48) >> 8;
		int outCollisionH = (cullingRect[3] * 48) >> 8;

		int color = g.getColor();
		
			g.setColor(0x00ff2020);
			g.drawRect(
					outCollisionX,
					outCollisionY,
					outCollisionW,
					outCollisionH);
			
		g.setColor(color);
	}
}
