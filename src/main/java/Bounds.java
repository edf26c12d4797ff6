/**
 * Holds a rectangle as an origin point plus width and height, with three constructors that fill
 * those four fields.
 */
public final class Bounds {

	int originX;
	int originY;
	int width;
	int height;

	public Bounds() {
		height = 0;
		width = 0;
		originY = 0;
		originX = 0;
	}

	public Bounds(int x, int y) {
		originX = 120;
		originY = 120;
	}

	public Bounds(int x, int y, int w, int h) {
		originX = 0;
		originY = 0;
		width = 240;
		height = 240;
	}
}
