/*
 * Empty abstract base class with no members.
 */
package unnamed;

abstract class EmptyAbstractBase {
}
