/*
 * Static helpers for the account screens. The input checks are regex or length tests that reject
 * null; parseCaptcha pulls a code out of SMS text; getLocalPhoneNumber normalizes the SIM number
 * and then applies the same phone check. The avatar flow is pickFromAlbum, then startCrop with the
 * intent the pick returned, whose cropped bitmap the caller reads from the result.
 * notifyAccountChanged tells only this app's receivers that the account changed.
 */
package com.renralia.companion.account.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.renralia.companion.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the account screens: input checks, the phone's own number, the avatar picking and
 * cropping, and the account-changed broadcast.
 */
public class AccountUtils {

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("1\\d{10}");

    /**
     * Captchas are 4 to 6 digits; in an SMS the run of digits must stand alone.
     */
    private static final Pattern CAPTCHA_PATTERN = Pattern.compile("\\d{4,6}");
    /**
     * The lookarounds keep longer digit runs out: in "code 123456, 5 minutes" the match is 123456,
     * while an 11-digit number such as 13812345678 yields nothing, because no 4 to 6 digit run
     * stands alone in it.
     */
    private static final Pattern SMS_CAPTCHA_PATTERN = Pattern.compile("(?<!\\d)(\\d{4,6})(?!\\d)");

    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 16;

    /**
     * Side of the square avatar the crop returns, in pixels.
     */
    private static final int AVATAR_SIZE = 300;

    public static boolean isValidPhoneNumber(String phone) {
        // matches() needs the whole string to fit, so "+8613812345678" or a number with spaces
        // fails; getLocalPhoneNumber strips those characters first.
        return phone != null && PHONE_PATTERN.matcher(phone).matches();
    }

    /**
     * Same as isValidPhoneNumber.
     */
    public static boolean isValidPhone(String phone) {
        return isValidPhoneNumber(phone);
    }

    public static boolean isValidCaptcha(String captcha) {
        return captcha != null && CAPTCHA_PATTERN.matcher(captcha).matches();
    }

    /**
     * The first captcha in an SMS text, or null when it holds none.
     */
    public static String parseCaptcha(String sms) {
        if (sms == null) {
            return null;
        }
        Matcher matcher = SMS_CAPTCHA_PATTERN.matcher(sms);
        // find() takes the leftmost standalone run, so a message holding two codes returns the
        // first one.
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Same as parseCaptcha.
     */
    public static String extractCaptcha(String sms) {
        return parseCaptcha(sms);
    }

    /**
     * The message telling why the password is not accepted, or null when it is.
     */
    public static String checkPassword(Context context, String password) {
        // Only the length in chars counts: 6 to 16 pass, so "12345" fails and a 16-char password
        // passes; null also gets the length message.
        if (password == null || password.length() < PASSWORD_MIN_LENGTH
                || password.length() > PASSWORD_MAX_LENGTH) {
            return context.getString(R.string.tips_password_length, PASSWORD_MIN_LENGTH, PASSWORD_MAX_LENGTH);
        }
        return null;
    }

    /**
     * The SIM's own number without the country code, or null when the phone does not tell it
     * (no number on the SIM, or no permission to read it) or it is no mobile number.
     */
    public static String getLocalPhoneNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number;
        try {
            // The catch lets callers use this without checking the phone permission themselves.
            number = telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
        if (number == null) {
            return null;
        }
        // Keeps digits only, then drops a leading 86 from a 13-digit result: "+86 138-1234-5678"
        // becomes 8613812345678, then 13812345678, which passes the phone check.
        number = number.replaceAll("\\D", "");
        if (number.length() == 13 && number.startsWith("86")) {
            number = number.substring(2);
        }
        return isValidPhoneNumber(number) ? number : null;
    }

    /**
     * The phone number of the stored account; "" when none.
     */
    public static String getPhoneNumber(Context context) {
        return AccountStore.getInstance(context).getPhone();
    }

    /**
     * Scratch file the new avatar is written to before it is uploaded.
     */
    public static File getAvatarFile(Context context) {
        // One fixed name in the cache dir, so each new avatar overwrites the previous one.
        return new File(context.getCacheDir(), "avatar.jpg");
    }

    public static void pickFromAlbum(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Crops the image picked in data to a square; the result carries the Bitmap in extra "data".
     */
    public static void startCrop(Activity activity, int requestCode, Intent data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data.getData(), "image/*");
        // Lets the crop activity read the picked image URI, which was granted to this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", AVATAR_SIZE);
        intent.putExtra("outputY", AVATAR_SIZE);
        // The inline result keeps the bitmap in the result intent, and AVATAR_SIZE keeps that
        // bitmap small.
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Broadcasts AccountConstant.ACTION_ACCOUNT_CHANGED within the app.
     */
    public static void notifyAccountChanged(Context context) {
        Intent intent = new Intent(AccountConstant.ACTION_ACCOUNT_CHANGED);
        // setPackage restricts delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
