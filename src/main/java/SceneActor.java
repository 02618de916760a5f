/*
 * Drives the player and two robot kinds as scene nodes, with one tick of logic per update call.
 * The player's state machine picks animation frames and handles pickups; robots loop through
 * waiting for a timer, gliding to a brick cell, then removing (TYPE_AI_01) or inserting
 * (TYPE_AI_02) a brick, and returning home after a set count of actions. Root nodes then get
 * gravity, drag, level and brick-container collision, and an attach point for any carried child,
 * before the superclass update runs. Input methods and setState change velocity and animation
 * state between ticks. A bomb explosion stuns the player or turns a robot into a falling body that
 * explodes when it lands.
 */
import javax.microedition.lcdui.Graphics;

final class SceneActor extends SceneNode {

	//----------------------------------------------------------------------------
	// Member variables

	static SceneNode standingOn;

	/**
	 * animCount is fixed point with 64 units per frame, so the frame index is animCount >> 6.
	 */
	private static final int	PLAYER_ANIMATION_SHIFT	= 6;
	
	/**
	 * Type values index every per-type table below, so they must stay 0, 1 and 2 in table order.
	 */
	final static int			TYPE_PLAYER	= 0;
	final static int			TYPE_AI_01	= 1;
	final static int			TYPE_AI_02	= 2;
	
	/**
	 * TYPE_AI_01 glides to this many units above a brick it removes, and its electricity arc runs
	 * from there down to the brick.
	 */
	static final int			AI_ROBOT_HOVER_YOFFSET	= 640;

	/**
	 * These bits sit above the low collision bits, so setType's mask keeps them out of
	 * collisionType.
	 */
	static final int			FLAG_GRAVITY	= 0x100,
								FLAG_DRAG		= 0x200,
								FLAG_AI_01		= 0x1000;				// flags for robot

	/**
	 * Robot and player states reuse the values 0 to 4, so state only has meaning together with
	 * type.
	 */
	static final int			STATE_AI_WAITING		= 0,                // waiting for a new place to go
								STATE_AI_MOVING			= 1,                 // hover towards the target
								STATE_AI_PERFORM_ACTION	= 2,  // remove or insert a brick
								STATE_AI_DISABLED		= 3,
								STATE_AI_SPAWNING		= 4,
								
								STATE_PLAYER_WALKING		= 0,
								STATE_PLAYER_JUMPING		= 1,
								STATE_PLAYER_STUNNED		= 2,
								STATE_PLAYER_IDLE			= 3,
								STATE_PLAYER_INSERT_BRICK	= 4;

	// low 7 bits hold the collision type
	private static int[]	propertiesSetup =		{
		FLAG_GRAVITY
		| FLAG_DRAG
		| COLLIDE_GROUP_1 | COLLIDE_PICKUP | COLLIDE_BRICK_CONTAINER | COLLIDE_LEVEL,
		FLAG_AI_01,
		FLAG_AI_01
	};
	
	/**
	 * Drag values are multipliers over 256, applied each tick while FLAG_DRAG is set: a player
	 * velX of 64 becomes 64*160>>8 = 40.
	 */
	private final static int[]		DRAGV =			{ 208, 227, 227 },
									DRAGH =			{ 160, 227, 227 },

									THRUSTH =		{ 14, 14, 14},
									WALKSPEED =		{ 14, 14, 14},
									JUMPVELOCITY =	{ 128, 128, 128},
									BOUNCEPROPERTY ={ 0, 240,240 },
									GROUNDTHRESHOLD={ 0, 32, 32 };
									
	
	/**
	 * Indexed by state; CAN_MIRROR is also read at attach time for robots, whose states 0 to 4
	 * fall in the same range.
	 */
	private final static boolean[]	PLAYER_ANIM_LOOPING =		{ true, false, false, true, false},
									PLAYER_ANIM_PER_VELOCITY =	{ true, false, false, false, false},
									PLAYER_ANIM_CAN_MIRROR =	{ true, true, true, false, false};

	// animation state
	int			animCount;
	
	/**
	 * Index into sprite.frameSequences; mirrored frames sit one sequence past it, and refPoints
	 * rows sit one past the sequence in use.
	 */
	int			curFrameSequence;
	/**
	 * True when facing left: pressedLeft sets it, and a stunned player faces against its drift.
	 */
	boolean		isMirrored;
	/**
	 * Makes ground jumps 320/256 as strong and emits particles while rising.
	 */
	boolean		jumpBoost = false;
	
	// state machine vars
	int			state;

	/**
	 * Movement runs from fromX/fromY toward targetX/targetY. moveCnt rises by moveCntDelta until
	 * it reaches 65536. targetBrick holds the grid cell to change, and ravageCnt counts brick
	 * trips left before the trip home.
	 */
	private int	targetX, targetY,
				fromX, fromY,
				moveCnt,moveCntDelta,
				targetBrickX, targetBrickY,
				ravageCnt;

	private Sprite2Data		sprite;
		
	//----------------------------------------------------------------------------
	// Implementations
	
	SceneActor() {
		// The state starts as waiting. For robots, respawn sets the timer and ravage count that
		// this state needs.
		super();
		
		// class type
		classType = CLASS_TYPE_ACTOR;
		
		// init variables
		state =			STATE_AI_WAITING;
	}
	
	/**
	 * paint skips drawing once the sprite is null.
	 */
	void destroy() {
		sprite = null;
	}

	void update() {

		if (enabled) {
			switch (type) {
				case TYPE_PLAYER :		// Update the player logic
					//-- Fire ex jumping particles
					if (jumpBoost && velY < 0) {
						// ((rand>>2)&0x1ff)-256 gives -256..255; scaled by 64>>8 it spreads
						// particle velX by -64..63 around the player's own velX.
						int rand = Entity.random.nextInt();
						((SceneParticles)Game.items[Game.itemOffsetParticlesJumpEx]).emitParticleAbs(
							posX,
							posY,
							velX + (((((rand >> 2) & 0x1ff)-256)*64) >> 8),
							velY,
							1,
							rand & 3);
					}
					
					// State machine

					switch (state) {
						// Dropping below 4 in speed on the ground turns walking into idle, and
						// speed above 4 turns idle back into walking.
						case STATE_PLAYER_WALKING :
							// resting
							if (Math.abs(velX) < 4 && isOnGround)
								setState(STATE_PLAYER_IDLE);
							break;

						// Jump and insert-brick animations hold until the player starts falling.
						case STATE_PLAYER_JUMPING :
							// transition to mid fall
							if (velY > 0) {
								setState(STATE_PLAYER_WALKING);
							}
							break;

						// setState sets the timer to 10, so the stun lasts 11 ticks before idle. A
						// new stun while stunned does not reset the timer, because setState
						// ignores the same state.
						case STATE_PLAYER_STUNNED :
							// timeout of stunning
							timer--;
							if (timer < 0)
								setState(STATE_PLAYER_IDLE);
							else if (velX < -3)
								isMirrored = false;
							else if (velX > 3)
								isMirrored = true;
							break;

						case STATE_PLAYER_IDLE :
							// start walking again
							if (Math.abs(velX) > 4)
								setState(STATE_PLAYER_WALKING);
							break;

						case STATE_PLAYER_INSERT_BRICK :
							// transition to mid fall
							if (velY > 0) {
								setState(STATE_PLAYER_WALKING);
							}
							break;
					}

					// Animation
					
					if (PLAYER_ANIM_PER_VELOCITY[state]) {
						// Walking frames advance with horizontal speed, and backwards when velX is
						// negative; in the air the frame freezes.
						if (isOnGround)
							animCount += velX;
					} else {
						// Idle while carrying holds frame 0. Other non-velocity states advance one
						// frame every two ticks (32 of 64 units).
						if (state == STATE_PLAYER_IDLE && childNode != null) {
							animCount = 0;
						} else {
							animCount += 32;
						}
					}
					
					// With 8 frames the range is 0..511: looping wraps 520 to 8, and holding
					// clamps it to 448, the last frame.
					int animLength = sprite.frameSequences[curFrameSequence].length;
					
					if (PLAYER_ANIM_LOOPING[state]) {
						// Looping animation
						if (animCount < 0) {
							animCount += animLength<<PLAYER_ANIMATION_SHIFT;
						}
						if (animCount >= animLength<<PLAYER_ANIMATION_SHIFT) {
							animCount -= animLength<<PLAYER_ANIMATION_SHIFT;
						}
					} else {
						// Hold last frame
						if (animCount < 0) {
							animCount = 0;
						}
						if (animCount >= animLength<<PLAYER_ANIMATION_SHIFT ) {
							animCount = (animLength-1)<<PLAYER_ANIMATION_SHIFT ;
						}
					}

					// A candidate is taken only with empty hands. It is hung at this node's anchor
					// height, and a brick-config crate loads its stored set and subset into the
					// game's current selection.
					if (pickupCandidate != null) {
						// fire pickup logic
						if (childNode == null) {
							pickupCandidate.attachTo(this, 0, -anchorY);
							if (pickupCandidate.classType == CLASS_TYPE_ITEM) {
								((SceneItem)pickupCandidate).miscVar[0] = 0;	// disable motion
								Game.playSound(Game.SFX_PICKUP);

								if (pickupCandidate.type == SceneItem.TYPE_CRATE_BRICKCONFIG) {
									Game.brickSetPicked = true;
									Game.curBrickSet = ((SceneItem)pickupCandidate).miscVar[SceneItem.MV_TYPE_CRATE_BRICKCONFIG_CUR_SET];
									Game.curBrickSetSubSet = ((SceneItem)pickupCandidate).miscVar[SceneItem.MV_TYPE_CRATE_BRICKCONFIG_CUR_SUBSET];

									Game.tutorialCheckState(Game.TUTORIAL_ACTION_PICKUP_CRATE);
								} else if (Game.tutorialMode)
									Game.tutorialCheckState(Game.TUTORIAL_ACTION_PICKUP_OTHER_CRATE);
							}

							// Cleared only when a pickup happened. When hands are full it is still
							// dropped at the end of update.
							pickupCandidate = null;
						}
					} else if (childNode != null && childNode.classType == CLASS_TYPE_ITEM && childNode.type == SceneItem.TYPE_CRATE_BRICKCONFIG) {
						((SceneItem)childNode).miscVar[SceneItem.MV_TYPE_CRATE_BRICKCONFIG_CUR_SET] = Game.curBrickSet;
						((SceneItem)childNode).miscVar[SceneItem.MV_TYPE_CRATE_BRICKCONFIG_CUR_SUBSET] = Game.curBrickSetSubSet;
					}
					break;
				// While a brick-config crate is carried, the current selection is written back
				// into it each tick, so dropping it keeps the latest choice.
				case TYPE_AI_01 :
				case TYPE_AI_02 :	// state machine for the robot
					switch (state) {
						case STATE_AI_WAITING :
							// animCount rises by 1 here, by 2 while moving and by 4 while acting,
							// so the two-frame robot animation flips every 4, 2 or 1 ticks.
							animCount++;
							timer--;


							// Check timer for expiration
							if (timer < 0) {
								int	randBrickIndex;
								boolean	success = false;

								if (Game.brickContainer != null) {

									// Detect a brick to ravage
									if (ravageCnt >= 0) {
										// Only the low 8 bits of the random value feed the column
										// pick, which is then taken modulo cols.
										if (type == TYPE_AI_01) {
											randBrickIndex = (((Entity.random.nextInt()) & 0xff)%(Game.brickContainer.cols));
											int brickIndex = randBrickIndex;

											// Scans one column downward from row 0 and targets the
											// first occupied cell, at 64 units per column and 69
											// per row from the container's top-left corner. An
											// empty column gives no target.
											for (int r=0;r<Game.brickContainer.rows;r++) {
												if (Game.brickContainer.bricks[brickIndex] != 0) {
													targetBrickX = randBrickIndex;
													targetBrickY = r;
													targetX = Game.brickContainer.posX-Game.brickContainer.cullingRect[4] + (64*targetBrickX) + 32;
													targetY = Game.brickContainer.posY-Game.brickContainer.cullingRect[3] + (69*targetBrickY);
													success = true;
													break;
												}
												
												brickIndex += Game.brickContainer.cols;
											}
										} else {
											// cols-1 keeps the column to the right inside the grid
											// for the two-wide insert check.
											randBrickIndex = (((Entity.random.nextInt()) & 0xff)%(Game.brickContainer.cols-1));
											int		regionMinRowHeight = 2;
											int brickIndex = randBrickIndex + Game.brickContainer.cols;
											int r = 1;
											while (r<Game.brickContainer.rows) {

												// Scans from row 1 for an occupied cell below row 2
												// whose upper-right neighbour (row r-1, column +1)
												// is empty; the new brick targets the row above it.
												// Cells that fail either test just continue the scan
												// down.
												if (Game.brickContainer.bricks[brickIndex] != 0 && r>regionMinRowHeight) {
													if (Game.brickContainer.bricks[brickIndex+1-Game.brickContainer.cols] == 0) {
														targetBrickX = randBrickIndex;
														targetBrickY = r-1;
														// +64 lands on the boundary between the two target
														// columns. The TYPE_AI_01 branch uses +32 to centre
														// on one column.
														targetX = Game.brickContainer.posX-Game.brickContainer.cullingRect[4] + (64*targetBrickX) + 64;
														targetY = Game.brickContainer.posY-Game.brickContainer.cullingRect[3] + (69*targetBrickY);
														success = true;
														break;
													}
												}
												
												brickIndex += Game.brickContainer.cols;
												r++;
											}
										}
									} else {
										// A negative ravageCnt sends the robot back to its spawn
										// point.
										targetX = initX;
										targetY = initY;
										success = true;
									}

									// If it was sucessfull then init from/to for movement
									if (success) {
										fromX = posX;
										fromY = posY;
										
										int targetDX = targetX - fromX;
										int targetDY = targetY - fromY;
										// Trip length sets the step: ticks = 65536 / (2^28 /
										// length) = length / 4096, so a length of 409600 gives a
										// delta of 655 and about 100 ticks. A zero length finishes
										// in one tick.
										int length = (int)Entity.fpSqrtFast(targetDX*targetDX + targetDY*targetDY); 
										if (length > 0)
											moveCntDelta = (int)(268435456L / length);
										else
											moveCntDelta = 65536;
										moveCnt = 0;

										// Change state to mover
										state = STATE_AI_MOVING;
									}
								}
							}
							break;
						case STATE_AI_MOVING :
							int px, py;
							
							// targetDY is taken before arrival can change ravageCnt, so the hover
							// offset still holds on the arriving tick.
							int	targetDX = targetX - fromX,
								targetDY = targetY - fromY;
							
							// Only brick trips hover; the trip home has ravageCnt below zero and
							// lands on initX/initY.
							if ((type == TYPE_AI_01) && (ravageCnt >= 0)) {
								targetDY-=AI_ROBOT_HOVER_YOFFSET;
							}
							
							px = fromX;
							py = fromY;
							moveCnt += moveCntDelta;
							
							// moveCnt is clamped to 65536 so that moveCnt>>8 tops out at 256. With
							// the >>8 in the px/py update below, a restituted value of 256 places
							// the robot exactly on fromX/fromY plus the full delta.
							if (moveCnt > 65536) {
								moveCnt = 65536;
								
								// A negative ravageCnt means this trip was the return to
								// initX/initY (set while waiting). The robot then rearms with 1 or 2
								// actions and waits 256 to 511 ticks.
								if (ravageCnt < 0) {
									ravageCnt = (1+((Entity.random.nextInt()&1)));
									state = STATE_AI_WAITING;
									timer = 256 + (((Entity.random.nextInt()) & 0xff));	
								} else {
									// ravageCnt can reach -1 here, which sends the next trip home.
									// A count of N therefore gives N+1 brick actions before
									// returning: 1 becomes 0, then -1, then home.
									ravageCnt--;
									state = STATE_AI_PERFORM_ACTION;
									timer = 20;
									
									if (type == TYPE_AI_01) {
										((SceneParticles)Game.items[Game.itemOffsetParticlesElectricity]).emitElectricity(targetX, targetY-AI_ROBOT_HOVER_YOFFSET, targetX, targetY, 10, 8);
										Game.playSound(Game.SFX_ELECTRIC_SHOCK);
									}
								}
							}
							
							int restituted = Entity.getRestitutedValue2(moveCnt>>8);
							
							px += (targetDX*restituted) >> 8;
							py += (targetDY*restituted) >> 8;
							// Robots are placed by interpolation; zeroing velocity keeps the
							// physics step below from moving them further.
							velX = velY = 0;
							
							posX = px;
							posY = py;
							
							// animate even if on standby
							animCount+=2;
							break;
							
						case STATE_AI_PERFORM_ACTION :
							timer--;
							
							// The timer starts at 20 (set on arrival). Ticks 19 to 11 animate, the brick
							// change happens only on tick 10, and the robot waits again once the
							// timer drops below zero.
							if (timer == 10) {
								if (type == TYPE_AI_01) {
									Game.brickContainer.removeBrick(targetBrickX, targetBrickY);
									Screen.vibrate(200);
	
									int rand = Entity.random.nextInt();
									((SceneParticles)Game.items[Game.itemOffsetParticlesSmoke2]).emitParticleAbs(
											targetX,
											targetY,
											((((rand >> 4) & 0x1ff)-256)*48) >> 8,
											((((rand >> 13) & 0x1ff)-256)*48) >> 8,
											1,
											(rand >> 2) & 3);
	
									rand = Entity.random.nextInt();
									((SceneParticles)Game.items[Game.itemOffsetParticlesSmoke2]).emitParticleAbs(
											targetX,
											targetY,
											((((rand >> 4) & 0x1ff)-256)*48) >> 8,
											((((rand >> 13) & 0x1ff)-256)*48) >> 8,
											1,
											(rand >> 2) & 3);
								} else {
									int brickOffset = targetBrickX+targetBrickY*Game.brickContainer.cols;
									// Both cells are rechecked at action time, since they may have
									// filled since the target was picked.
									if (Game.brickContainer.bricks[brickOffset]==0 && Game.brickContainer.bricks[brickOffset+1]==0)
										Game.brickContainer.insertBrick(targetBrickX, targetBrickY, 2, ((Entity.random.nextInt()) & 0xff)%3);
								}
							} else if (timer > 10) {
								animCount+=4;

								// ((rand>>13)&0xff)*48>>8 is 0..47, so this smoke only ever gets a
								// non-negative Y velocity.
								if (type == TYPE_AI_02) {
									int rand = Entity.random.nextInt();
									((SceneParticles)Game.items[Game.itemOffsetParticlesSmoke]).emitParticleAbs(
											posX,
											posY,
											((((rand >> 4) & 0x1ff)-256)*64) >> 8,
											(((rand >> 13) & 0xff)*48) >> 8,
											1,
											(rand >> 2) & 1);
								}
							}

							// The timer ends at -1, so the next waiting tick already has timer < 0
							// and picks a new target at once.
							if (timer < 0)
								state = STATE_AI_WAITING;
							
							break;
							
					case STATE_AI_DISABLED :
						// Smoke on odd ticks only, halving the emission rate of a disabled robot.
						if ((Game.tick&1) != 0) {
							int rand = Entity.random.nextInt();
							((SceneParticles)Game.items[Game.itemOffsetParticlesSmoke]).emitParticleAbs(
									posX,
									posY,
									((((rand >> 4) & 0x1ff)-256)*64) >> 8,
									(((rand >> 13) & 0xff)*48) >> 8,
									1,
									(rand >> 2) & 1);
						}
					}

					break;
			}

			// Only do calculations if this is a top node
			if (parentNode == null) {
				//- Player specific physics and logic
				if ((properties & FLAG_GRAVITY) != 0)
					velY += gravity;

				// Position moves by the velocity before drag, so drag acts on the next tick's
				// motion.
				posX += velX;
				posY += velY;

				if ((properties & FLAG_DRAG) != 0) {
					velX = (velX*DRAGH[type]) >> 8;
					velY = (velY*DRAGV[type]) >> 8;
					
					// Speeds under 8 snap to zero so the actor comes to rest instead of drifting.
					if (Math.abs(velX) < 8)
						velX = 0;
					
					if (Math.abs(velY) < 8)
						velY = 0;
				}
				
				//- Generic collision resolve
				isOnGround = false;
				
				// In this file robots get COLLIDE_LEVEL only from eventInsideBombExplosion. A hit
				// on the ground destroys the robot, and any other level hit only makes sparks and
				// a crash sound.
				if ((collisionType & COLLIDE_LEVEL) != 0) {
					// isOnGround was cleared just above, so it reflects only this tick's collision
					// result.
					if (resolveLevelCollision(GROUNDTHRESHOLD[type])) {
						if (type == TYPE_AI_01 || type == TYPE_AI_02) {
							// on ground then boom!
							if (isOnGround) {
								Game.setCameraRandomShake(64, 64);
								
								//- Crash + tv explosion!
								for (int r=0;r<6;r++) {
									int rand = Entity.random.nextInt();
									((SceneParticles)Game.items[Game.itemOffsetParticlesSmoke2]).emitParticleAbs(
										posX,
										posY,
										((((rand & 0x1ff))-256)*128) >> 8,
										(((((rand & 0x1ff000) >> 12))-256)*128) >> 8,
										20,
										0);
								}
		
								for (int r=0;r<12;r++) {
									int rand = Entity.random.nextInt();
									((SceneParticles)Game.items[Game.itemOffsetParticlesSparks]).emitParticleAbs(
										posX,
										posY,
										((((rand & 0x1ff))-256)*96) >> 8,
										(((((rand & 0x1ff000) >> 12))-256)*96) >> 8,
										20,
										0);
								}
								
								((SceneParticles)Game.items[Game.itemOffsetParticlesLeaves]).applyBlast(posX, posY, 128, 512);
								Game.playSound(Game.SFX_EXPLOSION_AI);
								
								enabled = false;

								// Score is awarded only while the game is running, but the stat always
								// increments.
								if (Game.levelState == Game.LEVEL_STATE_GAME_RUNNING)
									Game.gameScore += 1000;
								Game.setStat(Game.STAT_ROBOTS_DESTROYED_COUNT, Game.gameStats[Game.STAT_ROBOTS_DESTROYED_COUNT] + 1, true);
							} else {
								// bounce at speed
								for (int r=0;r<4;r++) {
									int rand = Entity.random.nextInt();
									((SceneParticles)Game.items[Game.itemOffsetParticlesSparks]).emitParticleAbs(
											posX,
											posY,
											velX + (((((rand & 0x1ff))-256)*48) >> 8),
											velY + (((((rand & 0x1ff000) >> 12)-256)*96) >> 8),
											20,
											0);
								}
								
								Game.playSound(Game.SFX_CRASH);
							}
						}
					}
				}
				
				// This tests properties rather than collisionType, and of the setup table only the
				// player's entry carries this bit.
				if ((properties & COLLIDE_BRICK_CONTAINER) != 0)
					Game.brickContainer.checkCollision(this);
				
				if (collisionType != 0)
					checkCollision = true;
				
				if (childNode != null) {
					// The attach point comes from the refPoints row one past the sequence being
					// painted. It is set before super.update so the carried child follows this
					// tick's frame.
					if (PLAYER_ANIM_CAN_MIRROR[state]) {
						attachX = sprite.refPoints[curFrameSequence+(isMirrored?2:1)][0];
						attachY = sprite.refPoints[curFrameSequence+(isMirrored?2:1)][1];
					} else {
						attachX = sprite.refPoints[curFrameSequence+1][0];
						attachY = sprite.refPoints[curFrameSequence+1][1];
					}
				}
				super.update();
			} else
				checkCollision = false;
		}
		
		// pickupCandidate is cleared every tick, even when disabled, so a pickup only counts in the tick
		// it is offered.
		pickupCandidate = null;
	}
	
	/**
	 * With rootOnly set, attached nodes are skipped here and drawn through their parent.
	 */
	void paint(Graphics g, boolean rootOnly) {
		if (rootOnly && parentNode != null)
			return;
		
		if (enabled && visible && sprite != null) {
			switch (type) {
				case TYPE_PLAYER :
					if (PLAYER_ANIM_CAN_MIRROR[state])
						sprite.paint(g, outX, outY, sprite.frameSequences[curFrameSequence+(isMirrored?1:0)][animCount>>PLAYER_ANIMATION_SHIFT], 0);
					else
						sprite.paint(g, outX, outY, sprite.frameSequences[curFrameSequence][animCount>>PLAYER_ANIMATION_SHIFT], 0);
					break;
				case TYPE_AI_02 :
				case TYPE_AI_01 : 
					// Robots show only frames 0 and 1 of their sequence, toggled by bit 2 of
					// animCount.
					sprite.paint(g, outX, outY, sprite.frameSequences[curFrameSequence][(animCount>>2)&1], 0);
					break;
			}
		}

		// Runs even when this actor is disabled or hidden.
		super.paint(g, rootOnly);
	}
	
	//----------------------------------------------------------------------------
	// Player specific functions
	
	void pressedLeft() {
		// Walking and air thrust are separate tables; both hold 14 for every type.
		if (state != STATE_PLAYER_STUNNED) {
			if (isOnGround)
				velX -= WALKSPEED[type];
			else
				velX -= THRUSTH[type];
			
			isMirrored = true;
		}
	}
	
	void pressedRight() {
		if (state != STATE_PLAYER_STUNNED) {
			if (isOnGround)
				velX += WALKSPEED[type];
			else
				velX += THRUSTH[type];
			
			isMirrored = false;
		}
	}
	
	void pressedUp() {

		if (state != STATE_PLAYER_STUNNED) {
			// The impulse applies only on the ground: 128 normally, 128*320>>8 = 160 with
			// jumpBoost. The state still switches to jumping in the air.
			if (isOnGround) {
				if (!jumpBoost)
					velY -= JUMPVELOCITY[type];
				else
					velY -= (JUMPVELOCITY[type] * 320) >> 8;
			}

			if (state != STATE_PLAYER_JUMPING) {
				setState(STATE_PLAYER_JUMPING);
			}
		}
	}
	
	/**
	 * velocityPercent is scaled over 256: 256 gives the full JUMPVELOCITY, and 128 gives 64.
	 * Nothing happens while rising (velY < 0).
	 */
	void jump(int velocityPercent) {
		// Only do something if not stunned
		if (state != STATE_PLAYER_STUNNED && velY >= 0) {
			//- Perform jump
			velY -= (JUMPVELOCITY[type]*velocityPercent) >> 8;

			//- Internal physics tweaks
			isOnGround = false;
		}
	}

	void switchedEnter() {		
	}
	
	/**
	 * Setting the current state again does nothing, keeping animCount and timer. A real change
	 * picks that state's frame sequence and restarts its animation.
	 */
	void setState(int state) {
		if (this.state != state) {
			this.state = state;
		
			switch (this.state) {
				case STATE_PLAYER_WALKING :
					curFrameSequence = 0;
					break;
				case STATE_PLAYER_JUMPING :
					curFrameSequence = 4;
					break;
				case STATE_PLAYER_STUNNED :
					curFrameSequence = 2;
					timer = 10;
					break;
				case STATE_PLAYER_IDLE :
					curFrameSequence = 7;
					break;
				case STATE_PLAYER_INSERT_BRICK :
					curFrameSequence = 6;
					break;
			}
			animCount = 0;
		}
	}
	
	//----------------------------------------------------------------------------
	// General

	void respawn() {
		// Robots only. ravageCnt starts at 1..4, and timer 32 delays the first target search by 33
		// ticks.
		if (type != SceneActor.TYPE_PLAYER) {
			setPosition(initX, initY, false);
			ravageCnt = (1+((Entity.random.nextInt()&3)));
			state = STATE_AI_WAITING;
			timer = 32;
			velX = 0;
			velY = 0;
			
			// reset type
			setType(type);
			
			// activate
			enabled = true;
			
			// Fire spawning particles
			for (int r=0;r<=8;r++) {
				int rand = Entity.random.nextInt();
				((SceneParticles)Game.items[Game.itemOffsetParticlesJumpEx]).emitParticleAbs(
					posX + (((((rand >> 22) & 31)-16)*cullingRect[4]) >> 4) ,
					posY - ((((rand >> 27) & 31)*cullingRect[3]) >> 5) ,
					((((rand >> 4) & 0x1ff)-256)*48) >> 8,
					((((rand >> 13) & 0x1ff)-256)*48) >> 8,
					1,
					(rand >> 2) & 3);
			}
		}
	}
	
	void setSprite(Sprite2Data sprite, int rootFrame, boolean fitToFrame) {
		this.sprite = sprite;
		
		super.setSprite(sprite, rootFrame, fitToFrame);
	}

	boolean isIntersecting(SceneNode node) {
		if (node.classType == CLASS_TYPE_ITEM) {		
			// Check for collision here with objects that interact with this class
			
		}
		
		return false;
	}
	
	void setType(int type) {
		super.setType(type);
		
		// properties comes from propertiesSetup by type, and its low bits become collisionType.
		this.properties = propertiesSetup[type];
		this.bounce		= BOUNCEPROPERTY[type];
		this.collisionType = this.properties & COLLISION_ALL_MASK;
	}
		
	void eventInsideBombExplosion(int distanceSQR, int range, SceneNode explosion) {
		// Push strength over 256: robots get the full push, and a stunned player a quarter (64).
		int		power = 0x100;
		
		switch (type) {
			case SceneActor.TYPE_PLAYER :
				setState(STATE_PLAYER_STUNNED);
				power = 64;
				break;
			case SceneActor.TYPE_AI_01 :
			case SceneActor.TYPE_AI_02 :	// deactivate, let it fall
				// Disabled robots gain gravity, drag and level collision, so update lets them fall
				// until the ground hit destroys them.
				properties = FLAG_AI_01 | FLAG_DRAG | FLAG_GRAVITY | COLLIDE_LEVEL;
				collisionType = properties & COLLISION_ALL_MASK;
				state = STATE_AI_DISABLED;
				break;
		}

		// Calculate push wave of explosion
		velX = posX - lastX;
		// Velocity restarts from the last position change before the blast push is added.
		velY = posY - lastY;
		
		int distance = (int)Entity.fpSqrtFast(distanceSQR)>>8;
		// Falloff is over 256: range 100 at distance 25 gives 75*256/100 = 192.
		int falloff = ((range - distance)<<8) / range;
		int pushX = (posX-explosion.posX)*falloff;
		int pushY = (posY-explosion.posY)*falloff;
		
		// Dividing the scaled offset by distance gives a direction scaled by falloff: offset
		// (50,0), distance 50 and range 100 give dirX 128, so a robot gets +128 velX and the
		// player +32. A zero distance gets no push and no sparks.
		if (distance > 0) {
			int dirX = pushX / distance;
			int dirY = pushY / distance;
			
			velX += (dirX*power)>>8;
			velY += (dirY*power)>>8;
			
			// Fire sparkles
			for (int r=0;r<6;r++) {
				int rand = Entity.random.nextInt();
				((SceneParticles)Game.items[Game.itemOffsetParticlesSparks]).emitParticleAbs(
					posX,
					posY,
					dirX + (((((rand & 0x1ff))-256)*32) >> 8),
					dirY + (((((rand & 0x1ff000) >> 12)-256)*32) >> 8),
					20,
					0);
			}
		}
	}
}
