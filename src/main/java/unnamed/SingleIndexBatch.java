package unnamed;

/**
 * A selection over exactly one index of the group.
 */
public final class SingleIndexBatch extends BaseSelection {

    public SingleIndexBatch(
            SelectionGroup batchIndexedInput,
            int index,
            int bufferLength,
            int maxConcurrentFetches,
            Object reserved) {
        // The buffer length, fetch limit and reserved arguments are accepted but not used.
        super(batchIndexedInput, new int[] {index}, 0);
    }
}
