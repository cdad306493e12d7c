/*
 * Keeps an in-memory tree of directory and file entries, where each FilePathItem points to its
 * parent through mParentId and mId; the tree is mirrored in MyDatabase and loaded from it on
 * construction. Entries received for one directory are first buffered under new random ids by
 * addReceivedFilePathItemList. updateReceivedData then merges them into the tree, saves it,
 * reloads it and re-sorts it. Readers walk the tree by id to list children, build display paths or
 * a byte path for commands, and track per-directory visit flags and child CRCs. A separate cache
 * joins ID3v2 packets per file and keeps the joined buffers.
 */
package com.jieli.transport.hub;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 适配收到的目录文件名字信息，放到本地数据库。
 */
final class AppDataAdapter 
{
	private static final String TAG="AppDataAdapter";

	private Context mContext=null;
	private MyDatabase mMyDatabase=null;
	private List<FilePathItem> mFilePathItemList;// 保存的文件列表（包含文件夹）
	
	private FilePathItem mReadingPathItem;	//收到的新的文件信息，对应的上层的文件目录Item
	private List<FilePathItem> mReceivedItemList;	//收到的新的文件信息列表

	public AppDataAdapter(Context ctx)
	{
		mContext=ctx;
		mMyDatabase= new MyDatabase(mContext);
		initFilePathList();
	}

	private void initFilePathList()
	{
		mMyDatabase.open();
		mFilePathItemList=mMyDatabase.getFilePathItemList();
		// An empty or missing table is seeded with the default root item, so lookups and walks
		// start with at least one entry.
		if(mFilePathItemList==null || mFilePathItemList.size()<=0)
		{
			mFilePathItemList=new ArrayList<FilePathItem>();
			FilePathItem item=FilePathItem.getDefaultRootItem();
			mFilePathItemList.add(item);//添加一条默认的.表示第一级Path
			mMyDatabase.saveFilePathItemList(mFilePathItemList);//先保存一遍，初始化数据库
		}
		resetVisitFlags();//取得数据库的数据后，都要都复位一下所有的标记
	}


	@Override
	protected void finalize() {
		mMyDatabase.close();
	}

	/**提供给外界的方法*/
	/**获取某一节点下面的文件包含目录列表*/
	public List<FilePathItem> getSubPathFileList(int pathid)
	{
		List<FilePathItem> list=new ArrayList<FilePathItem>();
		if(mFilePathItemList==null)
		{
			return list;
		}
		for(int i=0;i<mFilePathItemList.size();i++)
		{
			FilePathItem item=mFilePathItemList.get(i);
			if(item.mParentId==pathid)
			{
				list.add(item);
			}
		}
		return list;
	}


	/**获取某一节点的信息*/
	public FilePathItem getFilePathItem(int id)
	{
		if(mFilePathItemList==null)	return null;
		for(int i=0;i<mFilePathItemList.size();i++)
		{
			FilePathItem item=mFilePathItemList.get(i);
			if(item.mId==id)	return item;
		}
		// Id 0 falls back to FilePathItem.getDefaultRootItem() when no stored item has that id.
		if(id==0){ return FilePathItem.getDefaultRootItem();	}
		return null;
	}


	/**获取某一节点的显示路径，如"家庭/音乐/儿歌"*/
	public String getShownCompletePath(int pathid)
	{
		String retval="";
		FilePathItem item=this.getFilePathItem(pathid);
		if(item==null)
		{
			return retval;
		}
		// Walks up through parents, prepending each name. For root(-1) > A > B, asking for B gives
		// "B/" and then "A/B/"; the next item is the root, whose parent is -1, so the walk stops
		// and the root's own name is left out.
		while(item !=null)
		{
			retval=item.mShowName.trim()+"/"+retval;
			item=this.getFilePathItem(item.mParentId);
			if(item !=null && item.mParentId==-1)	break;//表示第一级显示路径
		}
		return retval;
	}

	public byte[] getCmdCompletePath(int pathid)
	{
		byte[] tempbuf=new byte[1024];
		byte[] decollator={'/',0};	//路径分隔符
		try {
			decollator=new String("/").getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int allindex=tempbuf.length;
		FilePathItem item=this.getFilePathItem(pathid);
		// Builds the path backwards from the end of a 1024-byte buffer. Each level prepends a
		// separator, then the name bytes of mRawDataBuf from offset 6, then one type byte from
		// mRawDataBuf[1]. For a single item with a 10-byte raw buffer, allindex moves 1024, 1022,
		// 1018, 1017.
		while(item !=null)
		{
			// The walk stops at the first ancestor that no longer fits in front of allindex, so an
			// over-long path keeps only the levels nearest pathid.
			if(allindex-decollator.length-(item.mRawDataBuf.length-6)-1<0) break;		//超出路径长度了
			//逆序拷贝，从末尾向前面移动
			System.arraycopy(decollator, 0, tempbuf, allindex-decollator.length, decollator.length);
			allindex=allindex-decollator.length;

			System.arraycopy(item.mRawDataBuf, 6, tempbuf,
					allindex-(item.mRawDataBuf.length-6), item.mRawDataBuf.length-6);
			allindex=allindex-(item.mRawDataBuf.length-6);

			//类型
			tempbuf[allindex-1]=item.mRawDataBuf[1];
			allindex=allindex-1;
			
			item=this.getFilePathItem(item.mParentId);
		}
		// The separator written first at the very end is excluded, so in the example above retval
		// has 1024-1017-2 = 5 bytes: the type byte plus 4 name bytes.
		if(tempbuf.length-allindex-decollator.length<=0)
		{
			return null;
		}
		byte[] retval=new byte[tempbuf.length-allindex-decollator.length];
		System.arraycopy(tempbuf, allindex, retval, 0, tempbuf.length-allindex-decollator.length);

		// Long paths are shortened to at most about 500 bytes by splicing out the middle at a
		// marker sequence, shown in the comment below, that is found inside retval.
		if(retval.length>500)
		{
			//裸数据 046 0 046 0 046 0 0 0 这种形式，截掉中间部分，保留开头和末尾
			for(int i=0;i+7<retval.length;i++)
			{
				if(retval[i+0]==46 && retval[i+1]==0 && retval[i+2]==46 && retval[i+3]==0 && retval[i+4]==46 && retval[i+5]==0 && retval[i+6]==0 && retval[i+7]==0)
				{
					// A match whose byte ten places later is neither 47 nor 0 is skipped, and the
					// search goes on.
					if((i+10<retval.length)&&((retval[i+10]!=47) && (retval[i+10]!=0)) )
					{
						continue;
					}
					// The tail runs from the marker to the end, and the head fills the remaining
					// 500 bytes. For 600 bytes with the marker at 550, the tail is 50 and the head
					// 450, giving 500 bytes.
					int rettail=retval.length-i;
					int rethead=500-rettail;
					//回退 斜杠
					boolean foundgang=false;
					int startsite=i+0;
					if(rethead>2)
					{
						// If a separator byte pair is found between the marker and the head end,
						// foundgang stays true, no splice is made for this marker, and the outer
						// scan moves on to later positions.
						for(int j=startsite;j>rethead;j--)
						{
							if(retval[j]==0 && retval[j-1]==0x2f)
							{
								foundgang=true;
								break;
							}
						}
						if(!foundgang)
						{
							// An odd gap would split a two-byte character, so the head grows by
							// one byte.
							if( ((startsite-rethead)%2) == 1)
								rethead=rethead+1;//双字节对齐。
							byte[] buf=new byte[rethead+rettail];
							System.arraycopy(retval, 0, buf, 0, rethead);
							System.arraycopy(retval, startsite , buf, rethead, rettail);
							return buf;
						}
					}
				}
			}
		}
		return retval;
	}

	/**获取某一节点的子节点列表*/
	public List<FilePathItem> getShownFilePathItemList(int pathid)
	{
		return getSubPathFileList(pathid);
	}


	/**清除某一个Item ID下面的所有数据*/
	private void deleteTree(List<Integer> paths)
	{
		boolean foundchild=false;
		int lostcycle=0;
		if(paths==null || paths.size()<=0 ||
				mFilePathItemList.size()<=0)
		{
			return;
		}
		// Caps the number of extra passes at the list size, so the repeat loop always ends.
		lostcycle=mFilePathItemList.size();//最大遍历次数
		do{
			foundchild=false;
			for(int i=0;i<paths.size();i++)
			{
				int pathid=paths.get(i);
				boolean foundthis=false;
				for(int j=0;j<mFilePathItemList.size();j++)
				{
					FilePathItem item=mFilePathItemList.get(j);
					if(item.mParentId==pathid)// 查找Parent字段对应的items
					{
						// Appending to paths during the loop lets the same pass also reach
						// children of the children just found.
						paths.add(item.mId);
						mFilePathItemList.remove(j);
						foundchild=true;
						j--;
					}
					if(item.mId==pathid)// 查找自身Id字段对应的items
					{
						mFilePathItemList.remove(j);
						foundthis=true;
						j--;
					}
				}//
				if(foundthis)
				{
					// Once its own entry is removed, the id leaves paths, so later passes only
					// search ids still pending.
					paths.remove(i);
					i--;
				}
			}//
		}while(foundchild && lostcycle-- >0);
	}


	/**提请所有的数据使用者从list中更新数据,同时删除原来的数据*/
	public void commitReceiveFilePathList(int pathid)
	{
		if(mReceivedItemList==null)
		{
			return;
		}
		List<Integer> dellist=new ArrayList<Integer>();
		for(int j=0;j<mFilePathItemList.size();j++)
		{
			FilePathItem item_db=mFilePathItemList.get(j);
			// Relies on mReadingPathItem having been set by addReceivedFilePathItemList or
			// updateReceivedData before this is called.
			if(item_db.mParentId==mReadingPathItem.mId) //查找匹配到对应的原来父节点，再查找对应的子节点
			{
				boolean matchfound=false;
				for(int i=0;i<mReceivedItemList.size();i++)
				{
					FilePathItem item_bt=mReceivedItemList.get(i);		
					// Existing children equal to a received entry keep their id and take the
					// received file number and raw data. The matched received entry is dropped so
					// it is not added twice.
					if(FilePathItem.isFileItemEqual(item_db.mRawDataBuf,item_bt.mRawDataBuf))
					{
						matchfound=true;
						item_db.mFileNumber=item_bt.mFileNumber;
						item_db.mRawDataBuf=item_bt.mRawDataBuf;  //数据更新最大数字属性和原始裸数据到数据库
						mReceivedItemList.remove(i);//把已经存在的点移除，因此还要把i的标记值也减1
						i--;
					}
				}
				if(!matchfound)
				{	
					// Existing children with no received counterpart are deleted later, together
					// with their descendants.
					dellist.add(item_db.mId);//记录未查找到的ID
				}
			}
		}

		// Whatever is left in the received list has no existing counterpart and joins the tree as
		// new entries.
		mFilePathItemList.addAll(mReceivedItemList);//增加数据  mReceivedItemList不在继续使用

		deleteTree(dellist);//删除多余的节点
	}

    private boolean mMediaChanged=false;
	/**媒体文件有变化*/
    public boolean isMediaChanged() {
		return mMediaChanged;
	}
	public synchronized void setMediaChangedFlag(boolean hasChanged) {
		mMediaChanged=hasChanged;
	}
	
	public void cleanUpOldData()
	{
		mFilePathItemList.clear();
		mReceivedItemList.clear();
		if(!mMyDatabase.isOpen()) mMyDatabase.open();
		mMyDatabase.removeAll();
		
		mFilePathItemList=mMyDatabase.getFilePathItemList();
		if(mFilePathItemList==null || mFilePathItemList.size()<=0)
		{
			mFilePathItemList=new ArrayList<FilePathItem>();
			FilePathItem item=FilePathItem.getDefaultRootItem();
			mFilePathItemList.add(item);//添加一条默认的.表示第一级Path
			mMyDatabase.saveFilePathItemList(mFilePathItemList);//先保存一遍，初始化数据库
		}
		resetVisitFlags();
	}

	public void cleanOldData()
	{
		if(mFilePathItemList!=null)	mFilePathItemList.clear();
		if(mReceivedItemList!=null)	mReceivedItemList.clear();
		if(!mMyDatabase.isOpen())
		{
			mMyDatabase.open();
		}
		mMyDatabase.removeAll();
	}
	
	
	private void printLog(List<FilePathItem> list, int count)
	{
		int i=1;
		Log.i(TAG,"-----------START("+count+")---------------");
		for(FilePathItem item : list)
		{
			Log.i(TAG,""+(i++)+"."+item.mShowName);
		}
		Log.i(TAG,"-----------End("+count+")---------------");
	}

	/*收到设备文件列表时的回调*/
	public void updateReceivedData(int pathid)
	{    
		// Reuses the cached reading item when it already refers to pathid; otherwise it is looked
		// up, and an unknown id ends the call.
		if(this.mReadingPathItem==null || mReadingPathItem.mId!=pathid)
		{
			mReadingPathItem=this.getFilePathItem(pathid);
			if(mReadingPathItem==null)
			{	
				return;
			}
		}
		mReadingPathItem.mIsJustVisit=true;
		this.commitReceiveFilePathList(pathid);
		// The merged list is saved before the reload, so the sorted list built next reflects the
		// merge.
		mMyDatabase.saveFilePathItemList(mFilePathItemList);
		
		List<FilePathItem> templist=mMyDatabase.getFilePathItemList();
		mFilePathItemList=Utils.sortFilePathItemList(templist);/*按照文件夹,文件,名字排列*/
		// The list has just been rebuilt from the database, so the reading item is looked up again
		// and its visit flag is set on the rebuilt entry.
		mReadingPathItem=this.getFilePathItem(pathid);//数据库和内存结构更新了，所以重新取值
		mReadingPathItem.mIsJustVisit=true;
	}




	/**收到的目录名文件名数据，加到内存文件列表里面，还未保存进数据库表。pathid是父目录对应的FilePathItem.mId*/
	public void addReceivedFilePathItemList(int pathid,List<FilePathItem> items)
	{
		if(this.mReadingPathItem==null || mReadingPathItem.mId!=pathid)
		{
			mReadingPathItem=this.getFilePathItem(pathid);
		}
		if(mReadingPathItem==null || items==null || items.size()<=0)	return;

		// Batches for the same parent keep accumulating; a first batch, or one for a different
		// parent, starts a new buffer.
		if(mReceivedItemList==null || mReceivedItemList.size()<=0 || 
				mReceivedItemList.get(0).mParentId!=mReadingPathItem.mId	)
		{
			mReceivedItemList=new ArrayList<FilePathItem>();
		}
		if(isMediaChanged())
		{
			// A pending media change wipes the tree and the database before new ids are drawn
			// against the list.
			cleanUpOldData();
			setMediaChangedFlag(false);
		}
		//设置父节点id并生成新的id
		for(int i=0;i<items.size();i++)
		{
			FilePathItem item=items.get(i);
			item.mParentId=pathid;
			// Ids are drawn at random until one clashes with no mId or mParentId in the tree.
			item.mId=this.getNewId();
			mReceivedItemList.add(item);
		}		
	}


	
	/**根据root节点的parent查找最根节点*/
	public FilePathItem getRootPathItem()
	{
		if(mFilePathItemList==null || mFilePathItemList.size()<=0)
			return null;
		// Starts from the first list entry and follows parents until mParentId is -1 or the parent
		// cannot be found.
		FilePathItem item=mFilePathItemList.get(0);
		while(true)
		{
			if(item.mParentId==-1)	break;
			FilePathItem temp=getFilePathItem(item.mParentId);
			if(temp==null)
			{
				break;
			}
			item=temp;
		}
		return item;
	}
	/**根据ID获取此Id对应的文件夹是否已经更新过了*/
	public boolean isPathJustVisited(int id)
	{
		for(int i=mFilePathItemList.size()-1;i>=0;i--)
		{
			FilePathItem item=mFilePathItemList.get(i);
			if(item.mId==id)
			{
				return item.mIsJustVisit;
			}
		}
		return false;
	}
	/**根据ID复位这一节点的标记位。要把参数的ID对应的文件夹下面所有的访问位复位，以利于以后更新*/
	public void resetPathVisitFlag(int id)
	{
		//遍历所有的节点，复位 Flag
		if(mFilePathItemList.size()<=0)	return;
		// Marks list indexes already handled, so each item's flag is cleared at most once while
		// paths grows.
		boolean flags[]=new boolean[mFilePathItemList.size()];
		for(int i=0;i<flags.length;i++) flags[i]=false;

		List<Integer> paths=new ArrayList<Integer>();
		paths.add(id);//初始只有一个元素。
		boolean foundchild=false;
		int lostcycle=mFilePathItemList.size();
		do{
			foundchild=false;
			for(int i=0;i<paths.size();i++)
			{
				int pathid=paths.get(i);
				boolean foundthis=false;
				for(int j=0;j<mFilePathItemList.size();j++)
				{
					if(flags[j])
					{
						continue;
					}
					FilePathItem item=mFilePathItemList.get(j);
					if(item.mParentId==pathid)
					{
						paths.add(item.mId);
						foundchild=true;
						flags[j]=true;
						item.mIsJustVisit=false;
					}
					if(item.mId==pathid)
					{
						flags[j]=true;
						item.mIsJustVisit=false;
						foundthis=true;
					}
				}//
				if(foundthis)
				{
					paths.remove(i);
					i--;
				}
			}//
		}while(foundchild && lostcycle-- >0);
	}

	/**根据ID获取子节点CRC*/
	public short getSubItemsCRC(int id)
	{
		// The CRC is stored on the children of a directory, and the last child in list order is
		// read; a directory with no children yields 0.
		for(int i=mFilePathItemList.size()-1;i>=0;i--)
		{
			FilePathItem item=mFilePathItemList.get(i);
			if(item.mParentId==id)
			{
				return item.mSubItemsCrc;
			}
		}
		return 0;
	}

	/**复位所有目录节点的访问标记位*/
	public void resetVisitFlags()
	{
		for(int i=mFilePathItemList.size()-1;i>=0;i--)
		{
			FilePathItem item=mFilePathItemList.get(i);
			if(item.isPath())
			{
				item.mIsJustVisit=false;
			}
		}
	}
	/**设置子节点CRC校验码*/
	public boolean confirmPathCRC(int pathid,short crc)
	{
		// Writes a stack trace of each call to the log.
		new Exception("confirmPathCRC").printStackTrace();
		for(int i=mFilePathItemList.size()-1;i>=0;i--)
		{
			FilePathItem item=mFilePathItemList.get(i);
			// Stores the CRC and sets the visit flag on the last child in list order; returns
			// false when pathid has no children.
			if(item.mParentId==pathid)
			{
				item.mSubItemsCrc=crc;
				item.mIsJustVisit=true;
				return true;
			}
		}
		return false;
	}


	private Random mRandom=new Random();
	/**生成一个不与已有节点冲突的新ID*/
	private int getNewId()
	{
		int val=0;
		do{
		 val=mRandom.nextInt();
		 boolean found=false;
		 for(int i=0;i<mFilePathItemList.size();i++)
		 {
			if( mFilePathItemList.get(i).mId==val ||
	    		mFilePathItemList.get(i).mParentId ==val	)
			{
				found=true;
				break;
			}
		 }
		 if(found)	continue;
		 else return val;
		}while(true);
	}

	//用来缓存当前正在接收的ID3v2的Buffer，先存进来，等所有数据接收完毕，再合并保存。
	private List<byte[]> mId3InfoBufList;
	private String mId3InfoFileName;
	private int mId3InfoFileId;

	private List<ID3v2Info> mFilesId3InfoList;

	/**更新各个文件的ID信息，在收到Info包完成后，无条件尝试执行完*/
	public byte[] updateId3InfoBufList(String filename,int fileid)
	{
		// Returns null unless the call names the file whose packets are currently being collected.
		if(this.mId3InfoBufList==null || mId3InfoFileName==null || 
			!this.mId3InfoFileName.equals(filename) || this.mId3InfoFileId!=fileid	 ) 
		{
			return null;
		}
		int totalsize=0;
		for(int i=0;i<mId3InfoBufList.size();i++)
		{
			byte[] buf=mId3InfoBufList.get(i);
			if(buf==null || buf.length<=4)
			{
				continue;
			}
			// Each packet loses its first 4 bytes, and packets of 4 bytes or fewer are skipped.
			// Packets of 10 and 6 bytes give 6 + 2 = 8 bytes.
			totalsize=totalsize+mId3InfoBufList.get(i).length-4;
		}
		byte[] totalbuf=new byte[totalsize];
		int index=0;
		for(int i=0;i<mId3InfoBufList.size();i++)
		{
			byte[] buf=mId3InfoBufList.get(i);
			if(buf==null || buf.length<=4)
			{
				continue;
			}
			System.arraycopy(buf, 4, totalbuf, index, buf.length-4);
			index=index+buf.length-4;
		}
		boolean found=false;
		if(mFilesId3InfoList!=null)
		{
			for(int i=0;i<mFilesId3InfoList.size();i++)
			{
				ID3v2Info info=mFilesId3InfoList.get(i);
				Log.e(TAG, "updateId3InfoBufList  info.mFileName ="+info.mFileName);
				if(info.mFileName.equals(filename) && info.mFileId==fileid)
				{
					found=true;
					info.mInfoBuf=totalbuf;
					break;
				}
			}
		}else{
			mFilesId3InfoList=new ArrayList<ID3v2Info>();
		}
		if(!found)
		{
			// When the cache already holds more than 500 entries, the oldest is dropped before
			// adding, so it holds at most 501.
			if(mFilesId3InfoList.size()>500)
			{
				mFilesId3InfoList.remove(0);//根据存入顺序，移除第一个元素。
			}
			ID3v2Info info=new ID3v2Info(mId3InfoFileName,mId3InfoFileId,totalbuf);
			mFilesId3InfoList.add(info);
		}

		return totalbuf;
	}
	/**收到一个ID3v2包，增加到mId3InfoBufList中去,总是返回true*/
	public boolean addId3InfoReceiveBuf(String filename,int fileid,byte[] buf)
	{
		if(mId3InfoFileName!=null && mId3InfoFileName.equals(filename)
				&& mId3InfoFileId==fileid)
		{
			if(this.mId3InfoBufList==null)
			{
				mId3InfoBufList=new ArrayList<byte[]>();
			}
			mId3InfoBufList.add(buf);
		}else{//此Buf是新的
			// A packet for a different file first flushes the packets collected so far into the
			// cache under the previous name and id.
			updateId3InfoBufList(mId3InfoFileName,mId3InfoFileId);//更新一下
			mId3InfoFileName=filename;
			mId3InfoFileId=fileid;
			Log.e(TAG, "addId3InfoReceiveBuf  filename ="+filename);
			mId3InfoBufList=new ArrayList<byte[]>();
			mId3InfoBufList.add(buf);
		}
		return true;
	}

	/**提供给上层的接口*/
	public byte[] getID3v2InfoBuf(String filename,int fileid)
	{
		if(mFilesId3InfoList!=null)
		{
			for(int i=0;i<mFilesId3InfoList.size();i++)
			{
				ID3v2Info info=mFilesId3InfoList.get(i);
				Log.e(TAG, "getID3v2InfoBuf  info.mFileName ="+info.mFileName);
				if(info.mFileName.equals(filename) && info.mFileId==fileid)
				{
					return info.mInfoBuf;
				}
			}
			return null;
		}
		return null;
	}

	/**提供给上层的接口*/
	public ID3v2Info getID3v2Info(String filename,int fileid)
	{
		if(mFilesId3InfoList!=null)
		{
			for(int i=0;i<mFilesId3InfoList.size();i++)
			{
				ID3v2Info info=mFilesId3InfoList.get(i);
				if(info.mFileName.equals(filename) && info.mFileId==fileid)
				{
					return info;
				}
			}
			return null;
		}
		return null;
	}

	/**提供给上层的接口*/
	public void removeID3v2Info(String filename,int fileid)
	{
		if(mFilesId3InfoList!=null)
		{
			for(int i=0;i<mFilesId3InfoList.size();i++)
			{
				ID3v2Info info=mFilesId3InfoList.get(i);
				if(info.mFileName.equals(filename) && info.mFileId==fileid)
				{
					// Removes every entry that matches both the file name and the file id.
					mFilesId3InfoList.remove(i);
				}
			}
			return;
		}
	}

}
