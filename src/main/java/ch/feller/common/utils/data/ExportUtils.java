/*
 * Writes sites as JSON files under the app's private "export" directory and hands them to a share
 * chooser. exportSites calls exportSite for each site, turns every written file into a content URI
 * through the app's FileProvider, and sends all the URIs in one ACTION_SEND_MULTIPLE intent.
 * getGatewayInfoFile only computes a path in the same directory, creating the directory if needed,
 * and writes nothing.
 */
package ch.feller.common.utils.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Site;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ExportUtils {

    /**
     * Every element must be a Site, or the cast throws. One file per successfully exported site is
     * attached to a single share chooser.
     */
    public static void exportSites(List<DataObject> sites, Context context) {

        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        ArrayList<Uri> list = new ArrayList<>();

        for (DataObject obj : sites) {
            Site site = (Site) obj;
            File file = exportSite(site, context);
            if (file == null) {
                continue;
            }
            // FileProvider wraps the private file in a content URI that the receiving app can
            // open.
            Uri uri = FileProvider.getUriForFile(context, CommonApplication.getFileProvider(), file);
            list.add(uri);
        }

        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
        sendIntent.setType("text/plain");

        // If every export returned null, the chooser still opens, with an empty stream list.
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.str_export)));
    }

    public static File exportSite(Site site, Context context) {
        // The JSON text comes entirely from the site's own toJson and is written as UTF-8 bytes.
        String jsonString = site.toJson(context);

        File directory = new File(context.getFilesDir(), "export");
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // The name is the configured base, the site id and the configured extension, so exporting
        // the same site again overwrites its previous file.
        File file = new File(directory, CommonApplication.getExportsFilenameBase() + site.getId() + "." +
                CommonApplication.getExportsFilenameExtension());

        FileOutputStream outputStream = null;

        // Open and write failures return null, so a missing or incomplete file is never returned.
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
        if (outputStream != null) {
            try {
                outputStream.write(jsonString.getBytes(Charset.forName("UTF-8")));
            } catch (IOException e) {
                return null;
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return file;
    }

    public static File getGatewayInfoFile(Site site) {

        // A null site maps to id 0, so it gets a fixed fallback file name.
        long siteId = 0;

        if (site != null) {
            siteId = site.getId();
        }

        File directory = new File(CommonApplication.getContext().getFilesDir(), "export");
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // Unlike exportSite, the extension here is always ".json".
        File file = new File(directory, CommonApplication.getExportsFilenameBaseGateway() + siteId + ".json");

        return file;
    }

}
