/*
 * Shared account constants: the action of the in-app broadcast sent when the account changes, and
 * the Sex enum, whose ordinals are the stored sex values and whose names are the labels shown.
 */
package com.renralia.companion.account.util;

/**
 * Constants of the account: the sex values of the profile and the account broadcast.
 */
public class AccountConstant {

    /**
     * Sent in the app's package when the signed-in account or its profile has changed.
     */
    public static final String ACTION_ACCOUNT_CHANGED = "com.renralia.companion.action.ACCOUNT_CHANGED";

    /**
     * The profile's sex; its ordinal is the value stored in AccountInfo, 0 when not set.
     */
    public enum Sex {
        /**
         * Order matters: ordinals 0, 1 and 2 are the stored values, so reordering or inserting
         * constants changes what stored profiles mean.
         */
        UNKNOWN("\u672a\u77e5"),
        MALE("\u7537"),
        FEMALE("\u5973");

        private final String name;

        Sex(String name) {
            this.name = name;
        }

        /**
         * The label shown to the user.
         */
        public String getName() {
            return name;
        }

        /**
         * The value for a label; 0 (UNKNOWN) for a label that matches none.
         */
        public static int indexOf(String name) {
            // Labels are compared exactly, so a label with other spacing maps to UNKNOWN; a null
            // label also maps to UNKNOWN, since equals on a non-null name returns false.
            for (Sex sex : values()) {
                if (sex.name.equals(name)) {
                    return sex.ordinal();
                }
            }
            return UNKNOWN.ordinal();
        }
    }
}
