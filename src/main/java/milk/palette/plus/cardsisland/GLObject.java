/*
 * Wraps one sprite cut from a 1024-pixel texture atlas: its position, size, texture id and the UV
 * rectangle of its atlas region. Each constructor looks up the region by key in
 * TexturePacker.regionAry, so the atlas XML must be loaded first. The renderer reads x, y, width,
 * height, texture and uv to draw the sprite.
 */
package milk.palette.plus.cardsisland;

public class GLObject {
	float x,y;
	float width, height;
	float rotation;
	float speed;
	float acceleration;
	float velocity;
	float alpha;
	int texture;
	/**
	 * Holds u, v, width and height as fractions of the atlas; the last two are sizes, not far
	 * corners.
	 */
	float[] uv = new float[4];
	
	public GLObject(float x, float y, float width, float height, int texture, Object pic) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.texture = texture;

		uv = getUV(pic, 1024);
	}
	
	public GLObject(float x, float y, int texture, Object pic) {
		this.x = x;
		this.y = y;
		this.width = getRegion(pic).width;
		this.height = getRegion(pic).height;
		this.texture = texture;

		uv = getUV(pic, 1024);
	}

	/**
	 * Size is the atlas region minus 2 to match the inset UVs from getInsetUV.
	 */
	public GLObject(int texture, Object pic) {
		this.x = 0;
		this.y = 0;
		this.width = getRegion(pic).width-2;
		this.height = getRegion(pic).height-2;
		this.texture = texture;
		
		uv = getInsetUV(pic, 1024);
	}
	
	public TextureRegion getRegion(Object key) {
		return TexturePacker.regionAry.get(key);
	}

	public float[] getUV(Object str, float texSize) {
		float[] uv={0,0,1,1};

		float x = getRegion(str).x;
		float y = getRegion(str).y;
		float w = getRegion(str).width;
		float h = getRegion(str).height;

		// Pixel values are divided by texSize. For example, a region at x=512 with w=128 in a 1024
		// atlas gives u=0.5 and a width of 0.125.
		uv[0] = x/ (texSize);
		uv[1] = y/ (texSize);
		uv[2] = w/ (texSize);
		uv[3] = h/ (texSize);

		return uv;
	}

	public float[] getInsetUV(Object str, float texSize) {
		float[] uv={0,0,1,1};

		// Moves one pixel in on every side so sampling stays inside the region. For example, x=100
		// with w=50 gives 101/1024 and 48/1024.
		float x = getRegion(str).x+1;
		float y = getRegion(str).y+1;
		float w = getRegion(str).width-2;
		float h = getRegion(str).height-2;

		uv[0] = x/ (texSize);
		uv[1] = y/ (texSize);
		uv[2] = w/ (texSize);
		uv[3] = h/ (texSize);

		return uv;
	}
}
