/*
 * Forwards stored events to a listener in two hops: scheduleProcessing submits work to the
 * executor, that work passes processEvents to the publisher, and processEvents reads the store's
 * events and dispatches each one to the listener with the argument 1.
 */
package app.runtime;

import event.Event;

import storage.Store;

import publish.Publisher;

import java.util.concurrent.Executor;

public class EventDispatcher {
    private final Executor executor;
    private final Store dataStore;
    private final Listener listener;
    private final Publisher publisher;

    EventDispatcher(Executor executor, Store store, Listener listener, Publisher publisher) {
        this.executor = executor;
        this.dataStore = store;
        this.listener = listener;
        this.publisher = publisher;
    }

    private Object processEvents() {
        for (Event event : dataStore.readEvents()) {
            listener.dispatch(event, 1);
        }

        return null;
    }

    private void dispatchEvents() {
        publisher.publish(() -> processEvents());
    }

    public void scheduleProcessing() {
        executor.execute(() -> dispatchEvents());
    }
}
