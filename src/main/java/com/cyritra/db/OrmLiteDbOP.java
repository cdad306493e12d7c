/*
 * Resolves a username and version to a user row id through UsersDao, then uses that id to add,
 * look up, update or delete device rows in DeviceDao, keyed by version and uuid or by srdrid.
 * Almost every device method calls queryUserId first, so the user must already exist, for example
 * after addUserInform. The fields listUser, device and devChange hold the row each method last
 * fetched, and i supplies ids for new device rows.
 */
package com.cyritra.db;

import android.content.Context;
import android.util.Log;

import com.cyritra.db.bean.DbDevices;
import com.cyritra.db.bean.DbUsers;

import java.util.List;

public class OrmLiteDbOP {

	private UsersDao mUsersDao;
	private DbUsers listUser, userll;
	private DeviceDao mDeviceDao;
	private DbDevices device, devChange;
	private Context ctx;
	/**
	 * Counts per instance, so each new OrmLiteDbOP starts handing out device ids again from 0.
	 */
	private int i = 0;
	private String TAG = "QueryDB";

	/**
	 * Both DAOs are built once and reused; queryDevice(int, String, String) and delUserAndDevs
	 * create their own DAO instead.
	 */
	public OrmLiteDbOP(Context context) {
		this.ctx = context;
		mDeviceDao = new DeviceDao(ctx);
		mUsersDao = new UsersDao(ctx);
	}

	/**
	 * Two lookups: the user name becomes a row id, then the device is found by version, that id
	 * and uuid; the result is also kept in the device field.
	 */
	public DbDevices queryDevice(int version, String uuid, String user) {
		int userid = queryUserId(version, user);
		DeviceDao sqliteManager = new DeviceDao(ctx);
		device = sqliteManager.queryDevice(version, userid, uuid);
		return device;
	}

	public List<DbDevices> queryDevices(int version, String username) {
		int userid = queryUserId(version, username);
		return mDeviceDao.queryDevices(version, userid);
	}

	/**
	 * The same key goes into both the decrypt and the encrypt key columns, as in
	 * addDownloadDevice.
	 */
	public void addDeviceWlantest(String user, String uui, int version,
			String AESKEY) {
		DbDevices dev = new DbDevices();
		// Post-increment: the first device added by this instance gets id 0 and the next gets 1.
		dev.setId(i++);
		dev.setDBuuid(uui);
		dev.setDBversion(version);
		// queryUserId reads the id straight from the fetched user row, so the user must exist for
		// this version.
		dev.setUserid(queryUserId(version, user));
		dev.setDBdkey(AESKEY);
		dev.setDBekey(AESKEY);
		mDeviceDao.add(dev);
	}

	/**
	 * Stores only uuid, version and owner; the key columns are not set here.
	 */
	public void addDeviceWlan(String user, String uuid, int version) {
		DbDevices dev = new DbDevices();
		dev.setId(i++);
		dev.setDBuuid(uuid);
		dev.setDBversion(version);
		dev.setUserid(queryUserId(version, user));
		mDeviceDao.add(dev);
	}

	/**
	 * 下载完成之后加入设备信息
	 * 
	 * @param version
	 * @param user
	 * @param uuid
	 * @param AESKEY
	 */
	public void addDownloadDevice(int version, String user, String uuid,
			String AESKEY) {

		DbDevices dev = new DbDevices();
		dev.setId(i++);
		dev.setDBuuid(uuid);
		dev.setDBversion(version);
		dev.setUserid(queryUserId(version, user));
		dev.setDBdkey(AESKEY);
		dev.setDBekey(AESKEY);
		mDeviceDao.add(dev);
	}

	public int queryUserSrid(int version, String username) {
		listUser = mUsersDao.queryName(version, username);
		return listUser.getDBSrid();
	}

	public int queryDeviceDrid(int version, String uuid, String user) {
		device = queryDevice(version, uuid, user);
		return device.getDBDrid();
	}

	public void addUserInform(String username, String pwd, int version) {
		DbUsers u = new DbUsers();
		u.setDBUname(username);
		u.setDBpwd(pwd);
		u.setUversion(version);
		mUsersDao.add(u);
	}

	/**
	 * Only a positive srid is written, and only when the user was found; newSrid 0 just logs a
	 * message.
	 */
	public void UpDateUserRID(int version, String username, int newSrid) {
		listUser = mUsersDao.queryName(version, username);
		if (newSrid > 0 && listUser != null) {
			listUser.setDBSrid(newSrid);
			mUsersDao.updategrade(listUser);
		} else {
			Log.d(TAG, "=====> list user == null ");
		}
	}

	public void UpDateDeviceDRID(int version, String user, String uuid,
			int newDrid) {
		device = queryDevice(version, uuid, user);
		if (newDrid > 0 && device != null) {
			device.setDBDrid(newDrid);
		}

		// The update runs whatever the check decided, so with newDrid 0 the row is written back
		// unchanged.
		mDeviceDao.update(device);
	}

	public void UpDateDevice(int version, String user, String uuid, String initkey) {
		devChange = queryDevice(version, uuid, user);

		devChange.setDBdkey(initkey);
		devChange.setDBekey(initkey);

		mDeviceDao.update(devChange);

	}

	public void UpDateDeviceNewKey(int version, String user, String uuid,
			String new_codekey) {
		devChange = queryDevice(version, uuid, user);
		// Only the decrypt key changes; the stored encrypt key stays as it was.
		devChange.setDBdkey(new_codekey);

		mDeviceDao.update(devChange);
	}

	public void UpDateDevice(DbDevices dev) {
		mDeviceDao.update(dev);
	}

	/**
	 * Takes the user row id directly, skipping the name lookup.
	 */
	public void UpDateDevice(int version, int userid, String uuid,
			String enkey) {
		devChange = mDeviceDao.queryDevice(version, userid, uuid);

		devChange.setDBdkey(enkey);
		devChange.setDBekey(enkey);
		mDeviceDao.update(devChange);
	}

	public int queryUserId(int version, String username) {
		DbUsers dbUsers = mUsersDao.queryName(version, username);
		return dbUsers.getId();
	}

	public DbUsers queryUser(int version, String username) {
		return mUsersDao.queryName(version, username);
	}
	
	/**
	 * Finds the user by srid rather than by name; used by queryDevice(int, int, int).
	 */
	private DbUsers queryUser(int version, int srSrid) {
		return mUsersDao.query(version, srSrid);
	}

	public int queryDeviceVersion(int version, String user, String uuid) {
		DbDevices devic = queryDevice(version, uuid, user);
		return devic.getDBversion();
	}

	public String queryDeviceDekey(int version, String user, String uuid) {
		DbDevices devic = queryDevice(version, uuid, user);
		return devic.getDBdkey();
	}

	public String queryDeviceEnkey(int version, String user, String uuid) {
		DbDevices devic = queryDevice(version, uuid, user);
		return devic.getDBekey();
	}

	/**
	 * 查询设备解密 key
	 * 
	 * @param version
	 * @param user
	 * @param srdrid
	 * @return
	 */
	public String queryDeviceDekey(int version, String user, int srdrid) {
		DbDevices devic = queryDevice(version, user, srdrid);
		return devic.getDBdkey();
	}

	/**
	 * 查询设备对象
	 * 
	 * @param version
	 * @param user
	 * @param srdrid
	 * @return
	 */
	public DbDevices queryDevice(int version, String user, int srdrid) {
		int userid = queryUser(version, user).getId();
		return mDeviceDao.query(userid, srdrid);
	}
	
	public DbDevices queryDevice(int version, int srSrid, int srDrid) {
		DbUsers dbUsers = queryUser(version, srSrid);
		int userid = dbUsers.getId();
		return mDeviceDao.query(userid, srDrid);
	}

	public void queryallUser() {
		List<DbUsers> userll = mUsersDao.queryAll();
		Log.i(TAG, userll.toString() + "\n");
	}

	public void queryallTBDevice() {
		List<DbDevices> devll = mDeviceDao.queryAll();
		Log.i(TAG, devll.toString() + "\n");
	}

	public void delallUser() {
		mUsersDao.deleteAll();
	}

	public void delallDevices() {
		mDeviceDao.deleteAll();
	}

	public void delDevices(int version, String username, String uuid) {
		int userid = queryUserId(version, username);
		mDeviceDao.delete(version, userid, uuid);
	}

	/**
	 * For callers that already hold the user row id.
	 */
	public DbDevices queryDevice(int version, int cur_userid, String devuuid) {

		return mDeviceDao.queryDevice(version, cur_userid, devuuid);

	}

	public void clearSridDrid() {
		mUsersDao.updateSrid();
		mDeviceDao.updateDrid();
	}

	/**
	 * As in queryDevices, the version only selects the user; queryAllUUID receives just the user
	 * id.
	 */
	public List<DbDevices> queryListDevices(int version, String username) {
		int userid = queryUserId(version, username);
		return mDeviceDao.queryAllUUID(userid);
	}

	/**
	 * The user id is resolved before anything is deleted, because the lookup needs the user row;
	 * devices go first, then the user.
	 */
	public void delUserAndDevs(int version, String username) {
		int userid = queryUserId(version, username);
		mDeviceDao.deleteDevs(version, userid);
		UsersDao dao = new UsersDao(ctx);
		dao.deleteUser(version, userid);
	}

	/**
	 * Same as delUserAndDevs, but the user row is kept.
	 */
	public void delDevsOfUser(int version, String username) {
		int userid = queryUserId(version, username);
		mDeviceDao.deleteDevs(version, userid);
	}
}
