/*
 * Reads app assets and plain files into Strings or byte arrays, checks whether an asset exists,
 * and deletes files whose names match a pattern. Each reader swallows IOException and returns
 * whatever it had read so far, which is empty when the file could not be opened.
 */
package ch.feller.common.utils.data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtils {

    public static boolean assetFileExists(Context context, String path, String filename) {
        try {
            // Checks only the direct entries of path; the name must match exactly, extension
            // included.
            List<String> files = Arrays.asList(context.getAssets().list(path));
            return files.contains(filename);
        } catch (IOException e) {
            return false;
        }
    }

    public static void removeFilesWithRegex(Context context, File directory, Pattern pattern) {
        if (!directory.isDirectory()) {
            return;
        }

        for (File child : directory.listFiles()) {
            // matches() requires the whole file name to fit the pattern, not just part of it; only
            // direct children are visited, and a failed delete is ignored.
            if (pattern.matcher(child.getName()).matches()) {
                child.delete();
            }
        }
    }

    public static String readAssetsFile(Context context, String filename) {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream inputStream = context.getAssets().open(filename);
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = in.readLine()) != null) {
                // Every line, the last included, gets a trailing "\n", and "\r\n" endings come
                // back as "\n".
                sb.append(line).append("\n");
            }
            in.close();
        } catch (IOException e) {
        }
        return sb.toString();
    }

    public static byte[] readAssetsFileBytes(Context context, String filename) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int length;
            InputStream inputStream = context.getAssets().open(filename);
            // read returns -1 at end of stream, which ends the loop; chunks of up to 1024 bytes
            // are appended in order.
            while ((length = inputStream.read(buffer)) > 0) {
                result.write(buffer, 0, length);
            }
            inputStream.close();
        } catch (IOException e) {
        }
        return result.toByteArray();
    }

    public static byte[] readFileBytes(Context context, String filename) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int length;
            // Here filename is a file-system path, not an asset name.
            InputStream inputStream = new FileInputStream(filename);
            while ((length = inputStream.read(buffer)) > 0) {
                result.write(buffer, 0, length);
            }
            inputStream.close();
        } catch (IOException e) {
        }
        return result.toByteArray();
    }
}
