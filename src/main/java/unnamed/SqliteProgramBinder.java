/*
 * Adapts FieldWriter calls to bind calls on an SQLiteProgram, passing each index through
 * unchanged, so indexes follow SQLite's 1-based parameter numbering.
 */
package unnamed;

import android.database.sqlite.SQLiteProgram;

class SqliteProgramBinder implements FieldWriter {

    private final SQLiteProgram program;

    @Override
    public void writeDouble(int index, double value) {
        program.bindDouble(index, value);
    }

    SqliteProgramBinder(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void writeFlag(int index) {
        // writeFlag binds SQL NULL at the index rather than a value.
        program.bindNull(index);
    }

    @Override
    public void close() {
        // Closing the writer closes the program itself.
        program.close();
    }

    @Override
    public void writeString(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void writeBytes(int index, byte[] bytes) {
        program.bindBlob(index, bytes);
    }

    @Override
    public void writeInt64(int index, long value) {
        program.bindLong(index, value);
    }
}
