// Stand-in for androidx.media3.database.StandaloneDatabaseProvider (Media3 database): an SQLiteOpenHelper over the app's own "exoplayer_internal.db".
package androidx.media3.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class StandaloneDatabaseProvider extends SQLiteOpenHelper implements DatabaseProvider {

  /** The file name used for the standalone database. */
  public static final String DATABASE_NAME = "exoplayer_internal.db";

  private static final int VERSION = 1;

  public StandaloneDatabaseProvider(Context context) {
    super(context.getApplicationContext() != null ? context.getApplicationContext() : context, DATABASE_NAME, null, VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Tables are created by the components that use them.
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
