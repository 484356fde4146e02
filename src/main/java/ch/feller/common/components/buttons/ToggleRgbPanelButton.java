/*
 * Button that tracks whether an RGB panel is open and reports each switch to a callback. A click
 * passes the current flag to setMode, which inverts the flag. The callback receives the mode held
 * before the switch.
 */
package ch.feller.common.components.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import ch.feller.common.components.buttons.callbacks.ToggleRgbPanelButtonClickCallback;

public class ToggleRgbPanelButton extends Button implements View.OnClickListener {

    private boolean isRgbPanelMode;
    private ToggleRgbPanelButtonClickCallback callback;

    public ToggleRgbPanelButton(Context context) {
        super(context);
        this.setOnClickListener(this);
    }

    public ToggleRgbPanelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(this);
    }

    public ToggleRgbPanelButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Passing the current flag makes setMode invert it: true closes the panel and false opens
        // it.
        setMode(isRgbPanelMode);
    }

    public void setCallback(ToggleRgbPanelButtonClickCallback callback) {
        // A new callback always starts with the panel marked closed. This only resets the flag and
        // notifies neither the old nor the new callback.
        closeRgbPanel();
        this.callback = callback;
    }

    private void openRgbPanel() {
        this.isRgbPanelMode = true;
    }

    private void closeRgbPanel() {
        this.isRgbPanelMode = false;
    }

    public boolean isRgbPanelMode() {
        return isRgbPanelMode;
    }

    public void setRgbPanelMode(boolean rgbPanelMode) {
        // setMode treats its argument as the state to leave, so the value is negated here.
        // setRgbPanelMode(true) opens the panel and passes false to the callback.
        this.setMode(!rgbPanelMode);
    }

    private void setMode(boolean rgbPanelMode) {
        if(rgbPanelMode) {
            closeRgbPanel();
        }
        else {
            openRgbPanel();
        }

        if(this.callback != null)
        {
            // The callback receives setMode's argument, which is the mode held before this change.
            callback.toggleRgbPanel(rgbPanelMode);
        }
    }
}
