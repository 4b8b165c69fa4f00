package com.renralia.android.util;

/**
 * Compute exponential backoff delay with max/min retry limit.
 */
public final class ExponentialBackoff {

    /**
     * The basic delay time: 1s.
     */
    private final int baseDelayMs = 1000;

    /**
     * The minimum attempt number.
     */
    private final int initialAttempt;

    /**
     * The maximum attempt number.
     */
    private final int maxAttempt;

    /**
     * The current attempt number.
     */
    private int attempt;

    public ExponentialBackoff(final int initialAttempt, final int maxAttempt) {
        this.initialAttempt = initialAttempt;
        this.maxAttempt = maxAttempt;
        this.attempt = initialAttempt;
    }

    /**
     * Return next delay in millisecond.
     *
     * @return A delay value in ms
     */
    public final int nextDelay() {
        // Subtraction binds before the shift, so the delay is 2^(attempt-1) s: attempt 1 gives
        // 1000 ms and attempt 3 gives 4000 ms. The result overflows int once attempt exceeds 22.
        final int delayMs = (1 << attempt - 1) * baseDelayMs;
        // Attempt stops growing at maxAttempt, which caps the delay at 2^(maxAttempt-1) s.
        attempt = Math.min(maxAttempt, attempt + 1);
        return delayMs;
    }

    /**
     * Reset the delay back to start.
     */
    public final void reset() {
        this.attempt = initialAttempt;
    }

}
