import javax.microedition.lcdui.Graphics;

/**
 * The battle map: 13 x 13 blocks of 16 pixels, each 2 x 2 quarters of 8 pixels, the object
 * lists, the prototypes and the layouts read from /levels.txt.
 * Block types: 0 ground, 1 steel, 2 ice, 3 sand, 4..6 brick, 7..9 stone. Steel, brick and stone
 * are walls: a wall quarter stands while its bit of the block's wall mask is set, and it stops
 * units and shots. A block may also have cover (trees), drawn over the objects.
 */
public final class Stage {
	/**
	 * 0 obstacles, 2 pickup, 3 player and base, 4 player shots, 5 enemies, 6 enemy shots and
	 * mines, 7 boss (slot 0), bombs and side runners, 9 effects.
	 */
	public GameObject[][] objectLists = new GameObject[10][];
	/**
	 * 0 player, 1..6 enemies, 7..17 shots (7 + shot type), 18 base, 19/20 obstacles, 21 side
	 * runner (null when the layout has none), 22 muzzle flash, 23 hit spark, 24 explosion,
	 * 25 bomb, 26 boss, 27 pickup.
	 */
	public GameObject[] prototypes = new GameObject[28];
	public int widthCells = 13;
	public int heightCells = 13;
	public int cellsX = 16;
	public int cellsY = 16;
	public int cellW = 8;
	public int cellH = 8;
	public int tileCols = 26;
	public int tileRows = 26;
	public int mapW = 208;
	public int mapH = 208;
	/** Enemy kinds in the order they enter. */
	public byte[] spawnQueue;
	/** 0 clear, 1 rain, 2 snow. */
	public byte weather;
	public Viewport viewport = new Viewport();
	/** Per block: layer 0 cover (-1 none), 1 type, 2 wall mask, 3 crack mask. */
	private byte[][] cells = new byte[4][169];
	/** The blocks as the layout has them. */
	private byte[][] layout = new byte[4][169];
	private static String levels;

	/** Map characters of types 0..9; a..o are brick with wall mask 1..15, T ground with trees. */
	private static final String TYPES = ".@~:#%&=+*";
	private static final int[] COLOURS = { 0xFF383028, 0xFFC0C0D0, 0xFFC8E8FF, 0xFFB09060, 0xFFB04828, 0xFF903820, 0xFF702818, 0xFF8898A8, 0xFF687888, 0xFF506070 };
	private static final int[] DRAW_ORDER = { 0, 2, 3, 5, 7, 4, 6, 9 };
	private static final int[] UNIT_COLOURS = { 0xFF209020, 0xFFC0C0C0, 0xFF90B0E0, 0xFF70A060, 0xFFE07030, 0xFF40C0C0, 0xFFA070C0 };
	private static final int[] SHOT_COLOURS = { -1, -1, 0xFFFFFF80, 0xFFFFFF80, 0xFFFF8040, 0xFFFF8040, 0xFF80FFFF, 0xFFFF6000, 0xFFFF40FF, 0xFF202020, 0xFF202020 };
	private static final byte[] SHOT_SIZES = { 4, 4, 4, 4, 4, 4, 4, 6, 4 };
	private static final byte[] SHOT_HITS = { 4, 4, 4, 4, 12, 12, 16, 8, 16 };

	/**
	 * Loads layout n (0..41): its blocks (shown by resetMap), enemy queue, weather and fresh
	 * prototypes, and empties the lists. Returns its rows {prototype, bx, by, facing}. The
	 * progress arguments are unused: nothing shows loading progress during a battle.
	 */
	public short[][] buildLevel(int n, int progressFrom, int progressTo) {
		// The level text is read once and kept for the rest of the run.
		if (levels == null) {
			levels = GameUtil.decodeText(GameUtil.readResource("/levels.txt"));
		}
		// Keys are matched with their leading newline, so no key may sit on the file's first line.
		// The fields are map, mirror, weather, runners, enemy digits, then rows
		// "prototype,bx,by,facing".
		int at = find("\nL ", n) + 3;
		String[] f = GameUtil.split(levels.substring(at, levels.indexOf('\n', at)), ' ', Integer.MAX_VALUE);
		// The map begins on the line after "M". Each row is 13 characters plus a newline, hence 14
		// per row below.
		int map = find("\nM\n", Integer.parseInt(f[0])) + 3;
		boolean mirror = f[1].equals("1");
		weather = (byte) Integer.parseInt(f[2]);
		spawnQueue = new byte[f[4].length()];
		for (int i = 0; i < spawnQueue.length; ++i) {
			spawnQueue[i] = (byte) (f[4].charAt(i) - '0');
		}
		for (int i = 0; i < 169; ++i) {
			// Mirrored, column c reads character 12 - c.
			char c = levels.charAt(map + i / 13 * 14 + (mirror ? 12 - i % 13 : i % 13));
			int t = TYPES.indexOf(c);
			// Steel (1) and brick or stone (4..9) start as whole walls. Ground, ice and sand, and
			// 'T' (not in TYPES, so -1), have none.
			int walls = t == 1 || t > 3 ? 15 : 0;
			if (c == 'T') {
				t = 0;
			} else if (t < 0) {
				t = 4;
				walls = c - 'a' + 1;
				if (mirror) {
					// Quarter bit = row * 2 + col, so mask 5 is the left column and 10 the right.
					// Mirroring swaps them: 'a' (1, top-left) becomes 2 (top-right).
					walls = (walls & 5) << 1 | (walls & 10) >> 1;
				}
			}
			// Cover is 0 for trees and -1 for none; hasCover tests for >= 0.
			layout[0][i] = (byte) (c == 'T' ? 0 : -1);
			layout[1][i] = (byte) t;
			// Layer 3 of the layout is never written, so resetMap always clears the cracks.
			layout[2][i] = (byte) walls;
		}
		makePrototypes(f[3].equals("1"));
		// The lists are emptied to zero-length arrays, never null, so drawing and searching need
		// no null checks.
		for (int i = 0; i < 10; ++i) {
			objectLists[i] = new GameObject[0];
		}
		// Everything after the five header fields is a placement row.
		short[][] rows = new short[f.length - 5][4];
		for (int i = 0; i < rows.length; ++i) {
			String[] r = GameUtil.split(f[5 + i], ',', Integer.MAX_VALUE);
			for (int k = 0; k < 4; ++k) {
				rows[i][k] = (short) Integer.parseInt(r[k]);
			}
			if (mirror) {
				// Placements are mirrored along with the blocks: bx becomes 12 - bx.
				rows[i][1] = (short) (12 - rows[i][1]);
			}
		}
		return rows;
	}

	/** Puts the blocks back as the layout has them: walls whole, no cracks. */
	public void resetMap() {
		for (int l = 0; l < 4; ++l) {
			System.arraycopy(layout[l], 0, cells[l], 0, 169);
		}
	}

	/** The type where quarter (col, row) stands; 0 where a wall quarter is gone. */
	public int tileAt(int col, int row) {
		int i = (row >> 1) * widthCells + (col >> 1);
		int t = cells[1][i];
		// A quarter knocked out of a wall reads as ground 0, so it no longer blocks.
		return (t == 1 || t > 3) && (cells[2][i] & 1 << (row & 1) * 2 + (col & 1)) == 0 ? 0 : t;
	}

	public int tileOf(int bx, int by) {
		return cells[1][by * widthCells + bx];
	}

	public int wallMask(int bx, int by) {
		return cells[2][by * widthCells + bx];
	}

	public void setWallMask(int bx, int by, int mask) {
		cells[2][by * widthCells + bx] = (byte) mask;
	}

	public int crackMask(int bx, int by) {
		return cells[3][by * widthCells + bx];
	}

	public void setCrackMask(int bx, int by, int mask) {
		cells[3][by * widthCells + bx] = (byte) mask;
	}

	public boolean hasCover(int bx, int by) {
		return cells[0][by * widthCells + bx] >= 0;
	}

	/** Sets layer (0 cover, 1 type, 2 wall mask, 3 crack mask) of block (bx, by). */
	public void setCell(int bx, int by, int value, int layer) {
		cells[layer][by * widthCells + bx] = (byte) value;
	}

	public void addObject(int list, GameObject o) {
		GameObject[] old = objectLists[list];
		// Lists are replaced rather than changed in place. A loop over the old array keeps seeing
		// the old contents while objects are added or removed.
		objectLists[list] = new GameObject[old.length + 1];
		System.arraycopy(old, 0, objectLists[list], 0, old.length);
		objectLists[list][old.length] = o;
	}

	/** Takes o out of the list, keeping the order of the rest; nothing when it is not there. */
	public void removeObject(int list, GameObject o) {
		GameObject[] old = objectLists[list];
		for (int i = 0; i < old.length; ++i) {
			if (old[i] == o) {
				objectLists[list] = new GameObject[old.length - 1];
				System.arraycopy(old, 0, objectLists[list], 0, i);
				System.arraycopy(old, i + 1, objectLists[list], i, old.length - 1 - i);
				return;
			}
		}
	}

	/**
	 * True when box `box` of o covers a standing wall quarter of a block whose type is in the bit
	 * mask types (-1 all), or, with edges, sticks out of the map.
	 */
	public boolean blocked(GameObject o, int box, int types, boolean edges) {
		int left = o.worldX + o.hitbox.offsetX(box);
		int top = o.worldY + o.hitbox.offsetY(box);
		// Right and bottom are the last covered pixels, not one past them.
		int right = left + o.hitbox.width(box) - 1;
		int bottom = top + o.hitbox.height(box) - 1;
		if (left < 0 || top < 0 || right >= mapW || bottom >= mapH) {
			if (edges) {
				return true;
			}
			// Without edges, a box wholly outside the map meets nothing. A box partly outside is
			// tested only over its inside part, by the clamping below.
			if (right < 0 || bottom < 0 || left >= mapW || top >= mapH) {
				return false;
			}
		}
		for (int col = Math.max(left, 0) / cellW; col <= Math.min(right, mapW - 1) / cellW; ++col) {
			for (int row = Math.max(top, 0) / cellH; row <= Math.min(bottom, mapH - 1) / cellH; ++row) {
				int i = (row >> 1) * widthCells + (col >> 1);
				// Bit t of types selects type t: 2 tests steel only, -1 every type.
				if ((cells[2][i] & 1 << (row & 1) * 2 + (col & 1)) != 0 && (types >> cells[1][i] & 1) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/** True when box `box` of o meets box otherBox of an object (not o) of the listed lists. */
	public boolean blockedBy(GameObject o, int box, int[] lists, int otherBox, boolean swept) {
		for (int l = 0; l < lists.length; ++l) {
			GameObject[] list = objectLists[lists[l]];
			for (int i = list.length - 1; i >= 0; --i) {
				if (list[i] != o && overlaps(o, box, list[i], otherBox, swept)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Moves o by its velocity a pixel at a time, x first, then y. A step into a wall quarter, onto
	 * an object of the listed lists (null: walls only) or, with edges, out of the map is taken
	 * back and ends that axis, whose speed is zeroed unless keepSpeed. lastX/lastY keep the start.
	 * True when it was stopped.
	 */
	public boolean moveObject(GameObject o, int[] lists, boolean edges, boolean keepSpeed) {
		boolean stopped = false;
		// Set once for the whole move, since push leaves last untouched. Swept tests then span
		// both axes.
		o.lastX = o.posX;
		o.lastY = o.posY;
		for (int axis = 0; axis < 2; ++axis) {
			int left = axis == 0 ? o.velX : o.velY;
			while (left != 0) {
				// At most 64 (one pixel) a step, so no 8-pixel quarter can be jumped: a velocity
				// of 200 moves 64, 64, 64, 8.
				int step = left > 64 ? 64 : left < -64 ? -64 : left;
				int dx = axis == 0 ? step : 0;
				// On axis 0 this is (step, 0); on axis 1 it is (0, step).
				o.push(dx, step - dx);
				if (blocked(o, 0, -1, edges) || lists != null && nears(o, lists, dx, step - dx)) {
					o.push(-dx, dx - step);
					if (!keepSpeed && axis == 0) {
						o.velX = 0;
					}
					if (!keepSpeed && axis == 1) {
						o.velY = 0;
					}
					stopped = true;
					// Only this axis ends; y still moves after x has stopped.
					break;
				}
				left -= step;
			}
		}
		return stopped;
	}

	/**
	 * True when o now meets an object of the lists (not o) that its step dx, dy took it nearer to,
	 * so it can always step away from an object it was pushed into.
	 */
	private boolean nears(GameObject o, int[] lists, int dx, int dy) {
		for (int l = 0; l < lists.length; ++l) {
			GameObject[] list = objectLists[lists[l]];
			for (int i = list.length - 1; i >= 0; --i) {
				GameObject p = list[i];
				// A positive dot product means p lies in the direction of the step. With p to the
				// right, a step of +64 is refused and -64 is allowed.
				if (p != o && overlaps(o, 0, p, 0, false) && (p.posX - o.posX) * dx + (p.posY - o.posY) * dy > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when box ba of a and box bb of b meet. Swept, each box is stretched back to where its
	 * object was before its last move (lastX/lastY), so fast objects cannot pass each other.
	 */
	public static boolean overlaps(GameObject a, int ba, GameObject b, int bb, boolean swept) {
		// Strict comparisons against one-past-the-end edges: boxes that only touch do not overlap.
		return edge(a, ba, false, false, swept) < edge(b, bb, false, true, swept) && edge(b, bb, false, false, swept) < edge(a, ba, false, true, swept)
				&& edge(a, ba, true, false, swept) < edge(b, bb, true, true, swept) && edge(b, bb, true, false, swept) < edge(a, ba, true, true, swept);
	}

	/** The first pixel (or, with end, the one past the last) of a box along x or y. */
	private static int edge(GameObject o, int box, boolean y, boolean end, boolean swept) {
		int at = y ? o.worldY + o.hitbox.offsetY(box) : o.worldX + o.hitbox.offsetX(box);
		// Moving from pixel 10 to 14 gives back = -4, so the start reaches back 4 pixels. Moving
		// the other way stretches the end instead.
		int back = swept ? (y ? (o.lastY >> 6) - o.worldY : (o.lastX >> 6) - o.worldX) : 0;
		if (end) {
			return at + (y ? o.hitbox.height(box) : o.hitbox.width(box)) + (back > 0 ? back : 0);
		}
		return at + (back < 0 ? back : 0);
	}

	/** Draws the blocks, the drawn (dirty) objects and the cover over them. */
	public void drawMap(Graphics g) {
		int ox = viewport.screenX - viewport.scrollX;
		int oy = viewport.screenY - viewport.scrollY;
		// Ground fills the whole map first. Ice and sand are filled as whole blocks, walls quarter
		// by quarter.
		GameUtil.fillRect(g, ox, oy, mapW, mapH, COLOURS[0]);
		for (int i = 0; i < 169; ++i) {
			int x = ox + i % widthCells * cellsX;
			int y = oy + i / widthCells * cellsY;
			int t = cells[1][i];
			if (t == 2 || t == 3) {
				GameUtil.fillRect(g, x, y, cellsX, cellsY, COLOURS[t]);
			}
			for (int q = 0; q < 4; ++q) {
				int qx = x + (q & 1) * cellW;
				int qy = y + (q >> 1) * cellH;
				if ((cells[2][i] >> q & 1) != 0) {
					// One pixel short on each side, which leaves a grid line between quarters.
					GameUtil.fillRect(g, qx, qy, cellW - 1, cellH - 1, COLOURS[t]);
					if ((cells[3][i] >> q & 1) != 0) {
						GameUtil.drawLine(g, qx, qy, qx + cellW - 2, qy + cellH - 2, 0xFF000000);
						GameUtil.drawLine(g, qx + cellW - 2, qy, qx, qy + cellH - 2, 0xFF000000);
					}
				}
			}
		}
		// DRAW_ORDER sets the layering, later lists over earlier ones. Lists 1 and 8 are never
		// drawn.
		for (int l = 0; l < DRAW_ORDER.length; ++l) {
			GameObject[] list = objectLists[DRAW_ORDER[l]];
			for (int i = 0; i < list.length; ++i) {
				if (list[i].dirty) {
					list[i].draw(g, ox, oy);
				}
			}
		}
		// Cover is drawn after the objects so that trees hide the units under them.
		for (int i = 0; i < 169; ++i) {
			if (cells[0][i] >= 0) {
				for (int q = 0; q < 4; ++q) {
					GameUtil.fillRect(g, ox + i % widthCells * cellsX + (q & 1) * cellW + 1, oy + i / widthCells * cellsY + (q >> 1) * cellH + 1, cellW - 2, cellH - 2, 0xFF207828);
				}
			}
		}
	}

	/**
	 * Builds the prototypes afresh (the battle changes the player, base, boss and pickup in
	 * place). Boxes are x, y, w, h from the centre, facing up; art sizes are w x h.
	 */
	private void makePrototypes(boolean runners) {
		byte[] tank = { 2, 2, 2, 2, 4, 4, 4, 4 };
		// The body, damage and blast boxes are 12 x 12; the muzzle is 2 x 2 just past the top
		// edge.
		byte[] tankBoxes = { -6, -6, 12, 12, -6, -6, 12, 12, -6, -6, 12, 12, -1, -8, 2, 2 };
		for (int i = 0; i < 7; ++i) {
			// Prototype 0, the player, joins list 3; prototypes 1..6 join the enemy list 5.
			prototypes[i] = new GameObject(i, i == 0 ? 3 : 5, UNIT_COLOURS[i], 12, 12, 1, tank, tankBoxes);
		}
		for (int t = 0; t < 11; ++t) {
			// Types 9 and 10 get a 6 x 6 body with an 8 x 64 and a 64 x 8 hit box crossing at the
			// centre. SHOT_SIZES and SHOT_HITS only cover types 0..8.
			byte[] boxes = t < 9 ? squares(SHOT_SIZES[t], SHOT_HITS[t]) : new byte[] { -3, -3, 6, 6, -4, -32, 8, 64, -32, -4, 64, 8 };
			byte n = (byte) (t == 7 ? 6 : 2);
			// The art is square, sized by the body box's width.
			prototypes[7 + t] = new GameObject(7 + t, 4, SHOT_COLOURS[t], boxes[2], boxes[2], 0, new byte[] { n, n, n, n }, boxes);
		}
		prototypes[18] = new GameObject(18, 3, 0xFFF0F0F0, 16, 16, 0, new byte[] { 1 }, squares(16, 16));
		prototypes[19] = new GameObject(19, 0, 0xFFD02020, 12, 12, 0, new byte[] { 8 }, new byte[] { -6, -6, 12, 12, -6, -6, 12, 12, -24, -24, 48, 48 });
		prototypes[20] = new GameObject(20, 0, 0xFFA07030, 14, 14, 2, new byte[] { 5 }, squares(14, 14));
		prototypes[21] = runners ? new GameObject(21, 7, 0xFF2050E0, 10, 16, 0, new byte[] { 1, 1, 1 }, new byte[] { -8, -5, 16, 10, -8, -5, 16, 10 }) : null;
		prototypes[22] = new GameObject(22, 9, 0xFFFFF080, 8, 8, 2, new byte[] { 3, 2 }, squares(8, 8));
		prototypes[23] = new GameObject(23, 9, -1, 6, 6, 2, new byte[] { 8 }, squares(6, 6));
		prototypes[24] = new GameObject(24, 9, 0xFFFF8000, 16, 16, 2, new byte[] { 6, 8, 12 }, squares(16, 16));
		prototypes[25] = new GameObject(25, 7, 0xFF202020, 6, 6, 2, new byte[] { 4 }, squares(6, 20));
		prototypes[26] = new GameObject(26, 7, 0xFF607080, 48, 24, 0, new byte[] { 1 }, new byte[] { -24, -12, 48, 24, -22, -6, 8, 12, -12, -6, 8, 12, 4, -6, 8, 12, 14, -6, 8, 12 });
		prototypes[27] = new GameObject(27, 2, 0xFF0000FF, 12, 12, 3, new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, squares(12, 12));
	}

	/** Centred boxes: 0 body x body, 1 and 2 hit x hit. */
	private static byte[] squares(int body, int hit) {
		// squares(6, 20) gives -3, -3, 6, 6 and twice -10, -10, 20, 20.
		byte b = (byte) -(body >> 1);
		byte h = (byte) -(hit >> 1);
		return new byte[] { b, b, (byte) body, (byte) body, h, h, (byte) hit, (byte) hit, h, h, (byte) hit, (byte) hit };
	}

	/** Where the n-th (from 0) key starts in the level text. */
	private static int find(String key, int n) {
		int at = -1;
		// Runs n + 1 times, each search starting just past the last match.
		for (int i = 0; i <= n; ++i) {
			at = levels.indexOf(key, at + 1);
		}
		return at;
	}
}
