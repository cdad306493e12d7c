/*
 * Stores and looks up device records in the local database through an ORMLite DAO for DbDevices
 * taken from the shared DatabaseHelper. Lookups filter on the DB_uid, DB_uuid, DB_drid and
 * DB_version columns and return the first match, a list, or null. Deletions and the bulk drid
 * reset use builders over the same columns. Each method catches SQLException and prints its stack
 * trace, so callers see a failure only as null or as no change.
 */
package com.cyritra.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyritra.db.bean.DbDevices;

import java.sql.SQLException;
import java.util.List;

public class DeviceDao {

	private String TAG = "DeviceDao";
	private DatabaseHelper helper;
	/**
	 * Typed DAO for DbDevices rows with an Integer id; every query, insert, update and delete
	 * below goes through it.
	 */
	private Dao<DbDevices, Integer> devideDaoOpe;

	/**
	 * dao的初始化
	 * @param context
	 */
	@SuppressWarnings("unchecked")
	public DeviceDao(Context context) {
		helper = DatabaseHelper.getHelper(context);
		// The DAO is fetched once here, and each instance reuses it for all later calls.
		devideDaoOpe = helper.getDao(DbDevices.class);
	}

	/** 添加设备对象 **/
	public void add(DbDevices data) {
		try {
			devideDaoOpe.create(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteAll() {
		try {
			// Loads every row first and then deletes that collection, so this costs a full read
			// before the delete.
			devideDaoOpe.delete(queryAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/*** 获取所有设备对象 ***/
	public List<DbDevices> queryAll() {
		List<DbDevices> data = null;
		try {
			data = devideDaoOpe.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}

	/*** 设备信息缓存 **/
	public void update(DbDevices data) {
		try {
			// Inserts the record when its id is not yet stored and otherwise overwrites that row,
			// which is why this serves as the cache write.
			devideDaoOpe.createOrUpdate(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** 通过uuid获取设备对象 **/
	public DbDevices queryUUID(String uuid) {
		try {

			Where<DbDevices, Integer> where = devideDaoOpe.queryBuilder().where()
					.eq("DB_uuid", uuid);
			List<DbDevices> data = where.query();
			// Several rows may share a uuid; only the first one returned is used, and an empty
			// result gives null.
			if (data.size() <= 0)
				return null;

			return data.get(0);

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 通过user id和Drid来获取设备对象 **/
	public DbDevices query(int userid, int Drid) {
		try {
			// A row matches only when both the user id and the drid are equal to the arguments.
			Where<DbDevices, Integer> where = devideDaoOpe.queryBuilder().where()
					.eq("DB_uid", userid).and().eq("DB_drid", Drid);

			List<DbDevices> dd = where.query();
			
			if (dd.size() <= 0) {
				return null;
			} 
			
			return dd.get(0);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/*** 通过搜索 version 和 userid 和 uuid 来获取设备对象 ****/
	public DbDevices queryDevice(int version, int userid, String uuid) {
		try {

			Where<DbDevices, Integer> where = devideDaoOpe.queryBuilder().where()
					.eq("DB_uid", userid).and().eq("DB_uuid", uuid)
					.and().eq("DB_version", version);

			List<DbDevices> dd = where.query();

			if (dd.size() <= 0)
				return null;

			return dd.get(0);

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*** 通过搜索 version 和 userid 来获取设备对象 ****/
	public List<DbDevices> queryDevices(int version, int userid) {
		try {

			Where<DbDevices, Integer> where = devideDaoOpe.queryBuilder().where()
					.eq("DB_uid", userid).and().eq("DB_version", version);

			List<DbDevices> dd = where.query();

			// An empty match gives null rather than an empty list, so callers must check for null
			// before iterating.
			if (dd.size() <= 0)
				return null;

			return dd;

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 通过userid获取设备对象 **/
	public List<DbDevices> queryAllUUID(int userid) {
		try {

			Where<DbDevices, Integer> where = devideDaoOpe.queryBuilder()
					.where().eq("DB_uid", userid);
			List<DbDevices> data = where.query();
			if (data.size() <= 0)
				return null;

			return data;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 通过 version 和 userid 和 uuid 来删除设备对象 ****/
	public void delete(int version, int userid, String uuid) {
		DeleteBuilder<DbDevices, Integer> deleteBuilder = null;
		try {
			deleteBuilder = devideDaoOpe.deleteBuilder();
			// Removes only rows that match all three of user id, uuid and version; with no match
			// nothing is deleted.
			deleteBuilder.where().eq("DB_uid", userid).and()
					.eq("DB_uuid", uuid).and().eq("DB_version", version);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	public void updateDrid() {
		/** 先获取UpdateBuilder对象 */
		UpdateBuilder<DbDevices, Integer> ub = devideDaoOpe.updateBuilder();
		/** 将所有设备的 drid 清零 */
		try {
			// The builder has no where clause, so DB_drid becomes 0 in every row of the table, not
			// just one user's rows.
			ub.updateColumnValue("DB_drid", 0);
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteDevs(int version, int userid) {
		DeleteBuilder<DbDevices, Integer> deleteBuilder = null;
		try {
			deleteBuilder = devideDaoOpe.deleteBuilder();
			// Removes every device of one user for one version, unlike delete, which also narrows
			// the match by uuid.
			deleteBuilder.where().eq("DB_uid", userid).and()
					.eq("DB_version", version);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
