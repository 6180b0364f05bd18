/*
 * Injection factory for EventDispatcher that keeps four providers. On each get() call it resolves
 * them and hands the results to newInstance, which builds a new dispatcher through the
 * package-private constructor. newInstance also serves callers that already hold the four values.
 */
package app.runtime;

import javax.inject.Provider;

import dagger.internal.Factory;

import storage.Store;

import publish.Publisher;

import java.util.concurrent.Executor;

public final class EventDispatcherFactory implements Factory {
    private final Provider executorProvider;
    private final Provider dataStoreProvider;
    private final Provider listenerProvider;
    private final Provider publisherProvider;

    public EventDispatcherFactory(Provider executorProvider, Provider dataStoreProvider, Provider listenerProvider, Provider publisherProvider) {
        this.executorProvider = executorProvider;
        this.dataStoreProvider = dataStoreProvider;
        this.listenerProvider = listenerProvider;
        this.publisherProvider = publisherProvider;
    }

    public static EventDispatcherFactory create(Provider executorProvider, Provider dataStoreProvider, Provider listenerProvider, Provider publisherProvider) {
        return new EventDispatcherFactory(executorProvider, dataStoreProvider, listenerProvider, publisherProvider);
    }

    /**
     * Because it is in the same package, this method can reach the EventDispatcher constructor,
     * which code in other packages cannot call.
     */
    public static EventDispatcher newInstance(Executor executor, Store store, Listener listener, Publisher publisher) {
        return new EventDispatcher(executor, store, listener, publisher);
    }

    @Override
    public EventDispatcher get() {
        // Providers are resolved in constructor order: executor, store, listener, publisher.
        return newInstance((Executor) this.executorProvider.get(), (Store) this.dataStoreProvider.get(), (Listener) this.listenerProvider.get(), (Publisher) this.publisherProvider.get());
    }
}
