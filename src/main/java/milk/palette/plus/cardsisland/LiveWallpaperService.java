/*
 * Runs a live wallpaper whose engines each create a GLRenderer, give it the shared preferences
 * file and the home-screen scroll offset, and drive a GLSurfaceView that renders onto the engine's
 * own surface. onCreate must run before the other callbacks because they use renderer, glView and
 * mPref. Settings reach the renderer once at creation and again on each change. Visibility pauses
 * or resumes the GL thread, and onDestroy unregisters the listener before it tears down the view.
 */
package milk.palette.plus.cardsisland;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: each engine draws GLRenderer's scene on the wallpaper's surface.
 */
public class LiveWallpaperService extends WallpaperService {
	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}

	class GLEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		GLRenderer renderer;
		private WallpaperGLSurfaceView glView;
		private SharedPreferences mPref;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			renderer = new GLRenderer(LiveWallpaperService.this);
			mPref = getSharedPreferences("milk.palette.plus.cardsisland", MODE_PRIVATE);
			// Applies the stored settings before any change is reported; the null key means no
			// single changed key.
			renderer.setPreferences(mPref, null);
			// The engine itself is the listener, so edits saved by SettingsActivity reach the
			// running renderer.
			mPref.registerOnSharedPreferenceChangeListener(this);

			glView = new WallpaperGLSurfaceView(LiveWallpaperService.this);
			// setRenderer starts the view's render thread, so it must come after the renderer is
			// fully set up.
			glView.setRenderer(renderer);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
			renderer.setPreferences(pref, key);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			// Only the horizontal offset is used: 0 is the leftmost screen, 0.5 the middle and 1
			// the rightmost.
			renderer.setParallax(xOffset);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				glView.onResume();
			} else {
				glView.onPause();
			}
		}

		@Override
		public void onDestroy() {
			// Unregistering first means no later preference change reaches a renderer whose view
			// is gone.
			mPref.unregisterOnSharedPreferenceChangeListener(this);
			glView.onDestroy();
			super.onDestroy();
		}

		/** A GLSurfaceView that draws on the engine's surface instead of a window's. */
		class WallpaperGLSurfaceView extends GLSurfaceView {
			WallpaperGLSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				// GLSurfaceView adds itself as a callback to getHolder() while it is being
				// constructed, so returning the engine's holder makes it draw on the wallpaper
				// surface.
				return getSurfaceHolder();
			}

			void onDestroy() {
				// The view is never attached to a window, so detaching is triggered by hand to end
				// its render thread.
				super.onDetachedFromWindow();
			}
		}
	}
}
