/*
 * SQLite helper for one table of block and whitelist entries, shared across the process.
 * getInstance creates the helper lazily under the class lock and returns that same object on every
 * later call. The schema is created at version 1, and onUpgrade leaves the database unchanged.
 */
package app.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BlockWhitelistDb extends SQLiteOpenHelper {
	private static BlockWhitelistDb mInstance = null;
	private BlockWhitelistDb(Context context) {
		super(context, "cdoblockwhitedb", null, 1);
	}
 	
	public synchronized static BlockWhitelistDb getInstance(Context context){
		if(mInstance == null){
			// Only the first caller's context is used; later calls get this helper whatever
			// context they pass.
			mInstance = new BlockWhitelistDb(context);
		}
		return mInstance;
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		
		db.isReadOnly();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The primary key spans prefix, number, whitelist flag and profile, so SQLite rejects a
		// second row with the same four values, while block_type, contact_name and block_item_id
		// may differ freely.
		db.execSQL("CREATE TABLE tbl_block_whitelist("
				+ "block_prefix TEXT, "
				+ "block_phoneno TEXT, "
				+ "block_type INTEGER, "
				+ "contact_name TEXT, "
				+ "is_whitelist BOOLEAN, "
				+ "block_profile INTEGER, "
				+ "block_item_id INTEGER, "
				+ "PRIMARY KEY (block_prefix,block_phoneno,is_whitelist,block_profile"
				+ "))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
