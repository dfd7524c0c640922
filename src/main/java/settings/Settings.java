/*
 * Settings handed to AppComponents; they declare no members.
 */
package settings;

public interface Settings {
}
