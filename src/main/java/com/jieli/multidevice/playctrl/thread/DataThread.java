/*
 * Streams a local audio file to one client over the data socket. setSocket supplies the output
 * stream; prepare opens the file at a byte offset and writes a first block of up to 102400 bytes;
 * run then copies the rest in 1460-byte chunks. At end of file or on a write error, the loop
 * pauses itself and waits on mReadLock until setPause(false) wakes it. After stopRunning(true)
 * ends the loop, run closes the file.
 */
package com.jieli.multidevice.playctrl.thread;

import com.cyritra.debug.utils.Jlog;
import com.jieli.multidevice.playctrl.base.BaseThread;
import com.jieli.multidevice.playctrl.socket.DataServersSocket;
import com.jieli.multidevice.playctrl.util.IPlayersCommon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

public class DataThread extends BaseThread implements IPlayersCommon {
    private final String TAG = this.getClass().getSimpleName();

    private Socket mSocket;
    private File mFile;
    private RandomAccessFile mRandomAccessFile = null;
    private OutputStream mOutputStream;
    private boolean isStopSendAudioData = false;
    /**
     * run holds this monitor for its whole loop and releases it only while paused in wait;
     * setPause(false) notifies on it.
     */
    private byte[] mReadLock = new byte[0];
    private boolean isPause = false;
    private boolean isSeek = false;
    private DataServersSocket.DataClientDataCallBack mDataClientDataCallBack;

    private long mSeekPosition;

    public DataThread(Socket mSocket, DataServersSocket.DataClientDataCallBack callBack) {
        this.mSocket = mSocket;
        mDataClientDataCallBack = callBack;
    }

    /**
     * 设置Socket
     *
     * @param socket
     */
    public void setSocket(Socket socket) {
        // This must come before prepare and run, since both write only once the output stream is
        // set.
        this.mSocket = socket;
        try {
            mOutputStream = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void stopRunning(boolean isStop) {
        Jlog.e(TAG, "stopRunning  isStop=" + isStop);
        this.isStopSendAudioData = isStop;
    }

    public void setPause(boolean isPause) {
        this.isPause = isPause;
        // Only resuming needs a notify; pausing just sets the flag, which run checks before its
        // next read.
        if (!isPause) {
            synchronized (mReadLock) {
                mReadLock.notifyAll();
            }
        }
    }

    public void seekPosition(long position) {
        isSeek = true;
        mSeekPosition = position;
        Jlog.e(TAG, "seekPosition  position=" + position);
    }

    public void closeFile() {
        Jlog.e(TAG, "closeFile");
        try {
            if (mRandomAccessFile != null) {
                mRandomAccessFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void prepare(String path, long position) {
        Jlog.e(TAG, "prepare File  exist=");
        mFile = new File(path);
        isStopSendAudioData = false;
        if (mFile.exists()) {
            try {
                mRandomAccessFile = new RandomAccessFile(mFile, "r");
                Jlog.d(TAG, "mRandomAccessFile file size==" + mFile.length());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            byte[] cache = new byte[102400];
            // An offset of 0 or less reads from the start of the file; a positive value is a byte
            // offset into it.
            if (position > 0) {
                try {
                    Jlog.d(TAG, "DataThread seek--position->" + position);
                    mRandomAccessFile.seek(position);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            int readLen = 0;
            try {
                readLen = mRandomAccessFile.read(cache);
                Jlog.d(TAG, "readLen=" + readLen);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (mOutputStream != null) {
                    // read returns -1 when the offset is at or past the end of the file, and
                    // Math.max turns that into a zero-byte write. Example: a 50000-byte file read
                    // from offset 0 sends all 50000 bytes here and leaves the file pointer at the
                    // end.
                    mOutputStream.write(cache, 0, Math.max(readLen, 0));
                    mOutputStream.flush();
                } else {
                    Jlog.e(TAG, "mOutputStream is null=");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Jlog.e(TAG, "File not exist=");
        }
    }

    @Override
    public void run() {
        super.run();
        if (mSocket != null) {
            byte[] buffer = new byte[1460];
            int length = 0;
            Jlog.i(TAG, "DataThread running..." + mSocket.toString());
            synchronized (mReadLock) {
                while (!isStopSendAudioData) {
                    if (mOutputStream != null) {
                        if (mRandomAccessFile != null) {
                            if (isPause) {
                                try {
                                    mReadLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    Jlog.e(TAG, "mReadLock wait error.");
                                    break;
                                }
                            }
                            try {
                                // This continues from wherever prepare left the file pointer, so
                                // the chunks follow the first block without a gap.
                                length = mRandomAccessFile.read(buffer);
                            } catch (IOException e) {
                                e.printStackTrace();
                                length = -1;
                            }
                            // End of file, or a read error mapped to -1, pauses the loop instead
                            // of ending it, so the thread stays alive for a resume.
                            if (length < 0) {
                                //文件发送完成
                                Jlog.d(TAG, "File sending finished");
                                setPause(true);
                            } else {
                                try {
                                    mOutputStream.write(buffer, 0, length);
                                } catch (IOException e) {
                                    Jlog.e(TAG, "Data thread write error. IP=" + mSocket.toString());
                                    setPause(true);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            isStopSendAudioData = true;
            try {
                // This thread closes the file when its loop ends; closeFile lets callers close it
                // from outside.
                if (mRandomAccessFile != null) {
                    mRandomAccessFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
