package com.ralnotor.troposphere;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.StubServer;

/** Waits for work on other threads and the main looper; hears requests' answers. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The service, answering only once the latch is released (10 s at most). */
    public static StubServer.Service held(CountDownLatch hold, StubServer.Service service) {
        return request -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return service.handle(request);
        };
    }

    /** A request listener that hands the answer, finished or failed, to the consumer. */
    public static WebCache.AsyncRequestAdapter answerTo(Consumer<CacheResponse> consumer) {
        return new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                consumer.accept(response);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                consumer.accept(response);
            }
        };
    }
}
