/*
 * Immutable width-by-height pair compared by value.
 */
package audio;

public final class Resolution {
	
	public final int width,height;

	public Resolution(int w, int h) {
        width = w;
        height = h;
    }
	
	@Override
	public final boolean equals(Object other) {
		if (null == other)
			return false;
		if (this == other)
			return true;
		if (!(other instanceof Resolution))
			return false;
		final Resolution other2 = (Resolution) other;
		return (width == other2.width) && (height == other2.height);
		
	}

	/**
	 * Swaps width's 16-bit halves and XORs in height; 1920x1080 gives 125829120 ^ 1080 =
	 * 125830200.
	 */
	@Override
	public final int hashCode() {
		return (width << 16 | width >>> 16) ^ height;
	}

	@Override
	public final String toString() {
		return width + "x" + height;
	}

}
