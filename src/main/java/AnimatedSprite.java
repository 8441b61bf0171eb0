/*
 * Plays one named animation clip from the atlas's shared clip data. loadSequence finds the clip by
 * name and reads each frame's duration, offset, anchor size and the stream position of its part
 * list. nextFrame ticks the frame timer and recomputes the clamped screen position. paint replays
 * the current frame's parts into renderer and draws the result, mirrored if asked. Because the
 * stream position is shared, loadSequence and paint each seek before reading, and setDirection
 * must only run after a clip has loaded.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
	/**
	 * Length of the per-frame arrays; they only grow, so they may be longer than frameCount.
	 */
	private int capacity;
	private int dataOffset;
	private int[] frameDuration;
	private int[] frameFlags;
	private int[] frameOffsetX;
	private int[] frameOffsetY;
	private int[] frameStart;
	/**
	 * Indexed by the 6-bit layer field of each part entry, so 64 slots cover every layer value.
	 */
	private boolean[] layerVisible;
	private int baseX;
	private int baseY;
	private BaseCanvas atlas;
	public int anchorX, anchorY;
	public int cellX;
	public int cellY;
	public int frame;
	public int frameCount;
	public int frameTimer;
	public Layer image, renderer;
	public boolean mirrorX, mirrorY;
	public int minX, minY, marginRight, marginBottom;
	public int originX, originY;
	/**
	 * When reversed is true the frame index counts upward; while advancing is false, nextFrame
	 * only repositions and never ticks.
	 */
	private boolean reversed, advancing;
	private ResourceReader stream;
	public int screenX, screenY;
	public int sheetIndex;
	private int[] sourceX;
	private int[] sourceY;

	public AnimatedSprite(BaseCanvas atlas, ResourceReader stream, String sequence, int x, int y, int cellX, int cellY,
			int sheetIndex) {
		this.atlas = atlas;
		this.stream = stream;
		this.originX = x;
		this.originY = y;
		this.cellX = cellX;
		this.cellY = cellY;
		this.sheetIndex = sheetIndex;
		this.mirrorX = false;
		this.mirrorY = false;
		this.capacity = 0;
		this.layerVisible = new boolean[64];
		for (int i = 0; i < 64; i++) {
			this.layerVisible[i] = true;
		}
		// With these -1000 bounds the clamps in nextFrame barely apply: maxX becomes screenWidth -
		// cellX + 1000.
		this.minX = -1000;
		this.minY = -1000;
		this.marginRight = -1000;
		this.marginBottom = -1000;
		loadSequence(sequence);
	}

	public final void setLayerVisible(int layer, boolean visible) {
		this.layerVisible[layer] = visible;
	}

	public final void loadSequence(String sequence) {
		int partStart = 0;
		int i, j;

		// Linear search by name; an unknown name returns and leaves the current clip fully intact.
		for (i = 0; i < atlas.clipCount && sequence.compareTo(atlas.clipNames[i]) != 0; i++) {
			;
		}
		if (i == atlas.clipCount) {
			return;
		}
		this.dataOffset = atlas.clipOffsets[i];
		this.frame = 0;
		this.advancing = false;
		this.frameTimer = 0;
		stream.position = this.dataOffset;
		// These two header shorts are not used here.
		stream.readShort();
		stream.readShort();
		this.frameCount = stream.readUByte();
		if (this.frameCount > this.capacity) {
			this.capacity = this.frameCount;
			this.frameStart = new int[this.frameCount];
			this.frameDuration = new int[this.frameCount];
			this.frameOffsetX = new int[this.frameCount];
			this.frameOffsetY = new int[this.frameCount];
			this.sourceX = new int[this.frameCount];
			this.sourceY = new int[this.frameCount];
			this.frameFlags = new int[this.frameCount];
		}
		for (j = 0; j < this.frameCount; j++) {
			this.frameDuration[j] = stream.readUByte();
			this.frameOffsetX[j] = stream.readShort();
			this.frameOffsetY[j] = stream.readShort();
			this.sourceX[j] = stream.readShort();
			this.sourceY[j] = stream.readShort();
			this.frameFlags[j] = stream.readUByte();
			// a flag value of 255 reuses the drawing data of the previous frame
			if (j == 0 || this.frameFlags[j] != 255) {
				// The +2 steps past the block-length short read below, so frameStart points at the
				// part list itself. i keeps the flag byte of the last frame that had its own data,
				// and is stored back so 255 frames inherit it.
				partStart = stream.position + 2;
				i = this.frameFlags[j];
			}
			// Flag 0 has no block; other flags prefix a length that is skipped now and read later
			// by paint.
			if (this.frameFlags[j] != 255 && this.frameFlags[j] != 0) {
				short blockLength = stream.readShort();
				stream.skip(blockLength);
			}
			this.frameStart[j] = partStart;
			this.frameFlags[j] = i;
		}
		// advancing is false, so this call only places frame 0 on screen.
		nextFrame();
	}

	public final void setDirection(boolean reversed) {
		this.reversed = reversed;
		this.frameTimer = 0;
		// Start from the first frame whose duration is nonzero, or from the last one when not
		// reversed; baseX/baseY come from the end frame before any skipping.
		if (this.reversed) {
			this.frame = 0;
			this.baseX = this.sourceX[this.frame];
			this.baseY = this.sourceY[this.frame];
			while (this.frameDuration[this.frame] == 0) {
				this.frame++;
				if (this.frame >= this.frameCount) {
					break;
				}
			}
			if (this.frame < this.frameCount) {
				this.frameTimer = this.frameDuration[this.frame];
			}
		} else {
			this.frame = this.frameCount - 1;
			this.baseX = this.sourceX[this.frame];
			this.baseY = this.sourceY[this.frame];
			while (this.frameDuration[this.frame] == 0) {
				this.frame--;
				if (this.frame < 0) {
					break;
				}
			}
			if (this.frame >= 0) {
				this.frameTimer = this.frameDuration[this.frame];
			}
		}
		// Position the chosen frame without consuming a tick, then let later calls advance.
		this.advancing = false;
		nextFrame();
		this.advancing = true;
	}

	public final boolean nextFrame() {
		boolean result = true;
		if (this.advancing) {
			this.frameTimer--;
			// On expiry, step in the play direction past zero-duration frames. With durations
			// {2,0,4} and reversed, frame 0 lasts two calls, frame 1 is skipped and frame 2 gets
			// timer 4. Running off the end returns false and holds the last frame.
			if (this.frameTimer <= 0) {
				if (this.reversed) {
					this.frame++;
					if (this.frame < this.frameCount) {
						do {
							if (this.frameDuration[this.frame] != 0) {
								break;
							}
							this.frame++;
						} while (this.frame < this.frameCount);
					}
					if (this.frame >= this.frameCount) {
						result = false;
						this.frame = this.frameCount - 1;
					} else {
						this.frameTimer = this.frameDuration[this.frame];
					}
				} else {
					this.frame--;
					if (this.frame >= 0) {
						do {
							if (this.frameDuration[this.frame] != 0) {
								break;
							}
							this.frame--;
						} while (this.frame >= 0);
					}
					if (this.frame < 0) {
						result = false;
						this.frame = 0;
					} else {
						this.frameTimer = this.frameDuration[this.frame];
					}
				}
			}
		}
		// Start from the atlas position for this origin, cell and sheet.
		this.screenX = atlas.mirrorX(this.originX, this.cellX, this.sheetIndex);
		this.screenY = atlas.mirrorY(this.originY, this.cellY, this.sheetIndex);
		this.anchorX = this.sourceX[this.frame];
		this.anchorY = this.sourceY[this.frame];
		// Mirroring flips the direction of the per-frame offset.
		if (!this.mirrorX) {
			this.screenX += this.frameOffsetX[this.frame];
		} else {
			this.screenX -= this.frameOffsetX[this.frame];
		}
		if (!this.mirrorY) {
			this.screenY += this.frameOffsetY[this.frame];
		} else {
			this.screenY -= this.frameOffsetY[this.frame];
		}
		// The minimum check wins first. Otherwise with screenWidth 240, cellX 32 and marginRight
		// 8, screenX is capped at 200.
		if (this.screenX < this.minX) {
			this.screenX = this.minX;
		} else {
			int maxX = atlas.screenWidth - this.cellX - this.marginRight;
			if (this.screenX > maxX) {
				this.screenX = maxX;
			}
		}
		if (this.screenY < this.minY) {
			this.screenY = this.minY;
		} else {
			int maxY = atlas.screenHeight - this.cellY - this.marginBottom;
			if (this.screenY > maxY) {
				this.screenY = maxY;
			}
		}
		return result;
	}

	public final void paint(Graphics graphics, int x, int y) {
		int px = x + screenX;
		int py = y + screenY;
		// The scratch layer is sized to this frame's anchor and cleared before the parts are
		// composited.
		renderer.resize(anchorX, anchorY);
		renderer.clearPixels();
		stream.position = frameStart[frame];
		int flags = frameFlags[frame];
		int entry, layer, count, sx, sy, w, h, dx, dy;
		// each entry holds the layer in its top 6 bits and the part count in its low 10 bits
		if ((flags & 0x80) != 0) {
			// parts stored with byte-sized coordinates
			count = flags & 0x7F;
			while (count-- > 0) {
				entry = stream.readShort();
				layer = (entry >> 10) & 63;
				flags = entry & 0x03FF;
				if (layerVisible[layer]) {
					while (flags-- > 0) {
						sx = stream.readUByte();
						sy = stream.readUByte();
						w = stream.readUByte();
						h = stream.readUByte();
						dx = stream.readUByte();
						dy = stream.readUByte();
						renderer.render(image, dx, dy, w, h, sx, sy);
					}
				} else {
					stream.skip(flags * 6);
				}
			}
		} else {
			// parts stored with short-sized coordinates
			while (flags-- > 0) {
				entry = stream.readShort();
				layer = (entry >> 10) & 63;
				count = entry & 0x03FF;
				if (layerVisible[layer]) {
					while (count-- > 0) {
						sx = stream.readShort();
						sy = stream.readShort();
						w = stream.readShort();
						h = stream.readShort();
						dx = stream.readShort();
						dy = stream.readShort();
						renderer.render(image, dx, dy, w, h, sx, sy);
					}
				} else {
					stream.skip(count * 12);
				}
			}
		}
		// A mirrored axis shifts by baseX - anchorX so that the frame lines up with the reference
		// frame's far edge. For example, baseX 40 and anchorX 30 give a 10-pixel shift. 0x6000
		// combines the two single-axis flags.
		if (!mirrorX) {
			if (!mirrorY) {
				renderer.paintTo(graphics, px, py, 0);
			} else {
				renderer.paintTo(graphics, px, py + (baseY - anchorY), 0x4000);
			}
		} else if (!mirrorY) {
			renderer.paintTo(graphics, px + (baseX - anchorX), py, 0x2000);
		} else {
			renderer.paintTo(graphics, px + (baseX - anchorX), py + (baseY - anchorY), 0x6000);
		}
	}
}
