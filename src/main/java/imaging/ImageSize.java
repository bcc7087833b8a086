/*
 * Immutable width and height pair used as a value. Every operation returns a new ImageSize, and
 * the rotation constructor swaps the two sides for quarter turns.
 */
package imaging;

public class ImageSize {

	private final int width;
	private final int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Any rotation that is not a multiple of 180 swaps the sides. For example, 640, 480 with 90 or
	 * -90 gives 480x640, and with 180 it stays 640x480.
	 */
	public ImageSize(int width, int height, int rotation) {
		if (rotation % 180 == 0) {
			this.width = width;
			this.height = height;
		} else {
	        this.width = height;
	        this.height = width;
	    }
	}

	public int getHeight() {
		return this.height;
	}

	public int getWidth() {
		return this.width;
	}

	/**
	 * Products are truncated toward zero, so 101x75 scaled by 0.5 gives 50x37.
	 */
	public ImageSize scale(float factor) {
		return new ImageSize((int) (this.width * factor), (int) (this.height * factor));
	}

	/**
	 * Integer division, so 1001x751 divided by 2 gives 500x375. A factor of 0 throws
	 * ArithmeticException.
	 */
	public ImageSize divide(int factor) {
		return new ImageSize(this.width / factor, this.height / factor);
	}

	@Override
	public String toString() {
        StringBuilder builder = new StringBuilder(9);
        return builder
        		.append(this.width)
        		.append("x")
        		.append(this.height)
        		.toString();
	}
}
