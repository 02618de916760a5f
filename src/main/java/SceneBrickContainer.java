/*
 * Keeps a row-major grid of packed brick cells and runs it as a stacking playfield: update drops
 * unsupported bricks one row at a time, scores gaps under used rows as instability, and after a
 * shaking delay clears the unstable row with particles. paint draws the grid from the bottom row
 * up to topLineUsed, and postPaint outlines the piece about to be placed. Placing a piece needs an
 * order of calls: projectPosition sets projectionX and projectionY, canBrickBePlaced turns them
 * into insertX and insertY and tests the cells, and insertBrickConfiguration writes the piece
 * there and counts full rows. checkCollision and its two resolvers keep scene nodes out of
 * occupied cells, and the other methods add single bricks or fillers, or remove bricks by tile.
 * World units are grid pixels times 256/48, so one 12-pixel column is 64 units and one 13-pixel
 * row is about 69.
 */
import javax.microedition.lcdui.Graphics;

class SceneBrickContainer extends SceneNode
{
	/**
	 * Set by projectPosition: the column and row where the held piece would land, meaningful only
	 * while projectionValid is true.
	 */
	int projectionX, projectionY; boolean projectionValid;
	/**
	 * Top-left cell for the next piece, derived from the projection fields in canBrickBePlaced and
	 * read by postPaint and insertBrickConfiguration.
	 */
	int insertX, insertY;
	
	/**
	 * Subtracted from a brick's 8-bit fall timer each update, so dropping one row takes four
	 * updates (256 / 64).
	 */
	final static int BRICK_FALL_SPEED = 64;
	final static int FILLER_DEPTH = 5;
	final static int FILLER_WIDTH = 3;
	final static int FILLER_MAX_INSERT = 6;
	/**
	 * Row-major cells, index row * cols + column, row 0 at the top. A head cell packs its size
	 * 1..3 in bits 0-3, its id from bit 4 (paint reads three bits), a fall timer in bits 8-15 and
	 * flag bit 19; cells it covers to the right hold size 0xF, and 0 is empty.
	 */
	int[] bricks;
	int cols, rows;
	/**
	 * Stack height in rows above which update forces a collapse; createContainer sets it to rows -
	 * 10.
	 */
	int maxHeight = 5;
	final static int INSTABILITY_CLEAR_NEXT_DELAY = 15;
	final static int INSTABILITY_BREAK_THRESHOLD = 6;
	/**
	 * Rebuilt each update from gaps under used rows; above INSTABILITY_BREAK_THRESHOLD the
	 * container shakes and then clears unstableBottomLine.
	 */
	int instabilityFactor;
	/**
	 * The gapped row under the lowest used row that sits on gaps, or -1 when there is none; the
	 * row a collapse clears.
	 */
	int unstableBottomLine;
	int instabilityTimer;
	boolean instabilityShaking;
	int instabilityRandomValue;
	/**
	 * Topmost used row found by the last update; paint stops there.
	 */
	int topLineUsed;
	
	private Sprite2Data sprite;
	
	SceneBrickContainer()
	{
		super();
		classType = CLASS_TYPE_BRICK_CONTAINER;
	}
	
	void destroy()
	{
		bricks = null;
		sprite = null;
	}
	
	void update()
	{
		if (enabled)
		{		
			instabilityFactor = 0;
			unstableBottomLine = -1;
			int linesFalling = 0;
			topLineUsed = 0;
			
			// Rows are walked upward so a brick moved down lands in a row already handled this
			// update and cannot fall twice; row 0 is never scanned.
			for (int j = rows - 1; j > 0; j--)
			{
				int i = 0;
				int k = cols * j;
				int brickCountLine = 0;
				boolean lineUsed = false;
				
				while (i < cols)
				{
					// i and k jump by a head's size, so continuation cells are skipped and are
					// only reached directly when no head covers them.
					int brickSize = bricks[k] & 0x000F;
					
					// The bottom row acts as floor: its bricks never fall and it always counts as
					// used.
					if (j == rows - 1)
					{
						brickCountLine += brickSize;
						lineUsed = true;
					}
					else if (brickSize != 0)
					{
						// A continuation cell reached directly has no head to its left, so it is
						// cleared.
						if (brickSize == 0x000F)
						{
							bricks[k] = 0;
						} 
						else 
						{
							boolean onTop = false;
							// A brick is supported when any cell under its span is occupied.
							for (int l = 0; l < brickSize; l++) 
							{	if (bricks[k + cols + l] != 0) 
								{
									onTop = true;
									break;
								}
							}
							
							int brickFallTimer = (bricks[k] >> 8) & 0xFF;
							
							if (!onTop) 
							{
								// Example: an unsupported brick with timer 0 goes to -64, wraps to
								// 192 and moves down a row; paint lifts it 192 * 13 >> 8 = 9
								// pixels, so it slides into its new row.
								brickFallTimer -= BRICK_FALL_SPEED;
								if (brickFallTimer < 0) {
									brickFallTimer += 256;

									// Below the second-to-last row the moved head keeps its
									// wrapped timer and continuations get 0x800FF; moving into the
									// bottom row drops the timer and continuations get 0xFF.
									if (j < rows - 2)
									{
										bricks[k + cols] = (bricks[k] & 0x800FF) | ((brickFallTimer & 0xFF) << 8);
										bricks[k] = 0;
										for (int l = 1; l < brickSize; l++) 
										{
											bricks[k + cols + l] = 0x800FF;
											bricks[k + l] = 0;
										}
									} else {
										bricks[k + cols] = (bricks[k] & 0x800FF);
										bricks[k] = 0;
										for (int l = 1; l < brickSize; l++) 
										{
											bricks[k + cols + l] = 0xFF;
											bricks[k + l] = 0;
										}
									}
								} else 
									bricks[k] = (bricks[k] & 0x800FF) | ((brickFallTimer & 0xFF) << 8);
							} else if (brickFallTimer != 0) {
								// A supported brick that just landed counts its timer down to
								// zero, easing the last pixels.
								brickFallTimer -= BRICK_FALL_SPEED;
								if (brickFallTimer < 0)
									brickFallTimer = 0;
								bricks[k] = (bricks[k] & 0x800FF) | ((brickFallTimer & 0xFF) << 8);
							}
						}

						lineUsed = true;
						brickCountLine += brickSize;
					}

					i += brickSize == 0 ? 1 : brickSize;
					k += brickSize == 0 ? 1 : brickSize;
				} 

				// Line is used, set new lower boundary
				if (lineUsed) 
				{
					topLineUsed = j;
					// linesFalling is the empty cell count of the row below; with 10 columns and 7
					// filled it is 3 and adds 1 + (3 >> 2) = 1.
					if (linesFalling > 0)
						instabilityFactor += 1 + (linesFalling >> 2);
					if (linesFalling != 0 && unstableBottomLine == -1)
						unstableBottomLine = j + 1;
				}

				// Full or empty rows leave no gaps to judge the row above on.
				if (brickCountLine != 0 && brickCountLine < cols)
					linesFalling = cols - brickCountLine;
				else
					linesFalling = 0;
			}
			
			// Check for height limit
			if (rows - topLineUsed > maxHeight) 
			{
				// A stack taller than maxHeight forces a factor of 7, above the threshold, and a
				// full timer so the bottom row is cleared this same update.
				instabilityFactor = 7;
				unstableBottomLine = rows - 1;
				instabilityTimer = INSTABILITY_CLEAR_NEXT_DELAY;
			}
			
			if (instabilityFactor > INSTABILITY_BREAK_THRESHOLD) 
			{
				// The container shakes for INSTABILITY_CLEAR_NEXT_DELAY updates before a row is
				// cleared; paint jitters rows at or above unstableBottomLine using
				// instabilityRandomValue.
				if (instabilityTimer < INSTABILITY_CLEAR_NEXT_DELAY) 
				{
					instabilityShaking = true;
					instabilityRandomValue = Entity.random.nextInt();
					instabilityTimer++;
				} else {
					instabilityShaking = false;
					instabilityTimer = 0;
					int i = cols * unstableBottomLine;
					Game.playSound(Game.SFX_COLLAPSE);
					Screen.vibrate(200);
					Game.levelCollapseCount++;
					
					int lastSmashColumn = -3;
					// Particle positions use world units, 64 per column and 69 per row.
					int particleY = posY - cullingRect[3] + 34 + unstableBottomLine * 69;
					int particleX = posX - cullingRect[4] + 32;
					
					// Every cell in the row is cleared, continuation cells included.
					for (int j = 0; j < cols; j++)
					{
						if (bricks[i + j] != 0) 
						{
							// Each occupied cell emits two smoke particles whose velocities take
							// nine random bits minus 256 (-256..255) scaled by 48/256, about
							// -48..47.
							int value = Entity.random.nextInt();
							
							// Smash particles appear at most every third column; lastSmashColumn
							// starts at -3 so the first brick always gets one.
							if ((j - lastSmashColumn) > 2) 
							{
								lastSmashColumn = j;
								((SceneParticles) Game.items[Game.itemOffsetParticlesSmash]).emitParticleAbs(particleX,
										particleY, 0, 0, 1, value & 0x0003);
							}
							((SceneParticles) Game.items[Game.itemOffsetParticlesSmoke2]).emitParticleAbs(particleX,
									particleY, (((value >> 4) & 0x1FF) - 256) * 48 >> 8, (((value >> 13) & 0x1FF) - 256) * 48 >> 8, 1, 
									(value >> 2) & 0x0003);
							value = Entity.random.nextInt();
							((SceneParticles) Game.items[Game.itemOffsetParticlesSmoke2]).emitParticleAbs(particleX,
									particleY, (((value >> 4) & 0x1FF) - 256) * 48 >> 8, (((value >> 13) & 0x1FF) - 256) * 48 >> 8, 1, 
									(value >> 2) & 0x0003);
						}
						bricks[i + j] = 0;

						particleX += 64;
					}
				}
			} else 
			{
				instabilityShaking = false;
				instabilityTimer = 0;
			}

			super.update();
		}
	}

	void paint(Graphics g, boolean rootOnly)
	{
		// With rootOnly, an attached container paints nothing.
		if (rootOnly && parentNode != null) return;

		if (sprite != null && enabled && visible)
		{
			int baseY = outY + 13 * rows - 17;
			int l = cols * (rows - 1);

			for (int i = rows - 1; i >= topLineUsed; i--) 
			{
				if (baseY < Screen.clipBottom)
				{
					int k = l;
					int x = outX;

					for (int j = 0; j < cols; j++)
					{
						int brickSize = bricks[k] & 0x000F;

						// Only head cells draw; continuation cells (0xF) are passed as x advances
						// 12 per column. The frame is id * 3 + size, so each id owns three frames
						// for widths 1 to 3.
						if (brickSize != 0 && brickSize < 4) 
						{
							if (x + brickSize * 12 > Screen.clipLeft) 
							{
								int spriteIndex = ((bricks[k] >> 4) & 0x07) * 3;
								// The fall timer lifts the sprite by up to 12 pixels, e.g. 128 *
								// 13 >> 8 = 6.
								int offsetY = (((bricks[k] >> 8) & 0xFF)  * 13) >> 8;
								
								// Shaking moves a brick right by 0 or 1 pixel, chosen by bit k &
								// 31 of the random value.
								if (instabilityShaking && i <= unstableBottomLine)	
									sprite.paint(g, x + ((instabilityRandomValue >> (k & 0x1F)) & 0x01), baseY - offsetY, spriteIndex + brickSize, 0);
								else
									sprite.paint(g, x, baseY - offsetY, spriteIndex + brickSize, 0);
							}
						}

						x += 12;
						// Columns past clipRight end the row; l, not k, sets the next row's start.
						if (x >= Screen.clipRight)
							break;

						k++;
					}
				}

				l -= cols;
				baseY -= 13;
			}
		}				
	}

	void postPaint(Graphics g) 
	{
		if (Game.canInsertBrick) 
		{
			// Config rows are read as: [0] segment count, [1] width, [2] height, [3] brick id,
			// then a (width, column offset) pair per segment from index 4; k walks those pairs.
			int k = 4; 
			
			int x = outX + insertX * 12;
			int y = outY + insertY * 13;
			
			g.setColor(0x00FFFFFF);

			// One 13-pixel-high white outline per row of the piece, shifted by that row's column
			// offset.
			for (int i = 0; i < Game.BRICK_CONFIGS[Game.curBrickConfig][2]; i++) 
			{
				g.drawRect(x + (Game.BRICK_CONFIGS[Game.curBrickConfig][k + 1] * 12), y,
						(Game.BRICK_CONFIGS[Game.curBrickConfig][k + 0] * 12), 13);
				
				y += 13;
				k += 2;
			}
		}
	}
	
	void setSprite(Sprite2Data data, int rootFrame, boolean fitToFrame)
	{
		// Only the sprite data is kept; rootFrame and fitToFrame are not used.
		sprite = data;
	}
	
	void createContainer(int width, int height)
	{
		// Create container
		this.cols = width;
		this.rows = height;
		// Leaves ten rows above the stack before update forces a collapse.
		this.maxHeight = this.rows - 10;
		bricks = new int[this.cols * this.rows];

		// Sizes are in world units: 10 columns give 120 pixels, 120 * 256 / 48 = 640 units. The
		// anchor sits at the bottom centre.
		int viewWidth = (((width * 12) << 8) / 48);
		int viewHeight = (((height * 13) << 8) / 48);
		anchorX = viewWidth >> 1;
		anchorY = viewHeight;
		setRects(0, 0, viewWidth, viewHeight, true);
		
		// Sets FLAG_POST_PAINT as the only property flag, clearing any others.
		properties = FLAG_POST_PAINT;
	}
	
	boolean checkCollision(SceneNode node)
	{
		// Check if bounding rectangle contains the node
		if (containsPosition(node)) 
		{
			// Current and previous node positions relative to the grid's top-left corner, in world
			// units.
			int rpX = node.posX - (posX - collisionRect[2]);
			int rpY = node.posY - (posY - collisionRect[3]);
			int lpX = node.lastX - (posX - collisionRect[2]);
			int lpY = node.lastY - (posY - collisionRect[3]);
			
			int diffX = node.posX - node.lastX;
			int diffY = node.posY - node.lastY;
			
			int baseX = posX - collisionRect[2];
			int baseY = posY - collisionRect[3];

			// World units go back to pixels with * 48 >> 8, then to cells; e.g. rpX 200 gives 37
			// pixels, column 3.
			int tileX = (((rpX * 48) >> 8)) / 12;
			int tileY = (((rpY * 48) >> 8)) / 13;

			int lastTileX = (((lpX * 48) >> 8)) / 12;
			int lastTileY = (((lpY * 48) >> 8)) / 13;
			
			// Rows below the grid clamp to the last row; columns are not clamped.
			if (tileY >= rows) tileY = rows - 1;
			if (lastTileY >= rows) lastTileY = rows - 1;
			
			// When moving inside of a tile
			if (tileX == lastTileX && tileY == lastTileY) 
			{
				if (bricks[tileX + tileY * cols] != 0) 
				{
					// Only actor nodes moving down or resting get the jump; others just
					// report contact.
					if (node.classType == CLASS_TYPE_ACTOR && (node.velY >= 0))
						((SceneActor) node).jump(256);
					
					return true;
				}
					
			} 
			// When moving diagonally across a tile
			else if (tileX != lastTileX && tileY != lastTileY) 
			{
				// sideX and sideY are the edges of the previous cell the move crosses, in world
				// units.
				int sideX, sideY;
				
				if (tileX < lastTileX)
					sideX = ((lastTileX * 12) << 8) / 48;
				else
					sideX = (((lastTileX + 1) * 12) << 8) / 48;
				
				if (tileY < lastTileY)
					sideY = ((lastTileY * 13) << 8) / 48;
				else
					sideY = (((lastTileY + 1) * 13) << 8) / 48;
				
				// Decides which axis is crossed first
				int side = (sideX - lpX) * diffY - (sideY - lpY) * diffX;
				
				// The cross product's sign depends on direction, so it is flipped when both axes
				// move the same way; then a positive side means the vertical edge is reached
				// first.
				if ((tileX > lastTileX) == (tileY > lastTileY)) side = -side;
				
				// Vertical edge first: test the horizontal neighbour in the old row; if blocked,
				// the vertical move is tested in the old column, otherwise the diagonal cell.
				if (side > 0) 
				{
					if (resolveCollisionX(node, tileX, lastTileX, lastTileY, baseX)) 
					{
						resolveCollisionY(node, lastTileX, tileY, lastTileY, baseY);
						return true;
					}
					
					return resolveCollisionY(node, tileX, tileY, lastTileY, baseY);
				}
				else 
				{
					// Horizontal edge first: test the old column in the new row, then the
					// horizontal move in the old row if that hit, or in the new row if not.
					if (resolveCollisionY(node, lastTileX, tileY, lastTileY, baseY)) 
					{
						resolveCollisionX(node, tileX, lastTileX, lastTileY, baseX);
						return true;
					}
					
					return resolveCollisionX(node, tileX, lastTileX, tileY, baseX);
				}
			}
			else
			{
				// A straight move tests only the cell entered.
				if (tileX != lastTileX)
					return resolveCollisionX(node, tileX, lastTileX, tileY, baseX);
				else
					return resolveCollisionY(node, tileX, tileY, lastTileY, baseY);
			}
		}
		
		return false;
	}
	
	private boolean resolveCollisionX(SceneNode node, int tileX, int lastTileX, int tileY, int baseX) 
	{	
		if (tileX >= cols || tileY > rows) {
			return false;
		} else if (bricks[tileX + tileY * cols] != 0) {
			
			// Horizontal collision
			if (lastTileX < tileX)
				node.posX = baseX + (((((lastTileX + 1) * 12) << 8) / 48) - 1);
			else
				node.posX = baseX + (((((lastTileX + 0) * 12) << 8) / 48) + 1);
			
			// The node sits one unit inside the old cell's edge, and velX is reversed and scaled
			// by bounce / 256; velX 100 with bounce 128 becomes -50.
			node.velX = -((node.velX * node.bounce) >> 8);
			return true;
		}
		
		return false;
	}

	private boolean resolveCollisionY(SceneNode node, int tileX, int tileY, int lastTileY, int baseY) 
	{
		if (bricks[tileX + tileY * cols] != 0) 
		{
			// Velocity is reversed before the direction check, so it also applies when an actor
			// node hits from below. That node keeps its position and the call reports no hit.
			node.velY = -((node.velY * node.bounce) >> 8);

			// Moving down, the node rests one unit above the brick; it is on ground only when the
			// bounce leaves no vertical speed.
			if (lastTileY < tileY) 
			{
				// Vertical collision
				node.posY = baseY + (((((lastTileY + 1) * 13) << 8) / 48) - 1);
				if (node.velY == 0) 
				{
					node.isOnGround = true;
				}
				return true;
			} 
			else if (node.classType != CLASS_TYPE_ACTOR) 
			{
				// Non-actors moving up sit one unit below the brick.
				node.posY = baseY + (((((lastTileY + 0) * 13) << 8) / 48) + 1);
				return true;
			}
		}
		
		return false;
	}

	boolean projectPosition(SceneNode node, int projectionHeight)
	{
		// Reset first, so any early exit reports no projection.
		projectionValid = false;
		int nodePosX = node.posX;
		int nodePosY = node.posY;

		if (containsPosition(node) && Game.brickSetPicked) 
		{
			int baseX = posX - collisionRect[2];
			int baseY = posY - collisionRect[3];

			int relX = nodePosX - baseX;
			int relY = nodePosY - baseY;
			
			// Pieces of even width shift left half a column (32 units) so the cursor falls between
			// two columns.
			if ((Game.BRICK_CONFIGS[Game.curBrickConfig][1] & 0x01) == 0) relX -= 32;

			projectionX = (((relX * 48) >> 8) / 12);
			projectionY = (((relY * 48) >> 8) / 13);
			
			// Scans down at most projectionHeight rows and never past the grid; ending above the
			// last row without a hit leaves projectionValid false.
			int limit = ((projectionY + projectionHeight) < rows ? (projectionY + projectionHeight) : rows);
			
			for (int i = projectionY; i < limit; i++) 
			{
				if (bricks[projectionX + cols * i] != 0) 
				{
					// The first occupied cell is the landing row; an empty column down to the
					// bottom gives rows, one past the grid.
					projectionY = i;
					projectionValid = true;
					break;
				} else if (i == rows - 1) 
				{
					projectionY = i + 1;
					projectionValid = true;
				}
			}
			
			if (projectionValid) 
			{
				// The piece is raised to span upward from that row and clamped to fit: height 2 on
				// an empty column of 20 rows gives 19, clamped to 18.
				projectionY -= Game.BRICK_CONFIGS[Game.curBrickConfig][2] - 1;
				projectionY = ((projectionY) > (rows - Game.BRICK_CONFIGS[Game.curBrickConfig][2]) 
					? rows - Game.BRICK_CONFIGS[Game.curBrickConfig][2] : projectionY);
			}
		}
		
		return projectionValid;
	}

	boolean canBrickBePlaced(int brickConfig, int x, int y) 
	{
		int brickWidth = Game.BRICK_CONFIGS[brickConfig][1];
		int brickHeight = Game.BRICK_CONFIGS[brickConfig][2];
		int startColumn = x;
		// Centres the piece on x and clamps it into the grid: width 3 at x 0 gives -1, moved to 0.
		// Afterwards only a piece wider than the grid or reaching below the last row fails the
		// bounds test.
		startColumn -= (brickWidth - 1) >> 1;
		
		if (startColumn < 0)
			startColumn = 0;		

		if (startColumn + brickWidth > cols)
			startColumn = cols - brickWidth;
		
		// Out of bounds check
		if (startColumn + brickWidth > cols || y + brickHeight > rows)
			return false;

		int k = startColumn;
		int j = cols * y;
		int l = 4;
		boolean brickPlacebale = true;
		// insertX and insertY come from the projection and the current config, not from x, y or
		// brickConfig.
		insertX = projectionX - ((Game.BRICK_CONFIGS[Game.curBrickConfig][1] - 1) >> 1);
		insertY = projectionY;			
		
		if (insertX < 0)
			insertX = 0;

		if (insertX > cols - Game.BRICK_CONFIGS[Game.curBrickConfig][1])
			insertX = cols - Game.BRICK_CONFIGS[Game.curBrickConfig][1];		
		
		// Check if space on screen is free
		for (int i = 0; i < Game.BRICK_CONFIGS[brickConfig][0]; i++) 
		{
			// Each segment checks its width of cells from its column offset in its own row; any
			// occupied cell stops the scan.
			for (int i1 = 0; i1 < Game.BRICK_CONFIGS[brickConfig][l + 0]; i1++)
				if (bricks[k + j + i1 + Game.BRICK_CONFIGS[brickConfig][l + 1]] != 0) {
					brickPlacebale = false;
					break;
				}

			l += 2;
			j += cols;

			if (!brickPlacebale) break;
		}
		
		return brickPlacebale;		
	}
	
	int insertBrickConfiguration()
	{
		boolean filledLine;
		int filledLines = 0;
		int brickID;
		int j = insertY * cols;
		int brickStartX, brickWidth;
		
		// Writes at insertX and insertY without checking cells, relying on canBrickBePlaced having
		// set them.
		brickID = Game.BRICK_CONFIGS[Game.curBrickConfig][3];

		for (int i = 0; i < Game.BRICK_CONFIGS[Game.curBrickConfig][0]; i++) 
		{
			brickStartX = insertX + j + Game.BRICK_CONFIGS[Game.curBrickConfig][5 + (i << 1)];
			brickWidth = Game.BRICK_CONFIGS[Game.curBrickConfig][4 + (i << 1)];
			
			// Heads carry flag bit 19, id and width; continuation cells carry bit 19 and 0xF.
			bricks[brickStartX] = 0x00080000 | (brickID << 4) | brickWidth;
			for (int k = 1; k < brickWidth; k++)
				bricks[brickStartX + k] = 0x0008000F;
			
			j += cols;
		}
		
		Game.setStat(Game.STAT_BRICKS_PLACED_COUNT, Game.gameStats[Game.STAT_BRICKS_PLACED_COUNT] + Game.BRICK_CONFIGS[Game.curBrickConfig][0], true);
		
		j = insertY * cols;
		
		// Only rows the piece covers are tested; full rows are counted and emit stars but are not
		// cleared here.
		for (int i = 0; i < Game.BRICK_CONFIGS[Game.curBrickConfig][2]; i++) 
		{
			filledLine = true;

			for (int k = 0; k < cols; k++) 
			{
				if (bricks[j + k] == 0) 
				{
					filledLine = false;
					break;
				}
			}
			
			// If current line is filled, emit stars and count it
			if (filledLine) 
			{
				for (int k = 0; k < cols; k++) 
				{
					int particleY = posY - cullingRect[3] + 138 + (insertY + i) * 69;
					// Stars rise at a fixed -112 with horizontal speed from nine random bits,
					// about -32..31.
					int value = Entity.random.nextInt();
					int particleX = posX - cullingRect[4] + 32 + k * 64;
					((SceneParticles) Game.items[Game.itemOffsetParticlesStars]).emitParticleAbs(particleX,
								particleY, (((value & 0x1FF) - 256) * 32) >> 8, -112, 20, (value >> 9) & 0x3);
					
				}
				filledLines++;
			}
			
			j += cols;
		}
			
		return filledLines;
	}
	
	boolean insertBrick(int x, int y, int blockSize, int brickID)
	{
		// Check if brick is not on a valid position
		if (blockSize > 3 || y < 0 || y >= rows || x < 0 || x + blockSize > cols) 
		{
			return false;
		}
		
		int j = y * cols + x;
		
		// Check space availability
		for (int i = 0; i < blockSize; i++) 
			if (bricks[j + i] != 0)
				return false;
		
		// Same packing as insertBrickConfiguration: a head, then 0xF continuation cells.
		bricks[j] = 0x00080000 | (brickID << 4) | blockSize;
		
		for (int i = 1; i < blockSize; i++)
			bricks[j + i] = 0x0008000F;

		return true;		
	}
	
	boolean insertFillers(SceneNode actor) 
	{
		// Check if bounding rectangle contains the node
		if (containsPosition(actor)) 
		{
			int rpX = actor.posX;
			int rpY = actor.posY;

			int baseX = posX - collisionRect[2];
			int baseY = posY - collisionRect[3];

			int relX = rpX - baseX;
			int relY = rpY - baseY;

			int tileX = (((relX * 48) >> 8) / 12);
			int tileY = (((relY * 48) >> 8) / 13);

			// Covers rows tileY to tileY + FILLER_DEPTH (capped at the last row) and columns tileX
			// - 3 to tileX + 2; tileX 5 gives columns 2..7.
			int topLine = tileY;
			int bottomLine = topLine + FILLER_DEPTH < rows ? topLine + FILLER_DEPTH : rows - 1;
			int leftColumn = tileX - FILLER_WIDTH;
			int rightColumn = tileX + FILLER_WIDTH;

			if (leftColumn < 0) leftColumn = 0;
			if (rightColumn > cols) rightColumn = cols;

			int placedFillers = 0;
			int j = cols * bottomLine;

			// Fillers are size-1 bricks whose id is BRICK_COLORS.length.
			int brickValue = 0x00080000 | (Game.BRICK_COLORS.length << 4) | 1;

			// Empty cells fill bottom row first, left to right, stopping after FILLER_MAX_INSERT;
			// the sound plays and true is returned even if nothing was empty.
			for (int i = bottomLine; i >= topLine; i--) 
			{
				for (int k = leftColumn; k < rightColumn; k++) 
				{
					if (bricks[j + k] == 0) 
					{
						bricks[j + k] = brickValue;
						placedFillers++;

						int particleY, particleX, value;
						particleX = posX - cullingRect[4] + 32 + k * 64;
						particleY = posY - cullingRect[3] + 34 + i * 69;
						// Velocities take two nine-bit fields minus 256, scaled by 96/256 to about
						// -96..95.
						value = Entity.random.nextInt();
						((SceneParticles) Game.items[Game.itemOffsetParticlesFiller]).emitParticleAbs(particleX,
								particleY, (((value & 0x1FF) - 256) * 96) >> 8, (((value & 0x1FF000) >> 12) - 256) * 96 >> 8, 20,
								value & 0xF);

						value = Entity.random.nextInt();
						((SceneParticles) Game.items[Game.itemOffsetParticlesFiller]).emitParticleAbs(particleX,
								particleY, (((value & 0x1FF) - 256) * 96) >> 8, (((value & 0x1FF000) >> 12) - 256) * 96 >> 8, 20,
								value & 0xF);
					}
					
					if (placedFillers >= FILLER_MAX_INSERT) break;
				} 

				j -= cols;
				
				if (placedFillers >= FILLER_MAX_INSERT) break;
			}
			
			Game.playSound(Game.SFX_FILLER);
			return true;
		}
		
		return false;
	}
	
	void removeBrick(int tileX, int tileY) 
	{
		int j = tileY * cols + tileX;
		int brickSize, cell;
		
		if (bricks[j] != 0) 
		{
			// Find first, actual brick
			while ((bricks[j] & 0x000F) == 0x000F)
				j--;

			// Clears the head and all its continuation cells, even when the given tile was a
			// continuation.
			brickSize = bricks[j] & 0x000F;
			cell = j;
			
			for (int i = 0; i < brickSize; i++) 
			{
				bricks[cell] = 0;
				cell++;
			}			
		}
	}
	
	void destroyBricks(SceneNode explosion, int explosionSize) 
	{
		if (intersecting(explosion)) 
		{
			int hpX = explosion.posX - (posX - collisionRect[2]);
			int hpY = explosion.posY - (posY - collisionRect[3]);

			// The blast is an explosionSize square centred on the explosion's cell; size 3 at
			// column 0 starts at -1 and shrinks to two columns from 0.
			int hitX = ((((hpX * 48) >> 8)) / 12) - (explosionSize >> 1);
			int hitY = ((((hpY * 48) >> 8)) / 13) - (explosionSize >> 1);
			
			int removeSizeX, removeSizeY, brickSize, i;
			removeSizeX = removeSizeY = explosionSize;

			if (hitX < 0) 
			{
				removeSizeX += hitX;
				hitX = 0;
			} else if (hitX + removeSizeX > cols)
				removeSizeX = cols - hitX;
			if (hitY < 0) 
			{
				removeSizeY += hitY;
				hitY = 0;
			} else if (hitY + removeSizeY > rows)
				removeSizeY = rows - hitY;
			
			for (int j = 0; j < removeSizeY; j++) 
			{
				int l = ((j + hitY) * cols);
				
				for (int k1 = 0; k1 < removeSizeX; k1++) 
				{
					i = k1 + hitX + l;
					
					// A hit cell removes its whole brick, so a wide brick is cleared beyond the
					// square's edge.
					if (bricks[i] != 0) 
					{
						while ((bricks[i] & 0x000F) == 0x000F)
							i--;

						brickSize = bricks[i] & 0x000F;
						for (int i1 = 0; i1 < brickSize; i1++) 
						{
							bricks[i] = 0;
							i++;
						}
					}
				}
			}
		}
	}
}
