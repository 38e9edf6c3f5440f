/*
 * Stores zoom samples (presentation time, magnification, center point) as rows of an SQLite table
 * through the nested ZoomInfoDbHelper, and turns them back into merged time ranges where playback
 * was magnified. A caller first calls prepare with WRITE or READ. The write methods and
 * collectRects each check that state and otherwise return false or leave the list empty. close
 * releases the helper and returns the recorder to UNPREPARED so it can be prepared again. Writers
 * can mark rows invalidated by time range and later delete them, while reads skip them; a second
 * helper keeps one text value in its own table of the same database file, and static helpers copy
 * a database file to a new path.
 */
package app.zoom;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Records zoom information (presentation time, magnification and zoom center)
 * in the "tablezoominfo" table and collects the magnified time ranges from it.
 * Records flagged as invalidated are skipped when reading.
 */

public class ZoomInfoRecorder {
    private static final String TAG = "ZoomInfoRecorder";
    /**
     * Magnification threshold: only a magnification strictly greater than 1 counts as magnified in
     * splitRect and collectRects.
     */
    private static final int kNoMagnified = 1;

    /**
     * Owns one database connection opened by open(). In WRITE mode it holds the compiled insert
     * and invalidate statements; in READ mode it holds one cursor over valid rows sorted by time.
     * The other methods return early or false when the piece they need was not set up for the
     * current mode.
     */
    private static class ZoomInfoDbHelper extends SQLiteOpenHelper {
        // ***********************************************************************************
        // *** methods for database initialization
        // ***********************************************************************************
        private SQLiteDatabase mDatabase = null;
        private Context mContext = null;
        private Cursor mCursor = null;

        /**
         * Reused for every row in forEachInRange, so each consumer receives the same object and
         * must copy any values it wants to keep.
         */
        private final ZoomInfoRecord mForEach_content = new ZoomInfoRecord();
        private final ZoomInfoRecord mTempContent = new ZoomInfoRecord();

        private SQLiteStatement insertStatement = null;
        private SQLiteStatement mInvalidateStatement = null;
        /**
         * When true the table keys rows by presentationTime and inserts use REPLACE, so writing a
         * time that already exists overwrites that row instead of adding a duplicate.
         */
        private boolean primaryKeyMode;

        public ZoomInfoDbHelper(Context context, String name, boolean useKey) {
            // Schema version 1 with the default cursor factory; the table itself is made in open()
            // and reset(), not in onCreate.
            super(context, name, null, 1);
            mContext = context;
            primaryKeyMode = useKey;
        }

        private static final String kTableName = "tablezoominfo";
        private static final String kPresentationTimeColumName = "presentationTime";
        private static final String kMagnificationColumName = "magnification";
        private static final String kCenterXColumName = "centerx";
        private static final String kCenterYColumName = "centery";
        private static final String kInvalidatedColumName = "invalidated";
        /**
         * Keyless schema, so several rows may share a presentation time. IF NOT EXISTS lets open()
         * run on an existing file without touching its rows.
         */
        private String createTableSql() {
            String command =  "CREATE TABLE IF NOT EXISTS " + kTableName + " ("
                            + kInvalidatedColumName       + " INTEGER, "
                            + kPresentationTimeColumName  + " INTEGER, "
                            + kMagnificationColumName     + " REAL, "
                            + kCenterXColumName           + " REAL, "
                            + kCenterYColumName           + " REAL);";
            return command;
        }
        /**
         * Keyed schema: presentationTime is an INTEGER PRIMARY KEY, which SQLite keeps unique per
         * row.
         */
        private static String createTableWithKeySql() {
            String command =  "CREATE TABLE IF NOT EXISTS " + kTableName + " ("
                    + kInvalidatedColumName       + " INTEGER, "
                    + kPresentationTimeColumName  + " INTEGER PRIMARY KEY, "
                    + kMagnificationColumName     + " REAL, "
                    + kCenterXColumName           + " REAL, "
                    + kCenterYColumName           + " REAL);";
            return command;
        }
        private String dropTableSql() {
            return "DROP TABLE IF EXISTS " + kTableName;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        /**
         * Closes the cursor before the database and clears all handles, so later calls see null
         * and return early; a second release does nothing.
         */
        public void release() {
            Cursor cursor = mCursor;
            SQLiteDatabase database = mDatabase;

            if(cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

            if (database != null) {
                database.close();
            }

            mDatabase = null;
            mCursor = null;
            insertStatement = null;
            mInvalidateStatement = null;
        }
        // ***********************************************************************************
        // *** methods for database transaction
        // ***********************************************************************************
        private Cursor requireCursor(String methodName) {
            Cursor cursor = mCursor;
            if(cursor == null) {
                Log.e(TAG, "error: doesn't have readable cursor.: " + methodName + "()");
            } else if (0 == cursor.getCount()) {
                Log.e(TAG, "error: db has no records.. : " + methodName + "()");
                cursor = null;
            }
            return cursor;
        }

        /**
         * Flags still-valid rows in a time range as invalidated. SQL BETWEEN includes both ends,
         * so binding 1000 and 2000 also flags rows at exactly 1000 and 2000.
         */
        private static final String kRecordsInvalidatedSql
                = "update " + kTableName + " set "
                +   kInvalidatedColumName + " = "  + ZoomInfoRecord.kInvalidated
                + " where (" + kPresentationTimeColumName + " between " + "?" + " and " + "?)"
                + " and "    + kInvalidatedColumName       + " = "      + ZoomInfoRecord.kValidated + ";";

        // new records are always stored as valid
        private static final String kInsertValuesSql
                = " (" + kInvalidatedColumName + ", " + kPresentationTimeColumName + ", "
                + kMagnificationColumName + ", " + kCenterXColumName + ", " + kCenterYColumName + ")"
                + " VALUES " + "(" + ZoomInfoRecord.kValidated + ", ?, ?, ?, ?);";
        /**
         * Opens at most once: a second call returns at once, even with another state. WRITE
         * creates the table if needed and compiles both statements. READ queries valid rows,
         * optionally only those above magnification 1, ordered by time. If the query throws or
         * returns no rows, the database is closed and left null, so later read calls find no
         * cursor; UNPREPARED opens nothing.
         */
        private void open(RecorderState state, boolean magnifiedOnly) {
            if(mDatabase != null) return;
            boolean mode = primaryKeyMode;
            if (state == RecorderState.WRITE) {
                mDatabase = getWritableDatabase();
                SQLiteDatabase database = mDatabase;
                database.execSQL(mode? createTableWithKeySql() : createTableSql());

                // insertRecord binds the placeholders in the order time, magnification, x, y; the
                // invalidated column is fixed to the valid value in the SQL itself.
                insertStatement = mode? database.compileStatement("REPLACE INTO " + kTableName + kInsertValuesSql)
                                      : database.compileStatement("INSERT INTO " + kTableName + kInsertValuesSql);
                mInvalidateStatement = database.compileStatement(kRecordsInvalidatedSql);
                setWriteAheadLoggingEnabled(false);
            } else if (state == RecorderState.READ) {
                mDatabase = getReadableDatabase();
                String command = "select * from " + kTableName;

                // skip invalidated records
                String where = kInvalidatedColumName + " =" + ZoomInfoRecord.kValidated;
                if(magnifiedOnly) {
                    where += " and " + "magnification > 1";
                }

                command += " where " + where;
                command += " order by " + kPresentationTimeColumName;

                try {
                    mCursor = mDatabase.rawQuery(command, null);
                } catch (SQLiteException e) {
                    Log.e(TAG, "error ... table can't be read: " + e);
                    mDatabase.close();
                    mDatabase = null;
                    return;
                }
                // Positions on the first row and doubles as the emptiness check.
                boolean exist = mCursor.moveToFirst();
                if (!exist) {
                    Log.e(TAG, "error ... table doesn't have any records..");
                    mDatabase.close();
                    mDatabase = null;
                    mCursor.close();
                    mCursor = null;
                }
            }
        }

        /**
         * No-op unless opened for WRITE; the two bound values become the inclusive lower and upper
         * time of the update.
         */
        public void invalidate(int timeBegin, int timeEnd) {
            SQLiteStatement statement = mInvalidateStatement;
            if(statement == null) return;
            statement.bindLong(1, timeBegin);
            statement.bindLong(2, timeEnd);
            statement.execute();
        }

        /**
         * Drops and recreates the table with the current schema, removing every row, valid or not.
         */
        public void reset() {
            SQLiteDatabase database = mDatabase;
            if(database == null) return;
            database.execSQL(dropTableSql());
            database.execSQL(primaryKeyMode? createTableWithKeySql() : createTableSql());
        }

        /**
         * Deletes only rows flagged invalidated; valid rows stay.
         */
        public void deleteInvalidated() {
            SQLiteDatabase database = mDatabase;
            if(database == null) return;
            String where = kInvalidatedColumName + " = " + ZoomInfoRecord.kInvalidated;
            database.delete(kTableName, where, null);
        }

        /**
         * Rewinds the cursor and reads each row into the shared record, calling action only when
         * begin <= time < end. Returns false when there is no cursor or no rows, and true after a
         * full pass. Example: with begin 0 and end 1000, a row at 1000 is skipped, unlike the
         * inclusive invalidate range.
         */
        public boolean forEachInRange(int begin, int end,
                                      Consumer<ZoomInfoRecord> action) {
            Cursor cursor = requireCursor("forEach");
            if (cursor == null) return false;
            boolean exist;

            ZoomInfoRecord temp = mForEach_content;
            // move begin.
            exist = cursor.moveToFirst();
            if (!exist) {
                Log.e(TAG, "table doesn't have any records..");
                return exist;
            }
            do {
                exist = readRecord(temp);
                if (exist) {
                    if ((begin <= temp.presentationTime) && (temp.presentationTime < end)) {
                        action.accept(temp);
                    }
                }
            } while(exist && cursor.moveToNext());
            return exist;
        }
        /**
         * Covers the whole int range, except that a row with time Integer.MAX_VALUE is excluded by
         * the half-open end.
         */
        public boolean forEach(Consumer<ZoomInfoRecord> action) {
            return forEachInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, action);
        }

        // *** records
        public boolean readRecord(ZoomInfoRecord record) {
            Cursor cursor = requireCursor("get");
            if(cursor == null) return false;
            record.presentationTime = cursor.getInt(cursor.getColumnIndex(kPresentationTimeColumName));
            record.magnification = cursor.getFloat(cursor.getColumnIndex(kMagnificationColumName));
            record.center.x = cursor.getFloat(cursor.getColumnIndex(kCenterXColumName));
            record.center.y = cursor.getFloat(cursor.getColumnIndex(kCenterYColumName));
            return true;
        }
        public boolean moveToFirst() {
            Cursor cursor = requireCursor("moveToFirst");
            if(cursor == null) return false;
            return cursor.moveToFirst();
        }

        /**
         * Returns false when not opened for WRITE; the floats are bound as doubles into the REAL
         * columns.
         */
        public boolean insertRecord(int time, float magnification, float x, float y) {
            SQLiteStatement statement = insertStatement;
            int index = 1;
            if(statement == null) return false;
            statement.bindLong(index++, time);
            statement.bindDouble(index++, magnification);
            statement.bindDouble(index++, x);
            statement.bindDouble(index++,y);
            statement.execute();
            return true;
        }
    }
    /**
     * Opens the same database file name as the zoom helper but uses its own uriinfo table, which
     * setInvalidated leaves holding one row with id 0 and a text column.
     */
    private static class UriInfoDbHelper extends SQLiteOpenHelper {
        // ***********************************************************************************
        // *** methods for database initialization
        // ***********************************************************************************
        private Context mContext = null;

        public UriInfoDbHelper(Context context, String name)  {
            super(context, name, null, 1);
            mContext = context;
        }

        private static final String kUriInfoTableName = "uriinfo";
        private static final String kIdColumName = "_id";
        private static final String kInvalidatedColumName = "invalidated";
        private String createTableSql() {
            String command =  "CREATE TABLE IF NOT EXISTS " + kUriInfoTableName + " ("
                    + kIdColumName                  + " Integer PRIMARY KEY, "
                    + kInvalidatedColumName         + " TEXT"
                    + ");";
            return command;
        }

        private String dropTableSql() {
            return "DROP TABLE IF EXISTS " + kUriInfoTableName;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        /**
         * Creates the table if missing, then returns the text of the first row, or an empty string
         * when the table has no rows.
         */
        public String getInvalidated() {
            SQLiteDatabase database = getWritableDatabase();
            database.execSQL(createTableSql());
            String command = "select * from " + kUriInfoTableName;
            try (Cursor cursor = database.rawQuery(command, null)) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(kInvalidatedColumName));
                }
            }
            return "";
        }

        /**
         * Drops and recreates the table before inserting, so the new text replaces any earlier one
         * as the single row with id 0. String.valueOf stores a null argument as the text "null".
         */
        public void setInvalidated(String text) {
            SQLiteDatabase database = getWritableDatabase();
            String command = "INSERT INTO " + kUriInfoTableName
                    + " (" + kIdColumName + ", " + kInvalidatedColumName+ ")"
                    + " VALUES "
                    + "(" + 0 + ", ?);";
            // The drop must run before the create so that the create starts from an empty table.
            String[] recipes={dropTableSql(),createTableSql()};
            for(String recipe: recipes) database.execSQL(recipe);
            // the text is bound as an argument, not spliced into the SQL
            database.execSQL(command, new Object[] {String.valueOf(text)});
        }
    }

    // ***********************************************************************************
    // ***********************************************************************************
    // *** methods for member data
    // ***********************************************************************************
    // ***********************************************************************************
    public static boolean cloneDbFromFilePath(String filepath, String newPath,  Context context) {
        // Opens filepath as a stream and hands it to cloneDbFromStream, which does the copy to
        // newPath. Returns false when arguments are missing or the file can't be opened.
        FileInputStream in = null;
        // newPath is checked later, in cloneDbFromStream.
        boolean reject1 =  (context == null ) || (filepath == null) || (filepath.isEmpty());
        if(reject1) {
            Log.e(TAG, "cloneDBFromFilePath(): argument error...");
            return false;
        }
        boolean done = false;
        try {
            in = new FileInputStream(filepath);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "cloneDBFromFilePath(): caught exception: " + e );
        }
        if(in!=null) {
            done = cloneDbFromStream(in, newPath, context);
            closeQuietly(in);
        } else {
            Log.e(TAG, "cloneDBFromFilePath(): failed to get InputStream...");
            return  false;
        }
        return done;
    }

    /**
     * Replaces newPath with a fresh empty file, copies the stream into it and flushes. Returns
     * true only if every read and write and the flush succeed; otherwise the partial file is
     * deleted. Both streams are closed before returning, except on the early returns made while
     * checking arguments and preparing the file.
     */
    public static boolean cloneDbFromStream(FileInputStream in, String newPath, Context context) {
        boolean reject1 =  (context == null ) || (in  == null) || (newPath == null) || (newPath.isEmpty());
        if(reject1) {
            Log.e(TAG, "cloneDBFromIStream(): argument error...");
            return false;
        }

        File file = null;
        file = new File(newPath);
        try {
            // An existing target must be deleted first; if the deletion or the creation fails, the
            // method gives up with false.
            if(file.exists()) {
                boolean ret = file.delete();
                if(!ret) return false;
            }
            boolean ret = file.createNewFile();
            if(!ret) return false;
        } catch(IOException e ) {
            return false;
        }

        FileOutputStream out = null;
        boolean done =false;

        boolean success = false;
        boolean exception = false;
        try {
            out = new FileOutputStream(newPath);
            success = true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "cloneDBFromIStream(): caught exception: " + e );
        }

        if(success) {
            // Copies in 1024-byte chunks; read returns -1 at end of stream, and only the count
            // actually read is written.
            byte buf[] = new byte[1024];
            while (true) {
                int bytes = -1;
                try {
                    bytes = in.read(buf);
                    if(-1==bytes) break;

                    out.write(buf, 0, bytes);
                } catch (IOException e) {
                    exception=true;
                    Log.e(TAG, "cloneDBFromIStream(): caught exception: " + e);
                    break;
                }
            }
            if(!exception) {
                try {
                    out.flush();
                    done = true;
                } catch(IOException e) {
                    Log.e(TAG, "cloneDBFromIStream(): caught exception: " + e);
                }
            }
        }

        closeQuietly(in);
        closeQuietly(out);
        // A failed or partial copy leaves no file at newPath; errors from the delete are ignored.
        if(!done) {
            try {
                if(file.exists()) file.delete();
            } catch(Exception e ) {
            }
        }
        return done;
    }

    /**
     * Returns true when the close succeeded, and false for null or when close throws IOException.
     */
    private static boolean closeQuietly(Closeable in) {
        if(in == null) return false;
	    boolean done = false;
	    try {
            in.close();
            done = true;
        } catch(IOException e){
            Log.e(TAG, "closeCloseable(): caught e = " + e);
        }
        return done;
    }

    /**
     * Always true, so the checks in deleteInvalidated and close never stop them.
     */
    private boolean isReady() {
        return true;
    }

    /**
     * For a files directory X/files this returns X/databases.
     */
    public static String getDatabasesPath(Context context) {
        return getAppDataPath(context) + "/databases";
    }

    /**
     * Parent directory of the app's files directory.
     */
    public static String getAppDataPath(Context context) {
        String filesDirPath = context.getFilesDir().getPath();
        File filesDirFile = new File(filesDirPath);
        return filesDirFile.getParent();
    }

    public enum RecorderState {
        UNPREPARED  ,
        WRITE       ,
        READ        ,
    }
    /**
     * UNPREPARED until prepare sets it to the requested purpose, and close sets it back. The
     * record-writing methods and collectRects compare against it before touching dbHelper.
     */
    private RecorderState state = RecorderState.UNPREPARED;
    private boolean dirty = false;
    private ZoomInfoDbHelper dbHelper = null;
    private String databaseName;
    private Context context =null;
    private boolean primaryKeyMode = false;

    /**
     * One row of the zoom table; kInvalidated and kValidated are the values stored in its
     * invalidated column.
     */
    public static class ZoomInfoRecord {
        private static final int kInvalidated = 1;
        private static final int kValidated = 0;

        public int invalidated;
        // presentation time infomation.
        public int presentationTime;

        // zoom infomation
        public float magnification;
        /**
         * Final, so readRecord overwrites x and y in place rather than replacing the point.
         */
        public final PointF center = new PointF(); // (x, y)

        @Override
        public String toString() {
            return "ZoomInfoRecord: invalidated = " + invalidated + ", presentationTime = " + presentationTime
                    + ", magnification = " + magnification + ", centerXY = [" + center.x
                    + "." + center.y + "]";
        }
    }

    /**
     * Accepted only from UNPREPARED and with a non-null context; a null or empty path selects
     * zoominfo.db. The state is set to purpose even if opening fails, for example a READ on an
     * empty table, in which case read calls find no cursor and return nothing.
     */
    public boolean prepare(Context context, RecorderState purpose, String path) {
        if(state != RecorderState.UNPREPARED) return  false;
        if(context == null) return false;

        this.context = context;
        // if length is 0, specify default.
        final String kDefaultName = "zoominfo.db";

        databaseName = path;
        if((path == null) || path.isEmpty()) databaseName = kDefaultName;
        this.state = purpose;
        dirty = false;

        // initialize db & make Readable/Writable
        ZoomInfoDbHelper helper = new ZoomInfoDbHelper(context, databaseName, primaryKeyMode);
        dbHelper = helper;
        // magnifiedOnly is false, so READ keeps unmagnified rows; collectRects needs them to close
        // a magnified window.
        helper.open(purpose, false);
        return true;
    }

    // --- uri ---
    public String getInvalidatedUri(){
        // Uses the context and database name saved by prepare; try-with-resources closes the
        // helper after reading.
        try(UriInfoDbHelper helper = new UriInfoDbHelper(context, databaseName)) {
            return helper.getInvalidated();
        }
    }
    // must assume 'prepared' ref 'context'
    public void setUri(String text){
        // Same requirements as getInvalidatedUri; whatever text was stored before is replaced.
        try(UriInfoDbHelper helper = new UriInfoDbHelper(context, databaseName)) {
            helper.setInvalidated(text);
        }
    }

    // --- record ---
    // must assume to 'prepared' by opening write-DB.
    public boolean clearRecords(){
        // Requires WRITE mode and empties the table through reset.
        if(state != RecorderState.WRITE) return false;
        ZoomInfoDbHelper helper = dbHelper;
        if(helper == null ) return false;
        helper.reset();
        return true;
    }
    // must assume to 'prepared' by opening write-DB.
    public boolean writeRecord(ZoomInfoRecord content) {
        // Only time, magnification and center are written; content.invalidated is ignored and the
        // row is stored as valid.
        if(state != RecorderState.WRITE) return false;
        ZoomInfoDbHelper helper = dbHelper;
        if(helper == null ) return false;
        return helper.insertRecord(content.presentationTime, content.magnification, content.center.x, content.center.y);
    }

    // must assume to 'prepared' by opening write-DB.
    public boolean invalidateRange(int begin, int end) {
        // Both ends are inclusive; returns true whenever WRITE mode and a helper exist.
        if(state != RecorderState.WRITE) return false;
        ZoomInfoDbHelper helper = dbHelper;
        if(helper == null ) return false;
        helper.invalidate(begin, end);
        return  true;
    }
    // must assume to 'prepared' by opening write-DB.
    public boolean deleteInvalidated() {
        // Returns true in WRITE mode with a helper; the invalidated rows are removed permanently.
        if(state != RecorderState.WRITE) return false;
        ZoomInfoDbHelper helper = dbHelper;
        if(helper == null ) return false;
        helper.deleteInvalidated();
        if(!isReady()) {
            return false;
        }
        return true;
    }

    // Collect all magnified rectangles
    // Collect rectangles, but treat consecutive rectangles as single rectangle
    // (left-pos, right-pos)
    public void collectRects(ArrayList<Rect> arena, int denominator, int range) {
        // Output rects use left and right as start and end times, with top 0 and bottom 1 copied
        // from the initial rect. Example with the default gap of 1000: rows (0,1), (500,2),
        // (1000,2), (3000,2), (3500,1) as (time, magnification) give [500,1000] and [3000,3500].
        // The 2000 gap ends the first window at its last magnified time, and the unmagnified row
        // at 3500 ends the second.
        if (arena == null) return;
        arena.clear();
        // must be 'prepared'
        if (state != RecorderState.READ) return;
        ZoomInfoDbHelper helper = dbHelper;
        if(helper == null ) return ;
        // Fails when the read cursor is missing or empty; it also rewinds the cursor.
        if(!helper.moveToFirst()) return;

        final int mergedRangeDefault = 1000;

        int mergedRange = mergedRangeDefault;
        // A negative range keeps the default of 1000. A range of 0 is accepted and splits at any
        // increase in time, giving each magnified row its own rect.
        if((-1<range)) mergedRange = range;

        // Magnified records that follow each other within mergedRange are merged into
        // one rectangle; a larger gap or an unmagnified record closes the rectangle.

        PointF checker = new PointF(0,0);

        // (left, right)
        Rect rect = new Rect(0,0,0,1);
        final int finalMergedRange = mergedRange;
        // forEach's return value is ignored, since moveToFirst already confirmed there are rows.
        helper.forEach(record -> splitRect(checker, rect, finalMergedRange, arena, record));

        // A window still open after the last row is closed at that row's time, which is held in
        // checker.y.
        if (kNoMagnified < checker.x) {
            // store becausse magnified
            rect.right = (int)checker.y;
            Rect stored = new Rect();
            stored.set(rect);
            arena.add(stored);
        }

        // Normalization
        if(1 < denominator) {
            // Scales times to hundredths of denominator with integer division: with denominator
            // 4000, a left of 500 becomes 50000/4000 = 12. The product is an int, so it wraps for
            // times above 21474836; a denominator of 1 or less leaves the rects unscaled.
            arena.forEach(rectX -> normalizeRect(denominator, rectX));
        }
    }

    /**
     * Advances the window state by one row; checker.x holds the previous row's magnification and
     * checker.y its time, starting at (0,0). A row that turns magnification on opens a window at
     * its time. Otherwise a gap larger than mergedRange closes any open window at the previous
     * time and opens a new one if this row is magnified. Within the gap, a row that turns
     * magnification off closes the window at this row's time.
     */
    private static void splitRect(PointF checker, Rect rect, int mergedRange,
                                  ArrayList<Rect> arena, ZoomInfoRecord record) {
        boolean tailOfWindow     = (checker.x <= kNoMagnified) && (kNoMagnified < record.magnification);
        boolean beforeOfWindow   = (kNoMagnified < checker.x)  && (record.magnification <= kNoMagnified);
        if(tailOfWindow) {
            rect.left = record.presentationTime;
        } else {
            if((checker.y+mergedRange) < record.presentationTime) {
                if(kNoMagnified < checker.x) {
                    rect.right = (int) checker.y;
                    Rect stored = new Rect();
                    stored.set(rect);
                    arena.add(stored);
                }
                if(kNoMagnified < record.magnification) {
                    rect.left = record.presentationTime;
                }
            } else {
                if(beforeOfWindow) {
                    rect.right = record.presentationTime;
                    Rect stored = new Rect();
                    stored.set(rect);
                    arena.add(stored);
                }
            }
        }
        // Must run after the checks above, which compare this row against the previous one.
        checker.x = record.magnification;
        checker.y = record.presentationTime;
    }

    /**
     * Integer division truncates toward zero; only left and right are scaled, while top and bottom
     * stay.
     */
    private static void normalizeRect(int denominator, Rect rect) {
        rect.left = (rect.left*100) / denominator;
        rect.right= (rect.right*100) / denominator;
    }

    // must assume to 'prepared'.
    public void close() {
        if(!isReady()) return;
        ZoomInfoDbHelper helper = dbHelper;
        dbHelper = null;
        if(helper != null)helper.release();
        state = RecorderState.UNPREPARED;
    }

};
