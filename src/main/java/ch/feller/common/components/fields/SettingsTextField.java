/*
 * Text field that forwards two events to a single callback: each finished text edit and the loss
 * of focus. Each constructor wires the same text watcher and focus listener after the superclass
 * has applied the XML attributes. The callback may be set or replaced at any time, and events are
 * dropped while none is set.
 */
package ch.feller.common.components.fields;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class SettingsTextField extends EditText {
    private SettingsTextFieldCallback callback;

    /**
     * Only afterTextChanged reports. It fires after every edit once the watcher is attached,
     * including text set from code.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (callback != null) {
                callback.onTextChanged();
            }
        }
    };

    private OnFocusChangeListener onFocusChangeLister = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                // The id comparison means the callback fires only when the view passed in has this
                // field's id.
                if (view.getId() == getId() && callback!=null) {
                        callback.onFocusLost();
                }
            }
        }
    };


    public SettingsTextField(Context context) {
        super(context);
        // Reapplies the input type that XML or the style already set.
        this.setInputType(this.getInputType());
        this.addTextChangedListener(this.textWatcher);
        // This replaces any focus listener set before. A focus listener set later replaces this
        // one, and onFocusLost then stops firing.
        this.setOnFocusChangeListener(this.onFocusChangeLister);
    }

    public SettingsTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setInputType(this.getInputType());
        this.addTextChangedListener(this.textWatcher);
        this.setOnFocusChangeListener(this.onFocusChangeLister);
    }

    public SettingsTextField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setInputType(this.getInputType());
        this.addTextChangedListener(this.textWatcher);
        this.setOnFocusChangeListener(this.onFocusChangeLister);
    }

    public SettingsTextFieldCallback getCallback() {
        return callback;
    }

    public void setCallback(SettingsTextFieldCallback callback) {
        this.callback = callback;
    }

}
