/*
 * Turns Chinese text into toneless lowercase pinyin through pinyin4j, and into T9 keypad digit
 * strings. toPinyin does the conversion with one shared output format that the static block sets
 * up once. toT9Digits calls toPinyin at each position and maps the first pinyin letter to its key
 * with letterToDigit.
 */
package com.renralia.companion.contacts.pinyin;

import android.text.TextUtils;

import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 拼音帮助类.
 */
public class PinyinConverter {

    /**
     * Shared by every call; the static block below configures it before any method can use it.
     */
    private static HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    static {
    	format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as the letter v, which letterToDigit then maps to key 8 like any v.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * 汉字转拼音
     */
    public static String toPinyin(final String s) {
        if (!TextUtils.isEmpty(s)) {
            try {
                // The empty separator joins syllables without spaces, so 张三 gives "zhangsan".
                return PinyinHelper.toHanyuPinyinString(s, format, "");
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // A format error is logged, and the method falls through to return an empty
                // string, the same result as null or empty input.
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * T9转数字
     */
    public static String toT9Digits(String chinese) {
        String digits = null;
        if (chinese != null && chinese.length() != 0) {
            final int length = chinese.length();
            char [] digitsChar = new char[length];
            for (int i = 0; i < length; i++) {
                // Converting the suffix that starts at position i puts the pinyin of character i
                // first, so its first letter is that character's initial: for 张三, position 0
                // yields 'z' and position 1 yields 's'. Lowercasing matters because letterToDigit
                // only recognises lowercase letters.
                String p = toPinyin(chinese.substring(i)).toLowerCase(Locale.US);
                digitsChar[i] = letterToDigit(p.charAt(0));
            }
            digits = new String(digitsChar);
        }
        // Null or empty input gives null rather than an empty string; 张三 gives "97".
        return digits;
    }

    public static char letterToDigit(char letter) {
        char digit;
        switch (letter) {
            case 'a':
            case 'b':
            case 'c': {
                digit = '2';
                break;
            }
            case 'd':
            case 'e':
            case 'f':
                digit = '3';
                break;
            case 'g':
            case 'h':
            case 'i': {
                digit = '4';
                break;
            }
            case 'j':
            case 'k':
            case 'l':
                digit = '5';
                break;
            case 'm':
            case 'n':
            case 'o': {
                digit = '6';
                break;
            }
            case 'p':
            case 'q':
            case 'r':
            case 's': {
                digit = '7';
                break;
            }
            case 't':
            case 'u':
            case 'v': {
                digit = '8';
                break;
            }
            case 'w':
            case 'x':
            case 'y':
            case 'z': {
                digit = '9';
                break;
            }
            // Digits, punctuation, uppercase letters and anything outside a to z map to '0'.
            default: {
                digit = '0';
                break;
            }
        }
        return digit;
    }

}
