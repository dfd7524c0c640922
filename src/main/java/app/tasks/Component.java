/*
 * Marker for a holder of the app's shared parts, such as AppComponents.
 */
package app.tasks;

public interface Component {
}
