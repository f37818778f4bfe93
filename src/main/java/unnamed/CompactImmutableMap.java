/*
 * Implements an immutable map that stores entries in one array, with each key at an even index and
 * its value at the next odd index. An open-addressing table of even offsets into that array is
 * used for lookups. fromEntries builds that table with linear probing, packs distinct keys to the
 * front of the array in place, and for a repeated key keeps the later value and records the
 * duplicate in the caller's EntryBuilder. The table holds byte, short or int offsets, picked by
 * table size so every offset fits. rawGet dispatches on that type, and the key, value and entry
 * views read the same array.
 */
package unnamed;

import static java.util.Objects.requireNonNull;

import java.util.Arrays;

final class CompactImmutableMap extends BaseImmutableMap {

  /**
   * Shared empty map with no table; rawGet returns null for any key because the table is null.
   */
  static final BaseImmutableMap EMPTY =
      new CompactImmutableMap(null, new Object[0], 0);

  /**
   * Only the first entryCount pairs belong to the map; later elements may be left over.
   */
  final transient Object[] alternatingKeysAndValues;
  /**
   * Either a byte[], short[] or int[] of offsets with -1 marking an empty slot, or null when
   * entryCount is 0 or 1.
   */
  private final transient Object keyHashTable;
  private final transient int entryCount;

  /**
   * Reads the first size pairs of the array and may reorder and overwrite them. Null keys or
   * values throw from requireNonNull. Unless duplicates force a trimmed copy, the array itself
   * becomes the map's storage, so the caller must not change it afterwards.
   */
  static CompactImmutableMap fromEntries(
      int size, Object[] alternatingKeysAndValues, EntryBuilder duplicateKeys) {
    if (size == 0) {
      return (CompactImmutableMap) EMPTY;
    } else if (size == 1) {
      Object key = requireNonNull(alternatingKeysAndValues[0]);
      Object value = requireNonNull(alternatingKeysAndValues[1]);
      EntryPreconditions.checkEntry(key, value);
      return new CompactImmutableMap(null, alternatingKeysAndValues, 1);
    }
    // Passes size - 1 as an index against length >> 1, the number of whole pairs. For size 3, the
    // array needs at least 6 elements: a 5-element array has only 2 pairs.
    BoundsChecks.checkIndex(size - 1, alternatingKeysAndValues.length >> 1, "index");
    // power of two large enough to keep the load factor at or below 0.7
    int max = Math.max(size, 2);
    int tableSize;
    // Traces: for max 5, highestOneBit(4) is 4, doubled to 8, and 8 * 0.7 = 5.6 is not below 5, so
    // 8 slots. For max 2, 1 doubles to 2, 1.4 < 2, so it doubles again to 4.
    if (max < 751619276) {
      tableSize = Integer.highestOneBit(max - 1);
      do {
        tableSize += tableSize;
      } while (tableSize * 0.7 < max);
    } else {
      // The table is capped at 2^30 slots, and inputs at or above that size are rejected.
      tableSize = 1073741824;
      if (max >= 1073741824) {
        throw new IllegalArgumentException("collection too large");
      }
    }
    Object keyHashTable = null;
    DuplicateEntry duplicateEntry = null;
    Object[] effectiveAlternatingKeysAndValues = alternatingKeysAndValues;
    if (size == 1) {
      Object key = requireNonNull(alternatingKeysAndValues[0]);
      Object value = requireNonNull(alternatingKeysAndValues[1]);
      EntryPreconditions.checkEntry(key, value);
      size = 1;
    } else {
      int tableMask = tableSize - 1;
      // At 128 slots there are at most 89 entries (128 * 0.7 = 89.6), so offsets reach at most 176
      // and fit in an unsigned byte, leaving 0xFF to mean empty.
      if (tableSize <= 128) {
        byte[] byteTable = new byte[tableSize];
        // Every slot starts as -1, which reads back as 0xFF after masking, the empty marker.
        Arrays.fill(byteTable, (byte) -1);
        // keyIndex counts distinct keys kept so far; it equals i until the first duplicate, after
        // which later pairs shift left to close the gap.
        int keyIndex = 0;
        for (int i = 0; i < size; i++) {
          int outKeyIndex = keyIndex * 2;
          int inKeyIndex = i * 2;

          Object key = requireNonNull(alternatingKeysAndValues[inKeyIndex]);
          // inKeyIndex is even, so XOR with 1 gives the next odd index, where the value sits.
          Object value = requireNonNull(alternatingKeysAndValues[inKeyIndex ^ 1]);
          EntryPreconditions.checkEntry(key, value);
          // Linear probing steps one slot at a time from the spread hash, wrapping with the mask.
          // The load factor of at most 0.7 guarantees an empty slot, so the loop always ends.
          for (int h = HashSpreader.spread(key.hashCode()); ; h++) {
            h &= tableMask;
            int previousKeyIndex = byteTable[h] & 0xFF;
            if (previousKeyIndex == 0xFF) {
              byteTable[h] = (byte) outKeyIndex;
              // keyIndex lags i only after a duplicate has been dropped, and then the pair moves
              // down to its packed position.
              if (keyIndex < i) {
                alternatingKeysAndValues[outKeyIndex] = key;
                alternatingKeysAndValues[outKeyIndex ^ 1] = value;
              }
              keyIndex++;
              break;
            } else if (key.equals(alternatingKeysAndValues[previousKeyIndex])) {
              int previousValueIndex = previousKeyIndex ^ 1;
              Object oldValue = requireNonNull(alternatingKeysAndValues[previousValueIndex]);
              duplicateEntry =
                  new DuplicateEntry(key, value, oldValue);
              alternatingKeysAndValues[previousValueIndex] = value;
              break;
            }
          }
        }
        // Wrapping the table in an Object[] tells the shared step after the three branches that
        // the entry count shrank.
        if (keyIndex != size) {
          keyHashTable = new Object[] {byteTable, keyIndex, duplicateEntry};
        } else {
          keyHashTable = byteTable;
        }
      } else if (tableSize <= 32768) {
        // Up to 32768 slots there are at most 22937 entries, so offsets stay below 45874 and fit
        // in an unsigned short, with 0xFFFF as the empty marker; the steps match the byte branch.
        short[] shortHashTable = new short[tableSize];
        Arrays.fill(shortHashTable, (short) -1);
        int keyIndex = 0;
        for (int i = 0; i < size; i++) {
          int outKeyIndex = keyIndex * 2;
          int inKeyIndex = i * 2;

          Object key = requireNonNull(alternatingKeysAndValues[inKeyIndex]);
          Object value = requireNonNull(alternatingKeysAndValues[inKeyIndex ^ 1]);
          EntryPreconditions.checkEntry(key, value);
          for (int h = HashSpreader.spread(key.hashCode()); ; h++) {
            h &= tableMask;
            int previousKeyIndex = shortHashTable[h] & 0xFFFF;
            if (previousKeyIndex == 0xFFFF) {
              shortHashTable[h] = (short) outKeyIndex;
              if (keyIndex < i) {
                alternatingKeysAndValues[outKeyIndex] = key;
                alternatingKeysAndValues[outKeyIndex ^ 1] = value;
              }
              keyIndex++;
              break;
            } else if (key.equals(alternatingKeysAndValues[previousKeyIndex])) {
              int previousValueIndex = previousKeyIndex ^ 1;
              Object oldValue = requireNonNull(alternatingKeysAndValues[previousValueIndex]);
              duplicateEntry =
                  new DuplicateEntry(key, value, oldValue);
              alternatingKeysAndValues[previousValueIndex] = value;
              break;
            }
          }
        }
        if (keyIndex != size) {
          keyHashTable = new Object[] {shortHashTable, keyIndex, duplicateEntry};
        } else {
          keyHashTable = shortHashTable;
        }
      } else {
        // Larger tables store offsets as plain ints, where -1 needs no masking.
        int[] intHashTable = new int[tableSize];
        Arrays.fill(intHashTable, -1);
        int keyIndex = 0;
        for (int i = 0; i < size; i++) {
          int outKeyIndex = keyIndex * 2;
          int inKeyIndex = i * 2;

          Object key = requireNonNull(alternatingKeysAndValues[inKeyIndex]);
          Object value = requireNonNull(alternatingKeysAndValues[inKeyIndex ^ 1]);
          EntryPreconditions.checkEntry(key, value);
          for (int h = HashSpreader.spread(key.hashCode()); ; h++) {
            h &= tableMask;
            int previousKeyIndex = intHashTable[h];
            if (previousKeyIndex == -1) {
              intHashTable[h] = outKeyIndex;
              if (keyIndex < i) {
                alternatingKeysAndValues[outKeyIndex] = key;
                alternatingKeysAndValues[outKeyIndex ^ 1] = value;
              }
              keyIndex++;
              break;
            } else if (key.equals(alternatingKeysAndValues[previousKeyIndex])) {
              int previousValueIndex = previousKeyIndex ^ 1;
              Object oldValue = requireNonNull(alternatingKeysAndValues[previousValueIndex]);
              duplicateEntry =
                  new DuplicateEntry(key, value, oldValue);
              alternatingKeysAndValues[previousValueIndex] = value;
              break;
            }
          }
        }
        if (keyIndex != size) {
          keyHashTable = new Object[] {intHashTable, keyIndex, duplicateEntry};
        } else {
          keyHashTable = intHashTable;
        }
      }
    }
    // duplicates were found: table, distinct entry count and last duplicate
    if (keyHashTable instanceof Object[]) {
      Object[] hashTableAndEntries = (Object[]) keyHashTable;
      // The caller learns of duplicates only through this field; if no key repeats, the field is
      // left unchanged.
      duplicateKeys.duplicateEntry = (DuplicateEntry) hashTableAndEntries[2];
      keyHashTable = hashTableAndEntries[0];
      size = (Integer) hashTableAndEntries[1];
      // Trims storage to the distinct pairs, so entries past the end are never exposed. For
      // example, 5 input pairs with one repeated key give 4 entries and an 8-element copy.
      effectiveAlternatingKeysAndValues = Arrays.copyOf(alternatingKeysAndValues, size + size);
    }
    return new CompactImmutableMap(keyHashTable, effectiveAlternatingKeysAndValues, size);
  }

  private CompactImmutableMap(
      Object keyHashTable, Object[] alternatingKeysAndValues, int entryCount) {
    this.keyHashTable = keyHashTable;
    this.alternatingKeysAndValues = alternatingKeysAndValues;
    this.entryCount = entryCount;
  }

  @Override
  public Object get(Object key) {
    // Returns null for a null key or a key that is not present.
    Object result = rawGet(key);
    return (result == null) ? null : result;
  }

  Object rawGet(Object key) {
    if (key == null) {
      return null;
    }
    // One-entry maps have no table, so the single key is compared directly.
    if (entryCount == 1) {
      Object k1 = requireNonNull(alternatingKeysAndValues[0]);
      if (k1.equals(key)) {
        return requireNonNull(alternatingKeysAndValues[1]);
      }
      return null;
    }
    Object table = keyHashTable;
    // Only the empty map reaches here, since every map with two or more entries gets a table.
    if (table == null) {
      return null;
    }
    // The table's array type records which offset width was chosen while building.
    if (table instanceof byte[]) {
      byte[] keyTable = (byte[]) table;
      return get(key, keyTable, alternatingKeysAndValues);
    } else if (table instanceof short[]) {
      short[] keyTable = (short[]) table;
      return get(key, keyTable, alternatingKeysAndValues);
    } else {
      int[] keyTable = (int[]) table;
      return get(key, keyTable, alternatingKeysAndValues);
    }
  }

  private static Object get(
      Object key, byte[] keyTable, Object[] alternatingKeysAndValues) {
    // The table length is a power of two, so length - 1 masks any probe position into range.
    int mask = keyTable.length - 1;
    int h = HashSpreader.spread(key.hashCode());
    for (; ; h++) {
      h &= mask;
      // Masking undoes sign extension, so stored offsets 128 to 254 read back as positive.
      int byteIndex = keyTable[h] & 0xFF;
      if (byteIndex == 0xFF) {
        // -1 & 0xFF
        return null;
      } else if (key.equals(alternatingKeysAndValues[byteIndex])) {
        // Stored offsets are even, so XOR 1 moves from the key to its value.
        return alternatingKeysAndValues[byteIndex ^ 1];
      }
    }
  }

  private static Object get(
      Object key, short[] keyTable, Object[] alternatingKeysAndValues) {
    int mask = keyTable.length - 1;
    int h = HashSpreader.spread(key.hashCode());
    for (; ; h++) {
      h &= mask;
      int shortIndex = keyTable[h] & 0xFFFF;
      if (shortIndex == 0xFFFF) {
        // -1 & 0xFFFF
        return null;
      } else if (key.equals(alternatingKeysAndValues[shortIndex])) {
        return alternatingKeysAndValues[shortIndex ^ 1];
      }
    }
  }

  private static Object get(
      Object key, int[] keyTable, Object[] alternatingKeysAndValues) {
    int mask = keyTable.length - 1;
    int h = HashSpreader.spread(key.hashCode());
    for (; ; h++) {
      h &= mask;
      // The int table stores -1 directly for empty slots, so no masking is needed.
      int keyIndex = keyTable[h];
      if (keyIndex == -1) {
        return null;
      } else if (key.equals(alternatingKeysAndValues[keyIndex])) {
        return alternatingKeysAndValues[keyIndex ^ 1];
      }
    }
  }

  @Override
  public int size() {
    return entryCount;
  }

  @Override
  ImmutableSetBase createKeySet() {
    // Keys sit at even indices, so the key view starts at 0; the value view below starts at 1.
    AlternatingListView keys = new AlternatingListView(alternatingKeysAndValues, 0, entryCount);
    return new MapKeySet(this, keys);
  }

  @Override
  ImmutableCollectionBase createValues() {
    return new AlternatingListView(alternatingKeysAndValues, 1, entryCount);
  }

  @Override
  ImmutableSetBase createEntrySet() {
    return new MapEntrySet(this, alternatingKeysAndValues, 0, entryCount);
  }
}
