// Stand-in for androidx.media3.database.DatabaseProvider (Media3 database): provides the SQLite database Media3 components keep their tables in.
package androidx.media3.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public interface DatabaseProvider {
  /** Prefix for the names of the tables Media3 components create. */
  String TABLE_PREFIX = "ExoPlayer";

  SQLiteDatabase getWritableDatabase() throws SQLException;

  SQLiteDatabase getReadableDatabase() throws SQLException;
}
