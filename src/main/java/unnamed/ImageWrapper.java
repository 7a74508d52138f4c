/*
 * Adapts a MIDP Image to the Sprite interface, passing size queries and drawing straight to the
 * image. It also keeps a scaled copy, built on first use.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageWrapper implements Sprite {
	private Image image;
	private Sprite scaled = null;

	public ImageWrapper(Image image) {
		this.image = image;
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight2() {
		return image.getHeight();
	}

	public final void draw(GraphicsContext graphics, int x, int y) {
		graphics.drawImage(image, x, y);
	}

	public final Image getImage() {
		return image;
	}

	/**
	 * Returns a scaled version of the image, created once and cached.
	 */
	public final Sprite getScaled() {
		if (scaled == null) {
			// The scaled copy takes the screen width at the first call and keeps the image's
			// height; later calls return that same copy.
			scaled = Screen.scaleSprite(this, Screen.width,
				image.getHeight());
		}
		return scaled;
	}
}
