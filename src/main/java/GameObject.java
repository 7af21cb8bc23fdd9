import javax.microedition.lcdui.Graphics;

/**
 * One thing on the battle map. Positions and velocities are in 1/64 pixel; worldX/worldY is the
 * pixel position of the centre. The look is a flat-colour placeholder drawn by draw().
 */
public final class GameObject {
	public int posX;
	public int posY;
	public int lastX;
	public int lastY;
	public int velX;
	public int velY;
	public int worldX;
	public int worldY;
	public Hitbox hitbox;
	public short[] stats = new short[5];
	public byte[] flags = new byte[2];
	public int[] timers = new int[1];
	public byte kind;
	/** The object list it joins. */
	public byte id;
	/** Direction 0/2/4/6 = up/right/down/left. */
	public byte dir;
	/** The running animation. */
	public int facing;
	public int frame;
	public int variant;
	public boolean tinted;
	public int tintRed;
	public int tintGreen;
	public int tintBlue;
	/** Drawn when true. */
	public boolean dirty = true;
	/** Frame count of each animation. */
	private byte[] anims;
	private byte[] boxes;
	private int colour;
	private int artW;
	private int artH;
	/** 0 plain box, 1 tank (barrel toward dir), 2 shrinks as its animation runs, 3 pickup. */
	private int art;

	private static final int[] PICKUP_COLOURS = { 0xFFFF4040, 0xFFFF8000, 0xFFFFFF00, 0xFF00FFFF, 0xFFFFFFFF, 0xFF00FF00, 0xFFFF00FF, 0xFF808080, 0xFF000000 };

	/**
	 * A prototype. boxes holds x, y, w, h of each box relative to the centre, drawn w x h.
	 */
	public GameObject(int kind, int list, int colour, int w, int h, int art, byte[] anims, byte[] boxes) {
		this.kind = (byte) kind;
		this.id = (byte) list;
		this.colour = colour;
		this.artW = w;
		this.artH = h;
		this.art = art;
		this.anims = anims;
		this.boxes = boxes;
		this.hitbox = new Hitbox(this, boxes);
	}

	/**
	 * An independent copy: the changing arrays are copied, the fixed tables shared.
	 */
	public GameObject copy() {
		// The copy gets its own Hitbox, because a Hitbox turns its boxes by its owner's dir.
		GameObject o = new GameObject(kind, id, colour, artW, artH, art, anims, boxes);
		o.setPosition(posX, posY);
		o.velX = velX;
		o.velY = velY;
		System.arraycopy(stats, 0, o.stats, 0, stats.length);
		System.arraycopy(flags, 0, o.flags, 0, flags.length);
		System.arraycopy(timers, 0, o.timers, 0, timers.length);
		o.dir = dir;
		o.facing = facing;
		o.frame = frame;
		o.variant = variant;
		o.tinted = tinted;
		o.tintRed = tintRed;
		o.tintGreen = tintGreen;
		o.tintBlue = tintBlue;
		o.dirty = dirty;
		return o;
	}

	public void setPosition(int x, int y) {
		// last equals pos, so a swept overlap test sees no movement after a placement.
		posX = lastX = x;
		posY = lastY = y;
		sync();
	}

	/** Keeps worldX/worldY in step with posX/posY. */
	void sync() {
		// 1/64 pixel to pixel: posX 1000 gives worldX 15. The arithmetic shift rounds negatives
		// down, so -1 gives -1.
		worldX = posX >> 6;
		worldY = posY >> 6;
	}

	public void integrate() {
		lastX = posX;
		lastY = posY;
		posX += velX;
		posY += velY;
		sync();
	}

	public void push(int dx, int dy) {
		posX += dx;
		posY += dy;
		sync();
	}

	/** Steps the animation, starting over after its last frame. */
	public void move() {
		// Keeps frame below anims[facing]; draw and the pickup colour index depend on it.
		if (++frame >= anims[facing]) {
			frame = 0;
		}
	}

	/** Steps the animation; true when it has run out (it then stays on its last frame). */
	public boolean advance() {
		if (++frame < anims[facing]) {
			return false;
		}
		frame = anims[facing] - 1;
		return true;
	}

	public void setAnim(int anim, int frame) {
		facing = anim;
		this.frame = frame;
	}

	public void setFacing(int f) {
		setAnim(f, 0);
	}

	public void setFrame(int f) {
		frame = f;
	}

	/** Draw transform: 5 and 6 turn the picture by 90 and 270 degrees. */
	public void setVariant(int t) {
		variant = t;
	}

	/**
	 * Draws it centred at its place, the map's top-left corner being at ox, oy.
	 */
	void draw(Graphics g, int ox, int oy) {
		// A tint replaces the prototype colour and is always fully opaque.
		int c = tinted ? 0xFF000000 | tintRed << 16 | tintGreen << 8 | tintBlue : colour;
		int w = variant == 5 || variant == 6 ? artH : artW;
		int h = variant == 5 || variant == 6 ? artW : artH;
		if (art == 2) {
			// Shrinks in step with the animation. With 4 frames, frame 0 is full size and frame 1
			// is 3/4.
			w = w * (anims[facing] - frame) / anims[facing];
			h = h * (anims[facing] - frame) / anims[facing];
		}
		int x = ox + worldX - (w >> 1);
		int y = oy + worldY - (h >> 1);
		GameUtil.fillRect(g, x, y, w, h, c);
		if (art == 1) {
			// Halves each channel for the barrel: 0xFF209020 becomes 0xFF104810.
			c = 0xFF000000 | c >> 1 & 0x7F7F7F;
			switch (dir) {
			case 0:
				GameUtil.fillRect(g, ox + worldX - 1, y - 2, 3, (h >> 1) + 2, c);
				break;
			case 2:
				GameUtil.fillRect(g, ox + worldX, oy + worldY - 1, (w >> 1) + 2, 3, c);
				break;
			case 4:
				GameUtil.fillRect(g, ox + worldX - 1, oy + worldY, 3, (h >> 1) + 2, c);
				break;
			case 6:
				GameUtil.fillRect(g, x - 2, oy + worldY - 1, (w >> 1) + 2, 3, c);
				break;
			}
		} else if (art == 3) {
			// facing picks the pickup's colour, so it must stay within 0..8, the table's nine
			// entries.
			GameUtil.fillRect(g, x + 3, y + 3, w - 6, h - 6, PICKUP_COLOURS[facing]);
		}
	}
}
