/*
 * A repository handed to AppComponents; it declares no members.
 */
package repository;

public interface Repository {
}
