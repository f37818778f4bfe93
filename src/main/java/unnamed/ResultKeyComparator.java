/*
 * Orders results first by whether their index is supported, then by whether bit 0 of the option
 * flags is set, comparing the two booleans in order through a chain.
 */
package unnamed;

final class ResultKeyComparator
        implements Comparable<ResultKeyComparator> {
    private final boolean exact;
    private final boolean selected;


    public ResultKeyComparator(ItemOptions ops, int index) {
        // Only bit 0 of flags counts; flags of 3 and 1 both mark a result exact.
        this.exact = (ops.flags & 1) == 1;
        this.selected = SupportFlags.isSupported(index, false);
    }

    public final int compare(ResultKeyComparator other) {
        return CompareChain.start().compareBooleans(this.selected, other.selected).
                compareBooleans(this.exact, other.exact).
                result();
    }

    @Override
    public int compareTo(ResultKeyComparator other) { return compare(other); }
}
