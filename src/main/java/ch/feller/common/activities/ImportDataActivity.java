/*
 * Handles a file opened into the app through an Intent, which is either a firmware archive or an
 * exported site description in JSON. A firmware archive is unpacked into the cache directory, and
 * its module list, version and validity end are written to the default shared preferences; each
 * gateway of the active site is then asked to refresh its firmware status. A site file is read
 * whole, parsed with Gson into a Site, and stored with its rooms, gateways, switches, scenes and
 * actions through ApplicationDataService. When stored gateways share a serial number with imported
 * ones, a dialog asks before replacing them. resume() restarts MainActivity and finishes this
 * activity.
 */
package ch.feller.common.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportDataActivity extends Activity {

    /**
     * Set by saveSite; resume() passes its id to MainActivity as the ImportedSite extra, and it
     * stays null when nothing was saved.
     */
    private Site importedSite;
    /**
     * Cleared by parseJson once the overwrite dialog is shown, so fillStoreWithSiteWithInfoFile
     * does not restart MainActivity before the user answers; both dialog buttons call resume()
     * themselves.
     */
    private boolean shouldResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkForFileImport();
    }

    private void checkForFileImport() {
        Intent i = getIntent();
        Uri uri = i.getData();

        if (uri != null) { // Data is contained in Intent

            String path = uri.getPath();
            String mimeType = i.getType();

            // Treats the file as firmware when the MIME type says so or the path ends in the z43
            // extension. For a path without a dot, lastIndexOf gives -1, so the substring starts
            // at 0 and the whole path is compared.
            if ("application/zeptrion-firmware".equals(mimeType) || path.substring(path.lastIndexOf(".") + 1).equals("z43")) {
                // This call already runs resume(), so the gateway refresh below happens after
                // MainActivity has been started and while this activity is finishing.
                storeTemporaryFirmwareWithUrl(uri);
                // Trigger firmware status update.
                ApplicationDataService service = ApplicationDataService.getInstance();
                Site activeSite = service.getActiveSite();
                List<Gateway> gateways = service.getAvailableGateways(activeSite);
                for (Gateway gateway : gateways) {
                    gateway.updateFirmwareStatus();
                }
            } else {
                fillStoreWithSiteWithInfoFile(uri);
            }
        }
    }

    private void fillStoreWithSiteWithInfoFile(Uri uri) {

        InputStream stream;
        try {
            // A file that cannot be found ends the activity without starting MainActivity.
            stream = this.getContentResolver().openInputStream(uri);
        }
        catch (FileNotFoundException ignored) {
            finish();
            return;
        }

        if (stream != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // Reads in 1 KB chunks until read returns -1, collecting the whole file in memory
                // before decoding it as UTF-8.
                while ((count = stream.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                byte[] fileInBytes = bytes.toByteArray();

                String json = new String(fileInBytes, "UTF-8");

                // An empty file is skipped and importedSite stays null, so resume() starts
                // MainActivity without the ImportedSite extra.
                if (json.length() > 0) {
                    parseJson(json);
                }

            } catch (IOException ignored) {

            } finally {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        // False only after parseJson has shown the overwrite dialog.
        if (shouldResume) {
            resume();
        }
    }

    private void resume() {
        Intent i = new Intent(this, MainActivity.class);
        if (importedSite != null) {
            i.putExtra("ImportedSite", importedSite.getId());
        }
        // CLEAR_TOP reuses an existing MainActivity by closing the activities above it in its
        // task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        this.finish();
    }

    /**
     * The replace calls only match a key followed by a space and then a colon, so '"room" :'
     * becomes '"roomUri" :' while '"room":' is left as it is. They also rewrite any string value
     * that contains the same text.
     */
    private void parseJson(String json) {

        // Rename the short URI keys to the "...Uri" names the parser expects
        String tmp = json.replace("\"site\" :", "\"siteUri\" :");
        tmp = tmp.replace("\"gateway\" :", "\"gatewayUri\" :");
        tmp = tmp.replace("\"scene\" :", "\"sceneUri\" :");
        tmp = tmp.replace("\"room\" :", "\"roomUri\" :");
        tmp = tmp.replace("\"switch\" :", "\"switchUri\" :");
        tmp = tmp.replace("\"actionObject\" :", "\"actionObjectUri\" :");
        tmp = tmp.replace("\"network\" :", "\"networkUri\" :");

        Gson gson;
        Site newSite = null;

        try {
            gson = new GsonBuilder().create();
            // A parse failure is only logged; newSite stays null and nothing is saved.
            newSite = gson.fromJson(tmp, Site.class);
        }
        catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "Importing site causes exception: " + e.toString());
        }

        // The classname field must read exactly Site, so JSON that parsed but describes another
        // object type is not imported.
        if (newSite != null && newSite.getClassname() != null && newSite.getClassname().equals("Site")) {

            List<Gateway> gatewaySameSerialNumberList = new ArrayList<>();
            // Collects the stored gateways, not the imported ones, that match each imported serial
            // number, so the Yes button can delete them.
            for (Gateway gateway : newSite.getGateways()) {
                Gateway existstGateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(gateway.getSerialNumber());
                if (existstGateway != null) {
                    gatewaySameSerialNumberList.add(existstGateway);
                }
            }

            if (gatewaySameSerialNumberList.size() > 0) {

                final List<Gateway> finalGatewaySameSerialNumberList = gatewaySameSerialNumberList;
                final Site finalSite = newSite;

                // Nothing is saved while the dialog is open. No resumes without importing; Yes
                // deletes the matching gateways and every site reported empty, then saves the new
                // site. The message text depends on the application flavour check.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AppThemeDialog).setTitle(R.string.str_import_user_settings_q);
                int message = CommonApplication.isZeptrion() ? R.string.str_msg_overwrite_on_import_zeptrion : R.string.str_msg_overwrite_on_import_knx;
                alertDialog.setMessage(message).setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                resume();
                            }
                        }).setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                // delete old gateways with same serial number
                                for (Gateway gateway : finalGatewaySameSerialNumberList) {
                                    ApplicationDataService.getInstance().deleteGateway(gateway);
                                }

                                // remove empty site if imported
                                for (Site site : ApplicationDataService.getInstance().getEmptySites()) {
                                    ApplicationDataService.getInstance().deleteSite(site);
                                }

                                saveSite(finalSite);
                                resume();
                            }
                        }).show();

                // show() returns at once, so this flag is what stops the caller from resuming
                // while the dialog waits for an answer.
                shouldResume = false;
            } else {
                // No conflicting gateway, so the site is saved at once and the caller resumes
                // afterwards.
                saveSite(newSite);
            }
        }
    }

    /**
     * Inserts each child after its parent and gives it the parent's getId(): rooms and gateways
     * take the site id, switches the gateway id, and actions the scene id. loadData() runs first
     * so the serial-number lookup sees the stored data.
     */
    private void saveSite(Site newSite) {

        ApplicationDataService service = ApplicationDataService.getInstance(this);
        service.loadData();

        // delete existing site if needed
        if (newSite.getGateways() != null && newSite.getGateways().size() > 0) {
            // Checks only the first imported gateway's serial number; the whole site owning a
            // stored gateway with that number is deleted before the new site is inserted.
            Gateway gateway = service.getGatewayBySerialNumber(newSite.getGateways().get(0).getSerialNumber());
            if (gateway != null) {
                Site site = gateway.getSite();
                if (site != null) {
                    service.deleteSite(site);
                }
            }
        }

        service.insertSite(newSite);
        importedSite = newSite;

        // insert rooms
        for (Room room : newSite.getRooms()) {
            room.setSiteId(newSite.getId());
            service.insertRoom(room);
        }

        // insert gateways with switches
        for (Gateway gateway : newSite.getGateways()) {
            gateway.setSiteId(newSite.getId());
            if (!gateway.getUrl().contains("http://")) {
                gateway.setUrl("http://" + gateway.getUrl() + "/");
            }
            if (gateway.getAddress() == null) {
                gateway.setAddress(gateway.getUrl().replace("/", "").replace("http:", ""));
            }
            service.insertGateway(gateway);

            for (Switch switch2 : gateway.getSwitches()) {
                switch2.setGatewayId(gateway.getId());

                // map room instance to switch instance
                String roomUri = switch2.getRoomUri();
                for (Room room : newSite.getRooms()) {
                    // Compares room URI paths ignoring case; the first match wins, and a switch
                    // with no match is inserted without setRoom being called.
                    if (roomUri != null && room.getUriPath().toLowerCase().equals(roomUri.toLowerCase())) {
                        switch2.setRoom(room);
                        break;
                    }
                }

                service.insertSwitch(switch2);
            }
        }

        // insert scenes with actions
        for (Scene scene : newSite.getScenes()) {
            // Null entries in the scene list are skipped.
            if (scene != null) {
                scene.setSiteId(newSite.getId());
                service.insertScene(scene);

                for (Action action : scene.getActions()) {
                    action.setSceneId(scene.getId());

                    // map actionObjectUri to actionObjectId
                    String actionObjectUri = action.getActionObjectUri();
                    if (newSite.getGateways() != null) {
                        for (Gateway gateway : newSite.getGateways()) {
                            if (gateway.getSwitches() != null) {
                                for (Switch switch2 : gateway.getSwitches()) {
                                    // Matches the action's URI against every switch of every
                                    // gateway, ignoring case. This runs after all switches were
                                    // inserted above. The break only leaves the inner loop, so a
                                    // matching switch on a later gateway overrides the id.
                                    if (switch2.getUriPath() != null && actionObjectUri != null && switch2.getUriPath().toLowerCase().equals(actionObjectUri.toLowerCase())) {
                                        action.setActionObjectId(switch2.getId());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An action whose URI matches no switch is still inserted, without
                    // setActionObjectId being called.
                    service.insertAction(action);
                }
            }
        }
    }

    private boolean storeTemporaryFirmwareWithUrl(final Uri uri) {
        System.currentTimeMillis();
        // Matches names such as 3340-2-A_01-02-03.a43, whose fixed layout unpackZip relies on when
        // it cuts out the module and the version.
        Pattern pattern = Pattern.compile("3340-[24]-[AB]_\\d\\d-\\d\\d-\\d\\d.a43");
        final File cacheDir = this.getCacheDir();
        if (cacheDir.isDirectory()) {
            // Old firmware files matching the same pattern are removed first, so only the new
            // archive's files remain in the cache.
            FileUtils.removeFilesWithRegex(this, cacheDir, pattern);
            unpackZip(cacheDir.getPath(), uri, pattern);
        }
        resume();
        return false;
    }

    /**
     * Extracts the entries whose base name matches filePattern into dest, dropping any folders in
     * the archive, and records which modules and version they carry. Returns true only when at
     * least one file was extracted and every extracted file shares one version. On a read error it
     * returns false and leaves the preferences untouched.
     */
    private boolean unpackZip(String dest, Uri zipUri, Pattern filePattern)  {
        StringBuilder modules = new StringBuilder();
        String moduleTypeList = "";
        String version = null;
        long latestFileTimestamp = 0;
        boolean allVersionsEqual = false;
        ZipInputStream zipInputStream = null;
        try {
            InputStream stream = getContentResolver().openInputStream(zipUri);
            zipInputStream = new ZipInputStream(new BufferedInputStream(stream));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            while ((ze = zipInputStream.getNextEntry()) != null) {
                String fileName = ze.getName();
                // Remove all subdirectory prefixes from the file name.
                if (fileName.contains("/"))
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                // Takes the time of every entry, matching or not, so the validity window starts at
                // the newest entry in the whole archive.
                latestFileTimestamp = Math.max(latestFileTimestamp, ze.getTime());
                Matcher matcher = filePattern.matcher(fileName);
                if (matcher.matches()) {
                    // Regex matched, extract this file.
                    String filename = dest + (dest.endsWith("/") ? "" : "/") + fileName;
                    // A matching directory entry only creates the folder and adds nothing to
                    // modules or version.
                    if (ze.isDirectory()) {
                        File f = new File(filename);
                        f.mkdirs();
                        continue;
                    }
                    FileOutputStream fos = new FileOutputStream(filename);
                    try {
                        while (true) {
                            int count = zipInputStream.read(buffer);
                            if (count == -1) break;
                            fos.write(buffer, 0, count);
                        }
                    } finally {
                        //close this ZipEntry
                        fos.close();
                    }
                    zipInputStream.closeEntry();
                    // Update modules and version.
                    modules.append(moduleTypeList).append(fileName.substring(0,8));
                    moduleTypeList = ":";
                    String currentFileVersion = fileName.substring(9,17).replace("-",".");
                    // The first extracted file sets the version and every later one must equal it.
                    if (version == null || version.equals(currentFileVersion)) {
                        version = currentFileVersion;
                        allVersionsEqual = true;
                    } else {
                        // Stop at the first file with a different version.
                        allVersionsEqual = false;
                        // The differing file has already been written and added to modules, while
                        // later entries are neither extracted nor counted toward the timestamp.
                        break;
                    }
                }
            }

            zipInputStream.close();
        } catch (IOException e) {
            Log.e(CommonApplication.LOG_TAG, "unpackZip("+ dest +"): " + e.getLocalizedMessage());
            return false;
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Stays 0 only for an archive with no entries or none with a known time.
        if(latestFileTimestamp != 0) {
            // The validity end stored below is the newest entry time plus 48 * 3600 * 1000 =
            // 172,800,000 ms. If no entry matched, modules is empty and version is null, yet all
            // three keys are still written.
            String timeString = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date(latestFileTimestamp));
            Log.i(CommonApplication.LOG_TAG, String.format("Success, latest file date %s, modules: %s, version %s", timeString, modules.toString(), version));
            // Temporary firmware stays valid for 48 hours after the newest file date.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("TemporaryFirmwareValidity", latestFileTimestamp + 48 * 3600 * 1000).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("TemporaryFirmwareModules", modules.toString()).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("TemporaryFirmwareVersion", version).apply();
        } else {
            // No dated entries in the archive: clear the stored temporary firmware info.
            SettingsManager.getInstance().removeForKey("TemporaryFirmwareValidity");
            SettingsManager.getInstance().removeForKey("TemporaryFirmwareVersion");
            SettingsManager.getInstance().removeForKey("TemporaryFirmwareModules");
        }
        return allVersionsEqual;
    }
}
