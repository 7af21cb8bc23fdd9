/**
 * Fixed-point helpers.
 */
public final class TileMath {
	/**
	 * Sine of a 16-bit angle (65536 is a full turn, higher bits ignored), scaled by 256. The menu
	 * arrows' 80 + (sin(frameCount << 10) >> 4) thus swings 64..96 once every 64 frames.
	 */
	public static int sin(int angle) {
		// 32768 is half a turn, or π, so angle 16384 gives 256.
		return (int) (Math.sin((angle & 0xFFFF) * Math.PI / 32768) * 256);
	}
	/** Pixels to the 1/64 pixel units of positions. */
	public static int snap(int pixels) {
		return pixels << 6;
	}
}
