/*
 * Stand-in for a part of the browser's network layer that g holds and hands on; it has no members.
 */
package unnamed;

final class B
{
}
