/*
 * Runtime-visible annotation grouping several Transition entries in one array.
 */
package com.renralia.wear.companion.fsm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Transitions {
    Transition[] transitions();
}
