/*
 * Plays the intro splash sequence: each frame of the splash sprite slides onto the screen in
 * horizontal strips, holds, then slides off before the next frame. update drives the counters
 * (hold time, transition progress, direction, current frame), and paintOverlay reads them to place
 * each strip. loadResources must run first, since both methods read splash. Pressing the left soft
 * key, or running past the last frame, sets SKIP_INTRO, after which the entity turns INVISIBLE.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class Intro extends Entity
{
	private static final int SPLASH_SHOW_TIME = 40;

	private static final int SPLASH_TRANSITION_SPEED = 1 << 4;

	private static final int SPLASH_NUM_SEGMENTS = 32;
	private static final int SPLASH_SEGMENTS_DELTA = 4;

	private static final int SPLASH_TRANSITION_LOWER_LIMIT = -SPLASH_NUM_SEGMENTS * SPLASH_SEGMENTS_DELTA;
	/**
	 * 384 lets the last strip, delayed by 31 * 4 = 124, still reach the fully entered value 256.
	 */
	private static final int SPLASH_TRANSITION_UPPER_LIMIT = SPLASH_NUM_SEGMENTS * SPLASH_SEGMENTS_DELTA + 256;

	private int splashCurrent = 1;
	private int splashCnt = SPLASH_SHOW_TIME;
	private int splashTransitionCnt = 0;
	private int splashTransitionDir = 0;

	private Sprite2Data splash = null;

	void loadResources(int loadProgress) throws IOException
	{
		splash = Sprite2Data.load("/splash.s2" , null, loadProgress);
	}

	void paintOverlay(Graphics graphics)
	{
		Screen.clear(graphics, Screen.COLOR_INTRO_SCREEN);

		if (splashCurrent <= splash.frameCount)
		{
			// Draw the splash in horizontal strips, each strip sliding in with its own delay
			final int stepHeight = (splash.box[3] << 8) / SPLASH_NUM_SEGMENTS;
			final int markTop = Screen.top + (Screen.height - splash.box[3] >> 1);

			final int startX = Screen.left + (Screen.width - splash.box[2] >> 1);
			int prevMarkBottom = 0;

			Screen.pushClip();

			for (int i = 0, val, transitionValue, markBottom, offsetX; i < SPLASH_NUM_SEGMENTS; i++)
			{
				val = splashTransitionCnt - (i * SPLASH_SEGMENTS_DELTA);
				transitionValue = 0;

				if (val < 0)
					transitionValue = 0;
				
				else if (val > 256)
					transitionValue = 256;
				
				else
					transitionValue = val;

				// A value of 0 gives an offset of twice the sprite width, off screen; 256 maps to
				// 256 and gives offset 0.
				offsetX = ((256 - Entity.getRestitutedValue2(transitionValue)) * splash.box[2]) >> 7;

				// The parity of splashTransitionDir picks the side; it grows by one each time a
				// hold ends.
				offsetX = ((splashTransitionDir & 1) == 0) ? offsetX : -offsetX;

				markBottom = markTop + ((stepHeight * (i + 1)) >> 8);
				// prevMarkBottom starts at 0, so the first strip's clip also covers everything
				// above markTop.
				graphics.setClip(Screen.left, prevMarkBottom, Screen.width, markBottom - prevMarkBottom);
				prevMarkBottom = markBottom;

				splash.paint(graphics, startX + offsetX, markTop, splashCurrent, 0);
			}

			Screen.popClip(graphics, true);
		}
	}

	void update()
	{
		if (!Screen.isFading())
		{
			if (is(SKIP_INTRO))
			{
				Screen.setSoftkeyLabel(0, -1);
				if (Screen.isSoftkeyAnimationDone())
					set(INVISIBLE, true);
			}
			else
			{
				if (splashCurrent < splash.frameCount - 0)
					Screen.setSoftkeyLabel(0, -24);
				
				if ((Screen.getKeysClicked() & Screen.KEY_MENU_LEFTSOFT_BIT) != 0)
				{
					set(SKIP_INTRO, true);
				}
				else
				{
					splashCnt--;
					if (splashCnt <= 0)
					{
						// splashCnt keeps falling during the slide out, so this runs only once per
						// frame, when the slide out begins.
						if (splashCnt == 0)
						{
							splashTransitionDir++;

							if (splashCurrent == splash.frameCount)
								Screen.setSoftkeyLabel(0, -1);
						}

						// The frame advances only once the slide out brings the count to zero or
						// below; from 384 that takes 24 updates at speed 16.
						if (splashTransitionCnt <= 0)
						{
							splashCurrent++;
							
							if (splashCurrent > splash.frameCount)
							{
								set(SKIP_INTRO, true);
							}
							else
							{
								splashCnt = SPLASH_SHOW_TIME;
							}
						}
						else
						{
							splashTransitionCnt -= SPLASH_TRANSITION_SPEED;
							if (splashTransitionCnt < SPLASH_TRANSITION_LOWER_LIMIT)
								splashTransitionCnt = SPLASH_TRANSITION_LOWER_LIMIT;
						}
					}
					else
					{
						splashTransitionCnt += SPLASH_TRANSITION_SPEED;
						if (splashTransitionCnt > SPLASH_TRANSITION_UPPER_LIMIT)
							splashTransitionCnt = SPLASH_TRANSITION_UPPER_LIMIT;
					}
				}
			}
		}
	}
}
