/*
 * 16.16 fixed-point arithmetic: 65536 stands for 1.0. Angles are radians in the same format.
 */
package unnamed;

public final class FixedMath
{
	/**
	 * A full turn, 2 pi, in 16.16.
	 */
	private static final int fullTurn = 411775;
	
	public static int mul(final int a, final int b) {
		return (int)((long)a * b >> 16);
	}
	
	public static int div(final int a, final int b) {
		return (int)(((long)a << 16) / b);
	}
	
	/**
	 * The fraction of the range min to max that value reaches: the middle of the range gives 32768.
	 */
	public static int normalize(final int min, final int max, final int value) {
		return div(value - min, max - min);
	}
	
	/**
	 * How far time has come from start to end, held between 0 and 65536.
	 */
	public static int progress(final int start, final int end, final int time) {
		if (time <= start) {
			return 0;
		}
		if (time >= end) {
			return 65536;
		}
		return div(time - start, end - start);
	}
	
	/**
	 * Turns the point (x, z) about the origin by angle and writes the new x and z into out.
	 */
	public static void rotate(final int x, final int z, final int[] out, final int angle) {
		final double radians = angle / 65536.0;
		final double cos = Math.cos(radians);
		final double sin = Math.sin(radians);
		out[0] = (int)(x * cos - z * sin);
		out[1] = (int)(x * sin + z * cos);
	}
	
	/**
	 * Brings an angle back into 0 up to a full turn.
	 */
	public static int wrapAngle(final int angle) {
		final int wrapped = angle % fullTurn;
		return (wrapped < 0) ? wrapped + fullTurn : wrapped;
	}
}
