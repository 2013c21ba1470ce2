/*
 * Reads, appends to and empties the UsrActionLogs table, mapping UsrAction's parameter list onto
 * the fixed PARAMS1 to PARAMS5 columns. insertAll trims the table by 100 rows when it holds more
 * than 300, then writes the batch in one transaction. Each method opens and closes its own
 * database handle and logs errors instead of throwing them, so callers can receive an empty list
 * or find that nothing was written.
 */
package cn.welravia.android.usragent.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.welravia.android.usragent.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public final class UsrActionDb extends ActionDbHelper {
	
	public UsrActionDb(Context context) {
		super(context);
	}

	public final List<UsrAction> loadAll() {
		List<UsrAction> items = new ArrayList<UsrAction>();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query("UsrActionLogs", null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				UsrAction item = new UsrAction();
				item.timestamp = cursor.getLong(cursor.getColumnIndex("TIME"));
				item.appVersion = cursor.getString(cursor.getColumnIndex("APP_VER"));
				item.actionType = cursor.getString(cursor.getColumnIndex("ACT_TYP"));
				// Trailing null columns are dropped; a null before a stored param keeps its place.
				String param1 = cursor.getString(cursor.getColumnIndex("PARAMS1"));
				String param2 = cursor.getString(cursor.getColumnIndex("PARAMS2"));
				String param3 = cursor.getString(cursor.getColumnIndex("PARAMS3"));
				String param4 = cursor.getString(cursor.getColumnIndex("PARAMS4"));
				String param5 = cursor.getString(cursor.getColumnIndex("PARAMS5"));
				String[] params = { param1, param2, param3, param4, param5 };
				int count = params.length;
				// For example, columns "a", null, "c", null, null give a count of 3 and the list
				// ["a", null, "c"].
				while (count > 0 && params[count - 1] == null) {
					count--;
				}
				for (int i = 0; i < count; i++) {
					item.params.add(params[i]);
				}
				items.add(item);
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			LogUtil.error("UsrActionDB", "getAll DB OPEN ERROR:" + e.toString());
		}
		return items;
	}

	/**
	 * 返回表中的记录行数。
	 */
	private int countRows() {
		// Stays 0 if the count query throws SQLException, so insertAll then skips trimming.
		int all_num = 0;
		
		SQLiteDatabase db =null;
		Cursor cursor=null;
		String sql = "select count(*) as num" 
			+ " from " + "UsrActionLogs";
		try {
			db = this.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				all_num = cursor.getInt(0);
			} 
		}catch (SQLException e) {
			LogUtil.error("UsrActionDB", "clearSomeOld DB OPEN ERROR:" + e.toString());
		}finally{
			if(cursor!=null){cursor.close();}
			if(db!=null){db.close();}
		}
		
		return all_num;
	}
	
	public final void insertAll(List<UsrAction> items) {
		// An empty list returns before any database access.
		if (items.size() <= 0) {
			return;
		}
		
		try{
			int all_num=countRows();
			LogUtil.debug("usractiondb insert start all_num="+all_num);
			
			// For example, 350 rows shrink to 250 before the new batch goes in, while exactly 300
			// rows are left alone.
			int clear_num=100;
			
			// 超过300行时，先删除最早的100行
			if(all_num>300){
				SQLiteDatabase db =null;
				// Removes up to clear_num rows whose ITEM_ID values the subquery selects.
				String sql = "delete from "+ "UsrActionLogs" + " where "+"ITEM_ID"+" in (select "+"ITEM_ID"+" from "+ "UsrActionLogs"+" limit "+clear_num+")";
				try{
					db = getWritableDatabase();
					db.execSQL(sql,new Object[]{});
					LogUtil.debug("usragentdb: succ clearSomeOld"+clear_num );
				}catch (SQLException e){
					LogUtil.error("UsrActionDB", "clearSomeOld DB OPEN ERROR:" + e.toString());
				}finally{
					if(db!=null){db.close();}
				}
			}

		
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				for (UsrAction item : items) {
					// Parameters beyond the fifth are not stored. With two parameters, PARAMS3 to
					// PARAMS5 stay null, and loadAll later trims those null columns off the end.
					String[] params = new String[5];
					for (int i = 0; i < 5 && i < item.params.size(); i++) {
						params[i] = item.params.get(i);
					}
					ContentValues values = new ContentValues();
					values.put("TIME", item.timestamp);
					values.put("APP_VER", item.appVersion);
					values.put("ACT_TYP", item.actionType);
					values.put("PARAMS1", params[0]);
					values.put("PARAMS2", params[1]);
					values.put("PARAMS3", params[2]);
					values.put("PARAMS4", params[3]);
					values.put("PARAMS5", params[4]);
					long insertId = db.insert("UsrActionLogs", null, values);
					// Breaking here still reaches setTransactionSuccessful, so the rows inserted
					// before the failed one are committed.
					if (insertId == -1) {
						LogUtil.error("UsrActionDB", "db.insert NG");
						break;
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.error("UsrActionDB", "insert ERROR:" + e.toString());
			} finally {
				// endTransaction commits when the transaction was marked successful and rolls back
				// when an exception skipped that call.
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			LogUtil.error("UsrActionDB", "insert DB OPEN ERROR:" + e.toString());
		}
	}
	
	public final void clearAll() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			// A null where clause deletes all rows in the table.
			db.delete("UsrActionLogs", null, null);
			db.close();
		} catch (Exception e) {
			LogUtil.error("UsrActionDB", "clear DB OPEN ERROR:" + e.toString());
		}
		
	}

}
