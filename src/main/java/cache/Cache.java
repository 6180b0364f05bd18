/*
 * Marker interface without methods; Engine keeps a primary and a backup one.
 */
package cache;

public interface Cache {
}
