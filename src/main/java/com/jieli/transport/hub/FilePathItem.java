/*
 * Parses a device file-browser record into fields: a flag byte for folder or file, a name-code
 * byte, a big-endian 32-bit number, then a name decoded as UTF-16LE or GBK, where long names carry
 * a trailing 16-bit CRC. create rejects short arrays, and the constructor parses its own clone of
 * the input. Parent id and sub-item CRC start invalid until callers set them. isFileItemEqual
 * compares two raw records while ignoring the number bytes.
 */
package com.jieli.transport.hub;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 文件浏览条目
 */
public class FilePathItem implements Cloneable {
    private static final String TAG = FilePathItem.class.getSimpleName();

    public static final String STR_ITEM_ID = "_id";                       // s_pathTable,s_fileTable 主键
    public static final String STR_PARENT_ID = "_parent_id";              // s_fileTable  --> path id
    public static final String STR_SUBITEM_CRC = "_subitem_crc";          // s_pathTable
    public static final String STR_RECEIVED_RAWDATA = "_rawdata";
    public static final String STR_VISIT_FLAG = "_visit";

    public static final byte FILE_PATH_CODE_UNICODE = (byte) 0;
    public static final byte FILE_PATH_CODE_ASCII = (byte) 1;

    public static final byte FILE_PATH_FLAG_PATH = (byte) 0;
    public static final byte FILE_PATH_FLAG_FILE = (byte) 1;

    public static final short FILE_PATH_CRC_INVALID = 0;
    public static final int FILE_PATH_PARENT_ID_INVALID = -1;

    public int mId;
    public boolean mIsJustVisit;

    // 自定义文件路径解析，以方便数据库操作
    // 格式 -->  flag(0是文件夹，1是文件) / Name_code (0:unicode 1:ascii) / 32 bit大端模式 数字（文件夹内文件总数或者文件index） / 名字字符串（长名字末尾带 16bits name-crc）
    public int mParentId;
    public boolean mIsPath;
    public byte mNameCode;
    public int mFileNumber;
    public String mShowName;
    public boolean mIsLongName;
    public short mNameCrc;
    public short mSubItemsCrc;
    public byte[] mRawDataBuf;

    public static FilePathItem create(byte[] data) {
        // At least 8 bytes are required; a null array throws NullPointerException here, while the
        // constructor handles null without throwing.
        if (data.length > 7) {
            return new FilePathItem(data);
        } else {
            return null;
        }
    }

    public FilePathItem(byte[] rawdata_) {
        mIsJustVisit = false;
        mParentId = FILE_PATH_PARENT_ID_INVALID;
        mSubItemsCrc = FILE_PATH_CRC_INVALID;

        if (rawdata_ != null && rawdata_.length > 7) {
            mRawDataBuf = rawdata_.clone();
            mIsPath = mRawDataBuf[0] == FILE_PATH_FLAG_PATH;
            mNameCode = mRawDataBuf[1];
            // Byte 2 needs no mask because its sign bits shift out past bit 31; the lower bytes
            // are masked so sign extension cannot spill into higher bits, e.g. bytes 00 00 01 02
            // give 258.
            mFileNumber = (mRawDataBuf[2] << 24) | (mRawDataBuf[3] << 16) & 0x00FF0000 | (mRawDataBuf[4] << 8) & 0x0000FF00 | mRawDataBuf[5] & 0x000000FF;
            try {
                // A long name needs more than 100 bytes, with the fourth- and third-from-last
                // bytes zero; for a 110-byte record the name is bytes 6 to 105, and the CRC is
                // read big-endian from the last two bytes.
                if (rawdata_.length > 100 && mRawDataBuf[mRawDataBuf.length - 4] == 0 && mRawDataBuf[mRawDataBuf.length - 3] == 0) {
                    mIsLongName = true;
                    mShowName = new String(mRawDataBuf, 6, mRawDataBuf.length - 6 - 4, mNameCode == FILE_PATH_CODE_UNICODE ? "UTF-16LE" : "GBK");
                    mNameCrc = (short) ((mRawDataBuf[mRawDataBuf.length - 2] << 8) & 0xFF00 | (mRawDataBuf[mRawDataBuf.length - 1] & 0xFF));
                } else {
                    mIsLongName = false;
                    // A short name takes every byte from index 6 to the end, so any trailing
                    // terminator bytes stay in the decoded string.
                    mShowName = new String(mRawDataBuf, 6, mRawDataBuf.length - 6, mNameCode == FILE_PATH_CODE_UNICODE ? "UTF-16LE" : "GBK");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            mRawDataBuf = null;
            // Compares two distinct constants, so this is always false and an empty item counts as
            // a file.
            mIsPath = FILE_PATH_FLAG_PATH == FILE_PATH_FLAG_FILE;
            mNameCode = FILE_PATH_CODE_UNICODE;
            mFileNumber = 0;
            mIsLongName = false;
            mShowName = null;
        }
    }

    public static FilePathItem getDefaultRootItem() {
        // Gives flag 0 (folder), name code 0 (UTF-16LE) and number 0; the eight name bytes decode
        // as UTF-16LE "ROOT" because every high byte is zero, and 14 bytes selects the short-name
        // branch.
        byte[] data = new byte[14];
        data[6] = 'R';
        data[8] = 'O';
        data[10] = 'O';
        data[12] = 'T';
        return new FilePathItem(data);
    }
    public void setParentId(int parent_) {
        mParentId = parent_;
    }

    public boolean isPath() {
        return mIsPath;
    }

    public void setSubItemsCrc(short crc_) {
        mSubItemsCrc = crc_;
    }

    // 除文件编号外，其余数据一样就认为是相同的文件
    public static boolean isFileItemEqual(byte[] data_1, byte[] data_2) {
        boolean res = false;
        // Null arrays, records of 7 bytes or fewer, or differing lengths return false; clones keep
        // the callers' arrays intact when the number bytes are zeroed.
        if (data_1 != null && data_2 != null && data_1.length > 7 && data_1.length == data_2.length) {
            byte[] d1 = data_1.clone();
            byte[] d2 = data_2.clone();

            d1[2] = d1[3] = d1[4] = d1[5] = 0; // 文件编号不作为比较
            d2[2] = d2[3] = d2[4] = d2[5] = 0;
            res = Arrays.equals(d1, d2);
        }

        return res;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("{");
        str.append("mId=").append(mId).append(",");
        str.append("mIsJustVisit=").append(mIsJustVisit).append(",");
        str.append("mParentId=").append(mParentId).append(",");
        str.append("mFileNumber=").append(mFileNumber).append(",");
        str.append("mNameCode=").append(mNameCode).append(",");
        str.append("mShowName=").append(mShowName).append(",");
        str.append("mIsLongName=").append(mIsLongName).append(",");
        str.append("mSubItemsCrc=").append(mSubItemsCrc);
        str.append("}");
        return str.toString();
    }
}
