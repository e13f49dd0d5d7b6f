/*
 * Ships the database as an asset and copies it into the app's databases directory the first time a
 * helper is built, so SQLiteOpenHelper then opens that prebuilt file. The copy runs inside the
 * constructor, so it is done before any query.
 */
package astro.com.synastry;

import android.content.Context;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, yet written by each constructor; every instance stores the same path.
     */
    private static String dbPath = "";

    private static final String database_name = "ebuild10.dex";
    private static final int database_version = 2;
    private SQLiteDatabase database;
    private final Context context;
    private boolean needsUpgrade = true;

    public DatabaseHelper(Context context) {
        super(context, database_name, null, database_version);
        // Must be set before initDatabase, which builds the file path from it.
        this.dbPath = context.getApplicationInfo().dataDir + "/databases/";
        this.context = context;
        this.initDatabase();
    }

    // Проверка, существует ли файл базы
    private boolean databaseExists() {
        File dbFile = new File(dbPath + database_name);
        return dbFile.exists();
    }

    // Копирование базы из папки assets
    private void copyDatabaseFromAssets() throws IOException {
        InputStream input = context.getAssets().open(database_name);
        String fullPath = dbPath + database_name;
        OutputStream output = new FileOutputStream(fullPath);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream; a 3000-byte asset is copied in chunks of 1024, 1024
        // and 952.
        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }
        output.flush();
        output.close();
        input.close();
    }

    // Создание базы данных, если она еще не существует
    private void initDatabase() {
        if (!databaseExists()) {
            // Opening and closing first makes SQLiteOpenHelper create the databases directory and
            // an empty file, which the copy then overwrites; without the directory,
            // FileOutputStream would throw.
            this.getReadableDatabase();
            this.close();
            try {
                copyDatabaseFromAssets();
            } catch (IOException e) {
                // A copy failure becomes an Error, which ordinary Exception handlers in callers do
                // not catch.
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    @Override
    public synchronized void close() {
        SQLiteClosable database = this.database;
        if (database != null) {
            database.close();
        }
        super.close();
    }

    /**
     * Left empty because the tables come from the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Здесь можно создавать таблицы и заполнять начальными данными, если это требуется
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            needsUpgrade = true;
        }
    }
}
