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
    private final Provider clockProvider;
    private final Provider executorProvider;
    private final Provider sourceProvider;
    private final Provider cacheProvider;
    private final Provider backupCacheProvider;
    private final Provider limitProvider;

    /**
     * Parameter order must match newInstance: context, config, store, listener, executor,
     * publisher, cache, backup cache, limit.
     */
    public ContextBoundFactory(Provider provider, Provider provider2, Provider provider3, Provider provider4, Provider provider5, Provider provider6, Provider provider7, Provider provider8, Provider provider9) {
        this.contextProvider = provider;
        this.configProvider = provider2;
        this.storeProvider = provider3;
        this.clockProvider = provider4;
        this.executorProvider = provider5;
        this.sourceProvider = provider6;
        this.cacheProvider = provider7;
        this.backupCacheProvider = provider8;
        this.limitProvider = provider9;
    }

    public static ContextBoundFactory create(Provider provider, Provider provider2, Provider provider3, Provider provider4, Provider provider5, Provider provider6, Provider provider7, Provider provider8, Provider provider9) {
        return new ContextBoundFactory(provider, provider2, provider3, provider4, provider5, provider6, provider7, provider8, provider9);
    }

    public static Engine newInstance(Context context, Config config, Store store, Listener listener, Executor executor, Publisher publisher, Cache cache, Cache cache2, Limit limit) {
        return new Engine(context, config, store, listener, executor, publisher, cache, cache2, limit);
    }

    /**
     * Every call pulls from each provider and builds a new Engine; nothing is cached here.
     */
    @Override
    public Engine get() {
        // The two Cache arguments share a type, so only their position tells the primary from the
        // backup. The fourth provider supplies the Listener.
        return newInstance((Context) this.contextProvider.get(), (Config) this.configProvider.get(), (Store) this.storeProvider.get(), (Listener) this.clockProvider.get(), (Executor) this.executorProvider.get(), (Publisher) this.sourceProvider.get(), (Cache) this.cacheProvider.get(), (Cache) this.backupCacheProvider.get(), (Limit) this.limitProvider.get());
    }
}
