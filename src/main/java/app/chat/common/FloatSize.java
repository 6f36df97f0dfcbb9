/*
 * Holds a mutable float width and height, 1 by 1 unless set. hasSize needs exact float equality on
 * both, and toString gives width x height, as in 2.0x3.0.
 */
package app.chat.common;

public class FloatSize {
	public float width = 1;
	public float height = 1;

	public FloatSize(float newWidth, float newHeight) {
		width = newWidth;
		height = newHeight;
	}

	public String toString() {
		return getWidth() + "x" + getHeight();
	}

	public boolean hasSize(float newWidth, float newHeight) {
		return width == newWidth && height == newHeight;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public void setSize(float newWidth, float newHeight) {
		width = newWidth;
		height = newHeight;
	}

	public FloatSize() {}
}
