/*
 * Reads, appends to and empties the CustomerActionLogs table. Before inserting, insertAll counts
 * the rows and, above 300, deletes 100 of them, then writes the whole batch inside one
 * transaction. Each method opens its own database handle and closes it. Errors are logged rather
 * than thrown, so a caller sees an empty or partial list, or a write that did not happen.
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
import java.util.Set;

public final class CustomerActionDb extends ActionDbHelper {
	public CustomerActionDb(Context context) {
		super(context);
	}
	
	
	public final List<CustomerAction> loadAll() {
		List<CustomerAction> items = new ArrayList<CustomerAction>();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query("CustomerActionLogs", null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				CustomerAction item = new CustomerAction();
				item.setTimestamp(cursor.getLong(cursor.getColumnIndex("TIME")));
				item.setAppVersion(cursor.getString(cursor.getColumnIndex("APP_VER")));
				item.setActionType(cursor.getString(cursor.getColumnIndex("ACT_TYP")));
				
				// Pairs are read in column order. A null name ends the row's parameters, because
				// insertAll fills pairs from index 0 with no gaps, while a null value skips only
				// that pair. Loaded parameters go into a HashMap, so their stored order is not
				// kept.
				for (int i = 0; i < PID_COLUMNS.length; i++) {
					String pid = cursor.getString(cursor.getColumnIndex(PID_COLUMNS[i]));
					if (pid == null) {
						break;
					}
					String value = cursor.getString(cursor.getColumnIndex(VALUE_COLUMNS[i]));
					if (value == null) {
						continue;
					}
					item.putParam(pid, value);
				}
				items.add(item);
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			LogUtil.error("CustumerActionDB", "getAll DB OPEN ERROR:" + e.toString());
		}
		return items;
	}

	/**
	 * 返回表中的记录行数。
	 */
	private int countRows() {
		// Stays 0 if the count query throws SQLException, and insertAll then skips trimming.
		int all_num = 0;
		Cursor cursor=null;
		SQLiteDatabase db =null;
		String sql = "select count(*) as num" 
			+ " from " + "CustomerActionLogs";
		try {
			db = this.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				all_num = cursor.getInt(0);
			} 
		} catch (SQLException e) {
			LogUtil.error("CustumerActionDB", "clearSomeOld DB OPEN ERROR:" + e.toString());
		}finally{
			if(cursor!=null){cursor.close();}
			if(db!=null){db.close();}
		}
		
			return all_num;
	}
	
	public final void insertAll(List<CustomerAction> items) {
		// An empty list returns before any database work.
		if (items.size() <= 0) {
			return;
		}
		
		try{
			int all_num=countRows();
			LogUtil.debug("customactiondb insert start all_num="+all_num);
			
			// For example, 301 rows lead to deleting 100, leaving 201 before the batch is added,
			// while exactly 300 rows delete nothing.
			int clear_num=100;
			
			// 超过300行时，先删除最早的100行
			if(all_num>300){
				SQLiteDatabase db =null;
				// Deletes up to clear_num rows whose ITEM_ID values the subquery returns.
				String sql = "delete from "+ "CustomerActionLogs" + " where "+"ITEM_ID"+" in (select "+"ITEM_ID"+" from "+ "CustomerActionLogs"+" limit "+clear_num+")";
				try{
					db = getWritableDatabase();
					db.execSQL(sql,new Object[]{});
					LogUtil.debug("customactiondb: succ clearSomeOld"+clear_num );
				}catch (SQLException e){
					LogUtil.error("CustumerActionDB", "clearSomeOld DB OPEN ERROR:" + e.toString());
				}finally{
					if(db!=null){db.close();}
				}
			}

		
			SQLiteDatabase db = getWritableDatabase();
			// The batch is one transaction. If an insert returns -1 the loop breaks, but
			// setTransactionSuccessful still runs, so the rows inserted before the failure are
			// kept.
			db.beginTransaction();
			try {
				for (CustomerAction item : items) {
					ContentValues values = new ContentValues();
					values.put("TIME", item.getTimestamp());
					values.put("APP_VER", item.getAppVersion());
					values.put("ACT_TYP", item.getActionType());
					Set<String> pids = item.getParams().keySet();
					// Pairs are filled from index 0 in the map's iteration order. A map with more
					// than 15 entries overruns the column arrays, the exception is caught below,
					// and the transaction ends unmarked, so nothing in the batch is written.
					int i = 0;
					for (String pid : pids) {
						values.put(PID_COLUMNS[i], pid);
						values.put(VALUE_COLUMNS[i], item.getParams().get(pid));
						i++;
					}
					long insertId = db.insert("CustomerActionLogs", null, values);
					if (insertId == -1) {
						LogUtil.error("CustumerActionDB", "db.insert NG");
						break;
					}
				}
				
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.error("CustumerActionDB", "insert ERROR:" + e.toString());
			} finally {
				// endTransaction commits only when the transaction was marked successful and
				// otherwise rolls back.
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			LogUtil.error("CustumerActionDB", "insert DB OPEN ERROR:" + e.toString());
		}
	}
	
	public final void clearAll() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			// A null where clause deletes every row in the table.
			db.delete("CustomerActionLogs", null, null);
			db.close();
		} catch (Exception e) {
			LogUtil.error("CustumerActionDB", "clear DB OPEN ERROR:" + e.toString());
		}
	}

}
