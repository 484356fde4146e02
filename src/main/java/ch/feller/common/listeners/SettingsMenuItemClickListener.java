/*
 * Handles taps on settings menu rows whose view tag is a CommonMenuItem. onClick finds the
 * SettingsMenu that holds the item by key. If the item has a choice list, it opens a single-choice
 * dialog backed by the default SharedPreferences. Otherwise it dispatches on the item's selector
 * to a confirmation dialog or a pushed fragment. Picking an option stores its value under the
 * item's key and sends a local "settingsChanged" broadcast. Reset confirmations go back to the
 * wrapped fragment through target request codes 1 and 3.
 */
package ch.feller.common.listeners;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.editNameAndFunction.Choice;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.data.menus.SettingsMenu;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

import java.util.List;

public class SettingsMenuItemClickListener implements View.OnClickListener {
	
	/**
	 * The fragment that receives confirmation dialog results and supplies the fragment manager for
	 * showing them.
	 */
	CommonFragment fragment;

	public SettingsMenuItemClickListener(CommonFragment fragment) {
		
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		CommonMenuItem entry = (CommonMenuItem) v.getTag();
		// The lookup ignores case; if no menu holds the key, the click is ignored.
		SettingsMenu menu = getSettingsMenuKnxItemByKeyValue(entry.getKey());
		if (menu != null) {
			if (entry.getChoice() != null) {
				// A choice list with zero or one entry does nothing and does not fall through to
				// handleOperation either.
				if (entry.getChoice().size() > 1) {
					showChoiceDialog(menu, entry, v);
				}
			} else {
				handleOperation(menu, entry, v.getContext());
			}
		}
	}

	private void showChoiceDialog(SettingsMenu menu, final CommonMenuItem settingsItem, final View v) {
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(v.getContext().getApplicationContext());
        String preselectedValue = sharedPreferences.getString(settingsItem.getKey(), settingsItem.getDefaultValue());
        // Stays -1 when the stored value matches no choice, so the dialog opens with nothing
        // checked.
        int preselectedItemPosition = -1;
        CharSequence[] items = new CharSequence[settingsItem.getChoice().size()];
        for (int i = 0; i < settingsItem.getChoice().size(); i++) {
            final Choice choice = settingsItem.getChoice().get(i);
            items[i] = StringUtils.getStringResourceByName(choice.getTitle(), v.getContext().getApplicationContext());
            // If several choices share the stored value, the last one is preselected.
            if(choice.getValue().equals(preselectedValue)) {
                preselectedItemPosition = i;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.AppThemeDialog);

        //Create custom title with lightFont
        View customTitleView = View.inflate(v.getContext(),R.layout.dialog_custom_title, null);
        TextView tvTitle = (TextView)customTitleView.findViewById(R.id.alertTitle);
        tvTitle.setText(StringUtils.getStringResourceByName(menu.getTitle(), v.getContext()));
        GraphicsUtils.assignFont(tvTitle, GraphicsUtils.getLightFont(v.getContext()));

        builder.setCustomTitle(customTitleView);
        builder.setTitle(StringUtils.getStringResourceByName(menu.getTitle(), v.getContext()));
        builder.setSingleChoiceItems(items, preselectedItemPosition, new DialogInterface.OnClickListener() {
            
        	@Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	//Store value
            	final Choice choice = settingsItem.getChoice().get(which);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // receivers of the broadcast sent just after already read the new value.
                sharedPreferences.edit().putString(settingsItem.getKey(), choice.getValue()).apply();
                dialog.dismiss();
                
                //Inform listeners
                ContextUtils.sendLocalBroadcast("ch.feller.common.settingsChanged", v.getContext());
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
	}

	private void handleOperation(SettingsMenu menu, CommonMenuItem entry, Context context) {

		if(entry.getSelector().equals("handleSettingsReset")){
			SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance( context.getString(R.string.str_user_settings),
					context.getString(R.string.str_msg_reset_confirmation_1),
					context.getString(R.string.str_cancel),
					null,
					context.getString(R.string.str_ok));
			// Request code 1 lets the target fragment tell this settings-reset confirmation apart
			// from the demo-site one, which uses code 3.
			dialogFragment.setTargetFragment(fragment, 1);
			dialogFragment.show(fragment.getFragmentManager(), "SimpleDialogFragment");

		}else if(entry.getSelector().equals("handleDemoSiteReset")){
			SimpleDialogFragment simpleDialog = SimpleDialogFragment.newInstance(context.getString(R.string.str_demo_site),
					context.getString(R.string.str_msg_reset_demo_site_confirmation),
					context.getString(R.string.str_no),
					null,
					context.getString(R.string.str_yes)
			);

			simpleDialog.setTargetFragment(fragment, 3);
			simpleDialog.show(fragment.getFragmentManager(), "SimpleDialogFragment");
		}
		else if(entry.getPushIdentifier() != null){

			// The title is lowercased before it is looked up as a string resource name, and the
			// context must be a MainActivity for the cast below.
			ClickableItemTag tag = new ClickableItemTag(StringUtils.getStringResourceByName(entry.getTitle().toLowerCase(), context),
					entry.getPushIdentifier(),
					false);
			((MainActivity)context).getFragmentHelper().showFragment(tag, true);
		}
	}
	
	/* Helper methods */
	@SuppressLint("DefaultLocale")
	public SettingsMenu getSettingsMenuKnxItemByKeyValue(String key) {

		
		// Returns the first menu, in list order, that has a non-null item whose key equals the
		// given key ignoring case, or null if none does.
		List<SettingsMenu> settingsMenus = ApplicationDataService.getInstance().getSettingsMenuKnxService().getSettingsMenuKnx();
		
		for (SettingsMenu s : settingsMenus) {

			for (CommonMenuItem e : s.getItems()) {
				if (e != null && e.getKey().toLowerCase().equals(key.toLowerCase())) {
					
					return s;
				}
			}
		}

		return null;
	}
}
