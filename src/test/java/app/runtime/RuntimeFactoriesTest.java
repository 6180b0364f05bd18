/*
 * Drives EventDispatcherFactory and ContextBoundFactory through javax.inject Providers. The first
 * test uses lambdas and a list as executor to check deferred, ordered dispatch inside publish. The
 * second uses the recording provider helper to check that each Engine pulls all nine providers
 * afresh.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cache.Cache;
import config.Config;
import event.Event;
import publish.Publisher;
import storage.Limit;
import storage.Store;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import javax.inject.Provider;

import org.junit.Test;

public class RuntimeFactoriesTest {
    private final List<Class<?>> pulled = new ArrayList<>();

    /**
     * Each get() appends its type to pulled; interfaces get a dynamic proxy whose methods all
     * return null, while Context, an abstract class that Proxy cannot implement, gets null.
     */
    private Provider<Object> provider(Class<?> type) {
        return () -> {
            pulled.add(type);
            return type == Context.class ? null : Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null);
        };
    }

    @Test
    public void storedEventsReachTheListenerInOrderOnTheExecutorInsidePublish() {
        Event first = new Event() { };
        Event second = new Event() { };
        // A list that only collects runnables, so scheduleProcessing queues work without running
        // it until the test runs entry 0.
        List<Runnable> executor = new ArrayList<>();
        List<String> log = new ArrayList<>();
        Store store = () -> Arrays.asList(first, second);
        Listener listener = (event, attempt) -> log.add((event == first ? "first " : "second ") + attempt);
        Publisher publisher = new Publisher() {
            @Override
            public <T> T publish(Supplier<T> work) {
                log.add("publish");
                T result = work.get();
                log.add("published");
                return result;
            }
        };

        EventDispatcherFactory.create(() -> (Executor) executor::add, () -> store, () -> listener, () -> publisher).get().scheduleProcessing();
        assertTrue(log.isEmpty());
        executor.get(0).run();

        // The one queued task must open publish, deliver both events in store order with attempt
        // 1, and close publish.
        assertEquals(Arrays.asList("publish", "first 1", "second 1", "published"), log);
    }

    @Test
    public void everyEngineIsNewAndBuiltFromFreshProviderValues() {
        List<Class<?>> order = Arrays.asList(Context.class, Config.class, Store.class, Listener.class, Executor.class, Publisher.class, Cache.class, Cache.class, Limit.class);
        // A raw Provider array lets one helper feed nine differently typed parameters.
        Provider[] providers = order.stream().map(this::provider).toArray(Provider[]::new);
        ContextBoundFactory factory = ContextBoundFactory.create(providers[0], providers[1], providers[2], providers[3], providers[4], providers[5], providers[6], providers[7], providers[8]);

        Engine engine = factory.get();
        assertNotSame(engine, factory.get());

        List<Class<?>> twice = new ArrayList<>(order);
        twice.addAll(order);
        // Two engines mean two full rounds of nine pulls in constructor order, 18 entries, so no
        // value is kept between gets.
        assertEquals(twice, pulled);
    }
}
