import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the map through an off-screen buffer that is one tile wider and taller than the view,
 * after the view is rounded up to whole tiles. The buffer is a ring: offsetX and offsetY mark
 * where the view's first tile column and row sit, so scrolling redraws only the column or row that
 * enters.
 */
public final class TileMap {

	// Parametry ogolne
	
	public GameCanvas	owner;
	private Image		tileImage;
	
	private int			sourceWidthPx; // szerokość w pikselach obrazka z kafelkami
	private int			srcCols; // szerokość w kolumnach kafelków obrazka z kafelkami
    private int			srcRows; // wysokość w wierszach kafelków obrazka z kafelkami
    public int			mapCols; // szerokość mapy w kolumnach kafelków 
    public int			mapRows; // wysokość mapy w wierszach kafelków
    public int			worldWidth; // szerokość mapy w pikselach 
    public int			worldHeight; // wysokość mapy w pikselach
    public int			viewX; // pozycja lewej kraweędzi obszaru widoku
    public int			viewY; // pozycja górnej krawędzi obszaru widoku
    
    private int			anchor; // kotwica
    private int			offsetX; // przesunięcie bufora w poziomie
    private int			offsetY; // przesunięcie bufora w pionie
    private Image		buffer; // render mapy (bufor)
    private Graphics	bufferGraphics; // grafika renderująca na buforze
    private int			bufWidth; // szerokość bufora w pikselach 
    private int			bufHeight; // wysokość bufora w pikselach
    private int			bufCols; // szerokość bufora w kolumnach kafelków
    private int			bufRows; // wysokość bufora w wierszach kafelków
    
    private byte		flags[]; // flagi kafelków wczytane z mapy
    private short		tileIndices[]; // indeksy rysowanych kafelków
    
    private int			tileSize; // rozmiar kafelka w pikselach
    private int			tileShift; // rozmiar kafelka w pikselach (wyrażony za pomocą przsunięcia bitowego)
	
	// Konstruktor
	
    public TileMap(GameCanvas owner, BoardView rootView, String file, int w, int h, Image img) {
        this.owner = owner;
        
        // WYPROWADZANIE ROZMIARU KAFELKA
        tileShift = 4; 
        System.out.println("tileSizeShift: " + tileShift);
        // Tiles are 16 pixels. tileSize must stay a power of two, because the & (tileSize - 1)
        // masks in paintTo rely on it.
        tileSize = 1 << tileShift;
        
        // STWORZENIE OBRAZKA Z KAFELKAMI
        tileImage = img;
        
        // ustawienie kotwicy
        anchor = Graphics.TOP | Graphics.LEFT;
        
        // analizowanie mapy
        ResourceReader r = owner.openData(file);
        // The header is four little-endian shorts, followed by a byte that is 1 when each tile
        // carries a flag byte.
        mapCols = r.readShort();
        mapRows = r.readShort();
        srcCols = r.readShort();
        srcRows = r.readShort();
        if (r.readUByte() == 1) {
        	flags = new byte [ mapCols * mapRows ];
        } else {
        	flags = null;
        }
        worldWidth = mapCols << tileShift;
        worldHeight = mapRows << tileShift;
        sourceWidthPx = srcCols << tileShift;
        
    	// ustawienie rozmiaru bufora
    	bufCols = (w >> tileShift);
    	bufWidth = bufCols << tileShift;
    	if (bufWidth < w) {
    		bufWidth += tileSize;
    		++bufCols;
    	}
    	bufWidth += tileSize;
    	++bufCols;
    	
    	bufRows = (h >> tileShift);
    	bufHeight = bufRows << tileShift;
    	if (bufHeight < h) {
    		bufHeight += tileSize;
    		++bufRows;
    	}
    	bufHeight += tileSize;
    	++bufRows;
    	
    	// stworzenie bufora
    	buffer = owner.createImage(bufWidth, bufHeight, file);
    	bufferGraphics = buffer.getGraphics();
    	
    	// czytanie danych kafelkow
    	tileIndices = new short [ mapCols * mapRows ];
        int		q;
        int		t;
        // Each tile is a little-endian word. Bits 0-13 hold the tile number, and bit 15 marks
        // three extra bytes that are read and dropped. The number is stored as source column in
        // the low byte and row from the bottom in the high byte. For example, srcCols 8, srcRows 4
        // and t 10 give column 2 and row 4 - 1 - 1 = 2.
        for (int i = 0; i < (mapCols * mapRows); ++i) {
        	// czytanie tile'a
        	q = r.readShort() & 0xFFFF;
        	// indeks kafelka bez bitow flag
        	t = q & 16383;
        	// ponowne liczenie pozycji kafelka na obrazku rodzajow kafelkow
        	// (kolumna w mlodszym bajcie, wiersz liczony od dolu w starszym)
        	tileIndices[i] = (short) ((t % srcCols) | ((srcRows - (t / srcCols) - 1) << 8));
        	// pomijanie dodatkowych danych kafelka
            if ((q & 32768) != 0) {
            	r.readUByte();
            	r.readShort();
            }
            // The flag byte follows a tile only when the header enabled flags.
            if (flags != null) {
            	flags[i] = (byte) r.readUByte();
            }
        }
        
        // ustawienie pozycji
        viewX = 0;
        viewY = 0;
        
        // rysowanie bufora
        renderBuffer();
    }
    
    // -------------------------------------------------------------------------
    // Scrolling bufora
    
    private void renderBuffer() {
    	// zerowanie przesuniecia bufora
    	offsetX = 0;
    	offsetY = 0;
    	// rysowanie
    	int tileIndex = (viewX >> tileShift) + (mapCols * (viewY >> tileShift)), q;
    	short tile;
    	int u, v;
    	bufferGraphics.setClip(0, 0, bufWidth, bufHeight);
    	// Each tile is drawn by placing the whole tile image so that the wanted tile falls on (u,
    	// v), then clipping to one tile. The high byte times tileSize gives the source row offset.
    	for (v = 0; v < bufHeight; v += tileSize) {
    		for (u = 0; u < bufWidth; u += tileSize) {
                // pobieranie indeksu kafelka
                tile = tileIndices[ tileIndex ];
                // pobieranie pozycji kafelka
                if ((q = tile & 255) > 0) q = (q << tileShift);
                // ustawianie regionu
                bufferGraphics.setClip( u, v, tileSize, tileSize );
                // rysowanie kafelka
                bufferGraphics.drawImage(
                	tileImage,
					u - q,
					v - ((tile >> 8 & 255) << tileShift),
					anchor
				);
        		// pobranie nastepnego kafelka
        		++tileIndex;
        	}
        	// pobranie nastepnego wiersza
            tileIndex += mapCols - bufCols;
        }
    }
    
    // Przemieszczanie widoku
    
    public final int scrollX(int d) {
        // The view moves at most one tile per step, so every crossed column boundary is seen and
        // exactly one column is redrawn per crossing. The return value is the part of d not
        // applied at a map edge: negative at the left, positive at the right.
        int overflow = 0;
        if ( d < 0 ) {
            int l = -d;
            while (l > 0) {
                // poprzednia kolumna
                int k = viewX >> tileShift;
                if (l > tileSize) {
                    l -= tileSize;
                    viewX -= tileSize;
                } else {
                    viewX -= l;
                    l = 0;
                }
                // At the left edge, the pixels that were not scrolled are added to overflow as a
                // negative amount.
                if (viewX < 0) {
                    overflow += viewX;
                    viewX = 0;
                }
                // zmiana kolumny
                if (k != viewX >> tileShift) {
                    // When scrolling left, the offset steps back first so the new leftmost column
                    // lands in the slot before the old one, wrapping to the last slot.
                    offsetX -= tileSize;
                    if (offsetX < 0) {
                    	offsetX = bufWidth - tileSize;
					}
                    // rysowanie
                    int tileIndex = (viewX >> tileShift) + (mapCols * (viewY >> tileShift)), q;
                    short tile;
                    int v, y;
                    // Rows are placed relative to offsetY and wrap at the bottom of the buffer,
                    // like the ring.
                    for (v = 0; v < bufHeight; v += tileSize) {
                		// pobieranie indeksu kafelka
                		tile = tileIndices[ tileIndex ];
                		// pobieranie pozycji kafelka
                        if ((q = tile & 255) > 0) q = (q << tileShift);
                        // pozycja w buforze z uwzglednieniem przesuniecia
                		y = (v + offsetY >= bufHeight ? v + offsetY - bufHeight : v + offsetY);
                		// ustawienie regionu, na ktory beda byly rysowane kafelki
                		bufferGraphics.setClip( offsetX, y, tileSize, tileSize );
                		// rysowanie kafelka
                        bufferGraphics.drawImage(
                        	tileImage,
							offsetX - q,
							y - ((tile >> 8 & 255) << tileShift),
							anchor
						);
                        tileIndex += mapCols;
                    }
                }
            }
        } else {
            while (d > 0) {
                int k = viewX >> tileShift;
                if (d > tileSize) {
                    d -= tileSize;
                    viewX += tileSize;
                } else {
                    viewX += d;
                    d = 0;
                }
                // This is the largest viewX whose rightmost buffer column is still the last map
                // column. With 40 columns (640 px) and a 192 px buffer, max is 463, and (463 +
                // 176) >> 4 = 39.
                int max = (worldWidth - bufWidth + tileSize - 1);
                int l;
                if ((l = viewX - max) > 0) {
                    viewX = max;
                    overflow += l;
                }
                // The entering column is the rightmost buffer column. It is drawn into slot
                // offsetX, which held the column that left on the left, and then the offset
                // advances.
                if (k != viewX >> tileShift) {
                    // rysowanie
                    int tileIndex = (viewX + bufWidth - tileSize >> tileShift) + (mapCols * (viewY >> tileShift)), q;
                    short tile;
                    int v, y;
                    for (v = 0; v < bufHeight; v += tileSize) {
                		// pobieranie indeksu kafelka
                		tile = tileIndices[ tileIndex ];
                		// pobieranie pozycji kafelka 
                        if ((q = tile & 255) > 0) q = (q << tileShift);
                        // pozycja w buforze z uwzglednieniem przesuniecia
                		y = (v + offsetY >= bufHeight ? v + offsetY - bufHeight : v + offsetY);
                		// ustawienie regionu, na ktory beda byly rysowane kafelki
                		bufferGraphics.setClip( offsetX, y, tileSize, tileSize );
                		// rysowanie kafelka
                        bufferGraphics.drawImage
                        (
                        	tileImage,
							offsetX - q,
							y - ((tile >> 8 & 255) << tileShift),
							anchor
						);
                        tileIndex += mapCols;
                    }
                    offsetX += tileSize;
                    if (offsetX >= bufWidth) {
                    	offsetX = 0;
			        }
                }
            }
        }
        return overflow;
    }
    
    // pionowo
    
    public final int scrollY(int d) {
        // Vertical twin of scrollX, with rows in place of columns. The overflow rule is the same,
        // and the clamp is at worldHeight - bufHeight + tileSize - 1.
        int overflow = 0;
        if (d < 0) {
            int l = -d;
            while (l > 0) {
                int k = viewY >> tileShift;
                if (l > tileSize) {
                    l -= tileSize;
                    viewY -= tileSize;
                } else {
                    viewY -= l;
                    l = 0;
                }
                if (viewY < 0) {
                    overflow += viewY;
                    viewY = 0;
                }
                if (k != viewY >> tileShift) {
                    offsetY -= tileSize;
                    if (offsetY < 0) {
                    	offsetY = bufHeight - tileSize;
			        }
                    // rysowanie
                    int tileIndex = (viewX >> tileShift) + (mapCols * (viewY >> tileShift)), q;
                    short tile;
                    int u, x;
                    for (u = 0; u < bufWidth; u += tileSize) {
                		// pobieranie indeksu kafelka
                		tile = tileIndices[ tileIndex ];
                		// pobieranie pozycji kafelka 
                        if ((q = tile & 255) > 0) q = (q << tileShift);
                        // pozycja w buforze z uwzglednieniem przesuniecia
                		x = (u + offsetX >= bufWidth ? u + offsetX - bufWidth : u + offsetX);
                		// ustawienie regionu, na ktory beda byly rysowane kafelki
                		bufferGraphics.setClip( x, offsetY, tileSize, tileSize );
                		// rysowanie kafelka
                        bufferGraphics.drawImage(
                        	tileImage,
							x - q,
							offsetY - ((tile >> 8 & 255) << tileShift),
							anchor
						);
                        ++tileIndex;
                    }
                }
            }
        } else {
            while (d > 0) {
                int k = viewY >> tileShift;
                if (d > tileSize) {
                    d -= tileSize;
                    viewY += tileSize;
                } else {
                    viewY += d;
                    d = 0;
                }
                int max = (worldHeight - bufHeight + tileSize - 1);
                int h;
                if ((h = viewY - max) > 0) {
                    viewY = max;
                    overflow += h;
                }
                if (k != viewY >> tileShift) {
                    // rysowanie
                    int tileIndex = (viewX >> tileShift) + (mapCols * (viewY + bufHeight - tileSize >> tileShift)), q;
                    short tile;
                    int u, x;
                    for (u = 0; u < bufWidth; u += tileSize) {
                		// pobieranie indeksu kafelka
                		tile = tileIndices[ tileIndex ];
                		// pobieranie pozycji kafelka 
                        if ((q = tile & 255) > 0) q = (q << tileShift);
                        // pozycja w buforze z uwzglednieniem przesuniecia
                		x = (u + offsetX >= bufWidth ? u + offsetX - bufWidth : u + offsetX);
                		// ustawienie regionu, na ktory beda byly rysowane kafelki
                		bufferGraphics.setClip( x, offsetY, tileSize, tileSize );
                		// rysowanie kafelka
                        bufferGraphics.drawImage
                        (
                        	tileImage,
							x - q,
							offsetY - ((tile >> 8 & 255) << tileShift),
							anchor
						);
                        ++tileIndex;
                    }
                    offsetY += tileSize;
                    if (offsetY >= bufHeight) {
                    	offsetY = 0;
			        }
                }
            }
        }
        return overflow;
    }
    
    /**
     * Clamps to the range the scroll methods allow, then redraws the whole buffer, because the
     * ring offsets no longer match the view.
     */
    public final void setViewPosition(int x, int y) {
    	if (x < 0) x = 0;
    	if (y < 0) y = 0;
    	if (x > worldWidth - bufWidth + tileSize - 1) x = worldWidth - bufWidth + tileSize - 1;
    	if (y > worldHeight - bufHeight + tileSize - 1) y = worldHeight - bufHeight + tileSize - 1;
    	viewX = x;
    	viewY = y;
    	renderBuffer();
    }
    
    // -------------------------------------------------------------------------
    // Rysowanie
    
    public final void paintTo(Graphics graphics, int x, int y) {
    	// rysowanie
    	int dx = viewX & (tileSize - 1), dy = viewY & (tileSize - 1);
    	// dx and dy are the scroll within the first tile. The ring splits the view at offsetX and
    	// offsetY, so it is drawn as up to four pieces, with the wrapped pieces shifted by one
    	// buffer width or height. The visible area is at most one tile smaller than the buffer.
    	int w = bufWidth - dx - offsetX; if (w > (bufWidth - tileSize)) w = bufWidth - tileSize;
    	int h = bufHeight - dy - offsetY; if (h > (bufHeight - tileSize)) h = bufHeight - tileSize;
    	// - lewy gorny rog
    	graphics.setClip(x, y, w, h);
    	graphics.drawImage(buffer, - dx - offsetX + x, - dy - offsetY + y, anchor);
    	// - lewy dolny rog
    	graphics.setClip(x, bufHeight - tileSize - dy - offsetY + y, w, offsetY + dy);
    	graphics.drawImage(buffer, - dx - offsetX + x, bufHeight - dy - offsetY + y, anchor);
    	// - prawy gorny rog
    	graphics.setClip(bufWidth - tileSize - dx - offsetX + x, y, offsetX + dx, h);
    	graphics.drawImage(buffer, bufWidth - dx - offsetX + x, - dy - offsetY + y, anchor);
    	// - prawy dolny rog
    	graphics.setClip(bufWidth - tileSize - dx - offsetX + x, bufHeight - tileSize - dy - offsetY + y, offsetX + dx, offsetY + dy);
    	graphics.drawImage(buffer, bufWidth - dx - offsetX + x, bufHeight - dy - offsetY + y, anchor);
    }
}
