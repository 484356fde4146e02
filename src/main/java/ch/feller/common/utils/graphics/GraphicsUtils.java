/*
 * Supplies shared drawing helpers: asset typefaces loaded lazily into static fields, recursive
 * font assignment over a view tree, dp-to-pixel conversion, screen width, PNG icons read from
 * assets and cached in a static map, a color distance measure, and rendering a text string into a
 * bitmap. getFontBitmap builds on convertDiptoPix, and the typefaces from the getters can be
 * passed to assignFont or getFontBitmap.
 */
package ch.feller.common.utils.graphics;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class GraphicsUtils {
	
	/**
	 * Each typeface is created from its asset on the first getter call and reused for the life of
	 * the process, whichever context is passed later.
	 */
	private static Typeface FONT_LIGHT, FONT_REGULAR, FONT_HEADER;
	private static String FONT_LIGHT_FILE = "fonts" + File.separator + "CircularStd-Bold.otf";
	private static String FONT_REGULAR_FILE = "fonts" + File.separator + "CircularStd-Black.otf";
	private static String FONT_HEADER_FILE = "fonts" + File.separator + "CircularStd-Book.otf";
	/**
	 * Keyed by folder name joined directly to icon name with no separator; only successfully
	 * decoded bitmaps are stored, and nothing is ever removed.
	 */
	static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>(); 

	public static Typeface getLightFont(Context context) {
		if( FONT_LIGHT == null ) {
			FONT_LIGHT = Typeface.createFromAsset(context.getAssets(), FONT_LIGHT_FILE);
		}
		
		return FONT_LIGHT;
	}
	
	public static Typeface getRegularFont(Context context) {
		if( FONT_REGULAR == null ) {
			FONT_REGULAR = Typeface.createFromAsset(context.getAssets(), FONT_REGULAR_FILE);
		}
		
		return FONT_REGULAR;
	}
	
	public static Typeface getHeaderFont(Context context) {		
		if( FONT_HEADER == null ) {
			FONT_HEADER = Typeface.createFromAsset(context.getAssets(), FONT_HEADER_FILE);
		}
		
		return FONT_HEADER;
	}
	
	/**
	 * Walks the tree depth first: a TextView gets the typeface, a ViewGroup passes it to every
	 * child in index order, and a null view ends that branch.
	 */
	public static void assignFont( View view, Typeface font ) {
	    if(view != null){
	        if( view instanceof TextView ) {
	            ((TextView)view).setTypeface(font);     
	        } 
	        if( view instanceof ViewGroup ) {
	            int vgCnt = ((ViewGroup) view).getChildCount();
	            for ( int vgc = 0; vgc < vgCnt; vgc++ ) {
	                View v = ((ViewGroup) view).getChildAt( vgc );
	                assignFont(v, font);
	            }
	        }           
	    }
	}
	
	/**
	 * Rounds to the nearest pixel, whereas convertDiptoPix truncates: at density 1.5, 3 dp gives 5
	 * here and 4 there.
	 */
	public static int getPixelsFromDp(Context context, int dp) {
		return Math.round( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics() ));
	}
	
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics( metrics );
		
		return display.getWidth();
	}
	
	public static Bitmap getIconBitmapFromAsset(String deviceTypeFilename, String typeFilename, Context context) {
		Bitmap bitmap = null;
		String bitmapFilename = deviceTypeFilename + typeFilename;

		// A null or empty icon name skips the asset lookup entirely, so the method returns null.
		if( typeFilename == null ) {
			typeFilename = "";
		}

		if( !typeFilename.equals("") ) {
			if( bitmapCache.containsKey( bitmapFilename )) {
				bitmap = bitmapCache.get( bitmapFilename );
			} else {
				AssetManager assetManager = context.getAssets();
				InputStream inputStream = null;
				try {
					// For folder "icons" and name "on" the asset path is icons/on.png, while the
					// cache key is "iconson".
					inputStream = assetManager.open(deviceTypeFilename + File.separator + typeFilename + ".png");
					bitmap = BitmapFactory.decodeStream( inputStream );
					// A failed decode returns null and is not cached, so the next call reads the
					// asset again; an IOException while opening is swallowed and also yields null.
					if (bitmap != null) {
						bitmapCache.put(deviceTypeFilename + typeFilename, bitmap );
					}
				} catch (IOException e) {
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		
		return bitmap;
	}
	
	public static int colorDiff(int a, int b) {

		// Averages the absolute differences of the low three bytes (blue, green, red of an ARGB
		// int) and ignores alpha, giving 0 to 255; pure red 0xFF0000 against black gives
		// (0+0+255)/3 = 85 with integer division.
		return (Math.abs((a&0x000000FF)-(b&0x000000FF))
				+ Math.abs(((a&0x0000FF00)>>8)-((b&0x0000FF00)>>8))
				+ Math.abs(((a&0x00FF0000)>>16)-((b&0x00FF0000)>>16)))/3;
	}
	
	public static Bitmap getFontBitmap(Context context, Typeface typeface, String text, int color, float dp) {
		int textSize = convertDiptoPix(context, dp);
		int raster = textSize / 9;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);
		paint.setColor(color);
		paint.setTextSize(textSize);
		int textWidth = (int) (paint.measureText(text) + 2 * raster);
		// At 18 dp and density 2 the text size is 36 px, the side padding 36/9 = 4 px on each
		// side, and the height 36/0.75 = 48 px; the baseline sits at y = 36, leaving a band below
		// it.
		Bitmap bitmap = Bitmap.createBitmap(textWidth, (int) (textSize / 0.75), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(text, raster, textSize, paint);
		return bitmap;
	}
	
	public static int convertDiptoPix(Context context, float dpDp) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpDp, context.getResources().getDisplayMetrics());
	}
}
