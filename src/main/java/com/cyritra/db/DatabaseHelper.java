/*
 * Single OrmLite helper for jieli_devices.db, which holds the DbUsers and DbDevices tables.
 * onCreate creates both tables. onUpgrade drops both tables and rebuilds them through onCreate, so
 * stored rows are lost on a version change. getDao catches SQLException and returns null instead,
 * so callers need no try block.
 */
package com.cyritra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyritra.db.bean.DbDevices;
import com.cyritra.db.bean.DbUsers;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * users_table与JI_DEV_table两张表的OrmLite数据库
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DB_NAME = "jieli_devices.db";
	private static final int DB_VERSION = 1;
	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized, so concurrent first calls still build only one instance. Later calls ignore
	 * their context, and the application context is kept instead of the caller's.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, DbUsers.class);
			TableUtils.createTable(connectionSource, DbDevices.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			// The true flag tells dropTable to ignore errors, so a table that does not exist does
			// not stop the rebuild.
			TableUtils.dropTable(connectionSource, DbUsers.class, true);
			TableUtils.dropTable(connectionSource, DbDevices.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// DAO在try之外调用，这里不抛出SQLException
	@SuppressWarnings("rawtypes")
	@Override
	public Dao getDao(Class clazz) {
		try {
			return super.getDao(clazz);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
