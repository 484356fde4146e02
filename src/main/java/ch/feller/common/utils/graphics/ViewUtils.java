package ch.feller.common.utils.graphics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.NumberPicker;

import ch.feller.common.R;
import ch.feller.common.components.buttons.ToggleFunctionButton;

import java.lang.reflect.Field;

public class ViewUtils {

	/**
	 * Return true if the device is in portrait mode
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isPortrait( Context context ) {
		int orientation = context.getResources().getConfiguration().orientation;

		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Return true if the given point (x/y) is inside the view
	 * 
	 * @param x
	 * @param y
	 * @param view
	 * @return
	 */
	public static boolean isPointInsideView( float x, float y, View view ) {
		Rect location = new Rect();
		int[] coordinates = new int[2];
		// The drawing rect is in the view's own coordinates. Offsetting it by the screen location
		// gives screen coordinates, so x and y must be raw screen coordinates. Fractions are
		// truncated.
		view.getDrawingRect( location );
		view.getLocationOnScreen( coordinates );
		location.offset( coordinates[0], coordinates[1] );

		return location.contains( (int)x, (int)y );
	}

	/**
	 * Convert the origin coordinates from origin view to target view
	 * 
	 * @param origin
	 * @param originView
	 * @param targetView
	 * @return
	 */
	public static Rect convertRect( Rect origin, View originView, View targetView ) {
		// Convert coordinates
		int[] coordinatesOrigin = new int[2];
		int[] coordinatesTarget = new int[2];
		originView.getLocationOnScreen( coordinatesOrigin );
		targetView.getLocationOnScreen( coordinatesTarget );
		// For example, an origin view at (100,200) and a target at (40,50) on screen shift the
		// rect by (60,150).
		int dx = coordinatesOrigin[0] - coordinatesTarget[0];
		int dy = coordinatesOrigin[1] - coordinatesTarget[1];

		Rect converted = new Rect( origin.left + dx, origin.top + dy,
				origin.right + dx, origin.bottom + dy);

		return converted;
	}

	/**
	 * Close the soft keyboard if it is open
	 * 
	 * @param activity
	 */
	public static void closeKeyboard( Activity activity ) {
		InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the toolbar, so the activity layout must contain R.id.toolbar.
		// Otherwise findViewById returns null and this call throws.
		mgr.hideSoftInputFromWindow( activity.findViewById( R.id.toolbar ).getWindowToken(), 0 ); 
	}

	/**
	 * Close the soft keyboard if it is open
	 * 
	 * @param view
	 */
	public static void closeKeyboard( View view, Context context ) {
		InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow( view.getWindowToken(), 0 );            
	}

	/**
	 * Show the soft keyboard if it is hidden
	 * 
	 * @param context
	 */
	public static void showKeyboard( Context context ) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This toggles the keyboard state, so calling it while the keyboard is showing hides it.
		imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0 );
	}

	/**
	 * Set the correct buttons layout parameters for grid view
	 * 
	 * @param button the button to set the layout parameters
	 * @param context
	 */
	public static void setButtonLayoutParams( ToggleFunctionButton button, Context context ) {
		int buttonSize = (int)context.getResources().getDimension( R.dimen.toggle_function_button_dimen );
		// These params belong to a child of an AbsListView, such as a GridView.
		button.setLayoutParams(	new AbsListView.LayoutParams(buttonSize, buttonSize ));
	}

	/**
	 * Sets the divider color of the given NumberPicker
	 * 
	 * @param numberPicker the number picker
	 * @param color the divider color
	 */
	public static void setDividerColor( NumberPicker numberPicker, int color ) {
		// Reaches the private field "mSelectionDivider" by reflection. If the field is absent or
		// setting it fails, the picker keeps its divider and no error is raised.
		Field[] numberPickerFields = NumberPicker.class.getDeclaredFields();
		
		for (Field numberPickerField : numberPickerFields) {
			if (numberPickerField.getName().equals("mSelectionDivider")) {
				numberPickerField.setAccessible(true);
				
				try {
					numberPickerField.set(numberPicker, new ColorDrawable( color ));
				} catch (Exception e) {}				
				break;
			}
		}
	}
}
