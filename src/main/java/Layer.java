/*
 * Holds a 16-bit pixel image that palette-indexed images are copied into and that is then drawn to
 * a Graphics through Nokia DirectGraphics. A layer built from a width and height owns its pixel
 * array. A layer built from index bytes and a palette owns none and serves only as the source of
 * render, so resize, clearPixels, render and paintTo return at once on it. The alpha flag picks
 * both the transparent-index rule in render and the ARGB 4444 versus RGB 444 format in paintTo.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class Layer {

    public int width, height, pixelCount;
    public byte[] indices;
    public short[] pixels, palette;
    public boolean ownsPixels, alpha;
    public int depth;
    
    public Layer(BaseCanvas host, int w, int h, boolean t) {
		pixelCount	= w * h;
		pixels		= new short [ pixelCount ];
		for (int i = 0; i < pixelCount; ++i) {
			pixels[ i ] = 0;
		}
		width		= w;
	    height		= h;
	   	ownsPixels	= true;
	   	alpha 		= t;
    }
    
    public Layer(BaseCanvas host, byte[] indexData, short[] p, int w, int h, boolean t, int d) {
		indices 	= indexData;
		palette 	= p;
		width 		= w;
		height 		= h;
		depth 		= d;
	   	ownsPixels	= false;
	   	alpha 		= t;
    }
    
    /**
     * Shrinks the height so that width*height never exceeds pixelCount; with 100*80 = 8000
     * allocated, resize(120, 80) gives a height of 8000/120 = 66.
     */
    public final void resize(int newWidth, int newHeight) {
		if (!ownsPixels) return;
		if (newWidth * newHeight > pixelCount) {
			newHeight = pixelCount / newWidth;
		}
		width = newWidth;
		height = newHeight;
    }
    
    public final void clearPixels() {
    	if (!ownsPixels) return;
    	for (int x = 0, count = width * height; x < count; ++x) {
    		pixels[ x ] = 0;
    	}
    }

    public final void render(Layer pixelData, int dstX, int dstY, int dstWidth, int dstHeight, int srcX, int srcY) {
    	if (!ownsPixels) return;
		
		final int srcWidth = pixelData.width;
		
		// Clips the destination to this layer and moves the source start by the same amount; dstX
		// -5, width 20, srcX 0 becomes dstX 0, width 15, srcX 5.
		if (dstX < 0)	{ dstWidth += dstX; srcX -= dstX; dstX = 0; }
		if (dstY < 0)	{ dstHeight += dstY; srcY -= dstY; dstY = 0; }
		if ((dstX + dstWidth) >= width)  dstWidth -= ((dstX + dstWidth) - width);
		if ((dstY + dstHeight) >= height) dstHeight -= ((dstY + dstHeight) - height);
		
		if (srcX < 0)	{ dstX -= srcX; dstWidth += srcX; srcX = 0; }
		if (srcY < 0)	{ dstY -= srcY; dstHeight += srcY; srcY = 0; }
		if ((srcX + dstWidth) >= srcWidth)  dstWidth -= (srcX + dstWidth - srcWidth);
		if ((srcY + dstHeight) >= pixelData.height) dstHeight -= (srcY + dstHeight - pixelData.height);
		
		// A non-positive height needs no check here, because rowsEnd then sits at or before
		// rowStart and no row is drawn.
		if (dstWidth <= 0) return;
		
		int rowStart = (dstY * width),
			rowsEnd = ((dstY + dstHeight) * width),
			right = (dstX + dstWidth),
			x;
		// srcY now holds the offset of the source row's start in the index array.
		srcY = srcY * srcWidth;
		// rysowanie
		final short[] srcPalette = pixelData.palette;
		if (!alpha) {		
			final byte[] data = pixelData.indices;
			while (rowStart < rowsEnd) {
				x = (srcY + srcX);
				for (int i = (rowStart + dstX); i < (rowStart + right); ++i) {
					pixels[ i ] = srcPalette[ (data[ x++ ] & 255) ];
				}
				rowStart += width;
				srcY += srcWidth;
			}
		} else {
			int y;
			byte[] data = pixelData.indices;
			while (rowStart < rowsEnd) {
				y = (srcY + srcX);
				for (int i = (rowStart + dstX); i < (rowStart + right); ++i, ++y) {
					// The byte is sign-extended, so indices above 127 are negative here and are
					// masked back into 0..255 for the palette lookup; a skipped pixel keeps the
					// destination's old value.
					x = data[ y ];
					// indeks 0 jest przezroczysty
					if (x == 0) continue;
					pixels[ i ] = srcPalette[ (x & 255) ];
				}
				rowStart += width;
				srcY += srcWidth;
			}
		}
    }
    
    public final void paintTo(Graphics graphics, int dx, int dy, int transformId) {
    	if (!ownsPixels) return;
    	// Returns early only when the layer lies wholly left of or above the origin; the clip
    	// limits output to the layer's rectangle.
    	if (dx + width <= 0 || dy + height <= 0) return;
    	int aw = width, ah = height;
    	graphics.setClip(dx, dy, aw, ah);

    	DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
    	if (!alpha) {
			dg.drawPixels(
				pixels,
				false,
				0,
				width,
				dx,
				dy,
				aw,
				ah,
				transformId,
				DirectGraphics.TYPE_USHORT_444_RGB
			);
    	} else {
			dg.drawPixels(
				pixels,
				true,
				0,
				width,
				dx,
				dy,
				aw,
				ah,
				transformId,
				DirectGraphics.TYPE_USHORT_4444_ARGB
			);
    	}
    }
}
