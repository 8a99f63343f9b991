package app.core;

/**
 * Marker for the registration parts (settings, records, starter); it declares nothing.
 */
public interface Component {
}
