/*
 * Stores block and whitelist rules per blocking profile in the SQLite table tbl_block_whitelist,
 * and decides whether a number should be blocked. Every write and lookup first strips whitespace
 * and non-word characters from the prefix and number, so stored and queried values compare in the
 * same form. saveEntry, deleteEntry and shouldBlockWhitelistNumber all call isDataAlreadyInDb,
 * which matches on prefix, number, whitelist flag and profile. saveEntry and editEntry also key
 * rows by profile plus item id. All access goes through one shared instance and the database
 * handle it inherits, and the storage methods fall back to -1, false or an empty list when that
 * handle is null.
 */
package app.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.calldorado.CalldoradoApplication;
import com.calldorado.blocking.BlockWhitelistDbBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows carry block_prefix, block_phoneno, block_type, contact_name, is_whitelist, block_profile
 * and block_item_id. block_type is 3 for a prefix rule and 4 for other rows written by editEntry,
 * and is_whitelist is stored as 1 or 0.
 */
public class BlockWhitelistDbHandler extends BlockWhitelistDbBase {
	/**
	 * Volatile so that a thread which skips the lock in getInstance sees a fully constructed
	 * handler.
	 */
	private static volatile BlockWhitelistDbHandler instance;

	private BlockWhitelistDbHandler(Context context) {
		super(context);
	}

	/**
	 * Double-checked locking: only the first caller's context builds the handler, and contexts
	 * passed later are ignored in favour of the same instance.
	 */
	public static BlockWhitelistDbHandler getInstance(Context context) {
		if (instance == null) {
			synchronized (BlockWhitelistDbHandler.class) {
				if (instance == null) {
					instance = new BlockWhitelistDbHandler(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Scans every row and filters in Java. A row matches when its profile equals blockProfile, its
	 * type is 3, and cleanNumber starts with the row's stored phone number column (index 1, not
	 * block_prefix). Example: a type-3 row holding 4570 in profile 2 returns true for 4570123456
	 * when asked with profile 2, and false with any other profile. A null database, no match or
	 * any exception gives false.
	 */
	private boolean shouldPrefixBlock(String cleanNumber, int blockProfile) {
		Cursor cursor = null;
		boolean shouldBlockNumber = false;
		try {
			if (database != null) {
				cursor = database.query("tbl_block_whitelist", new String[]{
								"block_prefix", "block_phoneno", "block_type", "contact_name", "is_whitelist",
								"block_profile"}
						, null, null, null, null, null);
			}

			if (cursor != null) {
				while (cursor.moveToNext()) {
					AppLog.debug("BlockWhitelistDbHandler", "activeProfile = " + blockProfile + ",    db profile = " + cursor.getInt(5));
					if (blockProfile == cursor.getInt(5)) {
						// block type 3 marks a prefix block
						if (3 == cursor.getInt(2)) {
							if (cleanNumber != null && cleanNumber.startsWith(cursor.getString(1))) {
								shouldBlockNumber = true;
								AppLog.debug("BlockWhitelistDbHandler", "shouldBlockNumber = true as number is part of a prefix block " +
										"    prefix = " + cursor.getString(1));
								// The first matching row decides, and the remaining rows are not
								// read.
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			AppLog.debug("BlockWhitelistDbHandler", "shouldPrefixBlock() exception shouldBlockNumber = false");
			return false;
		} finally {
			// Runs in finally, so the early return from the catch block still releases the cursor.
			if (cursor != null) {
				cursor.close();
			}
		}
		if (!shouldBlockNumber) {
			AppLog.debug("BlockWhitelistDbHandler", "shouldPrefixBlock() shouldBlockNumber = false");
		}
		return shouldBlockNumber;
	}

	/**
	 * Returns the new row id. Returns -1 when the database is null, when the profile and item id pair
	 * already exists, when the same stripped content already exists, when the prefix or number is
	 * null, or when the pair lookup throws (okToWriteNewEntry stays false).
	 */
	public long saveEntry(@NonNull WhitelistEntry entry) {
		AppLog.debug("BlockWhitelistDbHandler", "save   prefix = " + entry.getPrefix() + ",     phoneNo = " + entry.getPhoneNo() + ",     blockType = " + entry.getBlockType() +
				",    name = " + entry.getName() + ",      isWhitelist = " + entry.isWhitelist() + ",    profile = " + entry.getProfile());
		boolean okToWriteNewEntry = false;
		// Profile and item id are ints, so the concatenated SQL holds only digits and possible
		// minus signs.
		String queryEntries = "Select * from tbl_block_whitelist where " + "block_profile=" + entry.getProfile() + " AND " + "block_item_id=" + entry.getItemId();
		Cursor cursor = null;
		try {

			if (database == null) {
				return -1L;
			}
			cursor = database.rawQuery(queryEntries, null);

			// Any existing row for the pair stops the insert even if its content differs;
			// editEntry is the path for changing such a row.
			if (cursor.getCount() == 0) {
				okToWriteNewEntry = true;
			} else {
				AppLog.debug("BlockWhitelistDbHandler", "Cannot add entry as the combination of profile + itemId is already present in DB");
				okToWriteNewEntry = false;
			}
		} catch (Exception e) {
			AppLog.debug("BlockWhitelistDbHandler", "Exception when looking up item to edit");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// The content check runs even when the pair is free, so the same stripped prefix, number,
		// flag and profile cannot be stored twice under different item ids.
		if (okToWriteNewEntry && !isDataAlreadyInDb(entry)) {
			AppLog.debug("BlockWhitelistDbHandler", "saving new entry");
			ContentValues values = new ContentValues();
			String cleanNumber = null;
			String cleanPrefix = null;
			if (entry.getPrefix() != null) {
				// Example: "+45 12" first loses its space to give "+4512", then the non-word pass
				// drops the plus to give "4512". isDataAlreadyInDb and deleteEntry strip the same
				// way, so later lookups find this row.
				cleanPrefix = entry.getPrefix().replaceAll("\\s+", "").replaceAll("\\W+", "");
			}
			if (entry.getPhoneNo() != null) {
				cleanNumber = entry.getPhoneNo().replaceAll("\\s+", "").replaceAll("\\W+", "");
			}

			// An empty string left after stripping still passes here, unlike in editEntry.
			if ((cleanPrefix == null) || (cleanNumber == null)) {
				return -1;
			}

			// getWhitelistedNumbers reads any stored value above 0 back as true.
			int boolAsInt = entry.isWhitelist() ? 1 : 0;
			values.put("block_prefix", cleanPrefix);
			values.put("block_phoneno", cleanNumber);
			values.put("block_type", entry.getBlockType());
			values.put("contact_name", entry.getName());
			values.put("is_whitelist", boolAsInt);
			values.put("block_profile", entry.getProfile());
			values.put("block_item_id", entry.getItemId());

			if (database != null) {
				// insert yields the new row id, or -1 if SQLite rejects the row.
				return database.insert("tbl_block_whitelist", null, values);
			}
		}
		return -1;
	}


	/**
	 * Deletes every row matching the stripped prefix, number, whitelist flag and profile, across
	 * item ids and block types. Returns the number of rows deleted, or -1 if nothing matched, a
	 * part is null, or the database is null.
	 */
	public int deleteEntry(WhitelistEntry entry) {
		int boolAsInt = -1;

		// Deletes only when a matching row exists, so a missing entry yields -1 rather than 0.
		if (isDataAlreadyInDb(entry)) {
			String cleanNumber = null;
			String cleanPrefix = null;
			if (entry != null) {
				if (entry.getPrefix() != null) {
					cleanPrefix = entry.getPrefix().replaceAll("\\s+", "").replaceAll("\\W+", "");
				}
				if (entry.getPhoneNo() != null) {
					cleanNumber = entry.getPhoneNo().replaceAll("\\s+", "").replaceAll("\\W+", "");
				}
			}

			if ((cleanPrefix == null) || (cleanNumber == null)) {
				return -1;
			}

			if (entry.isWhitelist()) {
				boolAsInt = 1;
			} else {
				boolAsInt = 0;
			}

			// Uses the same four-column match as isDataAlreadyInDb, so the rows found there are
			// the rows removed; values are bound as arguments.
			String where = "block_prefix = ? AND " + "block_phoneno = ? AND " + "is_whitelist = ? AND " + "block_profile = ?";
			String[] args = new String[]{cleanPrefix, cleanNumber, Integer.toString(boolAsInt), Integer.toString(entry.getProfile())};

			if (database != null) {
				return database.delete("tbl_block_whitelist", where, args);
			}
		}
		return -1;
	}

	/**
	 * Removes all rows of one profile. Returns the number of rows removed, or -1 when the database is null.
	 */
	public int deleteByProfile(int profile) {
		String where = "block_profile" + "=" + profile;
		if (database != null) {
			return database.delete("tbl_block_whitelist", where, null);
		}
		return -1;
	}

	/**
	 * Requires exactly one row for profile plus item id. It keeps that row's is_whitelist value
	 * and overwrites every other column. Returns the number of rows updated, -1 on a missing row,
	 * duplicate rows, bad input or an exception, and 0 when the database is null at update time.
	 */
	public long editEntry(String prefix, String number, String name, boolean prefixUsed, int profile, int itemId) {
		AppLog.debug("BlockWhitelistDbHandler", "editWhitelistEntry()      profile = " + profile + ",     itemId = " + itemId);
		// Stays -1 unless exactly one row is read. If the lookup throws, the catch below only
		// logs, and this -1 then fails the input check, so no update runs.
		int oldIsWhitelist = -1;
		// check that the item to replace is actually in the db
		String queryEntries = "Select * from tbl_block_whitelist where " + "block_profile=" + profile + " AND " + "block_item_id=" + itemId;

		try {
			if (database == null) {
				return -1L;
			}
			Cursor cursor = database.rawQuery(queryEntries, null);

			if (cursor.getCount() > 0) {

				if (cursor.getCount() == 1) {
					AppLog.debug("BlockWhitelistDbHandler", "entry found -> updating");
					// Moves the cursor from before-first onto the single row; reading columns
					// without this step would throw.
					cursor.moveToNext();
					// Only the old isWhitelist value is reused for the update
					String oldPrefix = cursor.getString(cursor.getColumnIndex("block_prefix"));
					String oldNumber = cursor.getString(cursor.getColumnIndex("block_phoneno"));
					int oldBlocktype = cursor.getInt(cursor.getColumnIndex("block_type"));
					String oldName = cursor.getString(cursor.getColumnIndex("contact_name"));
					oldIsWhitelist = cursor.getInt(cursor.getColumnIndex("is_whitelist"));
					AppLog.debug("BlockWhitelistDbHandler", "oldPrefix = " + oldPrefix + ",   oldNumber = " + oldNumber +
							",    oldBlocktype = " + oldBlocktype + ",   oldName = " + oldName + ",   oldIsWhitelist = " + oldIsWhitelist);
				} else {
					AppLog.debug("BlockWhitelistDbHandler", "more than one entry found. Cannot update");
					cursor.close();
					return -1;
				}
			} else {
				AppLog.debug("BlockWhitelistDbHandler", "entry not in DB");
				cursor.close();
				return -1;
			}
			cursor.close();
		} catch (Exception e) {
			AppLog.debug("BlockWhitelistDbHandler", "Exception when looking up item to edit");
		}

		try {
			ContentValues values = new ContentValues();
			String cleanNumber = null;
			String cleanPrefix = null;
			if (prefix != null) {
				cleanPrefix = prefix.replaceAll("\\s+", "").replaceAll("\\W+", "");
			}
			if (number != null) {
				cleanNumber = number.replaceAll("\\s+", "").replaceAll("\\W+", "");
			}

			// Unlike saveEntry, this also rejects empty strings, so a number of "--" strips to ""
			// and the edit fails.
			if ((cleanPrefix == null) || (cleanPrefix.isEmpty()) || (cleanNumber == null) || (cleanNumber.isEmpty()) || (oldIsWhitelist == -1)) {
				AppLog.debug("BlockWhitelistDbHandler", "Bad data input. Failed edit");
				return -1;
			}

			values.put("block_prefix", cleanPrefix);
			values.put("block_phoneno", cleanNumber);

			// Type 3 turns the row into a prefix rule that shouldPrefixBlock matches against; any
			// other edit stores type 4.
			if (prefixUsed) {
				values.put("block_type", 3);
			} else {
				values.put("block_type", 4);
			}
			values.put("contact_name", name);
			// Taken from the old row, so an edit never moves an entry between the block list and
			// the whitelist.
			values.put("is_whitelist", oldIsWhitelist);
			values.put("block_profile", profile);
			values.put("block_item_id", itemId);
			// Same pair as the lookup above, which matched exactly one row when checked.
			String where = "block_profile=" + profile + " AND " + "block_item_id=" + itemId;

			if (database != null) {
				return database.update("tbl_block_whitelist", values, where, null);
			}
		} catch (Exception e) {
			return -1;
		}
		return 0L;
	}

	/**
	 * Exact match on the stripped prefix, number, whitelist flag and profile. Item id and block
	 * type are ignored. A null entry, a null part, a null database or any exception gives false.
	 */
	public boolean isDataAlreadyInDb(WhitelistEntry entry) {
		// Stays -1 only when entry is null, and that case returns false before any query.
		int boolAsInt = -1;
		String cleanNumber = null;
		String cleanPrefix = null;
		if (entry != null) {
			if (entry.getPrefix() != null) {
				cleanPrefix = entry.getPrefix().replaceAll("\\s+", "").replaceAll("\\W+", "");
			}
			if (entry.getPhoneNo() != null) {
				cleanNumber = entry.getPhoneNo().replaceAll("\\s+", "").replaceAll("\\W+", "");
			}
			if (entry.isWhitelist()) {
				boolAsInt = 1;
			} else {
				boolAsInt = 0;
			}
		}

		if ((cleanPrefix == null) || (cleanNumber == null)) {
			return false;
		}

		try {
			AppLog.debug("BlockWhitelistDbHandler", "isDataAlreadyInBlockDb()      cleanNumber = " + cleanNumber +
					",      cleanPrefix = " + cleanPrefix + ",    profile = " + entry.getProfile() +
					",     isWhitelist = " + entry.isWhitelist());

			Cursor cursor;
			AppLog.debug("BlockWhitelistDbHandler", "isDataAlreadyInBlockDb: boolAsInt = " + boolAsInt);

			AppLog.debug("BlockWhitelistDbHandler", "isDataAlreadyInBlockDb: blockProfile = " + entry.getProfile());

			if (database != null) {
				cursor = database.query("tbl_block_whitelist", new String[]{
								"block_prefix", "block_phoneno", "is_whitelist", "block_profile"}
						, "block_prefix = ? AND " +
								"block_phoneno = ? AND " +
								"is_whitelist = ? AND " +
								"block_profile = ?",
						new String[]{cleanPrefix, cleanNumber, Integer.toString(boolAsInt), Integer.toString(entry.getProfile())},
						null, null, null);
			} else {
				AppLog.debug("BlockWhitelistDbHandler", "2 isDataAlreadyInBlockWhitelistDb = false");
				return false;
			}

			// Any number of matching rows above zero gives true.
			if (cursor.getCount() <= 0) {
				cursor.close();
				AppLog.debug("BlockWhitelistDbHandler", "1 isDataAlreadyInBlockWhitelistDb = false");
				return false;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.debug("BlockWhitelistDbHandler", "3 isDataAlreadyInBlockWhitelistDb = false");
			return false;
		}
		AppLog.debug("BlockWhitelistDbHandler", "isDataAlreadyInBlockDb = true");
		return true;
	}

	/**
	 * Returns every row of the given profile, whitelist and block rows alike, with is_whitelist
	 * mapped back to a boolean. The profile filter runs in Java over a full table scan. A null
	 * database gives an empty list, and an exception mid-scan returns the rows read so far.
	 */
	public List<WhitelistEntry> getWhitelistedNumbers(int blockProfile) {
		List<WhitelistEntry> blockList = new ArrayList<>();

		Cursor cursor = null;
		try {
			if (database != null) {
				cursor = database.query("tbl_block_whitelist", new String[]{
								"block_prefix", "block_phoneno", "block_type", "contact_name", "is_whitelist",
								"block_profile", "block_item_id"}
						, null, null, null, null, null);
			}

			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (cursor.getInt(5) == blockProfile) {
						WhitelistEntry entry = new WhitelistEntry();
						AppLog.debug("BlockWhitelistDbHandler", "getWhitelistedNumbers()   prefix = " + cursor.getString(0) + ",     phoneno = " + cursor.getString(1)
								+ ",       blockType = " + cursor.getInt(2) + ",      Contact Name= " + cursor.getString(3));
						entry.setPrefix(cursor.getString(0));
						entry.setPhoneNo(cursor.getString(1));
						entry.setBlockType(cursor.getInt(2));
						entry.setName(cursor.getString(3));
						boolean isWhitelist = false;
						if (cursor.getInt(4) > 0) {
							isWhitelist = true;
						}
						entry.setWhitelist(isWhitelist);
						entry.setProfile(cursor.getInt(5));
						entry.setItemId(cursor.getInt(6));

						blockList.add(entry);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return blockList;
	}

	/**
	 * Decision for the active profile. When the number is not stored, a whitelist query gives true
	 * and a block query falls back to the prefix rule. When it is stored, a whitelist query gives
	 * false and a block query gives true. Example: a number saved as whitelisted and asked with
	 * isWhitelist true returns false. Any exception gives false.
	 */
	public boolean shouldBlockWhitelistNumber(Context context, String prefix, String number, boolean isWhitelist) {
		boolean shouldBlockNumber = true;
		// Rules saved under other profiles play no part, because every check below uses this
		// profile.
		int activeProfile = CalldoradoApplication.getInstance(context).getConfigs().getBlockingConfig().getActiveBlockProfile();
		AppLog.debug("BlockWhitelistDbHandler", "shouldBlockWhitelistNumber()  number = " + prefix + number + ",     isWhitelist = " + isWhitelist + ",    profile = " + activeProfile);
		try {
			if (!isDataAlreadyInDb(new WhitelistEntry(prefix, number, 4, null, isWhitelist, activeProfile, 0))) {
				if (!isWhitelist) {
					// Stripped like the stored values, so the prefix rule compares like with like.
					shouldBlockNumber = shouldPrefixBlock(number == null ? null : number.replaceAll("\\s+", "").replaceAll("\\W+", ""), activeProfile);
				}
			} else {
				AppLog.debug("BlockWhitelistDbHandler", "shouldBlockWhitelistNumber()    number is in DB");
				if (isWhitelist) {
					shouldBlockNumber = false;
				}
			}
		} catch (Exception e) {
			shouldBlockNumber = false;
			AppLog.debug("BlockWhitelistDbHandler", "exception when determining if should block");
		}
		return shouldBlockNumber;
	}
}
