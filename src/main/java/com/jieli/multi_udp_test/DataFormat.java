/*
 * Encodes an SSID and password into an ordered list of dotted four-part address strings, one row
 * per byte plus three trailer rows, and builds the random payload sent to each address. The
 * constructor clamps the byte lengths (SSID to 32, password to 64) and runs formatRaw at once, so
 * getFormatedRaws is ready after construction; a null SSID gives an empty list. Each row holds a
 * 7-bit index, the byte XORed with 0xAA, and a CRC-8 over the index and the unmasked byte, also
 * XORed with 0xAA. The trailer rows carry the two lengths and a CRC or sum, computed by the inner
 * CheckData, over every value encoded.
 */
package com.jieli.multi_udp_test;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DataFormat {

	/**
	 * Per-section copies of the SSID and password rows; mRaws holds every row in send order.
	 */
	private List<String> lssid = new ArrayList<String>();
	private List<String> lpwd = new ArrayList<String>();

	private List<String> mRaws = new ArrayList<String>();
	
	private String mSSID = null;
	private String mPassword = null;
	
	/**
	 * Byte counts after clamping; they bound the loops in formatRaw, which rewrites pwdLen to 0xFF
	 * when it is zero.
	 */
	private int ssidLen = 0;
	private int pwdLen = 0;
	private int checksum_col = 0x00;
	
	/**
	 * First octet of every row, overridable through a system property; it is joined as text and
	 * not checked.
	 */
	private static final String HEADER = System.getProperty("smartconfig.header", "224");
	
	public static final int CHECKTYPE_CRC = 0;
	public static final int CHECKTYPE_SUM = 1;

	public DataFormat(String ssid, String pwd, int CheckType){
		
		this.mSSID = ssid;
		if(this.mSSID != null && ((this.ssidLen = this.mSSID.getBytes().length) > 32 )){
			this.ssidLen = 32;
		}
		this.mPassword = pwd;
		if(this.mPassword != null && ((this.pwdLen = this.mPassword.getBytes().length) > 64 )){
			this.pwdLen = 64;
		}
		this.formatRaw(mSSID, mPassword, CheckType);
	}
	
	public List<String> getFormatedRaws(){
		return this.mRaws;
	}
	
	/**
	 * The payload length is the CRC-8 of the full SSID bytes clamped to 1..255, so a CRC of 0
	 * gives one byte; each byte is a random character code from 33 to 125. It needs a non-null
	 * SSID.
	 */
	public String getRandomContent(){
		
		byte[] ssid = this.mSSID.getBytes();
		int[] ssidc = new int[ssid.length];
		int i;
		for(i = 0; i<ssid.length;i++){
			ssidc[i] = ssid[i];
		}
		int tmp = 0;
		int len = ((tmp = this.crc8(ssidc, i)) > 0xFF)?0xFF:((tmp<1)?1:tmp);
		byte[] data = new byte[len];
		Random r = new Random();
		for(i = 0; i<len ;i++){
			data[i] = (byte) (r.nextInt(93) + 33);
		}
		return new String(data);
	}
	
	//data:数据, len:数据长度
	private int crc8(int[] data, int len)
    {
        // Reflected CRC-8 with polynomial 0x8C and start value 0 over the first len entries, using
        // only each entry's low 8 bits; for index 0 and byte 0x41 it returns 24.
        int crc = 0;
        int i,j; 
        j = 0;
        
        while (len-- > 0){
        	crc ^= data[j++] & 0xff;
        	for (i = 0; i<8; i++ ){
	        	if ((crc & 0x01) != 0) {
	             	crc = ((crc >> 1) ^ (0x8c));
	            }else{
	            	crc >>= 1;
	            }
        	}
        }
		return (crc & 0xff);
    }
	
	/**
	 * Collects every value encoded across the SSID, password and length rows, so the final CHECK
	 * row can cover all of them.
	 */
	private class CheckData {
		
		private List<Integer> checkData = new ArrayList<Integer>();
		
		public CheckData(){
			
		}
		
		/**
		 * Same CRC-8 as the outer crc8, but over the whole list, and it logs each value.
		 */
		private int crc8(List<Integer> datas)
	    {
	        int crc = 0;
	        for ( int data : datas )
	        {
	        	Log.d("send", "data:"+data);
	        	crc ^= data & 0xff;
	        	for (int i = 0; i<8; i++ ){
		        	if ((crc & 0x01) != 0) {
		             	crc = ((crc >> 1) ^ (0x8c));
		            }else{
		            	crc >>= 1;
		            }
	        	}
	        }
			return (crc & 0xff);
	    }

		/**
		 * Adds all values and keeps the low 8 bits, e.g. 200 + 100 gives 44.
		 */
		private int sum(List<Integer> datas){
			int sum = 0;
			for( int data : datas){
				sum += data;
			}
			
			return sum & 0xFF;
		}
		
		private void addCheckData(int data){
			if(this.checkData == null){
				this.checkData = new ArrayList<Integer>();
			}
			this.checkData.add(data);
		}
		
		/**
		 * Returns -1 only for an empty list, which formatRaw never passes because it always adds
		 * the length rows; any type other than CHECKTYPE_SUM falls back to CRC.
		 */
		private int getCheckResult(int checkType) {
			if(this.checkData == null || this.checkData.isEmpty()){
				return -1;
			}
			
			if(checkType == CHECKTYPE_CRC){
				return this.crc8(this.checkData);
			}else if(checkType == CHECKTYPE_SUM)	{
				return this.sum(this.checkData);
			}else{
				return this.crc8(this.checkData);
			}	
		}
	}
	
	private void formatRaw(String ssid_data,String pwd_data, int checkType){
		
		if(ssid_data == null){
			return ;
		}
		int mColumn[] = new int[3];
		int j;
		int raw_index = 0;
		
		String result_raw = new String();
		byte[] b_ssid_data = ssid_data.getBytes();
		byte[] b_pwd_data = null;
		// b_pwd_data stays null only when pwdLen is 0, so the password loop never reads it.
		if(pwd_data != null){
			b_pwd_data = pwd_data.getBytes();
		}
		
		CheckData mCheckData = new CheckData();
		//SSID
		for( j = 0; j<this.ssidLen; j++){
			// Worked row: index 0 and byte 'A' (65) give CRC 24, so the row is HEADER.0.235.178,
			// since 65^0xAA=235 and 24^0xAA=178.
			mColumn[0] = raw_index & 0x7F;
			mColumn[1] = b_ssid_data[j] & 0xFF;
			mCheckData.addCheckData(mColumn[1]);
			// The CRC is taken before column 1 is masked, so it covers the raw byte, not the one
			// sent.
			mColumn[2] = this.crc8(mColumn, 2) ^ 0xaa;
			mColumn[1] = (b_ssid_data[j] ^ 0xaa) & 0xFF;
			result_raw = HEADER + "." + mColumn[0] + "." + mColumn[1] + "." + mColumn[2];
			this.lssid.add(result_raw);
			this.mRaws.add(result_raw);
			raw_index += 1;
		}

		//GAP
		raw_index = 0x20;
		//PASSWORD
		for( j = 0; j<this.pwdLen; j++){
			// Password rows start at index 0x20, just past the 32 possible SSID rows.
			mColumn[0] = raw_index & 0x7F;
			mColumn[1] = (b_pwd_data[j]) & 0xFF;
			mCheckData.addCheckData(mColumn[1]);
			mColumn[2] = this.crc8(mColumn, 2) ^ 0xaa;
			mColumn[1] = (b_pwd_data[j] ^ 0xAA) & 0xFF;
			result_raw = HEADER + "." + mColumn[0] + "." + mColumn[1] + "." + mColumn[2];
			this.lpwd.add(result_raw);
			this.mRaws.add(result_raw);
			raw_index += 1;
		}

		//gap
		
		raw_index = 0x5F;
		//SSID_CNT
		mColumn[0] = raw_index & 0x7F;
		// The length rows use indices 0x5F and 0x60 and report the clamped byte counts.
		mColumn[1] = (this.ssidLen) & 0xFF;
		mCheckData.addCheckData(mColumn[1]);
		mColumn[2] = (this.crc8(mColumn, 2) ^ 0xAA) & 0xFF;
		mColumn[1] = (this.ssidLen ^ 0xAA) & 0xFF;
		result_raw = HEADER + "." + mColumn[0] + "." + mColumn[1] + "." + mColumn[2];
		this.mRaws.add(result_raw);
		raw_index += 1;
		
		// An empty password is sent as length 0xFF; the check value includes this 0xFF, and the
		// field itself is changed.
		if(this.pwdLen == 0)
			this.pwdLen = 0xFF;
		
		//PWD_CNT
		mColumn[0] = raw_index & 0x7F;
		mColumn[1] = (this.pwdLen) & 0xFF;
		mCheckData.addCheckData(mColumn[1]);
		mColumn[2] = (this.crc8(mColumn, 2) ^ 0xAA) & 0xFF;
		mColumn[1] = (this.pwdLen ^ 0xAA) & 0xFF;
		result_raw = HEADER + "." + mColumn[0] + "." + mColumn[1] + "." + mColumn[2];
		this.mRaws.add(result_raw);
		raw_index += 1;
		
		// The check value covers the SSID bytes, the password bytes and both length values in that
		// order, so the CHECK row must be built last.
		int checkResult = mCheckData.getCheckResult(checkType);
		//CHECK
		mColumn[0] = raw_index & 0x7F;
		mColumn[1] = (checkResult) & 0xFF;
		mColumn[2] = (this.crc8(mColumn, 2) ^ 0xAA) & 0xFF;
		mColumn[1] = (checkResult ^ 0xAA) & 0xFF;
		result_raw = HEADER + "." + mColumn[0] + "." + mColumn[1] + "." + mColumn[2];
		this.mRaws.add(result_raw);

	}
}
