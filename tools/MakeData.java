import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files and placeholder images into src/main/resources/bin/. Run it from
 * the project root: java tools/MakeData.java
 */
public class MakeData {

	static final File OUT = new File("src/main/resources/bin");

	static final int SCENES = 2;

	/** Role record: category, index, flags, action, hit points, script, animation, animation action, x, y, direction, width, height. */
	static final short[][][] ROLES = {
			{ { 0, 0, 26, 0, 3, -1, 0, 0, 56, 56, 0, 16, 16 }, // hero
					{ 1, 1, 26, 0, 1, 1, 1, 0, 88, 56, 0, 16, 16 }, // elder: local script 0
					{ 2, 2, 26, 0, 3, -1, 2, 2, 200, 56, 2, 16, 16 }, // bandit, facing left
					{ 14, 3, 10, 0, 1, 0, -1, 0, 56, 120, 0, 32, 32 }, // area to scene 1: shared script 0
					{ 5, 4, 154, 0, 1, 2, 3, 0, 24, 24, 0, 16, 16 } }, // lamp, flag 128: local script 1
			{ { 0, 0, 26, 0, 3, -1, 0, 0, 40, 40, 0, 16, 16 },
					{ 6, 1, 26, 0, 1, 1, 4, 2, 72, 40, 2, 16, 16 } } }; // villager: local script 0

	/** Animation bits per scene: hero, elder, bandit, lamp in scene 0; hero, villager in scene 1. */
	static final long[] FLAG_WORDS = { 0xF000000000000000L, 0, 0x8800000000000000L, 0 };

	static final String[] ANIMATIONS = { "hero", "elder", "bandit", "lamp", "villager" };

	static final Color[] ANIMATION_COLORS = { new Color(0x3060e0), new Color(0xc0a060),
			new Color(0xc03030), new Color(0xf0d020), new Color(0x40a040) };

	/** Per category 0 to 14: first, draw layer, flags (2 respawns, 16 is an area). */
	static final byte[][] TABLE = { { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 },
			{ 0, 0, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 },
			{ 0, 1, 0 }, { 0, 1, 2 }, { 0, 0, 16 } };

	/** Block 0 is shared by all scenes, block n + 1 is scene n's. Pages break by width, not at /N. */
	static final String[][] TEXTS = {
			{ "前方便是/C2西郊/C-，/N一路小心。" },
			{ "/C3老者：/C-少侠，近来东郊/N不太平，林中有/C1恶徒/C-出没。要去西郊，就走南边的/F1小路/F-。",
					"天色不早了，/N老夫要回去歇息了。少侠保重，明日再会。", "天亮了！/N又是新的一天。" },
			{ "少侠一路辛苦，/N西郊的恶徒已被赶走，多谢相助！" } };

	public static void main(String[] args) throws IOException {
		OUT.mkdirs();
		byte[][] scenes = new byte[SCENES][];
		for (int i = 0; i < SCENES; i++)
			scenes[i] = scene(ROLES[i]);
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		for (byte[] scene : scenes)
			records.write(scene);
		write("scenes.bin", records.toByteArray());
		write("config.bin", config(scenes));
		write("map.bin", join(null, new byte[][] { map(20, 16, 0), map(24, 20, 1) }));
		write("animation.bin", animations());
		write("script.bin", scripts());
		image("tiles", 64, 16, new Color[] { new Color(0x58a038), new Color(0x707070),
				new Color(0xd8c088), new Color(0x3070c0) });
		for (int i = 0; i < ANIMATIONS.length; i++) {
			Color c = ANIMATION_COLORS[i];
			image(ANIMATIONS[i], 64, 24, new Color[] { c, c.darker(), c.brighter(), c });
		}
		image("logo", 96, 48, new Color[] { new Color(0x802020) });
		image("menu", 128, 160, new Color[] { new Color(0x203050) });
		image("icon", 16, 16, new Color[] { new Color(0xe0a020) });
	}

	/** Map id, header, frame limit, role count, role offsets, then the role records. */
	static byte[] scene(short[][] roles) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeInt(0);
		out.writeShort(70);
		out.writeShort(roles.length);
		for (int i = 0; i <= roles.length; i++)
			out.writeInt(i * roles[0].length * 2);
		for (short[] role : roles)
			for (short value : role)
				out.writeShort(value);
		return bytes.toByteArray();
	}

	/** Scene count, scene offsets, animation count, two flag words a scene, the category table. */
	static byte[] config(byte[][] scenes) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(SCENES);
		offsets(out, scenes);
		out.writeByte(ANIMATIONS.length);
		for (long word : FLAG_WORDS)
			out.writeLong(word);
		out.writeByte(TABLE.length);
		for (byte[] row : TABLE)
			out.write(row);
		return bytes.toByteArray();
	}

	/** Width and height in cells, layer 0 (tiles) then layer 1 (-1 ground, 0 blocked). */
	static byte[] map(int columns, int rows, int scene) throws IOException {
		byte[] tiles = new byte[columns * rows];
		byte[] ground = new byte[columns * rows];
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				boolean blocked = scene == 0 ? y == 0 || x >= 8 && x <= 9 && y >= 6 && y <= 9
						: x == 10 && y <= 14 || y == rows - 1;
				tiles[y * columns + x] = (byte) (blocked ? scene == 0 ? 1 : 3 : y == 3 ? 2 : 0);
				ground[y * columns + x] = (byte) (blocked ? 0 : -1);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(columns);
		out.writeShort(rows);
		out.write(tiles);
		out.write(ground);
		return bytes.toByteArray();
	}

	/**
	 * Each animation: image name, frame size, 12 actions (stand, walk, attack in four directions),
	 * 2 frames each. A frame is its image column plus delay << 10, then its transform index.
	 */
	static byte[] animations() throws IOException {
		byte[][] entries = new byte[ANIMATIONS.length][];
		for (int i = 0; i < ANIMATIONS.length; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(ANIMATIONS[i]);
			out.writeByte(16);
			out.writeByte(24);
			out.writeByte(12);
			for (int action = 0; action < 12; action++)
				out.writeByte(2);
			for (int action = 0; action < 12; action++) {
				int delay = action < 4 ? 4 : 2;
				for (int frame = 0; frame < 2; frame++) {
					out.writeShort(action % 4 | delay << 10);
					out.writeShort(0);
				}
			}
			entries[i] = bytes.toByteArray();
		}
		return join(new byte[] { 0, (byte) entries.length }, entries);
	}

	/** The script section, then the dialog section, each a block count, block offsets and blocks. */
	static byte[] scripts() throws IOException {
		byte[] shared = block(set(script(when(0), say(3, 3, 0), cmd(2, 1, 1, 2, 2, 2, 2, 1, 3),
				cmd(22, 1, 5, 2, 1000))));
		byte[] scene0 = block(
				set(script(when(0, 1, 2, 0), say(0, 1, 0), flag(1, 1, 1), flag(2, 0, 1), flag(15, 1, 1)),
						script(when(0, 1, 2, 1), say(1, 1, 1), flag(2, 0, 1), cmd(22, 1, 4, 2, 1000),
								flag(1, 1, 2)),
						script(when(0, 1, 2, 2), cmd(22, 1, 5, 2, 1000), say(0, 1, 2), flag(1, 1, 1))),
				set(script(when(2, 3, 2, 0), flag(3, 1, 1))));
		byte[] scene1 = block(set(script(when(0), say(0, 1, 0), cmd(14, 1, 6))));
		byte[][] dialogs = new byte[TEXTS.length][];
		for (int i = 0; i < TEXTS.length; i++)
			dialogs[i] = dialogBlock(TEXTS[i]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(join(new byte[] { 0, 3 }, new byte[][] { shared, scene0, scene1 }));
		bytes.write(join(new byte[] { 0, 3 }, dialogs));
		return bytes.toByteArray();
	}

	/** Script sets, one a script id; each holds the conditions and the commands of its scripts. */
	static byte[] block(byte[]... sets) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeShort(sets.length);
		for (byte[] set : sets)
			bytes.write(set);
		return bytes.toByteArray();
	}

	/** Lengths are stored less the trigger and count bytes, and less the command count byte. */
	static byte[] set(byte[][]... scripts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(scripts.length);
		for (int part = 0; part < 2; part++) {
			for (byte[][] script : scripts) {
				out.writeInt(script[part].length - 2 + part);
				out.write(script[part]);
			}
		}
		return bytes.toByteArray();
	}

	static byte[][] script(byte[] conditions, byte[]... commands) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(commands.length);
		for (byte[] command : commands)
			bytes.write(command, 0, command.length);
		return new byte[][] { conditions, bytes.toByteArray() };
	}

	/** A trigger and at most one condition 8: flag, operator, value. */
	static byte[] when(int trigger, int... flagOpValue) {
		if (flagOpValue.length == 0)
			return new byte[] { (byte) trigger, 0 };
		return new byte[] { (byte) trigger, 1, 8, 0, (byte) flagOpValue[0], (byte) flagOpValue[1],
				(byte) (flagOpValue[2] >> 8), (byte) flagOpValue[2] };
	}

	/** Command 10: kind, role, flag, extra, text index. */
	static byte[] say(int kind, int role, int text) {
		return cmd(10, 1, kind, 2, role, 1, 0, 2, 0, 2, text);
	}

	/** Command 16: flag index, mode (1 sets, 0 adds), value. */
	static byte[] flag(int index, int mode, int value) {
		return cmd(16, 2, index, 1, mode, 2, value);
	}

	/** A command and its arguments as width, value pairs. */
	static byte[] cmd(int command, int... widthValue) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(command);
		for (int i = 0; i < widthValue.length; i += 2) {
			if (widthValue[i] == 2)
				bytes.write(widthValue[i + 1] >> 8);
			bytes.write(widthValue[i + 1]);
		}
		return bytes.toByteArray();
	}

	/**
	 * Texts with their signs: /N a new line, /Cn a colour, /Fn a font, with - for the default. A
	 * sign is stored as the index of the character it stands before, its type and its argument.
	 */
	static byte[] dialogBlock(String[] texts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(texts.length);
		Pattern sign = Pattern.compile("/([NCF])(-|\\d)?");
		for (String text : texts) {
			Vector<Short> signs = new Vector<Short>();
			StringBuffer plain = new StringBuffer();
			Matcher m = sign.matcher(text);
			int last = 0;
			while (m.find()) {
				plain.append(text, last, m.start());
				last = m.end();
				signs.add((short) plain.length());
				signs.add((short) "NCF".indexOf(m.group(1)));
				String arg = m.group(2);
				signs.add((short) (arg == null || arg.equals("-") ? -1 : Integer.parseInt(arg)));
			}
			plain.append(text.substring(last));
			out.writeShort(signs.size());
			for (short s : signs)
				out.writeShort(s);
			out.writeUTF(plain.toString());
		}
		return bytes.toByteArray();
	}

	/** A short count (when given), count + 1 int offsets, then the parts one after another. */
	static byte[] join(byte[] count, byte[][] parts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (count != null)
			out.write(count);
		offsets(out, parts);
		for (byte[] part : parts)
			out.write(part);
		return bytes.toByteArray();
	}

	/** count + 1 int offsets of the parts laid one after another. */
	static void offsets(DataOutputStream out, byte[][] parts) throws IOException {
		int offset = 0;
		for (int i = 0; i <= parts.length; i++) {
			out.writeInt(offset);
			if (i < parts.length)
				offset += parts[i].length;
		}
	}

	/** Flat colours side by side, one a column of equal width. */
	static void image(String name, int width, int height, Color[] colors) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		int column = width / colors.length;
		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			g.fillRect(i * column, 0, column, height);
		}
		g.dispose();
		ImageIO.write(image, "png", new File(OUT, name + ".png"));
	}

	static void write(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(OUT, name));
		out.write(data);
		out.close();
	}
}
