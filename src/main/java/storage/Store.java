/*
 * Event source whose iteration order the dispatcher keeps when calling Listener.
 */
package storage;

import event.Event;

public interface Store {
    Iterable<Event> readEvents();
}
