/*
 * Turns a language identifier (a numeric id, a short code or an English language name) into a
 * Locale and applies it to the process default and to a context's resources. isRTL uses the same
 * mapping to tell whether that locale is written right to left. Identifiers that match no case
 * fall back to English, with the region taken from the current default locale's country.
 */
package com.quadevia.tabridge.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.util.Locale;

public class TaLang {

    /**
     * Change the context language
     */
    public static ContextWrapper changeLang(Context c, String lang) {
        // The identifier is resolved first, so an unknown value still applies an English locale
        // rather than failing.
        return updateResources(c, getLanguage(lang));
    }

    /**
     * Check if locale is right to left.
     */
    public static boolean isRTL(String lang) {
        return isLocaleRTL(getLanguage(lang));
    }

    /**
     * Check if locale is right to left.
     */
    private static boolean isLocaleRTL(Locale locale) {
        // The locale's name in its own language, so the answer does not depend on the default
        // locale. The check looks only at the first character of that name.
        final int directionality = Character.getDirectionality(locale.getDisplayName(locale).charAt(0));
        // A name starting with an Arabic letter has the Arabic right-to-left class, not the
        // generic one, so both classes are accepted; among the mapped locales only "ar" gives
        // true.
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * Change the context language
     */
    private static ContextWrapper updateResources(Context context, Locale locale) {
        // Setting the JVM default also changes getLanguage's fallback: once the default is it-IT,
        // a later unknown identifier yields en-US.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        // The configuration is changed on the context's own Resources object, and the returned
        // wrapper only delegates to that context, so both see the new locale.
        res.updateConfiguration(config, res.getDisplayMetrics());
        return new ContextWrapper(context);
    }

    /**
     * Get the language from locale id
     */
    public static Locale getLanguage(String lang) {
        Log.d("UTILS LANG", "set language -> " + lang);
        Locale loc;

        // Matching ignores case, so "IT" and "Italian" both give Italy; a null identifier throws a
        // NullPointerException before any case is tried.
        switch (lang.toLowerCase()) {
            case "1":
            case "it":
            case "italian":
                loc = Locale.ITALY;
                break;
            case "2":
            case "de":
            case "german":
                loc = Locale.GERMANY;
                break;
            case "3":
            case "fr-fr":
            case "french":
                loc = Locale.FRANCE;
                break;
            case "4":
            case "nl-nl":
            case "dutch":
                loc = new Locale("nl", "NL");
                break;
            // Belgian Dutch has only a numeric id and a region code, with no English name alias,
            // as does "13" further down.
            case "11":
            case "nl-be":
                loc = new Locale("nl", "BE");
                break;
            case "5":
            case "es-es":
            case "spanish":
                loc = new Locale("es", "ES");
                break;
            case "6":
            case "ro-ro":
            case "romanian":
                loc = new Locale("ro", "RO");
                break;
            case "7":
            case "swedish":
            case "sv":
                loc = new Locale("sv", "SE");
                break;
            case "8":
            case "danish":
            case "da":
                loc = new Locale("da", "DK");
                break;
            case "9":
            case "portuguese":
            case "pt-pt":
                loc = new Locale("pt", "PT");
                break;
            case "10":
            case "brasilian":
            case "pt-br":
                loc = new Locale("pt", "BR");
                break;
            case "12":
            case "norwey":
            case "nn-no":
                loc = new Locale("nn", "NO");
                break;
            case "13":
            case "nb-no":
                loc = new Locale("nb", "NO");
                break;
            case "14":
            case "arabic":
            case "ar":
                // The region is left empty, so this locale names the Arabic language with no
                // country.
                loc = new Locale("ar", "");
                break;
            default:
                // Anything else, such as "en", gets English with the region copied from the
                // default locale when it is Australia or the United Kingdom. For example, an en-GB
                // default gives en-GB, and an it-IT default gives en-US.
                try {
                    // The display country is rendered in English, as the names it is compared with,
                    // whatever the default locale's language.
                    switch (Locale.getDefault().getDisplayCountry(Locale.ENGLISH)) {
                        case "Australia":
                            loc = new Locale("en", "AU");
                            break;
                        case "United Kingdom":
                            loc = new Locale("en", "GB");
                            break;
                        default:
                            loc = new Locale("en", "US");
                            break;
                    }
                } catch (Exception e) {
                    // Reached only if reading the default locale's country throws; the result is
                    // English with no region.
                    loc = Locale.ENGLISH;
                }
        }
        return loc;
    }
}
