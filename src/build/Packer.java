/*
 * Builds the game's binary resource files from tab-separated text sources: the first argument
 * names the source directory, the second the output directory. main reads index.txt and teams.txt
 * first, because the colour names from teams.txt must be in the colours map before any palette or
 * flag is resolved. It then fills one Buf per file, plus a table Buf per file that pairs each name
 * with its offset. flag and midi build two of the models. The index b.vth is built last, because
 * it holds those tables and their counts.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource files from the readable sources in src/main/vth:
 * b.vth (index), c.vth (palettes), d0.vth (images), a.vth (clips), e0.vth (data models).
 * Run by the build: java src/build/Packer.java src/main/vth target/classes
 * Numbers are little-endian, lengths 3 bytes, strings Latin-1 with each byte inverted and a 0 end.
 */
public class Packer {
	/**
	 * Set by main before the first call to lines, which resolves every source name against it.
	 */
	static Path src;
	static final String[] LANGS = {"EN", "FR", "DE", "ES", "PT", "IT"};

	/** A byte buffer with the writers of the .vth formats. */
	static class Buf extends ByteArrayOutputStream {
		/**
		 * write keeps only the low 8 bits, so the chained shifts write little-endian; s(0x1234)
		 * writes 0x34, then 0x12.
		 */
		Buf b(int v) { write(v); return this; }
		Buf s(int v) { return b(v).b(v >> 8); }
		Buf i24(int v) { return s(v).b(v >> 16); }
		Buf i32(int v) { return s(v).s(v >> 16); }
		Buf str(String t) {
			for (char c : t.toCharArray()) {
				// 0 would clash with the terminator and 255 would invert to 0, so both are
				// refused; 'A' (65) is stored as 190.
				if (c < 1 || c > 254) throw new IllegalArgumentException("not storable in Latin-1: " + t);
				b(255 - c);
			}
			return b(0);
		}
		Buf bytes(byte[] d) { write(d, 0, d.length); return this; }
	}

	/** Non-empty lines that do not start with '#', split on tabs. */
	static List<String[]> lines(String file) throws Exception {
		List<String[]> out = new ArrayList<>();
		for (String l : Files.readAllLines(src.resolve(file), StandardCharsets.UTF_8))
			if (!l.trim().isEmpty() && !l.startsWith("#")) out.add(l.split("\t"));
		return out;
	}

	static int[] ints(String t) {
		// A blank string still splits to one empty field, which parseInt rejects.
		String[] p = t.trim().split("\\s+");
		int[] v = new int[p.length];
		for (int i = 0; i < p.length; i++) v[i] = Integer.parseInt(p[i]);
		return v;
	}

	/**
	 * Colour names from the teams.txt "colour" rows, mapped to 0xRRGGBB.
	 */
	static Map<String, Integer> colours = new HashMap<>();

	static int colour(String t) {
		Integer c = colours.get(t);
		// Names not in the map are read as hex, so "FF0000" works directly.
		return c != null ? c : Integer.parseInt(t, 16);
	}

	/** 0xRRGGBB to the 15-bit palette word: red in bits 0-4, green 5-9, blue 10-14. */
	static int word(int rgb) {
		// Keeps the top 5 bits of each channel: 0xFF8000 gives red 31, green 16, blue 0, so 31 |
		// 16 << 5 = 543.
		return ((rgb >> 19) & 31) | (((rgb >> 11) & 31) << 5) | (((rgb >> 3) & 31) << 10);
	}

	public static void main(String[] args) throws Exception {
		src = Paths.get(args[0]);
		Path out = Paths.get(args[1]);
		Files.createDirectories(out);
		Map<String, String> index = new HashMap<>();
		// A key with no value maps to "", which parseInt rejects if the key is read as a number.
		for (String[] l : lines("index.txt")) index.put(l[0], l.length > 1 ? l[1] : "");
		List<String[]> teams = new ArrayList<>(), flags = new ArrayList<>();
		int slots = 0;
		for (String[] l : lines("teams.txt")) {
			if (l[0].equals("colour")) colours.put(l[1], Integer.parseInt(l[2], 16));
			if (l[0].equals("team")) { teams.add(l); flags.add(l); }
			// Bare flag rows are padded so that their spec sits at index 5, as it does in team
			// rows, and flag() can read t[5] for both.
			if (l[0].equals("flag")) flags.add(new String[] {"", "", "", "", "", l[1]});
			if (l[0].equals("slots")) slots = Integer.parseInt(l[1]);
		}

		// c.vth: palettes; b.vth lists each name with the offset of its colours
		Buf c = new Buf(), palTable = new Buf();
		int palCount = 0;
		Map<String, String[]> pals = new HashMap<>();
		// A line holds names, then ':', then colours. Every name before the colon gets the same
		// byte offset, because c.size() is read before the shared run is written.
		for (String[] l : lines("palettes.txt")) {
			String[] p = l[0].split(":");
			String[] cols = p[1].trim().split("\\s+");
			for (String n : p[0].trim().split("\\s+")) {
				palTable.str(n).s(c.size());
				pals.put(n, cols);
				palCount++;
			}
			for (String col : cols) c.s(word(colour(col)));
		}
		// Each team gets two palettes, named team name + "1" and + "2". Each is a copy of PLAYER
		// with entries 1 and 2 replaced by that kit's two colours, so PLAYER must be defined in
		// palettes.txt. The clone keeps PLAYER itself unchanged.
		for (String[] t : teams) {
			for (int k = 1; k <= 2; k++) {
				String[] kit = t[2 + k].split("/");
				String[] cols = pals.get("PLAYER").clone();
				cols[1] = kit[0];
				cols[2] = kit[1];
				palTable.str(t[1] + k).s(c.size());
				palCount++;
				for (String col : cols) c.s(word(colour(col)));
			}
		}

		// d0.vth: blank images, all pixels index 0 and index 0 transparent
		Buf d = new Buf(), imgTable = new Buf();
		List<String[]> images = lines("images.txt");
		for (String[] l : images) {
			int w = Integer.parseInt(l[1]), h = Integer.parseInt(l[2]);
			imgTable.str(l[0]).i24(d.size()).b(0);
			if (l.length > 3 && l[3].equals("rle")) {
				// texture for loadTexture: w, h, depth, colours-1, transparency, then (count, index) runs
				d.s(w).s(h).b(8).b(Integer.parseInt(l[4]) - 1).b(1);
				// Runs hold at most 255 pixels: 16x16 = 256 gives (255, 0), then (1, 0).
				for (int left = w * h; left > 0; left -= 255) d.b(Math.min(left, 255)).b(0);
			} else {
				// PNG parts for loadImage: w, h, depth 1, 1 colour, transparent, size, IDAT data + CRC
				byte[] raw = new byte[h * (1 + (w + 7) / 8)];
				Deflater z = new Deflater(9);
				z.setInput(raw);
				z.finish();
				// Leaves headroom so that the single deflate call has room for the whole
				// compressed all-zero stream.
				byte[] tmp = new byte[raw.length + 64];
				int n = z.deflate(tmp);
				z.end();
				CRC32 crc = new CRC32();
				// A PNG chunk's CRC covers its type as well as its data.
				crc.update("IDAT".getBytes(StandardCharsets.US_ASCII));
				crc.update(tmp, 0, n);
				int v = (int) crc.getValue();
				// The size n + 4 counts the data plus the CRC. The CRC is then written big-endian,
				// as PNG requires, unlike the rest of the file.
				d.s(w).s(h).b(1).b(0).b(1).i24(n + 4);
				d.write(tmp, 0, n);
				d.b(v >>> 24).b(v >>> 16).b(v >>> 8).b(v);
			}
		}

		// a.vth: clips back to back, each a 3-byte size then 64x64 frames without parts
		Buf a = new Buf(), clipTable = new Buf();
		List<String[]> clips = lines("clips.txt");
		for (String[] l : clips) {
			int frames = Integer.parseInt(l[1]);
			clipTable.str(l[0]).i24(a.size());
			// The size is 5 header bytes (two shorts and the frame count) plus 10 per frame (1 + 2
			// + 2 + 2 + 2 + 1). The count is one byte.
			a.i24(5 + 10 * frames).s(64).s(64).b(frames);
			for (int f = 0; f < frames; f++) a.b(1).s(0).s(0).s(64).s(64).b(0);
		}

		// e0.vth: data models, each a 3-byte length then the data
		Map<String, Buf> models = new LinkedHashMap<>();
		// FS, FB: space width, line height (and FB's column width), then (code, width) of every
		// glyph in strip order, then 0xFF
		Map<String, int[]> widths = new LinkedHashMap<>();
		String font = null;
		for (String[] l : lines("fonts.txt")) {
			if (l[0].equals("font")) {
				font = l[1];
				Buf f = new Buf();
				// The numbers after the font name become its header bytes.
				for (int i = 2; i < l.length; i++) f.b(Integer.parseInt(l[i]));
				models.put(font, f);
				widths.put(font, new int[256]);
			}
			// "default" overwrites all 256 widths, so it must come before that font's "width"
			// rows.
			if (l[0].equals("default")) Arrays.fill(widths.get(font), Integer.parseInt(l[1]));
			if (l[0].equals("width")) for (char ch : l[2].toCharArray()) widths.get(font)[ch] = Integer.parseInt(l[1]);
		}
		for (String f : widths.keySet()) {
			// Writes codes 33 to 254 and skips 127 to 160. Space is left out because its width is
			// in the header.
			for (int ch = 33; ch < 255; ch++)
				if (ch < 127 || ch > 160) models.get(f).b(ch).b(widths.get(f)[ch]);
			models.get(f).b(0xFF);
		}
		Buf lang = new Buf();
		for (String[] l : lines("L.txt")) for (String n : l) lang.str(n);
		models.put("L", lang);
		for (String lg : LANGS) {
			List<String[]> tx = lines("T_" + lg + ".txt");
			Buf t = new Buf().b(tx.size());
			// Each entry is 0, the id byte, 0, then the string. The count is a single byte.
			for (String[] l : tx) t.b(0).b(Integer.parseInt(l[0])).b(0).str(l[1]);
			models.put("T_" + lg, t);
		}
		Buf col = new Buf();
		for (String[] l : lines("C.txt")) col.i32(Integer.parseInt(l[0].trim(), 16));
		models.put("C", col);
		Buf fl = new Buf().b(flags.size());
		for (String[] t : flags) flag(fl, t[5]);
		models.put("F", fl);
		// The count covers the listed teams plus the empty slots, but only the listed teams get
		// entries.
		Buf tm = new Buf().b(teams.size() + slots);
		for (String[] t : teams) tm.str(t[1]).b(Integer.parseInt(t[2]));
		models.put("T", tm);
		List<String[]> names = lines("TM.txt");
		for (int i = 0; i < LANGS.length; i++) {
			Buf n = new Buf().b(names.size());
			// Column 0 is the key, and columns 1 to 6 follow LANGS order.
			for (String[] l : names) n.str(l[1 + i]);
			models.put("TM_" + LANGS[i], n);
		}
		Buf p = new Buf();
		for (String[] l : lines("P.txt")) {
			// The three columns together must give exactly 77 numbers, and each is stored as one
			// byte.
			int[] v = ints(l[1] + " " + l[2] + " " + l[3]);
			if (v.length != 77) throw new IllegalArgumentException("formation " + l[0] + " needs 77 numbers");
			for (int x : v) p.b(x);
		}
		models.put("P", p);
		List<String[]> pl = lines("PLINES.txt");
		// The count is the number of lines, not the number of values.
		Buf pls = new Buf().s(pl.size());
		for (String[] l : pl) for (int x : ints(l[0])) pls.s(x);
		models.put("PLINES", pls);
		Map<String, int[]> map = new HashMap<>();
		for (String[] l : lines("P1.txt")) map.put(l[0], ints(String.join(" ", Arrays.copyOfRange(l, 1, l.length))));
		// P1.txt needs "map", "sheet" and "fill" rows. The header is map w, h, sheet w, h and a 0,
		// then w * h copies of the first fill value.
		Buf p1 = new Buf().s(map.get("map")[0]).s(map.get("map")[1]).s(map.get("sheet")[0]).s(map.get("sheet")[1]).b(0);
		for (int i = map.get("map")[0] * map.get("map")[1]; i > 0; i--) p1.s(map.get("fill")[0]);
		models.put("P1", p1);
		models.put("MENU", midi());

		Buf e = new Buf(), modelTable = new Buf();
		// The LinkedHashMap keeps insertion order, so the table and the data in e0.vth list the
		// models in the same order.
		for (Map.Entry<String, Buf> m : models.entrySet()) {
			modelTable.str(m.getKey()).i24(e.size()).b(0);
			// A table offset points at the model's 3-byte length, not at its data.
			e.i24(m.getValue().size()).bytes(m.getValue().toByteArray());
		}

		// b.vth: the index, read field by field by BaseCanvas.loadResources
		Buf b = new Buf();
		// The section order must match the order in which the reader consumes b.vth.
		b.s(palCount).bytes(palTable.toByteArray());
		b.s(images.size()).bytes(imgTable.toByteArray());
		b.s(clips.size()).bytes(clipTable.toByteArray());
		b.s(models.size()).bytes(modelTable.toByteArray());
		b.b(Integer.parseInt(index.get("screen"))).b(Integer.parseInt(index.get("gridColumns")));
		b.b(Integer.parseInt(index.get("textLength"))).str(index.get("recordStore"));
		b.b(Integer.parseInt(index.get("gridRows"))).s(Integer.parseInt(index.get("flagCount")));
		b.s(Integer.parseInt(index.get("width"))).s(Integer.parseInt(index.get("height")));
		b.b(Integer.parseInt(index.get("fps")));
		// The three strings end the index, each inverted and terminated by str.
		b.str(index.get("title")).str(index.get("subtitle")).str(index.get("credits"));

		Files.write(out.resolve("b.vth"), b.toByteArray());
		Files.write(out.resolve("c.vth"), c.toByteArray());
		Files.write(out.resolve("d0.vth"), d.toByteArray());
		Files.write(out.resolve("a.vth"), a.toByteArray());
		Files.write(out.resolve("e0.vth"), e.toByteArray());
	}

	/** One flag of model F: base colour, shape count, shapes (type, colour, coordinates). */
	static void flag(Buf out, String spec) {
		// The text before the first ';' is either a single base colour or a pattern keyword with
		// its colours. Each later ';' part is one explicit shape.
		String[] parts = spec.split(";");
		String[] f = parts[0].trim().split("\\s+");
		List<String> shapes = new ArrayList<>();
		String base = f[0];
		// Only a multi-word first part is a pattern. "V r w b" gives base w and two 4-wide
		// stripes, r at x 0 and b at x 8, on a 12x10 field.
		switch (f.length > 1 ? f[0] : "") {
			case "V": base = f[2]; shapes.add("rect " + f[1] + " 0 0 4 10"); shapes.add("rect " + f[3] + " 8 0 4 10"); break;
			case "H": base = f[2]; shapes.add("rect " + f[1] + " 0 0 12 3"); shapes.add("rect " + f[3] + " 0 7 12 3"); break;
			case "H2": base = f[1]; shapes.add("rect " + f[2] + " 0 5 12 5"); break;
			case "N": base = f[1]; shapes.add("rect " + f[2] + " 3 0 2 10"); shapes.add("rect " + f[2] + " 0 4 12 2"); break;
			case "N2": base = f[1];
				shapes.add("rect " + f[2] + " 2 0 4 10"); shapes.add("rect " + f[2] + " 0 3 12 4");
				shapes.add("rect " + f[3] + " 3 0 2 10"); shapes.add("rect " + f[3] + " 0 4 12 2"); break;
			case "X": base = f[1]; shapes.add("rect " + f[2] + " 5 0 2 10"); shapes.add("rect " + f[2] + " 0 4 12 2"); break;
			case "D": base = f[1]; shapes.add("rect " + f[2] + " 4 3 4 4"); break;
		}
		for (int i = 1; i < parts.length; i++) shapes.add(parts[i].trim());
		// The shape count is one byte, written before the shapes.
		out.i32(colour(base)).b(shapes.size());
		for (String s : shapes) {
			String[] w = s.split("\\s+");
			int type = Arrays.asList("rect", "line", "dot", "tri").indexOf(w[0]);
			if (type < 0) throw new IllegalArgumentException("unknown flag shape: " + s);
			out.b(type).i32(colour(w[1]));
			// Coordinates are stored as bytes after the colour.
			for (int i = 2; i < w.length; i++) out.b(Integer.parseInt(w[i]));
		}
	}

	/** MENU.txt as a Standard MIDI File: format 0, 96 ticks per quarter note. */
	static Buf midi() throws Exception {
		Map<String, String> m = new HashMap<>();
		for (String[] l : lines("MENU.txt")) m.put(l[0], l[1]);
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		// The tempo in beats per minute becomes microseconds per quarter note: 120 gives 500000.
		int tempo = 60000000 / Integer.parseInt(m.get("tempo"));
		t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
		t.write(new byte[] {0, (byte) 0xC0, (byte) Integer.parseInt(m.get("program"))});
		String[] n = m.get("notes").trim().split("\\s+");
		int delta = 0;
		for (int i = 0; i < n.length; i += 2) {
			// One duration unit is 48 ticks, an eighth note at 96 ticks per quarter.
			int len = 48 * Integer.parseInt(n[i + 1]);
			if (n[i].equals("R")) { delta += len; continue; }
			// The letter's position in the string gives its semitone, and the last character is
			// the octave: C4 gives 0 + 12 * 5 = 60.
			int key = "C D EF G A B".indexOf(n[i].charAt(0)) + (n[i].charAt(1) == '#' ? 1 : 0);
			key += 12 * (n[i].charAt(n[i].length() - 1) - '0' + 1);
			// Rests add to delta, so the next note-on waits for them, and delta is cleared once it
			// is written.
			vlq(t, delta);
			t.write(new byte[] {(byte) 0x90, (byte) key, 100});
			vlq(t, len);
			t.write(new byte[] {(byte) 0x80, (byte) key, 0});
			delta = 0;
		}
		// Any trailing rest delays the end-of-track event.
		vlq(t, delta);
		t.write(new byte[] {(byte) 0xFF, 0x2F, 0});
		Buf f = new Buf();
		// Header length 6, format 0, one track, 96 ticks per quarter note.
		f.bytes("MThd".getBytes(StandardCharsets.US_ASCII)).bytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
		int len = t.size();
		f.bytes("MTrk".getBytes(StandardCharsets.US_ASCII)).b(len >>> 24).b(len >>> 16).b(len >>> 8).b(len);
		return f.bytes(t.toByteArray());
	}

	/** A MIDI variable-length number. */
	static void vlq(ByteArrayOutputStream t, int v) {
		// Packs 7-bit groups into an int, highest first, setting bit 7 on every group but the
		// last, then writes its low byte first. For 200: 0x48, then 0x4881, written as 0x81, 0x48.
		int bytes = v & 0x7F;
		while ((v >>= 7) > 0) bytes = (bytes << 8) | 0x80 | (v & 0x7F);
		while (true) {
			t.write(bytes);
			if ((bytes & 0x80) == 0) break;
			bytes >>>= 8;
		}
	}
}
