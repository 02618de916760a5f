/*
 * SceneItem drives the game's items (bombs, supply crates, a door and static or repeated scenery),
 * whose per-type behaviour is chosen by the tables below and the type switches in update,
 * isIntersecting, disableItem and paint. Each tick update counts down the timer, integrates
 * gravity, velocity and drag in 8.8 fixed point, and resolves level or brick-container collisions
 * before SceneNode.update refreshes segments. setType must run before the item is used, since it
 * loads properties, collisionType and bounce for that type. disableItem detaches the item and, for
 * a bomb, runs the explosion; paint reads the crate counters that update changes in miscVar.
 */
import javax.microedition.lcdui.Graphics;

final class SceneItem extends SceneNode
{
	// items (type) of this item
	final static int TYPE_STATIC_OBJECT = 0;
	/**
	 * Type values from TYPE_STATIC_OBJECT (0) down are row indices into propertiesSetup, DRAGH,
	 * DRAGV and BOUNCEPROPERTY, so a new type needs a row in each table.
	 */
	final static int TYPE_BOMB = 1;
	final static int TYPE_CRATE_BRICKCONFIG = 2;
	final static int TYPE_CRATE_FILLER = 3;
	final static int TYPE_CRATE_SHOES = 4;
	final static int TYPE_DOOR = 5;
	final static int TYPE_STATIC_REPEATER = 6; // static object painted looped

	// properties
	final static int FLAG_GRAVITY = 0x100;
	/**
	 * Property flags start at 0x100, above SceneNode's collision bits (0x00 to 0x7f) and
	 * FLAG_POST_PAINT (0x80), so propertiesSetup can hold both kinds in one int.
	 */
	final static int FLAG_TIMEOUT = 0x200;
	final static int FLAG_DRAG = 0x400;
	final static int FLAG_PLAY_FRAMES = 0x800;
	final static int FLAG_UPDATE_WHILE_ATTACHED = 0x1000;
	final static int FLAG_DIE_ON_COLLISION = 0x2000;
	final static int FLAG_DISABLE_WHEN_NOT_VISIBLE = 0x4000;

	// CRATE_BRICKCONFIG
	final static int MV_TYPE_CRATE_PARSUITE_COUNT = 0;
	/**
	 * Crate and blower slots reuse miscVar indices 0 to 4, so an item can use only one of the two
	 * layouts.
	 */
	final static int MV_TYPE_CRATE_BRICKCONFIG_CUR_SET = 1;
	final static int MV_TYPE_CRATE_BRICKCONFIG_CUR_SUBSET = 2;
	final static int MV_TYPE_CRATE_FRAME = 3;

	// BLOWER
	final static int MV_TYPE_BLOWER_MOVE_CNT = 0;
	final static int MV_TYPE_BLOWER_MOVE_CNT_DELTA = 1;
	final static int MV_TYPE_BLOWER_STATE = 2;
	final static int MV_TYPE_BLOWER_FROM_Y = 3;
	final static int MV_TYPE_BLOWER_TO_Y = 4;
	
	
	/**
	 * 2 << 8 is 512, two units in 8.8 fixed point; the squared radius (262144) is compared with
	 * sqDistance so no square root is needed.
	 */
	final static int BOMB_EXPLODE_RADIUS = 2 << 8;
	final static int BOMB_EXPLODE_SQRADIUS = BOMB_EXPLODE_RADIUS * BOMB_EXPLODE_RADIUS;

	// private types
	private final static int CRATE_SEQUENCE = 0;
	private final static int CRATE_SEQUENCE_ITEMS = 1;
	private final static int CRATE_SEQUENCE_PARACHUTE = 2;
	
	private final static int CRATE_ITEM_SHOE = 0;
	private final static int CRATE_ITEM_TROWEL = 1;
	
	/**
	 * setType copies the low seven bits of each row into collisionType, and the whole row into
	 * properties.
	 */
	private static int propertiesSetup[] =
	{
		0, // static object			
		FLAG_UPDATE_WHILE_ATTACHED | FLAG_DRAG | FLAG_TIMEOUT | FLAG_GRAVITY | COLLIDE_PICKUP | COLLIDE_BRICK_CONTAINER | COLLIDE_LEVEL, //bomb 
		FLAG_TIMEOUT | COLLIDE_PICKUP, //crate
		FLAG_TIMEOUT | COLLIDE_PICKUP, //crate
		FLAG_TIMEOUT | COLLIDE_GROUP_1, //crate
		FLAG_DRAG | COLLIDE_GROUP_1 | COLLIDE_STATIC | COLLIDE_LEVEL, //door
		0, // repeater
	};

	/**
	 * Drag factors are multipliers out of 256 applied every tick: 232 keeps about 91% of the
	 * speed, and 0 stops motion at once.
	 */
	private final static int[] DRAGH =
	{
		0, // static object
		232, // bomb
		232, // brick config crate
		232, // filler crate
		232, // shoes crate
		0, // door
		0, // repeater
	};
	
	private final static int[] DRAGV =
	{
		0, // static object
		220, // bomb
		179, // brick config crate
		179, // filler crate
		179, // shoes crate
		248, // door
		0, // repeater
	};
	
	/**
	 * The bounce value is the part of speed out of 256 that is reversed on a level hit: 256
	 * reflects fully, 128 halves it.
	 */
	private final static int[] BOUNCEPROPERTY =
	{
		0,
		248,
		256,
		256,
		256,
		128,
		0,
	};

	// sprite pointer
	private Sprite2Data sprite; 
	
	int subType;
	boolean wasOnGround;
	
	// type specific variables of this item
	int miscVar[] = new int[5];
	
	/**
	 *  default constructor
	 */
	SceneItem()
	{
		classType = CLASS_TYPE_ITEM;
	}

	
	/**
	 * destroys this object
	 */
	void destroy()
	{
		sprite = null;
		// After destroy the item must not be updated or painted, because the crate code indexes
		// miscVar and paint uses the sprite.
		miscVar = null;
	}
	
	/**
	 * basic update of the item
	 */
	void update()
	{
		// Attached items are frozen unless flagged, which lets a carried bomb keep burning its
		// fuse.
		if (enabled && (parentNode == null || (properties & FLAG_UPDATE_WHILE_ATTACHED) != 0))
		{
			switch (type)
			{
				case TYPE_BOMB:
				{
					// Smoke comes every fourth tick on the ground and every second tick in the
					// air; the low nibbles of rnd add jitter of -8 to +7 to each velocity axis.
					if ((Game.tick & (isOnGround ? 0x3 : 0x1)) == 0)
					{
						int rnd = random.nextInt();
						((SceneParticles)Game.items[Game.itemOffsetParticlesSmoke]).emitParticleAbs(posX, posY,
								velX + (rnd & 0x0f) - 0x08, velY + ((rnd & 0x00f0) >> 4) - 0x08, 1, 0);
					}
				}break;
				
				case TYPE_CRATE_BRICKCONFIG:
				case TYPE_CRATE_FILLER:
				case TYPE_CRATE_SHOES:
				{
					// While the parachute count is above zero the crate drifts; when it reaches
					// zero, drag and gravity are switched on so it falls.
					if (miscVar[MV_TYPE_CRATE_PARSUITE_COUNT] > 0)
					{
						miscVar[MV_TYPE_CRATE_PARSUITE_COUNT]--;
						
						if (miscVar[MV_TYPE_CRATE_PARSUITE_COUNT] == 0)
							properties |= FLAG_DRAG | FLAG_GRAVITY;
					}
				}break;
			}
			
			// Return right after disabling so a timed-out item does not move; a timer of 30 fires
			// on the 31st update.
			if ((properties & FLAG_TIMEOUT) != 0)
			{
				timer--;
				
				if (timer < 0)
				{
					eventTimeOut();
					
					disableItem();
					
					return;
				}
			}

			// Attached items stop here, since updateChild sets their position and velocity from
			// the parent.
			if (parentNode != null)
				return;

			// apply gravity
			if ((properties & FLAG_GRAVITY) != 0)
			{
				velY += gravity;
			}

			// apply velocity
			posX += velX;
			posY += velY;
			
			// apply drag
			if ((properties & FLAG_DRAG) != 0)
			{
				// Drag is applied to the magnitude because shifting a negative value rounds down:
				// for velX -1 with factor 232 this gives 0, but (-232) >> 8 would stay -1 and
				// never settle.
				if (velX < 0)
					velX = -((-velX * DRAGH[type]) >> 8);
				else
					velX = (velX * DRAGH[type]) >> 8;
				
				if (velY < 0)
					velY = -((-velY*DRAGV[type]) >> 8);
				else
					velY = (velY * DRAGV[type]) >> 8;
			}

			// simple, non looped animation
			if ((properties & FLAG_PLAY_FRAMES) != 0 && sprite != null && (timer & 0x01) == 0)
			{
				frame++;
				
				if (hasFrameSequence)
				{
					if (frame > sprite.frameSequences[currentFrameSequence].length)
					{
						enabled = false;
					}
				}
				else if (frame - rootFrame > sprite.frameCount)
				{
					enabled = false;
				}
			}

			// isOnGround is set again only when resolveLevelCollisionY lands with a rebound speed
			// of at most 64.
			isOnGround = false;
			
			// resolve collision to level
			if ((collisionType & COLLIDE_LEVEL) != 0)
			{
				if ((properties & COLLIDE_BRICK_CONTAINER) != 0)
				{
					// When the brick container reports a hit, the level check is skipped for this
					// tick.
					if (!Game.brickContainer.checkCollision(this))
					{
						if (resolveLevelCollision(64))
						{
							if ((properties & FLAG_DIE_ON_COLLISION) != 0)
							{
								disableItem();
							}
							else if (!isOnGround || !wasOnGround)
							{
								if (type == TYPE_BOMB)
									Game.playSound(Game.SFX_GRENADE_BOUNCE);
							}
						}
					}
					else if (velY < -16)
					{
						if (type == TYPE_BOMB)
							Game.playSound(Game.SFX_GRENADE_BOUNCE);
					}
				}
				else
				{
					if (resolveLevelCollision(64))
					{
						if (!isOnGround || !wasOnGround)
						{
							// Four puffs spawn half a unit left of the item; horizontal speed (rnd
							// & 0x1ff) - 256, scaled by 96/256, ranges from -96 to 95, and
							// vertical bits 12 to 20, scaled by 16/256, range from -16 to 15.
							for(int i = 0; i < 4; i++)
							{
								int rnd = random.nextInt();
								
								((SceneParticles)Game.items[Game.itemOffsetParticlesSmoke]).emitParticleAbs(
										posX - 128, posY,
										(((rnd & 0x0001ff) - 0x100) * 96) >> 8,
										((((rnd & 0x1ff000) >> 12) - 0x100) * 16) >> 8,
										20,
										0);
							}
						}
					}
				}
			}
					
				if (collisionType != COLLIDE_VOID)
					checkCollision = true;
		
			// Saved after collision so the next tick can tell a fresh landing from resting.
			wasOnGround = isOnGround;
		
			// update this nodes childs
			super.update();
		}
	}
	
	/**
	 * Returns true when a contact with the node was handled. A shoes crate is taken only by an
	 * actor of type TYPE_PLAYER, which gains jumpBoost, and the crate then disables.
	 */
	boolean isIntersecting(SceneNode node)
	{
		switch (type)
		{
			case TYPE_CRATE_SHOES:
			{
				if (node.classType == CLASS_TYPE_ACTOR && node.type == SceneActor.TYPE_PLAYER)
				{
					((SceneActor)node).jumpBoost = true;
					
					Game.tutorialCheckState(Game.TUTORIAL_ACTION_PICKUP_SHOES);
					
					enabled = false;
					
					return true;
				}
			}break;
			
			case TYPE_DOOR:
			{
				// block player from going thru, this should ba an actor type
				if (node.classType == CLASS_TYPE_ACTOR && node.type == SceneActor.TYPE_PLAYER && containsPosition(node))
				{
					// When the player's previous Y is greater than the door's, its Y snaps to the
					// door's; if it is also horizontally within collisionRect[4] of the door, the
					// push to the side is skipped.
					if (node.lastY > lastY)
					{
						// from above
						node.posY = posY;
						
						if (Math.abs(lastX - node.lastX) < collisionRect[4])
							return true;
					}
					
					// The player is pushed half the door width (collisionRect[2]) to whichever
					// side it is on.
					if (node.posX < posX)
						node.posX = posX - collisionRect[2];
					else
						node.posX = posX + collisionRect[2];
					
					return true;
				}
			}break;
		}
	
		return false;	
	}
	
	void signalUse(SceneNode from, int action)
	{
		
	}

	
	void disableItem()
	{
		// The enabled guard makes the explosion run once, even if a timeout, a collision and going
		// off-screen all call this.
		if (enabled)
		{
			detachFromParent();
		
			enabled = false;
			
			switch (type)
			{
				case TYPE_BOMB:
				{
					Game.setCameraRandomShake(0x80, 0x80);
					Screen.vibrate(1000);
					
					// Star and spark velocities use the same 9-bit random fields scaled by 96/256,
					// giving -96 to 95 on both axes.
					for(int i = 0; i < 5; i++)
					{
						int rnd = random.nextInt();
						
						((SceneParticles)Game.items[Game.itemOffsetParticlesStars]).emitParticleAbs(posX, posY,
								(((rnd & 0x0001ff) - 0x100) * 96) >> 8,
								((((rnd & 0x1ff000) >> 12) - 0x100) * 96) >> 8,
								20,
								0);
					}
					
					for(int i = 0; i < 5; i++)
					{
						int rnd = random.nextInt();
						
						((SceneParticles)Game.items[Game.itemOffsetParticlesSparks]).emitParticleAbs(posX, posY,
								(((rnd & 0x0001ff) - 0x100) * 96) >> 8,
								((((rnd & 0x1ff000) >> 12) - 0x100) * 96) >> 8,
								20,
								0);
					}

					Game.brickContainer.destroyBricks(this, 3);
					
					Game.playSound(Game.SFX_EXPLOSION);
					
					// ENEMIES TAKING DAMAGE
					Entity.game.set(BOMB_BLAST, true);
					
					// Every actor inside the squared radius gets its own squared distance, so any
					// falloff is left to the actor; one 1.5 units away has 384² = 147456, which is
					// under 262144.
					for(int i = 0; i < Game.items.length; i++)
					{
						if (Game.items[i] != null && Game.items[i].classType == CLASS_TYPE_ACTOR)
						{
							int sqDistance = Game.items[i].sqDistance(this);
							if (sqDistance < BOMB_EXPLODE_SQRADIUS)
							{
								((SceneActor)Game.items[i]).eventInsideBombExplosion(sqDistance, BOMB_EXPLODE_RADIUS, this);
							}
						}
					}
					
					((SceneParticles)Game.items[Game.itemOffsetParticlesLeaves]).applyBlast(posX, posY, 128, BOMB_EXPLODE_RADIUS);
				
					Game.tutorialCheckState(Game.TUTORIAL_ACTION_BOMB_EXPLODE);
				}break;
			}
		}
	}
	
	
	// update this item to screen space
	void updateToScreen()
	{
		super.updateToScreen();
		
		// check if visible after moving etc...
		if ((properties & FLAG_DISABLE_WHEN_NOT_VISIBLE) != 0 && !visible)
			disableItem();
	}

	// default draw of item
	void paint(Graphics g, boolean rootOnly)
	{
		if (rootOnly && parentNode != null)
			return;
		
		if (sprite == null || !enabled || !visible)
			return;
		
		switch (type)
		{
			case TYPE_CRATE_BRICKCONFIG:
			{
				// draw crate
				sprite.paint(g, outX, outY, sprite.frameSequences[0][0], 0);
				
				// draw bricks (draw box sized bricks)
				int startX = outX;
				int startY = outY;
				// BRICK_BINDINGS at set*2 gives a base config, offset by the subset; BRICK_CONFIGS
				// rows hold a line count, width and height in bricks and a colour index, then
				// (length, x) pairs from index 4.
				int paintBrickConfig = Game.BRICK_BINDINGS[miscVar[MV_TYPE_CRATE_BRICKCONFIG_CUR_SET] << 1] + miscVar[MV_TYPE_CRATE_BRICKCONFIG_CUR_SUBSET];
				
				// Adjacent bricks share a one-pixel edge, so n bricks span n*(w-1)+1 pixels; with
				// a width of 5, three bricks span 13 pixels, and a 21-pixel box gives a centring
				// offset of 4.
				startX += (Game.sprites[Game.SPRITE_CRATE].box[2] - ((Game.BRICK_CONFIGS[paintBrickConfig][1] * (Game.crateBrickWidth - 1)) + 1)) >> 1;
				startY += (Game.sprites[Game.SPRITE_CRATE].box[3] - ((Game.BRICK_CONFIGS[paintBrickConfig][2] * (Game.crateBrickHeight - 1)) + 1)) >> 1;
				int brickY = startY;
				
				int boxShadowColor = Game.BRICK_SHADOW_COLORS[Game.BRICK_CONFIGS[paintBrickConfig][3]];
				int boxColor = Game.BRICK_COLORS[Game.BRICK_CONFIGS[paintBrickConfig][3]];
				
				// each line of bricks
				for(int k = 4, i = 0; i < Game.BRICK_CONFIGS[paintBrickConfig][0]; i++, k+=2)
				{
					int brickW = (Game.BRICK_CONFIGS[paintBrickConfig][k + 0] * (Game.crateBrickWidth - 1)) + 1;
					int brickX = startX + Game.BRICK_CONFIGS[paintBrickConfig][k + 1] * (Game.crateBrickWidth - 1);
					
					// A shadow rectangle with the colour inset one pixel inside leaves a one-pixel
					// outline on each brick.
					g.setColor(boxShadowColor);
					g.fillRect(brickX, brickY, brickW, Game.crateBrickHeight);
					
					g.setColor(boxColor);
					g.fillRect(brickX + 1, brickY + 1, brickW - 2, Game.crateBrickHeight - 2);
					
					brickY += Game.crateBrickHeight - 1;
				}
				
				paintParasuite(g);
			}break;
			
			case TYPE_CRATE_FILLER:
			case TYPE_CRATE_SHOES:
			{
				// The crate animation steps once per paint call, so its speed follows the paint
				// rate, not the tick.
				miscVar[MV_TYPE_CRATE_FRAME]++;
				if (miscVar[MV_TYPE_CRATE_FRAME] >= sprite.frameSequences[0].length)
					miscVar[MV_TYPE_CRATE_FRAME] = 0;
				
				// draw crate strings
				byte crateFrame = sprite.frameSequences[CRATE_SEQUENCE][miscVar[MV_TYPE_CRATE_FRAME]];
				
				sprite.paint(g, outX, outY, crateFrame, 0);
				
				if (type == TYPE_CRATE_SHOES)
					// paint as shoes
					sprite.paint(g, outX, outY, sprite.frameSequences[CRATE_SEQUENCE_ITEMS][CRATE_ITEM_SHOE], 0);
				else
					// paint as trowel
					sprite.paint(g, outX, outY, sprite.frameSequences[CRATE_SEQUENCE_ITEMS][CRATE_ITEM_TROWEL], 0);
				
				paintParasuite(g);
			}break;
			
			default:
			{
				int paintFrame = 0;

				// Frame ids out of range fall back to 0; without a sequence, frames count from
				// rootFrame with the same +1 used in SceneNode.setSprite.
				if (hasFrameSequence)
				{
					if (frame < sprite.frameSequences[currentFrameSequence].length)
					{
						paintFrame = sprite.frameSequences[currentFrameSequence][frame];
						if (paintFrame > sprite.frameCount)
							paintFrame = 0;
					}
				}
				else
					paintFrame = frame + rootFrame + 1;
				
				// paint simple frame
				if (type == TYPE_STATIC_REPEATER)
				{
					sprite.paintLooped(g, outX, outY, paintFrame, 0, 0, 1);
				}
				else
					sprite.paint(g, outX, outY, paintFrame, 0);
			}break;		
		}
		
	
		// rootOnly is false so the whole attached child chain is painted.
		super.paint(g, false);
	
	}
	
	private void paintParasuite(Graphics g)
	{
		if (miscVar[MV_TYPE_CRATE_PARSUITE_COUNT] > 0)
		{
			// The parachute frame changes every four ticks over four frames; a count of 13 gives
			// frame 3.
			int countFrame = (miscVar[MV_TYPE_CRATE_PARSUITE_COUNT] >> 2) & 0x03;
			
			byte para = sprite.frameSequences[CRATE_SEQUENCE_PARACHUTE][countFrame];
			
			sprite.paint(g, outX, outY - sprite.box[3], para, 0);
		}
	}
	
	// event called when this item times out
	private void eventTimeOut()
	{
	}	


	void setType(int type)
	{
		super.setType(type);
		
		// properties is replaced wholesale, so flags set before this call are lost.
		properties = propertiesSetup[type];
		
		collisionType = properties & SceneNode.COLLISION_ALL_MASK;
		
		bounce = BOUNCEPROPERTY[type];
	}
	

	
	void setSprite(Sprite2Data sprite, int frame, boolean fitToFrame)
	{
		if (sprite != null)
		{
			this.sprite = sprite;

			super.setSprite(sprite, frame, fitToFrame);
		
			// A null sprite is ignored, which keeps the previous sprite and hasFrameSequence
			// unchanged.
			if (sprite.frameSequences != null)
				hasFrameSequence = true;
			else
				hasFrameSequence = false;
		}
	}

}
