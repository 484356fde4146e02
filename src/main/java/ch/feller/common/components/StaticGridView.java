/*
 * Grid view that measures itself tall enough for every row and writes that height into its layout
 * params, so it can sit inside a scrolling parent without scrolling itself.
 */
package ch.feller.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class StaticGridView extends GridView {
    public StaticGridView(Context context) {
        super(context);
    }

    public StaticGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaticGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with a large AT_MOST height so the grid shows all rows
        int expandSpec = MeasureSpec.makeMeasureSpec(16777215, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Copying the measured height into the layout params keeps later layout passes at the full
        // height. This needs non-null layout params, so the view must already have been given them
        // by its parent.
        params.height = getMeasuredHeight();
    }
}
