/*
 * Keeps user records in the local database through an ORMLite DAO for DbUsers taken from the
 * shared DatabaseHelper. Reads look rows up by id, by the DB_srid column, or by name or srid
 * together with u_version, and return the first match. Writes insert, upsert, delete, or zero the
 * srid of every row. Each method catches SQLException and prints it, so a failed call looks like a
 * missing row: null, -1, or no change.
 */
package com.cyritra.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyritra.db.bean.DbUsers;

import java.sql.SQLException;
import java.util.List;

public class UsersDao {
    private DatabaseHelper helper;
    private Dao<DbUsers, Integer> userDaoOpe;
    private Context context;
    public UsersDao(Context context) {
    	this.context = context;
        helper = DatabaseHelper.getHelper(context);
        userDaoOpe = helper.getDao(DbUsers.class);
    }
    /**
     * 给user表增值
     * @param data
     */
    public void add( DbUsers data){
        try {
            // Inserts only when no row with this record's id is stored yet, so it never overwrites
            // an existing user; updategrade does the overwrite.
            userDaoOpe.createIfNotExists(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * 查询user表中的数据
     * @param position
     * @return
     */
    public DbUsers get( int position){
        try {
            // The argument is used as the row id, not as a list position; an unknown id gives
            // null.
            return userDaoOpe.queryForId(position);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 查询user表中的数据
     * @param Srid
     * @return
     */
    public int queryUserId(int Srid){
    	List<DbUsers> d = null;
        try {
        	 Where<DbUsers, Integer> r = userDaoOpe.queryBuilder()
                     .where()  
                     .eq("DB_srid", Srid);
            d = r.query();
            
            // Returns the id of the first user whose srid matches; no match, or a database error,
            // gives -1 as the not-found value.
            if(d.size() > 0){
  		    	 return d.get(0).getId();
  		     } 

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /** 查询user表中的数据 **/
    public DbUsers queryName( int version, String name){
    	List<DbUsers> d = null;
        try {
        	 // Name and version must both match; note that the version column is u_version rather
        	 // than a DB_ name.
        	 Where<DbUsers, Integer> r = userDaoOpe.queryBuilder()
                     .where()
                     .eq("DB_name", name)
                     .and()
                     .eq("u_version", version)
                     ;
        	// now combine 2 where clauses into 1
            d = r.query();
            if(d.size() <= 0){
  		    	 return null;
  		     }  
            return d.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
		return null;
    }
    
	/**
	 * 为数据库插入数据
	 * 
	 * @param data
	 */
	public void updategrade(DbUsers data) {
		try {
			// Inserts the user if its id is new, otherwise updates that row in place.
			userDaoOpe.createOrUpdate(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateSrid(){
		 /** 先获取UpdateBuilder对象 */
		UpdateBuilder<DbUsers, Integer> ub = userDaoOpe.updateBuilder();
	
		try {
			// No where clause is set, so DB_srid is reset to 0 for every user row.
			ub.updateColumnValue("DB_srid", 0);
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
    public void deleteAll(){
        try {
            // Reads all rows first and then deletes that list.
            userDaoOpe.delete(queryAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
    public List<DbUsers> queryAll(){
        List<DbUsers> data=null;
        try {
            data=userDaoOpe.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return data;
    }

    /*查询*/
    public DbUsers query(int version, int defSrsrid) {
    	List<DbUsers> d = null;
        try {
        	 // Finds a user by srid within one version; only the first match is returned, and null
        	 // when there is none.
        	 Where<DbUsers, Integer> r = userDaoOpe.queryBuilder()
                     .where()
                     .eq("DB_srid", defSrsrid)
            	     .and()
                     .eq("u_version", version)
                     ;
        	// now combine 2 where clauses into 1
            d = r.query();
            
            if(d.size() <= 0) {
  		    	 return null;
            }
            
            return d.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
		return null;
	}

	public void deleteUser(int version, int userid) {
		List<DbUsers> d = null;
        try {
        	 Where<DbUsers, Integer> r = userDaoOpe.queryBuilder()
                     .where()  
                     .eq("DB_id", userid).and().eq("u_version", version);
            // now combine 2 where clauses into 1
            d = r.query();
            
            // Deletes only the first row that matches both the id and the version; no match leaves
            // the table unchanged.
            if(d.size() > 0){
  		    	 userDaoOpe.delete(d.get(0));
  		     } 

        } catch (SQLException e) {
            e.printStackTrace();
        }
	}

}
