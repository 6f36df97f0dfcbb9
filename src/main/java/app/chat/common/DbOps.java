/*
 * Opens chat.db at schema version 1 through one lazily created shared helper. On first creation it
 * builds the message table from ChatMsgColumn, and it offers a delete by one column's value.
 */
package app.chat.common;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixbevan.star.wars.AA;

/** The app's SQLite database (the chat history). */
public class DbOps extends SQLiteOpenHelper {
    public static DbOps instance;

    public DbOps() {
        super(AA.getInstance(), "chat.db", null, 1);
    }

    /**
     * Synchronized so that two threads cannot each create a helper. Each call asks the helper for
     * its writable database, which the helper opens once and then reuses.
     */
    public static synchronized SQLiteDatabase db() {
        if (instance == null) {
            instance = new DbOps();
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + ChatMsgColumn.tableName() + " (");
        for (ChatMsgColumn c : ChatMsgColumn.values()) {
            // A comma goes before every column except the one at ordinal 0, so the list reads
            // "name type, name type" in enum order.
            sql.append(c.ordinal() > 0 ? ", " : "").append(c.name()).append(' ').append(c.type);
        }
        db.execSQL(sql.append(')').toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The value is passed as a bound argument rather than spliced into the SQL; the result is the
     * count of deleted rows.
     */
    public static int deleteWhere(String table, String column, String value) {
        return db().delete(table, column + " = ?", new String[]{value});
    }
}
