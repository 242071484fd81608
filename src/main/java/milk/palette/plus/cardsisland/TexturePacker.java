/*
 * Loads region rectangles from an atlas XML asset into one static map that every caller shares,
 * keyed by region name. Each load adds to the map, and a name that is read again replaces its
 * earlier entry. Any read or parse failure is rethrown as a RuntimeException naming the file.
 */
package milk.palette.plus.cardsisland;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads atlas descriptions from the assets: one
 * &lt;region name="..." x="..." y="..." width="..." height="..."/&gt; element per region.
 */
public class TexturePacker {
	/**
	 * Never cleared, so regions from every loaded atlas stay in the map together.
	 */
	public static HashMap<String, TextureRegion> regionAry = new HashMap<String, TextureRegion>();

	public static void loadXmlTextureRegion(Context context, String fileName) {
		try {
			InputStream in = context.getAssets().open(fileName);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
					// Only region start tags are read; every other event is skipped.
					if (e == XmlPullParser.START_TAG && "region".equals(parser.getName())) {
						regionAry.put(parser.getAttributeValue(null, "name"), new TextureRegion(
								attr(parser, "x"), attr(parser, "y"), attr(parser, "width"), attr(parser, "height")));
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// This also catches the NumberFormatException or NullPointerException that attr throws
			// for a bad or absent number.
			throw new RuntimeException("cannot read the atlas " + fileName, e);
		}
	}

	private static float attr(XmlPullParser parser, String name) {
		// An absent attribute gives null, and Float.parseFloat(null) throws.
		return Float.parseFloat(parser.getAttributeValue(null, name));
	}
}
