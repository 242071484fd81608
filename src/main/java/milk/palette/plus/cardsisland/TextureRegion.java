package milk.palette.plus.cardsisland;

/**
 * A region of a texture atlas, in pixels.
 */
public class TextureRegion {
	/**
	 * In pixels; the test expects a 360-pixel width as 360/1024 in uv.
	 */
	float x, y;
	float width, height;

	public TextureRegion(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
