/*
 * Draws an on-screen touch keypad in the area x 0..splitX, y top..bottom, and turns pointer
 * coordinates on it into key codes. setupGrid picks one of two layouts: a 3x3 grid of digit cells,
 * or, through setupButtons, arrow, OK, 7 and 9 buttons. The hit and paint methods must get the
 * same gridMode flag that setupGrid got. Hit tests record a pressed flag for the touched area, and
 * the paint methods read it to shade that area, so a press shows on the next repaint. All state is
 * static, so there is one keypad per program.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class KeypadView {

    /**
     * Each button region holds four corners as x,y pairs, clockwise from top-left; hit tests and
     * painting read only indexes 0 and 2 as the x range and 3 and 5 as the y range.
     */
    public static int[] leftRegion, rightRegion, upRegion,
            okRegion, downRegion, sevenRegion,
            nineRegion;

    /**
     * One row per grid cell, indexed row*3+col: x, y, width, height, then the character code the
     * cell reports.
     */
    public static int[][] gridCells;

    /**
     * Set from whether the action is a press whenever the hit test touches that button, and read
     * only by paintButtons.
     */
    public static boolean upPressed, downPressed, leftPressed,
            rightPressed, okPressed, sevenPressed,
            ninePressed;

    /**
     * Pressed flag per grid cell, using the same index as gridCells; only setupGrid allocates it,
     * and only in grid mode.
     */
    public static boolean[] cellPressed;

    /**
     * Layout bounds saved by the setup methods; right is the full width, which only the landscape
     * paint branch uses.
     */
    public static int splitX, top, right, bottom;

    /**
     * Makes both paint methods clear the strip right of splitX above top instead of the keypad
     * area, and shrinks the arrow insets; setupButtons resets it to false.
     */
    public static boolean landscape = false;

    /**
     * Builds the 3x3 grid inside x 0..splitX, y top..height when gridMode is set, and otherwise
     * hands the layout to setupButtons.
     */
    public static final void setupGrid(int width, int height,
            int splitX, int top, boolean gridMode) {

        if (gridMode) {

            KeypadView.right = width;

            KeypadView.bottom = height;

            KeypadView.top = top;

            KeypadView.splitX = splitX;

            gridCells = new int[9][5];

            // Integer division drops the remainder, so up to 2 pixels on the right and bottom
            // belong to no cell. Example: splitX 240, height 360 and top 60 give 80x100 cells, and
            // cell 4 (row 1, col 1) sits at x 80, y 160.
            int cellW = splitX / 3;
            int cellH = (height - top) / 3;

            for (int row = 0; row < 3; row++) {

                for (int col = 0; col < 3; col++) {

                    gridCells[row * 3 + col][0] = col * cellW;

                    gridCells[row * 3 + col][1] = top + row * cellH;

                    gridCells[row * 3 + col][2] = cellW;

                    gridCells[row * 3 + col][3] = cellH;

                    // The key is the 1-based cell index, so rows read 1-2-3 from the top like a
                    // phone keypad; the stored value is the digit's character code.
                    switch (row * 3 + col + 1) {

                        case 1:

                            gridCells[row * 3 + col][4] = '1';

                            break;

                        case 2:

                            gridCells[row * 3 + col][4] = '2';

                            break;

                        case 3:

                            gridCells[row * 3 + col][4] = '3';

                            break;

                        case 4:

                            gridCells[row * 3 + col][4] = '4';

                            break;

                        case 5:

                            gridCells[row * 3 + col][4] = '5';

                            break;

                        case 6:

                            gridCells[row * 3 + col][4] = '6';

                            break;

                        case 7:

                            gridCells[row * 3 + col][4] = '7';

                            break;

                        case 8:

                            gridCells[row * 3 + col][4] = '8';

                            break;

                        case 9:

                            gridCells[row * 3 + col][4] = '9';

                            break;

                    }

                }

            }

            // Recreated on every grid setup, so all cells start unpressed.
            cellPressed = new boolean[9];

        } else {

            setupButtons(width, height, splitX, top);

        }

    }

    /**
     * Lays out seven button regions. Left and right strips take the outer quarters of 0..splitX at
     * full height. The middle half holds up in the top quarter of the height, down in the bottom
     * quarter, and 7, OK and 9 side by side in the middle half.
     */
    public static final void setupButtons(int width, int height, int split, int top) {

        if (landscape) {

            landscape = false;

        }

        // These fields are assigned first because the bounds below read splitX and bottom from the
        // fields, not from the parameters.
        KeypadView.right = width;

        KeypadView.bottom = height;

        KeypadView.top = top;

        KeypadView.splitX = split;

        int left = 0;

        // Example with split 240, top 40, height 360: minX 60, maxX 180, maxY 120, longMaxY 280,
        // longestMaxY 360. The middle band splits into thirds of 40, putting 7 at x 60..100, OK at
        // 100..140 and 9 at 140..180, all at y 120..280.
        int minX = splitX / 4, maxX = minX * 3;

        int minY = top,
                maxY = top + (bottom - top) / 4,
                longMaxY = maxY + (bottom - top) / 4 * 2,
                longestMaxY = bottom;

        leftRegion = new int[]{left, minY, minX, minY, minX, longestMaxY, left, longestMaxY};

        rightRegion = new int[]{maxX, minY, splitX, minY, splitX, longestMaxY, maxX, longestMaxY};

        upRegion = new int[]{minX, minY, maxX, minY, maxX, maxY, minX, maxY};

        okRegion = new int[]{minX + (maxX - minX) / 3, maxY, maxX - (maxX - minX) / 3, maxY,
            maxX - (maxX - minX) / 3, longMaxY, minX + (maxX - minX) / 3, longMaxY};

        downRegion = new int[]{minX, longMaxY, maxX, longMaxY, maxX, longestMaxY, minX, longestMaxY};

        // digit picking
        sevenRegion = new int[]{minX, maxY, maxX - 2 * (maxX - minX) / 3, maxY,
            maxX - 2 * (maxX - minX) / 3, longMaxY, minX, longMaxY};

        nineRegion = new int[]{minX + 2 * (maxX - minX) / 3, maxY,
            maxX, maxY,
            maxX, longMaxY,
            minX + 2 * (maxX - minX) / 3, longMaxY
        };

    }

    /**
     * Returns the touched cell's key, or 0 when the point lies on a border or outside every cell,
     * since all bounds are exclusive. The cell's pressed flag is set from whether the action is a
     * press, so a release over the same cell clears its shading. When not in grid mode the button
     * hit test decides instead.
     */
    public static final int hitCell(int x, int y, int action, boolean gridMode) {

        int gameKey = 0;

        if (gridMode) {

            if (gridCells != null) {

                for (int i = 0; i < gridCells.length; i++) {

                    if (x > gridCells[i][0]
                            && x < gridCells[i][0] + gridCells[i][2]
                            && y > gridCells[i][1]
                            && y < gridCells[i][1] + gridCells[i][3]) {

                        cellPressed[i] = (action == Touch.POINTER_EVENT_PRESSED);

                        gameKey = gridCells[i][4];

                    }

                }

            }

        } else {

            gameKey = hitButton(x, y, action);

        }

        return gameKey;

    }

    /**
     * Tests every button against its x range (indexes 0 and 2) and y range (3 and 5), and later
     * matches overwrite earlier ones. The arrows and OK return Screen key constants, while 7 and 9
     * return their character codes. Returns 0 when nothing matches. setupButtons must have run,
     * since the regions are read without a null check.
     */
    public static final int hitButton(int x, int y, int action) {

        int gameKey = 0;

        if (x > upRegion[0] && x < upRegion[2] && y > upRegion[3]
                && y < upRegion[5]) {

            upPressed = (action == Touch.POINTER_EVENT_PRESSED);

            gameKey = Screen.KEY_UP_ARROW;

        }

        if (x > downRegion[0] && x < downRegion[2] && y > downRegion[3]
                && y < downRegion[5]) {

            downPressed = (action == Touch.POINTER_EVENT_PRESSED);

            gameKey = Screen.KEY_DOWN_ARROW;

        }

        if (x > leftRegion[0] && x < leftRegion[2] && y > leftRegion[3]
                && y < leftRegion[5]) {

            leftPressed = (action == Touch.POINTER_EVENT_PRESSED);

            gameKey = Screen.KEY_LEFT_ARROW;

        }

        if (x > rightRegion[0] && x < rightRegion[2] && y > rightRegion[3]
                && y < rightRegion[5]) {

            rightPressed = (action == Touch.POINTER_EVENT_PRESSED);

            gameKey = Screen.KEY_RIGHT_ARROW;

        }

        if (x > okRegion[0] && x < okRegion[2] && y > okRegion[3]
                && y < okRegion[5]) {

            okPressed = (action == Touch.POINTER_EVENT_PRESSED);

            gameKey = Screen.KEY_FIRE;

        }

        if (x > sevenRegion[0] && x < sevenRegion[2] && y > sevenRegion[3]
                && y < sevenRegion[5]) {

            sevenPressed = (action == Touch.POINTER_EVENT_PRESSED);

            gameKey = '7';

        }

        if (x > nineRegion[0] && x < nineRegion[2] && y > nineRegion[3] && y < nineRegion[5]) {

            ninePressed = (action == Touch.POINTER_EVENT_PRESSED);

            gameKey = '9';

        }

        return gameKey;

    }

    /**
     * Clears flags only in grid mode, so the button flags keep whatever the last hit test set;
     * cellPressed must already exist from setupGrid.
     */
    public static final void clearCellPresses(boolean gridMode) {

        if (gridMode) {

            for (int i = 0; i < cellPressed.length; i++) {

                cellPressed[i] = false;

            }

        }

    }

    /**
     * Tests two 20x20 squares just above top, one at the left edge and one ending at splitX, with
     * exclusive bounds. Returns -6 or -7 for them and 0 otherwise. No pressed flag is recorded.
     */
    public static final int hitPageKey(int x, int y, int action) {

        int gameKey = 0;

        if (x > 0 && x < 20 && y > top - 20 && y < top) {

            gameKey = -6;

        }

        if (x > splitX - 20 && x < splitX && y > top - 20 && y < top) {

            gameKey = -7;

        }

        return gameKey;

    }

    /**
     * Clears the background, outlines each cell 1 pixel inside its bounds, then fills it dim
     * pixels further in, in a colour set by its pressed flag. Returns early in grid mode if
     * setupGrid has not run. The clip set here stays on g after returning.
     */
    public static final void paintGrid(Graphics g, boolean gridMode) {

        if (gridMode) {

            if (gridCells == null) {

                return;

            }

            if (landscape) {

                g.setClip(splitX, 0, right - splitX, top);

                g.setColor(0x0);

                g.fillRect(splitX, 0, right - splitX, top);

            } else {

                g.setClip(0, top, splitX, bottom - top);

                g.setColor(0xffffff);

                g.fillRect(0, top, splitX, bottom - top);

            }

            g.setColor(0x00BAB6B6);

            int dim = 2;

            for (int i = 0; i < gridCells.length; i++) {

                g.drawRoundRect(gridCells[i][0] + 1, gridCells[i][1] + 1, gridCells[i][2] - 2, gridCells[i][3] - 2, 10, 10);

            }

            int pressedColor = 0x00CAC9C9, unpressedColor = 0x004A4646;

            for (int i = 0; i < gridCells.length; i++) {

                g.setColor(cellPressed[i] ? pressedColor : unpressedColor);

                g.fillRoundRect(gridCells[i][0] + 1 + dim, gridCells[i][1] + 1 + dim,
                        gridCells[i][2] - 2 - dim * 2, gridCells[i][3] - 2 - dim * 2, 10, 10);

            }

            g.setColor(0xffffff);

            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            g.setFont(f);

            String text = null;
            for (int i = 0; i < gridCells.length; i++) {

                // The label i+1 matches the key code setupGrid stored, since both follow
                // row*3+col+1. Anchor 0 means top-left in MIDP, so the offsets centre the text in
                // the cell.
                text = "" + (i + 1);

                g.drawString(text, gridCells[i][0] + (gridCells[i][2]
                        - f.stringWidth(text)) / 2, gridCells[i][1] + (gridCells[i][3]
                        - f.getHeight()) / 2, 0);

            }

        } else {

            paintButtons(g);

        }

    }

    /**
     * Draws the layout from setupButtons: a cleared background, then for each button an outline 1
     * pixel in and a fill dim pixels in, shaded by its pressed flag, then white text for OK, 7 and
     * 9 and white triangles for the arrows. The clip stays on g afterwards.
     */
    public static final void paintButtons(Graphics g) {

        if (landscape) {

            g.setClip(splitX, 0, right - splitX, top);

            g.setColor(0x0);

            g.fillRect(splitX, 0, right - splitX, top);

        } else {

            g.setClip(0, top, splitX, bottom - top);

            g.setColor(0x0);

            g.fillRect(0, top, splitX, bottom - top);

        }

        g.setColor(0x00BAB6B6);

        int dim = 2;

        // The outline starts 1 pixel in and is dim narrower than the region, leaving a 1-pixel gap
        // on each side; an up region of 60..180 gives x 61 and width 118.
        g.drawRoundRect(okRegion[0] + 1, okRegion[1] + 1, okRegion[2] - dim - okRegion[0],
                okRegion[5] - dim - okRegion[3], 10, 10);

        g.drawRoundRect(upRegion[0] + 1, upRegion[1] + 1, upRegion[2] - dim - upRegion[0],
                upRegion[5] - dim - upRegion[3], 10, 10);

        g.drawRoundRect(downRegion[0] + 1, downRegion[1] + 1, downRegion[2] - dim - downRegion[0],
                downRegion[5] - dim - downRegion[3], 10, 10);

        g.drawRoundRect(leftRegion[0] + 1, leftRegion[1] + 1, leftRegion[2] - dim - leftRegion[0],
                leftRegion[5] - dim - leftRegion[3], 10, 10);

        g.drawRoundRect(rightRegion[0] + 1, rightRegion[1] + 1, rightRegion[2] - dim - rightRegion[0],
                rightRegion[5] - dim - rightRegion[3], 10, 10);

        g.drawRoundRect(sevenRegion[0] + 1, sevenRegion[1] + 1, sevenRegion[2] - dim - sevenRegion[0],
                sevenRegion[5] - dim - sevenRegion[3], 10, 10);

        g.drawRoundRect(nineRegion[0] + 1, nineRegion[1] + 1, nineRegion[2] - dim - nineRegion[0],
                nineRegion[5] - dim - nineRegion[3], 10, 10);

        int pressedColor = 0x00CAC9C9, unpressedColor = 0x004A4646;

        g.setColor(upPressed ? pressedColor : unpressedColor);

        g.fillRoundRect(upRegion[0] + dim, upRegion[1] + dim,
                upRegion[2] - dim * 2 - upRegion[0], upRegion[5] - dim * 2 - upRegion[3], 10, 10);

        g.setColor(downPressed ? pressedColor : unpressedColor);

        g.fillRoundRect(downRegion[0] + dim, downRegion[1] + dim,
                downRegion[2] - dim * 2 - downRegion[0], downRegion[5] - dim * 2 - downRegion[3], 10, 10);

        g.setColor(leftPressed ? pressedColor : unpressedColor);

        g.fillRoundRect(leftRegion[0] + dim, leftRegion[1] + dim,
                leftRegion[2] - dim * 2 - leftRegion[0], leftRegion[5] - dim * 2 - leftRegion[3], 10, 10);

        g.setColor(rightPressed ? pressedColor : unpressedColor);

        g.fillRoundRect(rightRegion[0] + dim, rightRegion[1] + dim,
                rightRegion[2] - dim * 2 - rightRegion[0], rightRegion[5] - dim * 2 - rightRegion[3], 10, 10);

        g.setColor(okPressed ? pressedColor : unpressedColor);

        g.fillRoundRect(okRegion[0] + dim, okRegion[1] + dim,
                okRegion[2] - dim * 2 - okRegion[0], okRegion[5] - dim * 2 - okRegion[3], 10, 10);

        g.setColor(sevenPressed ? pressedColor : unpressedColor);

        g.fillRoundRect(sevenRegion[0] + dim, sevenRegion[1] + dim,
                sevenRegion[2] - dim * 2 - sevenRegion[0], sevenRegion[5] - dim * 2 - sevenRegion[3], 10, 10);

        g.setColor(ninePressed ? pressedColor : unpressedColor);

        g.fillRoundRect(nineRegion[0] + dim, nineRegion[1] + dim,
                nineRegion[2] - dim * 2 - nineRegion[0], nineRegion[5] - dim * 2 - nineRegion[3], 10, 10);

        // This white is also used for the arrow triangles drawn below.
        g.setColor(0xffffff);

        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        g.setFont(f);

        String text = "OK";

        g.drawString(text, okRegion[0] + (okRegion[2] - okRegion[0]
                - f.stringWidth(text)) / 2, okRegion[1] + (okRegion[5] - okRegion[3]
                - f.getHeight()) / 2, 0);

        text = "7";

        g.drawString(text, sevenRegion[0] + (sevenRegion[2] - sevenRegion[0]
                - f.stringWidth(text)) / 2, sevenRegion[1] + (sevenRegion[5]
                - sevenRegion[3] - f.getHeight()) / 2, 0);

        text = "9";

        g.drawString(text, nineRegion[0] + (nineRegion[2] - nineRegion[0]
                - f.stringWidth(text)) / 2, nineRegion[1] + (nineRegion[5]
                - nineRegion[3] - f.getHeight()) / 2, 0);

        // The apex sits at the horizontal centre, offsetY in from the top for up or from the
        // bottom for down. The base is inset offsetX from both sides, so with 60..180 the up
        // arrow's base runs from 100 to 140.
        int offsetX = 40, offsetY = 4;

        if (landscape) {

            offsetX = 20;

            offsetY = 20;

        }

        g.fillTriangle(upRegion[0] + (upRegion[2] - upRegion[0]) / 2, upRegion[1] + offsetY,
                upRegion[0] + offsetX, upRegion[5] - offsetY, upRegion[2] - offsetX, upRegion[5] - offsetY);

        g.fillTriangle(downRegion[0] + (downRegion[2] - downRegion[0]) / 2, downRegion[5] - offsetY,
                downRegion[0] + offsetX, downRegion[1] + offsetY, downRegion[2] - offsetX, downRegion[1] + offsetY);

        // The left and right arrows are inset offsetX horizontally and 20 pixels from the region's
        // top and bottom, with the point at mid-height.
        offsetX = 20;

        if (landscape) {

            offsetX = 6;

        }

        g.fillTriangle(leftRegion[0] + offsetX, leftRegion[1] + (leftRegion[5] - leftRegion[3]) / 2,
                leftRegion[2] - offsetX, leftRegion[3] + 20, leftRegion[2] - offsetX, leftRegion[5] - 20);

        g.fillTriangle(rightRegion[2] - offsetX, rightRegion[1] + (rightRegion[5] - rightRegion[3]) / 2,
                rightRegion[0] + offsetX, rightRegion[3] + 20, rightRegion[0] + offsetX, rightRegion[5] - 20);

    }

}
