/*
 * Writes each extra of an Intent to the log at error level, one "[key=value]" line per key, framed
 * by dashed lines. An Intent without extras logs nothing.
 */
package ch.feller.common.utils.data;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ch.feller.common.CommonApplication;

import java.util.Iterator;
import java.util.Set;

public class LogUtils {

    public static void dumpIntent(Intent i) {
        Bundle bundle = i.getExtras();

        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            Log.e(CommonApplication.LOG_TAG,"--------------------------------------------------------------------------------");
            while (it.hasNext()) {
                String key = it.next();
                // The value's toString() is what appears, and a null value prints as "null".
                Log.e(CommonApplication.LOG_TAG,"[" + key + "=" + bundle.get(key)+"]");
            }
            Log.e(CommonApplication.LOG_TAG,"--------------------------------------------------------------------------------");
        }
    }
}
