/*
 * Holds one device record (version, uuid, address, tag, class and count arrays, command, payload
 * and a TcpServer link) behind plain getters and setters, and adds list helpers. The helpers do
 * not read or change the receiver's fields; only DevicesString reads them. searchByuuid scans a
 * list for a matching uuid. subDeviceMap and subList expand parallel class and count arrays into
 * one entry per sub-device. The addRevInList overloads each build a fresh record wrapped in a
 * one-element list. Every setter stores the given reference, so arrays and payload bytes stay
 * shared with the caller.
 */
package com.cyritra.db.bean;

import com.cyritra.device.TcpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DDevices {

	private String TAG="DDevices";
	private int    DB_version;
	private String DB_uuid;
	private String DB_ip;
	private String DB_pwd;
	private int    DB_port;
	private String DB_name;
	private String DB_uuid32;
	private int    DB_Tag;
	private int    DB_classbuf[];
	private int    DB_numbuf[];
	
	private TcpServer ter ;
	private int    srsrid;
	private int    srdrid;
	private int    DB_devclass;
	private int    DB_DevNum;
	private short  DB_DevCMD;
	private byte   devData[];
	public DDevices()
	{}

	/**
	 * Sets only version, name, uuid and the two ids; every other field keeps its default of 0,
	 * null or false.
	 */
	public DDevices(int version,String name,String uuid,int srid,int drid)
	{
		setDBversion(version);
		setDBname(name);
		setDBuuid(uuid);
		setDBsrid(srid);
		setDBdrid(drid);
		
	}
	/**
	 * Fills the command-sending fields (password, command, payload, TcpServer) and leaves uuid, ip
	 * and port unset.
	 */
	public DDevices(int version,String name,String pwd,short devcmd,byte[] data,TcpServer ts)
	{
		setDBversion(version);
		setDBname(name);
		setDBpwd(pwd);
		setDevCMD(devcmd);
		setDeviceData(data);
		setTser(ts);
		
	}
	public void setTser(TcpServer ts) {
		this.ter = ts;
	}
	public TcpServer getTser() {
		return ter;
	}
	
	public void setDBuuid(String uuid) {
		this.DB_uuid = uuid;
	}
	public String getDBuuid() {
		return DB_uuid;
	}
	
	public void setDBname(String name) {
		this.DB_name = name;
	}
	public String getDBname() {
		return DB_name;
	}
	
	private String DB_deviceName;
	public void setDBdeviceName(String name) {
		this.DB_deviceName = name;
	}
	public String getDBdeviceName() {
		return DB_deviceName;
	}
	
	public void setDBpwd(String pwd) {
		this.DB_pwd = pwd;
	}
	public String getDBpwd() {
		return DB_pwd;
	}
	
	public void setDBuuid32(String uuid32) {
		this.DB_uuid32 = uuid32;
	}
	public String getDBuuid32() {
		return DB_uuid32;
	}
	public void setDBversion(int v)
	{
		this.DB_version = v;
	}
	public int getDBversion()
	{
		return DB_version;
	}
	
	public void setDBsrid(int srid) 
	{
		srsrid = srid;
	}
	public int getDBsrid() {
		return srsrid;
	}
	
	public void setDBdrid(int drid)
	{
		this.srdrid = drid;
	}
	public int getDBdrid()
	{
		return srdrid;
	}
	
	public void setDBip(String Ip) {
		this.DB_ip = Ip;
	}
	public String getDBip() {
		return DB_ip;
	}

	public void setDBport(int port) {
		this.DB_port = port;
	}
	public int getDBport() {
		return DB_port;
	}
	
	public void setDBtag(int tg) {
		this.DB_Tag = tg;
	}
	public int getDBtag() {
		return DB_Tag;
	}
	
	public void setDevClass(int devclass) {
		this.DB_devclass = devclass;
	}
	public int getDevClass() {
		return DB_devclass;
	}
	

	public void setDevNum(int devid) {
		this.DB_DevNum = devid;
	}
	public int getDevNum() {
		return DB_DevNum;
	}
	
	public void setDevCMD(short cmd) {
		DB_DevCMD = cmd;
	}
	public short getDevCMD() {
		return DB_DevCMD;
	}
	public void setDeviceData(byte[] data )
	{
		// Keeps the caller's array itself, so later writes to that array show through
		// getDeviceData.
		devData = data;
	}
	public byte[] getDeviceData() {
		return devData;
	}
	
	public void setDBclassBuf(int[] buf) {
		DB_classbuf = buf;
	}
	public int[] getDBclassBuf() {
		return DB_classbuf;
	}
	
	public void setDBnumbuf(int[] buf) {
		DB_numbuf = buf;
	}
	public int[] getDBnumbuf() {
		return DB_numbuf;
	}
	
	/**
	 * The null-aware test makes a null uuid match entries whose uuid is also null. The method
	 * returns the first match in list order, or null when nothing matches or the list is empty.
	 */
	public DDevices searchByuuid(String uuid,List<DDevices> ll)
	{
		for (DDevices de:ll) {
			if (uuid == null ? de.DB_uuid == null : uuid.equals(de.DB_uuid)) {
				return de;
			}
		}
		return null;
	}
	
	/**
	 * For each index i this adds nums_N[i] one-entry maps, each keyed by the class code with the
	 * running index as the value. For example, class_N={3,5} and nums_N={2,1} give {"3":"0"},
	 * {"3":"1"} and {"5":"0"}. A count of zero or less adds nothing, and nums_N shorter than
	 * class_N throws ArrayIndexOutOfBoundsException.
	 */
	public List<Map<String, String>> subDeviceMap(int []class_N,int[] nums_N)
	{
		List<Map<String, String>> dd = new ArrayList<Map<String,String>>();
		for (int i = 0; i < class_N.length; i++) {
			for (int num = 0; num < nums_N[i]; num++) {
				Map<String, String> dd_map = new HashMap<String, String>();
				dd_map.put(Integer.toString(class_N[i]), Integer.toString(num));
				dd.add(dd_map);
			}
			
		}
		return dd;
	}
	/**
	 * Does the same expansion as subDeviceMap but builds "class:index" strings, so the example
	 * arrays give "3:0", "3:1" and "5:0".
	 */
	public List<String> subList(int []class_N,int[] nums_N)
	{
		List<String> dd = new ArrayList<String>();
		String dd_str = null;
		for (int i = 0; i < class_N.length; i++) {
			for (int num = 0; num < nums_N[i]; num++) {
				dd_str = Integer.toString(class_N[i])+":"+Integer.toString(num);
				dd.add(dd_str);
			}
			
		}
		return dd;
	}
	/**
	 * Fills a new DDevices rather than this one and returns a list holding only that record. Name,
	 * password and deviceName stay null, and the ApSp flag stays false.
	 */
	public List<DDevices> addRevInList(String uuid,int version,int port,String ip,int utag,int classBuf[],int numBuf[],String uuid32,boolean simpleConfigure)
	{
		List<DDevices> deviceUPlist = new ArrayList<DDevices>();
		DDevices devUp = new DDevices();
		devUp.setDBversion(version);
		devUp.setDBip(ip);
		devUp.setDBport(port);
		devUp.setDBuuid(uuid);
		devUp.setDBtag(utag);
		devUp.setDBclassBuf(classBuf);
		devUp.setDBnumbuf(numBuf);
		devUp.setDBuuid32(uuid32);
		devUp.setDBSimpleConfigure(simpleConfigure);
		deviceUPlist.add(devUp);	
		return deviceUPlist;
	}
	
	/**
	 * Matches the nine-argument overload and also sets deviceName and the ApSp flag.
	 */
	public List<DDevices> addRevInList(String uuid,int version,int port,String ip,int utag,int classBuf[],int numBuf[],String uuid32,boolean simpleConfigure,String deviceName,boolean devApSp)
	{
		List<DDevices> deviceUPlist = new ArrayList<DDevices>();
		DDevices devUp = new DDevices();
		devUp.setDBversion(version);
		devUp.setDBip(ip);
		devUp.setDBport(port);
		devUp.setDBuuid(uuid);
		devUp.setDBtag(utag);
		devUp.setDBclassBuf(classBuf);
		devUp.setDBnumbuf(numBuf);
		devUp.setDBuuid32(uuid32);
		devUp.setDBSimpleConfigure(simpleConfigure);
		devUp.setDBdeviceName(deviceName);
		devUp.setDBApSp(devApSp);
		deviceUPlist.add(devUp);	
		return deviceUPlist;
	}
	private boolean spConfigure;
	public void setDBSimpleConfigure(boolean simpleConfigure) {
		spConfigure = simpleConfigure;
	}
	
	public boolean getDBSimpleConfigure() {
		return spConfigure;
	}
	
	
	private boolean devApSp;
	public void setDBApSp(boolean apSp) {
		devApSp = apSp;
	}
	
	public boolean getDBApSp() {
		return devApSp;
	}
	
	/**
	 * Omits uuid, uuid32 and the simple-configure flag, so these stay null or false on the new
	 * record.
	 */
	public List<DDevices> addRevInList(int version,int port,String ip,int utag,int classBuf[],int numBuf[])
	{
		List<DDevices> deviceUPlist = new ArrayList<DDevices>();
		DDevices devUp = new DDevices();
		devUp.setDBversion(version);
		devUp.setDBip(ip);
		devUp.setDBport(port);
		devUp.setDBtag(utag);
		devUp.setDBclassBuf(classBuf);
		devUp.setDBnumbuf(numBuf);
		deviceUPlist.add(devUp);	
		return deviceUPlist;
	}
	
		
	/**
	 * Arrays.toString prints "null" for an unset array and "[1, 2]" style text otherwise. Name,
	 * password, command and payload are left out, and the text ends with a newline.
	 */
	public String DevicesString()
	{
		String uuidString ="version =" + DB_version+", uuid=" +DB_uuid+ ", ip=" + DB_ip+ ", port=" + DB_port+
				",utag="+DB_Tag +",classbuf ="+ Arrays.toString(DB_classbuf) +",numbuf ="+ Arrays.toString(DB_numbuf) + 
				",uuid32 ="+DB_uuid32 +"\n";
		return uuidString;
	}	
	
}
