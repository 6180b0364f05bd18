/*
 * Marker interface without methods; Engine takes one as its last argument.
 */
package storage;

public interface Limit {
}
