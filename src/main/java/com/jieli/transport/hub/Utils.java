/*
 * Helpers for string encoding and for the folder and file lists the app shows.
 * sortFilePathItemList orders FilePathItem lists folders first, each group by Chinese collation,
 * and getShownListFromFilePathItemList turns items into maps keyed "_flag", "_index", "_name",
 * "_id". getPathFromPathinfo joins the "_name" values of such maps with "/", and cloneMapList
 * copies a map list so it can be changed apart from the source.
 */
package com.jieli.transport.hub;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 工具类
 */
public class Utils {
	private static final String TAG = "Utils"; 
	   /**
     * 获取GBK编码数据
     */
    public byte[] getGBK(byte[] buf)  {
    	// Decodes buf with the platform default charset, then re-encodes the text as GBK; null
    	// comes back only when GBK is unavailable.
    	String temp=new String(buf);
    	try {
			return temp.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}   	
    	return null;
    }
    
    /**
     * 获取Unicode转码字符串
     * @param s 原始字符串
     */
    public static String getUnicodeString(String s){
    	try {
    		// Encodes to UTF-16LE bytes and decodes them with the platform default charset, so the
    		// result generally differs from s; on an encoding failure s comes back unchanged.
    		byte[] bs = s.getBytes("UTF-16LE");
    		return new String(bs);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return s;
		}
    }
    
    
    /**
     * 从路径信息列表中组合路径字符串
     * @return 路径字符串
     */
    public static String getPathFromPathinfo(List<Map<String, String>> pathinfo) {
    	// Null or empty input gives null; otherwise the "_name" values are joined with "/", e.g.
    	// names a, b, c give "a/b/c", and a single entry gives its name alone.
    	if (pathinfo != null && pathinfo.size() > 0) {
    	   String path = pathinfo.get(0).get("_name");
    	   for (int i=1;i<pathinfo.size();i++) {
    		   path = path + "/" + pathinfo.get(i).get("_name");
    	   }
    	   return path; 
    	}
    	return null;
    }
    
    public static boolean isStringEquals(String str1, String str2) {
    	// Null-safe equality: two nulls count as equal, while one null against a non-null does
    	// not.
    	if ((str1 == null && str2 == null) || (str1 != null && str1.equals(str2))) {
    		return true;
    	}
    	return false;
    }
    	
    public static List<Map<String, String>> cloneMapList(List<Map<String, String>> list){
    	if (list == null) return null;
    	
    	List<Map<String, String>> newlist = new ArrayList<Map<String, String>>();
    	for (int i=0;i<list.size();i++) {
    		Map<String, String> maps = list.get(i);
    		// Each map goes into a new HashMap, so edits to the new list's maps leave the
    		// originals alone; the String keys and values are shared.
    		Map<String, String> mapd = new HashMap<String, String>();
    		mapd.putAll(maps);
    		newlist.add(mapd);
    	}
    	return newlist;
    }
    
    /**
     * 从FilePathItem列表转化为界面使用的Map列表
     * @param list 原始列表
     * @return 新列表
     */
    public static List<Map<String, String>> getShownListFromFilePathItemList(List<FilePathItem> list) {
    	// Null or empty input gives null, not an empty list.
    	if (list != null && list.size() > 0) {
    		List<Map<String, String>> showlist = new ArrayList<Map<String, String>>();
    		for (int i=0;i<list.size();i++) {
    			FilePathItem item = list.get(i);
    			Map<String, String> map = new HashMap<String, String>();
    			// Folders get "_flag" "0" and files "1"; the shown name is trimmed.
    			map.put("_flag", item.mIsPath ? "0":"1");
    			map.put("_index", Integer.toString(item.mFileNumber));
    			map.put("_name", item.mShowName.trim());
    			map.put("_id", Integer.toString(item.mId));
    			showlist.add(map);
    		}
    		return showlist;
    	}
    	return null;
    }
    
    /**
     * 表项列表，按照首字母排序，文件夹优先。
     */
    public static List<FilePathItem> sortFilePathItemList(List<FilePathItem> list) 
    {
    	// Null, empty or one-item lists come back as the same object; longer lists lose each
    	// matched item, so the caller's list is changed.
    	if (list == null || list.size() <= 1) return list;
    	Collator cmp = Collator.getInstance(Locale.CHINA);
		List<String> pathlist = new ArrayList<String>();
    	List<String> filelist = new ArrayList<String>();
    	List<FilePathItem> retlist = new ArrayList<FilePathItem>();
    	
    	for (int i=0;i<list.size();i++) {
    		FilePathItem item = list.get(i);
    		if (item.isPath()) pathlist.add(item.mShowName);
    		else filelist.add(item.mShowName);
    	}
    	if (pathlist.size() > 0) 
    	{
    		String[] paths = new String[pathlist.size()];
    		pathlist.toArray(paths);
    		// A Collator for Locale.CHINA orders names by Chinese collation rules rather than raw
    		// char values.
    		Arrays.sort(paths, cmp);
    		for (int i=0;i<paths.length;i++)
    		{
    	    	// Each sorted name pulls every remaining folder with that name, and j-- rechecks
    	    	// the slot the next item shifted into. With folders b, a, a the sorted names are
    	    	// a, a, b: the first a takes both a folders, the second finds none, then b is
    	    	// taken.
    	    	for (int j=0;j<list.size();j++) 
        		{
    	    		FilePathItem item = list.get(j);
    	    		if (item.mIsPath && paths[i].equals(item.mShowName))
    	    		{
    	    			retlist.add(item);
    	    			list.remove(j);
    	    			j--;
    	    		}
        		}
    	    } 		
        }
    	if (filelist.size() > 0) 
        {
    		String[] files = new String[filelist.size()];
    		filelist.toArray(files);
    		
    		Arrays.sort(files, cmp);
    		for (int i=0;i<files.length;i++)
    		{
    	    	for (int j=0;j<list.size();j++) 
        		{
    	    		FilePathItem item = list.get(j);
    	    		if (!item.mIsPath && files[i].equals(item.mShowName))
    	    		{
    	    			retlist.add(item);
    	    			list.remove(j);
    	    			j--;
    	    		}
        		}
    	    }
    		return retlist;
        }
    	return retlist;
    }
}
