/*
 * Shows the details of one switch on its own screen, launched by an intent that carries an entity
 * type and an item id. onCreate finishes when the entity is not a switch and records whether this
 * is a fresh start. onResume then looks the switch up once and opens its detail fragment. Back
 * presses pop fragments until one remains, then close the screen.
 */
package ch.feller.common.widget;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Switch;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;

public class WidgetDetailActivity extends MainActivity {

  private boolean redrawOnResume;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    layoutId = R.layout.activity_widget_detail;

    super.onCreate(savedInstanceState);

    String type = getIntent().getStringExtra("entity");

    if (type == null || !type.equals(Entity.SWITCH.getValue())) {
      finish();
    }

    // Only a fresh start loads the fragment, since after recreation Android restores the existing
    // fragments itself.
    redrawOnResume = savedInstanceState == null;

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
      layoutParams.height = GraphicsUtils.getPixelsFromDp(this, 36);
      toolbar.setLayoutParams(layoutParams);
    }
  }

  @Override
  protected void onResume() {
    showHomepageOnResume = false;
    super.onResume();

    if (redrawOnResume) {
      // Cleared first so that later resumes do not stack another detail fragment.
      redrawOnResume = false;
      // A missing extra yields 0; if no switch matches, the screen finishes.
      long itemId = getIntent().getLongExtra("itemId", 0);

      Switch item = ApplicationDataService.getInstance().getSwitchById(itemId);
      if (item != null) {
        String func;

        switch (item.getType()) {
          // RGB switch
          case 4:
            func = "showRgbSwitchDetails";
            break;
          default:
            func = "showSwitchDetails";
            break;
        }

        ClickableItemTag tag = new ClickableItemTag(item.getTitle(), func, null, null, Entity.SWITCH.getValue(), itemId, true);

        fragmentHelper.showFragment(tag, false);
      } else {
        finish();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // With only the detail fragment left, popping it would leave an empty screen, so the activity
    // finishes instead.
    if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
      super.onBackPressed();

      ViewUtils.closeKeyboard(this);
    } else {
      finish();
    }
  }

  @Override
  public int getViewPagerPageItemsCount() {
    return 4;
  }

}
