package com.brilatec.brilatec.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ApplicationUtil {

    /**
     * The versionName from the manifest, or an empty string when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getApplicationId(Context context) {
        return context.getPackageName();
    }

    /**
     * Turns a firmware date such as "20240101" into "2024-01-01"; text in another form is returned
     * unchanged.
     */
    public static String strToTimeData(String date) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd", Locale.US);
            in.setLenient(false);
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(in.parse(date));
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }
}
