package com.example.risingworld.discordadmin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Enhanced error handler with automatic retry capability and improved error logging.
 * Provides utility methods for handling operations that might fail temporarily.
 */
public class EnhancedErrorHandler {
    private final PluginLogger logger;
    /**
     * maxRetries counts retries, not attempts. 3 retries means up to 4 calls of the operation.
     */
    private static final int DEFAULT_MAX_RETRIES = 3;
    private static final long DEFAULT_RETRY_DELAY_MS = 1000;
    private static final long DEFAULT_TIMEOUT_MS = 10000;

    public EnhancedErrorHandler(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Executes an operation with automatic retry logic.
     * 
     * @param operationName Name of the operation for logging
     * @param operation Supplier that returns a CompletableFuture
     * @return CompletableFuture with the result of the operation
     */
    public <T> CompletableFuture<T> withRetry(String operationName, Supplier<CompletableFuture<T>> operation) {
        return withRetry(operationName, operation, null, DEFAULT_MAX_RETRIES, DEFAULT_RETRY_DELAY_MS);
    }

    /**
     * Executes an operation with automatic retry logic and success callback.
     * 
     * @param operationName Name of the operation for logging
     * @param operation Supplier that returns a CompletableFuture
     * @param onSuccess Consumer to handle successful result
     * @param maxRetries Maximum number of retry attempts
     * @param retryDelayMs Delay between retry attempts in milliseconds
     * @return CompletableFuture with the result of the operation
     */
    public <T> CompletableFuture<T> withRetry(
            String operationName, 
            Supplier<CompletableFuture<T>> operation, 
            Consumer<T> onSuccess, 
            int maxRetries, 
            long retryDelayMs) {
        
        CompletableFuture<T> result = new CompletableFuture<>();
        // Counting starts at 0. The logs show currentRetry + 1 over maxRetries + 1, for example
        // "attempt 1/4".
        executeWithRetry(operationName, operation, onSuccess, result, maxRetries, 0, retryDelayMs);
        return result;
    }

    /**
     * Internal method to handle retry logic.
     */
    private <T> void executeWithRetry(
            String operationName,
            Supplier<CompletableFuture<T>> operation,
            Consumer<T> onSuccess,
            CompletableFuture<T> result,
            int maxRetries,
            int currentRetry,
            long retryDelayMs) {
        
        // Durations are measured per attempt and exclude the delays between attempts.
        long startTimeMs = System.currentTimeMillis();
        
        // The supplier is invoked again for each attempt. It must start a fresh operation each
        // time; returning one cached future would repeat the same failure. A supplier that throws
        // counts as a failed attempt.
        CompletableFuture<T> attempt;
        try {
            attempt = operation.get();
        } catch (Exception e) {
            attempt = CompletableFuture.failedFuture(e);
        }
        attempt.whenComplete((response, error) -> {
            long durationMs = System.currentTimeMillis() - startTimeMs;
            
            // A result that is already done (cancelled by a timeout) ends the sequence
            if (result.isDone()) {
                return;
            }
            
            if (error != null) {
                // Unwrap CompletionException if present
                Throwable cause = error.getCause() != null ? error.getCause() : error;
                
                // currentRetry runs from 0 to maxRetries. Only the attempt that fails at
                // currentRetry == maxRetries ends the sequence.
                if (currentRetry < maxRetries) {
                    logger.warning(String.format(
                        "%s failed after %dms (attempt %d/%d): %s - Retrying in %dms...",
                        operationName, durationMs, currentRetry + 1, maxRetries + 1, 
                        cause.getMessage(), retryDelayMs));
                    
                    // Schedule retry with exponential backoff
                    long nextRetryDelay = retryDelayMs * (long)Math.pow(1.5, currentRetry);
                    // The power is cast to long before the multiplication. With 1000 ms the waits
                    // are 1000, 1000 (1.5 becomes 1) and 2000 ms (2.25 becomes 2). The delayed
                    // retry runs on the common ForkJoinPool.
                    CompletableFuture.delayedExecutor(nextRetryDelay, TimeUnit.MILLISECONDS)
                        .execute(() -> executeWithRetry(
                            operationName, operation, onSuccess, result, 
                            maxRetries, currentRetry + 1, retryDelayMs));
                } else {
                    logger.severe(String.format(
                        "%s failed after %d attempts (total duration: %dms): %s",
                        operationName, maxRetries + 1, durationMs + (retryDelayMs * maxRetries), 
                        cause.getMessage()));
                    
                    if (isSevereError(cause)) {
                        logger.log(Level.SEVERE, "Detailed error trace:", cause);
                    }
                    
                    // The result holds the unwrapped cause, not the CompletionException wrapper.
                    result.completeExceptionally(cause);
                }
            } else {
                // Success
                try {
                    logger.fine(String.format(
                        "%s completed successfully in %dms after %d attempts",
                        operationName, durationMs, currentRetry + 1));
                    
                    // An exception thrown by onSuccess turns the success into a failure of the
                    // result, with no further retry.
                    if (onSuccess != null) {
                        onSuccess.accept(response);
                    }
                    
                    result.complete(response);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error in success handler for " + operationName, e);
                    result.completeExceptionally(e);
                }
            }
        });
    }

    /**
     * Executes an operation with timeout.
     * 
     * @param operationName Name of the operation for logging
     * @param operation Supplier that returns a CompletableFuture
     * @return CompletableFuture with the result or TimeoutException
     */
    public <T> CompletableFuture<T> withTimeout(String operationName, Supplier<CompletableFuture<T>> operation) {
        return withTimeout(operationName, operation, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Executes an operation with timeout.
     * 
     * @param operationName Name of the operation for logging
     * @param operation Supplier that returns a CompletableFuture
     * @param timeoutMs Timeout in milliseconds
     * @return CompletableFuture with the result or TimeoutException
     */
    public <T> CompletableFuture<T> withTimeout(
            String operationName, 
            Supplier<CompletableFuture<T>> operation, 
            long timeoutMs) {
        
        CompletableFuture<T> result = new CompletableFuture<>();
        long startTimeMs = System.currentTimeMillis();
        
        // Set up timeout handler
        CompletableFuture<T> timeout = new CompletableFuture<>();
        // This timer always fires after timeoutMs, even when the operation finished first. The
        // isDone() check below makes that late firing a no-op.
        CompletableFuture.delayedExecutor(timeoutMs, TimeUnit.MILLISECONDS)
            .execute(() -> timeout.completeExceptionally(
                new TimeoutException("Operation timed out after " + timeoutMs + "ms: " + operationName)));
        
        // Execute the actual operation
        CompletableFuture<T> operationFuture = operation.get();
        
        // Handle operation completion
        operationFuture.whenComplete((response, error) -> {
            long durationMs = System.currentTimeMillis() - startTimeMs;
            
            if (error != null) {
                logger.warning(String.format("%s failed after %dms: %s", 
                    operationName, durationMs, error.getMessage()));
                result.completeExceptionally(error);
            } else {
                logger.fine(String.format("%s completed successfully in %dms", 
                    operationName, durationMs));
                result.complete(response);
            }
        });
        
        // Handle timeout, unless the operation already finished
        timeout.whenComplete((unused, error) -> {
            // The result completes only once. Whichever of the operation or the timer reaches it
            // first decides the outcome.
            if (error != null && error instanceof TimeoutException && !result.isDone()) {
                long durationMs = System.currentTimeMillis() - startTimeMs;
                logger.warning(String.format("%s timed out after %dms (timeout was %dms)", 
                    operationName, durationMs, timeoutMs));
                
                result.completeExceptionally(error);
                // Cancel the actual operation
                operationFuture.cancel(true);
            }
        });
        
        return result;
    }

    /**
     * Executes an operation with both retry and timeout.
     * 
     * @param operationName Name of the operation for logging
     * @param operation Supplier that returns a CompletableFuture
     * @param onSuccess Consumer to handle successful result
     * @return CompletableFuture with the result
     */
    public <T> CompletableFuture<T> withRetryAndTimeout(
            String operationName, 
            Supplier<CompletableFuture<T>> operation, 
            Consumer<T> onSuccess) {
        
        // The timeout covers the whole retry sequence, not each attempt. The default 10 seconds
        // must cover up to 4 attempts plus about 4000 ms of backoff.
        return withTimeout(
            operationName,
            () -> withRetry(operationName, operation, onSuccess, DEFAULT_MAX_RETRIES, DEFAULT_RETRY_DELAY_MS),
            DEFAULT_TIMEOUT_MS
        );
    }

    /**
     * Wraps a block of code in a try-catch and logs any exceptions.
     * 
     * @param context Context description for better error logging
     * @param operation The operation to execute
     * @param defaultValue Value to return if an exception occurs
     * @return The result of the operation or the default value if an exception occurs
     */
    public <T> T tryOrDefault(String context, Supplier<T> operation, T defaultValue) {
        try {
            return operation.get();
        } catch (Exception e) {
            // Only Exception is caught. Errors propagate to the caller.
            handleException(context, e);
            return defaultValue;
        }
    }

    /**
     * Wraps a block of code in a try-catch, logs exceptions, but doesn't rethrow.
     * 
     * @param context Context description for better error logging
     * @param runnable The runnable to execute
     * @return True if the operation succeeded, false if an exception occurred
     */
    public boolean tryRun(String context, Runnable runnable) {
        try {
            runnable.run();
            return true;
        } catch (Exception e) {
            handleException(context, e);
            return false;
        }
    }

    /**
     * Handles an exception with appropriate logging.
     * 
     * @param context Context description for better error logging
     * @param exception The exception to handle
     */
    public void handleException(String context, Throwable exception) {
        // Catching InterruptedException clears the interrupt flag, so it is restored here.
        if (exception instanceof InterruptedException) {
            logger.warning("Thread interrupted during: " + context);
            Thread.currentThread().interrupt();
        } else if (isSevereError(exception)) {
            logger.severe(context + ": " + exception.getMessage());
            logger.log(Level.SEVERE, "Stack trace:", exception);
        } else {
            logger.warning(context + ": " + exception.getMessage());
            logger.log(Level.FINE, "Stack trace for non-severe error:", exception);
        }
    }

    /**
     * Determines if an exception is considered severe based on its type.
     * 
     * @param exception The exception to check
     * @return True if the exception is severe, false otherwise
     */
    private boolean isSevereError(Throwable exception) {
        if (exception == null) {
            return false;
        }
        
        // The message checks are case-sensitive. Only the exception itself and its direct cause
        // are examined.
        return exception instanceof RuntimeException ||
               exception instanceof Error ||
               exception instanceof NullPointerException ||
               exception instanceof IllegalStateException ||
               exception.getCause() instanceof Error ||
               (exception.getMessage() != null && 
                (exception.getMessage().contains("server error") || 
                 exception.getMessage().contains("critical") || 
                 exception.getMessage().contains("fatal")));
    }
}
