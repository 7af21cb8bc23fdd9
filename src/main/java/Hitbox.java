/**
 * The boxes of one object, relative to its centre: 0 body, 1 damage, 2 blast, 3 muzzle (for the
 * boss 1..4 are the bomb bays). They are given facing up and turn with the owner's dir.
 */
public final class Hitbox {
	private GameObject owner;
	/** x, y, w, h of each box. */
	private byte[] boxes;

	public Hitbox(GameObject owner, byte[] boxes) {
		this.owner = owner;
		this.boxes = boxes;
	}

	public int offsetX(int i) {
		return part(i, 0);
	}

	public int offsetY(int i) {
		return part(i, 1);
	}

	public int width(int i) {
		return part(i, 2);
	}

	public int height(int i) {
		return part(i, 3);
	}

	/** Part p (x, y, w, h) of box i, turned a quarter clockwise per dir step. */
	private int part(int i, int p) {
		int x = boxes[i * 4];
		int y = boxes[i * 4 + 1];
		int w = boxes[i * 4 + 2];
		int h = boxes[i * 4 + 3];
		// dir >> 1 is the number of quarter turns. Facing right (dir 2), the muzzle box -1, -8, 2,
		// 2 becomes 6, -1, 2, 2.
		switch (owner.dir >> 1) {
		case 1:
			return p == 0 ? -y - h : p == 1 ? x : p == 2 ? h : w;
		case 2:
			return p == 0 ? -x - w : p == 1 ? -y - h : p == 2 ? w : h;
		case 3:
			return p == 0 ? y : p == 1 ? -x - w : p == 2 ? h : w;
		}
		// dir 0 or 1 leaves the box as given.
		return boxes[i * 4 + p];
	}
}
