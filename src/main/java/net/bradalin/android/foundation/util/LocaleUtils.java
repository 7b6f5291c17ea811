package net.bradalin.android.foundation.util;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

import net.bradalin.android.foundation.app.Preferences;

public class LocaleUtils {
    private LocaleUtils() {
    }

    /**
     * The context in the language of the language preference (a language tag such as "sl"), or
     * the context as it is when the preference is empty, meaning the system language.
     */
    @SuppressWarnings("deprecation")
    public static Context onAttach(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString(Preferences.PREF_LANGUAGE, "");

        if (language.isEmpty()) {
            return context;
        }

        Locale locale = Locale.forLanguageTag(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }
}
