/*
 * Parses a binary sprite sheet read as big-endian shorts. First come boxes of five shorts, then
 * frame groups, each holding its draw pieces plus hit, attack and body boxes at four shorts per
 * entry. Last come animations, as lists of group indices with optional per-frame delay bytes.
 * Actor draws from boxes and groupRects, and reads frames and delays through getFrame and getFlag.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteData {
	private int boxCount;
	private int groupCount;
	private int animCount;
	short[] boxes;
	short[][] groupRects;
	short[][] animFrames;
	private byte[][] frameFlags;
	private short hitCount;
	private short attackCount;
	private short bodyCount;
	short[][] hitBoxes;
	short[][] attackBoxes;
	short[][] bodyBoxes;
	private boolean hasFlags = false;

	final void load(DataInputStream stream) throws IOException {
		boxCount = stream.readShort();
		boxes = new short[boxCount * 5];
		for (int i = 0; i < boxCount; i++) {
			boxes[(i * 5)] = stream.readShort();
			boxes[(i * 5 + 1)] = stream.readShort();
			boxes[(i * 5 + 2)] = stream.readShort();
			boxes[(i * 5 + 3)] = stream.readShort();
			boxes[(i * 5 + 4)] = stream.readShort();
		}

		groupCount = stream.readShort();
		groupRects = new short[groupCount][];
		hitBoxes = new short[groupCount][];
		attackBoxes = new short[groupCount][];
		bodyBoxes = new short[groupCount][];

		for (int i = 0; i < groupCount; i++) {
			short count = stream.readShort();
			groupRects[i] = new short[count << 2];
			for (int j = 0; j < count; j++) {
				groupRects[i][(j << 2)] = stream.readShort();
				groupRects[i][(j << 2) + 1] = stream.readShort();
				groupRects[i][(j << 2) + 2] = stream.readShort();
				groupRects[i][(j << 2) + 3] = stream.readShort();
			}

			hitCount = stream.readShort();
			// An empty list is stored as a one-element array, so Actor.loadParts gets a count of 1
			// / 4 = 0.
			hitBoxes[i] = hitCount == 0 ? new short[1] : 
				new short[hitCount << 2];
			for (int j = 0; j < hitCount; j++) {
				for (int k = 0; k < 4; k++) {
					hitBoxes[i][(j << 2) + k] = stream.readShort();
				}
			}

			attackCount = stream.readShort();
			attackBoxes[i] = attackCount == 0 ? 
				new short[1] : new short[attackCount << 2];
			for (int j = 0; j < attackCount; j++) {
				for (int k = 0; k < 4; k++) {
					attackBoxes[i][(j << 2) + k] = stream.readShort();
				}
			}

			bodyCount = stream.readShort();
			bodyBoxes[i] = bodyCount == 0 ? 
				new short[1] : new short[bodyCount << 2];
			for (int j = 0; j < bodyCount; j++) {
				for (int k = 0; k < 4; k++) {
					bodyBoxes[i][(j << 2) + k] = stream.readShort();
				}
			}
		}
		animCount = stream.readShort();

		// Decides whether a delay byte follows each animation's frame list; without them getFlag
		// returns 1, so frames advance on every animate call.
		hasFlags = stream.readBoolean();

		animFrames = new short[animCount][];
		if (hasFlags) {
			frameFlags = new byte[animCount][];
		}

		for (int i = 0; i < animCount; i++) {
			short count = stream.readShort();
			animFrames[i] = new short[count];
			if (hasFlags) {
				frameFlags[i] = new byte[count];
			}

			for (int j = 0; j < count; j++) {
				animFrames[i][j] = stream.readShort();
			}
			if (hasFlags) {
				for (int j = 0; j < count; j++) {
					frameFlags[i][j] = stream.readByte();
				}
			}
		}
	}

	/**
	 * Returns -1 for an animation or frame index out of range, which Actor treats as nothing to
	 * draw.
	 */
	public final int getFrame(int animId, int frame) {
		if (animId < 0 || animId >= animCount) {
			return -1;
		}
		if (frame < 0 || frame >= animFrames[animId].length) {
			return -1;
		}
		return animFrames[animId][frame];
	}

	/**
	 * Out-of-range indices give -1, the same as getFrame.
	 */
	public final int getFlag(int animId, int frame) {
		if (animId < 0 || animId >= animCount) {
			return -1;
		}
		if (frame < 0 || frame >= animFrames[animId].length) {
			return -1;
		}
		if (hasFlags) {
			return frameFlags[animId][frame];
		}
		return 1;
	}
}
