/*
 * Runtime-visible annotation binding an event name to from, to and callback state classes, each
 * defaulting to State.class.
 */
package com.renralia.wear.companion.fsm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Transition {
    String event();
    Class<? extends State> from() default State.class;
    Class<? extends State> to() default State.class;
    Class<? extends State> callback() default State.class;
}
