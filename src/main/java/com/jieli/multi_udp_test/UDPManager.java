/*
 * Wraps one multicast socket bound to a local port for sending datagrams, plus Wi-Fi queries for
 * connection state, SSID and the subnet broadcast address. The socket is opened in the
 * constructor; if that fails, every send returns -1.
 */
package com.jieli.multi_udp_test;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UDPManager {
	
	private MulticastSocket mSocket;
	private Context mContext;
	private WifiManager mWifi;

	public UDPManager(Context context,int PORT){
		
		mContext = context;
		this.creatSocket(PORT);
		mWifi =  (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

	}
	
    private InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = mWifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++){
        	quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }
    
	private void creatSocket(int PORT) {
		
		try {
			
			mSocket = new MulticastSocket(PORT);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
	}
	   /**
	    * Returns 0 on success and -1 when the socket is missing or on any I/O error; a dotted
	    * numeric address is parsed without a DNS lookup.
	    */
	   public int sendMulticast(byte[] data, String dst_addr, int dst_port) {
			try {
				DatagramPacket packet = new DatagramPacket(data, data.length,InetAddress.getByName(dst_addr), dst_port);
				
				if(mSocket == null){
					return -1;
				}
				mSocket.send(packet);
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}

	   /**
	    * Looks only at the Wi-Fi network, so any other connection counts as disconnected.
	    */
	   public static boolean checkNetworkConnection(Context context) {
		    ConnectivityManager connMgr = 
		            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    if (wifi.isConnected()) {
		        return true;
		    } else {
		    	return false;
		    }  
	   }
	   
	   /**
	    * Returns the SSID as the platform reports it, often wrapped in quotes, which TaskManager
	    * strips.
	    */
	   public String getSSID(){
		   WifiInfo info = mWifi.getConnectionInfo();
		   return info.getSSID();
	   }
}
