/*
 * Base frame loop for screens. It keeps a game clock in milliseconds that advances by real time,
 * clamped to 125 ms per tick, and stands still while paused, and it tracks held actions as bits in
 * keyMask. tick runs updateGameTime, then countFrame, then the onTickStart and onTickEnd hooks
 * that subclasses override. tickAndCheck paces frames to about 100 ms and reports once setAction
 * has requested something.
 */
package app.menu;

import javax.microedition.lcdui.Canvas;

public class GameClock {
	public static int gameTime;
	public static int frameCount;
	public static int elapsedDelta;

	private int lastGameTime;
	private int lastRealTime;
	public static int lastKey;
	public static int lastAction;
	public static int keyMask;
	public static int requestedAction;
	public static boolean paused;

	/**
	 * Bit n of keyMask stays set while action n is held; a key with no mapping sets bit 0.
	 */
	public void onKeyPressed(final int keyCode) {
		GameClock.lastKey = keyCode;
		GameClock.lastAction = this.keyToAction(keyCode);
		GameClock.keyMask |= 1 << GameClock.lastAction;
	}

	public final void onKeyReleased(final int keyCode) {
		GameClock.keyMask &= ~(1 << this.keyToAction(keyCode));
	}

	// Maps keypad digits and device game actions to directions (1 fire, 2-5 moves).
	private int keyToAction(final int keyCode) {
		switch (keyCode) {
			case Canvas.KEY_NUM2: {
				return 4;
			}
			case Canvas.KEY_NUM4: {
				return 2;
			}
			case Canvas.KEY_NUM5: {
				return 1;
			}
			case Canvas.KEY_NUM6: {
				return 3;
			}
			case Canvas.KEY_NUM8: {
				return 5;
			}
			default: {
				switch (ScreenMetrics.gameAction(keyCode)) {
					case 3: {
						return 1;
					}
					case 7: {
						return 4;
					}
					case 8: {
						return 5;
					}
					case 9: {
						return 2;
					}
					case 10: {
						return 3;
					}
					default: {
						return 0;
					}
				}
			}
		}
	}

	private static int currentTime() {
		return (int) System.currentTimeMillis();
	}

	public final void pause() {
		GameClock.paused = true;
		GameClock.keyMask = 0;
		this.lastGameTime = GameClock.gameTime;
	}

	public void resetMenuFlags() {
		GameClock.keyMask = 0;
		// Restores the game time saved by pause and restamps real time, so the paused interval is
		// never added.
		GameClock.gameTime = this.lastGameTime;
		this.lastRealTime = currentTime();
		GameClock.paused = false;
	}

	public final boolean tickAndCheck() {
		try {
			final int start = currentTime();
			ScreenMetrics.processFrame();
			final int remaining;
			// Sleeps out the rest of a 100 ms frame, so 30 ms of work is followed by a 70 ms
			// sleep.
			if ((remaining = 100 - (currentTime() - start)) > 0) {
				Thread.sleep(Math.min(100, remaining));
			} else {
				Thread.yield();
			}
		} catch (Exception ex) {
		}
		if (GameClock.requestedAction != 0) {
			return true;
		}
		return false;
	}

	private void updateGameTime() {
		final int now = currentTime();
		final int delta = now - this.lastRealTime;
		this.lastRealTime = now;
		// Clamping keeps a stalled or backward clock from moving game time back or forward by more
		// than 125 ms.
		GameClock.elapsedDelta = MathUtil.clamp(delta, 0, 125);
		GameClock.gameTime += GameClock.elapsedDelta;
	}

	public final synchronized void tick() {
		if (GameClock.paused) {
			return;
		}
		this.updateGameTime();
		this.countFrame();
		// countFrame may pause the clock, in which case the frame is not drawn.
		if (GameClock.paused) {
			return;
		}
		this.onTickStart();
		this.onTickEnd();
	}

	public void onTickStart() {
	}

	public void onTickEnd() {
	}

	public final void setAction(final int requestedAction) {
		GameClock.requestedAction = requestedAction;
	}

	public void setupScreen() {
		GameClock.requestedAction = 0;
		this.lastRealTime = currentTime();
		this.lastGameTime = 0;
		GameClock.gameTime = 0;
		GameClock.frameCount = 0;
	}

	public void onLoad() {
	}

	public void countFrame() {
		++GameClock.frameCount;
	}
}
