/*
 * Runs one race of a tilt-and-power riding game, from countdown to result tables. resetLevel
 * prepares the track, rider, road and countdown sprites and resets the counters. onFrame plays any
 * queued music and then calls updateFrame, which moves the tutorial and the rider state forward in
 * updateState and then scans nearby track items in checkCollisions. Both read and write progress,
 * tilt, power, hitIndex and the slots array, so a hit found in one frame is only acted on by
 * updateState in the next frame. After the finish, buildResultText fills the result and ranking
 * tables, onKeyPressed steps through them by subState, and paintWorld and paintOverlay draw
 * everything from the same fields.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the whole race in public fields that input, the per-frame update and painting read and
 * write directly; resetLevel, called from onReset and from the result screens, gives most of them
 * their starting values.
 */
public class GameScreen extends GameView
{
	//==========================================================================
	
	public int state;
	/**
	 * Bit mask built in tutorial step 3: bit 1 once tilt reaches +50 units, bit 2 once it reaches
	 * -50. The step ends at value 3, and paintIndicators stops drawing the arrow for each side
	 * already reached.
	 */
	public int sideHits;
	/**
	 * Obstacle hits taken without an active shield; buildResultText cuts 5 seconds for 0 misses
	 * and 3 seconds for 1 or 2.
	 */
	public int misses;
	/**
	 * Bonus items collected; each full 50 takes one second off the result and adds one coin icon
	 * to the HUD.
	 */
	public int bonusCount;
	public int penalty;
	/**
	 * Final result in whole seconds after all cuts, floored at zero.
	 */
	public int score;

	/**
	 * Chooses the overlay and the key routing: 0 play, 1 bubble, 2 results, 3 ranking, 4 ranking
	 * by totalOrder, 5 player title before the countdown.
	 */
	public int subState;
	/**
	 * Race clock in milliseconds, summed from frameTime only on frames where updateState keeps the
	 * delta, so countdown, tutorial and finish frames do not count.
	 */
	public int elapsed;
	/**
	 * Holds frameCounter at the race start; at the finish it becomes the number of frames the race
	 * took, which buildResultText divides by.
	 */
	public int markTime;
	/**
	 * Music to start on the next onFrame, or -1 for none.
	 */
	public int pendingSound;

	/**
	 * Player's row in the ranking, or -1 in playMode 5, where each row is a player.
	 */
	public int selected;
	public int playerIndex;
	public String playerTitle;

	/**
	 * Rider states in updateState: 0 countdown, 1 bouncing, 2 launch, 3 riding, 4 lift, 5 light
	 * hit, 6 crash, 7 blinking, 8 braking, 9 show results, 10 idle.
	 */
	public int animState;
	public int riderX;
	public int riderY;
	/**
	 * Progress added each frame, in the same 16.16 units; capped by maxPower, or by 125% of it
	 * during a boost.
	 */
	public int power;
	public int progress;
	/**
	 * Track index of the obstacle found by the last collision scan, or -1.
	 */
	public int hitIndex;
	/**
	 * Bounce actions in animState 1; they pick the launch rating text and fill the gauge.
	 */
	public int bounces;

	public GameView rider;
	/**
	 * Flag value of the last power-up item touched, waiting for keyA; 0 when none is stored.
	 */
	public int flags;
	/**
	 * Boost lasts while this cell number is greater than the current cell; shieldUntil works the
	 * same way.
	 */
	public int boostUntil;
	public int shieldUntil;
	/**
	 * Vertical lift in pixels, subtracted from riderY.
	 */
	public int lift;
	public int counter;
	public int shiftX;
	public int shiftY;
	/**
	 * Tilt band found last frame, passed back to findSegment as its starting point.
	 */
	public int segment;
	/**
	 * Lean in 16.16 fixed point, kept within -50..50 whole units; checkCollisions compares it with
	 * each item's lateral span.
	 */
	public int tilt;
	public int tiltVelocity;
	public GameView countdown;
	public int baseX;
	public int baseY;
	/**
	 * Shared values: [0] tutorial target cell, [1] time the blinking ends, [2] finish progress,
	 * [3] tilt speed limit, [4] pull toward centre, [5] tilt damping, [6] cell reached by the last
	 * scan, [7] and [8] base point, [9] scaled base time for opponents.
	 */
	public int[] slots = new int[10];
	public GameView road;

	/**
	 * Set by loadPhysics in 16.16 form: maxPower caps power, factor is the tilt acceleration per
	 * key frame, and step is the power change per frame.
	 */
	public int maxPower;
	public int factor;
	public int step;

	//==========================================================================

	public static final int[] palette = { 0, 0, 1, 1 };
	/**
	 * Tilt magnitudes in whole units that split the lean into four bands. shiftWidths and
	 * shiftHeights give the rider offset at each threshold, and levelSteps gives the animation for
	 * each band, so tilt 0 sits at offset (0, 73) and tilt 50 at (60, 34).
	 */
	public static int[] levelThresholds = { 0, 15, 20, 32, 50 };
	public static int[] levelSteps = { 0, 1, 2, 3, 3 };
	public static int[] shiftWidths = { 0, 22, 34, 46, 60 };
	public static int[] shiftHeights = { 73, 71, 60, 53, 34 };
	
	/**
	 * Six values per item kind, indexed by the low seven bits of a track entry: sprite id,
	 * animation, extent, lateral centre, half width, flags. Flag 1 or 2 marks an obstacle, with 2
	 * keeping power on a hit. Flag 8 marks a bonus item, and 0x10, 0x20 or 0x40 a power-up. Rows
	 * 16 to 24 are the bonus positions used by computeSlots, and rows 52 and 53 are never drawn.
	 */
	public static final int[] spriteData = {
		18, 0, 3, -99, 99, 128,
		21, 0, 3, -30, 30, 1,
		21, 0, 1, 30, 30, 1,
		21, 1, 3, -36, 12, 1,
		21, 1, 1, 36, 12, 1,
		22, 0, 3, 0, 8, 2,
		22, 1, 3, -10, 8, 2,
		22, 2, 3, -20, 8, 2,
		22, 3, 3, -30, 8, 2,
		22, 4, 3, -40, 8, 2,
		22, 5, 3, -50, 8, 2,
		22, 1, 1, 10, 8, 2,
		22, 2, 1, 20, 8, 2,
		22, 3, 1, 30, 8, 2,
		22, 4, 1, 40, 8, 2,
		22, 5, 1, 50, 8, 2,
		26, 0, 1, 0, 7, 8,
		26, 0, 1, -10, 7, 8,
		26, 0, 1, -20, 7, 8,
		26, 0, 1, -30, 7, 8,
		26, 0, 1, -35, 7, 8,
		26, 0, 1, 10, 7, 8,
		26, 0, 1, 20, 7, 8,
		26, 0, 1, 30, 7, 8,
		26, 0, 1, 35, 7, 8,
		36, 0, 1, 0, 10, 16,
		36, 0, 1, -10, 10, 16,
		36, 0, 1, -20, 10, 16,
		36, 0, 1, -30, 10, 16,
		36, 0, 1, -35, 10, 16,
		36, 0, 1, 10, 10, 16,
		36, 0, 1, 20, 10, 16,
		36, 0, 1, 30, 10, 16,
		36, 0, 1, 35, 10, 16,
		37, 0, 1, 0, 10, 32,
		37, 0, 1, -10, 10, 32,
		37, 0, 1, -20, 10, 32,
		37, 0, 1, -30, 10, 32,
		37, 0, 1, -35, 10, 32,
		37, 0, 1, 10, 10, 32,
		37, 0, 1, 20, 10, 32,
		37, 0, 1, 30, 10, 32,
		37, 0, 1, 35, 10, 32,
		38, 0, 1, 0, 10, 64,
		38, 0, 1, -10, 10, 64,
		38, 0, 1, -20, 10, 64,
		38, 0, 1, -30, 10, 64,
		38, 0, 1, -35, 10, 64,
		38, 0, 1, 10, 10, 64,
		38, 0, 1, 20, 10, 64,
		38, 0, 1, 30, 10, 64,
		38, 0, 1, 35, 10, 64,
		43, 0, 3, 100, 0, 0,
		43, 0, 1, 100, 0, 0
	};
	
	/**
	 * Triples per ranking row: the middle value is the row icon in playMode 5, and the last is the
	 * percentage of slots[9] that sets that opponent's pace.
	 */
	public static final int[] sectorData = { 14, 1, 100, 15, 6, 100, 11, 4, 120, 12, 2, 130, 10, 0, 135, 13, 3, 140 };

	/**
	 * Offsets from the base point of the nine bonus positions at the rider's own depth, filled by
	 * computeSlots.
	 */
	public static int[] slotX = new int[9];
	public static int[] slotY = new int[9];

	//==========================================================================
	
	public GameScreen()
	{
		super((byte) 0);
	}

	//==========================================================================

	public void onAction(int keyCode)
	{
		// Code 85 stores a shield power-up for the next keyA press. Code 86 sets progress one past
		// the finish, so the next frame ends the race. Code 84 does nothing.
		switch (keyCode)
		{
			case 84:
				break;

			case 85:
				flags = 0x40;
				break;

			case 86:
				progress = slots[2] + 1;
				break;
		}
	}

	//==========================================================================

	public void onKeyPressed(int keyCode)
	{
		// While a bubble is open, keys go to bubbleKeyPressed, and the bubble closes when it
		// returns false. After the results, playMode 5 starts the next player's race until all
		// have raced; otherwise the ranking follows. In the ranking, keyTable[12] restarts from
		// player 0. In playMode 3 confirm opens the second ranking, or is ignored when playerPlace
		// is 5 or more. In other modes confirm exits with code 1.
		switch (subState)
		{
			case 1:
			{
				if (!bubbleKeyPressed(keyCode))
				{
					subState = 0;
				}
				break;
			}

			case 4:
			{
				if (!isConfirmKey(keyCode))
				{
					break;
				}
				
				subState = 0;
				setExitCode(1);
				break;
			}

			case 2:
			{
				if (!isConfirmKey(keyCode))
				{
					break;
				}
				
				if (GameScreen2.playMode == 5)
				{
					playerIndex += 1;
					if (playerIndex < GameScreen2.playerCount)
					{
						resetLevel();
						break;
					}
				}
				subState = 3;
				break;
			}

			case 3:
			{
				if (keyCode == GMIDlet.keyTable[12])
				{
					playerIndex = 0;
					resetLevel();
					break;
				}
				
				if ((GameScreen2.playMode == 3) && (playerPlace >= 5))
				{
					break;
				}
				
				if (isConfirmKey(keyCode) && (GameScreen2.playMode == 3))
				{
					subState = 4;
					break;
				}
				
				if (isConfirmKey(keyCode))
				{
					subState = 0;
					setExitCode(1);
				}
				break;
			}

			case 5:
			{
				// Leaving the player title restarts animState 0, so the countdown, which waits
				// while subState is 5, begins.
				if (isConfirmKey(keyCode))
				{
					subState = 0;
					animState = 0;
				}
				break;
			}

			default:
			{
				super.onKeyPressed(keyCode);
				break;
			}
		}
	}

	//==========================================================================

	public void resume()
	{
		super.resume();
		
		startMusic(1);
	}

	//==========================================================================

	public void onReset()
	{
		super.onReset();

		pendingSound = -1;

		prepareScreen();
		state = 0;

		// The tutorial, state 1, runs only when flag 64 is 1 in playMode 3 on level 0; any other
		// start races at once in state 0.
		if (GMIDlet.getFlag(64) == 1)
		{
			if ((GameScreen2.playMode == 3) && (currentLevel == 0))
			{
				state = 1;
			}
		}
		resetLevel();
	}

	//==========================================================================

	public void deactivate()
	{
		// Reloads /bg0 and shares it with the progress panel; initTrack clears both references
		// again when the next race is set up.
		clearCache();

		background = loadImage("/bg0");
		GameScreen2.progressPanel.image = GameView.background;
	}

	//==========================================================================

	public void onFrame()
	{
		// Music queued by updateState starts here, at the beginning of the following frame.
		if (pendingSound != -1)
		{
			startMusic(pendingSound);
			pendingSound = -1;
		}
		updateFrame();
		
		super.onFrame();
	}

	//==========================================================================

	private void resetLevel()
	{
		// With the visible window empty, checkCollisions and paintSprites see no items until
		// updateVisibleRange fills it again.
		super.extent = 0;
		super.rangeCount = 0;

		computeSlots();
		releaseResources();
		
		if (GameScreen2.playMode == 5)
		{
			currentPiece = GameScreen2.pieceIds[playerIndex];
		}
		// Frame 7 is set only to measure its bottom, which places the base point that far above
		// the lower screen edge.
		road = getSprite(18);
		road.setFrame(0, 7);

		slots[7] = MainCanvas.screenWidth / 2;
		slots[8] = MainCanvas.screenHeight - road.getBottom();

		baseX = slots[7];
		baseY = slots[8];

		segment = 0;
		shiftX = shiftWidths[0];
		shiftY = shiftHeights[0];
		
		tilt = 0;
		riderX = baseX + shiftX;
		riderY = baseY + shiftY;
		
		progress = 0;
		{
			int spriteId;
			
			spriteId = playerSprites[currentPiece];
			
			rider = getSprite(spriteId);
			rider.extent = 1;
			if (spriteId == 20)
			{
				rider.paletteIndex = random(0, 2);
			}
		}
		// initTrack calls setFrame on road, so road must be fetched first.
		initTrack(currentLevel);
		loadPhysics(currentPiece);
		rider.setAnimation(6, false);

		// The countdown starts at its first frame; animState 0 steps it and the race begins when
		// it stops playing.
		countdown = getSprite(25);
		countdown.setAnimation(0, false);
		countdown.animate();

		shieldUntil = -1;
		boostUntil = shieldUntil;
		
		road.setFrame(0, 0);
		road.extent = 1;

		clearKeys();
		
		pendingAction = 0;
		pendingKey = 0;
		
		elapsed = 0;
		scoreBonus = 0;

		misses = 0;
		bonusCount = 0;
		penalty = 0;
		score = 0;
		
		subState = 0;
		animState = 0;
		progress = 0;
		hitIndex = 0;
		power = 0;
		slots[1] = 0;
		bounces = 0;
		flags = 0;
		boostUntil = 0;
		shieldUntil = 0;

		// In playMode 5 the race waits on the title screen, showing string 47 and the one-based
		// player number.
		if (GameScreen2.playMode == 5)
		{
			subState = 5;
			playerTitle = new StringBuffer()
				.append(MainCanvas.strings[47])
				.append(" ")
				.append(playerIndex + 1)
				.toString();
		}
	}

	//==========================================================================

	public static int scaleByPercent(int percent)
	{
		// Equals percent times 10, e.g. 45 gives 450.
		return ((1000 * percent) / 100);
	}

	//==========================================================================

	private void initTrack(int currentLevel)
	{
		int[] trackItems;

		trackItems = trackData[currentLevel];
		// Entries 0 and 1 are skipped. The loop clears hit bits up to the first entry that is zero
		// after clearing, and that entry's position times 16, in 16.16 form, becomes the finish.
		// Position 300 gives 4800 << 16.
		for (int i = 2; i < trackItems.length; i++)
		{
			// clear the "already hit" marker
			trackItems[i] &= 0xFFFFFF7F;
			
			if (trackItems[i] != 0)
			{
				continue;
			}
			slots[2] = (16 * trackPositions[currentLevel][i]) << 16;
			break;
		}
			
		slots[9] = scaleByPercent(trackBaseTimes[currentLevel]);
		
		releaseResources();
		road.setFrame(0, 0);
		road.getBottom();
		
		GameScreen2.progressPanel.image = null;
		GameView.background = null;
	}

	//==========================================================================

	private void loadPhysics(int index)
	{
		// Each table value is a percentage made 16.16: 50 becomes (50 << 16) / 100 = 32768, half a
		// unit.
		factor = ((tiltAccels[index] << 16) / 100);
		slots[4] = ((tiltReturns[index] << 16) / 100);
		slots[5] = ((tiltDampings[index] << 16) / 100);
		step = ((powerSteps[index] << 16) / 100);
		slots[3] = ((tiltLimits[index] << 16) / 100);
		maxPower = ((maxPowers[index] << 16) / 100);

		factor *= 2;
		
		animState = 0;
		hitIndex = -1;

		lift = 0;
	}

	//==========================================================================

	private void updateFrame()
	{
		int mode;

		// Reading and clearing the pending fields each frame means a press is used at most once;
		// presses made while a bubble is open are dropped.
		mode = pendingAction;

		pendingAction = 0;
		pendingKey = 0;

		if (activeBubble != -1)
		{
			return;
		}

		updateState(mode);
		checkCollisions();
	}

	//==========================================================================

	private void updateState(int mode)
	{
		// Moves the tutorial first, then the rider state, then turns tilt into a screen offset and
		// adds power to progress. deltaMs starts as frameTime and is zeroed by any step that
		// should not count toward the clock.
		int deltaMs;
		boolean keyA;
		boolean keyB;
		boolean keyC;
		boolean keyD;
		int cell;
		int distance;
		int powerDelta;

		deltaMs = frameTime;
		
		keyA = (keyMask & 0x10) != 0;
		keyB = (keyMask & 0x20) != 0;
		keyC = (keyMask & 4) != 0;
		keyD = (keyMask & 8) != 0;

		// progress is 16.16 fixed point, one cell per 16 units
		cell = (progress >> 16) / 16;
		
		// In tutorial steps 1 to 4 the clock stands still. Step 1 waits for the transition timer,
		// 2 for riding to begin, 3 for full lean both ways, and 4 for the last bubble to close.
		switch (state)
		{
			case 1:
			{
				deltaMs = 0;
				
				if (transitionTimer == 0)
				{
					state = 2;
					sideHits = 0;

					showBubble(0);
				}
				
				break;
			}

			case 2:
			{
				deltaMs = 0;
				
				if (animState == 3)
				{
					state = 3;
					slots[0] = (cell + 16);
					sideHits = 0;

					showBubble(1);
				}
				
				break;
			}

			case 3:
			{
				deltaMs = 0;
				
				if (tilt == (-50 << 16))
				{
					sideHits |= 2;
				}

				if (tilt == (50 << 16))
				{
					sideHits |= 1;
				}

				if (sideHits == 3)
				{
					state = 4;
					// On success the rider goes back to the cell where step 3 began, the target
					// minus 16.
					progress = (((slots[0] - 16) * 16) << 16);

					showBubble(2);
				}
				else
				{
					// Overrunning the target subtracts 1 << 24, which is 256 units or 16 cells, so
					// the stretch repeats until both sides are reached.
					if (cell > slots[0])
					{
						progress -= (1 << 16) << 8;
					}
				}
				
				break;
			}

			case 4:
			{
				deltaMs = 0;
				
				if (activeBubble == -1)
				{
					state = 0;
					// the race starts again here: the frames of the tutorial's held clock are not counted
					markTime = frameCounter;
				}
				
				break;
			}
		}

		switch (animState)
		{
			case 0:
			{
				deltaMs = 0;
				
				if (subState == 5)
				{
					break;
				}
				countdown.animate();
				rider.playbackStep = -1;

				if (!countdown.isPlaying())
				{
					animState = 1;

					markTime = frameCounter;
					
					rider.setAnimation(7, false);
					// Starting power 4 << 16 moves progress 4 units, a quarter cell, per frame.
					power = 4 << 16;
				}
				
				break;
			}

			case 1:
			{
				// Each action adds 40% of the current power, so 4 units grows to 5.6, then 7.84,
				// until maxPower stops it.
				if (mode == 1)
				{
					distance = ((power * 40) / 100);
					power = Math.min(maxPower, power + distance);

					bounces += 1;
				}
				rider.playAnimation(7);

				if (cell > 20)
				{
					animState = 2;
					rider.setAnimation(8, false);
				}
				
				break;
			}

			case 2:
			{
				if (!rider.isPlaying())
				{
					animState = 3;
					rider.setAnimation(0, false);

					// Under 9 bounces picks text 0, 9 to 13 text 1, and 14 or more text 21; 14 is
					// also the gauge's full mark.
					if (bounces < 9)
					{
						distance = 0;
					}
					else
					{
						if (bounces < 14)
						{
							distance = 1;
						}
						else
						{
							distance = 21;
						}
					}
					showFloatingText(MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 3, 20, GameScreen2.textTable[distance]);
				}
				
				break;
			}

			case 3:
			{
				rider.playbackStep = 1;

				if (power > (maxPower / 2))
				{
					rider.playbackStep = -1;
				}
				
				// keyA spends a stored power-up: 0x20 boosts and 0x40 shields for 150 cells. Any
				// other stored value is cleared with no effect.
				if (keyA)
				{
					if (flags != 0)
					{
						if (flags == 0x20)
						{
							boostUntil = (cell + 150);
						}
						else
						{
							if (flags == 0x40)
							{
								shieldUntil = (cell + 150);
							}
						}
						flags = 0;
					}
				}

				if (progress > slots[2])
				{
					animState = 8;
					markTime = (frameCounter - markTime);
					break;
				}
				powerDelta = step;

				if (keyB)
				{
					powerDelta = -powerDelta;
				}

				if (keyC)
				{
					tiltVelocity = Math.max(tiltVelocity - factor, -slots[3]);
				}

				if (keyD)
				{
					tiltVelocity = Math.min(tiltVelocity + factor, slots[3]);
				}

				// Past 20 units of lean, velocity is pulled toward centre by up to slots[4] per
				// frame; damping by up to slots[5] always applies.
				if (Math.abs(tilt) > (20 << 16))
				{
					tiltVelocity -= clamp(tilt, -slots[4], slots[4]);
				}
				tiltVelocity -= clamp(tiltVelocity, -slots[5], slots[5]);

				tilt = clamp(tilt + tiltVelocity, -50 << 16, 50 << 16);

				if (Math.abs(tilt) == (50 << 16))
				{
					tiltVelocity = 0;
				}

				distance = maxPower;

				// A boost raises the cap by 64/256, so a maxPower of 8 units allows 10.
				if (boostUntil > cell)
				{
					distance += ((distance * 64) / 256);
				}
				power = clamp(power + powerDelta, 0, distance);

				// hitIndex comes from the previous frame's scan. A flag-2 obstacle only removes
				// boost and shield. Any other obstacle zeroes power and moves progress one cell,
				// 16 << 16, onward.
				if ((hitIndex != -1) && (shieldUntil <= cell))
				{
					misses += 1;

					mode = (trackData[currentLevel][hitIndex] & 0x7F);
					if ((spriteData[(6 * mode) + 5] & 2) != 0)
					{
						animState = 5;
						boostUntil = 0;
						shieldUntil = 0;
					}
					else
					{
						animState = 6;
						power = 0;
						progress += ((1 << 16) << 4);
						shieldUntil = 0;
					}
					tiltVelocity = 0;
					rider.setAnimation(5, false);
					pendingSound = 3;
				}
				break;
			}

			case 4:
			{
				counter += 1;

				if (counter < 15)
				{
					// For 14 frames lift moves toward shiftY, lean eases to 0 and power grows.
					// After that lift eases back, and riding resumes once lift is not positive or
					// after frame 30.
					lift = (interpolate(lift << 16, shiftY << 16, 10) >> 16);
					tilt = (interpolate(tilt << 16, 0, 30) >> 16);
					power = clamp(power + step, 0, maxPower);
				}
				else
				{
					lift = (interpolate(lift << 16, 0, 30) >> 16);
					if (lift > 0)
					{
						if (counter <= 30)
						{
							break;
						}
					}
					animState = 3;

					lift = 0;
					tiltVelocity = 0;

					rider.playbackStep = -1;
				}
				break;
			}

			case 7:
			{
				// The rider shows only while bit 4 of frameCounter is set, until currentTime
				// passes slots[1].
				rider.visible = ((0x4 & frameCounter) != 0);
				if (currentTime > slots[1])
				{
					animState = 3;
					rider.visible = true;
				}
				break;
			}

			case 5:
			case 6:
			{
				rider.playbackStep = -1;

				// Power and lean shrink toward zero by at most step and 2 units (131072) per
				// frame.
				power -= clamp(power, -step, step);
				tilt -= clamp(tilt, -131072, 131072);
				distance = (rider.animTick % rider.getFrameCount(5));
				rider.extent = 1;

				if (distance > 4)
				{
					rider.extent = 3;
				}
				
				// A light hit returns straight to riding; a crash leads to 2000 ms of blinking
				// with animation 4.
				if (rider.finished)
				{
					if (animState == 5)
					{
						animState = 3;
						break;
					}
					animState = 7;

					slots[1] = (currentTime + 2000);
					rider.setAnimation(4, false);
				}
				
				break;
			}

			case 8:
			{
				deltaMs = 0;

				rider.playbackStep = -1;
				// Braking takes at most twice step per frame, and clamp never takes more than is
				// left, so power reaches exactly 0.
				power -= clamp(power, -step * 2, step * 2);

				if (power == 0)
				{
					animState = 9;
					rider.setAnimation(6, false);
					buildResultText();
				}
				
				break;
			}

			case 9:
			{
				deltaMs = 0;
				
				animState = 10;
				subState = 2;
				
				break;
			}

			case 10:
			{
				deltaMs = 0;
				break;
			}
		}

		// Lean magnitude picks a band of levelThresholds and a fraction inside it; the offset
		// comes from interpolating that band's table values and is mirrored for negative tilt.
		elapsed += deltaMs;

		distance = Math.abs(tilt >> 16);
		segment = findSegment(levelThresholds, distance, segment);
		distance = segmentFraction(levelThresholds, segment, distance);

		shiftX = interpolate(shiftWidths[segment + 0], shiftWidths[segment + 1], distance);
		shiftY = interpolate(shiftHeights[segment + 0], shiftHeights[segment + 1], distance);

		if (tilt < 0)
		{
			shiftX = -shiftX;
		}
		riderX = (baseX + shiftX);
		riderY = (baseY + shiftY - lift);
		progress += power;

		// While riding or lifting, the band also selects the animation, and the extent follows the
		// side of the lean.
		if ((animState == 4) || (animState == 3))
		{
			distance = levelSteps[segment];

			if (tilt > 0)
			{
				rider.extent = 1;
			}
			else
			{
				rider.extent = 3;
			}
			rider.playAnimation(distance);
		}
		rider.animate();
	}

	//==========================================================================

	private void showBubble(int index)
	{
		// Setting subState 1 routes keys to bubbleKeyPressed and makes paintOverlay draw the
		// bubble; updateFrame halts while activeBubble is set.
		startBubble(findSlot(5, index, 0), rider, riderX, riderY, true);

		subState = 1;
	}

	//==========================================================================

	private void checkCollisions()
	{
		// Checks items between the cell reached by the last scan and the current cell, inside a
		// window that starts two cells back and spans 18. Contact sets bit 0x80, so each item
		// counts once, and contact is taken only in state 0 while riding or after a light hit. An
		// item with centre -36 and half width 12 spans -48..-24, so tilt -30, spanning -34..-26,
		// touches it.
		int cell;
		int[] offsets;
		int[] trackItems;
		int i;
		int tile;
		int info;
		int index;
		int flags;
		int left;
		int right;
		int minX;

		cell = (progress >> 16) / 16;
		offsets = trackPositions[currentLevel];
		updateVisibleRange(offsets, cell - 2, 18);

		hitIndex = -1;
		minX = slots[6];

		trackItems = trackData[currentLevel];
		for (i = 0; i < rangeCount; i++)
		{
			tile = offsets[extent + i];
			
			if (tile < minX)
			{
				continue;
			}

			if (tile <= cell)
			{
				info = trackItems[extent + i];
				index = (info & 0x7F);
				if ((info & 0x80) != 0)
				{
					continue;
				}
				if (state != 0)
				{
					continue;
				}
				flags = spriteData[(6 * index) + 5];
				left = spriteData[(6 * index) + 3];
				right = spriteData[(6 * index) + 4];
				if (!overlaps(left - right, left + right, (tilt >> 16) - 4, (tilt >> 16) + 4))
				{
					continue;
				}
				if ((animState == 3) || (animState == 5))
				{
					// mark the item as already hit
					trackItems[extent + i] |= 0x80;

					// An obstacle ends the scan and reaches updateState through hitIndex.
					if ((((flags & 3) != 0)) && (animState != 4))
					{
						hitIndex = (extent + i);

						break;
					}

					if ((flags & 8) != 0)
					{
						bonusCount += 1;
					}

					// A new power-up replaces one already stored.
					if ((flags & 0x70) != 0)
					{
						this.flags = flags;
					}
				}
			}
		}
		slots[6] = cell;
	}

	//==========================================================================

    private void buildResultText()
    {
    	// Seconds on the clock, minus cuts for few misses, each 50 bonus items and the penalty,
    	// floored at zero; each cut also adds a result line. Example: 73500 ms gives 73, no misses
    	// makes 68, and 120 bonus items make 66.
    	int finalScore;
    	int time;
    	
    	time = (elapsed / 1000);
    	
		resultCount = 0;
		{
			resultIcons[resultCount] = 23;
			resultTexts[resultCount] = formatNumber(time, false);
			resultCount += 1;
		}
		if (misses == 0)
		{
			resultIcons[resultCount] = 25;
			resultTexts[resultCount] = "-5";
			resultCount += 1;

            time -= 5;
		}
		else
		{
			if (misses <= 2)
			{
				resultIcons[resultCount] = 26;
				resultTexts[resultCount] = "-3";
				resultCount += 1;

	            time -= 3;
			}
		}
		finalScore = (bonusCount / 50);
		
		if (finalScore > 0)
		{
			resultIcons[resultCount] = 34;
			resultTexts[resultCount] = String.valueOf(-finalScore);
			resultCount += 1;

			time -= finalScore;
		}
		if (penalty > 0)
		{
			resultIcons[resultCount] = 28;
			resultTexts[resultCount] = String.valueOf(-penalty);
			resultCount += 1;

            time -= penalty;
		}
		finalScore = Math.max(0, time);

		resultIcons[resultCount] = 29;
		resultTexts[resultCount] = formatNumber(finalScore, false);
		resultCount += 1;
		
		score = finalScore;
		// In playMode 5 each player's score is stored, and the ranking is built only after the
		// last player, one row per player.
		if (GameScreen2.playMode == 5)
		{
			int completed;
			int levelId;
			
			GameScreen2.playerScores[playerIndex] = score;
			if ((playerIndex + 1) < GameScreen2.playerCount)
			{
				return;
			}
			completed = GameScreen2.playerCount;
			for (int i = 0; i < completed; i++)
			{
				levelId = GameScreen2.pieceIds[i];
				
				rankIcons[i] = sectorData[3 * levelId + 1];
				rankNames[i] = (new StringBuffer()
					.append(MainCanvas.strings[47])
					.append(" ")
					.append(i + 1))
					.toString();
				rankScores[i] = GameScreen2.playerScores[i];
				totalOrder[i] = i;
				rankOrder[i] = i;
			}
			
			rankCount = completed;
			selected = -1;
		}
		else
		{
            int step;

            // Other rows get an opponent score: the row's percentage of slots[9], times the
            // player's seconds, divided by frames taken, then passed to jitter. Percent 120 of 450
            // gives 540, and 60 seconds over 900 frames gives 36.
            selected = findRank(sectorData, playerSectors[currentPiece]);
            rankScores[selected] = score;
            
            time = (elapsed / 1000);

            for (int i = 0; i < rankScores.length; i++)
            {
                if (i == selected)
                {
                    continue;
                }

                finalScore = sectorData[(3 * i) + 2] * slots[9] / 100;
                step = ((time * finalScore) / markTime);

                rankScores[i] = jitter(step, 20);
            }
		}
        for (int i = 0; i < rankCount; i++)
        {
            rankTexts[i] = formatNumber(rankScores[i], false);
        }
        sortRanking(rankOrder, rankScores, rankCount);
        commitRanking(selected);
    }

	//==========================================================================

    private static boolean overlaps(int min0, int max0, int min1, int max1)
    {
        // Closed intervals: touching ends overlap, so [0,5] and [5,9] do.
        if (max0 >= min1)
        {
        	return ((min0 <= max1));
        }
        return false;
    }

    //==========================================================================

	public void paintHud()
	{
		Image hudImages[];
		Graphics graphics;
		int screenWidth;
		int screenHeight;
		int x;
		int y;
		int total;
		int minutes;
		int seconds;
		int coins;
		int comboWidth;
		int len;

		// HUD waits for the countdown to finish.
		if ((countdown.finished) == false)
		{
			return;
		}
		hudImages = GMIDlet.images;

		graphics = GMIDlet.graphics;
		screenWidth = MainCanvas.screenWidth;
		screenHeight = MainCanvas.screenHeight;
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		// Shown power is four times its whole part.
		len = toDigits(4 * (power >> 16), 10, digitBuffer, 0);
		drawDigits(hudImages[11], digitFont, 48, digitBuffer, len, 2, 8, 6, 0);

		total = elapsed / 1000;

		// Minutes are shown modulo 10. The buffer holds digit values, not characters, with '\n' in
		// the middle slot.
		minutes = (total / 60) % 10;
		seconds = (total % 60);

		digitBuffer[0] = (char)(minutes / 10);
		digitBuffer[1] = (char)(minutes % 10);
		digitBuffer[2] = '\n';
		digitBuffer[3] = (char)(seconds / 10);
		digitBuffer[4] = (char)(seconds % 10);

		drawDigits(hudImages[11], digitFont, 0, digitBuffer, 5, (screenWidth / 2), 8, 3, 0);

		{
			Image img; 
			int w;
			
			img = hudImages[12];
			w = img.getWidth();

			x = ((screenWidth - w) - 2);

			comboWidth = toDigits(bonusCount, 10, digitBuffer, 0);
			drawDigits(hudImages[11], digitFont, 48, digitBuffer, comboWidth, x, 8, 10, 0);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			// In MIDP, anchor 10 is RIGHT|VCENTER and 24 is RIGHT|TOP. Coins are drawn right to
			// left, using screenWidth as the cursor.
			graphics.drawImage(img, screenWidth, 8, 10);
	
			coins = (bonusCount / 50);
			y = (8 + hudImages[11].getHeight());
			
			for (int i = 0; i < coins; i++)
			{
				graphics.drawImage(img, screenWidth, y, 24);
				screenWidth -= (w + 1);
			}
		}
	}

	//==========================================================================

    public void paintWorld()
    {
		Graphics graphics;
    	int screenWidth;
    	int screenHeight;
    	int halfWidth;
    	int halfHeight;

        graphics = GMIDlet.graphics;
        screenWidth = MainCanvas.screenWidth;
        screenHeight = MainCanvas.screenHeight;
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x87c3fe);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        paintRoad();

        // Track items are hidden during tutorial step 3.
        if (state != 3)
        {
            paintSprites();
        }

        paintRider();

        if (state != 0)
        {
            paintIndicators();
        }
        // The countdown sits at the centre of the area above the base point, over a dark box one
        // pixel taller than its frame.
        if (countdown.isPlaying())
        {
            halfWidth = (screenWidth / 2);
            halfHeight = (baseY / 2);
            
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x212d4d);

            graphics.fillRect(halfWidth + countdown.getLeft(), halfHeight + countdown.getTop(), countdown.getFrameWidth(), countdown.getFrameHeight() + 1);

            countdown.draw(halfWidth, halfHeight);
		}
    }

    //==========================================================================

    private void paintIndicators()
    {
        // Blinks with bit 4 of frameCounter and hides while a bubble is open; only tutorial step 3
        // draws arrows, one for each side not yet reached.
        if ((frameCounter & 0x4) == 0)
        {
            return;
        }

        if (activeBubble != -1)
        {
            return;
        }
		Graphics graphics;
    	int screenWidth;
    	int screenHeight;
        int x,y;
        int r, a;

        graphics = GMIDlet.graphics;
        screenWidth = MainCanvas.screenWidth;
        screenHeight = MainCanvas.screenHeight;
        
        graphics.setClip(0, 0, screenWidth, screenHeight);

        x = baseX;
        y = baseY;

        switch (state)
        {
            case 2:
            {
                break;
            }

            case 3:
            {
            	
            	if ((sideHits & 0x2) == 0)
            	{
            		r = 1;
            		a = 24;
            		
            		drawArrow(x - 2, y, r, a);
            	}
            	
            	if ((sideHits & 0x1) == 0)
            	{
            		r = 0;
            		a = 20;

            		drawArrow(x + 2, y, r, a);
            	}
                break;
            }
        }
    }

    //==========================================================================

    private void paintRoad()
    {
    	int wrap;
    	GMIDlet.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    	
        wrap = (progress >> 16) / 16;

        // Eight strips, from frame 7 down to 0, are each drawn with extents 1 and 3. The palette
        // {0,0,1,1} is indexed by cell, so colours change every two strips and the pattern scrolls
        // one strip per cell.
        for (int i = 7; i >= 0; i--)
        {
            road.setFrame(0, i);
            road.paletteIndex = palette[wrap % palette.length];
            road.extent = 1;
            road.draw(baseX, baseY);
            road.extent = 3;
            road.draw(baseX, baseY);
            wrap += 1;
        }
        road.setFrame(1, 0);
        road.paletteIndex = 0;
        road.extent = 1;
        road.draw(baseX, baseY);
        road.extent = 3;
        road.draw(baseX, baseY);
    }

    //==========================================================================

	public void paintOverlay()
	{
		int screenWidth;
		int screenHeight;
		int y,x;

		paintHud();
		paintStatus();

		screenWidth = MainCanvas.screenWidth;
		screenHeight = MainCanvas.screenHeight;

		GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);

		// Substates 2 to 5 draw their screen and return before paintBase; the bubble and plain
		// play fall through to it.
		switch (subState)
		{
			case 1:
			{
				paintBubble();

				break;
			}

			case 4:
			{
				drawRanking(selected, totalOrder, totalTexts, MainCanvas.strings[40]);
				drawSoftKeys(MainCanvas.strings[32], null);
				return;
			}

			case 2:
			{
				drawResults();
				drawSoftKeys(MainCanvas.strings[32], null);
				return;
			}

			case 5:
			{
				x = screenWidth / 2;
				y = screenHeight / 2;
				
				drawText(2, playerTitle, x, y, 3);
				drawSoftKeys(MainCanvas.strings[32], null);
				return;
			}

			case 3:
			{
				drawRanking(selected, rankOrder, rankTexts, GameScreen2.textTable[31]);
				
				// The confirm soft key is hidden in the same case where onKeyPressed ignores
				// confirm.
				drawSoftKeys((GameScreen2.playMode == 3) && (playerPlace >= 5) ? null : MainCanvas.strings[32],
					MainCanvas.strings[36]);
				return;
			}
		}
		paintBase();
	}

	//==========================================================================

	private void paintRider()
	{
		Graphics g;
		
		g = GMIDlet.graphics;
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		rider.draw(riderX, riderY);

		// The gauge appears only while bouncing.
		if (animState == 1)
		{
			paintGauge(g, riderX + rider.getRight() + 4,
					riderY - (rider.getFrameHeight() / 2), bounces, 14);
		}
	}

	//==========================================================================

	private static void paintGauge(Graphics g, int x, int y, int value, int maxValue)
	{
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		int gaugeW;
		int gaugeH;
		Image image;
		Image fill;

		image = GMIDlet.images[16];
		
		gaugeW = (image.getWidth() - 4);
		gaugeH = (image.getHeight() - 4);

		fill = GMIDlet.images[17];

		// The clip keeps only the lowest value pixels, so the fill rises from the bottom: inner
		// height 40 with 7 of 14 bounces shows 20. The clip stays narrowed, so every painter here
		// resets it first.
		value = Math.min(gaugeH, value * gaugeH / maxValue);
		y -= (gaugeH / 2);

		g.drawImage(image, x - 2, y - 2, 0);
		g.setClip(x, (y + gaugeH) - value, gaugeW, value);
		g.drawImage(fill, x, y, 0);
	}

	//==========================================================================

	private void paintSprites()
	{
		GMIDlet.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		
		int wrap;
		int[] items;
		int[] offsets;

		wrap = ((progress >> 16) / 16);

		items = trackData[currentLevel];
		offsets = trackPositions[currentLevel];

		GameView marker = getSprite(26);

		// Items are drawn from farthest to nearest. x is cells ahead, and items behind are
		// skipped.
		for (int i = rangeCount - 1; i >= 0; i--)
		{
			int id = extent + i;

			int index = (items[id] & 0x7F);

			int x = offsets[id];

			x -= wrap;

			if (x < 0)
			{
				continue;
			}

			if ((index == 52) || (index == 53))
			{
				continue;
			}
			int flags = spriteData[(6 * index) + 5];

			int spriteId = spriteData[(6 * index) + 0];
			int frameIndex = spriteData[(6 * index) + 1];
			int extent = spriteData[(6 * index) + 2];

			if ((flags & 0x8) != 0)
			{
				paintSlot(marker, index - 16, x);
			}
			else
			{
				GameView sprite = getSprite(spriteId);

				if ((sprite.frames == null) || (sprite.frames.length == 0))
				{
					continue;
				}
				int frameCount = sprite.getFrameCount(frameIndex);
				if (x >= frameCount)
				{
					continue;
				}
				// The nearest item shows the last frame; items frameCount or more cells ahead are
				// not drawn.
				sprite.setFrame(frameIndex, frameCount - 1 - x);
				sprite.extent = extent;

				// Item 0 is drawn twice with palette 2, the second time with extent 1, and the
				// palette is set back to 0 afterwards.
				if (index == 0)
				{
					sprite.paletteIndex = 2;
					sprite.draw(baseX, baseY);

					sprite.extent = 1;
					sprite.draw(baseX, baseY);

					sprite.paletteIndex = 0;
				}
				else
				{
					sprite.draw(baseX, baseY);
				}
			}
		}
	}

	//==========================================================================

	private static void computeSlots()
	{
		int segment;
		int distance;
		int delta;
		int shiftX;
		int shiftY;

		getSprite(26);

		segment = 0;

		// Applies the rider's tilt-to-offset mapping to the lateral centre of each bonus row 16 to
		// 24; row 16, centred at 0, gets the zero-lean offset (0, 73).
		for (int i = 0; i < 9; i++)
		{
			distance = Math.abs(spriteData[(6 * (16 + i)) + 3]);
			segment = findSegment(levelThresholds, distance, segment);
			delta = segmentFraction(levelThresholds, segment, distance);

			shiftX = interpolate(shiftWidths[segment + 0], shiftWidths[segment + 1], delta);
			shiftY = interpolate(shiftHeights[segment + 0], shiftHeights[segment + 1], delta);

			if (spriteData[(6 * (16 + i)) + 3] < 0)
			{
				shiftX = -shiftX;
			}

			slotX[i] = shiftX;
			slotY[i] = shiftY;
		}
	}

	//==========================================================================

	private void paintSlot(GameView marker, int slotIndex, int distance)
	{
		// Only items within 8 cells are drawn. Distance becomes a fraction of 256 (4 cells gives
		// 128) that moves the item from its slot offset toward (slotIndex/4, 0) and picks marker
		// frame 0..7.
		if (distance >= 8)
		{
			return;
		}
		distance = ((256 * distance) / 8);
		
		int x = interpolate(slotX[slotIndex], slotIndex / 4, distance);
		int y = interpolate(slotY[slotIndex], 0, distance);
		
		distance = interpolate(0, 7, distance);

		marker.setFrame(0, distance);
		marker.draw(baseX + x, baseY + y);
	}
}

//==========================================================================
