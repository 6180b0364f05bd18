/*
 * Receives each dispatched event with its attempt number, starting at 1.
 */
package app.runtime;

import event.Event;

public interface Listener {
    void dispatch(Event event, int attempt);
}
