/*
 * List view subclass with a field for a DraggableItemAdapter. Apart from that it adds only the
 * three standard view constructors, so it behaves as a plain ListView.
 */
package ch.feller.common.components.draggable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import ch.feller.common.adapters.DraggableItemAdapter;

public class DraggableItemsContainer extends ListView {

    private DraggableItemAdapter adapter;

    public DraggableItemsContainer(Context context) {
        super(context);
    }

    public DraggableItemsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableItemsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
