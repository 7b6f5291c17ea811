package net.bradalin.android.foundation.util;

import java.text.Normalizer;
import java.util.Locale;

public class Slugify {
    private Slugify() {
    }

    /**
     * A file-name-safe form of a text: accents dropped, lower case, every run of other characters
     * than letters and digits made one "-", none at the ends; "Hello, Wörld!" gives "hello-world".
     */
    public static String slugify(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");

        return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }
}
