/*
 * Plain holder of a file's name, numeric id and raw info bytes; the array is stored as given,
 * without a copy.
 */
package com.jieli.transport.hub;

/**
 * 一个文件的ID3v2信息
 */
public class ID3v2Info {
    public String mFileName;
    public int mFileId;
    public byte[] mInfoBuf;

    public ID3v2Info(String fileName, int fileId, byte[] infoBuf) {
        mFileName = fileName;
        mFileId = fileId;
        mInfoBuf = infoBuf;
    }
}
