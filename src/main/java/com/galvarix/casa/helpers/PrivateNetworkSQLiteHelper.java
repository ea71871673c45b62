/*
 * Keeps saved private networks (SSID, security and password) in one SQLite table and turns rows
 * back into AccessPoint objects. SQLiteOpenHelper runs onCreate to build the table on first open.
 * On a version change it runs onUpgrade, which drops and rebuilds the table and loses every stored
 * row. Reads go by column position, so both the COLUMNS order and the created table order must
 * stay id, ssid, security, password to match the getString indexes 0 to 3.
 */
package com.galvarix.casa.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galvarix.casa.models.AccessPoint;

import java.util.LinkedList;
import java.util.List;

public class PrivateNetworkSQLiteHelper extends SQLiteOpenHelper {
	private static final String TABLE_PRIVATE_NETWORKS = "PrivateNetworks";
	private static final String KEY_ID = "id";
	private static final String KEY_SSID = "ssid";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SECURITY = "security";
	/**
	 * The order here fixes the cursor indexes used in getNetwork: 0 is id, 1 ssid, 2 security and
	 * 3 password.
	 */
	private static final String[] COLUMNS = { KEY_ID, KEY_SSID, KEY_SECURITY,
			KEY_PASSWORD };
	/**
	 * Raising this value makes the next open call onUpgrade, which drops all saved networks.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "casaDB";

	public PrivateNetworkSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void addNetwork(AccessPoint ap) {
		Log.d("add network", ap.toString());

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_SSID, ap.getSSID());
		values.put(KEY_PASSWORD, ap.getPassword());
		values.put(KEY_SECURITY, ap.getSecurity());

		// No id is put, so AUTOINCREMENT assigns one. The AccessPoint's own id is not updated from
		// the new row.
		db.insert(TABLE_PRIVATE_NETWORKS, null, values);
		db.close();

	}

	public AccessPoint getNetwork(int id) {
		SQLiteDatabase db = this.getReadableDatabase();

		// The id is bound as a selection argument rather than written into the SQL text.
		Cursor cursor = db.query(TABLE_PRIVATE_NETWORKS, /* table */
		COLUMNS, /* column names */
		" id = ?", /* selections */
		new String[] { String.valueOf(id) }, /* selections args */
		null, /* group by */
		null, /* having */
		null, /* order by */
		null); /* limit */

		// An id with no row gives null.
		if (cursor != null && !cursor.moveToFirst()) {
			cursor.close();
			return null;
		}

		AccessPoint ap = new AccessPoint();
		// The integer id column is read as text and parsed back, for example "7" becomes 7.
		ap.setId(Integer.parseInt(cursor.getString(0)));
		ap.setSSID(cursor.getString(1));
		ap.setSecurity(cursor.getString(2));
		ap.setPassword(cursor.getString(3));
		cursor.close();

		Log.d("getNetwork(" + id + ")", ap.toString());

		return ap;
	}

	public List<AccessPoint> getAllNetworks() {
		List<AccessPoint> networks = new LinkedList<AccessPoint>();

		String query = "SELECT  * FROM " + TABLE_PRIVATE_NETWORKS;
		SQLiteDatabase db = this.getWritableDatabase();
		// SELECT * returns columns in table order, which must match the indexes read below. An
		// empty table skips the loop and gives an empty list.
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			do {
				AccessPoint ap = new AccessPoint();
				ap.setId(Integer.parseInt(cursor.getString(0)));
				ap.setSSID(cursor.getString(1));
				ap.setSecurity(cursor.getString(2));
				ap.setPassword(cursor.getString(3));

				networks.add(ap);
			} while (cursor.moveToNext());
		}
		cursor.close();

		Log.d("getAllNetworks()", networks.toString());

		return networks;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The columns are created in the order that getAllNetworks relies on when reading by
		// index.
		String CREATE_PRIVATE_NETWORK_TABLE = "CREATE TABLE "
				+ TABLE_PRIVATE_NETWORKS + " ( " + "id INTEGER PRIMARY KEY AUTOINCREMENT, " // define
																							// id
				+ "ssid TEXT, "
				+ // define ssid
				"security TEXT, " + "password TEXT )";

		db.execSQL(CREATE_PRIVATE_NETWORK_TABLE);
	}

	public void deleteNetwork(AccessPoint ap) {

		SQLiteDatabase db = this.getWritableDatabase();
		// Rows are matched by id alone. An id with no row deletes nothing.
		db.delete(TABLE_PRIVATE_NETWORKS, KEY_ID + " = ?",
				new String[] { String.valueOf(ap.getId()) });
		db.close();

		Log.d("deleteNetwork", ap.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Dropping the table loses every saved network before onCreate builds it empty again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIVATE_NETWORKS);

		this.onCreate(db);
	}

}
