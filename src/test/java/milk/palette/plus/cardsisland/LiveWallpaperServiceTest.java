/*
 * Runs the wallpaper under Robolectric with a GL10 that records each call and draws nothing, then
 * checks frames by reading that record: clear colour, quads per tint, texture binds and the
 * projection's left edge. start() follows the order that Android and the GL thread use, and
 * frame() empties the record first, so each assertion sees only the last frame. The tests cover
 * the scene, parallax, settings reaching the running renderer, the 72-hour reset, atlas parsing
 * and frame pacing.
 */
package milk.palette.plus.cardsisland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.android.internal.view.BaseSurfaceHolder;

import gldriver.RecordingGL;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {
	final RecordingGL gl = new RecordingGL();
	LiveWallpaperService.GLEngine engine;

	/** Starts the wallpaper as Android does, and plays the GL thread's part on its renderer. */
	void start() {
		engine = (LiveWallpaperService.GLEngine) Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.renderer.onSurfaceCreated(gl.gl, null);
		// A portrait surface of 1080 by 1920 pixels; the parallax figures below derive from these
		// sizes.
		engine.renderer.onSurfaceChanged(gl.gl, 1080, 1920);
		engine.onVisibilityChanged(true);
	}

	void frame() {
		gl.calls.clear();
		engine.renderer.onDrawFrame(gl.gl);
	}

	/** How many quads each tint colour drew in the last frame. */
	Map<Integer, Integer> tints() {
		Map<Integer, Integer> tints = new HashMap<Integer, Integer>();
		for (Object[] c : gl.calls("glColor4f")) {
			// Components arrive premultiplied by alpha, and alpha is dropped, so a key is the
			// premultiplied colour; quads whose products are equal are counted together.
			tints.merge(Color.rgb(Math.round((Float) c[0] * 255), Math.round((Float) c[1] * 255), Math.round((Float) c[2] * 255)), 1, Integer::sum);
		}
		return tints;
	}

	@Test
	public void drawsTheScene() {
		start();
		assertTrue(((BaseSurfaceHolder) engine.getSurfaceHolder()).getCallbacks()[0] instanceof GLSurfaceView);
		// One texture per atlas. RecordingGL numbers textures from 1, so the third atlas loaded is
		// texture 3.
		assertEquals(3, gl.calls("glGenTextures").size());
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
		frame();

		assertClearedTo(0xFFD65943);
		// The tint counts below add up to this: 20 + 98 + 22 + 4 + 5 + 18 = 167.
		assertEquals(167, gl.calls("glDrawArrays").size());
		// 20 stripes, 98 dots, 12 ornaments in three tints, 18 panels and their 18 shadows, the character.
		assertEquals(Map.of(0xFFD69380, 20, 0xFFD3B7A3, 98, 0xFFD65943, 4 + 18, 0xFFE5E1E2, 4,
				0xFFFFFFFF, 4 + 1, 0xFFFFE9E0, 18), tints());
		// Texture loading binds textures too, but frame() cleared those calls, so this counts only
		// the character's bind in this frame.
		assertEquals(1, binds(3));
		// The character, drawn last, is centred on (0, -60); the top of its atlas region is at its top.
		float[] quad = new float[8], uv = new float[8];
		((FloatBuffer) gl.calls("glVertexPointer").get(0)[3]).duplicate().get(quad);
		((FloatBuffer) gl.calls("glTexCoordPointer").get(0)[3]).duplicate().get(uv);
		// Each recorded pointer is the same shared buffer, which holds the last quad after the
		// frame; duplicate() reads it without moving its position. Width 360 from -180 to 180,
		// height 600 from -360 to 240.
		assertArrayEquals(new float[] { -180, -360, 180, -360, -180, 240, 180, 240 }, quad, 0f);
		// A 360 by 600 region at the atlas origin, over 1024 texels: the bottom corners take v =
		// 600/1024 and the top corners take 0.
		assertArrayEquals(new float[] { 0, 600 / 1024f, 360 / 1024f, 600 / 1024f, 0, 0, 360 / 1024f, 0 }, uv, 0f);
		engine.onVisibilityChanged(false);
		engine.onDestroy();
	}

	void assertClearedTo(int color) {
		assertEquals(List.of(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f),
				List.of(gl.calls("glClearColor").get(0)));
	}

	int binds(int texture) {
		int n = 0;
		for (Object[] c : gl.calls("glBindTexture")) {
			// c[0] is the target; c[1] is the texture name.
			n += c[1].equals(texture) ? 1 : 0;
		}
		return n;
	}

	float left() {
		return (Float) gl.calls("glOrthof").get(0)[0];
	}

	@Test
	public void parallaxSlidesTheView() {
		start();
		// (1920 - 1080) * 1.778 / 2 ≈ 746.7, so the left edge runs from about -1706.7 at xOffset 0
		// to about -213.3 at xOffset 1.
		float half = (1920 - 1080) * (1920 / 1080f) / 2;
		engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
		frame();
		assertEquals(half - 960, left(), 0.01f);

		engine.onOffsetsChanged(0f, 0, 0.25f, 0, 0, 0);
		frame();
		// The first frame after the jump lies strictly between the two ends: the view eases toward
		// its target.
		assertTrue(left() < half - 960 && left() > -half - 960);
		// Up to 60 frames for the easing to settle exactly on the target.
		for (int i = 0; i < 60 && left() != -half - 960; i++) {
			frame();
		}
		assertEquals(-half - 960, left(), 0f);

		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
		frame();
		// Still easing back from the far left, so it has not yet reached the centre.
		assertTrue(left() < -960);
		RuntimeEnvironment.setQualifiers("+land");
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
		frame();
		// In landscape the left edge sits at the centre, with no parallax.
		assertEquals(-960, left(), 0f);
	}

	SettingsActivity settings() {
		// Each call builds a new screen, so its values come from what was stored.
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@Test
	public void settingsChangeTheRunningWallpaper() {
		start();
		int quads = 0;
		for (int i = 0; i < 10; i++) {
			frame();
			quads += gl.calls("glDrawArrays").size();
		}
		// With sparkles on by default, ten frames draw more quads than ten plain scenes.
		assertTrue(quads > 10 * 167);

		SettingsActivity screen = settings();
		((ListPreference) screen.findPreference("color_key")).setValue("8");
		((ListPreference) screen.findPreference("theme_key")).setValue("1");
		((CheckBoxPreference) screen.findPreference("animation_key")).setChecked(false);
		// With sparkles off, every frame draws exactly the plain scene.
		for (int i = 0; i < 10; i++) {
			frame();
			assertEquals(167, gl.calls("glDrawArrays").size());
		}
		assertClearedTo(0xFF5383C3);
		// Theme 1 binds texture 2 instead of texture 3.
		assertEquals(1, binds(2));

		screen = settings();
		// PalettePreference stored index 8 as an int, and the entry shown for it reads back as
		// "Blue".
		assertEquals("Blue", screen.findPreference("color_key").getSummary());
		assertEquals("1", ((ListPreference) screen.findPreference("theme_key")).getValue());
		assertFalse(((CheckBoxPreference) screen.findPreference("animation_key")).isChecked());
	}

	@Test
	public void freeVersionResetsAfter72Hours() {
		start();
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("milk.palette.plus.cardsisland", 0);
		// 72 hours back, then a start in the future: the clock went backwards.
		for (long move : new long[] { -72 * GLRenderer.MILLIS_OF_HOUR, 2 * GLRenderer.MILLIS_OF_HOUR }) {
			// commit() writes at once, so the listener has applied these values before the frame.
			pref.edit().putInt("color_key", 8).putString("theme_key", "1").putBoolean("animation_key", false).commit();
			engine.renderer.limit_start += move;
			frame();
			// The first frame after the limit puts every setting back to its default.
			assertEquals(0, pref.getInt("color_key", -1));
			assertEquals("0", pref.getString("theme_key", null));
			assertTrue(pref.getBoolean("animation_key", false));

			// The next frame draws with the defaults: the first palette's clear colour and texture
			// 3.
			frame();
			assertClearedTo(0xFFD65943);
			assertEquals(1, binds(3));
			SettingsActivity screen = settings();
			assertEquals("0", ((ListPreference) screen.findPreference("color_key")).getValue());
			assertEquals("0", ((ListPreference) screen.findPreference("theme_key")).getValue());
			assertTrue(((CheckBoxPreference) screen.findPreference("animation_key")).isChecked());
		}
	}

	@Test
	public void atlasesAndFramePacing() throws Exception {
		TexturePacker.loadXmlTextureRegion(RuntimeEnvironment.getApplication(), "texture2.xml");
		TextureRegion chara = TexturePacker.regionAry.get("chara_on");
		assertEquals(List.of(0f, 0f, 360f, 600f), List.of(chara.x, chara.y, chara.width, chara.height));
		try {
			TexturePacker.loadXmlTextureRegion(RuntimeEnvironment.getApplication(), "missing.xml");
			fail();
		} catch (RuntimeException expected) {
		}

		// The wait counts from the end of the last frame; a late frame owes nothing to the next.
		FPSManager fps = new FPSManager(30);
		long wait = fps.state();
		// The pacer counts from its construction, so the first wait is nearly a full 1e9 / 30 =
		// 33,333,333 ns.
		assertTrue(wait > 20000000 && wait <= 33333333);
		Thread.sleep(100);
		// The sleep overran the frame, so there is no wait, and frameEnd becomes now.
		assertEquals(0, fps.state());
		wait = fps.state();
		// The late frame carried no debt, so the next wait is nearly full again.
		assertTrue(wait > 20000000 && wait <= 33333333);
	}
}
