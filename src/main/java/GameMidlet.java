/*
 * Runs a full-screen canvas game shell: a fixed-rate loop, saved data, input, scene switching,
 * screen transitions, a loading splash and the top-level menu. runGameLoop turns key and pointer
 * events into a per-frame input snapshot, then builds the queued scene or steps the current one,
 * then repaints. paint draws the scene, the sprites and any transition overlay, and it advances
 * that overlay. A scene change is queued with a closing transition, and the loop builds the new
 * scene only once the closing half has ended. Settings and progress sit in two fixed-layout stores
 * that are written to records as a flat stream.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the canvas, the scene behind the other scenes and the Runnable for the splash thread,
 * and keeps nearly all of its state in static fields.
 */
public final class GameMidlet extends FullCanvas implements GameScene, Runnable {

	// --- Screen frame ---
	public static int screenWidth;
	/**
	 * Width and height only grow (see sizeChanged), and every fill, clip and layout in this class
	 * is based on them.
	 */
	public static int screenHeight;
	/**
	 * Half of screenHeight, used as the vertical anchor of the splash images.
	 */
	public static int midY;

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////// data access
	//////////////////////////////////////////////////////////////////////

	// Fixed-length stores: index 0 is shared settings, index 1 is the
	// current progress file.
	public static final byte[] intCounts = { 0, 4 };
	public static final byte[] shortCounts = { 42, 3 };
	public static final byte[] byteCounts = { 5, 8 };
	public static final byte[] stringCounts = { 0, 0 };
	/**
	 * Each of these arrays is allocated once at the length in its count array, so loadData and
	 * saveData can rely on a fixed record layout.
	 */
	private static int[][] intData = { new int[intCounts[0]], new int[intCounts[1]] };
	public static short[][] shortData = { new short[shortCounts[0]], new short[shortCounts[1]] };
	private static byte[][] byteData = { new byte[byteCounts[0]], new byte[byteCounts[1]] };
	public static String[][] stringData = { new String[stringCounts[0]], new String[stringCounts[1]] };
	/**
	 * Resets one store to its defaults. It zeroes ints, shorts and bytes, sets strings to "", and
	 * then writes the non-zero defaults for that store.
	 */
	private static void clearData(int type) {
		int i;
		i = 0;
		while (i < intCounts[type]) {
			intData[type][i] = 0;
			++i;
		}
		i = 0;
		while (i < shortCounts[type]) {
			shortData[type][i] = 0;
			++i;
		}
		i = 0;
		while (i < byteCounts[type]) {
			byteData[type][i] = 0;
			++i;
		}
		i = 0;
		while (i < stringCounts[type]) {
			stringData[type][i] = "";
			++i;
		}
		switch (type) {
		case 0:
			// The settings default is volume level 2 (MENU_BYTE_VOLUME), menu byte 1 set to 1 and
			// settings byte 3 set to 1.
			setMenuByte(0, 2);
			setMenuByte(1, 1);
			setByteValue(0, 3, 1);
			break;
		case 1:
			// The progress default is stat byte 2 at 0 and the first three stat shorts at 60.
			setStatByte(2, 0);
			setStatShort(0, 60);
			setStatShort(1, 60);
			setStatShort(2, 60);
			break;
		}
	}
	/**
	 * Fills store index from its record in a fixed order: all ints, then shorts, then bytes, then
	 * UTF strings. It returns false if the record is absent or the stream ends early, and values
	 * read before the failure stay in the arrays.
	 */
	public static boolean loadData(int index) {
		int i;
		int record = index;
		if (index == 1) {
			// The progress store's record number is the store index plus a slot taken from
			// settings byte 2 and passed through GameUtil.clamp with both bounds at 0.
			record += GameUtil.clamp(getMenuByte(2), 0, 0);
		}
		byte[] data;
		if ((data = GameUtil.readRecord(record)) == null) {
			return false;
		}
		try {
			// With the counts above, the settings record holds 42 shorts and 5 bytes (84 + 5 = 89
			// bytes). The progress record holds 4 ints, 3 shorts and 8 bytes (16 + 6 + 8 = 30
			// bytes).
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			i = 0;
			while (i < intCounts[index]) {
				intData[index][i] = input.readInt();
				++i;
			}
			i = 0;
			while (i < shortCounts[index]) {
				shortData[index][i] = input.readShort();
				++i;
			}
			i = 0;
			while (i < byteCounts[index]) {
				byteData[index][i] = input.readByte();
				++i;
			}
			i = 0;
			while (i < stringCounts[index]) {
				stringData[index][i] = input.readUTF();
				++i;
			}
			input.close();
			return true;
		} catch (IOException ex) {
		}
		return false;
	}
	/**
	 * Writes store index in the same order loadData reads it, so any change to a count array
	 * changes the record layout for both methods. An IOException skips the write.
	 */
	public static void saveData(int index) {
		int i;
		int record = index;
		if (index == 1) {
			// Has to pick the same record number as loadData, or saved progress would be read from
			// a different record.
			record += GameUtil.clamp(getMenuByte(2), 0, 0);
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		try {
			i = 0;
			while (i < intCounts[index]) {
				output.writeInt(intData[index][i]);
				++i;
			}
			i = 0;
			while (i < shortCounts[index]) {
				output.writeShort(shortData[index][i]);
				++i;
			}
			i = 0;
			while (i < byteCounts[index]) {
				output.writeByte(byteData[index][i]);
				++i;
			}
			i = 0;
			while (i < stringCounts[index]) {
				output.writeUTF(stringData[index][i]);
				++i;
			}
			output.close();
			byte[] data = buffer.toByteArray();
			buffer.close();
			// The record is written only after the whole buffer has been built, so a failure
			// part-way through serialising never reaches saveRecord.
			GameUtil.saveRecord(record, data);
		} catch (IOException ex) {
		}
	}
	/**
	 * Keeps existing settings when their record loads; otherwise it writes defaults so the next
	 * start finds a record.
	 */
	private static void loadDefaults() {
		if (loadData(0))
			return;
		clearData(0);
		saveData(0);
	}
	private static void saveSettings() {
		saveData(0);
	}
	public static void setShortValue(int type, int index, int value) {
		shortData[type][index] = (short) value;
	}
	public static byte getByteValue(int type, int index) {
		return byteData[type][index];
	}
	public static void setByteValue(int type, int index, int value) {
		byteData[type][index] = (byte) value;
	}

	/**
	 * Settings bytes live in store 0. Index 0 is the volume level and index 1 is the flag toggled
	 * by the FLAG menu items.
	 */
	public static byte getMenuByte(int index) {
		return byteData[0][index];
	}
	public static void setMenuByte(int index, int value) {
		byteData[0][index] = (byte) value;
	}

	////////////////////////////////////////////////////////////////////// dynamic table access

	public static int getStatInt(int index) {
		return intData[1][index];
	}
	public static void setStatInt(int index, int value) {
		intData[1][index] = value;
	}

	private static void setStatShort(int index, int value) {
		shortData[1][index] = (short) value;
	}
	public static byte getStatByte(int index) {
		return byteData[1][index];
	}
	public static void setStatByte(int index, int value) {
		byteData[1][index] = (byte) value;
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////// input
	//////////////////////////////////////////////////////////////////////

	// --- Stored input bitfields ---
	private static final int keyCodeToFlag(int keyCode) {
		// Converts a platform key code into one IN_ bit. Several codes share a bit, so negative
		// device codes and small positive codes give the same action.
		switch (keyCode) {
		case -50:
			return IN_SYS_INFO;
		case -31:
			return IN_TURN_U;
		case -30:
		case -9:
			return IN_UI_CANCEL;
		case -23:
		case 23:
			return IN_UI_TOGGLE;
		case -22:
		case -7:
		case 22:
			return IN_SOFT_RIGHT;
		case -21:
		case -6:
		case 21:
			return IN_SOFT_LEFT;
		case -20:
		case -5:
		case 20:
			return IN_UI_SELECT;
		case -12:
			return IN_RUN_TOGGLE;
		case -11:
			return IN_UI_ACTION;
		case -10:
		case 10:
			return IN_UI_MENU;
		case -8:
			// This one key sets two bits at once.
			return IN_TURN_U | IN_MOVE_GUIDE;
		case -4:
		case 5:
			return IN_MOVE_RIGHT;
		case -3:
		case 2:
			return IN_MOVE_LEFT;
		case -2:
		case 6:
			return IN_MOVE_DOWN;
		case -1:
		case 1:
			return IN_MOVE_UP;
		case 35:
			return IN_POUND;
		case 42:
			return IN_STAR;
		// Character literals, so these cases match key codes 48 to 57.
		case '0':
			return IN_NUM0;
		case '1':
			return IN_NUM1;
		case '2':
			return IN_NUM2;
		case '3':
			return IN_NUM3;
		case '4':
			return IN_NUM4;
		case '5':
			return IN_NUM5;
		case '6':
			return IN_NUM6;
		case '7':
			return IN_NUM7;
		case '8':
			return IN_NUM8;
		case '9':
			return IN_NUM9;
		}
		// An unmapped code gives only bit 31, which no IN_ constant uses, so tests on the named
		// bits ignore it.
		return Integer.MIN_VALUE;
	}
	/**
	 * Sets both the edge bit and the held bit. The edge bit survives until the next snapshot even
	 * if the key is released first.
	 */
	public final void keyPressed(int keyCode) {
		int bit = keyCodeToFlag(keyCode);
		pressedKeys |= bit;
		heldKeys |= bit;
	}
	/**
	 * Records the release edge and drops the key from the held set.
	 */
	public final void keyReleased(int keyCode) {
		int bit = keyCodeToFlag(keyCode);
		releasedKeys |= bit;
		heldKeys &= ~bit;
	}
	/**
	 * A touch start acts like a key press of IN_TOUCH and stores where it landed.
	 */
	public final void pointerPressed(int x, int y) {
		pressedKeys |= IN_TOUCH;
		heldKeys |= IN_TOUCH;
		pointerDown = false;
		pointerX = x;
		pointerY = y;
	}
	/**
	 * Ends the touch the same way as keyReleased and records the lift-off point.
	 */
	public final void pointerReleased(int x, int y) {
		releasedKeys |= IN_TOUCH;
		heldKeys &= ~IN_TOUCH;
		pointerDown = false;
		pointerX = x;
		pointerY = y;
	}
	/**
	 * Only moves the stored pointer position. It sets no edge bit, so isPointerInRect does not
	 * react to drags.
	 */
	public final void pointerDragged(int x, int y) {
		pointerDown = true;
		pointerX = x;
		pointerY = y;
	}

	// --- Input snapshot flags ---
	private static int heldKeys = 0;
	/**
	 * Edge bits that the event callbacks collect between two snapshots; the game reads the snap
	 * copies instead.
	 */
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	private static boolean pointerDown = false;
	private static int pointerX;
	private static int pointerY;
	/**
	 * One bit per action, so several actions can be tested with a single mask, for example
	 * IN_UI_SELECT | IN_SOFT_LEFT | IN_NUM5.
	 */
	private static final int IN_NUM0 = 0x1;
	private static final int IN_NUM1 = 0x2;
	static final int IN_NUM2 = 0x4;
	private static final int IN_NUM3 = 0x8;
	static final int IN_NUM4 = 0x10;
	static final int IN_NUM5 = 0x20;
	static final int IN_NUM6 = 0x40;
	private static final int IN_NUM7 = 0x80;
	static final int IN_NUM8 = 0x100;
	private static final int IN_NUM9 = 0x200;
	private static final int IN_POUND = 0x400;
	private static final int IN_STAR = 0x800;
	static final int IN_MOVE_UP = 0x1000;
	static final int IN_MOVE_DOWN = 0x2000;
	static final int IN_MOVE_LEFT = 0x4000;
	static final int IN_MOVE_RIGHT = 0x8000;
	static final int IN_SOFT_LEFT = 0x10000;
	static final int IN_SOFT_RIGHT = 0x20000;
	static final int IN_UI_SELECT = 0x40000;
	private static final int IN_UI_MENU = 0x80000;
	private static final int IN_UI_ACTION = 0x100000;
	private static final int IN_MOVE_GUIDE = 0x200000;
	private static final int IN_SYS_INFO = 0x400000;
	private static final int IN_UI_TOGGLE = 0x800000;
	private static final int IN_RUN_TOGGLE = 0x1000000;
	private static final int IN_UI_CANCEL = 0x2000000;
	private static final int IN_TURN_U = 0x4000000;
	static final int IN_TOUCH = 0x8000000;
	/**
	 * Copies taken by snapshotInput, so every check within one frame sees the same input.
	 */
	private static int snapHeldKeys = 0;
	public static int snapPressedKeys = 0;
	public static int snapPointerX;
	public static int snapPointerY;

	/**
	 * Runs once per frame. snapPressedKeys takes the presses since the last snapshot, so a key
	 * pressed and released within one frame still counts. snapHeldKeys takes the keys held now,
	 * and then the edge flags reset.
	 */
	private static final void snapshotInput() {
		snapPressedKeys = pressedKeys;
		snapHeldKeys = heldKeys;
		snapPointerX = pointerX;
		snapPointerY = pointerY;
		pressedKeys = 0;
		releasedKeys = 0;
	}
	/**
	 * Drops every pending and snapshotted key state, so a press made during a transition, the
	 * splash or a pause is not acted on later. Pointer coordinates are kept.
	 */
	private static final void clearInput() {
		pressedKeys = 0;
		heldKeys = 0;
		releasedKeys = 0;
		pointerDown = false;
		snapPressedKeys = 0;
		snapHeldKeys = 0;
	}

	/**
	 * True when any bit of the mask was pressed since the previous snapshot.
	 */
	public static final boolean isKeyPressed(int key) {
		return (snapPressedKeys & key) != 0;
	}
	public static final boolean isKeyHeld(int key) {
		return (snapHeldKeys & key) != 0;
	}
	/**
	 * True when any bit of the mask was pressed this frame or is still held.
	 */
	public static final boolean wasKeyActive(int key) {
		return ((snapPressedKeys | snapHeldKeys) & key) != 0;
	}
	/**
	 * Only counts the frame on which a touch began inside the rectangle; a finger held or dragged
	 * there does not count.
	 */
	public static final boolean isPointerInRect(int x, int y, int w, int h) {
		return isKeyPressed(IN_TOUCH) && GameUtil.pointInRect(snapPointerX, snapPointerY, x, y, w, h);
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////// scene state
	//////////////////////////////////////////////////////////////////////

	public GameMidlet() {
		// Static code reaches the canvas through this field, for example startSplash, which starts
		// the splash thread on it.
		instance = this;
	}

	/**
	 * Set by the constructor.
	 */
	public static GameMidlet instance;
	private static GameScene currentScene = null;

	/**
	 * Sub-state id passed to the active scene. It is -1 while a scene is being built and is set
	 * from pendingSceneId on the next frame.
	 */
	public static int sceneId;
	/**
	 * Scene to build on the next eligible frame, or -1 once built. Starting at 1 makes the intro
	 * the first scene.
	 */
	private static int nextSceneId = 1;
	/**
	 * Starts at 0, so on the first frame sceneId becomes 0 and the new scene's onResume runs.
	 */
	private static int pendingSceneId;

	private static final String PAK_LOAD = "/load.pak";
	private static final String PAK_SND = "/sound.pak";
	private static final String PAK_MENU = "/menu.pak";

	/**
	 * Marker meaning no scene change is queued.
	 */
	private static final int SCENE_GAME_END = -1;
	// has no scene of its own, so the loop saves and quits
	private static final int SCENE_EXIT = 0;
	private static final int SCENE_INTRO = 1;
	static final int SCENE_MENU = 2;
	static final int SCENE_PLAY = 4;
	static final int SCENE_BATTLE = 6;
	static final int SCENE_CREDITS = 11;

	/**
	 * Hook for the GameScene interface, which this canvas meets with an empty body.
	 */
	public final void onResume() {
	}
	/**
	 * Runs its body only while firstLoad is still set, so the shared setup happens once, on the
	 * first scene other than the intro.
	 */
	private static void loadResources() {
		if (firstLoad) {
			GameUtil.loadPak(PAK_LOAD);
			logoImage = GameUtil.loadImage(0);
			barImage = GameUtil.loadImage(1);
			GameUtil.closePak();
			// Shows the splash right after its two images load, so the bar can move during the
			// rest of the setup.
			startSplash();
			++GameUtil.loadProgress;
			++GameUtil.loadProgress;
			// Settings must be loaded before the volume check below and before the volume is used
			// for sound.
			loadDefaults();
			// Shifts the level by 7, passes it through GameUtil.clamp with bounds 7 and 10 and
			// shifts it back. This keeps the saved volume in the 0..3 range the menu cycles
			// through.
			setMenuByte(MENU_BYTE_VOLUME, GameUtil.clamp(7 + getMenuByte(MENU_BYTE_VOLUME), 7, 10) - 7);
			saveData(0);
			// Builds and saves a fresh progress record when none can be read.
			if (!loadData(1)) {
				clearData(1);
				saveData(1);
			}
			++GameUtil.loadProgress;
			++GameUtil.loadProgress;
			GameUtil.loadPak(PAK_SND);
			EffectPlayer.setChannelVolume(0, 1);
			EffectPlayer.setChannelVolume(1, -1);
			EffectPlayer.setChannelVolume(2, 1);
			// Level times 100 / 3 gives the sound value: level 1 gives 33, level 2 gives 66 and
			// level 3 gives 100. These match the values handleMenuItem plays.
			EffectPlayer.playSound(((getMenuByte(MENU_BYTE_VOLUME) * 100) / 3));
			GameUtil.closePak();
		}
	}
	/**
	 * Keeps the largest size seen, so a smaller report never shrinks the screen area used for
	 * layout.
	 */
	public final synchronized void sizeChanged(int width, int height) {
		screenWidth = Math.max(screenWidth, width);
		screenHeight = Math.max(screenHeight, height);
		midY = 0 + (screenHeight / 2);
	}
	/**
	 * Does nothing when the state is unchanged. Unpausing clears input so keys pressed while
	 * hidden do nothing.
	 */
	public static final void setPaused(boolean value) {
		if (GameUtil.paused == value)
			return;
		if (!value)
			clearInput();
		GameUtil.paused = value;
	}

	public static final void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}
	private static void applyClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	/**
	 * Main loop on the calling thread. It ends when exitRequested is set or any exception escapes,
	 * and releases the sound when the loop ends normally.
	 */
	public final void runGameLoop() {
		Display.getDisplay(GameUtil.midlet).setCurrent(this);
		sizeChanged(getWidth(), getHeight());
		try {
			while (!GameUtil.exitRequested) {
				long frameStart = System.currentTimeMillis();
				// No input gets through while a transition or the splash is running.
				if (transitionState != 0 || splashActive) {
					clearInput();
				} else {
					snapshotInput();
				}
				// Scene logic stops while the screen closes, so a queued scene is built only after
				// the closing half has covered the old one. The opening half then plays over the
				// new scene.
				if (transitionState != TRANS_CLOSING && !splashActive) {
					// Building a scene drops the old assets, menu and sprites first, and resets
					// the font size and frame delay, so each scene starts from the same base.
					if (nextSceneId >= 0) {
						GameUtil.releaseAssets();
						clearMenu();
						currentScene = null;
						GameUtil.setFontSize(8);
						GameUtil.frameDelay = 66;
						// The intro runs before the shared resources and splash are set up.
						if (nextSceneId != SCENE_INTRO)
							loadResources();
						// Stays -1 until pendingSceneId is applied below.
						sceneId = SCENE_GAME_END;

						switch (nextSceneId) {
						case SCENE_INTRO:
							currentScene = new IntroScene();
							break;
						case SCENE_MENU:
							currentScene = new OptionsScene();
							break;
						case SCENE_PLAY:
							currentScene = new PlayScene();
							break;
						case SCENE_BATTLE:
							currentScene = new BattleScene();
							break;
						case SCENE_CREDITS:
							currentScene = new CreditsScene();
							break;
						// SCENE_EXIT and any unknown id save the settings, request exit, release the
						// sound and leave the loop at once.
						default:
							saveSettings();
							GameUtil.exitRequested = true;
							beginTransition(TRANS_CLOSING);
							EffectPlayer.releaseSound();
							return;
						}
						// firstLoad stays set through the intro, so the first later scene still
						// runs loadResources and the splash.
						if (nextSceneId != SCENE_INTRO)
							firstLoad = false;
						// Marks the change as done so the next frame does not rebuild the scene.
						nextSceneId = SCENE_GAME_END;
					}
					// A pending sub-state is applied once, and the scene is told through onResume.
					if (pendingSceneId >= 0) {
						sceneId = pendingSceneId;
						pendingSceneId = SCENE_GAME_END;
						currentScene.onResume();
					}
					// Steps the active scene one frame.
					currentScene.runGameLoop();
				}
				// Painting is forced within the frame, and paint also advances the transition by
				// one step.
				repaint();
				serviceRepaints();
				++GameUtil.frameCount;
				// Sleeps for whatever remains of frameDelay. At 66 ms that is about 15 frames per
				// second, and an overrun frame just yields.
				long elapsed = System.currentTimeMillis() - frameStart;
				if (elapsed < GameUtil.frameDelay)
					Thread.sleep(GameUtil.frameDelay - elapsed);
				else
					Thread.yield();
			}
			// Reached only when the loop exits normally; the scene-exit branch releases the sound
			// itself before returning.
			EffectPlayer.releaseSound();
		} catch (Exception ex) {
		}
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////// transition
	//////////////////////////////////////////////////////////////////////

	// --- Transition state ---
	private static final int TRANS_NONE = -1;
	/**
	 * Picks a random real type each time a transition begins.
	 */
	private static final int TRANS_RANDOM = -2;
	public static final int TRANS_GRID = 0;
	public static final int TRANS_LETTERBOX_VERT = 1;
	public static final int TRANS_LETTERBOX_HORZ = 2;
	public static final int TRANS_FADE = 3;
	public static final int TRANS_CIRCLE = 4;
	public static final int TRANS_SHUTTER_VERT = 5;
	public static final int TRANS_SHUTTER_HORZ = 6;
	private static final byte TRANS_SHUTTER_STRIPS = 10;
	private static final byte TRANS_GRID_DUR = 8;
	private static final byte TRANS_LETTERBOX_VERT_DUR = 10;
	private static final byte TRANS_LETTERBOX_HORZ_DUR = 10;
	private static final byte TRANS_FADE_DUR = 8;
	private static final byte TRANS_CIRCLE_DUR = 8;
	private static final byte TRANS_SHUTTER_VERT_DUR = 16;
	private static final byte TRANS_SHUTTER_HORZ_DUR = 16;
	/**
	 * Frame counts indexed by the TRANS_ type values 0..6.
	 */
	private static final byte[] transitionDurations = new byte[] {
		(byte) TRANS_GRID_DUR,
		(byte) TRANS_LETTERBOX_VERT_DUR,
		(byte) TRANS_LETTERBOX_HORZ_DUR,
		(byte) TRANS_FADE_DUR,
		(byte) TRANS_CIRCLE_DUR,
		(byte) TRANS_SHUTTER_VERT_DUR,
		(byte) TRANS_SHUTTER_HORZ_DUR };
	/**
	 * Values for transitionState: no overlay, the opening half or the closing half.
	 */
	public static final int TRANS_NONE_STATE = 0;
	private static final int TRANS_OPENING = 1;
	private static final int TRANS_CLOSING = 2;
	public static int transitionState = TRANS_NONE_STATE;
	/**
	 * Starts in random mode.
	 */
	private static int transitionType = TRANS_RANDOM;
	/**
	 * Set once from the starting type and afterwards only by setTransition.
	 */
	private static boolean transitionAuto = transitionType == TRANS_RANDOM;
	private static byte transitionDuration;
	/**
	 * Frames done in the current half, stepped in paint and capped at transitionDuration.
	 */
	private static byte transitionSteps;
	/**
	 * Added to transitionSteps each frame; values above 1 shorten a transition.
	 */
	public static byte transitionSpeed = 1;
	public static int transitionColor = 0xFF000000;

	/**
	 * Chooses a fixed type, TRANS_NONE or random mode, for the transitions that begin after this
	 * call.
	 */
	public static final void setTransition(int value) {
		transitionAuto = value == TRANS_RANDOM;
		transitionType = value;
	}
	private static void restartTransition() {
		beginTransition(TRANS_CLOSING);
	}
	/**
	 * Starts one half of a transition. With TRANS_NONE it clears the state at once, so scene
	 * changes take effect on the next frame with no overlay.
	 */
	private static final void beginTransition(int value) {
		if (transitionType == TRANS_NONE) {
			transitionState = TRANS_NONE_STATE;
			return;
		}
		transitionState = value;
		transitionSteps = 0;
		// In random mode the type is chosen again at the start of each half, so the opening half
		// can differ from the closing half.
		if (transitionAuto)
			transitionType = GameUtil.randomInt(0, transitionDurations.length - 1);
		transitionDuration = transitionDurations[transitionType];
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////// splash
	//////////////////////////////////////////////////////////////////////

	// --- Splash state ---
	public static Image logoImage;
	public static Image barImage;
	public static boolean firstLoad = true;
	private static boolean splashActive = false;
	private static int splashProgress = 0;

	/**
	 * Queues a scene change with sub-state 0.
	 */
	public static final void switchScene(int id) {
		changeScene(id, 0);
	}
	/**
	 * Only queues the change. The loop acts on it when no closing transition is running.
	 */
	private static void queueScene(int id, int pendingScene) {
		nextSceneId = id;
		pendingSceneId = pendingScene;
	}
	/**
	 * Queues the scene and starts the closing half, which holds back the swap until the screen is
	 * covered.
	 */
	public static final void changeScene(int id, int pendingScene) {
		queueScene(id, pendingScene);
		restartTransition();
	}
	/**
	 * Changes the sub-state of the current scene on the next frame, with no transition.
	 */
	public static final void queueSceneId(int id) {
		pendingSceneId = id;
	}
	/**
	 * Changes the sub-state behind a closing and opening transition.
	 */
	public static final void changeSceneNow(int id) {
		pendingSceneId = id;
		restartTransition();
	}
	/**
	 * Starts the thread that moves the bar, then paints once at once. The splash stays on until
	 * paint sees the bar at 100.
	 */
	public static void startSplash() {
		if (firstLoad) {
			GameUtil.loadProgress = 0;
			splashProgress = 0;
			splashActive = true;
			new Thread(instance).start();
			instance.repaint();
			instance.serviceRepaints();
		}
	}
	/**
	 * Draws the logo and then the bar, scaling the bar's width by progress.
	 */
	private static void drawSplash(Graphics g) {
		GameUtil.drawImage(g, logoImage, splashMin, (midY - 3), screenWidth, logoImage.getHeight(), 0);
		// Bar width is progress times width / 100: at 50 on a 240-pixel screen it is 120.
		GameUtil.drawImage(g, barImage, splashMin, (midY - 2), splashProgress * screenWidth / 100, barImage.getHeight(), 0);
	}
	/**
	 * Splash thread: moves the shown progress toward loadProgress while the loading runs on the
	 * loop thread.
	 */
	public final void run() {
		long start = System.currentTimeMillis();
		while (splashActive) {
			// Closes a quarter of the gap each tick, at least 1, and never passes loadProgress.
			// From 0 toward 40 it goes 10, 17, 22 and so on, so the bar reaches 100 only after
			// loadProgress does.
			splashProgress += Math.max(1, (GameUtil.loadProgress - splashProgress) >> 2);
			if (splashProgress > GameUtil.loadProgress)
				splashProgress = GameUtil.loadProgress;
			repaint();
			serviceRepaints();
			try {
				long elapsed = System.currentTimeMillis() - start;
				// Sleeps frameDelay minus the time this tick took, at least 1 ms.
				Thread.sleep(Math.max(1, GameUtil.frameDelay - elapsed));
			} catch (InterruptedException ex) {
			}
			start = System.currentTimeMillis();
		}
	}

	////////////////////////////////////////////////////////////////////// paint

	// --- Draw ---
	public final void render(Graphics g) {
	}
	/**
	 * Also advances the transition, so its speed follows the paint rate, once per loop frame.
	 */
	public final void paint(Graphics g) {
		if (screenHeight < screenHeight) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFF000000);
			int border = (screenHeight - screenHeight) >> 1;
			g.fillRect(0, 0, screenWidth, border);
			g.fillRect(0, screenHeight + border, screenWidth, border);
			if (screenWidth < screenWidth) {
				int side = (screenWidth - screenWidth) >> 1;
				g.fillRect(0, border, side, screenHeight);
				g.fillRect(side + screenWidth, border, side, screenHeight);
			}
		}
		// Limits drawing to the screen area for everything that follows.
		applyClip(g);

		// The splash replaces all other drawing. Clearing splashActive here at 100 both ends the
		// splash thread and lets the loop resume scenes.
		if (splashActive) {
			drawSplash(g);
			if (splashProgress >= 100) {
				splashActive = false;
			}
			return;
		}
		// Order is scene, then sprites, then transition overlay, so the overlay covers everything.
		if (currentScene != null)
			currentScene.render(g);
		drawSprites(g);
		if (transitionState != TRANS_NONE_STATE) {
			int step;
			// Each type uses p, which is transitionSteps while closing and transitionDuration
			// minus transitionSteps while opening. Coverage therefore grows during closing and
			// shrinks during opening.
			switch (transitionType) {
			case TRANS_GRID:
				// Every 16-pixel cell gets a centred square of side p*16/duration. With duration 8
				// and p 4 the side is 8, placed 4 pixels into the cell.
				step = ((transitionState == TRANS_CLOSING) ? transitionSteps : (transitionDuration - transitionSteps)) * 16 / transitionDuration;
				for (int y = screenHeight / 16; y >= 0; --y) {
					for (int x = screenWidth / 16; x >= 0; --x) {
						GameUtil.fillRect(g, x * 16 + (16 - step) / 2, 0 + (y * 16 + (16 - step) / 2), step, step, transitionColor);
					}
				}
				break;
			case TRANS_LETTERBOX_VERT:
				// Two bars of height (H+1)*p/(2*duration), one from the top and one from the
				// bottom, meeting at full p. With H 320, duration 10 and p 5, each bar is 80.
				step = (screenHeight + 1) * ((transitionState == TRANS_CLOSING) ? transitionSteps : (transitionDuration - transitionSteps)) / (transitionDuration << 1);
				GameUtil.fillRect(g, 0, 0, screenWidth, step, transitionColor);
				GameUtil.fillRect(g, 0, 0 + (screenHeight - step), screenWidth, step, transitionColor);
				break;
			case TRANS_LETTERBOX_HORZ:
				step = (screenWidth + 1) * ((transitionState == TRANS_CLOSING) ? transitionSteps : (transitionDuration - transitionSteps)) / (transitionDuration << 1);
				GameUtil.fillRect(g, 0, 0, step, screenHeight, transitionColor);
				GameUtil.fillRect(g, 0 + (screenWidth - step), 0, step, screenHeight, transitionColor);
				break;
			case TRANS_FADE:
				// Alpha is p*255/duration over the RGB of transitionColor, so a full p gives an
				// opaque fill.
				step = ((transitionState == TRANS_CLOSING) ? transitionSteps : (transitionDuration - transitionSteps)) * 255 / transitionDuration;
				GameUtil.fillRect(g, 0, 0, screenWidth, screenHeight, (step << 24) | (transitionColor & 0xFFFFFF));
				break;
			case TRANS_CIRCLE:
				int arcWidth;
				int arcHeight;
				if (transitionState == TRANS_OPENING) {
					// The centred ellipse's size is 3*size*p/(2*duration), reaching 1.5 times the
					// screen at full p so its curved edge clears the corners.
					arcWidth = screenWidth * 3 * (transitionDuration - transitionSteps) / (transitionDuration << 1);
					arcHeight = screenHeight * 3 * (transitionDuration - transitionSteps) / (transitionDuration << 1);
				} else {
					arcWidth = screenWidth * 3 * transitionSteps / (transitionDuration << 1);
					arcHeight = screenHeight * 3 * transitionSteps / (transitionDuration << 1);
				}
				g.setColor(transitionColor);
				g.fillArc(0 + ((screenWidth - arcWidth) >> 1), 0 + ((screenHeight - arcHeight) >> 1), arcWidth, arcHeight, 0, 360);
				break;
			case TRANS_SHUTTER_VERT:
				// There are 10 strips, plus one more when the height does not divide evenly, so
				// the last partial strip is covered too.
				int rows = TRANS_SHUTTER_STRIPS;
				int rowHeight;
				if ((rowHeight = screenHeight / rows) * rows < screenHeight)
					++rows;
				for (int row = 0; row <= rows; ++row) {
					// Each strip starts one step after the one above it. The divisor is duration
					// minus the strip count, 6 with 16 and 10. With a strip height of 32 and 8
					// steps done, strip 2 gets 32 and strip 5 gets 16; strips not started yet get
					// a negative size.
					step = rowHeight * (transitionSteps - row) / (transitionDuration - rows);
					// Opening shrinks each strip from its top edge; closing grows it down from the
					// top edge.
					if (transitionState == TRANS_OPENING)
						GameUtil.fillRect(g, 0, 0 + step + row * rowHeight, screenWidth, rowHeight - step, transitionColor);
					else
						GameUtil.fillRect(g, 0, 0 + row * rowHeight, screenWidth, step, transitionColor);
				}
				break;
			case TRANS_SHUTTER_HORZ:
				int columns = TRANS_SHUTTER_STRIPS;
				int columnWidth;
				if ((columnWidth = screenWidth / columns) * columns < screenWidth)
					++columns;
				for (int column = 0; column <= columns; ++column) {
					step = columnWidth * (transitionSteps - column) / (transitionDuration - columns);
					if (transitionState == TRANS_OPENING)
						GameUtil.fillRect(g, 0 + step + column * columnWidth, 0, columnWidth - step, screenHeight, transitionColor);
					else
						GameUtil.fillRect(g, 0 + column * columnWidth, 0, step, screenHeight, transitionColor);
				}
				break;
			default:
				transitionState = TRANS_NONE_STATE;
				break;
			}
			// At the end of the closing half the opening half starts at once. At the end of the
			// opening half the overlay stops, and the steps do not advance on that frame.
			if (transitionSteps >= transitionDuration) {
				if (transitionState == TRANS_CLOSING) {
					beginTransition(TRANS_OPENING);
					return;
				}
				transitionState = TRANS_NONE_STATE;
				return;
			}
			// Capping keeps steps at transitionDuration, so every formula above ends at full p
			// even with a larger speed.
			transitionSteps += transitionSpeed;
			if (transitionSteps > transitionDuration) {
				transitionSteps = transitionDuration;
			}
		}
	}

	// --- Lifecycle ---
	public final void hideNotify() {
		// Pauses the sound and the game when the canvas is hidden.
		EffectPlayer.pauseAll();
		setPaused(true);
	}
	/**
	 * Resumes the sound but leaves the pause flag set, and drops input collected while hidden.
	 */
	public final void showNotify() {
		EffectPlayer.resumeAll();
		clearInput();
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////// top-level menu data
	//////////////////////////////////////////////////////////////////////

	// --- Menu flow ---
	private static int splashMin = 0;
	/**
	 * The y position of the splash images, as passed to GameUtil.drawImage in drawSplash.
	 */
	private static int scrollMin = -7680;
	private static int scrollMax = 9600;
	/**
	 * Centre of the menu's item display, set in enterMenu.
	 */
	public static int menuCenterX;
	public static int menuCenterY;
	/**
	 * Half the distance between the left and right hit areas and drawn frames around the centre;
	 * it is recomputed each frame.
	 */
	private static int menuReach;
	public static final int MENU_VISIBLE = 0;
	public static final int MENU_ABOUT = 1;
	public static final int MENU_HELP = 2;
	private static final int MENU_START = 3;
	private static final int MENU_RESUME = 4;
	/**
	 * Bank 0 holds the main items, bank 2 the in-game items, and bank 1 the options items (volume
	 * and back).
	 */
	private static final int MENU_BANK_MAIN = 0;
	private static final int MENU_BANK_INGAME = 2;
	private static final int MENU_ID_BACK = 0;
	private static final int MENU_ID_MAIN_MENU = 1;
	private static final int MENU_ID_EXIT = 2;
	static final int MENU_ID_PLAY = 3;
	private static final int MENU_ID_ABOUT = 4;
	private static final int MENU_ID_HELP = 5;
	private static final int MENU_ID_OPTIONS = 6;
	// item shown for the current volume level; picking it moves to the next level
	private static final int MENU_ID_VOLUME_0 = 7;
	private static final int MENU_ID_VOLUME_1 = 8;
	private static final int MENU_ID_VOLUME_2 = 9;
	private static final int MENU_ID_VOLUME_3 = 10;
	private static final int MENU_ID_FLAG_ON = 11;
	private static final int MENU_ID_FLAG_OFF = 12;
	public static final byte MENU_BYTE_VOLUME = 0; // volume level 0..3
	public static final byte MENU_BYTE_RESUME = 1;
	/**
	 * Top bank for this menu session; backing out of it returns -2 from updateMenu.
	 */
	private static byte menuBank;
	// item that opens each bank, -1 where no item does
	private static byte[] bankOpeners = new byte[] {
		-1,
		MENU_ID_OPTIONS,
		-1
	};

	/**
	 * Item ids per bank, indexed by bank. A null bank cannot be entered.
	 */
	public static byte[][] menuData;

	/**
	 * Bank and index of the item currently shown.
	 */
	private static byte menuCursorBank;
	private static byte menuCursorIndex;

	/**
	 * Set to the top bank and index 0 by enterMenu.
	 */
	private static byte menuSavedBank;
	private static byte menuSavedIndex;

	/**
	 * Shown state such as MENU_VISIBLE or MENU_ABOUT. A pending value of 0 or more is applied at
	 * the start of the next updateMenu, and -1 means none.
	 */
	public static byte menuState = 0;
	public static byte pendingMenuState = 0;
	/**
	 * Set when a settings item changes a value, so the settings are saved once on leaving the bank
	 * instead of on every change.
	 */
	private static boolean menuDirty = false;
	private static TextBox dialog = null;
	public static String helpText;

	private static SpriteSheet spriteSheet;
	/**
	 * Drawn and hit-tested from the last entry to the first.
	 */
	public static Sprite[] sprites = new Sprite[0];
	private static void clearSprites() {
		sprites = new Sprite[0];
	}
	/**
	 * Grows the array by one through Sprite.resize and places the new sprite at the end.
	 */
	private static void addSprite(Sprite sprite) {
		int count = sprites.length;
		sprites = Sprite.resize(sprites, count, 1);
		sprites[count] = sprite;
	}
	/**
	 * Positions the sprite, sets its hit box with the anchor and adds it to the list.
	 */
	public static final void placeSprite(Sprite sprite, int x, int y, int hitX, int hitY, int hitW, int hitH, int anchor) {
		sprite.setPosition(x, y);
		sprite.setBox(hitX, hitY, hitW, hitH, anchor);
		addSprite(sprite);
	}
	private static boolean isSpriteActive(int index) {
		return isSpriteTouched(sprites[index]);
	}
	/**
	 * A hidden sprite never counts as touched.
	 */
	private static boolean isSpriteTouched(Sprite sprite) {
		return sprite.visible && isPointerInRect(sprite.hitX, sprite.hitY, sprite.hitW, sprite.hitH);
	}
	/**
	 * True when any visible sprite of this kind had a touch begin inside its box this frame.
	 */
	public static final boolean hasSpriteOfKind(int kind) {
		for (int index = sprites.length - 1; index >= 0; --index) {
			Sprite sprite;
			if ((sprite = sprites[index]).kind == kind && isSpriteActive(index)) {
				return true;
			}
		}
		return false;
	}
	private static final void drawSprites(Graphics g) {
		for (int index = sprites.length - 1; index >= 0; --index) {
			sprites[index].draw(g);
		}
	}

	/**
	 * Sets up the menu for a bank and loads its images. When progressEnd is above progressStart,
	 * it also moves the loading bar in steps of 5%, 30% and 30% of the range and ends at
	 * progressEnd. From 0 to 100 that is 5, 35, 65 and then 100.
	 */
	public static void enterMenu(int bank, int progressStart, int progressEnd) {
		int delta;
		int affectProgress;
		// A range of 0 or less leaves loadProgress unchanged.
		if ((affectProgress = ((delta = progressEnd - progressStart) > 0) ? 1 : 0) != 0) {
			if (progressStart == 0)
				startSplash();
			// The splash starts only for a range that begins at 0, and startSplash itself does
			// nothing once firstLoad is cleared.
			GameUtil.loadProgress += 5 * delta / 100;
		}

		// Item display centre: half the width and three quarters of the height, so (120, 240) on a
		// 240x320 screen.
		menuCenterX = 0 + ((screenWidth) >> 1);
		menuCenterY = 0 + ((screenHeight * 3) >> 2);

		pendingMenuState = MENU_VISIBLE;
		menuBank = (byte) bank;
		menuCursorBank = menuBank;
		menuCursorIndex = 0;

		menuSavedBank = menuBank;
		menuSavedIndex = 0;
		// Progress from building the menu state above.
		if (affectProgress != 0)
			GameUtil.loadProgress += 30 * delta / 100;

		GameUtil.loadPak(PAK_MENU);
		spriteSheet = null;
		spriteSheet = new SpriteSheet();
		int spriteIndex = 0;
		while (spriteIndex <= 15) {
			spriteSheet.addImage(GameUtil.loadImage(spriteIndex++));
		}
		spriteSheet.addImage(GameUtil.loadImage(19));
		spriteSheet.addImage(GameUtil.loadImage(20));
		spriteSheet.addImage(GameUtil.loadImage(30));
		GameUtil.closePak();
		if (affectProgress != 0)
			GameUtil.loadProgress += 30 * delta / 100;

		// Banks are sized by bankOpeners, so every bank that can be opened has a slot.
		menuData = new byte[bankOpeners.length][];
		buildMenuData();
		if (affectProgress != 0)
			GameUtil.loadProgress = progressEnd;
	}
	/**
	 * Drops the menu images, banks and sprites. The loop calls this before each new scene.
	 */
	public static void clearMenu() {
		spriteSheet = null;
		menuData = null;
		clearSprites();
	}
	/**
	 * Fills the top bank's items and always rebuilds bank 1, whose first item reflects the current
	 * volume level, so it runs again after every settings change.
	 */
	private static void buildMenuData() {
		switch (menuBank) {
		case MENU_BANK_MAIN:
			menuData[MENU_BANK_MAIN] = new byte[] {
				MENU_ID_PLAY,
				MENU_ID_OPTIONS,
				MENU_ID_ABOUT,
				MENU_ID_EXIT
			};
			break;
		case MENU_BANK_INGAME:
			menuData[MENU_BANK_INGAME] = new byte[] {
				MENU_ID_BACK,
				MENU_ID_MAIN_MENU,
				MENU_ID_OPTIONS,
				MENU_ID_ABOUT
			};
			break;
		}
		// The volume item id is 7 plus the level, so level 2 shows MENU_ID_VOLUME_2.
		menuData[1] = new byte[] { (byte) (MENU_ID_VOLUME_0 + getMenuByte(MENU_BYTE_VOLUME)), (byte) MENU_ID_BACK };
	}
	/**
	 * Acts on a chosen item. PLAY and OPTIONS do nothing here, since PLAY is returned to the
	 * caller and OPTIONS is handled as a bank opener in updateMenu.
	 */
	private static void handleMenuItem(int id) {
		switch (id) {
		case MENU_ID_EXIT:
			switchScene(SCENE_EXIT);
			break;
		case MENU_ID_PLAY:
			// returned to the caller
			break;
		case MENU_ID_ABOUT:
			restartTransition();
			pendingMenuState = MENU_ABOUT;
			break;
		case MENU_ID_HELP:
			restartTransition();
			pendingMenuState = MENU_HELP;
			break;
		case MENU_ID_OPTIONS:
			break;
		// Each volume item moves to the next level, 0 to 1 to 2 to 3 and back to 0, plays the
		// matching value and rebuilds bank 1 so the shown item follows.
		case MENU_ID_VOLUME_0:
			setMenuByte(MENU_BYTE_VOLUME, 1);
			EffectPlayer.playSound(33);
			menuDirty = true;
			buildMenuData();
			break;
		case MENU_ID_VOLUME_1:
			setMenuByte(MENU_BYTE_VOLUME, 2);
			EffectPlayer.playSound(66);
			menuDirty = true;
			buildMenuData();
			break;
		case MENU_ID_VOLUME_2:
			setMenuByte(MENU_BYTE_VOLUME, 3);
			EffectPlayer.playSound(100);
			menuDirty = true;
			buildMenuData();
			break;
		case MENU_ID_VOLUME_3:
			setMenuByte(MENU_BYTE_VOLUME, 0);
			EffectPlayer.playSound(0);
			menuDirty = true;
			buildMenuData();
			break;
		case MENU_ID_FLAG_ON:
		case MENU_ID_FLAG_OFF:
			// MENU_ID_FLAG_OFF minus the id gives 1 for FLAG_ON (12 - 11) and 0 for FLAG_OFF.
			setMenuByte(MENU_BYTE_RESUME, MENU_ID_FLAG_OFF - id);
			menuDirty = true;
			buildMenuData();
			break;
		}
	}
	/**
	 * Uses the item id as the frame slot, centred on the given point.
	 */
	private static void drawMenuSprite(Graphics g, int slot, int drawX, int drawY) {
		spriteSheet.drawFrame(g, slot, drawX, drawY, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Adds the select and back touch sprites using frames 13 and 14, passing the full screen size
	 * as the box size together with a bottom corner anchor.
	 */
	private static final void addMenuSprites(boolean showMenuIcon, boolean showCloseIcon) {
		GameUtil.setFontSize(8);
		int pivotX = spriteSheet.frameWidth(13);
		int pivotY = spriteSheet.frameHeight(13);
		int width = screenWidth;
		int height = screenHeight;
		if (showMenuIcon)
			placeSprite(new Sprite(Sprite.KIND_SELECT, spriteSheet.frames[13]), pivotX, pivotY, 0, 0, width, height, Graphics.BOTTOM | Graphics.LEFT);
		if (showCloseIcon)
			placeSprite(new Sprite(Sprite.KIND_BACK, spriteSheet.frames[14]), pivotX, pivotY, 0, 0, width, height, Graphics.BOTTOM | Graphics.RIGHT);
	}
	/**
	 * Steps the menu one frame and returns -1 for nothing, -2 when backed out of the top bank, or
	 * the id of the chosen item.
	 */
	public static int updateMenu() {
		// A pending state rebuilds the sprites and dialog before input is read, so hit tests use
		// the new layout.
		if (pendingMenuState >= 0) {

			menuState = pendingMenuState;
			pendingMenuState = -1;
			dialog = null;
			clearSprites();
			switch (menuState) {
			case MENU_VISIBLE:
				addMenuSprites(true, true);
				break;
			case MENU_ABOUT:
				addMenuSprites(false, true);
				// Only the back sprite is added in this state, so sprites[0] is it, and the text
				// area stops above its hit height.
				dialog = new TextBox(0, screenWidth, screenHeight - 1 - sprites[0].hitH, -1, 0xFF000000, 0, 0);
				String aboutText = GameUtil.decodeText(GameUtil.readEntry(PAK_MENU, 41));
				// If reading or decoding "/help" throws, the dialog shows only the first text.
				try {
					aboutText = new StringBuffer().append(aboutText).append("\n\n").append(GameUtil.decodeText(GameUtil.readResource("/help"))).toString();
				} catch (Exception ex) {
				}
				dialog.setText(aboutText, false);
				break;
			case MENU_HELP:
				addMenuSprites(false, true);
				dialog = new TextBox(2, screenWidth, screenHeight - 1 - sprites[0].hitH, -1, 0xFF000000, 0, 0);
				dialog.setText(helpText, false);
				dialog.mode = 3;
				break;
			}
		}
		// Stays -1 unless a select or a back at the top bank happens this frame.
		int selectedId = -1;
		switch (menuState) {
		case MENU_VISIBLE:
			int prevIndex = menuCursorIndex;
			// Swings around 80 with TileMath.sin of the frame count; both the hit areas and the
			// drawn frames use it.
			menuReach = 80 + (TileMath.sin(GameUtil.frameCount << 10) >> 4);
			mainMenu: {
				// Goes to the back branch on soft-right or a back-sprite touch, or on a select
				// while the shown item is MENU_ID_BACK. Other input falls through to moving or
				// selecting.
				if (!isKeyPressed(IN_SOFT_RIGHT) && !hasSpriteOfKind(Sprite.KIND_BACK) && (menuData[menuCursorBank][menuCursorIndex] != MENU_ID_BACK || !isKeyPressed(IN_UI_SELECT | IN_SOFT_LEFT | IN_NUM5) && !hasSpriteOfKind(Sprite.KIND_SELECT))) {
					if (!isKeyPressed(IN_UI_SELECT | IN_SOFT_LEFT | IN_NUM5) && !hasSpriteOfKind(Sprite.KIND_SELECT)) {
						int nextLoc;
						// Right and left are tested against small squares at the centre plus or
						// minus menuReach.
						if (!isKeyPressed(IN_MOVE_RIGHT | IN_NUM6) && !isPointerInRect(menuCenterX + menuReach - 5, menuCenterY - 5, 10, 10)) {
							if (isKeyPressed(IN_MOVE_LEFT | IN_NUM4) || isPointerInRect(menuCenterX - menuReach - 5, menuCenterY - 5, 10, 10)) {
								// Adding length minus 1 and then taking the modulo below steps
								// back by one. With 4 items, index 0 becomes 3.
								nextLoc = menuData[menuCursorBank].length - 1;
								menuCursorIndex += nextLoc;
							}
						} else {
							++menuCursorIndex;
						}
					} else {
						boolean moved = false;
						// Select either opens the bank whose opener is the shown item, starting at
						// its first item, or hands the item to handleMenuItem and returns it.
						find: for (byte nextBank = 0; nextBank < bankOpeners.length; ++nextBank) {
							if (menuData[menuCursorBank][menuCursorIndex] == bankOpeners[nextBank] && menuData[nextBank] != null) {
								menuCursorBank = nextBank;
								menuCursorIndex = 0;
								moved = true;
								break find;
							}
						}
						// Reached only for items that open no bank.
						if (!moved) {
							selectedId = menuData[menuCursorBank][menuCursorIndex];
							handleMenuItem(selectedId);
						}
					}
				} else {
					// Saves the settings once when leaving a bank after any change in it.
					if (menuDirty) {
						menuDirty = false;
						saveData(0);
					}
					// In a sub-bank, back moves the cursor to the item that opened the bank, in
					// whichever bank holds it, and returns -1.
					if (menuCursorBank != menuBank) {
						// return to the item that opened this bank
						boolean moved = false;
						search: for (byte nextBank = 0; nextBank < menuData.length; ++nextBank) {
							if (menuData[nextBank] == null)
								continue;
							for (byte nextLoc = 0; nextLoc < menuData[nextBank].length; ++nextLoc) {
								if (menuData[nextBank][nextLoc] == bankOpeners[menuCursorBank]) {
									menuCursorBank = nextBank;
									menuCursorIndex = nextLoc;
									moved = true;
								}
								if (moved)
									break search;
							}
						}
						// Skips the -2 result, since only backing out of the top bank returns -2.
						break mainMenu;
					}
					// Back at the top bank is passed up to the calling scene.
					selectedId = -2;
				}
			}
			// Wraps the index only when it changed this frame, so steps past the last item return
			// to 0.
			if (prevIndex != menuCursorIndex)
				menuCursorIndex = (byte) (menuCursorIndex % menuData[menuCursorBank].length);
			break;
		case MENU_ABOUT:
		case MENU_HELP:
			dialog.update();
			if (isKeyPressed(IN_SOFT_RIGHT) || hasSpriteOfKind(Sprite.KIND_BACK)) {
				restartTransition();
				pendingMenuState = MENU_VISIBLE;
				break;
			}
			break;
		}
		// A selected item's id is returned after handleMenuItem has already run for it.
		return selectedId;
	}
	/**
	 * Draws the shown item and two copies of frame 15 spanning menuReach each side, or a
	 * blacked-out screen with the dialog for About and Help.
	 */
	public static void drawMenu(Graphics g) {
		switch (menuState) {
		case MENU_VISIBLE:
		case MENU_START:
		case MENU_RESUME:
			// The shown item's id is used as the frame slot.
			drawMenuSprite(g, menuData[menuCursorBank][menuCursorIndex], menuCenterX, menuCenterY);
			spriteSheet.drawFrame(g, 15, menuCenterX - menuReach, menuCenterY - 8, menuReach * 2, 16, 0, Graphics.VCENTER | Graphics.LEFT);
			spriteSheet.drawFrame(g, 15, menuCenterX - menuReach, menuCenterY - 8, menuReach * 2, 16, 2, Graphics.VCENTER | Graphics.RIGHT);
			return;
		case MENU_ABOUT:
		case MENU_HELP:
			// Covers the whole screen before the dialog draws.
			GameUtil.fillRect(g, 0, 0, screenWidth, screenHeight, 0xFF000000);
			dialog.draw(g, 0, 0);
			break;
		}
	}
	/**
	 * Turns a touch in the bottom 20 pixels into a soft key: the left half for IN_SOFT_LEFT and
	 * the right half for IN_SOFT_RIGHT. If the mask has both bits, the soft-left test decides.
	 */
	public static final boolean isSoftKeyTouch(int action) {
		if (isKeyPressed(IN_TOUCH)) {
			// Only a touch that began this frame counts, the same rule isKeyPressed uses.
			if (snapPointerY > screenHeight - 20) {
				boolean left = snapPointerX < screenWidth >> 1;
				boolean right = snapPointerX >= screenWidth >> 1;
				// The halves split at half the width, so x equal to that value counts as right.
				if ((action & IN_SOFT_LEFT) != 0) {
					if (!left)
						return false;
					return true;
				}
				if ((action & IN_SOFT_RIGHT) != 0) {
					return right;
				}
				if ((action & IN_SOFT_LEFT) != 0) {
					if (!left)
						return false;
					return true;
				}
				if ((action & IN_SOFT_RIGHT) != 0) {
					return right;
				}
			}
		}
		return false;
	}

}
