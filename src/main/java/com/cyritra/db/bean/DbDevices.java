/*
 * Maps one row of the ORMLite table JI_DEV_table, holding a generated id, a user number, a uuid
 * string, a version, DB_drid and two key strings. Besides plain accessors, it writes itself as a
 * comma-separated line of version, user id, uuid and key, and fromSrDeviceRepresentation reads
 * that same four-field order back into a new object.
 */
package com.cyritra.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="JI_DEV_table")
public class DbDevices {
	
	@DatabaseField(generatedId=true)
	private int id;
	@DatabaseField(columnName="DB_uid")
	private int DB_uid;
	@DatabaseField(columnName="DB_uuid")
	private String DB_uuid;
	@DatabaseField(columnName="DB_drid")
	private int DB_drid;
	@DatabaseField(columnName="DB_version")
	private int DB_version;
	/**
	 * With no columnName given, ORMLite names the column after the field.
	 */
	@DatabaseField
	private String DB_dkey;
	@DatabaseField
	private String DB_ekey;

	
	public DbDevices(){
	}
	
	/**
	 * The single key fills both DB_dkey and DB_ekey, DB_drid stays 0 and id stays 0 until the
	 * generated id is assigned.
	 */
	public DbDevices(int v,int userid,String uuid,String key){
		this.DB_version=v;
		this.DB_uid = userid;
		this.DB_uuid=uuid;
		this.DB_dkey = key;
		this.DB_ekey = key;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setUserid(int sid){
		this.DB_uid= sid;
	}
	public int getUserid(){
		return DB_uid;
	}
	public void setDBDrid(int rid){
		this.DB_drid=rid;
	}
	public int getDBDrid(){
		return DB_drid;
	}
	public void setDBuuid(String uuid){
		this.DB_uuid=uuid;
	}
	public String getDBuuid(){
		return DB_uuid;
	}	
	public void setDBversion(int v){
		this.DB_version=v;
	}
	public int getDBversion(){
		return DB_version;
	}
	public void setDBdkey(String dkey){
		this.DB_dkey=dkey;
	}
	public String getDBdkey(){
		return DB_dkey;
	}
	public void setDBekey(String ekey){
		this.DB_ekey=ekey;
	}
	public String getDBekey(){
		return DB_ekey;
	}
    @Override
    public String toString() {
        return ("TBDevice [id="+id+", uid="+DB_uid+", uuid="+DB_uuid+", drid="+DB_drid+
				", version=" + DB_version +", dekey=" +DB_dkey+", enkey="+DB_ekey+"]"+"\n");//id,uid,uuid,drid,version,dekey,enkey
    }
	
    /**
     * DB_drid, DB_ekey and id are left out, so version 1, uid 7, uuid "a1" and key "k" give
     * "1,7,a1,k\n".
     */
    public String getDeviceRepresentation() {
        StringBuilder sb = new StringBuilder();

        sb.append(DB_version).append(",");
        sb.append(DB_uid).append(",");
        sb.append(DB_uuid).append(",");
        sb.append(DB_dkey);

        return sb.toString() + "\n";
    }
    /**
     * Fewer than four fields throws ArrayIndexOutOfBoundsException, non-numeric first two fields
     * throw NumberFormatException, and a comma inside the uuid or key shifts the fields. A
     * trailing newline is not stripped and stays in the key.
     */
    public static DbDevices fromSrDeviceRepresentation(String representation) {
        String[] fields = representation.split(",");
        DbDevices device = new DbDevices();
        device.setDBversion(Integer.parseInt(fields[0]));
        device.setUserid(Integer.parseInt(fields[1]));
        device.setDBuuid(fields[2]);
        device.setDBdkey(fields[3]);
        // The line carries only one key, so it fills both key fields as the constructor does.
        device.setDBekey(fields[3]);
        return device;
    }

}
