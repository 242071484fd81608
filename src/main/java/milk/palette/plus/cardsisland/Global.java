/*
 * Holds process-wide statics: one Random, seeded once from the clock when the class loads, and the
 * GL10 that GLRenderer.onSurfaceChanged stores.
 */
package milk.palette.plus.cardsisland;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Global {
	public static GL10 gl;
	public static Random rand;
	
	static {
		rand = new Random(System.currentTimeMillis());
	}
}
