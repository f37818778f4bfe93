package unnamed;

import android.database.sqlite.SQLiteProgram;

class SqliteProgramBinder implements FieldWriter {

    private final SQLiteProgram program;

    @Override
    public void writeDouble(int first, double second) {
        program.bindDouble(first, second);
    }

    SqliteProgramBinder(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void writeFlag(int first) {
        program.bindNull(first);
    }

    @Override
    public void close() {
        program.close();
    }

    @Override
    public void writeString(int first, String second) {
        program.bindString(first, second);
    }

    @Override
    public void writeBytes(int first, byte[] bytes) {
        program.bindBlob(first, bytes);
    }

    @Override
    public void writeInt64(int first, long second) {
        program.bindLong(first, second);
    }
}
