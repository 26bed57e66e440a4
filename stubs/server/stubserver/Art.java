/*
 * Draws placeholder images with Java2D and encodes them through ImageIO. Each generator makes a
 * canvas, gets an antialiased Graphics2D from pen, draws, disposes the pen and passes the image to
 * encode. pen first fills opaque RGB images with light grey, while PNG canvases stay transparent.
 * Colour and shape kind both come from the name's hashCode, so the same name always gives the same
 * picture. Fonts are read from a fixed directory, falling back to the regular face, and the result
 * is null when neither file can be read.
 */
package stubserver;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Placeholder art for the stand-in servers: plain images drawn in code, one solid shape each, in a
 * colour picked from the asked name so that different items look different; photo thumbnails; and
 * copies of a machine font served under the asked font names.
 */
final class Art {
	static { System.setProperty("java.awt.headless", "true"); }

	static final Color[] PALETTE = { new Color(0xE53935), new Color(0x1E88E5), new Color(0x43A047), new Color(0xFB8C00),
			new Color(0x8E24AA), new Color(0x00ACC1), new Color(0xFDD835), new Color(0x6D4C41) };
	static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";

	static Color color(String name) { return PALETTE[Math.floorMod(name.hashCode(), PALETTE.length)]; }

	/** One filled shape (circle, rounded square, diamond or triangle, chosen by name) on transparency. */
	static byte[] shape(String name, int w, int h, String format) {
		BufferedImage img = canvas(w, h, format);
		Graphics2D g = pen(img);
		g.setColor(color(name));
		g.fill(outline(name, w, h));
		g.dispose();
		return encode(img, format);
	}
	static Shape outline(String name, int w, int h) {
		String n = name.toLowerCase(Locale.ROOT);
		int kind = n.contains("circle") || n.contains("smile") || n.contains("emoji") ? 0 : n.contains("round") ? 1
				: Math.floorMod(name.hashCode() / PALETTE.length, 4);
		switch (kind) {
		case 0: return new Ellipse2D.Float(0, 0, w, h);
		case 1: return new RoundRectangle2D.Float(0, 0, w, h, Math.min(w, h) / 3f, Math.min(w, h) / 3f);
		case 2: { Path2D p = new Path2D.Float(); p.moveTo(w / 2f, 0); p.lineTo(w, h / 2f); p.lineTo(w / 2f, h); p.lineTo(0, h / 2f); p.closePath(); return p; }
		default: { Path2D p = new Path2D.Float(); p.moveTo(w / 2f, 0); p.lineTo(w, h); p.lineTo(0, h); p.closePath(); return p; }
		}
	}

	/** A frame overlay: the frame's colour everywhere except its photo slots, at size x size. */
	static byte[] frame(Store.Frame f, int size) {
		BufferedImage img = canvas(size, size, "png");
		Graphics2D g = pen(img);
		g.setColor(color(f.id));
		g.fillRect(0, 0, size, size);
		g.setComposite(AlphaComposite.Clear);
		float k = (float) size / Store.TARGET;
		for (String slot : f.XYPairs) {
			String[] a = slot.split("\\|")[0].split(";"), b = slot.split("\\|")[2].split(";");
			float x0 = Integer.parseInt(a[0]) * k, y0 = Integer.parseInt(a[1]) * k, x1 = Integer.parseInt(b[0]) * k, y1 = Integer.parseInt(b[1]) * k;
			g.fill(new java.awt.geom.Rectangle2D.Float(x0, y0, x1 - x0, y1 - y0));
		}
		g.dispose();
		return encode(img, "png");
	}

	/** A frame mask named "<shape>_<w>x<h>": an opaque white shape where the photo shows. */
	static byte[] mask(String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+)_(\\d+)x(\\d+)").matcher(name);
		if (!m.matches()) return null;
		int w = Math.min(2048, Integer.parseInt(m.group(2))), h = Math.min(2048, Integer.parseInt(m.group(3)));
		if (w < 1 || h < 1) return null;
		BufferedImage img = canvas(w, h, "png");
		Graphics2D g = pen(img);
		g.setColor(Color.WHITE);
		g.fill(m.group(1).equals("circle") ? new Ellipse2D.Float(0, 0, w, h) : new RoundRectangle2D.Float(0, 0, w, h, w / 4f, h / 4f));
		g.dispose();
		return encode(img, "png");
	}

	/** A demo photo for the seed: a coloured sky with one sun. */
	static byte[] demoPhoto(int k) {
		BufferedImage img = new BufferedImage(Store.TARGET, Store.TARGET, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = pen(img);
		g.setColor(PALETTE[k % PALETTE.length].brighter());
		g.fillRect(0, 0, Store.TARGET, Store.TARGET);
		g.setColor(PALETTE[(k + 3) % PALETTE.length]);
		g.fillOval(Store.TARGET / 4 + k * 40, Store.TARGET / 4, Store.TARGET / 3, Store.TARGET / 3);
		g.dispose();
		return encode(img, "jpg");
	}

	/** A JPEG thumbnail of an uploaded image (longest side 320), or null when it is no image. */
	static byte[] thumbnail(byte[] data) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
			if (src == null) return null;
			double s = Math.min(1.0, 320.0 / Math.max(src.getWidth(), src.getHeight()));
			int w = Math.max(1, (int) Math.round(src.getWidth() * s)), h = Math.max(1, (int) Math.round(src.getHeight() * s));
			BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = pen(t);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			return encode(t, "jpg");
		} catch (Exception e) {
			return null;
		}
	}

	static String imageType(byte[] d) {
		if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') return "image/png";
		if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
		if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
		return "application/octet-stream";
	}
	static String format(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "jpg" : n.endsWith(".gif") ? "gif" : "png";
	}
	static String mime(String format) { return format.equals("jpg") ? "image/jpeg" : "image/" + format; }

	/** A copy of a machine font for any asked font name: bold, light or regular by the name. */
	static byte[] font(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		String file = n.contains("bold") || n.contains("black") || n.contains("fatt") || n.contains("kaps") ? "DejaVuSans-Bold.ttf"
				: n.contains("light") || n.contains("thin") ? "DejaVuSans-ExtraLight.ttf" : "DejaVuSans.ttf";
		for (String f : List.of(file, "DejaVuSans.ttf")) {
			try { return Files.readAllBytes(new File(FONT_DIR + f).toPath()); } catch (Exception e) { }
		}
		return null;
	}

	static BufferedImage canvas(int w, int h, String format) {
		return new BufferedImage(Math.max(1, w), Math.max(1, h), format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}
	static Graphics2D pen(BufferedImage img) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (img.getType() == BufferedImage.TYPE_INT_RGB) {
			g.setColor(new Color(0xF5F5F5));
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
		}
		return g;
	}
	static byte[] encode(BufferedImage img, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, format, out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
