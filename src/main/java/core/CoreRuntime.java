/*
 * Names the runtime whose logger AppComponents shares; it declares no members.
 */
package core;

public interface CoreRuntime {
}
