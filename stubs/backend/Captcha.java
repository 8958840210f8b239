package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the stand-in backend: picture codes. It draws a random 4-digit code into a small PNG and
 * remembers it per kind and key (phone or session), for one use within five minutes.
 */
public final class Captcha {
	public static final int OK = 0, WRONG = 1, EXPIRED = 2;
	static final long LIFE_MS = 5 * 60 * 1000;
	/** Digits 0-9 in a 5x7 font, one row of 5 bits per number. */
	static final int[][] FONT = {
			{14, 17, 19, 21, 25, 17, 14}, {4, 12, 4, 4, 4, 4, 14}, {14, 17, 1, 2, 4, 8, 31},
			{30, 1, 1, 14, 1, 1, 30}, {2, 6, 10, 18, 31, 2, 2}, {31, 16, 30, 1, 1, 17, 14},
			{6, 8, 16, 30, 17, 17, 14}, {31, 1, 2, 4, 8, 8, 8}, {14, 17, 17, 14, 17, 17, 14},
			{14, 17, 17, 15, 1, 2, 12}};
	static final Map<String, String[]> codes = new HashMap<String, String[]>();
	static final Random random = new Random();

	static synchronized void clear() {
		codes.clear();
	}

	/** A new code for this kind and key, drawn as a PNG; it replaces the one before. */
	public static synchronized byte[] issue(String kind, String key) {
		String text = String.format("%04d", random.nextInt(10000));
		codes.put(kind + "|" + key, new String[]{text, String.valueOf(System.currentTimeMillis())});
		return png(text);
	}

	/** The code last issued for this kind and key, or null (for tests, which read what the picture shows). */
	public static synchronized String peek(String kind, String key) {
		String[] c = codes.get(kind + "|" + key);
		return c == null ? null : c[0];
	}

	/** OK, WRONG or EXPIRED; a code serves one check. */
	public static synchronized int check(String kind, String key, String text) {
		String[] c = codes.remove(kind + "|" + key);
		if (c == null || text == null || !c[0].equals(text.trim())) return WRONG;
		return System.currentTimeMillis() - Long.parseLong(c[1]) > LIFE_MS ? EXPIRED : OK;
	}

	/** The digits of text, dark on light, 4 pixels a font dot. */
	public static byte[] png(String text) {
		int scale = 4, w = text.length() * 6 * scale + 4 * scale, h = 11 * scale;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int cx = x / scale - 2, cy = y / scale - 2, d = cx / 6, col = cx % 6;
				boolean ink = cx >= 0 && d < text.length() && col < 5 && cy >= 0 && cy < 7
						&& (FONT[text.charAt(d) - '0'][cy] >> (4 - col) & 1) == 1;
				raw.write(ink ? 0x20 : 0xee);
				raw.write(ink ? 0x40 : 0xee);
				raw.write(ink ? 0x90 : 0xe0);
			}
		}
		try {
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			DeflaterOutputStream dz = new DeflaterOutputStream(z);
			dz.write(raw.toByteArray());
			dz.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(out);
			o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream ih = new DataOutputStream(ihdr);
			ih.writeInt(w);
			ih.writeInt(h);
			ih.write(new byte[]{8, 2, 0, 0, 0});
			chunk(o, "IHDR", ihdr.toByteArray());
			chunk(o, "IDAT", z.toByteArray());
			chunk(o, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void chunk(DataOutputStream o, String type, byte[] data) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		o.writeInt(data.length);
		o.writeBytes(type);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}
}
