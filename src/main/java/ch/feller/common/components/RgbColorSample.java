/*
 * Shows a color swatch as an image button. setColor picks an icon folder from the color's
 * brightness. getLayerDrawable then takes a layer-list resource, paints its background layer with
 * the color and puts an asset icon bitmap into the icon layer.
 */
package ch.feller.common.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;

public class RgbColorSample extends ImageButton {

    public RgbColorSample(Context context) {
        super(context);
    }

    public RgbColorSample(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RgbColorSample(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColor(final int color) {
        // colorToHSV overwrites all three entries. Index 2 is the value (brightness) in the range
        // 0 to 1, which chooses the icon folder.
        float[] hsv = new float[] { 0f, 0f, 1f };
        Color.colorToHSV(color, hsv);

        // A brightness above 0.9 takes the "icons" folder and anything lower takes "icons_white".
        // For example, pure yellow has value 1.0 and gets "icons", while a dark red at value 0.5
        // gets "icons_white".
        LayerDrawable ld = getLayerDrawable("1410_Deckenleuchte", hsv[2] > 0.9 ? "icons" : "icons_white", R.drawable.layer_list_toggle_function_button_solid_color, color);

        setImageDrawable(ld);
    }

    private LayerDrawable getLayerDrawable(String symbol, String assetFolder, int layerDrawable, int selectedColor)
    {
        // mutate() gives this button its own drawable state, so setting the background color does
        // not change the drawable that other views load from the same resource.
        LayerDrawable layeredDrawable = (LayerDrawable) getResources().getDrawable(layerDrawable).mutate();

        BitmapDrawable bDrawableIcon = new BitmapDrawable(GraphicsUtils.getIconBitmapFromAsset(assetFolder, symbol, this.getContext()));

        Drawable drawable = layeredDrawable.findDrawableByLayerId(R.id.background);
        ((GradientDrawable) drawable).setColor(selectedColor);
        layeredDrawable.setDrawableByLayerId(R.id.icon, bDrawableIcon);
        layeredDrawable.setDrawableByLayerId(R.id.background, drawable);
        return layeredDrawable;
    }
}
