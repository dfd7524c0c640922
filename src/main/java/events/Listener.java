/*
 * A listener handed to AppComponents; it declares no members.
 */
package events;

public interface Listener {
}
