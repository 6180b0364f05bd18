/*
 * Bundles nine collaborators (Context, Config, event Store, Listener, Executor, Publisher, two
 * Caches and a Limit) into one object whose fields are all final. Only code in app.runtime can
 * call the package-private constructor.
 */
package app.runtime;

import android.content.Context;

import config.Config;

import storage.Limit;
import storage.Store;

import publish.Publisher;

import cache.Cache;

import java.util.concurrent.Executor;

/**
 * Holds the parts that ContextBoundFactory hands it; the backup cache comes after the primary one.
 */
public class Engine {
    private final Context context;
    private final Config config;
    private final Store store;
    private final Listener listener;
    private final Executor executor;
    private final Publisher publisher;
    private final Cache cache;
    private final Cache backupCache;
    private final Limit limit;

    /**
     * Both Cache parameters share a type, so swapping them still compiles; RuntimeFactoriesTest
     * pins the pull order that decides which one lands in each field.
     */
    Engine(Context context, Config config, Store store, Listener listener, Executor executor, Publisher publisher, Cache cache, Cache backupCache, Limit limit) {
        this.context = context;
        this.config = config;
        this.store = store;
        this.listener = listener;
        this.executor = executor;
        this.publisher = publisher;
        this.cache = cache;
        this.backupCache = backupCache;
        this.limit = limit;
    }
}
