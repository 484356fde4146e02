/*
 * Grid cell for the widget configuration screen that shows a symbol and a translated title and
 * takes part in the grid's single-choice selection. The grid calls setChecked, which maps the
 * checked state onto the view's activated state. update() must be called after setSymbol and
 * setTitle. It then builds a state list that shows the white icon while activated and the black
 * icon otherwise, so the selected cell looks different without extra code.
 */
package ch.feller.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

public class SceneAppWidgetItem extends RelativeLayout implements Checkable {
    private ImageView imageView;
    private TextView textView;

    private StateListDrawable symbolDrawable;
    private String title;
    private String symbol;
    /**
     * Mirrors what the grid set through Checkable; the visual state comes from setActivated, not
     * from this field.
     */
    private boolean checked;

    public SceneAppWidgetItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public SceneAppWidgetItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SceneAppWidgetItem(Context context) {
        super(context);

        init();
    }

    private void init() {
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // The activated state is what the symbol's StateListDrawable reacts to.
        this.setActivated(checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void update() {
        // Child views are looked up on every call, so update() works after inflation and also on
        // recycled views.
        this.imageView = (ImageView) findViewById(R.id.toggle_button);
        this.textView = (TextView) findViewById(R.id.item_title);

        if (this.imageView != null) {
            // Black icons come from the "icons" asset folder; if the symbol has no asset, a
            // mutable copy of empty_icon is used instead.
            Bitmap symbolBitmap = GraphicsUtils.getIconBitmapFromAsset("icons", this.symbol, getContext());

            BitmapDrawable symbolDrawableBlack;
            if (symbolBitmap != null) {
                symbolDrawableBlack = new BitmapDrawable(getResources(), symbolBitmap);
            } else {
                Bitmap tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon).copy(Bitmap.Config.ARGB_8888, true);
                symbolDrawableBlack = new BitmapDrawable(getResources(), tmpBitmap);
            }

            // The white icon for the selected state is loaded the same way from "icons_white",
            // with the same empty_icon fallback.
            Bitmap symbolBitmapWhite = GraphicsUtils.getIconBitmapFromAsset("icons_white", this.symbol, getContext());
            BitmapDrawable symbolDrawableWhite;
            if (symbolBitmapWhite != null) {
                symbolDrawableWhite = new BitmapDrawable(getResources(), symbolBitmapWhite);
            } else {
                Bitmap tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon).copy(Bitmap.Config.ARGB_8888, true);
                symbolDrawableWhite = new BitmapDrawable(getResources(), tmpBitmap);
            }

            symbolDrawable = new StateListDrawable();
            symbolDrawable.addState(new int[]{android.R.attr.state_activated}, symbolDrawableWhite);
            // The empty state set matches every state, so it must be added after the activated
            // state or the white icon would never be chosen.
            symbolDrawable.addState(new int[]{}, symbolDrawableBlack);

            this.imageView.setImageDrawable(this.symbolDrawable);
        }

        if (textView != null) {
            // The stored title is treated as a string resource name and translated for display.
            String translatedTitle = StringUtils.getStringResourceByName(title, getContext());
            this.textView.setText(translatedTitle);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
