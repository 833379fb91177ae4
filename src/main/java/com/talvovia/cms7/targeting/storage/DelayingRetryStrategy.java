/*
 * Paces retries by sleeping between attempts: each shouldRetry call takes the next delay from a
 * stream, sleeps for it, adds it to running totals and reports whether another attempt is allowed.
 * The totals carry over between calls, so one instance covers one series of retries.
 */
package com.talvovia.cms7.targeting.storage;

import java.time.Duration;
import java.util.PrimitiveIterator;
import java.util.concurrent.TimeUnit;
import java.util.stream.LongStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayingRetryStrategy {

    private static final Logger log = LoggerFactory.getLogger(DelayingRetryStrategy.class);

    private final long maxDelays;
    private long totalDelays;
    private final long maxDelayMillis;
    private long totalDelayMillis;
    /**
     * One value is consumed per shouldRetry call; once the stream is exhausted, retrying stops
     * without a sleep.
     */
    private final PrimitiveIterator.OfLong retryDelayMillis;

    DelayingRetryStrategy(final LongStream retryDelayMillis, final long maxDelays, final Duration maxDelayDuration) {
        this.retryDelayMillis = retryDelayMillis.iterator();
        this.maxDelays = maxDelays;
        this.totalDelays = 0;
        this.maxDelayMillis = maxDelayDuration.toMillis();
        this.totalDelayMillis = 0;
    }

    public static DelayingRetryStrategy exponentialDelay(long initialDelayMillis, final long multiplier, final long maxDelayMillis) {
        // With initial 100, multiplier 2 and max 1000, the delays are 100, 200, 400, 800, 1000,
        // 1000 ms and so on; the stream never ends and both limits are Long.MAX_VALUE, so in
        // practice only interruption stops the retries.
        LongStream retryDelayMillis = LongStream.iterate(initialDelayMillis, delayMillis -> Math.min(maxDelayMillis, multiplier * delayMillis));
        return new DelayingRetryStrategy(retryDelayMillis, Long.MAX_VALUE, Duration.ofMillis(Long.MAX_VALUE));
    }

    boolean shouldRetry() {
        if (!retryDelayMillis.hasNext()) {
            return false;
        }
        long nextDelayMillis = retryDelayMillis.nextLong();
        log.debug("Sleeping {} ms.", nextDelayMillis);
        try {
            TimeUnit.MILLISECONDS.sleep(nextDelayMillis);
            totalDelays += 1;
            totalDelayMillis += nextDelayMillis;
            // A sleep counts only once it completes; with maxDelays 3, the third call returns
            // false after its sleep.
            return totalDelays < maxDelays && totalDelayMillis < maxDelayMillis;
        } catch (InterruptedException e) {
            log.info("Interrupted while sleeping {} ms.", nextDelayMillis);
            // Restores the interrupt flag so callers can still see it, and ends the retries.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    long getTotalDelays() {
        return totalDelays;
    }

    long getTotalDelayMillis() {
        return totalDelayMillis;
    }
}
