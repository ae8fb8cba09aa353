/*
 * Turns a caller-supplied locale tag into a well-formed BCP 47 language tag for message lookups.
 * Underscore forms such as "zh_CN" become "zh-CN"; a missing or blank tag resolves to the default
 * language "en", the language of the built-in texts.
 */
package soltenix.interfaces.i18n;

import java.util.Locale;

public final class LocaleResolver {

    private static final String DEFAULT_LANGUAGE_TAG = "en";

    private LocaleResolver() {
    }

    public static String resolve(String localeTag) {
        if (localeTag == null || localeTag.trim().isEmpty()) {
            return DEFAULT_LANGUAGE_TAG;
        }
        // Round-tripping through Locale drops ill-formed parts; an unusable tag gives the default.
        String tag = Locale.forLanguageTag(localeTag.trim().replace('_', '-')).toLanguageTag();
        return "und".equals(tag) ? DEFAULT_LANGUAGE_TAG : tag;
    }
}
