/*
 * Marker interface without methods; Store yields these and Listener receives them.
 */
package event;

public interface Event {
}
