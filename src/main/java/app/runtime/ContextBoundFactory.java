/*
 * Builds an Engine for dependency injection from nine providers, one per constructor argument. The
 * factory only holds the providers. Each get() call asks every provider for its value, casts it to
 * the expected type and passes the results in a fixed order to newInstance, which constructs a new
 * Engine. create and the constructor are two interchangeable ways to obtain the factory.
 */
package app.runtime;

import javax.inject.Provider;

import android.content.Context;

import config.Config;

import dagger.internal.Factory;

import storage.Limit;
import storage.Store;

import publish.Publisher;

import cache.Cache;

import java.util.concurrent.Executor;

public final class ContextBoundFactory implements Factory {
    private final Provider contextProvider;
    private final Provider configProvider;
    private final Provider storeProvider;
    private final Provider listenerProvider;
    private final Provider executorProvider;
    private final Provider publisherProvider;
    private final Provider cacheProvider;
    /**
     * Supplies the second Cache argument; it must stay separate from cacheProvider because both
     * resolve to the same type.
     */
    private final Provider backupCacheProvider;
    private final Provider limitProvider;

    public ContextBoundFactory(Provider contextProvider, Provider configProvider, Provider storeProvider, Provider listenerProvider, Provider executorProvider, Provider publisherProvider, Provider cacheProvider, Provider backupCacheProvider, Provider limitProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
        this.storeProvider = storeProvider;
        this.listenerProvider = listenerProvider;
        this.executorProvider = executorProvider;
        this.publisherProvider = publisherProvider;
        this.cacheProvider = cacheProvider;
        this.backupCacheProvider = backupCacheProvider;
        this.limitProvider = limitProvider;
    }

    /**
     * Static entry point that only wraps the constructor, so callers can obtain the factory
     * without using new.
     */
    public static ContextBoundFactory create(Provider contextProvider, Provider configProvider, Provider storeProvider, Provider listenerProvider, Provider executorProvider, Provider publisherProvider, Provider cacheProvider, Provider backupCacheProvider, Provider limitProvider) {
        return new ContextBoundFactory(contextProvider, configProvider, storeProvider, listenerProvider, executorProvider, publisherProvider, cacheProvider, backupCacheProvider, limitProvider);
    }

    /**
     * Builds an Engine directly from values that are already resolved, skipping the providers; the
     * argument order must match the Engine constructor.
     */
    public static Engine newInstance(Context context, Config config, Store store, Listener listener, Executor executor, Publisher publisher, Cache cache, Cache backupCache, Limit limit) {
        return new Engine(context, config, store, listener, executor, publisher, cache, backupCache, limit);
    }

    @Override
    public Engine get() {
        // The two Cache arguments share a type, so only their position tells the primary from the
        // backup.
        return newInstance((Context) this.contextProvider.get(), (Config) this.configProvider.get(), (Store) this.storeProvider.get(), (Listener) this.listenerProvider.get(), (Executor) this.executorProvider.get(), (Publisher) this.publisherProvider.get(), (Cache) this.cacheProvider.get(), (Cache) this.backupCacheProvider.get(), (Limit) this.limitProvider.get());
    }
}
