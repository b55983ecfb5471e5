package com.example.risingworld.discordadmin;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Enhanced scheduler that provides more robust scheduling capabilities
 * for delayed, periodic and retryable tasks.
 */
public class EnhancedScheduler {
    private final ScheduledThreadPoolExecutor scheduler;
    private final PluginLogger logger;
    private final StatusManager statusManager;
    
    // Constants for thread pool configuration
    private static final int CORE_POOL_SIZE = 2;
    private static final long KEEP_ALIVE_TIME = 60L;
    private static final int MAX_TASK_FAILURES = 3;
    
    /**
     * Creates a new enhanced scheduler.
     * 
     * @param logger Logger for recording events and errors
     * @param statusManager Status manager responsible for updating player count
     */
    public EnhancedScheduler(PluginLogger logger, StatusManager statusManager) {
        this.logger = logger;
        this.statusManager = statusManager;
        
        // Create a ScheduledThreadPoolExecutor with a custom ThreadFactory for better thread management
        this.scheduler = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE, new ThreadFactory() {
            private final AtomicInteger threadCounter = new AtomicInteger(1);
            
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "DiscordAdmin-Scheduler-" + threadCounter.getAndIncrement());
                thread.setDaemon(true); // Make these daemon threads so they don't prevent JVM shutdown
                thread.setPriority(Thread.NORM_PRIORITY);
                
                // Set uncaught exception handler for each thread
                thread.setUncaughtExceptionHandler((t, e) -> 
                    logger.log(Level.SEVERE, "Uncaught exception in scheduler thread", e));
                
                return thread;
            }
        });
        
        // Configure the scheduler
        scheduler.setKeepAliveTime(KEEP_ALIVE_TIME, TimeUnit.SECONDS);
        // Idle threads, including core ones, exit after the 60 second keep-alive and are recreated
        // on demand. The keep-alive must be positive before this call, which otherwise throws.
        scheduler.allowCoreThreadTimeOut(true); // Allow core threads to time out if idle
        scheduler.setRemoveOnCancelPolicy(true); // Remove tasks from the queue when cancelled
        
        // Custom rejection handler to prevent silent failures
        scheduler.setRejectedExecutionHandler((r, executor) -> {
            logger.warning("Task submission rejected. Queue might be full.");
        });
    }
    
    /**
     * Schedules status updates at a fixed rate.
     * 
     * @param intervalMinutes Interval between updates in minutes
     * @return ScheduledFuture representing the scheduled task
     */
    public ScheduledFuture<?> scheduleStatusUpdates(int intervalMinutes) {
        logger.info("Scheduling status updates every " + intervalMinutes + " minutes");
        
        // Any value below 1, including 0 and negatives, falls back to 10 minutes. The log line
        // above still shows the value passed in.
        if (intervalMinutes < 1) {
            intervalMinutes = 10;
            logger.warning("Invalid status update interval, using default of 10 minutes");
        }
        
        // Validate the statusManager
        if (statusManager == null) {
            logger.severe("Cannot schedule status updates: StatusManager is null");
            return null;
        }
        
        final int interval = intervalMinutes;
        final AtomicInteger failures = new AtomicInteger(0);
        
        try {
            // The first run is one minute after scheduling. Exceptions are caught inside the task
            // because a periodic task that throws is never run again.
            ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(() -> {
                logger.fine("Executing scheduled status update");
                try {
                    statusManager.updatePlayerStatus();
                    // The counter counts consecutive failures only. It is not reset after
                    // reinitialization, so every failure from the third on reinitializes until a
                    // run succeeds.
                    failures.set(0); // Reset failure counter on success
                    logger.fine("Status update completed successfully");
                } catch (Exception e) {
                    int currentFailures = failures.incrementAndGet();
                    
                    // If we've had too many consecutive failures, reinitialize the status manager
                    if (currentFailures >= MAX_TASK_FAILURES) {
                        logger.severe("Status update failed " + currentFailures + " times in a row. Reinitializing status manager.");
                        statusManager.initialize();
                    } else {
                        logger.log(Level.WARNING, "Error during scheduled status update (failure " + 
                            currentFailures + " of " + MAX_TASK_FAILURES + ")", e);
                    }
                }
            }, 1, interval, TimeUnit.MINUTES);
            
            logger.info("Status update task scheduled successfully");
            return future;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to schedule status updates", e);
            return null;
        }
    }
    
    /**
     * Schedules a one-time task to run after a delay.
     * 
     * @param task The task to execute
     * @param delay The delay
     * @param unit The time unit of the delay
     * @return ScheduledFuture representing the scheduled task
     */
    public ScheduledFuture<?> scheduleDelayedTask(Runnable task, long delay, TimeUnit unit) {
        return scheduler.schedule(() -> {
            try {
                task.run();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in delayed task", e);
            }
        }, delay, unit);
    }
    
    /**
     * Schedules a task that should be retried if it fails.
     * 
     * @param task The task to execute
     * @param maxRetries Maximum number of retry attempts
     * @param initialDelay The initial delay before the first execution
     * @param retryDelay The delay between retry attempts
     * @param unit The time unit of the delays
     * @return ScheduledFuture representing the scheduled task
     */
    public ScheduledFuture<?> scheduleWithRetry(Callable<Boolean> task, int maxRetries, 
                                               long initialDelay, long retryDelay, TimeUnit unit) {
        // The counter is shared by every run of this task. maxRetries = 2 allows up to 3 runs in
        // total.
        AtomicInteger retries = new AtomicInteger(0);
        
        // The returned future covers only the first run. Each retry is scheduled as a new task
        // with its own future.
        return scheduler.schedule(new RetryCallable(task, retries, maxRetries, retryDelay, unit), 
                                 initialDelay, unit);
    }
    
    /**
     * Helper class to manage retries for a callable.
     */
    private class RetryCallable implements Callable<Void> {
        private final Callable<Boolean> task;
        private final AtomicInteger retries;
        private final int maxRetries;
        private final long retryDelay;
        private final TimeUnit unit;
        
        public RetryCallable(Callable<Boolean> task, AtomicInteger retries, 
                            int maxRetries, long retryDelay, TimeUnit unit) {
            this.task = task;
            this.retries = retries;
            this.maxRetries = maxRetries;
            this.retryDelay = retryDelay;
            this.unit = unit;
        }
        
        @Override
        public Void call() {
            try {
                boolean success = task.call();
                if (!success && retries.incrementAndGet() <= maxRetries) {
                    logger.info("Task failed, scheduling retry " + retries.get() + " of " + maxRetries);
                    // The same instance is rescheduled, so the retry count carries over. Once the
                    // count passes maxRetries the task stops silently.
                    scheduler.schedule(this, retryDelay, unit);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in retryable task", e);
                if (retries.incrementAndGet() <= maxRetries) {
                    logger.info("Scheduling retry " + retries.get() + " of " + maxRetries + " after exception");
                    scheduler.schedule(this, retryDelay, unit);
                }
            }
            return null;
        }
    }
    
    /**
     * Executes a task and waits for it to complete with a timeout.
     * 
     * @param task The task to execute
     * @param timeout The maximum time to wait
     * @param unit The time unit of the timeout
     * @return The result of the task, or null if it timed out or failed
     */
    public <T> T executeWithTimeout(Callable<T> task, long timeout, TimeUnit unit) {
        // Blocks the calling thread for up to the timeout. Timeout and failure both return null,
        // so a task that legitimately returns null looks the same.
        Future<T> future = scheduler.submit(task);
        try {
            return future.get(timeout, unit);
        } catch (TimeoutException e) {
            logger.warning("Task timed out after " + timeout + " " + unit.toString().toLowerCase());
            // Interrupts the worker thread if the task is still running.
            future.cancel(true);
            return null;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.log(Level.SEVERE, "Error in task with timeout", e);
            return null;
        }
    }
    
    /**
     * Gets the number of active threads in the pool.
     * 
     * @return The number of threads currently executing tasks
     */
    public int getActiveThreadCount() {
        return scheduler.getActiveCount();
    }
    
    /**
     * Gets the number of tasks in the queue.
     * 
     * @return The number of tasks waiting for execution
     */
    public long getQueuedTaskCount() {
        // Both counts are approximate, and the difference includes running tasks as well as queued
        // ones.
        return scheduler.getTaskCount() - scheduler.getCompletedTaskCount();
    }
    
    /**
     * Shuts down the scheduler and all pending tasks.
     */
    public void shutdown() {
        try {
            logger.info("Initiating scheduler shutdown...");
            // By default, delayed tasks already queued still run after shutdown(), while periodic
            // tasks are cancelled. The first 10 seconds give them time to finish.
            scheduler.shutdown();

            if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    logger.warning("Scheduler did not terminate cleanly");
                }
            }
            logger.info("Scheduler shutdown completed");
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, before
            // forcing shutdown.
            Thread.currentThread().interrupt();
            logger.warning("Scheduler shutdown was interrupted");
            scheduler.shutdownNow();
        }
    }
}
