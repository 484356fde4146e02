/*
 * Forwards seek bar events to two optional callbacks, one on every progress change and one when
 * the touch ends; a null callback is skipped.
 */
package ch.feller.common.listeners.switchRelated;

import android.widget.SeekBar;

public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	private ItemChangedCallback	doneCallback;
	private ItemChangedCallback	onChangeCallback;

	public SeekBarListener(ItemChangedCallback doneCallback, ItemChangedCallback onChangeCallback) {
		this.doneCallback = doneCallback;
		this.onChangeCallback = onChangeCallback;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (onChangeCallback != null) {
			onChangeCallback.onItemChanged();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (doneCallback != null) {
			doneCallback.onItemChanged();
		}
	}

}
