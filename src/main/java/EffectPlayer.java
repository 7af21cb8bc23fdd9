import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds, one at a time: a new sound replaces the one playing. /sound.pak holds them as text,
 * "hertz milliseconds" pairs of square-wave tones (entry 0 the menu's volume sound, entry 1 + n
 * effect n); they are read while loadResources has the pak open and played as WAV through
 * MMAPI, their loudness set in the samples. Hosts without audio throw: everything is caught.
 */
public final class EffectPlayer {

	// Channel 0 is the volume sound, channel 2 the effects (1, music, is off); 0 or less mutes.
	private static final int[] channels = new int[3];
	private static String[] sounds;
	private static Player player;
	private static long endTime;
	private static long remaining;

	/** The last volume set by playSound, 0..100; effects play at it. */
	static int volume;
	/** True between pauseAll and resumeAll. */
	static boolean paused;

	public static void setChannelVolume(int channel, int value) {
		channels[channel] = value;
	}
	/**
	 * Sets the volume (0..100) and plays the volume sound at it; 0 is silent.
	 */
	public static void playSound(int value) {
		// Read once, on the first call. loadText reads the open pak, so the sound pak must be open
		// at that moment.
		if (sounds == null)
			sounds = new String[] { GameUtil.loadText(0), GameUtil.loadText(1) };
		volume = value;
		start(0, channels[0]);
	}
	/**
	 * Plays an effect (0 = explosion) at the current volume.
	 */
	public static void play(int effect) {
		start(1 + effect, channels[2]);
	}
	private static void start(int entry, int channel) {
		// The old sound is released first, so even a muted request stops whatever is playing.
		releaseSound();
		if (channel <= 0 || volume <= 0)
			return;
		try {
			byte[] wav = wave(sounds[entry], volume);
			player = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
			player.start();
			// The data follows a 44-byte header and plays at 8000 bytes a second, so bytes / 8 is
			// milliseconds. For example, 1600 samples play for 200 ms.
			endTime = System.currentTimeMillis() + (wav.length - 44) / 8;
		} catch (Exception ex) {
		}
	}
	/**
	 * An 8 kHz 8-bit mono WAV of the tones, the square wave swinging by volume around 128.
	 */
	private static byte[] wave(String tones, int level) {
		String[] words = GameUtil.split(tones, ' ', Integer.MAX_VALUE);
		ByteArrayOutputStream samples = new ByteArrayOutputStream();
		// A trailing odd word with no duration is ignored.
		for (int i = 0; i + 1 < words.length; i += 2) {
			int hertz = Integer.parseInt(words[i]);
			// 8 samples a millisecond at 8 kHz: "440 100" gives 800 samples.
			int count = Integer.parseInt(words[i + 1]) * 8;
			for (int s = 0; s < count; ++s)
				samples.write((((s * hertz * 2 / 8000) & 1) == 0) ? 128 + level : 128 - level);
		}
		int size = samples.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("RIFF".getBytes(), 0, 4);
		// The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the
		// samples.
		writeInt(out, 36 + size, 4);
		out.write("WAVEfmt ".getBytes(), 0, 8);
		writeInt(out, 16, 4); // format chunk size
		writeInt(out, 1, 2); // PCM
		writeInt(out, 1, 2); // mono
		writeInt(out, 8000, 4); // samples a second
		writeInt(out, 8000, 4); // bytes a second
		writeInt(out, 1, 2); // bytes a sample
		writeInt(out, 8, 2); // bits a sample
		out.write("data".getBytes(), 0, 4);
		writeInt(out, size, 4);
		out.write(samples.toByteArray(), 0, size);
		return out.toByteArray();
	}
	/**
	 * Little-endian.
	 */
	private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; ++i)
			out.write(value >> (8 * i));
	}
	/**
	 * Stops the sound, remembering how much of it was left.
	 */
	public static void pauseAll() {
		paused = true;
		// This is negative once the sound has ended, and resumeAll then leaves it stopped.
		remaining = endTime - System.currentTimeMillis();
		try {
			// With no player this throws, and the exception is caught.
			player.stop();
		} catch (Exception ex) {
		}
	}
	/**
	 * Restarts the sound where it stopped, if it had not ended.
	 */
	public static void resumeAll() {
		if (paused && remaining > 0) {
			try {
				player.start();
				endTime = System.currentTimeMillis() + remaining;
			} catch (Exception ex) {
			}
		}
		paused = false;
	}
	public static void releaseSound() {
		try {
			player.close();
		} catch (Exception ex) {
		}
		player = null;
	}
}
