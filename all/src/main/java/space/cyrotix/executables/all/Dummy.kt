/*
 * Declares an empty class, visible only within its own Kotlin module, with no members.
 */
package space.cyrotix.executables.all

internal class Dummy {
}
