/*
 * Runs every action of a scene when its button is clicked, at most once per 500 ms across all
 * instances, because the last-click time is static. Before sending, it disables each clickable
 * item on the enclosing pager page and restores it after 500 ms, so sibling scene buttons cannot
 * be pressed while the scene runs. Each action whose room is accessible and whose gateway is
 * active is pushed to the synchronization manager. On a demo site every action's switch is also
 * updated locally, and toggle buttons blink as feedback.
 */
package ch.feller.common.listeners.scene;

import android.view.View;
import android.view.ViewGroup;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Site;

import java.util.List;

/**
 * ClickListener for buttons associated with scenes
 * 
 */
public class SceneClickListener implements View.OnClickListener {

	/**
	 * Shared by all listeners, so a click on any scene button blocks clicks on every other one for
	 * 500 ms.
	 */
	private static long	lastClickTime	= 0;

	private MainActivity	activity;
	private Scene			scene;

	/**
	 * Initialize listener with scene and activity
	 * 
	 * @param activity
	 *            The activity
	 * @param scene
	 *            The scene which will be controlled
	 */
	public SceneClickListener(MainActivity activity, Scene scene) {
		this.activity = activity;
		this.scene = scene;
	}

	@Override
	public void onClick(final View v) {
		// With lastClickTime at 1000 ms, a click at 1400 is ignored and one at 1600 runs; the
		// first click always runs because the start value is 0.
		if (System.currentTimeMillis() - lastClickTime > 500) {
			if (v.getParent() != null) {
				// The button's grandparent counts as the page only when its id matches the pager
				// page id; otherwise no items are locked.
				ViewGroup viewPagerPage = (ViewGroup) v.getParent().getParent();
				if (viewPagerPage != null && viewPagerPage.getId() == R.id.view_pager_page) {
					for (int i = 0; i < viewPagerPage.getChildCount(); i++) {
						View temp = viewPagerPage.getChildAt(i);
						if (temp != null) {
							final View clickableItem = temp.findViewById(R.id.clickable_item);
							if (clickableItem != null) {
								clickableItem.setEnabled(false);
								clickableItem.setBackgroundResource(R.color.WHITE);
								// Items are re-enabled after the same 500 ms as the time guard, so
								// the locked look and the guard end together.
								clickableItem.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										clickableItem.setEnabled(true);
										clickableItem.setBackgroundResource(R.drawable.selector_view_pager_page_item);
									}
								}, 500);
							}
						}
					}
				}
			}
			// Stamped before the commands are sent, so the window starts at the click and not at
			// the end of the sending loop.
			lastClickTime = System.currentTimeMillis();
			Site site = ApplicationDataService.getInstance().getActiveSite();
			ApplicationDataService dataService = ApplicationDataService.getInstance();
			if (site != null) {
				List<Action> actions = dataService.getActionsForScene(scene.getId());
				for (Action action : actions) {
					Room room = action.getActionObject().getRoom();
					Gateway gateway = action.getActionObject().getGateway();
					if (room != null && room.getAccessible() > 0 && gateway.getActive() == 1) {
						CommonApplication.getInstance().getSynchronizationManager().pushCommand(action);
					}
				}
				// On a demo site updateSwitch runs for every action, including those skipped by
				// the room and gateway check above.
				if (site.isDemoSite()) {
					for (Action action : actions) {
						dataService.updateSwitch(action.getActionObject());
					}
				}
				if (v instanceof ToggleFunctionButton) {
					((ToggleFunctionButton) v).blink(3, 100);
				}
			}
		}

	}
}
