/*
 * Persists a list of file path items in a local SQLite table, one row per item holding its id,
 * parent id, sub-item checksum, visit flag and raw data blob. The constructor creates the database
 * file and leaves it closed, so callers must call open() before reading or writing and close()
 * when done. Every operation shares the single dbWritable handle. saveFilePathItemList replaces
 * the whole table inside one transaction, getFilePathItemList rebuilds items from the stored
 * blobs, and the single-row methods insert, update or delete by id.
 */
package com.jieli.transport.hub;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class MyDatabase {
	private static String TAG = "MyDatabase";
	
    /**
     * Raising this version makes onUpgrade drop the table, which discards all saved items.
     */
    private static final int DB_VERSION = 1;
    /*** 数据库存放名字 ***/
    private static final String DB_NAME = "remote_filenames.db";

    /*** 表名称 ***/
    private static final String FILE_PATH_ITEMS_TABLE = "file_path_items";
    
    /**
     * Single handle shared by every method. It is assigned by onCreate, the constructor and
     * open(), and most methods check it with isOpen() before use.
     */
    private SQLiteDatabase dbWritable = null;
    
    private MyDBOpenHelper dbOpenHelper = null;
    private Context mContext;
	/**
	 * Resolved once so open() can reopen the same file directly, without going through the helper.
	 */
	private String mDbPath;
    
     public MyDatabase(Context ctx) {
    	 super();

    	 mContext = ctx;
    	 mDbPath = mContext.getDatabasePath(DB_NAME).getAbsolutePath();

    	 /*** 创建/打开本地数据库 ***/
    	 dbOpenHelper = new MyDBOpenHelper(mContext, DB_NAME, null , DB_VERSION);
 		 // Opening through the helper creates the file on first run. The handle is closed right
 		 // away, so a new instance always starts closed.
 		 dbWritable = dbOpenHelper.getWritableDatabase();
 		 if (dbWritable != null && dbWritable.isOpen()) {
 			 dbWritable.close();
 	     }
     }
     
 	/**
 	 * Reopens only when no handle is open, so repeated calls reuse the current handle.
 	 */
 	public void open() {
 		if (dbWritable == null || !dbWritable.isOpen())
 			dbWritable = SQLiteDatabase.openDatabase(mDbPath, null,
 					SQLiteDatabase.OPEN_READWRITE);
 	}
 	
 	public void close() {
 		if (dbWritable != null && dbWritable.isOpen()) {
 			dbWritable.close();
 		}
 	}
 	
 	public boolean isOpen() {
 		if (dbWritable != null)
 	       return dbWritable.isOpen();
 		else 
 		   return false;
 	}
 	
 	/**
 	 * The transaction wrappers do nothing when the database is closed, so callers get no error in
 	 * that case.
 	 */
 	public void beginTransaction() {
 		if (dbWritable != null && dbWritable.isOpen()) {
 			dbWritable.beginTransaction();
 		}
 	}
 	
 	public void setTransactionSuccessful() {
		if (dbWritable != null && dbWritable.isOpen()) {
			dbWritable.setTransactionSuccessful();
		}
	}
	
 	public void endTransaction() {
 		if (dbWritable != null && dbWritable.isOpen()) {
 			dbWritable.endTransaction();
 		}
 	}
 	
    private class MyDBOpenHelper extends SQLiteOpenHelper{    
		 String TAG = "MyDBHelper";
		 
		 public MyDBOpenHelper(Context ctx, String name,
    		    SQLiteDatabase.CursorFactory factory, int version) {
		 	super(ctx, name, factory, version);
		 }

		@Override
		public void onCreate(SQLiteDatabase db) {
			// No table is created here; the table is made on demand by createFilePathItemTable or
			// saveFilePathItemList.
			dbWritable = db;
		 	Log.v(TAG, "onCreate");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping the table and then calling onCreate leaves no table until one of the create
			// paths runs again.
			db.execSQL("DROP TABLE IF EXISTS "+FILE_PATH_ITEMS_TABLE);
			onCreate(db);
		 	Log.v("TAG", "onUpgrade");
		}    	 
     }
    
     /**
      * Returns 0 when the table exists or was created, and -1 when the database is closed or the
      * statement throws.
      */
     public long createFilePathItemTable() {
    	 if (!isOpen()) {
    		 Log.e(TAG, "Database is unusable, open it first!");
    		 return -1;
    	 }
    	 
    	 /*** 若不存在，则建立表 ***/
         String sqlCmd = String.format("CREATE TABLE IF NOT EXISTS [%s] " + "(%s INTEGER PRIMARY KEY AUTOINCREMENT, "
         		+ "%s INTEGER, %s BOOLEAN, %s INTEGER, %s BLOB )", FILE_PATH_ITEMS_TABLE,
         		FilePathItem.STR_ITEM_ID,
         		FilePathItem.STR_PARENT_ID,
         		FilePathItem.STR_SUBITEM_CRC,
         		FilePathItem.STR_VISIT_FLAG,
         		FilePathItem.STR_RECEIVED_RAWDATA);  
         
         try {
			dbWritable.execSQL(sqlCmd);
		} catch (Exception e) {
		    return -1;
		}
		return 0;
     }
	    
	    /**
	     * 存储指定文件路径项列表
	     */
	 public long saveFilePathItemList(List<FilePathItem> list) {
        try {
        	// Drop, create and all inserts share one transaction. setTransactionSuccessful is
        	// reached only after every insert, so any exception rolls everything back and the
        	// previous table survives.
        	dbWritable.beginTransaction();
        	/** 若表已存在，则删除表 **/
	       dbWritable.execSQL("DROP TABLE IF EXISTS "+FILE_PATH_ITEMS_TABLE);
	    	 
	    	/*** 若不存在，则建立表 ***/
	        String sqlCmd = String.format("CREATE TABLE IF NOT EXISTS [%s] " + "(%s INTEGER PRIMARY KEY AUTOINCREMENT, "
	        		+ "%s INTEGER, %s BOOLEAN, %s INTEGER, %s BLOB )", FILE_PATH_ITEMS_TABLE,
	        		FilePathItem.STR_ITEM_ID,
	        		FilePathItem.STR_PARENT_ID,
	        		FilePathItem.STR_SUBITEM_CRC,
	        		FilePathItem.STR_VISIT_FLAG,
	        		FilePathItem.STR_RECEIVED_RAWDATA);  
	                
	        dbWritable.execSQL(sqlCmd);
	        
   		    String cmdhead = "insert into file_path_items('_id', '_parent_id', '_subitem_crc', "
   		    		+ "'_visit', '_rawdata')values(?,?,?,?,?)";
   		         
	    	// A null list throws here and, like any failure in this block, is caught and reported
	    	// as -1.
	    	int size = list.size();
	    	for (int i=0;i<size;i++)
	    	{
	    		FilePathItem item = list.get(i);
	    		if (item != null) {
	    			// Ids are written explicitly instead of being autoincremented, so each item
	    			// keeps its own mId in the new table; null entries are skipped.
	    			Object[] objs={item.mId, item.mParentId, item.mSubItemsCrc, item.mIsJustVisit, item.mRawDataBuf};
	   		        dbWritable.execSQL(cmdhead, objs);
	    		}
	    	}
	    	dbWritable.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			// Runs on both success and failure. Without the successful mark, ending the
			// transaction rolls it back.
			endTransaction();
		}
	        return 0;
	 }
	    
	    /**
	     * 获取全部的文件路径项列表
	     */
	 public List<FilePathItem> getFilePathItemList() {
	    	if (!isOpen()) {
	    		Log.e(TAG, "Database is unusable, open it first!");
	   		    return null;
	   	    }
	    	List<FilePathItem> list = new ArrayList<FilePathItem>();
        /*** 若不存在，则建立表 ***/
        createFilePathItemTable();
	        
	        // An empty column array selects every column.
	        Cursor cursor = dbWritable.query(FILE_PATH_ITEMS_TABLE, new String[]{}, null, null, null, null, null);
	        while(cursor.moveToNext()){
	    	        byte[] rawbuf = cursor.getBlob(cursor.getColumnIndex(FilePathItem.STR_RECEIVED_RAWDATA));
	    	        // Rows whose blob FilePathItem.create turns into null are left out of the
	    	        // list.
	    	        FilePathItem item = FilePathItem.create(rawbuf);
	    	        if (item != null) {
	    	        	item.mId = cursor.getInt(cursor.getColumnIndex(FilePathItem.STR_ITEM_ID));
	    	        	item.mParentId = cursor.getInt(cursor.getColumnIndex(FilePathItem.STR_PARENT_ID));
	    	        	// Column values overwrite what create derived from the blob. The checksum
	    	        	// keeps only its low 16 bits, so a stored 0x12345 becomes 0x2345, and any
	    	        	// nonzero visit flag reads as true.
	    	        	item.mSubItemsCrc = (short)cursor.getInt(cursor.getColumnIndex(FilePathItem.STR_SUBITEM_CRC));
	    	        	item.mIsJustVisit = cursor.getInt(cursor.getColumnIndex(FilePathItem.STR_VISIT_FLAG)) == 0 ? false : true;
	    	        	list.add(item);
	    	        }
	    	    	 
	        }
	        cursor.close();
	    	return list;
	 }
	    
    /**
     * 新增一个文件路径项
     */
	 public long insertFilePathItem(FilePathItem item) {
	    	if (!isOpen() || item == null) {
	    		Log.e(TAG, "Database is unusable, open it first!");
	   		    return -1;
	   	    }
	       ContentValues values = new ContentValues();
	       // A null id lets SQLite assign the next id. The item's own mId is not changed, so the
	       // returned row id, or -1 on failure, is the only record of the new id.
	       values.put(FilePathItem.STR_ITEM_ID,(Integer)null); 
	       values.put(FilePathItem.STR_PARENT_ID,item.mParentId); 
	       values.put(FilePathItem.STR_SUBITEM_CRC,item.mSubItemsCrc); 
	       values.put(FilePathItem.STR_VISIT_FLAG,item.mIsJustVisit); 
	       values.put(FilePathItem.STR_RECEIVED_RAWDATA,item.mRawDataBuf); 
	       // The brackets quote the name the same way the CREATE statement does.
	       return dbWritable.insert("[" + FILE_PATH_ITEMS_TABLE + "]", null, values);
	 }
	    
    /**
     * 更新一个文件路径项
     */
	 public int updateFilePathItem(FilePathItem item) {
	    	if (!isOpen() || item == null) {
	    		Log.e(TAG, "Database is unusable, open it first!");
	   		    return 0;
	   	    }
	       // Rows are matched by mId, and the parent id is not rewritten. The result is the number
	       // of rows changed, so 0 means the database is closed, the item is null, or no row has
	       // that id.
	       String where = FilePathItem.STR_ITEM_ID + "=?";
	       String[] values = {Integer.toString(item.mId)};
	       ContentValues contentValues = new ContentValues();
	       contentValues.put(FilePathItem.STR_SUBITEM_CRC, item.mSubItemsCrc);
	       contentValues.put(FilePathItem.STR_VISIT_FLAG, item.mIsJustVisit);
	       contentValues.put(FilePathItem.STR_RECEIVED_RAWDATA,item.mRawDataBuf); 
	       return dbWritable.update("[" + FILE_PATH_ITEMS_TABLE + "]", contentValues, where, values);
	 }
	    
    /**
     * 删除一个文件路径项
     */
	 public int deleteFilePathItem(FilePathItem item) {
	    	if (!isOpen() || item == null) {
	    		Log.e(TAG, "Database is unusable, open it first!");
	   		    return 0;
	   	    }
	       // Returns the number of rows deleted, which is 0 when nothing matched the id.
	       String where = FilePathItem.STR_ITEM_ID + "=?";
	       String[] values = {Integer.toString(item.mId)};
	       return dbWritable.delete("[" + FILE_PATH_ITEMS_TABLE + "]", where, values);
	 }
	    
	    /**
	     * 删除本数据库所有表项数据
	     */
	 public int removeAll() {
		 // Unlike the other methods, this one has no open check, and it keeps the table while
		 // removing only its rows.
		 return dbWritable.delete("[" + FILE_PATH_ITEMS_TABLE + "]", null, null);
	 }
}
