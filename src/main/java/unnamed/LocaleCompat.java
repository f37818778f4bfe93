/*
 * Reads a configuration's locales. On API 24 and later the full LocaleList is wrapped; earlier
 * versions wrap only the single configuration.locale.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

public abstract class LocaleCompat {
    public static LocaleListHolder getLocales(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= 24) {
            return LocaleListHolder.wrap(Api24Impl.getLocales(configuration));
        }
        return LocaleListHolder.ofLocale(configuration.locale);
    }

    /**
     * Holds the API 24 LocaleList call, reached only after the version check above.
     */
    abstract static class Api24Impl {
        static LocaleList getLocales(Configuration configuration) {
            return configuration.getLocales();
        }
    }
}
