/*
 * Builds BlockRecord objects and reads some of their state through static helpers. createPrimary
 * and createSecondary each set one role flag and store blockSize as that role's size. createNamed
 * sets neither and only passes the name to the constructor.
 */
package unnamed;

public abstract class RecordFactory {

    public static BlockRecord createPrimary(int numBlocks, int blockSize) {
        BlockRecord blockRecord = new BlockRecord(numBlocks, blockSize);
        blockRecord.setPrimary(true);
        blockRecord.setPrimarySize(blockSize);
        return blockRecord;
    }

    public static BlockRecord createSecondary(int numBlocks, int blockSize) {
        BlockRecord blockRecord = new BlockRecord(numBlocks, blockSize);
        blockRecord.setSecondary(true);
        blockRecord.setSecondarySize(blockSize);
        return blockRecord;
    }

    /**
     * Each query helper below just forwards to the record, so a null record throws
     * NullPointerException.
     */
    public static int getSize(BlockRecord blockRecord) {
        return blockRecord.getSize();
    }

    public static int getOffset(BlockRecord blockRecord) {
        return blockRecord.getOffset();
    }

    public static BlockRecord createNamed(int blocks, int blockSize, String name) {
        return new BlockRecord(blocks, blockSize, name);
    }

    public static boolean isClosed(BlockRecord blockRecord) {
        return blockRecord.isClosed();
    }

    public static boolean isEmpty(BlockRecord blockRecord) {
        return blockRecord.isEmpty();
    }

    public static boolean isFull(BlockRecord blockRecord) {
        return blockRecord.isFull();
    }
}
