/*
 * Covers the storage package's scheduling and locking. A FixedDelayJob runs on a JobScheduler
 * backed by Spring's ThreadPoolTaskScheduler. A MasterLock sits over a LockHolder, which retries
 * an in-memory lock according to a DelayingRetryStrategy. In the lock tests, a second thread takes
 * the lock first, so the code under test has to wait or give up.
 */
package com.talvovia.cms7.targeting.storage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.talvovia.cms7.services.lock.LockException;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.cms7.services.lock.LockResource;
import standin.InMemoryLockManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JobsAndLocksTest {

    @Test
    void fixedDelayJobRunsRepeatedlyUntilStopped() throws Exception {
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        // The scheduler must be initialised before jobs are scheduled; the finally block shuts it
        // down even when an assertion fails.
        taskScheduler.initialize();
        try {
            CountDownLatch runs = new CountDownLatch(3);
            JobScheduler scheduler = new JobScheduler(taskScheduler, new ArrayList<>(), new ArrayList<>());
            // Each run counts the latch down once, so reaching zero proves at least three runs.
            scheduler.addJob(new FixedDelayJob("count", runs::countDown, 10, 10));
            scheduler.startJobs();
            assertTrue(runs.await(5, TimeUnit.SECONDS));
            scheduler.stopJobs();
            // The count is recorded right after stopping and compared again 50 ms later; an
            // unchanged count means no run happened after stopJobs.
            long after = runs.getCount();
            Thread.sleep(50);
            assertEquals(after, runs.getCount());
        } finally {
            taskScheduler.shutdown();
        }
    }

    @Test
    void masterLockRunsItsWorkOnceTheLockIsFree() throws Exception {
        LockManager lockManager = new InMemoryLockManager();
        CountDownLatch taken = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // This thread takes "master" and holds it until the test counts down release, keeping the
        // lock busy across threads.
        Thread other = new Thread(() -> {
            try (LockResource ignored = lockManager.lock("master")) {
                taken.countDown();
                release.await();
            } catch (LockException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        other.start();
        assertTrue(taken.await(5, TimeUnit.SECONDS));
        // While another thread holds "master", locking it here fails at once with LockException
        // instead of waiting.
        assertThrows(LockException.class, () -> lockManager.lock("master"));

        CountDownLatch ran = new CountDownLatch(1);
        // Every retry waits 20 ms, so the holder keeps polling until the other thread lets go.
        LockHolder holder = new LockHolder("master", lockManager, new DelayingRetryStrategy(LongStream.generate(() -> 20), 100, Duration.ofSeconds(10)));
        MasterLock masterLock = new MasterLock(holder);
        // The first request returns true. The second returns false while the first is still
        // pending, so the work is queued once.
        assertTrue(masterLock.doAfterAcquiringMasterRole(ran::countDown));
        assertFalse(masterLock.doAfterAcquiringMasterRole(ran::countDown));
        // After 60 ms, about three retries, the work still has not run because the lock is still
        // taken.
        Thread.sleep(60);
        assertEquals(1, ran.getCount());
        // Freeing the lock lets the holder acquire it and run the queued work; the lock then stays
        // held by the holder.
        release.countDown();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(holder.isLocked());
        assertThrows(LockException.class, () -> lockManager.lock("master"));

        AtomicInteger beforeUnlock = new AtomicInteger();
        // Of two release calls, only the first runs its callback and unlocks the holder; the lock
        // can then be taken again.
        masterLock.doBeforeReleasingMasterRole(beforeUnlock::incrementAndGet);
        masterLock.doBeforeReleasingMasterRole(beforeUnlock::incrementAndGet);
        assertEquals(1, beforeUnlock.get());
        assertFalse(holder.isLocked());
        lockManager.lock("master").close();
    }

    @Test
    void lockHolderGivesUpWhenTheRetriesRunOut() throws Exception {
        LockManager lockManager = new InMemoryLockManager();
        // This thread takes "busy" and exits without closing it, so the lock stays held after
        // join.
        Thread other = new Thread(() -> {
            try {
                lockManager.lock("busy");
            } catch (LockException e) {
                throw new IllegalStateException(e);
            }
        });
        other.start();
        other.join();
        // Two 1 ms retries are allowed. Once they run out, lock returns without throwing, the work
        // never runs and the holder is not locked.
        LockHolder holder = new LockHolder("busy", lockManager, new DelayingRetryStrategy(LongStream.of(1, 1), 5, Duration.ofSeconds(1)));
        AtomicInteger ran = new AtomicInteger();
        holder.lock(ran::incrementAndGet);
        assertEquals(0, ran.get());
        assertFalse(holder.isLocked());
    }
}
