package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Sprite decoded from a packed PNG entry of "/images", "/imagesm" or "/icons". Where a mask is
 * given, its blue channel becomes the alpha of each pixel (white opaque, black transparent).
 */
public final class MaskedImage implements Sprite {
	private Image image;

	public MaskedImage(String name, byte[] png) {
		this(name, png, null);
	}

	public MaskedImage(String name, byte[] png, byte[] mask) {
		image = Image.createImage(png, 0, png.length);
		if (mask != null) {
			Image alpha = Image.createImage(mask, 0, mask.length);
			int w = image.getWidth();
			int h = image.getHeight();
			int[] pixels = new int[w * h];
			int[] alphas = new int[w * h];
			image.getRGB(pixels, 0, w, 0, 0, w, h);
			alpha.getRGB(alphas, 0, w, 0, 0, w, h);
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = (alphas[i] & 0xFF) << 24 | pixels[i] & 0xFFFFFF;
			}
			image = Image.createRGBImage(pixels, w, h, true);
		}
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight2() {
		return image.getHeight();
	}

	public final void draw(GraphicsContext g, int x, int y) {
		g.drawImage(image, x, y);
	}

	public final Image getImage() {
		return image;
	}

	public final Sprite getScaled() {
		return new ImageWrapper(image).getScaled();
	}
}
