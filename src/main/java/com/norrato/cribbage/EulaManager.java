/*
 * Reads the bundled EULA asset as text and records that it was accepted by setting the
 * "eula.accepted" flag in the given shared preferences.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class EulaManager {
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    protected static void accept(SharedPreferences prefs) {
        // commit() writes synchronously, so the flag is stored before this method returns.
        prefs.edit().putBoolean("eula.accepted", true).commit();
    }

    /**
     * Each line gets a newline, so any non-empty result ends with one; if any IOException occurs,
     * the result is an empty string and partial text is dropped.
     */
    protected static CharSequence readEula(Context activity) {
        BufferedReader buffer = null;

        try {
            buffer = new BufferedReader(new InputStreamReader(
                    activity.getAssets().open("EULA")), 8192);
            String line;
            StringBuilder text = new StringBuilder();
            while ((line = buffer.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            return text;
        } catch (IOException e) {
            return "";
        } finally {
            // Runs on success and failure alike; buffer stays null if opening the asset failed,
            // which closeQuietly ignores.
            closeQuietly(buffer);
        }
    }
}
