/*
 * Asks for the username and password of the one gateway named by the "itemId" argument. On
 * Authenticate it stores both on the gateway, persists the gateway and starts IP discovery for the
 * gateway's address. The dialog is not cancelable, so only its two buttons close it, and both also
 * hide the keyboard.
 */
package ch.feller.common.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Gateway;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;

public class LoginDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View contentView = View.inflate(getActivity(), R.layout.fragment_dialog_login, null);

		getArguments().getString("entity");
		// Requires an itemId that refers to an existing gateway, because the fields below read the
		// gateway straight away.
		long itemId = getArguments().getLong("itemId");

		final Gateway gateway = ApplicationDataService.getInstance().getGatewayById(itemId);

		final EditText userNameEditText = (EditText)contentView.findViewById(R.id.userNameTextField);
		userNameEditText.setText(gateway.getUsername());

		final EditText passwordEditText = (EditText)contentView.findViewById(R.id.passwordTextField);
		passwordEditText.setText(gateway.getPassword());

		final View titleView = View.inflate(getActivity(), R.layout.dialog_custom_title, null);
		final TextView titleTextView = (TextView)titleView.findViewById(R.id.alertTitle);
		titleTextView.setText(gateway.getTitle());

		AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
				.setCustomTitle(titleView)
				.setView(contentView)
				.setPositiveButton(R.string.str_authenticate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ViewUtils.closeKeyboard(contentView, getActivity());

						gateway.setUsername(userNameEditText.getText().toString());
						gateway.setPassword(passwordEditText.getText().toString());
						ApplicationDataService.getInstance().updateGateway(gateway);

						String ipAddress = gateway.getAddress();
						if(ipAddress == null) {
							ipAddress = gateway.getUrl().replace("/", "").replace("http:", "");
						}

						CommonApplication.getInstance().getCommonService().discoverIp(ipAddress);

						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						ViewUtils.closeKeyboard(contentView, getActivity());

						dialog.dismiss();
					}
				}).create();

		Typeface lightFont = GraphicsUtils.getLightFont(getActivity());
		GraphicsUtils.assignFont(titleTextView, lightFont);
		GraphicsUtils.assignFont(userNameEditText, lightFont);
		GraphicsUtils.assignFont(passwordEditText, lightFont);
		GraphicsUtils.assignFont(contentView.findViewById(R.id.userNameLabel), lightFont);
		GraphicsUtils.assignFont(contentView.findViewById(R.id.passwordLabel), lightFont);

		// Back presses and outside touches do not close the dialog; only Authenticate or Cancel
		// do.
		this.setCancelable(false);

		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Looks up the platform title divider by name. On themes without it, the lookup finds no
		// view and the recolouring is skipped.
		int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
		View divider = getDialog().findViewById(dividerId);
		if (divider != null) {
			divider.setBackgroundColor(getResources().getColor(R.color.THEME_RED));
		}

		// The keyboard is shown again on every resume, so it reappears after the dialog returns to
		// the foreground.
		ViewUtils.showKeyboard(getActivity());
	}
}
