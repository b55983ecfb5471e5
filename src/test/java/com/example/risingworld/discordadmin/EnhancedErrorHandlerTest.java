/*
 * Unit tests of EnhancedErrorHandler's two retry wrappers. Each operation returns futures whose
 * outcome and timing the test controls, and the checks look at how the combined result ends and
 * how many attempts were made.
 */
package com.example.risingworld.discordadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.risingworld.api.Server;
import standin.GameServer;

/**
 * The retries behind the Discord calls, such as the startup notification.
 */
class EnhancedErrorHandlerTest {
    private final EnhancedErrorHandler handler = new EnhancedErrorHandler(new PluginLogger("DiscordAdmin"));

    /** The log prints to the stand-in server's console. */
    @BeforeAll
    static void console() {
        Server.host = new GameServer();
    }

    @AfterAll
    static void noServer() {
        // The static host is reset so later test classes do not inherit it.
        Server.host = null;
    }

    @Test
    void anOperationThatThrowsOnARetryFailsTheResult() {
        AtomicInteger calls = new AtomicInteger();
        // The first call returns a failed future and the retry call throws directly. With one
        // retry allowed, the result must fail with the thrown "not connected" rather than the
        // first "rate limited".
        CompletableFuture<String> result = handler.withRetry("Send", () -> {
            if (calls.incrementAndGet() > 1) {
                throw new IllegalStateException("not connected");
            }
            return CompletableFuture.failedFuture(new IllegalStateException("rate limited"));
        }, null, 1, 10);
        ExecutionException error = assertThrows(ExecutionException.class, () -> result.get(5, TimeUnit.SECONDS));
        assertEquals("not connected", error.getCause().getMessage());
    }

    @Test
    void aTimeoutStopsTheRetries() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        AtomicInteger successes = new AtomicInteger();
        // Each attempt settles three seconds after it starts. The first three fail, and a fourth
        // would succeed. The result must fail with TimeoutException within 15 seconds. Eight
        // seconds later there must still be only three calls and no success callback, which shows
        // the timeout ends the retry chain instead of leaving it running.
        CompletableFuture<String> result = handler.withRetryAndTimeout("Send", () -> {
            CompletableFuture<String> attempt = new CompletableFuture<>();
            boolean last = calls.incrementAndGet() == 4;
            CompletableFuture.delayedExecutor(3, TimeUnit.SECONDS).execute(() -> {
                if (last) {
                    attempt.complete("sent");
                } else {
                    attempt.completeExceptionally(new IllegalStateException("slow"));
                }
            });
            return attempt;
        }, sent -> successes.incrementAndGet());
        ExecutionException error = assertThrows(ExecutionException.class, () -> result.get(15, TimeUnit.SECONDS));
        assertTrue(error.getCause() instanceof TimeoutException);
        Thread.sleep(8000);
        assertEquals(3, calls.get());
        assertEquals(0, successes.get());
    }
}
