import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardView {

    // ---- Canvas state ----
    public GAME_CANVAS game;
    // ---- Units ----
    public Actor[] activeSprites;     // unitCount slots
    public Actor[] defendingTeam;     // unitCount slots
    public int unitCount;
    // ---- Animation ----
    public int animStage;
    public boolean chasing;
    public int waypointIndex;
    public int frame;
    public int counter;
    public int timer;
    public int state;
    public boolean flipped;
    // ---- Map ----
    public int mapWidth;
    public int mapHeight;
    public int cursorX;
    public int cursorY;
    private boolean hasTarget;
    private int scanRange;
    public Actor currentUnit;
    public Actor awayMid;
    private Image ebarImage;
    private int attackPhase;
    private int attackPhaseLength;
    
    
    
    private void enemyUnits(Graphics g)
	{
		g.setClip(0, 0, game.screenWidth, game.screenHeight);
		// Layout scales with screen height against 320; height 240 gives a 60 by 37 box.
		final int width = 80 * game.screenHeight / 320;
		final int height = 50 * game.screenHeight / 320;
		final int scrollX = (width) / 8;
		final int thumbY = (height) / 4;
		final int thumbX = ((16 * game.screenHeight) / 280);
		int mapX = game.screenWidth - width - 1 - 4 * game.screenHeight / 320;
		int mapY = game.screenHeight - height - 1 - 4 * game.screenHeight / 320;
		if (game.mapMode != 0) {
			// border rectangle
			g.setColor(0x4B6200);
			g.drawRect(mapX - 1, mapY - 1, width + 2, height + 2);
			g.setColor(0xffffff);
			g.drawRect(mapX, mapY, width, height);
			g.drawRect(mapX, mapY, width / 2, height);
			// left and right boxes
			g.drawRect(mapX, mapY + thumbY, scrollX, height - 2 * thumbY);
			g.drawRect(mapX + width - scrollX, mapY + thumbY, scrollX, height - 2
					* thumbY);
			// centre circle
			g.drawRoundRect((mapX + (width - thumbX) / 2), mapY
					+ (height - thumbX) / 2, thumbX, thumbX, 0x0f, 0x0f);
                        
			// Defender dots are hidden while chasing.
			if( !chasing)
				for (int i = 0; i < unitCount; i++) {

					if (defendingTeam[i].active && defendingTeam[i].posY >= 0) {
						// Positions carry 8 fraction bits, so the product is shifted before
						// dividing by the map size in whole cells; with width 80, posX 1280 and
						// mapWidth 10, the dot lands 40 pixels in. mapWidth and mapHeight must be
						// nonzero.
						int unitMapX = mapX + (width * defendingTeam[i].posX >> 8)
								/ mapWidth;
						int unitMapY = mapY + (height * defendingTeam[i].posY >> 8)
								/ mapHeight;
						g.setColor(0x000000);
						g.drawRect(unitMapX - 1, unitMapY - 1, 3, 3);
						g.setColor(0xff0000);
						g.fillRect(unitMapX, unitMapY, 2, 2);
						if (defendingTeam[i] == currentUnit) {
							g.setColor(0xffffff);
							g.drawRect(unitMapX - 2, unitMapY - 2, 5, 5);
						}
					}
				}
                        Actor otherUnit = awayMid;
			// The yellow frame shows only in stage 3 or while a waypoint is set.
			if (animStage != 3 && waypointIndex == -1)
				otherUnit = null;

			// Own units are drawn after defenders, so they cover any overlap.
			for (int i = 0; i < unitCount; i++) {

				if (activeSprites[i].active && activeSprites[i].posY >= 0) {
					int unitMapX = mapX + (width * activeSprites[i].posX >> 8)
							/ mapWidth;
					int unitMapY = mapY + (height * activeSprites[i].posY >> 8)
							/ mapHeight;
					g.setColor(0x000000);
					g.drawRect(unitMapX - 1, unitMapY - 1, 3, 3);
					g.setColor(0x00ff00);
					g.fillRect(unitMapX, unitMapY, 2, 2);
					if (activeSprites[i] == otherUnit) {
						g.setColor(0xffff00);
						g.drawRect(unitMapX - 2, unitMapY - 2, 5, 5);
					}
					if (activeSprites[i] == currentUnit) {
						g.setColor(0xffffff);
						g.drawRect(unitMapX - 2, unitMapY - 2, 5, 5);
					}
				}
			}

			// The cursor uses the same fixed-point scale and is drawn only inside the map, edges
			// included.
			if (cursorX >= 0 && cursorY >= 0 && cursorX <= (mapWidth << 8)
					&& cursorY <= (mapHeight << 8)) {
				int unitX = (mapX + (width * (cursorX) >> 8) / (mapWidth));
				int unitY = (mapY + (height * (cursorY) >> 8) / (mapHeight));
				g.setColor(0xffffff);
				g.drawRect(unitX - 2, unitY - 2, 5, 5);
			}
		}
		if (!flipped && hasTarget) {
			final int healX = 4;
			int healY;
			int healW;
			int healH;
			if (ebarImage == null) {
				g.setClip(0, 0, game.screenWidth, game.screenHeight);
				g.setColor(0x000000);
				healW = game.screenWidth / 4;
				healH = 5;
				healY = game.screenHeight - 4 - 5;
				if (state >= 50)
					healY -= 15;
				g.drawRect(healX, healY, healW, 5);
				if (attackPhase > 0) {
					g.setColor(0xff0000);
					g.fillRect(healX + 1, healY + 1, (healW - 2)
							* attackPhase / attackPhaseLength, 4);
				}
			} else {
				healW = ebarImage.getWidth();
				// The image stacks an empty and a filled bar, so one bar is half its height.
				healH = ebarImage.getHeight() >> 1;
				healY = game.screenHeight - 4 - healH;
				if (state >= 50)
					healY -= 3 * healH;
				g.setClip(healX, healY, healW, healH);
				g.drawImage(ebarImage, healX, healY, 0x14);
				if (attackPhase > 0) {
					int clipWidth = healW - 2;
					// Fill is proportional to attackPhase over attackPhaseLength, which must be
					// nonzero here; healW 60 at phase 3 of 4 fills 43 pixels plus one.
					int fillWidth = clipWidth * attackPhase / attackPhaseLength;
					++fillWidth;// extra pixel
					g.setClip(healX, healY, fillWidth, healH);

					// lower half of the image holds the filled bar
					g.drawImage(ebarImage, healX, healY - healH, 0x14);

				}
			}
			// Full clip is restored so the marker can reach past the bar. scanRange 0..256 slides
			// the 5-pixel marker across; with healW 60 and scanRange 128 it starts 27 pixels in.
			g.setClip(0, 0, game.screenWidth, game.screenHeight);
			// marker is 5 pixels wide
			int healthPoint = healX + ((healW - 2 - (5)) * scanRange >> 8) + 1;
			g.setColor(0x000000);
			g.fillRect(healthPoint, healY - 2, 5, 1);
			g.fillRect(healthPoint - 1, healY - 1, 1, 1);
			g.fillRect(healthPoint + 5, healY - 1, 1, 1);

			g.fillRect(healthPoint, healY + healH + 1, 5, 1);
			g.fillRect(healthPoint - 1, healY + healH, 1, 1);
			g.fillRect(healthPoint + 5, healY + healH, 1, 1);

			g.setColor(0xffffff);
			g.fillRect(healthPoint, healY - 1, 5, 1);
			g.fillRect(healthPoint, healY + healH, 5, 1);
			g.fillRect(healthPoint + 1, healY + (healH >> 1), 3, 1);
			g.fillRect(healthPoint + 2, healY + ((healH - 3) >> 1), 1, 3);
		}

	}
}
