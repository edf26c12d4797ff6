/**
 * Holds three lane positions, spaced 40 apart, readable within the package.
 */
public final class LayoutConstants {

	static final int[] lanePositions = {155, 195, 235};
}
