/*
 * Interface that maps an object to an int measurement.
 */
package unnamed;

interface SizeFunction {
    int measure(Object obj);
}
