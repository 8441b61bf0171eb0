/*
 * Base for a MIDP game canvas. loadResources must run first: it reads the packed index b.vth for
 * palettes, images, clips, data files and settings, loads or creates the saved record, and then
 * calls onLoad. startLoop then shows the canvas and calls run once per frame; run calls onUpdate
 * and requests a paint, and paint calls renderFrame, with subclasses supplying these hooks plus
 * onPause. Images and layers are decoded on demand from the d*.vth and c.vth resources and cached
 * by name in fixed 256-slot tables. Key events set public boolean flags that game code polls, and
 * saveRecords writes the grid values, texts and flags back as one record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends FullCanvas implements Runnable {

	public int width;
	public int height;
	public int screenWidth;
	public int screenHeight;
	public int state;
	public boolean running;
	public boolean repeatKeys;
	public String appVersion;
	public String buildName;
	public String buildKey;
	public String gameKey;
	public String title;
	public String subtitle;
	public String credits;
	public boolean keyHeld;
	public boolean softKeyLeft;
	public boolean softKeyRight;
	public boolean keyLeft;
	public boolean keyRight;
	public boolean keyUp;
	public boolean keyDown;
	public boolean keyFire;
	public boolean keyStar;
	public boolean key0;
	public boolean key1;
	public boolean key2;
	public boolean key3;
	public boolean key4;
	public boolean key5;
	public boolean key6;
	public boolean key7;
	public boolean key8;
	public boolean key9;

	/**
	 * Milliseconds per frame, computed as 1000 divided by the frame-rate byte from b.vth; run
	 * sleeps to fill it.
	 */
	private int frameDelay;
	private long lastFrameTime;
	private int imageCount;
	/**
	 * images and imageKeys are parallel: slot n of imageKeys names the cached image in slot n, and
	 * imageCount marks how many of the 256 slots are used.
	 */
	private Image[] images;
	private String[] imageKeys;
	private int spriteCount;
	/**
	 * Same scheme for Layer objects from createTexture and loadTexture, which share this one
	 * table.
	 */
	private Layer[] sprites;
	private String[] spriteKeys;
	private start midlet;
	private Thread thread;
	private Display display;
	/**
	 * Set by hideNotify and cleared by the next paint; while it is set, run skips onUpdate.
	 */
	private boolean wasHidden;

	/**
	 * 256-entry lookup table for the PNG chunk CRC computed in crc32.
	 */
	private int[] crcTable;

	private int randomSeed;

	/**
	 * Parallel tables from b.vth giving, for each packed image, its name, its byte offset within
	 * its d-file, and the number of that d-file.
	 */
	private int packedImageCount;
	private int[] packedImageOffsets;
	private String[] packedImageNames;
	private byte[] packedImageFiles;
	/**
	 * paletteOffsets are offsets into c.vth, kept as short and masked with 0xFFFF at use, so
	 * values up to 65535 still skip correctly.
	 */
	private int paletteCount;
	private short[] paletteOffsets;
	private String[] paletteNames;
	public int clipCount;
	public int[] clipOffsets;
	public String[] clipNames;
	public ResourceReader clipResource;
	/**
	 * Data files: an offset and an e-file number per name, plus a reader that openData creates
	 * lazily.
	 */
	private int dataCount;
	private int[] dataOffsets;
	private String[] dataNames;
	private ResourceReader[] dataReaders;
	private byte[] dataFiles;

	private int gridColumns;
	private int gridRows;
	private int textLength;
	private int flagCount;
	private int[] flags;
	/**
	 * Static, so the grid values and texts outlive any one canvas instance; there is one slot per
	 * grid cell, gridColumns times gridRows.
	 */
	private static int[] savedValues;
	private static String[] savedTexts;
	private String recordStoreName;

	public MidiPlayer currentMusic;

	public BaseCanvas () {
		// Seeded from the clock so each run draws a different random sequence.
		this.randomSeed = (int)System.currentTimeMillis();
		this.repeatKeys = true;
		this.running = true;
		this.state = 0;
		this.wasHidden = false;

		this.imageCount = 0;
		this.images = new Image[256];
		this.imageKeys = new String[256];
		this.spriteCount = 0;
		this.sprites = new Layer[256];
		this.spriteKeys = new String[256];

		// Builds the reflected CRC-32 table with polynomial 0xedb88320, the checksum PNG chunks
		// require; each entry is byte n run through eight shift-and-xor steps.
		this.crcTable = new int[256];
		for(int n = 0; n < 256; n++){
			int j = n;
			for(int k = 0; k < 8; k++)
				if((j & 1) == 1)
					j = 0xedb88320 ^ (j >>> 1);
				else
					j = j >>> 1;
			this.crcTable[n] = j;
		}

		this.currentMusic = null;
		resetKeys();
	}

	/**
	 * Linear congruential step on the shared seed; masking to 28 bits keeps the value non-negative
	 * before the modulo, so a range of 6 yields 0 to 5. A range of 0 returns 0 without advancing
	 * the seed.
	 */
	public final int nextRandom (int range) {
		if(range == 0)
			return 0;
		this.randomSeed *= 12345;
		this.randomSeed += 0x41C64E6D;
		return (this.randomSeed & 0x0FFFFFFF) % range;
	}

	public void onStop () {
	}
	public abstract void onPause ();
	public abstract void onLoad ();
	public abstract void onUpdate ();
	public abstract void renderFrame (Graphics g);

	public final void quit () {
		this.midlet.notifyDestroyed();
	}

	/**
	 * Must run before startLoop, which uses the midlet stored here. Any exception ends parsing
	 * silently and leaves later fields at their defaults, but onLoad still runs.
	 */
	public final void loadResources (start midlet) {
		this.midlet = midlet;
		this.appVersion = this.midlet.getAppProperty("MIDlet-Version");
		this.buildName = this.midlet.getAppProperty("Ranking-Build");
		this.buildKey = this.midlet.getAppProperty("Ranking-Build-Key");
		this.gameKey = this.midlet.getAppProperty("Ranking-Game-Key");
		InputStream data;
		try {
			// b.vth sections are read strictly in order: palettes, packed images, clips, data
			// files, then settings. Counts are little-endian shorts, offsets are three-byte
			// little-endian values, and names are inverted zero-terminated strings.
			data = this.getClass().getResourceAsStream("/b.vth");

			this.paletteCount = readShort(data);
			this.paletteOffsets = new short[this.paletteCount];
			this.paletteNames = new String[this.paletteCount];
			for(int i = 0; i < this.paletteCount; i++){
				this.paletteNames[i] = readInvertedString(data);
				this.paletteOffsets[i] = readShort(data);
			}

			this.packedImageCount = readShort(data);
			this.packedImageOffsets = new int[this.packedImageCount];
			this.packedImageNames = new String[this.packedImageCount];
			this.packedImageFiles = new byte[this.packedImageCount];
			for(int i = 0; i < this.packedImageCount; i++){
				this.packedImageNames[i] = readInvertedString(data);
				this.packedImageOffsets[i] = readInt24(data);
				this.packedImageFiles[i] = (byte)(data.read() & 0xFF);
			}

			this.clipResource = null;
			this.clipCount = readShort(data);
			this.clipOffsets = new int[this.clipCount];
			this.clipNames = new String[this.clipCount];
			for(int i = 0; i < this.clipCount; i++){
				this.clipNames[i] = readInvertedString(data);
				this.clipOffsets[i] = readInt24(data);
			}

			this.dataCount = readShort(data);
			this.dataOffsets = new int[this.dataCount];
			this.dataNames = new String[this.dataCount];
			this.dataFiles = new byte[this.dataCount];
			this.dataReaders = new ResourceReader[this.dataCount];
			for(int i = 0; i < this.dataCount; i++){
				this.dataNames[i] = readInvertedString(data);
				this.dataOffsets[i] = readInt24(data);
				this.dataFiles[i] = (byte)(data.read() & 0xFF);
				this.dataReaders[i] = null;
			}

			// The screen code picks a fixed size; any other value leaves screenWidth and
			// screenHeight at 0.
			switch(data.read() & 0xFF){
				case 0:
					this.screenWidth = 96;
					this.screenHeight = 65;
					break;
				case 1:
					this.screenWidth = 128;
					this.screenHeight = 128;
					break;
				case 2:
					this.screenWidth = 176;
					this.screenHeight = 208;
					break;
			}

			this.gridColumns = data.read() & 0xFF;
			this.textLength = data.read() & 0xFF;
			this.recordStoreName = readInvertedString(data);
			this.gridRows = (byte)(data.read() & 0xFF);
			this.flagCount = readShort(data);
			this.flags = new int[this.flagCount];
			this.width = readShort(data);
			this.height = readShort(data);
			// A frame-rate byte of 0 throws here, which skips the remaining settings and the
			// save-data load.
			this.frameDelay = 1000 / (data.read() & 0xFF);
			this.title = readInvertedString(data);
			this.subtitle = readInvertedString(data);
			this.credits = readInvertedString(data);
			data.close();

			// Clips are walked back to back from the first one, each prefixed by its three-byte
			// size, so this relies on clip offsets being in storage order. Offsets are rebased to
			// the first clip: offsets 100 and 140 with a first clip of 37 bytes become 0 and 40,
			// and size sums every clip plus its prefix.
			if(this.clipCount > 0){
				int start = this.clipOffsets[0];
				data = this.getClass().getResourceAsStream("/a.vth");
				data.skip(start);
				int size = 0;
				for(int i = 0; i < this.clipCount; i++){
					int s = readInt24(data);
					size += s + 3;
					this.clipOffsets[i] -= start;
					data.skip(s);
				}
				data.close();
				this.clipResource = new ResourceReader("a", start + 3, size);
			}

			BaseCanvas.savedValues = new int[this.gridRows * this.gridColumns];
			BaseCanvas.savedTexts = new String[this.gridRows * this.gridColumns];
			// The store holds one record: for each grid cell a four-byte little-endian value and
			// then textLength text bytes, followed by four bytes per flag. With a 2 by 5 grid,
			// textLength 8 and 3 flags, that is 10 × 12 + 12 = 132 bytes.
			RecordStore record = RecordStore.openRecordStore(this.recordStoreName, true);
			// A new store gets an all-zero record, which becomes record 1, the id the else branch
			// reads.
			if(record.getNumRecords() == 0){
				int size = this.gridColumns * this.gridRows * (4 + this.textLength) + this.flagCount * 4;
				byte[] b = new byte[size];
				for(int a = 0; a < size; a++) b[a] = 0;
				record.addRecord(b, 0, size);
				for(int i = 0; i < this.gridColumns * this.gridRows; i++){
					BaseCanvas.savedValues[i] = 0;
					BaseCanvas.savedTexts[i] = "";
				}
				for(int i = 0; i < this.flagCount; i++)
					this.flags[i] = 0;
			} else {
				int p = 0;
				int a, b, c, d;
				byte[] stored = record.getRecord(1);
				for(int i = 0; i < this.gridColumns * this.gridRows; i++){
					a = stored[p++] & 0xFF;
					b = stored[p++] & 0xFF;
					c = stored[p++] & 0xFF;
					d = stored[p++] & 0xFF;
					BaseCanvas.savedValues[i] = (d << 24) | (c << 16) | (b << 8) | a;
					String text = "";
					for(int j = 0; j < this.textLength; j++){
						char ch;
						// Zero bytes are dropped wherever they occur, so the padding after a short
						// text is removed.
						if((ch = (char)stored[p++]) != 0){
							text += ch;
						}
					}
					BaseCanvas.savedTexts[i] = text;
				}
				for(int i = 0; i < this.flagCount; i++){
					a = stored[p++] & 0xFF;
					b = stored[p++] & 0xFF;
					c = stored[p++] & 0xFF;
					d = stored[p++] & 0xFF;
					this.flags[i] = (d << 24) | (c << 16) | (b << 8) | a;
				}
			}
			record.closeRecordStore();
		} catch (Exception e) {}

		onLoad();
		this.lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Reads a little-endian 16-bit value and returns it as a signed short.
	 */
	private static short readShort (InputStream in) throws Exception {
		int b1 = in.read() & 0xFF;
		int b2 = in.read() & 0xFF;
		return (short)(b1 | (b2 << 8));
	}
	private static int readInt24 (InputStream in) throws Exception {
		int b1 = in.read() & 0xFF;
		int b2 = in.read() & 0xFF;
		int b3 = in.read() & 0xFF;
		return b1 | (b2 << 8) | (b3 << 16);
	}
	/**
	 * Each byte is stored bit-inverted; a zero byte ends the string and is not inverted.
	 */
	private static String readInvertedString (InputStream in) throws Exception {
		String out = "";
		char ch;
		do {
			if((ch = (char)in.read()) != 0)
				out += (char)(~ch & 0xFF);
		} while(ch != 0);
		return out;
	}
	/**
	 * Standard CRC-32: it starts from all ones, runs each byte through the table, and inverts the
	 * result, as PNG chunk checksums need.
	 */
	private int crc32 (byte[] input, int start, int length) {
		int[] t = this.crcTable;
		int result = -1;
		for(int i = start, k = start + length; i < k; i++)
			result = t[(result ^ input[i]) & 0xFF] ^ (result >>> 8);
		return ~result;
	}

	public final void resetKeys () {
		this.keyHeld = false;
		this.softKeyLeft = false;
		this.softKeyRight = false;
		this.keyLeft = false;
		this.keyRight = false;
		this.keyUp = false;
		this.keyDown = false;
		this.keyFire = false;
		this.keyStar = false;
		this.key0 = false;
		this.key1 = false;
		this.key2 = false;
		this.key3 = false;
		this.key4 = false;
		this.key5 = false;
		this.key6 = false;
		this.key7 = false;
		this.key8 = false;
		this.key9 = false;
	}

	/**
	 * x is mirrored only when the bits of frame above the low two equal exactly 8; with width 96,
	 * x 10 and w 20 it becomes 66.
	 */
	public final int mirrorX (int x, int w, int frame) {
		int transform;
		if((transform = (frame & 0xFC)) != 0){
			if(transform == 8)
				x = this.width - x - w;
		}
		return x;
	}

	/**
	 * Uses the low two bits of frame; the value 2 mirrors y, so height 65, y 5 and h 10 gives 50.
	 */
	public final int mirrorY (int y, int h, int frame) {
		int transform;
		if((transform = (frame & 0x03)) != 0){
			if(transform == 2)
				y = this.height - y - h;
		}
		return y;
	}

	public final MidiPlayer loadMusic (String name) {
		return new MidiPlayer(this, name);
	}

	/**
	 * Takes whole degrees and returns the sine scaled so that 1.0 is about 256. angle × 71 gives
	 * radians with 4096 as 1.0, and the final shift by 4 drops to the 256 scale; sin(90) traces to
	 * 4093 >> 4 = 255.
	 */
	public static int sin (int angle) {
		// Angles of 90 and above fold into the first quadrant, 135 to 45 and 210 to 30, and x
		// restores the sign below. Negative inputs stay negative after the remainder and skip the
		// folding.
		angle = angle % 360;
		int x = angle;
		if(angle >= 90){
			if(angle < 180){
				angle = 180 - angle;
			} else if(angle < 270){
				angle = -180 + angle;
			} else {
				angle = 360 - angle;
			}
		}
		// fixed point series: r - r^3/6 + r^5/121 - r^7/5040
		int r = angle * 71;
		int r2 = (r * r) >> 12;
		int r3 = (r * r2) >> 12;
		int r5 = (r3 * r2) >> 12;
		int r7 = (r5 * r2) >> 12;
		int result = (r - r3 / 6 + r5 / 121 - r7 / 5040) >> 4;
		if(x >= 180)
			return -result;
		else
			return result;
	}

	public static int cos (int angle) {
		// cos(0) is sin(90), which is 255.
		return sin(angle + 90);
	}

	/**
	 * Digit-by-digit integer square root that rounds to nearest: if the remainder left in x
	 * exceeds result, the true root lies above result + 0.5. sqrt(12) ends with 3 and remainder 3
	 * and returns 3; sqrt(13) ends with 3 and remainder 4 and returns 4. Starting at bit 0x10000,
	 * result never exceeds 511 before rounding.
	 */
	public static int sqrt (int x) {
		int result = 0;
		int one = 0x00010000;
		int test;
		do {
			test = result + one;
			result = result >> 1;
			if(test <= x){
				x -= test;
				result += one;
			}
			one = one >> 2;
		} while(one != 0);
		if(result < x)
			return result + 1;
		else
			return result;
	}

	/**
	 * The first call returns the cached reader itself; later calls get a new ResourceReader built
	 * from it. The resource name is "e" plus the file number.
	 */
	public final ResourceReader openData (String resource) {
		int i = 0;
		// Returns null if no data file has this name.
		for(; i < this.dataCount && resource.compareTo(this.dataNames[i]) != 0; i++);
		if(i == this.dataCount)
			return null;
		if(this.dataReaders[i] != null)
			return new ResourceReader(this.dataReaders[i]);
		this.dataReaders[i] = new ResourceReader("e" + this.dataFiles[i], this.dataOffsets[i], 0);
		return this.dataReaders[i];
	}

	/**
	 * The sprite reads from clipResource, which stays null when b.vth lists no clips.
	 */
	public final AnimatedSprite createSprite (String sequence, int x, int y, int cellX, int cellY, int sheetIndex) {
		return new AnimatedSprite(this, this.clipResource, sequence, x, y, cellX, cellY, sheetIndex);
	}

	/**
	 * A key already in the table returns the cached layer and ignores w, h and alpha. Once 256
	 * layers are cached, new layers are returned without being stored, so the same key creates a
	 * fresh layer on each call.
	 */
	public final Layer createTexture (int w, int h, boolean alpha, String key) {
		Layer image = null;
		for(int i = 0; i < this.spriteCount; i++){
			if(key.compareTo(this.spriteKeys[i]) == 0){
				return this.sprites[i];
			}
		}
		image = new Layer(this, w, h, alpha);
		if(this.spriteCount < 256){
			this.spriteKeys[this.spriteCount] = key;
			this.sprites[this.spriteCount] = image;
			this.spriteCount++;
		}
		return image;
	}

	/**
	 * Builds a new layer that shares src's pixel indices, with src.depth colors read from the
	 * named palette. The result is not cached, and an unknown palette or a read error gives null.
	 */
	public final Layer recolor (Layer src, String paletteKey) {
		Layer out = null;
		int i;
		for(i = 0; i < this.paletteCount; i++){
			if(paletteKey.compareTo(this.paletteNames[i]) == 0)
				break;
		}
		if(i == this.paletteCount)
			return null;
		try {
			InputStream data = this.getClass().getResourceAsStream("/c.vth");
			data.skip(this.paletteOffsets[i] & 0xFFFF); // pop open that palette address
			short[] newPalette = new short[src.depth];
			for(int x = 0; x < src.depth; x++){
				short clr = readShort(data);
				// Each 15-bit color has three five-bit fields, and each is halved to four bits:
				// bits 10–14 go to the lowest nibble and bits 0–4 to bits 8–11, under an 0xF000
				// top nibble. 0x7FFF thus becomes 0xFFFF.
				int r = (clr & 0x7C00) >> 10;
				r = (r & 0x1F) >> 1;
				int g = (clr & 0x03E0) >> 5;
				g = (g & 0x1F) >> 1;
				int b = (clr & 0x001F);
				b = (b & 0x1F) >> 1;
				clr = (short)(0xF000 | (b << 8) | (g << 4) | r);
				// For layers with alpha, palette entry 0 gets a zero top nibble, making it the
				// transparent color.
				if(x == 0 && src.alpha)
					clr &= 0x0FFF;
				newPalette[x] = clr;
			}
			out = new Layer(this, src.indices, newPalette, src.width, src.height, src.alpha, src.depth);
		} catch (Exception e) {}
		return out;
	}

	public final Layer loadTexture (String key) {
		return loadTexture(key, key);
	}

	/**
	 * Cached under image + "_" + palette, so one image in two palettes takes two slots. Any
	 * failure inside the try caches null under that key, and later calls return that null without
	 * retrying.
	 */
	public final Layer loadTexture (String image, String palette) {
		String key = image + "_" + palette;
		int i;
		Layer out = null;
		for(i = 0; i < this.spriteCount; i++){
			if(key.compareTo(this.spriteKeys[i]) == 0){
				return this.sprites[i];
			}
		}
		for(i = 0; i < this.packedImageCount && image.compareTo(this.packedImageNames[i]) != 0; i++);
		if(i == this.packedImageCount)
			return null;
		int p;
		for(p = 0; p < this.paletteCount && palette.compareTo(this.paletteNames[p]) != 0; p++);
		if(p == this.paletteCount)
			return null;

		try {
			InputStream data = this.getClass().getResourceAsStream("/d" + this.packedImageFiles[i] + ".vth");
			// The image header holds width and height shorts, depth, the color count minus one,
			// and an alpha byte that is 1 when index 0 is transparent.
			data.skip(this.packedImageOffsets[i]);
			short width = readShort(data);
			short height = readShort(data);
			int depth = data.read();
			int colors = data.read();
			boolean alpha = false;
			if(data.read() == 1)
				alpha = true;
			colors++;
			byte[] imgData = new byte[width * height];

			// Pixels are run-length pairs of count then value, and a run can span rows because
			// count persists across them. Count 3 with value 7 fills three pixels; a count of 0
			// still writes one pixel, since the decrement takes it to -1 before the next pair is
			// read.
			int count = 0;
			int value = 0;
			for(int y = 0; y < height; y++){
				for(int x = 0, o = y * width; x < width; x++){
					if(count <= 0) {
						count = data.read() & 0xFF;
						value = data.read() & 0xFF;
					}
					count--;
					imgData[x + o] = (byte)value;
				}
			}
			data.close();

			data = this.getClass().getResourceAsStream("/c.vth");
			data.skip(this.paletteOffsets[p] & 0xFFFF); // pop open that palette address
			short[] palData = new short[colors];
			for(int x = 0; x < colors; x++){
				short clr = readShort(data);
				int r = (clr & 0x7C00) >> 10;
				r = (r & 0x1F) >> 1;
				int g = (clr & 0x03E0) >> 5;
				g = (g & 0x1F) >> 1;
				int b = (clr & 0x001F);
				b = (b & 0x1F) >> 1;
				clr = (short)(0xF000 | (b << 8) | (g << 4) | r);
				if(x == 0 && alpha)
					clr &= 0x0FFF;
				palData[x] = clr;
			}
			data.close();

			out = new Layer(this, imgData, palData, width, height, alpha, colors);
		} catch (Exception e) {}

		if(this.spriteCount < 256){
			this.spriteKeys[this.spriteCount] = key;
			this.sprites[this.spriteCount] = out;
			this.spriteCount++;
		}
		return out;
	}

	public final Image createImage (int w, int h, String key) {
		Image image = null;
		for(int i = 0; i < this.imageCount; i++){
			if(key.compareTo(this.imageKeys[i]) == 0){
				return this.images[i];
			}
		}
		image = Image.createImage(w, h);
		if(this.imageCount < 256){
			this.imageKeys[this.imageCount] = key;
			this.images[this.imageCount] = image;
			this.imageCount++;
		}
		return image;
	}

	public final Image loadImage (String key) {
		return decodeImage(key, key, 0, null);
	}

	public final Image loadImage (String image, String palette) {
		return decodeImage(image, palette, 0, null);
	}

	/**
	 * Rebuilds a PNG in memory from a packed image, using the d-file header, a palette and the
	 * stored compressed pixel stream, then lets Image.createImage decode it. Both loadImage
	 * overloads pass length 0, so the palette always comes from c.vth by name; a nonzero length
	 * takes raw bytes from palData instead. Results, including null after a failure, are cached
	 * under image + "_" + palette.
	 */
	private Image decodeImage(String image, String palette, int length, byte[] palData) {
		String key = image + "_" + palette;
		int i;
		Image out = null;
		int p = 0;
		for(i = 0; i < this.imageCount; i++){
			if(key.compareTo(this.imageKeys[i]) == 0){
				return this.images[i];
			}
		}
		for(i = 0; i < this.packedImageCount && image.compareTo(this.packedImageNames[i]) != 0; i++);
		if(i == this.packedImageCount)
			return null;

		if(length == 0){
			for(p = 0; p < this.paletteCount && palette.compareTo(this.paletteNames[p]) != 0; p++);
			if(p == this.paletteCount)
				return null;
		}

		try {
			InputStream data = this.getClass().getResourceAsStream("/d" + this.packedImageFiles[i] + ".vth");
			data.skip(this.packedImageOffsets[i]);
			short width = readShort(data);
			short height = readShort(data);
			int depth = data.read();
			int colors = data.read();
			int transparency = data.read();
			boolean alpha = transparency == 1;
			// compSize counts the stored stream that follows the ten-byte header, including its
			// trailing four-byte CRC.
			int compSize = readInt24(data);
			colors++;
			data.close();

			byte[] pal = new byte[colors * 3];
			if(length == 0){
				InputStream pdata = this.getClass().getResourceAsStream("/c.vth");
				pdata.skip(this.paletteOffsets[p] & 0xFFFF);
				// PLTE wants red, green, blue. The low five bits go first and bits 10–14 last,
				// each scaled to eight bits by shifting left 3, so 31 becomes 248.
				for(int x = 0; x < colors * 3;) {
					short clr = readShort(pdata);
					byte a = (byte)(((clr & 0x7C00) >> 10) << 3);
					byte b = (byte)(((clr & 0x03E0) >> 5) << 3);
					byte c = (byte)(((clr & 0x001F)) << 3);
					pal[x++] = c;
					pal[x++] = b;
					pal[x++] = a;
				}
				pdata.close();
			} else {
				for(int x = 0; x < colors * 3;) {
					byte a = 0;
					byte b = 0;
					byte c = 0;
					if(x < length){
						int o = x * 3;
						a = palData[o];
						b = palData[o + 1];
						c = palData[o + 2];
					}
					pal[x++] = a;
					pal[x++] = b;
					pal[x++] = c;
				}
			}

			// building an in memory raw png file
			int oSize = 65 + colors * 3 + compSize; // 65 base, 13 extra if transparent, needed header and such
			if(transparency != 0)
				oSize += 13;
			data = this.getClass().getResourceAsStream("/d" + this.packedImageFiles[i] + ".vth");
			// Skips the ten header bytes read above so that data points at the compressed stream.
			data.skip(this.packedImageOffsets[i] + 10);
			byte[] oData = new byte[oSize];

			int a = 0;
			oData[a++] = (byte)0x89; // png header
			oData[a++] = (byte)'P';
			oData[a++] = (byte)'N';
			oData[a++] = (byte)'G';
			oData[a++] = (byte)0x0D;
			oData[a++] = (byte)0x0A;
			oData[a++] = (byte)0x1A;
			oData[a++] = (byte)0x0A;

			oData[a++] = (byte)0x00; // IHDR header
			oData[a++] = (byte)0x00;
			oData[a++] = (byte)0x00;
			oData[a++] = (byte)0x0D;

			oData[a++] = (byte)'I';
			oData[a++] = (byte)'H';
			oData[a++] = (byte)'D';
			oData[a++] = (byte)'R';
			oData[a++] = (byte)((width >> 24) & 0xFF);
			oData[a++] = (byte)((width >> 16) & 0xFF);
			oData[a++] = (byte)((width >> 8) & 0xFF);
			oData[a++] = (byte)((width) & 0xFF);
			oData[a++] = (byte)((height >> 24) & 0xFF);
			oData[a++] = (byte)((height >> 16) & 0xFF);
			oData[a++] = (byte)((height >> 8) & 0xFF);
			oData[a++] = (byte)((height) & 0xFF);
			oData[a++] = (byte)(depth);
			// Bit depth comes from the header, then color type 3 (indexed), default compression
			// and filter, and no interlace.
			oData[a++] = (byte)0x03;
			oData[a++] = (byte)0x00;
			oData[a++] = (byte)0x00;
			oData[a++] = (byte)0x00;

			// The CRC covers the chunk type and its 13 data bytes, which start at index 12, after
			// the 8-byte signature and the 4-byte length.
			int crc = crc32(oData, 12, 17);
			oData[a++] = (byte)((crc >> 24) & 0xFF);
			oData[a++] = (byte)((crc >> 16) & 0xFF);
			oData[a++] = (byte)((crc >> 8) & 0xFF);
			oData[a++] = (byte)((crc) & 0xFF);

			int plen = colors * 3;
			oData[a++] = (byte)((plen >> 24) & 0xFF); // palette length
			oData[a++] = (byte)((plen >> 16) & 0xFF);
			oData[a++] = (byte)((plen >> 8) & 0xFF);
			oData[a++] = (byte)((plen) & 0xFF);

			oData[a++] = (byte)'P'; // PLTE header
			oData[a++] = (byte)'L';
			oData[a++] = (byte)'T';
			oData[a++] = (byte)'E';
			for(int x = 0; x < colors * 3; x++) oData[a++] = pal[x];

			// Index 37 is where PLTE's type begins: 33 bytes of signature and IHDR plus the
			// chunk's 4-byte length.
			crc = crc32(oData, 37, plen + 4);
			oData[a++] = (byte)((crc >> 24) & 0xFF);
			oData[a++] = (byte)((crc >> 16) & 0xFF);
			oData[a++] = (byte)((crc >> 8) & 0xFF);
			oData[a++] = (byte)((crc) & 0xFF);

			// A one-byte tRNS with value 0 makes palette index 0 fully transparent; the next four
			// bytes fill the CRC slot.
			if(alpha) { // tRNS header chunk
				oData[a++] = (byte)0x00;
				oData[a++] = (byte)0x00;
				oData[a++] = (byte)0x00;
				oData[a++] = (byte)0x01;

				oData[a++] = (byte)'t';
				oData[a++] = (byte)'R';
				oData[a++] = (byte)'N';
				oData[a++] = (byte)'S';
				oData[a++] = (byte)0x00;
				oData[a++] = (byte)0x40;
				oData[a++] = (byte)0xE6;
				oData[a++] = (byte)0xD8;
				oData[a++] = (byte)0x66;
			}

			// The IDAT length excludes the last four copied bytes, which land in the CRC position
			// after the data.
			int cmpSize = compSize - 4;
			oData[a++] = (byte)((cmpSize >> 24) & 0xFF); // compressed size
			oData[a++] = (byte)((cmpSize >> 16) & 0xFF);
			oData[a++] = (byte)((cmpSize >> 8) & 0xFF);
			oData[a++] = (byte)((cmpSize) & 0xFF);

			oData[a++] = (byte)'I'; // IDAT header
			oData[a++] = (byte)'D';
			oData[a++] = (byte)'A';
			oData[a++] = (byte)'T';
			for(int x = 0; x < compSize; x++){
				oData[a++] = (byte)(data.read() & 0xFF);
			}
			data.close();

			// The zero length of the empty IEND chunk; the four bytes after its type are its fixed
			// CRC.
			oData[a++] = (byte)0x00;
			oData[a++] = (byte)0x00;
			oData[a++] = (byte)0x00;
			oData[a++] = (byte)0x00;

			oData[a++] = (byte)'I'; // IEND
			oData[a++] = (byte)'E';
			oData[a++] = (byte)'N';
			oData[a++] = (byte)'D';
			oData[a++] = (byte)0xAE;
			oData[a++] = (byte)'B';
			oData[a++] = (byte)0x60;
			oData[a++] = (byte)0x82;

			out = Image.createImage(oData, 0, a);
		} catch (Exception e) {}
		if(this.imageCount < 256){
			this.imageKeys[this.imageCount] = key;
			this.images[this.imageCount] = out;
			this.imageCount++;
		}
		return out;
	}

	/**
	 * With repeatKeys off, presses are ignored while keyHeld is set, until a release clears it.
	 */
	public synchronized void keyPressed (int keyCode) {
		if(this.keyHeld && !this.repeatKeys)
			return;
		handleKey(keyCode, true);
	}

	public synchronized void keyReleased (int keyCode) {
		handleKey(keyCode, false);
	}

	/**
	 * getGameAction can throw for codes it does not map; action then stays 0, which matches none
	 * of the direction or fire constants. keyHeld follows the last event of any key, so releasing
	 * one key clears it even if another is still down.
	 */
	private void handleKey (int keyCode, boolean state) {
		int action = 0;
		try {
			action = this.getGameAction(keyCode);
		} catch (Exception e) { }
		this.keyHeld = state;
		if(keyCode == FullCanvas.KEY_SOFT_LEFT)
			this.softKeyLeft = state;
		if(keyCode == FullCanvas.KEY_SOFT_RIGHT)
			this.softKeyRight = state;
		if(action == Canvas.UP)
			this.keyUp = state;
		if(action == Canvas.LEFT)
			this.keyLeft = state;
		if(action == Canvas.DOWN)
			this.keyDown = state;
		if(action == Canvas.RIGHT)
			this.keyRight = state;
		if(action == Canvas.FIRE)
			this.keyFire = state;
		if(keyCode == FullCanvas.KEY_NUM0)
			this.key0 = state;
		if(keyCode == FullCanvas.KEY_NUM1)
			this.key1 = state;
		if(keyCode == FullCanvas.KEY_NUM2)
			this.key2 = state;
		if(keyCode == FullCanvas.KEY_NUM3)
			this.key3 = state;
		if(keyCode == FullCanvas.KEY_NUM4)
			this.key4 = state;
		if(keyCode == FullCanvas.KEY_NUM5)
			this.key5 = state;
		if(keyCode == FullCanvas.KEY_NUM6)
			this.key6 = state;
		if(keyCode == FullCanvas.KEY_NUM7)
			this.key7 = state;
		if(keyCode == FullCanvas.KEY_NUM8)
			this.key8 = state;
		if(keyCode == FullCanvas.KEY_NUM9)
			this.key9 = state;
		if(keyCode == FullCanvas.KEY_STAR)
			this.keyStar = state;
	}

	/**
	 * Releases the music and drops the thread reference before calling the onStop hook.
	 */
	public final void stop () {
		if(this.currentMusic != null)
			this.currentMusic.release();
		this.thread = null;
		onStop();
	}

	/**
	 * The new thread executes run once; run then reschedules itself through callSerially, so the
	 * following frames run on the display event thread.
	 */
	public final void startLoop () {
		this.display = Display.getDisplay(this.midlet);
		this.display.setCurrent(this);
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * Calls onPause before stopping the music; wasHidden then holds back updates until paint
	 * replays the music.
	 */
	public void hideNotify () {
		onPause();
		if(this.currentMusic != null)
			this.currentMusic.stop();
		this.wasHidden = true;
	}

	/**
	 * This sleeps only the rest of the frame budget, at least 5 ms, and a late frame runs at once.
	 * lastFrameTime is taken after sleeping: with a 50 ms delay and 30 ms elapsed it sleeps 20.
	 */
	public void run () {
		long time = System.currentTimeMillis();
		long delay = time - this.lastFrameTime;
		if(delay < this.frameDelay){
			delay = this.frameDelay - delay;
			if(delay < 5)
				delay = 5;
			try {
				Thread.sleep(delay);
			} catch (InterruptedException ie) {}
		}
		this.lastFrameTime = System.currentTimeMillis();
		// When not running or hidden, only onUpdate is skipped; repaint and the next callSerially
		// still go out, which keeps the loop alive.
		if(this.running && !this.wasHidden)
			onUpdate();
		this.repaint();
		this.display.callSerially(this);
	}

	public void paint (Graphics g) {

		// The clip uses the logical width and height from b.vth, not screenWidth and screenHeight.
		if(this.running){
			g.setClip(0, 0, this.width, this.height);
			this.renderFrame(g);
		}

		// The first paint after being hidden clears the flag, which lets run resume onUpdate, and
		// restarts the music.
		if(this.wasHidden){
			this.wasHidden = false;
			if(this.currentMusic != null)
				this.currentMusic.replay();
		}
	}

	/**
	 * There is no bounds check, so an index outside 0 to flagCount - 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final int getFlag (int i) {
		return this.flags[i];
	}

	public final void setFlag (int i, int val) {
		this.flags[i] = val;
	}

	/**
	 * Writes the same layout loadResources reads; texts are cut to textLength, and each char keeps
	 * only its low byte. The store is deleted and re-created so the data lands in record 1 again,
	 * and any exception drops the save silently.
	 */
	public final void saveRecords () {
		try {
			RecordStore record;
			int size = this.gridColumns * this.gridRows * (4 + this.textLength) + this.flagCount * 4;
			byte[] b = new byte[size];
			int p = 0;
			for(int i = 0; i < this.gridColumns * this.gridRows; i++) {
				b[p++] = (byte)(BaseCanvas.savedValues[i] & 0xFF);
				b[p++] = (byte)((BaseCanvas.savedValues[i] >> 8) & 0xFF);
				b[p++] = (byte)((BaseCanvas.savedValues[i] >> 16) & 0xFF);
				b[p++] = (byte)((BaseCanvas.savedValues[i] >> 24) & 0xFF);
				for(int j = 0; j < this.textLength; j++) {
					if(j < BaseCanvas.savedTexts[i].length())
						b[p++] = (byte)BaseCanvas.savedTexts[i].charAt(j);
					else
						b[p++] = 0;
				}
			}
			for(int i = 0; i < this.flagCount; i++) {
				b[p++] = (byte)(this.flags[i] & 0xFF);
				b[p++] = (byte)((this.flags[i] >> 8) & 0xFF);
				b[p++] = (byte)((this.flags[i] >> 16) & 0xFF);
				b[p++] = (byte)((this.flags[i] >> 24) & 0xFF);
			}
			RecordStore.deleteRecordStore(this.recordStoreName);
			record = RecordStore.openRecordStore(this.recordStoreName, true);
			record.addRecord(b, 0, size);
			record.closeRecordStore();
		} catch (Exception e) {}
	}

}
