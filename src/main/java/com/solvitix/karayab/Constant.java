package com.solvitix.karayab;

import android.content.Context;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Values shared by every screen: the server settings, the signed-in user, the last HTTP status and
 * the labels of time slots and order situations.
 */
public class Constant {
    // Settings: the server's address, and where its media files and the reverse-geocoding API are.
    public static String baseUrl = "http://localhost:8080/";
    /**
     * baseMediaUrl and mapUrl are built from baseUrl once, when the class loads. Code that changes
     * baseUrl later must set all three, as the tests' pointAt does.
     */
    public static String baseMediaUrl = baseUrl + "media/";
    public static String mapUrl = baseUrl;

    public static final String versionName = "1.0";
    public static final int versionCode = 1;

    /**
     * An empty or null token sends no Authorization header.
     */
    public static String token = "";
    public static int userId;

    // Set by every service to the HTTP status of its answer, 0 when the server can't be reached.
    public static int responseCode;
    public static final int success = 200;
    public static final int created = 201;
    public static final int badRequest = 400;
    public static final int unAuthorised = 401;
    public static final int notFound = 404;

    public static final int userRegisterRequestCode = 2;

    public static final int menuHome = 0;
    public static final int menuHistory = 1;
    public static final int menuFinance = 2;
    public static final int menuGift = 3;
    public static final int menuAbout = 4;

    // Smallest wallet charge, in rials.
    public static final int minAmount = 10000;
    public static final String bank_mellat = "mellat";
    public static final String bank_saman = "saman";

    // Latin digits and commas, whatever the device's locale, since AddCredit parses the text back.
    public static final DecimalFormat decimalFormat = new DecimalFormat("#,###", DecimalFormatSymbols.getInstance(Locale.US));

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * The label of time slot N: the string timeN, which also labels radio button timeN.
     */
    public static String getTime(Context context, String time) {
        // getIdentifier returns 0 when there is no string named timeN, and then the raw value is
        // shown. For example, "3" gives the label of R.string.time3.
        int id = context.getResources().getIdentifier("time" + time, "string", context.getPackageName());
        return id == 0 ? time : context.getString(id);
    }

    /**
     * Any unknown code is shown as it comes. A null situation throws NullPointerException from the
     * switch.
     */
    public static String getSituation(Context context, String situation) {
        switch (situation) {
            case "none":
                return context.getString(R.string.situation_none);
            case "ordered":
                return context.getString(R.string.situation_ordered);
            case "canceled":
                return context.getString(R.string.situation_canceled);
            case "revoked":
                return context.getString(R.string.situation_revoked);
            case "expire":
                return context.getString(R.string.situation_expire);
            default:
                return situation;
        }
    }
}
