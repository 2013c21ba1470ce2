/*
 * Opens the SQLite database that holds two action-log tables and rebuilds both from scratch
 * whenever the schema version changes. UsrActionLogs has five fixed text parameter columns.
 * CustomerActionLogs has fifteen name/value column pairs built from PID_COLUMNS and VALUE_COLUMNS,
 * where index i of one array pairs with index i of the other. Subclasses inherit this schema and
 * these arrays, and the class also supplies a timestamp formatter and a device id/model collector.
 */
package cn.welravia.android.usragent.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import cn.welravia.android.usragent.DeviceUuid;
import cn.welravia.android.usragent.util.LogUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class ActionDbHelper extends SQLiteOpenHelper {

	/**
	 * PID_COLUMNS and VALUE_COLUMNS must keep the same length, because onCreate reads
	 * VALUE_COLUMNS at every PID_COLUMNS index.
	 */
	protected final static String[] PID_COLUMNS = new String[] { "PID0", "PID1",
		"PID2", "PID3", "PID4", "PID5", "PID6", "PID7", "PID8", "PID9",
		"PID10", "PID11", "PID12", "PID13", "PID14", };

	protected final static String[] VALUE_COLUMNS = new String[] { "PVAL0", "PVAL1",
		"PVAL2", "PVAL3", "PVAL4", "PVAL5", "PVAL6", "PVAL7", "PVAL8", "PVAL9",
		"PVAL10", "PVAL11", "PVAL12", "PVAL13", "PVAL14", };
	
	public ActionDbHelper(Context context) {
		// Raising this version number makes onUpgrade run on existing installs, and that deletes
		// every stored log.
		super(context, "UsrAction.db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtil.debug("UsrActionDB onCreate");
		
		String usrAction = "CREATE TABLE IF NOT EXISTS UsrActionLogs ( ITEM_ID INTEGER primary key autoincrement,TIME INTEGER, APP_VER TEXT, ACT_TYP TEXT, PARAMS1 TEXT, PARAMS2 TEXT, PARAMS3 TEXT, PARAMS4 TEXT, PARAMS5 TEXT)";
		db.execSQL(usrAction);
		
		LogUtil.debug("CustumerActionDB onCreate");
		
		String customAction = "CREATE TABLE IF NOT EXISTS CustomerActionLogs ( ITEM_ID INTEGER primary key autoincrement,TIME INTEGER, APP_VER TEXT, ACT_TYP TEXT, ";
		// The loop stops one pair short so that the last pair can close the column list with ")"
		// instead of a trailing comma.
		for (int i = 0; i < PID_COLUMNS.length - 1; i++) {
			customAction += PID_COLUMNS[i] + " TEXT, " + VALUE_COLUMNS[i] + " TEXT, ";
		}
		customAction += PID_COLUMNS[PID_COLUMNS.length - 1] + " TEXT, " + VALUE_COLUMNS[PID_COLUMNS.length - 1] + " TEXT) ";
		db.execSQL(customAction);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are dropped, not migrated, so an upgrade loses all logged rows.
        db.execSQL("DROP TABLE IF EXISTS UsrActionLogs");
        db.execSQL("DROP TABLE IF EXISTS CustomerActionLogs");
        onCreate(db);
	}

	public static String formatTime(long timestamp) {
		// A zero timestamp gives "-" rather than a formatted date.
		if (timestamp != 0) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return f.format(new Timestamp(timestamp));
			
		}
		return "-";
	}

	public static DeviceInfo collectDeviceInfo(Context context) {
		DeviceInfo info = new DeviceInfo();
		// A DeviceUuid is constructed with the context before the static getDeviceUuid is read,
		// and the instance itself is not kept.
		new DeviceUuid(context);
		info.deviceId = DeviceUuid.getDeviceUuid();
		info.model = Build.MANUFACTURER + " " + Build.MODEL;
		// Any ampersand in the manufacturer or model becomes an underscore, so "A&B X1" is stored
		// as "A_B X1".
		info.model = info.model.replace("&", "_");
		
		return info;
		
	}

	public static final class DeviceInfo {
		public String deviceId = "";
		public String model = "";
		
	}
}
