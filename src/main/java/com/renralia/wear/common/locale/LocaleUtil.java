/*
 * Compares only language codes and ignores the country, so zh_CN and zh_TW both count as Chinese.
 */
package com.renralia.wear.common.locale;

import java.util.Locale;

/**
 * Locale checks for texts that the servers give in Chinese and in English.
 */
public class LocaleUtil {
    /**
     * True when the default locale's language is Chinese.
     */
    public static boolean isChinese() {
        return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }
}
