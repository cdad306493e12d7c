/*
 * Maps one row of the ORMLite table users_table, with a generated id stored in column DB_id, a
 * version, a unique name, a password and DB_srid. It writes itself as a comma-separated line of
 * version, id, name and password, and fromSrUserRepresentation reads that same order back, so
 * DB_srid is never carried through the line and stays 0 after parsing.
 */
package com.cyritra.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "users_table")
public class DbUsers {
	@DatabaseField(columnName = "DB_id",generatedId = true)
	private int id;
	@DatabaseField(columnName = "u_version")
	private int u_version;
	/**
	 * The unique constraint makes the database reject a second row with the same name.
	 */
	@DatabaseField(columnName = "DB_name",unique=true)
	private String DB_name;
	@DatabaseField(columnName = "DB_pwd")
	private String DB_pwd;
	@DatabaseField(columnName = "DB_srid")
	private int DB_srid;

	public DbUsers() {
	}

	/**
	 * DB_srid is not set here and stays 0.
	 */
	public DbUsers(int v,int userid, String username, String password) {
		this.u_version=v;
		this.id = userid;
		this.DB_name = username;
		this.DB_pwd = password;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getUversion(){
		return u_version;
	}
	public void setUversion(int ver){
		this.u_version=ver;
	}

	public void setDBSrid(int rid){
		this.DB_srid = rid;
	}
	public int getDBSrid(){
		return DB_srid;
	}
	
	public void setDBUname(String name) {
		this.DB_name = name;
	}
	public String getDBUname() {
		return DB_name;
	}
	
	public void setDBpwd(String pwd) {
		this.DB_pwd = pwd;
	}
	public String getDBpwd() {
		return DB_pwd;
	}

    @Override
    public String toString() {
        return ("User [id="+id+", ver="+u_version+", srid="+DB_srid+", name="+DB_name+", pwd="+DB_pwd+"]"+"\n");//(id ver srid name pwd)
    }

    /**
     * Version 2, id 5, name "u1" and password "p" give "2,5,u1,p\n", with DB_srid omitted.
     */
    public String getUserRepresentation() {
        StringBuilder sb = new StringBuilder();

        sb.append(u_version).append(",");
        sb.append(id).append(",");
        sb.append(DB_name).append(",");
        sb.append(DB_pwd);

        return sb.toString() + "\n";
    }
    /**
     * Fewer than four fields or non-numeric first two fields throw, and a trailing newline left on
     * the input stays in the password.
     */
    public static DbUsers fromSrUserRepresentation(String representation) {
        String[] fields = representation.split(",");
        DbUsers user = new DbUsers();
        user.setUversion(Integer.parseInt(fields[0]));
        user.setId(Integer.parseInt(fields[1]));
        user.setDBUname(fields[2]);
        user.setDBpwd(fields[3]);
        return user;
    }
}
