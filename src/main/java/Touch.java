/*
 * Lays out, hit-tests and paints an on-screen pad of seven buttons (up, down, left, right, OK, 7,
 * 9) in the screen area outside the drawing area. initTouch places the pad below the drawing area
 * and reInitTouch places it to the right. Both build the shared static rectangles and set
 * landScapeMode, which drawTouchPad reads to pick the region it blacks out and the arrow insets.
 * processPointerEvent maps a pointer position to a key code and records a pressed flag per button,
 * which drawTouchPad turns into a lighter fill, and resetTouchKeyState clears those flags.
 * processTouchSoftKey separately tests two soft-key corners sized by setSkWH.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so one layout exists at a time and each init call replaces every array the
 * other built.
 */
public class Touch {
	/**
	 * Each array must be built by initTouch or reInitTouch before processPointerEvent or
	 * drawTouchPad runs, or indexing throws. The shown code reads only [0] and [2] as left and
	 * right x, [1] and [3] as top y, and [5] as bottom y.
	 */
	static int[] LEFT_BUTTON, RIGHT_BUTTON, UP_BUTTON, OK_BUTTON, DOWN_BUTTON,NUM7_BUTTON,NUM9_BUTTON;
	/**
	 * Pressed flags, one per button, set by processPointerEvent and read by drawTouchPad to pick
	 * the fill; a flag stays set until a non-press event lands on the same button or
	 * resetTouchKeyState(false) runs.
	 */
	static boolean lightUp, lightDown, lightLeft, lightRight, lightFire,lightNum7,lightNum9;
	/**
	 * Sizes from the last initTouch or reInitTouch; processTouchSoftKey and drawTouchPad read
	 * them, so they are zero until one of those runs.
	 */
	static int drawAreaWidth, drawAreaHeight, actualDeviceWidth, actualDeviceHeight;
	/**
	 * True after reInitTouch (pad to the right), false after initTouch (pad below).
	 */
	static boolean landScapeMode=false;
	/**
	 * processPointerEvent compares type only with PRESSED: any other value, RELEASED included,
	 * clears the hit button's flag.
	 */
	public static final int POINTER_EVENT_PRESSED = 0;
	public static final int POINTER_EVENT_RELEASED = 1;
	/**
	 * Soft-key hit size in pixels; both start at 0, and with skW 0 the test x > 0 && x < 0 never
	 * holds, so processTouchSoftKey returns 0 until setSkWH sets them.
	 */
	static int skW, skH;//测试soft key 范围

	/**
	 * Portrait layout: the pad fills the strip from drawAreaHeight down to actualDeviceHeight
	 * across drawAreaWidth. Left and right take the outer quarters of the width at full strip
	 * height; the middle half stacks up (top quarter of the strip), a band of half the strip split
	 * into thirds (7, OK, 9), and down (bottom quarter).
	 */
	static void initTouch(int actualDeviceWidth, int actualDeviceHeight, int drawAreaWidth, int drawAreaHeight) {
		if (landScapeMode) {
			landScapeMode=false;
		}

		Touch.actualDeviceWidth = actualDeviceWidth;
		Touch.actualDeviceHeight = actualDeviceHeight;
		Touch.drawAreaWidth = drawAreaWidth;
		Touch.drawAreaHeight = drawAreaHeight;
		drawAreaWidth = Touch.drawAreaWidth;
		drawAreaHeight = Touch.drawAreaHeight;
		actualDeviceHeight = Touch.actualDeviceHeight;

		// Button Array Explanation: The array is (x, y) points which constitute
		// the touch point of a button(s) key.
		// For eg,
		// BUTTON_UP = {as, bs, cs, ds, as, bs, cs, ds}
		// The bottom row (ds and cs) is which of the button extremes are
		// similar in this case y values.
		// The top row is as and bs of the button extremes.
		// as------bs
		// | |
		// | |
		// ds------cs

		LEFT_BUTTON = new int[] { 0, drawAreaHeight, drawAreaWidth / 4, drawAreaHeight, drawAreaWidth / 4,
				actualDeviceHeight, 0, actualDeviceHeight };
		RIGHT_BUTTON = new int[] { drawAreaWidth / 4 * 3, drawAreaHeight, drawAreaWidth, drawAreaHeight, drawAreaWidth,
				actualDeviceHeight, drawAreaWidth / 4 * 3, actualDeviceHeight };
		// With drawAreaWidth 240, drawAreaHeight 320 and actualDeviceHeight 400 the strip is 80
		// tall and the middle half is x 60..180; up is x 60..180, y 320..340.
		UP_BUTTON = new int[] { drawAreaWidth / 4, drawAreaHeight, drawAreaWidth / 4 * 3, drawAreaHeight,
				drawAreaWidth / 4 * 3, drawAreaHeight + (actualDeviceHeight - drawAreaHeight) / 4, drawAreaWidth / 4,
				drawAreaHeight + (actualDeviceHeight - drawAreaHeight) / 4 };
		// OK is the middle third of the middle half over the next half of the strip: x 100..140, y
		// 340..380 with the same numbers.
		OK_BUTTON = new int[] { (drawAreaWidth / 4) + ((drawAreaWidth / 4 * 3- drawAreaWidth / 4 ) / 3),
				drawAreaHeight + (actualDeviceHeight - drawAreaHeight) / 4,
				(drawAreaWidth / 4) + ((drawAreaWidth / 4 * 3 - drawAreaWidth / 4 )- ((drawAreaWidth / 4 * 3 - drawAreaWidth / 4) / 3)),
				drawAreaHeight + (actualDeviceHeight - drawAreaHeight) / 4,
				(drawAreaWidth / 4) + ((drawAreaWidth / 4 * 3 - drawAreaWidth / 4) - ((drawAreaWidth / 4 * 3 - drawAreaWidth / 4) / 3)),
				drawAreaHeight + (actualDeviceHeight - drawAreaHeight) / 4 + (actualDeviceHeight - drawAreaHeight) / 4 * 2,
				(drawAreaWidth / 4) + ((drawAreaWidth / 4 * 3 - drawAreaWidth / 4) / 3),
				drawAreaHeight + (actualDeviceHeight - drawAreaHeight) / 4 + (actualDeviceHeight - drawAreaHeight) / 4 * 2 };
		// Down covers the rest of the strip under OK's rows, y 380..400 in the example.
		DOWN_BUTTON = new int[] { drawAreaWidth / 4, drawAreaHeight + (actualDeviceHeight - drawAreaHeight) / 4 + (actualDeviceHeight - drawAreaHeight) / 4 * 2,
				drawAreaWidth / 4 * 3, drawAreaHeight + (actualDeviceHeight - drawAreaHeight) / 4 + (actualDeviceHeight - drawAreaHeight) / 4 * 2,
				drawAreaWidth / 4 * 3, actualDeviceHeight, drawAreaWidth / 4, actualDeviceHeight };
		
		// 7 takes the left third of the middle half and 9 the right third, on OK's rows: x 60..100
		// and x 140..180 in the example.
		NUM7_BUTTON = new int[] { drawAreaWidth/4, drawAreaHeight+(actualDeviceHeight-drawAreaHeight)/4, drawAreaWidth/4 *3-2*(drawAreaWidth/4*3- drawAreaWidth/4 )/3, drawAreaHeight+(actualDeviceHeight-drawAreaHeight)/4,
				drawAreaWidth/4*3-2*(drawAreaWidth/4*3- drawAreaWidth/4 )/3, drawAreaHeight+(actualDeviceHeight-drawAreaHeight)/4+(actualDeviceHeight-drawAreaHeight)/4*2,drawAreaWidth/4, drawAreaHeight+(actualDeviceHeight-drawAreaHeight)/4+(actualDeviceHeight-drawAreaHeight)/4*2 };
		NUM9_BUTTON = new int[] { drawAreaWidth/4+2*(drawAreaWidth/4* 3- drawAreaWidth/4 )/3,  drawAreaHeight+(actualDeviceHeight-drawAreaHeight)/4,
				 drawAreaWidth/4*3, drawAreaHeight+(actualDeviceHeight-drawAreaHeight)/4,
				 drawAreaWidth/4*3 ,  drawAreaHeight+(actualDeviceHeight-drawAreaHeight)/4+(actualDeviceHeight-drawAreaHeight)/4*2, drawAreaWidth/4+2*(drawAreaWidth/4* 3- drawAreaWidth/4 )/3,  drawAreaHeight+(actualDeviceHeight-drawAreaHeight)/4+(actualDeviceHeight-drawAreaHeight)/4*2 };
	}

	/**
	 * Landscape layout: the pad fills the column from drawAreaWidth to actualDeviceWidth over
	 * drawAreaHeight. Up and down take the top and bottom quarters of the height across the whole
	 * column; between them left spans the first three quarters of the column width and right the
	 * last quarter, while the middle half of the column holds 7, OK and 9 as thirds of the middle
	 * half of the height.
	 */
	static void reInitTouch(int actualDeviceWidth, int actualDeviceHeight, int drawAreaWidth, int drawAreaHeight) {
		if (!landScapeMode) {
			landScapeMode=true;
		}

		Touch.actualDeviceWidth = actualDeviceWidth;
		Touch.actualDeviceHeight = actualDeviceHeight;
		Touch.drawAreaWidth = drawAreaWidth;
		Touch.drawAreaHeight = drawAreaHeight;
		drawAreaWidth = Touch.drawAreaWidth;
		drawAreaHeight = Touch.drawAreaHeight;
		actualDeviceWidth = Touch.actualDeviceWidth;

		// With drawAreaWidth 320, actualDeviceWidth 400 and drawAreaHeight 240 the column is 80
		// wide: left is x 320..380, y 60..180, and right is x 380..400.
		LEFT_BUTTON = new int[] { drawAreaWidth, drawAreaHeight/4, drawAreaWidth+(actualDeviceWidth-drawAreaWidth)/4, drawAreaHeight/4, drawAreaWidth+(actualDeviceWidth-drawAreaWidth)/4+(actualDeviceWidth-drawAreaWidth)/4*2,
				drawAreaHeight/4*3, drawAreaWidth, drawAreaHeight/4*3 }; 
		
		RIGHT_BUTTON = new int[] { drawAreaWidth+(actualDeviceWidth-drawAreaWidth)/4+(actualDeviceWidth-drawAreaWidth)/4*2, drawAreaHeight/4, actualDeviceWidth, drawAreaHeight/4,
                actualDeviceWidth, drawAreaHeight/4*3, drawAreaWidth+(actualDeviceWidth-drawAreaWidth)/4+(actualDeviceWidth-drawAreaWidth)/4*2,drawAreaHeight/4*3 };

		UP_BUTTON = new int[] { drawAreaWidth, 0,actualDeviceWidth, 0,
                 actualDeviceWidth, drawAreaHeight/4, drawAreaWidth, drawAreaHeight/4 };

		DOWN_BUTTON = new int[] { drawAreaWidth, drawAreaHeight/4*3,actualDeviceWidth, drawAreaHeight/4*3,
                 actualDeviceWidth, drawAreaHeight, drawAreaWidth, drawAreaHeight};

		// OK sits inside left's rectangle: x 340..380, y 100..140 in the example, with 7 above it
		// at y 60..100 and 9 below at y 140..180.
		OK_BUTTON = new int[] { drawAreaWidth + (actualDeviceWidth - drawAreaWidth) / 4,
				(drawAreaHeight / 4)	+ ((drawAreaHeight / 4 * 3 - drawAreaHeight / 4) / 3),
								
				drawAreaWidth + (actualDeviceWidth - drawAreaWidth) / 4 + (actualDeviceWidth - drawAreaWidth) / 4 * 2, 
				(drawAreaHeight / 4)	+ ((drawAreaHeight / 4 * 3 - drawAreaHeight / 4) / 3),
								
				drawAreaWidth+ (actualDeviceWidth - drawAreaWidth) / 4 + (actualDeviceWidth - drawAreaWidth) / 4 * 2, 
				(drawAreaHeight/4)+ ((drawAreaHeight/4*3- drawAreaHeight/4 )- ((drawAreaHeight/4*3- drawAreaHeight/4)/3)),
								
				drawAreaWidth + (actualDeviceWidth - drawAreaWidth) / 4,
				(drawAreaHeight/4)+ ((drawAreaHeight/4*3- drawAreaHeight/4 )- ((drawAreaHeight/4*3- drawAreaHeight/4)/3))};

		NUM7_BUTTON  = new int[] { drawAreaWidth + (actualDeviceWidth - drawAreaWidth) / 4, drawAreaHeight/4,
				drawAreaWidth + (actualDeviceWidth - drawAreaWidth) / 4 + (actualDeviceWidth - drawAreaWidth) / 4*2, drawAreaHeight/4, 
				drawAreaWidth + (actualDeviceWidth - drawAreaWidth) / 4 + (actualDeviceWidth - drawAreaWidth) / 4*2, drawAreaHeight/4+ ((drawAreaHeight / 4 * 3 - drawAreaHeight / 4) / 3), 
				drawAreaWidth + (actualDeviceWidth - drawAreaWidth) / 4, drawAreaHeight/4+ ((drawAreaHeight / 4 * 3 - drawAreaHeight / 4) / 3)
				};

		NUM9_BUTTON = new int[] { drawAreaWidth + (actualDeviceWidth - drawAreaWidth) / 4, drawAreaHeight/4*3-((drawAreaHeight/4*3- drawAreaHeight/4)/3), 
				drawAreaWidth + (actualDeviceWidth - drawAreaWidth) / 4 + (actualDeviceWidth - drawAreaWidth) / 4 * 2, drawAreaHeight/4*3-((drawAreaHeight/4*3- drawAreaHeight/4)/3), 
				drawAreaWidth + (actualDeviceWidth - drawAreaWidth) / 4 + (actualDeviceWidth - drawAreaWidth) / 4 * 2, drawAreaHeight/4*3, 
				drawAreaWidth + (actualDeviceWidth - drawAreaWidth) / 4, drawAreaHeight/4*3};	
	}

	/**
	 * Tests the point against every button with strict inequalities, so a point on an edge (x 100
	 * in the portrait example) hits neither neighbour. ret keeps the code of the last match: -1
	 * up, -2 down, -3 left, -4 right, -5 OK, 55 for '7', 57 for '9', 0 for no hit. In landscape
	 * the OK, 7 and 9 rectangles lie inside left's, so a tap there also sets lightLeft and returns
	 * the later code.
	 */
	static int processPointerEvent(int x, int y, int type) {
		int ret = 0;
		if (x > UP_BUTTON[0] && x < UP_BUTTON[2]) {
			if (y > UP_BUTTON[3] && y < UP_BUTTON[5]) {
				// Only the matched button's flag changes; a release outside a pressed button
				// leaves its flag on.
				lightUp = type == Touch.POINTER_EVENT_PRESSED ? true : false;
				ret = -1;
			}
		}

		if (x > DOWN_BUTTON[0] && x < DOWN_BUTTON[2]) {
			if (y > DOWN_BUTTON[3] && y < DOWN_BUTTON[5]) {
				lightDown = type == Touch.POINTER_EVENT_PRESSED ? true : false;
				ret = -2;
			}
		}

		if (x > LEFT_BUTTON[0] && x < LEFT_BUTTON[2]) {
			if (y > LEFT_BUTTON[3] && y < LEFT_BUTTON[5]) {
				lightLeft = type == Touch.POINTER_EVENT_PRESSED ? true : false;
				ret = -3;
			}
		}

		if (x > RIGHT_BUTTON[0] && x < RIGHT_BUTTON[2]) {
			if (y > RIGHT_BUTTON[3] && y < RIGHT_BUTTON[5]) {
				lightRight = type == Touch.POINTER_EVENT_PRESSED ? true : false;
				ret = -4;
			}
		}

		if (x > OK_BUTTON[0] && x < OK_BUTTON[2]) {
			if (y > OK_BUTTON[3] && y < OK_BUTTON[5]) {
				lightFire = type == Touch.POINTER_EVENT_PRESSED ? true : false;
				ret = -5;
			}
		}
		
		if (x > NUM7_BUTTON[0] && x < NUM7_BUTTON[2]) {
			if (y > NUM7_BUTTON[3] && y < NUM7_BUTTON[5]) {
				lightNum7 = type == Touch.POINTER_EVENT_PRESSED ? true : false;
				ret = (int)'7';
			}
		}
		
		if (x > NUM9_BUTTON[0] && x < NUM9_BUTTON[2]) {
			if (y > NUM9_BUTTON[3] && y < NUM9_BUTTON[5]) {
				lightNum9 = type == Touch.POINTER_EVENT_PRESSED ? true : false;
				ret = (int)'9';
			} 
		}

		return ret;
	}

	/**
	 * Clears every pressed flag when isUp is false; with true nothing changes.
	 */
	static void resetTouchKeyState(boolean isUp) {
		if (!isUp) {
			lightUp = false;
			lightDown = false;
			lightLeft = false;
			lightRight = false;
			lightFire = false;
			lightNum7 = false;
			lightNum9 = false;
		}
	}

	/**
	 * Stores the corner size processTouchSoftKey tests against until the next call.
	 */
	static void setSkWH(int skW,int skH) {
		Touch.skW=skW;
		Touch.skH=skH;
	}

	/**
	 * Tests two skW by skH corners at the bottom of the drawing area, not the pad: bottom-left
	 * gives -6, bottom-right -7, otherwise 0. Bounds are strict, and if skW exceeds half of
	 * drawAreaWidth the corners overlap and -7, checked last, wins. type does not affect the
	 * result.
	 */
	static int processTouchSoftKey(int x, int y, int type) {
		int ret=0;
		if (x > 0 && x< skW) {
			if (y > drawAreaHeight-skH && y < drawAreaHeight) {
				ret=-6;
			}
		}

		if (x > drawAreaWidth-skW && x < drawAreaWidth) {
			if (y > drawAreaHeight-skH && y < drawAreaHeight) {
				ret=-7;
			}
		}

		return ret;
	}

	static void drawTouchPad(Graphics g) {
		// The first clip spans the whole device; the branch narrows it to the pad region so
		// nothing below is drawn onto the drawing area. The narrowed clip, last color and font
		// stay set on g after return.
		g.setClip(0, 0, actualDeviceWidth, actualDeviceHeight);
		if (landScapeMode) {
			//右侧区域
			g.setClip(drawAreaWidth, 0, actualDeviceWidth-drawAreaWidth, drawAreaHeight);
			g.setColor(0);//黑色
			g.fillRect(drawAreaWidth, 0, actualDeviceWidth-drawAreaWidth, drawAreaHeight);
		} else {
			//下侧区域
			g.setClip(0, drawAreaHeight, drawAreaWidth, actualDeviceHeight - drawAreaHeight);
			g.setColor(0);//黑色
			g.fillRect(0, drawAreaHeight, drawAreaWidth, actualDeviceHeight - drawAreaHeight);
		}

		g.setColor(0xbab6b6);

		// Outlines are inset 1 pixel, so their width and height are the button's minus 2; top
		// comes from [1] and height from [5]-[3]. The fills below are inset 2 pixels and drawn
		// over them.
		g.drawRoundRect(OK_BUTTON[0] + 1, OK_BUTTON[1] + 1, (OK_BUTTON[2] - OK_BUTTON[0]) - 2 * 1, (OK_BUTTON[5] - OK_BUTTON[3]) - 2 * 1, 10, 10);
		g.drawRoundRect(UP_BUTTON[0] + 1, UP_BUTTON[1] + 1, (UP_BUTTON[2] - UP_BUTTON[0]) - 2 * 1, (UP_BUTTON[5] - UP_BUTTON[3]) - 2 * 1, 10, 10);
		g.drawRoundRect(DOWN_BUTTON[0] + 1, DOWN_BUTTON[1] + 1, (DOWN_BUTTON[2] - DOWN_BUTTON[0]) - 2 * 1, (DOWN_BUTTON[5] - DOWN_BUTTON[3]) - 2 * 1, 10, 10);
		g.drawRoundRect(LEFT_BUTTON[0] + 1, LEFT_BUTTON[1] + 1, (LEFT_BUTTON[2] - LEFT_BUTTON[0]) - 2 * 1, (LEFT_BUTTON[5] - LEFT_BUTTON[3]) - 2 * 1, 10, 10);
		g.drawRoundRect(RIGHT_BUTTON[0] + 1, RIGHT_BUTTON[1] + 1, (RIGHT_BUTTON[2] - RIGHT_BUTTON[0]) - 2 * 1, (RIGHT_BUTTON[5] - RIGHT_BUTTON[3]) - 2 * 1, 10, 10);
		
		g.drawRoundRect(NUM7_BUTTON[0] + 1, NUM7_BUTTON[1] + 1, (NUM7_BUTTON[2] - NUM7_BUTTON[0]) - 2 * 1, (NUM7_BUTTON[5] - NUM7_BUTTON[3]) - 2 * 1, 10, 10);
		g.drawRoundRect(NUM9_BUTTON[0] + 1, NUM9_BUTTON[1] + 1, (NUM9_BUTTON[2] - NUM9_BUTTON[0]) - 2 * 1, (NUM9_BUTTON[5] - NUM9_BUTTON[3]) - 2 * 1, 10, 10);

		// A set flag gives the lighter grey, otherwise dark grey; a press only shows once this
		// method runs again.
		g.setColor(lightUp ? 0xcac9c9 : 0x4a4646);
		g.fillRoundRect(UP_BUTTON[0] + 1 + 1, UP_BUTTON[1] + 1 + 1, (UP_BUTTON[2] - UP_BUTTON[0]) - (2 * (1 + 1)), (UP_BUTTON[5] - UP_BUTTON[3]) - (2 * (1 + 1)), 10, 10);
		g.setColor(lightDown ? 0xcac9c9 : 0x4a4646);
		g.fillRoundRect(DOWN_BUTTON[0] + 1 + 1, DOWN_BUTTON[1] + 1 + 1, (DOWN_BUTTON[2] - DOWN_BUTTON[0]) - (2 * (1 + 1)), (DOWN_BUTTON[5] - DOWN_BUTTON[3]) - (2 * (1 + 1)), 10, 10);
		g.setColor(lightLeft ? 0xcac9c9 : 0x4a4646);
		g.fillRoundRect(LEFT_BUTTON[0] + 1 + 1, LEFT_BUTTON[1] + 1 + 1, (LEFT_BUTTON[2] - LEFT_BUTTON[0]) - (2 * (1 + 1)), (LEFT_BUTTON[5] - LEFT_BUTTON[3]) - (2 * (1 + 1)), 10, 10);
		g.setColor(lightRight ? 0xcac9c9 : 0x4a4646);
		g.fillRoundRect(RIGHT_BUTTON[0] + 1 + 1, RIGHT_BUTTON[1] + 1 + 1, (RIGHT_BUTTON[2] - RIGHT_BUTTON[0]) - (2 * (1 + 1)), (RIGHT_BUTTON[5] - RIGHT_BUTTON[3]) - (2 * (1 + 1)), 10, 10);
		g.setColor(lightFire ? 0xcac9c9 : 0x4a4646);
		g.fillRoundRect(OK_BUTTON[0] + 1 + 1, OK_BUTTON[1] + 1 + 1, (OK_BUTTON[2] - OK_BUTTON[0]) - (2 * (1 + 1)), (OK_BUTTON[5] - OK_BUTTON[3]) - (2 * (1 + 1)), 10, 10);
		
		g.setColor(lightNum7 ? 0xcac9c9 : 0x4a4646);
		g.fillRoundRect(NUM7_BUTTON[0] + 1 + 1, NUM7_BUTTON[1] + 1 + 1, (NUM7_BUTTON[2] - NUM7_BUTTON[0]) - (2 * (1 + 1)), (NUM7_BUTTON[5] - NUM7_BUTTON[3]) - (2 * (1 + 1)), 10, 10);
		g.setColor(lightNum9 ? 0xcac9c9 : 0x4a4646);
		g.fillRoundRect(NUM9_BUTTON[0] + 1 + 1, NUM9_BUTTON[1] + 1 + 1, (NUM9_BUTTON[2] - NUM9_BUTTON[0]) - (2 * (1 + 1)), (NUM9_BUTTON[5] - NUM9_BUTTON[3]) - (2 * (1 + 1)), 10, 10);
		
		g.setColor(0xFFFFFF);

		Font mNormalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(mNormalFont);
		String str;

		// 居中
		
		str="OK";
		// Centres the label using font metrics with anchor 0, which MIDP treats as TOP|LEFT: in
		// OK's 40-pixel-wide portrait box a 12-pixel string starts at x 114, 14 pixels in.
		g.drawString(str, OK_BUTTON[0]+(OK_BUTTON[2]-OK_BUTTON[0]-mNormalFont.stringWidth(str))/2,
				OK_BUTTON[1]+(OK_BUTTON[5]-OK_BUTTON[3]-mNormalFont.getHeight())/2, 0);

		str="7";
		g.drawString(str, NUM7_BUTTON[0]+(NUM7_BUTTON[2]-NUM7_BUTTON[0]-mNormalFont.stringWidth(str))/2,
				NUM7_BUTTON[1]+(NUM7_BUTTON[5]-NUM7_BUTTON[3]-mNormalFont.getHeight())/2, 0);
		
		str="9";
		g.drawString(str, NUM9_BUTTON[0]+(NUM9_BUTTON[2]-NUM9_BUTTON[0]-mNormalFont.stringWidth(str))/2,
				NUM9_BUTTON[1]+(NUM9_BUTTON[5]-NUM9_BUTTON[3]-mNormalFont.getHeight())/2, 0);
		

		// Arrow insets: portrait up and down arrows are inset 4 vertically and 40 horizontally,
		// landscape both 20. Up's portrait box x 60..180, y 320..340 gives apex (120, 324) and
		// base from (100, 336) to (140, 336).
		int mUpDownGap=4;
		int mLeftRightGap=40;
		if(landScapeMode){
			mLeftRightGap=20;
			mUpDownGap=20;
		}
		// Draw the Arrows
		g.fillTriangle((UP_BUTTON[2] - UP_BUTTON[0]) / 2 + UP_BUTTON[0], UP_BUTTON[1] + mUpDownGap, UP_BUTTON[0] + mLeftRightGap, UP_BUTTON[5] - mUpDownGap, UP_BUTTON[2] - mLeftRightGap, UP_BUTTON[5] - mUpDownGap);
		// Down mirrors up: apex at the bottom edge less the inset, base near the top edge.
		g.fillTriangle((DOWN_BUTTON[2] - DOWN_BUTTON[0]) / 2 + DOWN_BUTTON[0], DOWN_BUTTON[5] - mUpDownGap, DOWN_BUTTON[0] + mLeftRightGap, DOWN_BUTTON[1] + mUpDownGap, DOWN_BUTTON[2] - mLeftRightGap, DOWN_BUTTON[1] + mUpDownGap);

		// Reassigned because the up/down values above would carry over; left and right use 20 both
		// ways, horizontal 6 in landscape where their boxes are narrower (60 and 20 wide in the
		// example).
		mLeftRightGap=20;
		mUpDownGap=20;
		if(landScapeMode){
			mLeftRightGap=6;
		}
		// Left's apex sits at the left edge plus the inset, halfway down the box; its base is on
		// the right edge less the inset. Right mirrors it.
		g.fillTriangle(LEFT_BUTTON[0] + mLeftRightGap, (LEFT_BUTTON[5] - LEFT_BUTTON[3]) / 2 + LEFT_BUTTON[1], LEFT_BUTTON[2] - mLeftRightGap, LEFT_BUTTON[3] + mUpDownGap, LEFT_BUTTON[2] - mLeftRightGap, LEFT_BUTTON[5] - mUpDownGap);
		g.fillTriangle(RIGHT_BUTTON[2] - mLeftRightGap, (RIGHT_BUTTON[5] - RIGHT_BUTTON[3]) / 2 + RIGHT_BUTTON[1], RIGHT_BUTTON[0] + mLeftRightGap, RIGHT_BUTTON[3] + mUpDownGap, RIGHT_BUTTON[0] + mLeftRightGap, RIGHT_BUTTON[5] - mUpDownGap);
	}

}
