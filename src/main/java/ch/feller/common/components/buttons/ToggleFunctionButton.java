/*
 * Image button whose face is either a named asset icon or text drawn onto a blank bitmap, with a
 * white and a blue variant chosen by a state list. setIcon and setText rebuild the drawable only
 * when the icon or text changes, and they set the activated state from whether the value is
 * positive. blink posts timed runnables that flip that state through changeState, reusing the
 * stored icon or text. setEnabled dims the button to half opacity when it is disabled.
 */
package ch.feller.common.components.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;

public class ToggleFunctionButton extends ImageButton {
    private String icon;
    private String text;
    /**
     * Only stored and read through its accessors; no code in this class sets it.
     */
    private boolean longPressed;
    /**
     * Written only by setText.
     */
    private double value;

    public ToggleFunctionButton(Context context) {
        super(context);
    }

    public ToggleFunctionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleFunctionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1.0f : 0.5f);
    }

    public void setIcon(String icon, double value) {
        // The drawable is rebuilt only on a change. A null on either side also rebuilds, so
        // setting a null icon repeatedly rebuilds each time.
        if (this.icon==null || icon==null || !icon.equals(this.icon)) {
            this.icon = icon;
            updateDrawable();
        }
        // Any value above zero activates, so 0.3 activates while 0 or a negative value
        // deactivates. Activated selects the white image in the state list.
        if (value>0) {
            this.setActivated(true);
        } else {
            this.setActivated(false);
        }

    }

    public void setText(String text, double value) {
        this.value = value;
        if (this.text==null || text==null || !text.equals(this.text)) {
            this.text = text;
            updateDrawable();
        }
        if (value>0) {
            this.setActivated(true);
        } else {
            this.setActivated(false);
        }
    }


    private void updateDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();

        BitmapDrawable whiteDrawable, blueDrawable;

        // An icon takes precedence over text; text is drawn only when no icon is set.
        if (icon!=null) {
            Bitmap whiteIcon = GraphicsUtils.getIconBitmapFromAsset("icons_white", icon, this.getContext());
            whiteDrawable = null;

            // If an asset bitmap cannot be loaded, that state gets a null drawable.
            if(whiteIcon != null) {
                whiteDrawable = new BitmapDrawable(getResources(), whiteIcon);
            }

            Bitmap blueIcon = GraphicsUtils.getIconBitmapFromAsset("icons", icon, this.getContext());
            blueDrawable = null;

            if(blueIcon != null) {
                blueDrawable = new BitmapDrawable(getResources(), blueIcon);
            }

        } else {
            // Text mode needs non-null text, because writeOnDrawable measures the text.
            whiteDrawable = writeOnDrawable("icons_white", R.drawable.empty_icon, this.text);
            blueDrawable = writeOnDrawable("icons", R.drawable.empty_icon, this.text);
        }
        // StateListDrawable uses the first entry that matches, so the combined state must come
        // before the single states and the empty catch-all must come last. The result is white
        // whenever the button is activated and blue otherwise.
        stateListDrawable.addState(new int[] {android.R.attr.state_activated, android.R.attr.state_pressed }, whiteDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, blueDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_activated }, whiteDrawable);
        stateListDrawable.addState(new int[] { }, blueDrawable);

        this.setImageDrawable(stateListDrawable);
    }

    public BitmapDrawable writeOnDrawable(String folderName, int drawableId, String text){
        // The decoded resource is copied as a mutable ARGB_8888 bitmap because a Canvas can only
        // draw onto a mutable bitmap.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        // Text size starts at half the bitmap height and drops to two thirds of that for text
        // longer than two characters. For example, a bitmap 96 pixels high gives 48 for "12" and
        // 32 for "123".
        int sampleSize = bm.getHeight()/2;
        if (text!=null) {
            if (text.length()>2) {
                sampleSize = sampleSize * 2/3;
            }
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        // The "icons_white" folder name draws white text; any other folder uses the stroke color
        // resource.
        if (folderName.equals("icons_white")) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(getResources().getColor(R.color.TOGGLE_FUNCTION_BUTTON_STROKE));
        }
        paint.setTextSize(sampleSize);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        Canvas canvas = new Canvas(bm);

        // x centers the measured text width, and y places the baseline so the text bounds sit
        // about centered vertically. For example, a bitmap width of 100 and a text width of 40
        // give x = 30.
        canvas.drawText(text, (bm.getWidth() - bounds.width())/2, (bm.getHeight() + bounds.height())/2, paint);

        return new BitmapDrawable(getResources(), bm);
    }

    private void changeState(int state) {
        // Reapplies the current icon or text with state as the value, so 1 activates and 0
        // deactivates without changing the image.
        if (this.getIcon()!=null) {
            this.setIcon(this.getIcon(), state);
        }
        if (this.getText()!=null) {
            this.setText(this.getText(), state);
        }
    }

    public void blink(int blinkCount, int delay) {
        Runnable r1 = new Runnable() {
            @Override
            public void run() {
                changeState(1);
            }
        };

        Runnable r2 = new Runnable() {
            @Override
            public void run() {
                changeState(0);
            }
        };

        // Cycle i turns on at 2*i*delay and off at (2*i+1)*delay after this call. For example,
        // blinkCount 2 and delay 300 post on at 0 and 600 and off at 300 and 900. With any count
        // above zero, the button ends deactivated.
        for (int i=0; i<blinkCount; i++) {
            this.postDelayed(r1, i*delay*2);
            this.postDelayed(r2, (i*2+1)*delay);
        }
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public boolean isLongPressed() {
        return longPressed;
    }

    public void setLongPressed(boolean longPressed) {
        this.longPressed = longPressed;
    }
}
