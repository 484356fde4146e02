package ch.feller.common.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ch.feller.common.listeners.switchRelated.ItemChangedCallback;
import ch.feller.common.utils.graphics.ColorUtils;

/**
 * view to select a color
 */
public class ColorSlider extends View {

	/**
	 * {@link ItemChangedCallback}
	 */
	private ItemChangedCallback colorChangedCallback;

	/**
	 * {@link ItemChangedCallback}
	 */
	private ItemChangedCallback colorChangeCallback;

	/**
	 * start size of plane encirce 
	 */
	public static float PLANE_SLIDER_GAP_START = 0.05f;

	/**
	 * end size of plane encirce 
	 */
	public static float PLANE_SLIDER_GAP_END = 0.95f;
	
	/**
	 * default kelvin value
	 */
	public static int DEFAULT_KELVIN_VALUE = 6500;

	/**
	 * max kelvin vlaue
	 */
	public static int MAX_KELVIN_VALUE = 8000;

	/**
	 * min kelvin vlaue
	 */
	public static int MIN_KELVIN_VALUE = 1000;

	/**
	 * whether the wheel shows kelvin values instead of colors
	 */
	private boolean kelvinMode = true;
	
	/**
	 * {@link Paint}
	 */
	private Paint colorWheelPaint;

	/**
	 * outer wheel radius
	 */
	private int outerWheelRadius;
	
	/**
	 * inner wheel radius
	 */
	private int innerWheelRadius;
	
	/**
	 * {@link RectF}
	 */
	private RectF outerWheelRect;
	
	/**
	 * {@link RectF}
	 */
	private RectF innerWheelRect;
	
	/**
	 * {@link Path}
	 */
	private Path valueSliderPath;
	
	/**
	 * {@link Bitmap}
	 */
	private Bitmap colorWheelBitmap;
	
	/**
	 * {@link Matrix}
	 */
	private Matrix gradientRotationMatrix;
	
	/**
	 * radius
	 */
	private int colorWheelRadius;
	
	/**
	 * angle
	 */
	private float angle;
	
	/**
	 * saturation
	 */
	private float saturation;
	
	/**
	 * hue
	 */
	private float hue;
	
	/**
	 * kelvin
	 */
	private float kelvin;

	/**
	 * set the callback for the color changed event
	 *
	 * @param callback callback
	 */
	public void setOnColorChangedListener(ItemChangedCallback callback) {
		// Fired once when the touch is released, while colorChangeCallback fires on every down and
		// move.
		colorChangedCallback = callback;
	}
	
	
	/**
	 * set the callback for the color changE event
	 * 
	 * @param callback callback
	 */
	public void setOnColorChangeListener(ItemChangedCallback callback) {
		colorChangeCallback = callback;
	}

	/**
	 * ctor
	 * 
	 * @param context {@link Context}
	 */
	public ColorSlider(Context context) {
		super(context);
		init();
	}

	/**
	 * ctor
	 * 
	 * @param context {@link Context}
	 * @param attrs attrs
	 */
	public ColorSlider(Context context, AttributeSet attrs) {
		super (context, attrs);
		init();
	}

	/**
	 * ctor
	 * 
	 * @param context {@link Context}
	 * @param attrs {@link AttributeSet}
	 * @param defStyle defStyle
	 */
	public ColorSlider(Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		init();
	}

	/**
	 * init
	 */
	private void init() {
		// Only allocates drawing objects. The wheel bitmap is built in onSizeChanged, so onDraw
		// must not run before a size is known.
		colorWheelPaint = new Paint();
		colorWheelPaint.setAntiAlias(true);
		colorWheelPaint.setDither(true);
		valueSliderPath = new Path();
		outerWheelRect = new RectF();
		innerWheelRect = new RectF();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The view is always square, sized by the smaller side, which lets onSizeChanged take the
		// radius from the width alone.
		int size = Math.min(width, height);

		setMeasuredDimension(size, size);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		int x = getWidth() / 2;
		int y = getHeight() / 2;
		canvas.drawBitmap(colorWheelBitmap, x - colorWheelRadius, y - colorWheelRadius, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int x = w / 2;
		int y = h / 2;

		// sets circle size
		outerWheelRadius = w / 2;
		// The inner ring is half the outer radius, matching the white disc drawn to half the
		// radius in kelvin mode.
		innerWheelRadius = outerWheelRadius / 2;

		colorWheelRadius = outerWheelRadius;

		outerWheelRect.set(x - outerWheelRadius, y - outerWheelRadius, x + outerWheelRadius, y + outerWheelRadius);
		innerWheelRect.set(x - innerWheelRadius, y - innerWheelRadius, x + innerWheelRadius, y + innerWheelRadius);
		
		colorWheelBitmap = createColorWheelBitmap(colorWheelRadius * 2, colorWheelRadius * 2);
		gradientRotationMatrix = new Matrix();
		gradientRotationMatrix.preRotate(270, x, y);

		// The outer arc runs from the top, sweeping 180° clockwise, then the inner arc runs back,
		// giving the right half ring.
		valueSliderPath.arcTo(outerWheelRect, 270, 180);
		valueSliderPath.arcTo(innerWheelRect, 90, -180);
	}
	
	/**
	 * creates the image for the color wheel
	 * 
	 * @param w width of image
	 * @param h height of image
	 * @return {@link Bitmap}
	 */
	private Bitmap createColorWheelBitmap(int w, int h) {

		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		SweepGradient sweep;
		if (kelvinMode ) {
			
			int[] colors = null;
			float[] positions = null;

			// 7000 K in 100 K steps gives 71 colour stops. Four white stops are added, two at each
			// end, for 75 entries.
			int range = MAX_KELVIN_VALUE - MIN_KELVIN_VALUE;
			int stepRate = 100;
			int steps = range / stepRate + 1;
			positions = new float[steps + 4]; // plus first and last
			colors = new int[steps + 4]; // plus first and last
			colors[0] = Color.WHITE;
			positions[0] = 0.0f;
			colors[1] = Color.WHITE;
			positions[1] = PLANE_SLIDER_GAP_START;
			for (int i = 0; i < steps; i++) {
				// Spreads the stops evenly over the slider range: i = 0 gives 0.05, i = 35 gives
				// 0.5, i = 70 gives 0.95.
				positions[i + 2] = PLANE_SLIDER_GAP_START + (PLANE_SLIDER_GAP_END - PLANE_SLIDER_GAP_START) * i / (steps - 1);
				// Reads table entries 1, 3, ..., 141, so the table needs at least 142 entries. The
				// OR makes each colour fully opaque.
				colors[i + 2] = 0xFF000000 | ColorUtils.kelvinToHexTableShort[1 + i * 2];
			}
			colors[steps + 2] = Color.WHITE;
			positions[steps + 2] = PLANE_SLIDER_GAP_END;
			colors[steps + 3] = Color.WHITE;
			positions[steps + 3] = 1.0f;

			sweep = new SweepGradient(w / 2, h / 2, colors, positions);
			Matrix rotationMatrix = new Matrix();
			sweep.getLocalMatrix(rotationMatrix);
			// A sweep starts at 3 o'clock; turning it by 270° puts its start at the top, matching
			// the angle measured in onTouchEvent. setRotate replaces whatever local matrix was
			// read above.
			rotationMatrix.setRotate(270, w / 2, h / 2);
			sweep.setLocalMatrix(rotationMatrix);

			// Hard edge at half the radius: opaque white inside, transparent outside. The centre
			// is covered and only the outer ring shows colours.
			int[] cColors = new int[] { Color.WHITE, Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT };
			float[] cPositions = new float[] { 0f, 0.5f, 0.5f, 1f };
			RadialGradient colorCircle = new RadialGradient(w / 2, h / 2, colorWheelRadius, cColors, cPositions, Shader.TileMode.CLAMP);

			// The radial shader is the source, so it is drawn over the sweep.
			ComposeShader finalShader = new ComposeShader(sweep, colorCircle, PorterDuff.Mode.SRC_OVER);
			colorWheelPaint.setShader(finalShader);

		} else { // color mode

			int[] arrayHueColors = new int[13];
			float[] hsvScale = new float[] { 0f, 1f, 1f };
			int index = 0;
			for (int i = 0; i < arrayHueColors.length; i++) {
				// Hues start at 90° and step by 30°. i = 12 already gives 90° again, and the copy
				// below keeps the seam closed either way.
				hsvScale[0] = ((i * 30) + 90) % 360;
				arrayHueColors[index++] = Color.HSVToColor(hsvScale);
			}
			arrayHueColors[12] = arrayHueColors[0];

			sweep = new SweepGradient(w / 2, h / 2, arrayHueColors, null);

			// White in the centre fades to transparent at the rim, so colours lose saturation
			// toward the centre.
			RadialGradient whiteCircle = new RadialGradient(w / 2, h / 2, colorWheelRadius, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);

			ComposeShader finalShader = new ComposeShader(sweep, whiteCircle, PorterDuff.Mode.SRC_OVER);
			colorWheelPaint.setShader(finalShader);
		}

		Canvas canvas = new Canvas(bm);
		canvas.drawCircle(w / 2, h / 2, colorWheelRadius, colorWheelPaint);
		return bm;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getAction();
		switch (action) 
		{
		case MotionEvent.ACTION_DOWN: // touch screen pressed
		case MotionEvent.ACTION_MOVE: // touch moved

			int x = (int) event.getX();
			int y = (int) event.getY();

			x -= getWidth() / 2;
			y -= getHeight() / 2;

			double distance = Math.sqrt(x * x + y * y);

			distance = Math.min(distance, colorWheelRadius); // keep point within circle

			// Gives the angle in degrees clockwise from the top: right is 90, bottom 180, left
			// 270, straight above 360.
			hue = (float)(Math.toDegrees(Math.atan2(-x, y)) + 180);
			// distance is already capped at the radius, so a touch outside the wheel gives 1.
			saturation = Math.max(0f, Math.min(1f, (float)(distance / colorWheelRadius)));

			// keep the angle within the slider range
			angle = hue;
			// 18° and 342° are the gap bounds times 360, which keeps kelvin within 1000 to 8000.
			// Angle 180 gives (0.5 - 0.05) / 0.9 * 7000 + 1000 = 4500.
			angle = Math.max(angle, 18.0f);
			angle = Math.min(angle, 342.0f);
			kelvin = (angle / 360 - PLANE_SLIDER_GAP_START) / (PLANE_SLIDER_GAP_END - PLANE_SLIDER_GAP_START) * (MAX_KELVIN_VALUE - MIN_KELVIN_VALUE) + MIN_KELVIN_VALUE;

			invalidate();

			if (colorChangeCallback != null) {
				colorChangeCallback.onItemChanged();
			}

			return true;

		case MotionEvent.ACTION_UP: // touch screen released
			if (colorChangedCallback != null) {
				colorChangedCallback.onItemChanged();
			}
			return true;
		}

		// Other actions, such as cancel, fire no callback.
		return super.onTouchEvent(event);
	}
	
	/**
	 * whether kelvin mode is active
	 * 
	 * @return bool
	 */
	public boolean isKelvinMode() {
		return kelvinMode;
	}

	/**
	 * set kelvin mode
	 * 
	 * @param kelvinMode bool
	 */
	public void setKelvinMode(boolean kelvinMode) {
		
		// Rebuilds only when the mode actually changes. Before layout, onSizeChanged applies the
		// new mode when it builds the bitmap.
		if ((this.kelvinMode && !kelvinMode) || (!this.kelvinMode && kelvinMode)) {
			
			this.kelvinMode = kelvinMode;
			
			if (this.getWidth() > 0 && this.getHeight() > 0) {
				colorWheelBitmap = createColorWheelBitmap(this.getWidth(), this.getHeight());
				invalidate();
			}			
		}
	}

	/**
	 * get angle value
	 * 
	 * @return float
	 */
	public float getAngle() {
		return angle;
	}

	/**
	 * set angle value
	 * 
	 * @param angle angle
	 */
	public void setAngle(float angle) {
		// The setters only store the value: nothing is redrawn and the other values are not
		// recomputed.
		this.angle = angle;
	}

	/**
	 * get hue value
	 * 
	 * @return float
	 */
	public float getHue() {
		return hue;
	}


	/**
	 * set hue value
	 * 
	 * @param hue hue
	 */
	public void setHue(float hue) {
		this.hue = hue;
	}


	/**
	 * get saturation
	 * 
	 * @return float
	 */
	public float getSaturation() {
		return saturation;
	}


	/**
	 * set saturation value
	 * 
	 * @param saturation saturation
	 */
	public void setSaturation(float saturation) {
		this.saturation = saturation;
	}


	/**
	 * get kelvin value
	 * 
	 * @return float
	 */
	public float getKelvin() {
		return kelvin;
	}


	/**
	 * set kelvin value
	 * 
	 * @param kelvin kelvin
	 */
	public void setKelvin(float kelvin) {
		this.kelvin = kelvin;
	}

}
