/*
 * Lazily created singleton holding one integer customer ID, which starts at SDK_ID (0) and can be
 * changed through the setter.
 */
package com.jieli.customer.manager;

public class CustomerHelper {
	
	private final String  TAG=getClass().getSimpleName();
	
	private  static CustomerHelper instance=null;
	
	public static final int SDK_ID=0;
	public static final int BO_JIAN_ID=1;
	
	private int mCustomerID = SDK_ID;
	
	public static CustomerHelper getInstance()
	{
		if(instance==null){
			instance=new CustomerHelper();
			
		}
		return instance;
	}
	
	private  CustomerHelper(){
		
	}
	
	public int getCurrentCustomerID()
	{
		return mCustomerID;
	}
	
	/**
	 * Any int is accepted without checking, including values other than SDK_ID and BO_JIAN_ID.
	 */
	public void setCurrentCustomerID(int customID)
	{
		mCustomerID=customID;
	}

}
