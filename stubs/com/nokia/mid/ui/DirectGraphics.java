// Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): drawPixels for
// 16-bit 444 RGB and 4444 ARGB pixels with the flip manipulations, drawn as a MIDP 2.0 RGB image.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int TYPE_USHORT_444_RGB = 444;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		if (width <= 0 || height <= 0)
			return;
		// This stub ignores the rotation bits in manipulation; Nokia's DirectGraphics also
		// rotates.
		boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++) {
			int src = offset + (flipY ? height - 1 - row : row) * scanlength;
			for (int col = 0; col < width; col++) {
				int p = pixels[src + (flipX ? width - 1 - col : col)] & 0xFFFF;
				int a = format == TYPE_USHORT_4444_ARGB && transparency ? ((p >> 12) & 0xF) * 0x11 : 0xFF;
				int r = ((p >> 8) & 0xF) * 0x11;
				int gr = ((p >> 4) & 0xF) * 0x11;
				int b = (p & 0xF) * 0x11;
				rgb[row * width + col] = (a << 24) | (r << 16) | (gr << 8) | b;
			}
		}
		g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
