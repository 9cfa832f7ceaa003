/*
 * Turns the fixed English item-category names into strings from the app's resources, so they
 * appear in the device language. Any other text is returned unchanged.
 */
package com.belmetra.apps.NeverLost.service.bg;

import android.content.Context;

import com.belmetra.apps.NeverLost.R;

import java.util.Arrays;
import java.util.List;

public class TranslateItem {
    private static List<String> SUPPORT_LANGUAGE = Arrays.asList("zh", "en", "fr", "de", "ja", "es", "pt", "ar", "ru");

    public static String convert(Context context, String origin) {
        // Matching is exact and case-sensitive, so "wallet" is returned as is; a null origin
        // throws NullPointerException, as a switch on a null String does.
        switch (origin) {
            case "Wallet":
                return context.getString(R.string.Wallet);
            case "Key":
                return context.getString(R.string.Key);
            case "Glasses":
                return context.getString(R.string.Glasses);
            case "Documents":
                return context.getString(R.string.Documents);
            case "Handbag":
                return context.getString(R.string.Handbag);
            case "Suitcase":
                return context.getString(R.string.Suitcase);
            case "Laptop":
                return context.getString(R.string.Laptop);
            case "Phone":
                return context.getString(R.string.Phone);
            case "Other":
                return context.getString(R.string.Other);
            default:
                // Names the user typed in pass through untranslated.
                return origin;
        }
    }
}
