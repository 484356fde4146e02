package ch.feller.common.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.CommonService;
import ch.feller.common.data.Site;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ExportUtils;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.language.LanguageUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.io.File;
import java.util.ArrayList;

/**
 * This class represents the Html View Fragment.
 * It shows an html page and gives option to perform actions from it.
 */
public class WebViewFragment extends CommonFragment {

    protected String contentUrl;
    protected WebView content;
    private ImageView bigIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get the content url
        setContentUrl();

        // contentUrl has to be set first, because both reload and the link handler depend on it.
        rootView = inflater.inflate(R.layout.fragment_html, container, false);
        // The toolbar is looked up only when the fragment is shown as a dialog.
        if (getShowsDialog()) {
            fragmentToolbar = rootView.findViewById(R.id.fragment_toolbar);
        }
        initFragment();

        // create the web view
        content = (WebView) rootView.findViewById(R.id.content);
        // Returning true keeps the WebView from navigating by itself. A "file:" url becomes the
        // key of the new tag, so the new fragment's setContentUrl picks it up and reload loads it
        // directly.
        content.setWebViewClient(new WebViewClient() {
            // "file:" links open another help page as a dialog, all other links open externally
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("file:")) {
                    ClickableItemTag tag = new ClickableItemTag(getString(R.string.str_help), "showInfoScenes", false);
                    tag.setKey(url);
                    tag.setShowAsDialog(true);
                    getMainActivity().getFragmentHelper().showFragment(WebViewFragment.this, tag, true);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                return true;
            }
        });

        // top-right action image button
        bigIcon = (ImageView) rootView.findViewById(R.id.big_icon);
        // Only the contact view shows the large icon, and tapping it starts the mail contact.
        if (clickableItemTag.getIdentifier().equals("showInfoContact")) {
            bigIcon.setImageBitmap(GraphicsUtils.getIconBitmapFromAsset("icons_large_red", "1668_Kontakt", getMainActivity()));
            bigIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contact();
                }
            });
            bigIcon.setVisibility(View.VISIBLE);
        } else {
            bigIcon.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page is rebuilt on every resume, so the diagnosis placeholders show fresh values.
        reload();
    }

    /**
     * Loads the url content into the web view. When it is an Html url loads straight, when its a key,
     * gets the appropriate Html code from assets.
     */
    public void reload() {
        // Loading a blank page first clears the previous page before the new content arrives.
        content.loadUrl("about:blank");
        // Urls starting with "http:" or "file:" load as they are, with no placeholder replacement.
        if (contentUrl.startsWith("http:") || contentUrl.startsWith("file:")) {
            content.loadUrl(contentUrl);
            return;
        }

        // The template for the active locale is tried first. If it is empty, the path built with a
        // null locale is used instead. For example, a "de" locale falls back to the default
        // template.
        String activeLocale = LanguageUtils.getLocaleWithTwoLetters(getMainActivity());
        String htmlFile = CommonApplication.getHtmlTemplateHtmlPath(activeLocale, contentUrl, false);
        String html = FileUtils.readAssetsFile(getMainActivity(), htmlFile);
        if (html.length() == 0) {
            htmlFile = CommonApplication.getHtmlTemplateHtmlPath(null, contentUrl, false);
            html = FileUtils.readAssetsFile(getMainActivity(), htmlFile);
        }

        // replace optional ${APP_...} tags with app version and app name
        if (html.contains("${APP_")) {
            // If the package info cannot be read, the ${APP_...} tags stay unreplaced. For
            // example, versionName "2.1" and versionCode 35 give "2.1 (35)".
            try {
                PackageInfo pInfo = getMainActivity().getPackageManager().getPackageInfo(getMainActivity().getPackageName(), 0);
                html = html.replace("${APP_VERSION}", pInfo.versionName + " (" + String.valueOf(pInfo.versionCode) + ")");
                html = html.replace("${APP_NAME}", pInfo.applicationInfo.loadLabel(getMainActivity().getPackageManager()).toString());
            } catch (Exception e) {
            }
        }

        // replace an optional diagnosis
        if (html.contains("${DIAG_VPN}")) {
            String summary = NetworkUtils.vpnDiagnosis();
            html = html.replace("${DIAG_VPN}", summary);
        }
        if (html.contains("${DIAG_DATA}")) {
            String summary = ApplicationDataService.getInstance().dataDiagnosis();
            html = html.replace("${DIAG_DATA}", summary);
        }

        // remote diagnosis is run in background
        if (html.contains("${DIAG_DISCOVERY}")) {
            // The html is captured while it still holds ${DIAG_DISCOVERY}, before the initial text
            // replaces it further down. onPostExecute can then put the real result into this copy.
            final String finalUrlContent = html;
            // The discovery diagnosis runs off the UI thread. When it finishes, it reloads the
            // whole page with the result.
            AsyncTask asyncTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return NetworkUtils.discoveryDiagnosis();
                }

                @Override
                protected void onPostExecute(Object o) {
                    content.loadDataWithBaseURL(CommonApplication.getHtmlBasePathForLanguage(LanguageUtils.getLocaleWithTwoLetters(getMainActivity())), finalUrlContent.replace("${DIAG_DISCOVERY}", (String) o), "text/html", "utf-8", null);
                }
            };
            asyncTask.execute();

            // show an initial text while waiting for the result
            html = html.replace("${DIAG_DISCOVERY}", getContext().getString(R.string.str_discovery_diagnosis_initial_text));
        }

        if (html != null) {
            content.loadDataWithBaseURL(CommonApplication.getHtmlBasePathForLanguage(LanguageUtils.getLocaleWithTwoLetters(getMainActivity())), html, "text/html", "utf-8", null);
        }
    }

    /**
     * Sets the url to load in the webview. Uses the key of the tag if there is one,
     * otherwise the "contentUrl" property of the view identifier.
     */
    private void setContentUrl() {
        // A non-empty tag key takes priority over the "contentUrl" property of the view
        // identifier.
        String keyToContentUrl = clickableItemTag.getKey();
        if (keyToContentUrl != null && keyToContentUrl.length() > 0) {
            contentUrl = clickableItemTag.getKey();
            return;
        }

        // static html view
        contentUrl = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "contentUrl");
    }

    /**
     * Prepares the text and data which should be send as attachments for mail contact.
     */
    private void contact() {

        // prepare the intent
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        if (CommonApplication.isZeptrion()) {
            i.putExtra(Intent.EXTRA_SUBJECT, getMainActivity().getString(R.string.str_mail_contact_subject_zeptrion));
        } else {
            i.putExtra(Intent.EXTRA_SUBJECT, getMainActivity().getString(R.string.str_mail_contact_subject_knx));
        }
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{getMainActivity().getString(R.string.str_mail_recipient)});
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getMainActivity().getString(R.string.str_mail_contact_body)));

        // attach the site file and opt the mime-type
        i.setType("message/rfc822");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Demo sites are skipped. Every other site attaches its exported file, plus its gateway
        // info file outside Zeptrion builds. For example, 2 real sites in a KNX build give 4
        // attachments.
        for (Site site : ApplicationDataService.getInstance().getAvailableSites()) {
            if (!site.isDemoSite()) {
                File siteFile = ExportUtils.exportSite(site, getMainActivity());
                // Files are shared as FileProvider content URIs, so receiving apps can read them
                // without file path access.
                if (siteFile != null) {
                    uris.add(FileProvider.getUriForFile(getMainActivity(), CommonApplication.getFileProvider(), siteFile));
                }

                if (!CommonApplication.isZeptrion()) {
                    File gatewayInfoFile = ExportUtils.getGatewayInfoFile(site);
                    uris.add(FileProvider.getUriForFile(getMainActivity(), CommonApplication.getFileProvider(), gatewayInfoFile));
                }
            }
        }
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // open the chooser
        getMainActivity().startActivity(Intent.createChooser(i, getString(R.string.str_contact)));
    }

    /**
     * Shows the gateways of the active site for a firmware update.
     */
    public void startOtau() {

        // open the view where the user can select the gateway to update
        ClickableItemTag tag = new ClickableItemTag(null, "showGatewaysForFirmwareUpdate", false);
        tag.setEntity("Site");
        tag.setItemId(ApplicationDataService.getInstance().getActiveSiteId());
        ((MainActivity) getActivity()).getFragmentHelper().showFragment(this, tag, true);
    }

    /**
     * Accepts the license agreement. Discover automatically the site by calling  {@link CommonService}
     * as soon as accepted.
     */
    public void acceptLicense() {
        // The dialog is dismissed before the licence is recorded as accepted.
        dismiss();

        SettingsManager.getInstance().acceptLicenceAgreement();

        // run a discovery shortly after accepting
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                CommonService cs = CommonApplication.getInstance().getCommonService();

                String siteId = clickableItemTag.getSelector();
                if (siteId != null) {
                    cs.discoverIp(siteId);
                } else {
                    CommonApplication.getInstance().discover(true);
                }
            }
        }, 500L);
    }

    /**
     * This fragment shows no scenes, so there is nothing to set.
     */
    @Override
    public void setScenes() {
    }
}
