/*
 * Stores a keep-screen-on flag in the private "display-settings" preferences: restore applies the
 * saved value to a view (false when unset), and save stores a new value and applies it.
 */
package app.galladex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

final class ScreenOnPreference {
    private static final String KEEP_SCREEN_ON = "keep-screen-on";

    private ScreenOnPreference() {}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("display-settings", Context.MODE_PRIVATE);
    }

    static void restore(View view) {
        view.setKeepScreenOn(preferences(view.getContext()).getBoolean(KEEP_SCREEN_ON, false));
    }

    static void save(View view, boolean enabled) {
        preferences(view.getContext())
            .edit()
            .putBoolean(KEEP_SCREEN_ON, enabled)
            .apply();
        // apply writes in the background, so the flag is set on the view directly instead of
        // re-reading the stored value.
        view.setKeepScreenOn(enabled);
    }
}
