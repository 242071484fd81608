/*
 * Draws a layered live-wallpaper scene each frame with OpenGL ES 1.x: stripes, a dot grid,
 * ornaments, panels, a character and blinking sparkles. onSurfaceCreated loads the atlases and
 * builds the sprites, onSurfaceChanged sets the scale factors, and setParallax sets the horizontal
 * slide target. onDrawFrame eases dispSlide_now toward that target, sets an orthographic view
 * centred on it and shifts each layer by a different fraction for parallax. setPreferences sets
 * the colour palette, the theme and whether sparkles animate, and renderMain restores the defaults
 * once 72 hours have passed.
 */
package milk.palette.plus.cardsisland;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
	static final int MILLIS_OF_HOUR = 1000 * 60 * 60;
	private static final int setDisp = 1024;
	/**
	 * The larger screen side in pixels. The 1024-unit design square is scaled to fill this length.
	 */
	private int maxDisp;
	static final float deltaTime = 1.0f / 30.0f;
    static final float DEG_TO_RAD = (float) (1.0 / 180.0 * Math.PI);
    private float dispSlide_now, dispSlide_end;
	private float dispScale, dispScaleX, dispScaleY;
    private Context mContext;
    private float xOffset;
	/**
	 * 99 marks that setParallax has not run yet.
	 */
	private int mOrient = 99;
    private int mWidth;
    /**
     * Filled from a palette row in setPreferences; until then every entry is 0.
     */
    private int mColor[] = new int[12];
	Random rand = Global.rand;
    private SharedPreferences mPref;
    
    private GLObject[] parl = new GLObject[12];
    private GLObject[] kira = new GLObject[3];
	/**
	 * Ten sparkle positions split into groups 0-2, 3-5 and 6-9, with each group animating at its
	 * own rate.
	 */
	private int[] kira_x = new int[10];
	private int[] kira_y = new int[10];
    private GLObject chara_on;
    private GLObject chara_off;
    private GLObject line;
    private GLObject panel;
    private GLObject mizutama;
    
    private int mTheme = 0;
    private boolean mAnimation = true;
    private float mAdjust = 0f;
    private float mScale = 1.0f;
	/**
	 * Advances by deltaTime each frame and wraps at 100.
	 */
	float anime_timer = 0;
	/**
	 * Start of the 72-hour window after which renderMain restores the default preferences.
	 */
	long limit_start = 0;

	private FPSManager fpsM = new FPSManager(30);

	private void loadTextures(GL10 gl) {
		Resources r = mContext.getResources();
		int i = 0;
		
		// Every GLObject constructor reads its region from TexturePacker.regionAry, so the sprites
		// are built only after all three XML files have been loaded.
		TexturePacker.loadXmlTextureRegion(mContext, "texture.xml");
		int tex_main = GraphicUtil.loadTextureAssets(gl, r, i++, "texture.png");
		
		TexturePacker.loadXmlTextureRegion(mContext, "texture2.xml");
		int tex_char = GraphicUtil.loadTextureAssets(gl, r, i++, "texture2.png");
		
		TexturePacker.loadXmlTextureRegion(mContext, "texture3.xml");
		int tex_char2 = GraphicUtil.loadTextureAssets(gl, r, i++, "texture3.png");
		
		chara_on = new GLObject(0, -60, tex_char, "chara_on");
		chara_off = new GLObject(0, -60, tex_char2, "chara_off");

		line = new GLObject(-512, 0, 24, setDisp, tex_main, "line");
		panel = new GLObject(-512, 444, tex_main, "panel");
		mizutama = new GLObject(-512+16, 480+16, tex_main, "mizutama");
		
		int offset = 360;
		parl[0] = new GLObject(-offset, 292, tex_main, "parl_l0_0");
		parl[1] = new GLObject(-offset, 296, tex_main, "parl_l0_1");
		parl[2] = new GLObject(-offset-3, 298, tex_main, "parl_l0_2");
		parl[3] = new GLObject(-offset-96, 312, tex_main, "parl_l1_0");
		parl[4] = new GLObject(-offset-96, 316, tex_main, "parl_l1_1");
		parl[5] = new GLObject(-offset-96-3, 318, tex_main, "parl_l1_2");

		parl[6] = new GLObject(offset, 292, tex_main, "parl_r0_0");
		parl[7] = new GLObject(offset, 296, tex_main, "parl_r0_1");
		parl[8] = new GLObject(357, 298, tex_main, "parl_r0_2");
		parl[9] = new GLObject(456, 322, tex_main, "parl_r1_0");
		parl[10] = new GLObject(456, 326, tex_main, "parl_r1_1");
		parl[11] = new GLObject(453, 328, tex_main, "parl_r1_2");
		
		// Reuses i, resetting it from its texture-counter role, to build the sparkle frames kira0,
		// kira1 and kira2.
		for (i=0; i<kira.length; i++) {
			kira[i] = new GLObject(0, 0, tex_main, "kira"+i);
		}
	}

	public GLRenderer(Context context) {
		mContext = context;
		mPref = context.getSharedPreferences("milk.palette.plus.cardsisland", Context.MODE_PRIVATE);
	}

    private void renderMain(GL10 gl) {
    	Calendar calendar = Calendar.getInstance();
    	
    	if ("free".equals("free")) {
    		long limit_now = calendar.getTimeInMillis();
    		// Counts whole hours since limit_start. At 72 or more, or a negative count when the
    		// clock has gone backwards, the timer restarts and the colour, theme and animation
    		// preferences are reset to their defaults.
    		long limit_count = (limit_now - limit_start) / MILLIS_OF_HOUR;
    		
    		if (limit_count >= 72 || limit_count < 0) {
        		limit_start = limit_now;

        		SharedPreferences.Editor editor = mPref.edit();
        		editor.putInt("color_key", 0);
        		editor.putString("theme_key", "0");
        		editor.putBoolean("animation_key", true);
        		editor.commit();
    		}
    	}
   	
		// Each layer is shifted by a fraction of the slide (0.02 for dots, 0.05 for ornaments and
		// panels, 0.1 for the character, none for stripes), so the layers scroll at different
		// rates.
		final float x = dispSlide_now;

		gl.glPushMatrix();

		// Twenty stripes, 56 units apart, all in mColor[1].
		for (int i=0; i<20; i++) {
			draw(gl, line, mColor[1]);
			gl.glTranslatef(56, 0, 0);
		}
		
		gl.glPopMatrix();

		// A 7x7 grid spaced 150 units apart, with a second dot offset by (75, -75) in each cell,
		// gives 98 dots in a diagonal pattern.
		for (int i=0; i<7; i++) {
			for (int j=0; j<7; j++) {
				gl.glPushMatrix();
				gl.glTranslatef(0.02f*x, 0, 0);
				gl.glTranslatef(i*150, j * -150, 0);
				draw(gl, mizutama, mColor[2]);
				gl.glTranslatef(75, -75, 0);
				draw(gl, mizutama, mColor[2]);
				gl.glPopMatrix();
			}
		}

		gl.glPushMatrix();
		gl.glTranslatef(0.05f*x, 0, 0);
		draw(gl, parl[0], mColor[0]);
		draw(gl, parl[1], mColor[4]);
		draw(gl, parl[2], mColor[5]);
		draw(gl, parl[3], mColor[0]);
		draw(gl, parl[4], mColor[4]);
		draw(gl, parl[5], mColor[5]);
		draw(gl, parl[6], mColor[0]);
		draw(gl, parl[7], mColor[4]);
		draw(gl, parl[8], mColor[5]);
		draw(gl, parl[9], mColor[0]);
		draw(gl, parl[10], mColor[4]);
		draw(gl, parl[11], mColor[5]);
		gl.glPopMatrix();
		
		gl.glPushMatrix();
		gl.glTranslatef(0.05f*x, 0, 0);
		// A shadow row in the background colour, offset by (4, -4), is drawn before the mColor[3]
		// row so it sits underneath.
		gl.glTranslatef(4, -4, 0);
		for (int i=0; i<18; i++) {
			draw(gl, panel, mColor[0]);
			gl.glTranslatef(62, 0, 0);
		}
		gl.glPopMatrix();

		gl.glPushMatrix();
		gl.glTranslatef(0.05f*x, 0, 0);
		for (int i=0; i<18; i++) {
			draw(gl, panel, mColor[3]);
			gl.glTranslatef(62, 0, 0);
		}
		gl.glPopMatrix();
		
		gl.glPushMatrix();
		gl.glTranslatef(0.1f*x, 0, 0);
		// Theme 0 draws chara_off and theme 1 draws chara_on; any other value draws no character.
		switch(mTheme) {
			case 0: draw(gl, chara_off);
			break;
			case 1: draw(gl, chara_on);
			break;
		}
		gl.glPopMatrix();
		
		if (mAnimation) {
			int l;
			anime_timer += deltaTime;
			// 100 times 6, 8 and 10 are all multiples of 4, so wrapping the timer does not break
			// the frame cycle.
			if (anime_timer > 100.0f) {
				anime_timer -= 100.0f;
			}
	
			gl.glPushMatrix();
			// The step count modulo 4 gives 0 to 3. At 0 the group's positions are re-randomised
			// in [-512, 511], and at 1 to 3 frame kira[l-1] is drawn. For example, timer 0.5 gives
			// 3, which draws kira[2].
			l = (int) Math.floor(anime_timer * 6.0f);
			l %= kira.length+1;
			for (int i=0; i<3; i++) {
				if (l==0) {
					kira_x[i] = rand.nextInt(setDisp) - setDisp/2;
					kira_y[i] = rand.nextInt(setDisp) - setDisp/2;
				} else {
					gl.glTranslatef(kira_x[i], kira_y[i], 0);
					draw(gl, kira[l-1]);
				}
			}
			gl.glPopMatrix();
	
			gl.glPushMatrix();
			l = (int) Math.floor(anime_timer * 8.0f);
			l %= kira.length+1;
			for (int i=3; i<6; i++) {
				if (l==0) {
					kira_x[i] = rand.nextInt(setDisp) - setDisp/2;
					kira_y[i] = rand.nextInt(setDisp) - setDisp/2;
				} else {
					gl.glTranslatef(kira_x[i], kira_y[i], 0);
					draw(gl, kira[l-1]);
				}
			}
			gl.glPopMatrix();
	
			gl.glPushMatrix();
			l = (int) Math.floor(anime_timer * 10.0f);
			l %= kira.length+1;
			for (int i=6; i<kira_x.length; i++) {
				if (l==0) {
					kira_x[i] = rand.nextInt(setDisp) - setDisp/2;
					kira_y[i] = rand.nextInt(setDisp) - setDisp/2;
				} else {
					gl.glTranslatef(kira_x[i], kira_y[i], 0);
					draw(gl, kira[l-1]);
				}
			}
			gl.glPopMatrix();
		}
    }
    
    @Override
    public void onDrawFrame(GL10 gl) {
    	// The orthographic window is maxDisp units on each axis and centred horizontally on
    	// dispSlide_now. z moves it vertically by mAdjust times maxDisp.
    	float xy = maxDisp*0.5f;
        float z = maxDisp*mAdjust;
        
        // Runs before the projection is built so this frame uses the updated slide.
        easingDisp(0.2f);
        
    	int c = mColor[0];
    	gl.glClearColor(Color.red(c)/255f, Color.green(c)/255f, Color.blue(c)/255f, 1f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
    	
    	// projection
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(dispSlide_now-xy, dispSlide_now +xy, -xy+z, xy+z, 0.5f, -0.5f);

        // modelview
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // The ortho view is maxDisp wide on both axes, which squashes the shorter axis. dispScaleX
        // and dispScaleY undo that, and dispScale maps 1024 design units to maxDisp. For example,
        // at 1080x1920 the x factor is 1.78 and the design factor is 1.875.
        gl.glScalef(dispScaleX*dispScale*mScale, dispScaleY*dispScale*mScale, 1.0f);

        // Source colour is added unscaled, which suits premultiplied-alpha textures.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        renderMain(gl);

        // FPS 制御
		try {
			// Sleeps for the nanosecond count fpsM.state() returns, to pace frames toward the 30
			// given to FPSManager.
			TimeUnit.NANOSECONDS.sleep(fpsM.state());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

	// convert scroll-pos to disp-pos
	private void easingDisp(float easing) {
		final float slide_end = dispSlide_end;
		float f,slide;
		
		slide = dispSlide_now;
		
		// Each call covers 20% (easing) of the remaining gap, but at least 1 unit, and stops at
		// the target. For example, a gap of 100 moves 20, then 16; a gap of 3 moves 1.
		if ( slide < slide_end ) {
			f = (slide_end-slide) * easing;
			if (f < 1) f = 1;
			slide += f;
			if (slide > slide_end) slide = slide_end;
		} else if ( slide > slide_end ) {
			f = (slide-slide_end) * easing;
			if (f < 1) f = 1;
			slide -= f;
			if (slide < slide_end) slide = slide_end;
		}
		
		dispSlide_now = slide;
		dispSlide_end = slide_end;
	}

	public int getOrientation() {
		Configuration config = mContext.getResources().getConfiguration();
		return config.orientation;
	}
	
	public float getSin(float f, float multi, float add) {
	
		// Takes the angle in degrees, returning sin times multi plus add.
		return (float) (Math.sin(f*DEG_TO_RAD)*multi+add);
	}
	
	public float getCos(float f, float multi, float add) {
		
		return (float) (Math.cos(f*DEG_TO_RAD)*multi+add);
	}
	
	private void draw(GL10 gl, GLObject glObj) {
		// -1 is 0xFFFFFFFF, opaque white, as an ARGB int.
		draw(gl, glObj, -1);
	}
	
	private void draw(GL10 gl, GLObject glObj, int color) {
		GraphicUtil.drawTexture(gl, glObj.x, glObj.y, glObj.width, glObj.height, glObj.texture, glObj.uv, color);
	}
	
	private void drawColor(GL10 gl, GLObject glObj, float x, float y, float width, float height, int color) {
		GraphicUtil.drawTexture(gl, x, y, width, height, glObj.texture, glObj.uv, color);
	}
	
    @Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mWidth = width;
		
		// For example, at 1080x1920 maxDisp is 1920, dispScale is 1.875, dispScaleX is about 1.78
		// and dispScaleY is 1.
		maxDisp = Math.max(width, height);
        dispScale = maxDisp / (float) setDisp;
        dispScaleX = (float) maxDisp / width;
        dispScaleY = (float) maxDisp / height;
        // Slide target spans the part of the square view wider than the screen, scaled by the
        // wallpaper offset xOffset (0..1), so that 0.5 centres the 1024-unit design square.
        dispSlide_end = ((maxDisp-mWidth)*(xOffset-0.5f)*dispScaleX);

        // onDrawFrame replaces this clear colour with mColor[0] on every frame.
        gl.glClearColor(0f, 1f, 0f, 1f);
        gl.glViewport(0, 0, width , height);
        
        Global.gl = gl;
	}

	@Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		loadTextures(gl);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glEnable(GL10.GL_BLEND);
    }

    public void setParallax(float x) {
        xOffset = x;
        
        // On the first call both the current and target slide snap to the offset, so there is no
        // easing.
        if (mOrient == 99) {
        	dispSlide_now = ((maxDisp-mWidth)*(xOffset-0.5f)*dispScaleX);
        	dispSlide_end = dispSlide_now;
        	
        	mOrient = getOrientation();
        } else if (getOrientation() != mOrient) {
        	// orientation change
        	dispSlide_now = dispSlide_end;
        	
        	mOrient = getOrientation();
        } else {
        	// normally
        	dispSlide_end = ((maxDisp-mWidth)*(xOffset-0.5f)*dispScaleX);
        }
    }

    public void setPreferences(SharedPreferences pref, String key) {
    	Calendar calendar = Calendar.getInstance();
    	// Restarts the 72-hour reset window whenever preferences are applied.
    	limit_start = calendar.getTimeInMillis();
    	
    	// Must be between 0 and 11, or colorlist[colorKey] throws ArrayIndexOutOfBoundsException.
    	int colorKey = pref.getInt("color_key", 0);

    	// In each row, index 0 is the background, ornaments and panel shadow; 1 the stripes; 2 the
    	// dots; 3 the panels; and 4 and 5 the other ornament layers.
    	int colorlist[][] = { 
    		{ 0xFFD65943, 0xFFD69380, 0xFFD3B7A3, 0xFFFFE9E0, 0xFFE5E1E2, 0xFFFFFFFF},
    		{ 0xFFBD5A7E, 0xFFE683A7, 0xFFFE9BBF, 0xFFFFE8EF, 0xFFFFD4E3, 0xFFFFFFFF},
    		{ 0xFFA66D5D, 0xFFCF9686, 0xFFE7AE9E, 0xFFFFEAE4, 0xFFFFD9CE, 0xFFFFFFFF},
    		{ 0xFFA37245, 0xFFCC9B6E, 0xFFE4B386, 0xFFFFECD9, 0xFFFFDCBA, 0xFFFFFFFF},
    		{ 0xFFA4762E, 0xFFCD9F57, 0xFFE5B76F, 0xFFFFEED1, 0xFFFFDFAA, 0xFFFFFFFF},
    		{ 0xFF7B864A, 0xFFA4AF73, 0xFFBCC78B, 0xFFEEF9BD, 0xFFE1ECB0, 0xFFFFFFFF},
    		{ 0xFF69952D, 0xFF92BE56, 0xFFAAD66E, 0xFFE4FFBD, 0xFFCFFB93, 0xFFFFFFFF},
    		{ 0xFF53946A, 0xFF7CBD93, 0xFF94D5AB, 0xFFD5FFE4, 0xFFB9FAD0, 0xFFFFFFFF},
    		{ 0xFF5383C3, 0xFF7CACEC, 0xFF98C4FF, 0xFFE7F1FF, 0xFFD2E5FF, 0xFFFFFFFF},
    		{ 0xFF7677AA, 0xFF9FA0D3, 0xFFB7B8EB, 0xFFEEEEFF, 0xFFDFE0FF, 0xFFFFFFFF},
    		{ 0xFF8D67BC, 0xFFB690E5, 0xFFCEA8FD, 0xFFF3EBFF, 0xFFEAD9FF, 0xFFFFFFFF},
    		{ 0xFF837979, 0xFFACA2A2, 0xFFC4BABA, 0xFFF6ECEC, 0xFFE9DFDF, 0xFFFFFFFF}
    	};

    	mColor = colorlist[colorKey];
        
        // A theme value that is not a number makes parseInt throw NumberFormatException.
        mTheme = Integer.parseInt(pref.getString("theme_key", "0"));
        mAnimation = pref.getBoolean("animation_key", true);
    }
}
