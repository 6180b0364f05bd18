/*
 * Marker interface without methods that Engine receives through its constructor.
 */
package config;

public interface Config {
}
