package ch.feller.common.fragments.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;

/**
 * Class WebDialogFragment
 * <p/>
 * A fragment that shows up a dialog with a web view within.
 */
public class WebDialogFragment extends DialogFragment {

    // constants and defaults
    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_URL = "url";

    // private members
    private WebView webView;


    /**
     * This method instantiates a new fragment from a set of arguments.
     *
     * @param title
     * @param url
     * @return => the fragment created
     */
    public static WebDialogFragment newInstance(String title, String url) {
        WebDialogFragment fragment = new WebDialogFragment();

        // parse arguments
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        args.putString(BUNDLE_URL, url);

        // set arguments to fragment as bundle
        fragment.setArguments(args);

        // return the fragment
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // load the view
        View view = View.inflate(getActivity(), R.layout.dialog_web_view, null);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        // A blank page loads first, so the view starts empty when no URL key is present.
        webView.loadUrl("about:blank");

        if (getArguments().containsKey(BUNDLE_URL)) {
            webView.loadUrl(getArguments().getString(BUNDLE_URL));
        }

        // apply title if given
        View title = null;
        // newInstance always stores both keys, so this check passes even for a null title. An
        // empty title view is then inflated.
        if (getArguments().containsKey(BUNDLE_TITLE)) {
            title = View.inflate(getActivity(), R.layout.dialog_custom_title, null);
            TextView tvAlertTitle = (TextView) title.findViewById(R.id.alertTitle);
            tvAlertTitle.setText(getArguments().getString(BUNDLE_TITLE));
            GraphicsUtils.assignFont(tvAlertTitle, GraphicsUtils.getLightFont(getActivity()));
        }

        // create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
                .setCustomTitle(title)
                .setView(view);

        // finally prepare and return
        return builder.create();
    }


    @Override
    public void onResume() {
        super.onResume();

        // colorize title divider
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        // If the dialog layout has no platform divider, the lookup finds nothing and colouring is
        // skipped.
        View divider = getDialog().findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.THEME_RED));
        }
    }


}
