/*
 * Toggles the favourite flag of either a switch or a scene, chosen by which constructor was used,
 * saves it through the data service and sets the favourites icon level to 1.0 when marked and 0.0
 * when not.
 */
package ch.feller.common.listeners.switchRelated;

import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;

public class FavoritesClickListener extends CommonSwitchButtonClickListener {

	private Scene	scene;

	public FavoritesClickListener(Switch aSwitch) {
		super(aSwitch.getId());
	}

	public FavoritesClickListener(Scene scene) {
		this.scene = scene;
	}

	@Override
	public void onClick(View v) {
		// A null scene means the switch constructor was used, so the switch id is looked up
		// instead.
		if (scene == null) {
			handleSwitch(v);
		} else {
			handleScene(v);
		}
	}

	private void handleScene(View v) {
		scene.setFavorite(!scene.isFavorite());
		ApplicationDataService.getInstance().updateScene(scene);
		((ToggleFunctionButton) v).setIcon("1656_Favoriten", scene.isFavorite() ? 1.0 : 0.0);
	}

	private void handleSwitch(View v) {
		// The switch is re-read here, so the stored flag is the one that gets flipped.
		Switch switchOnLoaded = ApplicationDataService.getInstance().getSwitchById(switchId);
		if (switchOnLoaded != null) {
			switchOnLoaded.setFavorite(!switchOnLoaded.isFavorite());

			ApplicationDataService.getInstance().updateSwitch(switchOnLoaded);

			((ToggleFunctionButton) v).setIcon("1656_Favoriten", switchOnLoaded.isFavorite() ? 1.0 : 0.0);
		}
	}
}
