import javax.microedition.lcdui.Image;

/**
 * Match board. World positions are fixed point with 8 fraction bits, so mapWidth << 8 is the right
 * touch line and mapWidth << 7 the centre. focusX/focusY come back from projectToScreen in whole
 * units and are shifted by 8 before being stored in cameraX/cameraY.
 */
public final class BoardView
{
	public int mode;
	public GameCanvas game;
	public int cameraX;
	public int cameraY;
	public boolean visible;
	public int originX;
	public int originY;
	public int frameIndex;
	public int mapWidth;
	public int mapHeight;
	public int state;
	public int previousState;
	public int action;
	private int stateTime;
	public int focusX;				// camera X after projectToScreen
	public int focusY;				// camera Y after projectToScreen
	public int animStage;
	public Image screenCalBg;
	public boolean controlEnabled;
	private boolean effectActive;
	private int homeGaugeX;
	private int homeGaugeY;
	private boolean homeGaugeVisible;
	private int awayGaugeX;
	private int awayGaugeY;
	private boolean awayGaugeVisible;
	public int posX;				// ball world X coordinate
	public int posY;				// ball world Y coordinate
	private int clampedX;
	private int clampedY;
	public int chargeLevel;
	public boolean stateDone;
	private boolean autoFire;
	private Actor trackedActor;
	private boolean trackingLocked;
	private int trackTicks;
	public Actor currentUnit;
	public Actor ballPlayer;
	public Actor awayMid;
	public Actor awayStriker;
	private int idleTicks;
	public int stepIndex;
	public boolean stateFinished;
	private int delayTicks;
	public int scrollX;
	public int scrollY;
	public int scrollTargetX;
	public int scrollTargetY;
	public int frameCount;			// players per team
	public Actor[] homePlayers;
	public Actor[] awayPlayers;
	public Actor[] activeSprites;
	public Actor[] opponentSquad;
	public int cellWidth;
	public int lookY;
	public int lastKicker;
	private int awayGaugePercent;
	public int homeAttackCount;
	public int homeCornerKicks;
	public int homeOffsideCount;
	public int crashCount;
	public int lookY2;
	public int lookX2;
	private int homeGaugePercent;
	public int awayAttackCount;
	public int focusHits;
	public int homeBreakCount;
	public int refereeCall;
	public boolean chasing;
	private TileMap _view;
	public boolean holdBack;
	private int missTX;
	private boolean isTakingPenalty;
	public boolean isInterrupted;
	public int interruptTicks;
	private Actor penaltyTaker;
	public int selectedIndex;
	public int hudRow;
	public boolean isIdle;
	public boolean frozen;
	public int gaugeUnit;

	// Enters a new match state and places players, ball and camera for it
	public final void setState(int newState)
	{
		// previousState records the state being left. States 31, 32, 36, 37 and 38 call setState
		// again, so after them state holds the target state and previousState holds the
		// redirecting one.
		previousState = state;
		state = newState;
		stateTime = 0;
		// Gauge x is three gauge units less the given percent of one unit. With gaugeUnit 40: 0%
		// gives 120, 50% gives 100 and 100% gives 80. Gauge y is in whole units, not fixed point.
		homeGaugeX = gaugeUnit * 3 - gaugeUnit * homeGaugePercent / 100;
		homeGaugeY = mapHeight >> 1;
		homeGaugeVisible = true;
		awayGaugeX = gaugeUnit * 3 - gaugeUnit * awayGaugePercent / 100;
		awayGaugeY = mapHeight >> 1;
		awayGaugeVisible = true;
		scrollX = 0;
		scrollY = 0;
		scrollTargetX = 0;
		scrollTargetY = 0;
		chargeLevel = 0;
		stateDone = false;
		isIdle = false;
		controlEnabled = true;
		stateFinished = false;
		delayTicks = 0;
		stepIndex = 0;
		idleTicks = 0;
		isInterrupted = false;
		chasing = false;
		trackTicks = 0;
		trackedActor = null;
		trackingLocked = false;
		effectActive = false;
		isTakingPenalty = false;

		// Needs frameCount >= 1. The loop leaves index at frameCount - 1, which is the player kept
		// below.
		if (state == 50 || state == 51)
		{
			autoFire = false;
			resetHistory();
			animStage = 3;
			chasing = true;
			controlEnabled = false;
			int index;
			// only the last player of the active team stays on the field
			for (index = 0; index < frameCount - 1; index++)
				activeSprites[index].active = false;

			resetAt(mapWidth << 7, mapHeight << 7);
			activeSprites[index].active = true;
			activeSprites[index].setState(0);
			int centerX = mapWidth << 7;
			int centerY = mapHeight << 7;
			// game.width << 5 is width/8 whole units in fixed point. A width of 240 puts the
			// player 7680, that is 30 units, left of centre.
			int x = centerX - (game.width << 5);
			activeSprites[index].posX = x;
			activeSprites[index].posY = centerY;
			activeSprites[index].targetX = x;
			activeSprites[index].targetY = centerY;
			activeSprites[index].nextX = x;
			activeSprites[index].nextY = centerY;
			startUnitMove(activeSprites[index], true);
			cellWidth = 0;
			// Each projectToScreen call overwrites focusX/focusY, so the order matters. The second
			// call reads the first result to get the top-left corner for a view centred on the
			// map, and the third re-projects the stored camera.
			projectToScreen(mapWidth >> 1, mapHeight >> 1, false);
			projectToScreen(focusX - (game.width >> 1), focusY - (game.height >> 1), true);
			cameraX = focusX << 8;
			cameraY = focusY << 8;
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			int camTx = focusX;
			int camTy = focusY;
			_view.setViewPosition(camTx, camTy);
			return;
		}
		// Needs frameCount >= 2. The loop leaves index at frameCount - 2, and the partner at index
		// + 1 is the last player.
		if (state == 52 || state == 54)
		{
			resetHistory();
			autoFire = false;
			animStage = 3;
			chasing = true;
			controlEnabled = false;
			int index;
			// only the last two players of the active team stay on the field
			for (index = 0; index < frameCount - 2; index++)
				activeSprites[index].active = false;

			resetAt(mapWidth << 7, mapHeight << 7);
			activeSprites[index].active = true;
			activeSprites[index].setState(0);
			int centerX = mapWidth << 7;
			int centerY = mapHeight << 7;
			int x = centerX + (game.width << 7);
			int y = centerY - (game.height << 6);
			activeSprites[index].posX = x;
			activeSprites[index].posY = y;
			activeSprites[index].targetX = x;
			activeSprites[index].targetY = y;
			activeSprites[index].nextX = x;
			activeSprites[index].nextY = y;
			startUnitMove(activeSprites[index], true);
			index++;
			// width << 9 is two screen widths in fixed point, so the partner starts two screen
			// widths left of the first player. Only the first player goes through startUnitMove.
			int partnerX = x - (game.width << 9);
			int partnerY = y + (game.height << 5);
			activeSprites[index].setState(0);
			activeSprites[index].posX = partnerX;
			activeSprites[index].posY = partnerY;
			activeSprites[index].targetX = partnerX;
			activeSprites[index].targetY = partnerY;
			activeSprites[index].nextX = partnerX;
			activeSprites[index].nextY = partnerY;
			activeSprites[index].active = true;
			awayMid = activeSprites[index];
			cellWidth = 0;
			projectToScreen(mapWidth >> 1, mapHeight >> 1, false);
			projectToScreen(focusX - (game.width >> 1), focusY - (game.height >> 1), true);
			cameraX = focusX << 8;
			cameraY = focusY << 8;
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			int camTx = focusX;
			int camTy = focusY;
			_view.setViewPosition(camTx, camTy);
			return;
		}
		if (state == 53)
		{
			resetHistory();
			autoFire = false;
			animStage = 3;
			chasing = true;
			int index;
			for (index = 0; index < frameCount - 1; index++)
				activeSprites[index].active = false;

			resetAt(mapWidth << 7, mapHeight << 7);
			activeSprites[index].active = true;
			activeSprites[index].setState(0);
			int centerX = mapWidth << 7;
			int centerY = mapHeight << 7;
			int x;
			// Offset is centreX * (1/2 + 1/4 + 1/8). With mapWidth 640: 81920 + 71680 = 153600,
			// which is 600 units, 40 from the right line.
			if (activeSprites == homePlayers)
				x = centerX + ((centerX >> 1) + (centerX >> 2) + (centerX >> 3));
			else
				x = centerX - ((centerX >> 1) + (centerX >> 2) + (centerX >> 3));

			activeSprites[index].posX = x;
			activeSprites[index].posY = centerY;
			activeSprites[index].targetX = x;
			activeSprites[index].targetY = centerY;
			activeSprites[index].nextX = x;
			activeSprites[index].nextY = centerY;
			startUnitMove(activeSprites[index], true);
			if (activeSprites == homePlayers)
				activeSprites[index].direction = 3;
			else
				activeSprites[index].direction = 0;
			activeSprites[index].computeFrame();
			cellWidth = 0;
			// States 53, 55 and 56 do not recompute the focus. They re-project the camera left by
			// the previous state.
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			int camTx = focusX;
			int camTy = focusY;
			_view.setViewPosition(camTx, camTy);
			return;
		}
		if (state == 55)
		{
			resetHistory();
			autoFire = false;
			animStage = 3;
			chasing = false;
			int index;
			// Both teams keep only their last player.
			for (index = 0; index < frameCount - 1; index++)
			{
				activeSprites[index].active = false;
				opponentSquad[index].active = false;
			}

			resetAt(mapWidth << 7, mapHeight << 7);
			activeSprites[index].active = true;
			activeSprites[index].setState(0);
			opponentSquad[index].active = true;
			opponentSquad[index].setState(0);
			int centerX = mapWidth << 7;
			int centerY = mapHeight << 7;
			int x;
			if (activeSprites == homePlayers)
				x = centerX - (mapWidth / 70 << 8);
			else
				x = centerX + (mapWidth / 70 << 8);

			activeSprites[index].posX = x;
			activeSprites[index].posY = centerY;
			activeSprites[index].targetX = x;
			activeSprites[index].targetY = centerY;
			activeSprites[index].nextX = x;
			activeSprites[index].nextY = centerY;
			startUnitMove(activeSprites[index], true);
			if (activeSprites == homePlayers)
				activeSprites[index].direction = 3;
			else
				activeSprites[index].direction = 0;
			activeSprites[index].computeFrame();
			cellWidth = 0;
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			int camTx = focusX;
			int camTy = focusY;
			_view.setViewPosition(camTx, camTy);
			return;
		}
		if (state == 56)
		{
			resetHistory();
			autoFire = false;
			animStage = 3;
			chasing = false;
			int index;
			for (index = 0; index < frameCount - 1; index++)
			{
				activeSprites[index].active = false;
				opponentSquad[index].active = false;
			}

			resetAt(mapWidth << 7, mapHeight << 7);
			activeSprites[index].active = true;
			activeSprites[index].setState(0);
			opponentSquad[index].active = true;
			opponentSquad[index].setState(0);
			int centerX = mapWidth << 7;
			int centerY = mapHeight << 7;
			int x;
			if (activeSprites == homePlayers)
				x = centerX - (mapWidth / 50 << 8);
			else
				x = centerX + (mapWidth / 50 << 8);

			activeSprites[index].posX = x;
			activeSprites[index].posY = centerY;
			activeSprites[index].targetX = x;
			activeSprites[index].targetY = centerY;
			activeSprites[index].nextX = x;
			activeSprites[index].nextY = centerY;
			if (activeSprites == homePlayers)
				activeSprites[index].direction = 3;
			else
				activeSprites[index].direction = 0;
			activeSprites[index].computeFrame();
			int y;
			if (opponentSquad == homePlayers)
				y = centerY - (mapHeight / 40 << 8);
			else
				y = centerY + (mapHeight / 40 << 8);

			opponentSquad[index].posX = x;
			opponentSquad[index].posY = y;
			opponentSquad[index].targetX = x;
			opponentSquad[index].targetY = y;
			opponentSquad[index].nextX = x;
			opponentSquad[index].nextY = y;
			if (opponentSquad == homePlayers)
				opponentSquad[index].direction = 3;
			else
				opponentSquad[index].direction = 0;
			opponentSquad[index].setState(0);
			opponentSquad[index].computeFrame();
			startUnitMove(opponentSquad[index], true);
			cellWidth = 0;
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			int camTx = focusX;
			int camTy = focusY;
			_view.setViewPosition(camTx, camTy);
			return;
		}
		// Only animStage differs here. Everything else was already reset at the top.
		if (state == 18 || state == 19 || state == 16 || state == 17)
		{
			animStage = 0;
			return;
		}
		if (state == 24 || state == 25)
		{
			animStage = 0;
			if (state == 25)
			{
				refereeCall++;
				return;
			}
			crashCount++;
			return;
		}
		if (state == 20)
		{
			animStage = 0;
			return;
		}
		if (state == 21)
		{
			animStage = 0;
			return;
		}
		// For indices 1 and up, one team goes to 8 and the other to 9. Of the index 0 players,
		// only the team set to 8 is touched.
		if (state == 34 || state == 33)
		{
			animStage = 0;
			resetAt(posX, posY);
			currentUnit = null;
			ballPlayer = null;
			if (state == 33)
			{
				for (int baseID = 1; baseID < frameCount; baseID++)
				{
					awayPlayers[baseID].setState(8);
					homePlayers[baseID].setState(9);
				}
				awayPlayers[0].setState(8);
				return;
			}
			for (int baseID = 1; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].setState(8);
				awayPlayers[baseID].setState(9);
			}
			homePlayers[0].setState(8);
			return;
		}
		if (state == 15)
		{
			animStage = 0;
			// keep the ball position inside the field
			clampedX = posX;
			clampedY = posY;
			if (clampedX < 0)
				clampedX = 0;
			if (clampedX > mapWidth << 8)
				clampedX = mapWidth << 8;
			if (clampedY < 0)
				clampedY = 0;
			if (clampedY > mapHeight << 8)
				clampedY = mapHeight << 8;
			if (action == 20)
				homeAttackCount++;
			else if (action == 21)
				awayAttackCount++;

			game.handleKey(action, true);
			// awayStriker must be taken before currentUnit and ballPlayer are cleared.
			if (currentUnit != null)
			{
				awayStriker = currentUnit;
				resetAt(posX, posY);
				currentUnit = null;
				ballPlayer = null;
			} else
			{
				awayStriker = ballPlayer;
			}
			if (action == 20)
			{
				for (int baseID = 1; baseID < frameCount; baseID++)
				{
					awayPlayers[baseID].setState(8);
					homePlayers[baseID].setState(9);
				}
				awayPlayers[0].setState(8);
			}
			if (action == 21)
			{
				for (int baseID = 1; baseID < frameCount; baseID++)
				{
					homePlayers[baseID].setState(8);
					awayPlayers[baseID].setState(9);
				}
				homePlayers[0].setState(8);
			}
			if ((action == 20 || action == 21) && awayStriker != null)
			{
				// move the camera onto the striker
				cameraX = awayStriker.posX;
				cameraY = awayStriker.posY;
				projectToScreen(cameraX, cameraY, false);
				projectToScreen(focusX - (game.width << 7), focusY - (game.height << 7), true);
				cameraX = focusX;
				cameraY = focusY;
				return;
			}
			return;
		}
		if (state == 11 || state == 12)
		{
			autoFire = false;
			resetHistory();
			Actor[] team = homePlayers;
			if (state == 12)
				team = awayPlayers;
			team[0].posY = mapHeight << 7;
			if (state == 11)
				team[0].posX = (mapWidth << 8) / 75;
			else
				team[0].posX = (mapWidth << 8) - (mapWidth << 8) / 75;

			resetAt(mapWidth << 7, mapHeight << 7);
			currentUnit = null;
			ballPlayer = null;
			team[0].setState(0);
			startUnitMove(team[0], true);
			if (state == 11)
				posX = (mapWidth << 8) / 20;
			else
				posX = (mapWidth << 8) - (mapWidth << 8) / 20;

			isIdle = true;
			assignTargets(mapHeight * 3 >> 1, currentUnit.team, currentUnit);
			return;
		}
		if (state == 9 || state == 10)
		{
			resetHistory();
			autoFire = false;
			frozen = false;
			focusHits++;
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
			}
			animStage = 1;
			// margin is 1/40 of the field width, 4096 for mapWidth 640. The ball starts one margin
			// outside the top or bottom line and is moved back by one margin at the end, so it
			// ends on the line while the taker stays outside.
			int margin = (mapWidth << 8) / 40;
			if (state == 9)
				resetAt(0, -margin);
			else
				resetAt(0, margin + (mapHeight << 8));
			syncUnitPositions();
			// last active away player takes the kick
			int unitID = frameCount - 1;
			while (!awayPlayers[unitID].active)
				unitID--;
			awayPlayers[unitID].posX = 0;
			if (state == 9)
				awayPlayers[unitID].posY = -margin;
			else
				awayPlayers[unitID].posY = margin + (mapHeight << 8);

			ballPlayer = null;
			currentUnit = null;
			awayPlayers[unitID].setState(0);
			startUnitMove(awayPlayers[unitID], true);
			assignTargets(mapHeight * 3 >> 1, awayPlayers, awayPlayers[unitID]);
			if (state == 9)
			{
				posY += margin;
				awayPlayers[unitID].direction = 7;
			} else
			{
				posY -= margin;
				awayPlayers[unitID].direction = 6;
			}
			awayPlayers[unitID].computeFrame();
			isIdle = true;
			return;
		}
		if (state == 7 || state == 8)
		{
			resetHistory();
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
			}
			autoFire = false;
			frozen = false;
			homeCornerKicks++;
			animStage = 1;
			int margin = (mapWidth << 8) / 40;
			if (state == 7)
				resetAt(mapWidth << 8, -margin);
			else
				resetAt(mapWidth << 8, margin + (mapHeight << 8));
			syncUnitPositions();
			// last active home player takes the kick
			int unitID = frameCount - 1;
			while (!homePlayers[unitID].active)
				unitID--;
			homePlayers[unitID].posX = mapWidth << 8;
			if (state == 7)
				homePlayers[unitID].posY = -margin;
			else
				homePlayers[unitID].posY = margin + (mapHeight << 8);

			ballPlayer = null;
			currentUnit = null;
			startUnitMove(homePlayers[unitID], true);
			homePlayers[unitID].setState(0);
			homePlayers[unitID].computeFrame();
			assignTargets(mapHeight * 3 >> 1, homePlayers, homePlayers[unitID]);
			if (state == 7)
			{
				posY += margin;
				homePlayers[unitID].direction = 7;
			} else
			{
				posY -= margin;
				homePlayers[unitID].direction = 6;
			}
			isIdle = true;
			return;
		}
		if (state == 6 || state == 5)
		{
			resetHistory();
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
			}
			autoFire = false;
			frozen = false;
			animStage = 1;
			// States 5/6 put the taker on the bottom line and states 3/4 on the top line, both at
			// clampedX. The even states use the away team and animStage 2.
			Actor[] transferredTeam = homePlayers;
			if (state == 6)
			{
				homeBreakCount++;
				transferredTeam = awayPlayers;
				animStage = 2;
			} else
			{
				homeOffsideCount++;
			}
			int unitID = frameCount - 1;
			while (!transferredTeam[unitID].active)
				unitID--;
			transferredTeam[unitID].posX = clampedX;
			transferredTeam[unitID].posY = mapHeight << 8;
			ballPlayer = null;
			currentUnit = null;
			startUnitMove(transferredTeam[unitID], true);
			transferredTeam[unitID].setState(4);
			assignTargets(mapHeight >> 1, transferredTeam, transferredTeam[unitID]);
			return;
		}
		if (state == 3 || state == 4)
		{
			resetHistory();
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
			}
			autoFire = false;
			frozen = false;
			animStage = 1;
			Actor[] transferredTeam = homePlayers;
			if (state == 4)
			{
				homeBreakCount++;
				transferredTeam = awayPlayers;
				animStage = 2;
			} else
			{
				homeOffsideCount++;
			}
			int unitID = frameCount - 1;
			while (!transferredTeam[unitID].active)
				unitID--;
			transferredTeam[unitID].posX = clampedX;
			transferredTeam[unitID].posY = 0;
			ballPlayer = null;
			currentUnit = null;
			startUnitMove(transferredTeam[unitID], true);
			transferredTeam[unitID].setState(4);
			assignTargets(mapHeight >> 1, transferredTeam, transferredTeam[unitID]);
			return;
		}
		if (state == 28)
		{
			resetHistory();
			currentUnit = null;
			ballPlayer = null;
			autoFire = false;
			resetAt(mapWidth << 7, mapHeight << 7);
			animStage = 0;
			if (hudRow == 1)
			{
				homePlayers[selectedIndex].setState(11);
				return;
			}
			awayPlayers[selectedIndex].setState(11);
			return;
		}
		if (state == 27)
		{
			resetHistory();
			currentUnit = null;
			ballPlayer = null;
			autoFire = false;
			resetAt(mapWidth << 7, mapHeight << 7);
			animStage = 0;
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].historyFlags = true;
				awayPlayers[baseID].historyFlags = true;
				homePlayers[baseID].setState(11);
				awayPlayers[baseID].setState(11);
			}
			return;
		}
		if (state == 26)
		{
			resetHistory();
			isTakingPenalty = true;
			currentUnit = null;
			ballPlayer = null;
			autoFire = false;
			resetAt(mapWidth << 7, mapHeight << 7);
			boolean homeActive = false;
			if (homePlayers == activeSprites)
				homeActive = true;
			initUnits(lastKicker, lookY, homeActive, true);
			boolean awayActive;
			if (homeActive)
				awayActive = false;
			else
				awayActive = true;
			initUnits(lookX2, lookY2, awayActive, true);
			animStage = 0;
			projectToScreen(mapWidth >> 1, 0, false);
			projectToScreen(focusX - (game.width >> 1), focusY - (game.height >> 1), true);
			cameraX = focusX << 8;
			cameraY = focusY << 8;
			int centerX = mapWidth << 7;
			// Without screenCalBg the line-up starts 25600, that is 100 units, above the top line.
			// Each next pair is 5120, or 20 units, higher. The columns sit 2048, or 8 units,
			// either side of centre.
			int y = -25600;
			if (screenCalBg != null)
				y = 0;
			int spareX = 0;
			int spareY = 0;
			// line both teams up in two columns
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].historyFlags = true;
				awayPlayers[baseID].historyFlags = true;
				homePlayers[baseID].posX = centerX - 2048;
				awayPlayers[baseID].posX = centerX + 2048;
				homePlayers[baseID].posY = y;
				awayPlayers[baseID].posY = y;
				homePlayers[baseID].animFrame = game.nextRandom(8);
				awayPlayers[baseID].animFrame = game.nextRandom(8);
				homePlayers[baseID].setState(10);
				awayPlayers[baseID].setState(10);
				y -= 5120;
			}
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			int camTx = focusX;
			int camTy = focusY;
			_view.setViewPosition(camTx, camTy);
			return;
		}
		if (state == 1 || state == 2)
		{
			resetHistory();
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
			}
			autoFire = false;
			frozen = false;
			resetAt(mapWidth << 7, mapHeight << 7);
			boolean homeActive = false;
			if (homePlayers == activeSprites)
				homeActive = true;
			initUnits(lastKicker, lookY, homeActive, true);
			boolean awayActive;
			if (homeActive)
				awayActive = false;
			else
				awayActive = true;
			initUnits(lookX2, lookY2, awayActive, true);
			projectToScreen(mapWidth >> 1, mapHeight >> 1, false);
			projectToScreen(focusX - (game.width >> 1), focusY - (game.height >> 1), true);
			cameraX = focusX << 8;
			cameraY = focusY << 8;
			// Both limits are fieldWidth/40 from centre. With fieldWidth 163840, limitX is 77824,
			// so a home player at 120000 scales to 97500 and is then clamped to 77824.
			int fieldWidth = mapWidth << 8;
			int limitX = (fieldWidth >> 1) - fieldWidth / 40;
			int limitedX = (fieldWidth >> 1) + fieldWidth / 40;
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
				homePlayers[baseID].historyFlags = false;
				awayPlayers[baseID].historyFlags = false;
				// pull every player towards their own half
				homePlayers[baseID].posX = homePlayers[baseID].posX * 13 / 16;
				if (homePlayers[baseID].posX > limitX)
					homePlayers[baseID].posX = limitX;
				// Mirror of the home rule. The distance to the right line shrinks to 13/16 and the
				// player may not pass limitedX.
				int distance = fieldWidth - awayPlayers[baseID].posX;
				int scaled = distance * 13 / 16;
				awayPlayers[baseID].posX = fieldWidth - scaled;
				if (awayPlayers[baseID].posX < limitedX)
					awayPlayers[baseID].posX = limitedX;
				homePlayers[baseID].animFrame = 0;
				awayPlayers[baseID].animFrame = 0;
				// turn the player to the ball
				homePlayers[baseID].direction = directionOf(posX - homePlayers[baseID].posX, posY - homePlayers[baseID].posY);
				awayPlayers[baseID].direction = directionOf(posX - awayPlayers[baseID].posX, posY - awayPlayers[baseID].posY);
			}
			Actor[] transferredTeam = homePlayers;
			if (state == 2)
				transferredTeam = awayPlayers;
			int unitID = frameCount - 1;
			while (!transferredTeam[unitID].active)
				unitID--;
			if (state == 2)
			{
				// Shifted by 7, so mapWidth + mapWidth/160 puts the taker mapWidth/320 units right
				// of centre. For 640 that is (640 + 4) << 7 = 82432, 2 units past centre.
				transferredTeam[unitID].posX = (mapWidth + mapWidth / 160) << 7;
				transferredTeam[unitID].posY = (mapHeight - mapWidth / 90) << 7;
			} else
			{
				transferredTeam[unitID].posX = (mapWidth - mapWidth / 120) << 7;
				transferredTeam[unitID].posY = (mapHeight + mapWidth / 50) << 7;
			}
			ballPlayer = null;
			currentUnit = null;
			startUnitMove(transferredTeam[unitID], true);
			if (state == 2)
				transferredTeam[unitID].direction = 7;
			else
				transferredTeam[unitID].direction = 6;
			// the next active player of the same team
			do
				unitID--;
			while (!transferredTeam[unitID].active);
			awayMid = transferredTeam[unitID];
			if (state == 2)
			{
				awayMid.posX = mapWidth << 7;
				awayMid.posY = (mapHeight + mapWidth / 35) << 7;
				awayMid.direction = 1;
			} else
			{
				awayMid.posX = (mapWidth - mapWidth / 80) << 7;
				awayMid.posY = (mapHeight - mapWidth / 35) << 7;
				awayMid.direction = 7;
			}
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].computeFrame();
				awayPlayers[baseID].computeFrame();
			}
			animStage = 3;
			isInterrupted = false;
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			int camTx = focusX;
			int camTy = focusY;
			_view.setViewPosition(camTx, camTy);
			return;
		}
		if (state == 31)
		{
			// frozen is set after the nested call, because entering 29 clears it. The net result
			// is state 29 with frozen true.
			setState(29);
			frozen = true;
			return;
		}
		if (state == 32)
		{
			setState(30);
			frozen = true;
			return;
		}
		if (state == 29 || state == 30)
		{
			frozen = false;
			resetHistory();
			autoFire = false;
			isTakingPenalty = true;
			// The ball sits at mid height, missTX in from the right line for 29 or in from the
			// left line for 30.
			int dy = mapHeight << 7;
			int dx;
			if (state == 29)
				dx = (mapWidth << 8) - missTX;
			else
				dx = missTX;
			resetAt(dx, dy);
			syncUnitPositions();
			int startX = dx;
			int xup;
			if (state != 29 && state != 29)
				xup = startX + missTX;
			else
				xup = startX - missTX;

			// For 29, xup is missTX left of the ball; for 30 it is missTX right of it. Outfield
			// players past xup are sent back behind it by a random amount.
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
				homePlayers[baseID].historyFlags = false;
				awayPlayers[baseID].historyFlags = false;
				homePlayers[baseID].isEvading = false;
				homePlayers[baseID].isPursuing = false;
				homePlayers[baseID].isShadowing = false;
				awayPlayers[baseID].isEvading = false;
				awayPlayers[baseID].isPursuing = false;
				awayPlayers[baseID].isShadowing = false;
				// the first one is the goalkeeper and keeps his place
				if (baseID > 0)
				{
					if (state == 29)
					{
						if (homePlayers[baseID].posX > xup)
							homePlayers[baseID].posX = xup - game.nextRandom(3 * missTX);
						if (awayPlayers[baseID].posX > xup)
							awayPlayers[baseID].posX = xup - game.nextRandom(3 * missTX);
					} else
					{
						if (homePlayers[baseID].posX < xup)
							homePlayers[baseID].posX = xup + game.nextRandom(3 * missTX);
						if (awayPlayers[baseID].posX < xup)
							awayPlayers[baseID].posX = xup + game.nextRandom(3 * missTX);
					}
				}
				homePlayers[baseID].animFrame = 0;
				awayPlayers[baseID].animFrame = 0;
				// turn the player to the ball
				homePlayers[baseID].direction = directionOf(posX - homePlayers[baseID].posX, posY - homePlayers[baseID].posY);
				awayPlayers[baseID].direction = directionOf(posX - awayPlayers[baseID].posX, posY - awayPlayers[baseID].posY);
			}
			Actor[] transferredTeam = homePlayers;
			if (state == 30)
				transferredTeam = awayPlayers;
			int unitID = frameCount - 1;
			while (!transferredTeam[unitID].active)
				unitID--;
			int takerX;
			if (state == 29)
			{
				transferredTeam[unitID].direction = 3;
				// The taker stands a quarter of missTX behind the ball, on the side away from the
				// goal.
				takerX = dx - (missTX >> 2);
			} else
			{
				transferredTeam[unitID].direction = 0;
				takerX = dx + (missTX >> 2);
			}
			transferredTeam[unitID].posX = takerX;
			transferredTeam[unitID].posY = dy;
			penaltyTaker = transferredTeam[unitID];
			projectToScreen(takerX >> 8, dy >> 8, false);
			if (state == 29)
			{
				// The focus is shifted towards the goal by half a screen less a sixteenth before
				// the corner is computed. The keeper facing the kick is put in state 33.
				focusX += (game.width >> 1) - (game.width >> 4);
				focusY -= game.height >> 4;
				awayPlayers[0].setState(33);
			} else
			{
				focusX += -(game.width >> 1) + (game.width >> 4);
				focusY += game.height >> 4;
				homePlayers[0].setState(33);
			}
			projectToScreen(focusX - (game.width >> 1), focusY - (game.height >> 1), true);
			cameraX = focusX << 8;
			cameraY = focusY << 8;
			ballPlayer = null;
			currentUnit = null;
			startUnitMove(transferredTeam[unitID], true);
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].computeFrame();
				awayPlayers[baseID].computeFrame();
			}
			homePlayers[0].wasGoal = 1;
			awayPlayers[0].wasGoal = 1;
			animStage = 3;
			isInterrupted = true;
			interruptTicks = 0;
			projectToScreen(cameraX >> 8, cameraY >> 8, false);
			// set camera
			int camTx = focusX;
			int camTy = focusY;
			_view.setViewPosition(camTx, camTy);
			return;
		}
		if (state == 0)
		{
			animStage = 3;
			autoFire = false;
			currentUnit = null;
			ballPlayer = null;
			awayMid = null;
			isInterrupted = false;
			return;
		}
		if (state == 38)
		{
			holdBack = false;
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
				homePlayers[baseID].isEvading = false;
				homePlayers[baseID].isPursuing = false;
				homePlayers[baseID].isShadowing = false;
				awayPlayers[baseID].isEvading = false;
				awayPlayers[baseID].isPursuing = false;
				awayPlayers[baseID].isShadowing = false;
			}
			autoFire = false;
			frozen = false;
			int vX = mapWidth >> 1;
			int height = mapHeight;
			// + binds tighter than <<, so the whole sum is shifted. y lands at height/8 plus a
			// random part of 3/4 of the height.
			clampedY = game.nextRandom(height * 3 >> 2) + (height >> 3) << 8;
			if (activeSprites == homePlayers)
			{
				// From centre, x lands a quarter of a half-width plus a random part of vX/6
				// towards the away side.
				clampedX = vX + game.nextRandom(vX / 6) + (vX >> 2) << 8;
				setState(13);
			} else
			{
				clampedX = vX - game.nextRandom(vX / 6) - (vX >> 2) << 8;
				setState(14);
			}
			// State 13 may set holdBack, so it is cleared again. State 38 always leaves holdBack
			// false; states 36 and 37 keep what 13 or 14 set.
			holdBack = false;
			return;
		}
		if (state == 36)
		{
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
				homePlayers[baseID].isEvading = false;
				homePlayers[baseID].isPursuing = false;
				homePlayers[baseID].isShadowing = false;
				awayPlayers[baseID].isEvading = false;
				awayPlayers[baseID].isPursuing = false;
				awayPlayers[baseID].isShadowing = false;
			}
			autoFire = false;
			frozen = false;
			int vX = mapWidth >> 1;
			int height = mapHeight;
			clampedY = game.nextRandom(height * 3 >> 2) + (height >> 3) << 8;
			if (activeSprites == homePlayers)
			{
				// Offset is vX/16 plus a random part of vX/2, wider than in state 38.
				clampedX = vX + game.nextRandom(vX >> 1) + (vX >> 4) << 8;
				setState(13);
				return;
			}
			clampedX = vX - game.nextRandom(vX >> 1) - (vX >> 4) << 8;
			setState(14);
			return;
		}
		if (state == 37)
		{
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].updatePosition();
				awayPlayers[baseID].updatePosition();
				homePlayers[baseID].setState(0);
				awayPlayers[baseID].setState(0);
				homePlayers[baseID].isEvading = false;
				homePlayers[baseID].isPursuing = false;
				homePlayers[baseID].isShadowing = false;
				awayPlayers[baseID].isEvading = false;
				awayPlayers[baseID].isPursuing = false;
				awayPlayers[baseID].isShadowing = false;
			}
			autoFire = false;
			frozen = false;
			int vX = mapWidth >> 1;
			int height = mapHeight;
			clampedY = game.nextRandom(height * 3 >> 2) + (height >> 3) << 8;
			if (activeSprites == homePlayers)
			{
				// Mirror of state 36: the ball goes to the home side and state 14 is used.
				clampedX = vX - game.nextRandom(vX >> 1) - (vX >> 4) << 8;
				setState(14);
				return;
			}
			clampedX = vX + game.nextRandom(vX >> 1) + (vX >> 4) << 8;
			setState(13);
			return;
		}
		if (state == 13)
		{
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				if (homePlayers[baseID].state == 19)
					homePlayers[baseID].setState(0);
				if (awayPlayers[baseID].state == 19)
					awayPlayers[baseID].setState(0);
			}
			resetHistory();
			autoFire = false;
			frozen = false;
			animStage = 1;
			int spare = 0;
			// The taker goes 1/40 of the field (4096 for mapWidth 640) behind the ball, and the
			// ball is moved forward again afterwards. clampedX keeps the shifted value, so each
			// re-entry shifts it again.
			clampedX -= (mapWidth << 8) / 40;
			resetAt(clampedX, clampedY);
			syncUnitPositions();
			// holdBack is set only while the ball is in the home half.
			if (posX < mapWidth << 7)
				holdBack = true;
			// near the away goal the away team builds a wall
			if (posX > 2 * mapWidth / 3 << 8)
			{
				// half is the vector from the ball to halfway to the away goal centre.
				// lengthSquared drops 8 bits from one factor so the products stay within int.
				int sx = (mapWidth << 8) - posX;
				int sy = (mapHeight << 7) - posY;
				int halfX = sx >> 1;
				int halfY = sy >> 1;
				int lengthSquared = halfX * (halfX >> 8) + halfY * (halfY >> 8);
				int k = GameCanvas.sqrt(lengthSquared);
				// If sqrt returns the square root, k is about 69616/|half|. The step is then about
				// 544 (2.1 units) along half. k truncates to 0 at zero length or when half exceeds
				// about 272 units, and then all wall members stand on one point.
				if (k != 0)
					k = 4351 / k;
				int stepX = halfX * k >> 7;
				int stepY = halfY * k >> 7;
				int giX = halfX + posX;
				int giY = halfY + posY;
				// Wall members are indices 2 up to unitCount - 1. unitCount is capped below
				// frameCount so the indices stay inside the array. Indices 0 and 1 never join the
				// wall.
				int unitCount = game.nextRandom(3) + 4;
				if (unitCount >= frameCount)
					unitCount = frameCount - 1;
				// (stepY, -stepX) is perpendicular to the step. The first member starts (unitCount
				// - 4)/2 steps to one side, and each next member goes one step the other way.
				int cupX = giX + (stepY * (unitCount - 4) >> 1);
				int cupY = giY - (stepX * (unitCount - 4) >> 1);
				int dir = directionOf(-stepX, -stepY);
				for (int member = 2; member < unitCount; member++)
				{
					// The lock values hold the member on the wall spot. The home player with the
					// same index is only reset to state 0.
					awayPlayers[member].positionLocked = true;
					awayPlayers[member].lockX = cupX;
					awayPlayers[member].lockY = cupY;
					awayPlayers[member].lockDir = dir;
					awayPlayers[member].posX = cupX;
					awayPlayers[member].posY = cupY;
					awayPlayers[member].direction = dir;
					awayPlayers[member].isEvading = false;
					awayPlayers[member].isPursuing = false;
					awayPlayers[member].isShadowing = false;
					awayPlayers[member].setState(0);
					homePlayers[member].setState(0);
					cupX -= stepY;
					cupY += stepX;
				}
			}
			int unitID = frameCount - 1;
			while (!homePlayers[unitID].active)
				unitID--;
			homePlayers[unitID].posX = clampedX;
			homePlayers[unitID].posY = clampedY;
			ballPlayer = null;
			startUnitMove(homePlayers[unitID], true);
			// Moves the ball back to clampedX plus 1/40, leaving the taker 1/40 of the field
			// behind it.
			posX += (mapWidth << 8) / 40;
			isIdle = true;
			assignTargets(mapHeight * 3 >> 1, homePlayers, homePlayers[unitID]);
			homePlayers[unitID].direction = 3;
			homePlayers[unitID].setState(0);
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].computeFrame();
				awayPlayers[baseID].computeFrame();
			}
			return;
		}
		if (state == 14)
		{
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				if (homePlayers[baseID].state == 19)
					homePlayers[baseID].setState(0);
				if (awayPlayers[baseID].state == 19)
					awayPlayers[baseID].setState(0);
			}
			resetHistory();
			autoFire = false;
			frozen = false;
			animStage = 2;
			int spare = 0;
			clampedX += (mapWidth << 8) / 40;
			resetAt(clampedX, clampedY);
			syncUnitPositions();
			// Mirror of state 13. holdBack is set when the ball is in the away half.
			if (posX > mapWidth << 7)
				holdBack = true;
			// near the home goal the home team builds a wall
			if (posX < mapWidth / 3 << 8)
			{
				// Same wall geometry as state 13, aimed at the home goal centre at x = 0. The home
				// team forms the wall.
				int sx = -posX;
				int sy = (mapHeight << 7) - posY;
				int halfX = sx >> 1;
				int halfY = sy >> 1;
				int lengthSquared = halfX * (halfX >> 8) + halfY * (halfY >> 8);
				int k = GameCanvas.sqrt(lengthSquared);
				if (k != 0)
					k = 4351 / k;
				int stepX = halfX * k >> 7;
				int stepY = halfY * k >> 7;
				int giX = halfX + posX;
				int giY = halfY + posY;
				int unitCount = game.nextRandom(3) + 4;
				if (unitCount >= frameCount)
					unitCount = frameCount - 1;
				int cupX = giX + (stepY * (unitCount - 4) >> 1);
				int cupY = giY - (stepX * (unitCount - 4) >> 1);
				int dir = directionOf(-stepX, -stepY);
				for (int member = 2; member < unitCount; member++)
				{
					homePlayers[member].positionLocked = true;
					homePlayers[member].lockX = cupX;
					homePlayers[member].lockY = cupY;
					homePlayers[member].lockDir = dir;
					homePlayers[member].posX = cupX;
					homePlayers[member].posY = cupY;
					homePlayers[member].direction = dir;
					homePlayers[member].isEvading = false;
					homePlayers[member].isPursuing = false;
					homePlayers[member].isShadowing = false;
					homePlayers[member].setState(0);
					awayPlayers[member].setState(0);
					cupX -= stepY;
					cupY += stepX;
				}
			}
			int unitID = frameCount - 1;
			while (!awayPlayers[unitID].active)
				unitID--;
			awayPlayers[unitID].posX = clampedX;
			awayPlayers[unitID].posY = clampedY;
			ballPlayer = null;
			startUnitMove(awayPlayers[unitID], true);
			// Moves the ball back the 1/40 that clampedX was shifted, so the away taker stands
			// behind it.
			posX -= (mapWidth << 8) / 40;
			isIdle = true;
			assignTargets(mapHeight * 3 >> 1, awayPlayers, awayPlayers[unitID]);
			awayPlayers[unitID].direction = 0;
			awayPlayers[unitID].setState(0);
			for (int baseID = 0; baseID < frameCount; baseID++)
			{
				homePlayers[baseID].computeFrame();
				awayPlayers[baseID].computeFrame();
			}
		}
	}
}
