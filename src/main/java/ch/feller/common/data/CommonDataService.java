/*
 * Loads a JSON text asset into the json field. It prefers a variant file chosen by
 * CommonApplication.isZeptrion and falls back to the plain file name. Subclasses call loadJson and
 * then read the json field or getJson.
 */
package ch.feller.common.data;

import android.content.Context;

import ch.feller.common.CommonApplication;

import java.io.IOException;
import java.io.InputStream;

public class CommonDataService {
    protected Context context;
    protected String json = "";


    public CommonDataService(Context context) {
        this.context = context;
    }

    protected void loadJsonWithExactFileName(String filename) {
        // A missing or unreadable asset raises an IOException, which is swallowed and leaves json
        // as it was.
        try {
            InputStream is;
            is = this.context.getAssets().open(filename);
            int size;
            // available() is taken as the full size, and one read call fills that buffer, which is
            // then decoded as UTF-8.
            size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            this.json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
        }
    }

    protected void loadJson(String filename) {
        String variantFilename;
        if (CommonApplication.isZeptrion()) {
            // replaceFirst takes a regular expression, so the dot matches any character. For
            // "sites.json" the first match is ".json", which gives "sites_zeptrion.json".
            variantFilename = filename.replaceFirst(".json", "_zeptrion.json");
        } else {
            variantFilename = filename.replaceFirst(".json", "_knx.json");
        }
        loadJsonWithExactFileName(variantFilename);
        // Fall back to the generic file when no variant-specific one exists
        if (this.json==null || this.json.length()==0) {
            loadJsonWithExactFileName(filename);
        }
    }

    public String getJson() {
        return json;
    }
}
