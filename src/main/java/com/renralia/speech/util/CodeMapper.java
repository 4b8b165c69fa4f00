/*
 * Maps an error source and result code onto a small output code, defaulting to 0 for anything
 * unmatched.
 */
package com.renralia.speech.util;

public class CodeMapper {

    public static int mapResultCode(int errorSource, int resultCode) {
        int mappedCode = 0;
        // Source 1 always maps to 2. Source 0 maps the listed codes to 1, so (0, 5) gives 1, (0,
        // 4) gives 0 and (2, 5) gives 0.
        if (errorSource == 1) {
            mappedCode = 2;
        } else if (errorSource == 0) {
            switch (resultCode) {
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                    mappedCode = 1;
                    break;
                default:
                    break;
            }
        }
        return mappedCode;
    }
}
