/*
 * An abstract subclass of AdapterBase that adds no members of its own.
 */
package unnamed;

abstract class AbstractAdapter extends AdapterBase {
}
