package milk.palette.plus.cardsisland;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GraphicUtil {
	// One texture name per slot, a slot per atlas that GLRenderer loads.
	private static final int[] textures = new int[3];
	/**
	 * Direct and in native byte order, as GL reads client arrays; shared by every draw, so draw
	 * from one thread only.
	 */
	private static final FloatBuffer vertices = floatBuffer(8);
	private static final FloatBuffer coords = floatBuffer(8);

	private static FloatBuffer floatBuffer(int length) {
		return ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/** Fills a triangle strip's four corners: bottom left, bottom right, top left, top right. */
	private static void corners(FloatBuffer buffer, float left, float top, float right, float bottom) {
		buffer.put(0, left).put(1, bottom).put(2, right).put(3, bottom).put(4, left).put(5, top).put(6, right).put(7, top);
	}

	/**
	 * Needs the GL context current; the new name goes in slot i, which must be 0 to 2.
	 */
	public static int loadTextureAssets(GL10 gl, Resources r, int i, String name) {
		Bitmap bitmap;
		try {
			InputStream in = r.getAssets().open(name);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("cannot read the texture " + name, e);
		}

		gl.glGenTextures(1, textures, i);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL keeps its own copy of the pixels, so the bitmap can be freed at once.
		bitmap.recycle();

		return textures[i];
	}

	/**
	 * Draws the uv = {u, v, w, h} part of the texture as a quad centred on (x, y), tinted with the
	 * ARGB colour (-1 leaves it untinted), premultiplied for the blend that GLRenderer sets.
	 */
	public static void drawTexture(GL10 gl, float x, float y, float width, float height, int texture, float[] uv, int color) {
		// A 360 by 600 quad at (0, -60) spans x -180 to 180 and y -360 to 240.
		corners(vertices, x - width / 2, y + height / 2, x + width / 2, y - height / 2);
		// The bitmap's first row is the texture's v = 0, so the top of the quad takes v.
		corners(coords, uv[0], uv[1], uv[0] + uv[2], uv[1] + uv[3]);

		// Premultiplied: alpha 0x80 scales red 0xFF to about 0.5; -1 is opaque white, giving (1,
		// 1, 1, 1).
		float a = Color.alpha(color) / 255f;
		gl.glColor4f(Color.red(color) / 255f * a, Color.green(color) / 255f * a, Color.blue(color) / 255f * a, a);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
