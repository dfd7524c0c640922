/*
 * A cache handed to AppComponents; it declares no members.
 */
package cache;

public interface Cache {
}
