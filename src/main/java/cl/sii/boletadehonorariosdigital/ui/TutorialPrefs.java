/*
 * Stores whether the tutorial was seen as the int "noTutorial" in the private preferences file
 * "LaunchTime". getNoTutorialFlag returns 0 until markTutorialSeen stores 1, and both methods
 * reload the shared static fields.
 */
package cl.sii.boletadehonorariosdigital.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class TutorialPrefs {

    public static SharedPreferences prefs;

    public static SharedPreferences.Editor prefsEditor;

    static {
        new ArrayList<>();
    }

    public static int getNoTutorialFlag(Context context) {

        prefs = context.getSharedPreferences("LaunchTime", context.MODE_PRIVATE);
        return prefs.getInt("noTutorial", 0);
    }

    public static void markTutorialSeen(Context context) {

        prefs = context.getSharedPreferences("LaunchTime", context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putInt("noTutorial", 1);
        // apply writes asynchronously, but a later getNoTutorialFlag already reads 1.
        prefsEditor.apply();
    }
}
