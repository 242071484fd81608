package milk.palette.plus.cardsisland;

/**
 * Paces the frames: state() tells how long to wait so that each frame lasts 1/fps seconds.
 */
public class FPSManager {
	private final long frameNanos;
	private long frameEnd = System.nanoTime();

	public FPSManager(int fps) {
		// 30 fps gives 33333333 ns a frame; fps 0 throws ArithmeticException.
		frameNanos = 1000000000L / fps;
	}

	/** Nanoseconds left of the current frame since the previous one ended; 0 when it is late. */
	public long state() {
		long now = System.nanoTime();
		long wait = Math.max(0, frameNanos - (now - frameEnd));
		frameEnd = now + wait;
		return wait;
	}
}
