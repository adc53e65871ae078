/*
 * SQLite-backed history of command strings, one row per entry in a single table. open must run
 * before any other call, because it sets the database handle that they all use. The nested helper
 * creates the table on first use and recreates it, dropping all rows, when the schema version
 * changes.
 */
package jallavio.app.pbsjobs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CommandData {
	public static final String KEY_COMMAND_STR = "command_str";
	private static final String DATABASE_NAME = "commandsdb";
	private static final String DATABASE_TABLE = "commands";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_CREATE =
	    "create table " + DATABASE_TABLE + " ( " +
		"_id integer primary key autoincrement, " +
		KEY_COMMAND_STR + " text not null );";

	/**
	 * The _id column is included so that Android cursor adapters can use the result.
	 */
	private static String[] FROM = {"_id",KEY_COMMAND_STR};
	
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	private final Context context;

	public CommandData(Context ctx){
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	public CommandData open() throws SQLException {
		// The helper creates the table on first open, through onCreate.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		DBHelper.close();
	}

	public void clear() {
		// Empties the history by dropping the table and building it again with the helper's create
		// statement.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		DBHelper.onCreate(db);
	}
	
	public void insert(String command) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_COMMAND_STR, command);
		Log.d("COMMAND_DATA","Inserting " + command + " into " + DATABASE_TABLE);
		db.insert(DATABASE_TABLE, null, initialValues);
	}
	
	public boolean hasCommand(String command) {
		// Bound parameter and exact match, so "ls" does not match "ls -l".
		String sql = "SELECT " + KEY_COMMAND_STR + " FROM " + DATABASE_TABLE + " WHERE " + KEY_COMMAND_STR + " = ?";
		Cursor cursor = db.rawQuery(sql,new String[] {command});
		if(cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public Cursor getCommands() {
		// Returns every row in storage order; the caller owns and must close the cursor.
		return db.query(DATABASE_TABLE,FROM,null, null, null, null, null);
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper{
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	try {
	    		// A failed create is printed and not thrown, so open still returns.
	    		db.execSQL(DATABASE_CREATE);
	    	} catch(SQLException e) {
	    		e.printStackTrace();
	    	}
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion,
	    	int newVersion) {
		    // Any version change throws away the stored history and starts with an empty table.
		    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		    onCreate(db);
	    }
	}    

}
