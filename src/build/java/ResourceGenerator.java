import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build-time generator of the game's binary resources: packages, .s2 sprites, the font, the
 * texts, the level packages and the music. It runs before packaging and writes into the build
 * output (args: input folder, output folder). The texts and level maps are the plain files in the
 * input folder. The art is placeholder: every frame is a flat single-colour rectangle; only the
 * font glyphs are drawn, from the JDK's standard sans-serif font.
 */
public final class ResourceGenerator {
	static final int TYPE_MIDI = 3;
	static final int TYPE_SPRITE = 5;
	static final int TYPE_TEXT = 9;
	static final int TYPE_LVL_MAP = 11;
	static final int TYPE_LVL_ITEMS = 12;

	/** Font char map: the fixed indices the code relies on (0 space, 1..10 digits, 17..25), then letters. */
	static final String CHAR_MAP = " 0123456789+,()'%-#.*?/\":!ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzÄÖÜäöüß;&=";
	/** HUD number font (game format 1): space, digits, colon. */
	static final String NUMBER_MAP = " 0123456789:";
	static final String[] LANGUAGES = { "en-us", "de-de" };
	static final int STRING_COUNT = 93;

	static File in, out;

	public static void main(String[] args) throws IOException {
		in = new File(args[0]);
		out = new File(args[1]);
		out.mkdirs();

		write("bricks.s2", bricks());
		write("all", pkg(sprite(0, 40, 40, 4, 0x2060C0), sprite(1, 10, 14, 4, 0xFFD000),
				sprite(2, 20, 20, 0, 0x505050, 0xFFC000)));
		write("splash.s2", s2(240, 120, null, frames(240, 120, 1, 0x1040A0)));
		write("font", pkg(entry(TYPE_SPRITE, 0, font(CHAR_MAP, 16, 10, 0, 20, 2))));
		write("txt", texts());
		write("menu", pkg(entry(TYPE_SPRITE, 0, s2(48, 48, null, frames(48, 48, 0, 0x1A5A90, 0x4A6A27, 0x9A2B25, 0x7E6C44))),
				sprite(1, 24, 12, 1, 0x0D58FF), sprite(2, 24, 12, 1, 0xFF2600), sprite(3, 24, 12, 1, 0xFFFF04),
				sprite(4, 24, 12, 1, 0x5BEB00), sprite(5, 240, 80, 1, 0xE08020), entry(TYPE_MIDI, 35, midi(60, 64, 67, 72))));
		write("title.s2", s2(360, 360, null, frames(360, 360, 1, 0x3050D0)));
		write("win", pkg(sprite(0, 360, 360, 1, 0x30A040), entry(TYPE_MIDI, 34, midi(72, 76, 79, 84))));
		write("lose", pkg(sprite(0, 360, 360, 1, 0x802020), entry(TYPE_MIDI, 34, midi(64, 62, 60, 55))));

		write("game", game());
		int[][] worldColors = { { 0x8A6A3A, 0x5A3A1A, 0x40A040 }, { 0x6A8A2A, 0x3A5A0A, 0xE0A020 },
				{ 0x8A3A2A, 0x5A1A0A, 0xFFD0A0 }, { 0x9A8A5A, 0x6A5A2A, 0x80C0FF } };
		for (int w = 0; w < 4; w++)
			write("w" + w, pkg(sprite(0, 64, 32, 2, 0xFFFFFF), sprite(1, 6, 6, 3, worldColors[w][2]),
					entry(TYPE_SPRITE, 2, s2(48, 48, new byte[][] { sequences(0, new int[] { 1, 2 }, new int[] { 2 }) },
							frames(48, 48, 0, worldColors[w][0], worldColors[w][1])))));
		for (int l = 0; l < 2; l++)
			write("l" + l, level(Files.readAllLines(new File(in, "levels/l" + l + ".txt").toPath(), StandardCharsets.UTF_8)));
	}

	/**
	 * /game: robots, player, crate, timer, bomb, stability gauge, seven particle sprites and the
	 * door (ids 0..13), the HUD number font (14) and the game music (33). Ref point 0 is each
	 * sprite's bottom centre.
	 */
	static byte[] game() throws IOException {
		int[] player = new int[18];
		player[0] = 12;
		player[1] = 36;
		for (int k = 1; k < 9; k++)
			player[2 * k + 1] = -36;
		int[] r = { 1 }, m = { -1 };
		return pkg(entry(TYPE_SPRITE, 0, s2(32, 32, new byte[][] { refPoints(16, 32), sequences(4, new int[] { 1, 2 }, new int[] { 1, 2 }) },
						frames(32, 32, 0, 0x909090, 0x606060))),
				entry(TYPE_SPRITE, 1, s2(24, 36, new byte[][] { refPoints16(player), sequences(4, r, m, r, m, r, m, r, r) },
						frames(24, 36, 1, 0xE04040))),
				entry(TYPE_SPRITE, 2, s2(40, 40, new byte[][] { refPoints(20, 40),
						sequences(4, new int[] { 1 }, new int[] { 2, 3 }, new int[] { 4, 4, 4, 4 }) },
						frames(40, 40, 0, 0xA06030, 0x4040FF, 0xC0C0C0, 0xF0F0F0))),
				sprite(3, 16, 16, 1, 0xFFFFFF),
				entry(TYPE_SPRITE, 4, s2(16, 16, new byte[][] { refPoints(8, 16) }, frames(16, 16, 1, 0x202020))),
				entry(TYPE_SPRITE, 5, s2(12, 64, null, frames(12, 64, 0, 0x404040, 0xFF4000))),
				sprite(6, 8, 8, 4, 0xFFFF80), sprite(7, 8, 8, 4, 0xA0A0A0), sprite(8, 4, 4, 1, 0xFFA000),
				sprite(9, 8, 8, 4, 0xC0C0C0), sprite(10, 12, 12, 4, 0x804020), sprite(11, 8, 8, 4, 0x808080),
				sprite(12, 6, 6, 4, 0xFFFFFF),
				entry(TYPE_SPRITE, 13, s2(48, 96, new byte[][] { refPoints(24, 96) }, frames(48, 96, 1, 0x603010))),
				entry(TYPE_SPRITE, 14, font(NUMBER_MAP, 14, 10, 1, 14, 0)), entry(TYPE_MIDI, 33, midi(67, 69, 71, 72, 74, 72)));
	}

	/**
	 * A level package from its text: after a line "map" the rows of tile numbers (one digit a
	 * cell), after a line "items" one item a line: class, type, x, y (1/32 tile), sprite id and
	 * two parameters. Lines starting with '#' are comments.
	 */
	static byte[] level(List<String> lines) {
		List<String> rows = new ArrayList<>(), items = new ArrayList<>();
		List<String> section = null;
		for (String line : lines) {
			line = line.trim();
			if (line.equals("map"))
				section = rows;
			else if (line.equals("items"))
				section = items;
			else if (line.length() > 0 && !line.startsWith("#"))
				section.add(line);
		}
		ByteArrayOutputStream map = new ByteArrayOutputStream();
		u16(map, rows.size());
		u16(map, rows.get(0).length());
		for (String row : rows)
			for (char c : row.toCharArray())
				map.write(c - '0');
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		u16(list, items.size());
		for (String item : items) {
			String[] v = item.split("\\s+");
			list.write(Integer.parseInt(v[0]));
			list.write(Integer.parseInt(v[1]));
			u16(list, Integer.parseInt(v[2]));
			u16(list, Integer.parseInt(v[3]));
			for (int i = 4; i < 7; i++)
				list.write(Integer.parseInt(v[i]));
		}
		return pkg(entry(TYPE_LVL_MAP, 0, map.toByteArray()), entry(TYPE_LVL_ITEMS, 1, list.toByteArray()));
	}

	/** 18 frames: frame colour*3 + width, 12*width x 17 px, colours 0..4 of BRICK_COLORS, 5 the grey filler. */
	static byte[] bricks() throws IOException {
		int[] colors = { 0x0D58FF, 0xFF2600, 0xFFFF04, 0x5BEB00, 0x666666, 0xC0C0C0 };
		List<byte[]> frames = new ArrayList<>();
		for (int f = 0; f < 18; f++)
			frames.add(png(rect(12 * (f % 3 + 1), 17, colors[f / 3])));
		return s2(12, 17, null, frames);
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream o = new FileOutputStream(new File(out, name))) {
			o.write(data);
		}
	}

	// ---------------------------------------------------------------- packages

	/** A package entry: { type, id, body }. */
	static Object[] entry(int type, int id, byte[] body) {
		return new Object[] { type, id, body };
	}

	/** A package entry holding a sprite of count flat frames (count 0: one frame per colour). */
	static Object[] sprite(int id, int w, int h, int count, int... colors) throws IOException {
		return entry(TYPE_SPRITE, id, s2(w, h, null, frames(w, h, count, colors)));
	}

	static byte[] pkg(Object[]... entries) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		u32(o, 6 * entries.length);
		u16(o, entries.length);
		for (Object[] e : entries) {
			u32(o, ((byte[]) e[2]).length);
			o.write((Integer) e[0]);
			o.write((Integer) e[1]);
		}
		for (Object[] e : entries)
			o.write((byte[]) e[2], 0, ((byte[]) e[2]).length);
		return o.toByteArray();
	}

	// ---------------------------------------------------------------- sprites

	/** Header chunk: s8 id, length u16 for negative ids else u8, body. */
	static byte[] chunk(int id, byte[] body) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(id);
		if ((byte) id < 0)
			u16(o, body.length);
		else
			o.write(body.length);
		o.write(body, 0, body.length);
		return o.toByteArray();
	}

	/** Ref points as 8-bit (chunk 2) pairs. */
	static byte[] refPoints(int... xy) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int v : xy)
			o.write(v);
		return chunk(2, o.toByteArray());
	}

	/** Ref points as 16-bit (chunk -8) pairs; negative values are stored in two's complement. */
	static byte[] refPoints16(int... xy) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int v : xy)
			u16(o, v);
		return chunk(-8, o.toByteArray());
	}

	/** Frame sequences (chunk -1): ticks per frame, then each sequence's frame numbers. */
	static byte[] sequences(int ticks, int[]... seqs) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(seqs.length);
		for (int[] s : seqs) {
			o.write(ticks);
			o.write(s.length);
			for (int f : s)
				o.write(f);
		}
		return chunk(-1, o.toByteArray());
	}

	/** A .s2 sprite: header, the given header chunks, then one frame record per stripped PNG. */
	static byte[] s2(int boxW, int boxH, byte[][] chunks, List<byte[]> frames) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(frames.size());
		u16(o, boxW);
		u16(o, boxH);
		o.write(chunks == null ? 0 : chunks.length);
		if (chunks != null)
			for (byte[] c : chunks)
				o.write(c, 0, c.length);
		for (byte[] png : frames) {
			o.write(0);
			o.write(0);
			o.write(0);
			u32(o, png.length);
			o.write(png, 0, png.length);
		}
		return o.toByteArray();
	}

	/** count frames of w x h, each flat; colours repeat in order (count 0: one frame per colour). */
	static List<byte[]> frames(int w, int h, int count, int... colors) throws IOException {
		List<byte[]> l = new ArrayList<>();
		for (int i = 0; i < Math.max(count, colors.length); i++)
			l.add(png(rect(w, h, colors[i % colors.length])));
		return l;
	}

	static BufferedImage rect(int w, int h, int color) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(color));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	/** The PNG file without its 8-byte signature and its 12-byte IEND chunk, as the .s2 stores it. */
	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		byte[] b = o.toByteArray();
		byte[] s = new byte[b.length - 20];
		System.arraycopy(b, 8, s, 0, s.length);
		return s;
	}

	// ---------------------------------------------------------------- font and texts

	/**
	 * A font sprite: char map chunk, ref points (spacing, line height) and (0, y offset), and one
	 * glyph frame per map char after the space, white with a dark outline, height px high.
	 */
	static byte[] font(String map, int size, int boxW, int spacing, int lineHeight, int yOffset) throws IOException {
		Font f = new Font(Font.SANS_SERIF, Font.BOLD, size - 3);
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = scratch.createGraphics().getFontMetrics(f);
		List<byte[]> frames = new ArrayList<>();
		for (int i = 1; i < map.length(); i++) {
			String c = map.substring(i, i + 1);
			BufferedImage img = new BufferedImage(fm.stringWidth(c) + 2, size, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setFont(f);
			int base = size - 1 - fm.getDescent();
			g.setColor(new Color(0x202020));
			for (int d = 0; d < 4; d++)
				g.drawString(c, 1 + (d == 0 ? -1 : d == 1 ? 1 : 0), base + (d == 2 ? -1 : d == 3 ? 1 : 0));
			g.setColor(Color.WHITE);
			g.drawString(c, 1, base);
			g.dispose();
			frames.add(png(img));
		}
		byte[] chars = map.getBytes(StandardCharsets.UTF_16LE);
		return s2(boxW, size, new byte[][] { refPoints(spacing, lineHeight, 0, yOffset), chunk(-3, chars) }, frames);
	}

	/** /txt: one type-9 entry per language, in LANGUAGES order. */
	static byte[] texts() throws IOException {
		Object[][] entries = new Object[LANGUAGES.length][];
		for (int i = 0; i < LANGUAGES.length; i++)
			entries[i] = entry(TYPE_TEXT, i, language(LANGUAGES[i],
					Files.readAllLines(new File(in, "txt/" + LANGUAGES[i] + ".txt").toPath(), StandardCharsets.UTF_8)));
		return pkg(entries);
	}

	/**
	 * A language entry: code, counts, string offsets, forced breaks, then the text as char-map
	 * indices. A "\n" in a line is a forced break and is left out of the text.
	 */
	static byte[] language(String code, List<String> lines) throws IOException {
		if (lines.size() != STRING_COUNT)
			throw new IOException(code + ": " + lines.size() + " strings, expected " + STRING_COUNT);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>(), breaks = new ArrayList<>();
		for (String line : lines) {
			offsets.add(text.size());
			String[] parts = line.split("\\\\n", -1);
			for (int p = 0; p < parts.length; p++) {
				if (p > 0)
					breaks.add(text.size());
				for (char c : parts[p].toCharArray()) {
					int index = CHAR_MAP.indexOf(c);
					if (index < 0)
						throw new IOException(code + ": char '" + c + "' is not in the char map: " + line);
					text.write(index);
				}
			}
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] c = (code + "     ").substring(0, 5).getBytes(StandardCharsets.UTF_16LE);
		o.write(c, 0, c.length);
		u16(o, lines.size());
		u16(o, breaks.size());
		u16(o, 0);
		u16(o, 0);
		u16(o, text.size());
		for (int v : offsets)
			u16(o, v);
		for (int v : breaks)
			u16(o, v);
		o.write(text.toByteArray());
		return o.toByteArray();
	}

	// ---------------------------------------------------------------- music

	/** A one-track MIDI file that plays the given notes, a quarter note each. */
	static byte[] midi(int... notes) {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (int n : notes) {
			track.write(new byte[] { 0, (byte) 0x90, (byte) n, 0x50, 0x60, (byte) 0x80, (byte) n, 0x40 }, 0, 8);
		}
		track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 }, 0, 4);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write("MThd".getBytes(StandardCharsets.US_ASCII), 0, 4);
		u32(o, 6);
		u16(o, 0);
		u16(o, 1);
		u16(o, 0x60);
		o.write("MTrk".getBytes(StandardCharsets.US_ASCII), 0, 4);
		u32(o, track.size());
		o.write(track.toByteArray(), 0, track.size());
		return o.toByteArray();
	}

	// ---------------------------------------------------------------- big-endian writers

	static void u16(ByteArrayOutputStream o, int v) {
		o.write(v >> 8);
		o.write(v);
	}

	static void u32(ByteArrayOutputStream o, int v) {
		u16(o, v >>> 16);
		u16(o, v);
	}
}
