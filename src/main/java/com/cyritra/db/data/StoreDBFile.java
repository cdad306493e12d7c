/*
 * Writes one user and that user's devices for a given version and username to a timestamped text
 * file in a fixed folder under external storage, and reads such a file back into the database
 * through OrmLiteDbOP. On upload, the user record goes first and each device follows, and every
 * record is appended through its own short-lived stream. On download, the first line is parsed as
 * the user and every later line as a device of that user. prepareForDownload only works out the
 * destination path, and the caller must fill that file before readDownData runs.
 */
package com.cyritra.db.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.cyritra.db.OrmLiteDbOP;
import com.cyritra.db.bean.DbDevices;
import com.cyritra.db.bean.DbUsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StoreDBFile {
	private OrmLiteDbOP operate;
	private FileOutputStream fileOutput;
	private File file;

	public StoreDBFile(Context context) {
		operate = new OrmLiteDbOP(context);

	}

	/**
	 * 预备上传文件----上传时调用
	 */
	public void prepareForUpload(int version, String username) {
		// The name has one-second resolution, so two exports within the same second share a file,
		// and because writes append, the second export's records land after the first's.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String filename = timeStamp + "_UP_DEVS.txt";
		// Only the folder is created here; the file itself appears on the first append in
		// writeUpData.
		String filePath = createNewFile(filename);

		// The user record is written before any device because readDownData treats the first line
		// as the user.
		DbUsers userMsg = operate.queryUser(version, username);
		String userUp = userMsg.getUserRepresentation();
		writeUpData(filePath, userUp);

		List<DbDevices> devsMsg = operate.queryDevices(version, username);
		// A null device list leaves a file that holds only the user record.
		if (devsMsg == null) {
			return;
		}
		for (DbDevices dev : devsMsg) {
			// A null entry ends the export, keeping only the devices already written.
			if (dev == null) {
				closeStream();
				return;
			}
			String devUp = dev.getDeviceRepresentation();
			Log.d("tan", devUp+"\n");
			writeUpData(filePath, devUp);
		}

		closeStream();
	}

	/**
	 * 预备下载文件----准备文件地址
	 */
	public String prepareForDownload() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String filename = timeStamp + "_DOWN_DEVS.txt";
		return createNewFile(filename);
	}
	
	/**
	 * 创建文件夹目录
	 * @param filename 文件名称
	 * @return 文件完整路径
	 */
	private String createNewFile(String filename){
		// The mkdirs result is ignored; if the folder cannot be made, opening the stream in
		// writeUpData fails and that write is skipped silently.
		String path = Environment.getExternalStorageDirectory().toString()
				+ "/1_2_3_4_5555555555555555555555/";
		file = new File(path);
		file.mkdirs();

		path += filename;
		return path;
	}
	
	
	
	/**
	 * 上传时运行，生成文件 写文件
	 * @param path 文件路径
	 */
	public void writeUpData(String path, String data) {
		try {
			// A new append-mode stream per call puts each record after the previous one; no
			// newline is added here, so line breaks must come from the representation strings for
			// readDownData's readLine to split them.
			fileOutput = new FileOutputStream(path, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		try {
			// The platform default charset is used here and by the InputStreamReader in
			// readDownData.
			fileOutput.write(data.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeStream();
	}

	/**
	 * 下载时运行，从文件中读数据
	 * @param path 文件路径
	 */
	public void readDownData(String path) {
		FileInputStream fileInput = null;
		try {
			fileInput = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput));
			// An empty file gives a null first line, which goes straight to the user parser.
			DbUsers user = DbUsers.fromSrUserRepresentation(reader.readLine());
			operate.addUserInform(user.getDBUname(), user.getDBpwd(), user.getUversion());
			String line;
			while ((line = reader.readLine()) != null) {
				DbDevices dev = DbDevices.fromSrDeviceRepresentation(line);
				// Each device is stored under the user name from the first line, whatever name its
				// own line carries.
				operate.addDownloadDevice(dev.getDBversion(), user.getDBUname(), dev.getDBuuid(), dev.getDBdkey());
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs even when parsing throws an IOException, so the file handle is released on
				// that path too.
				fileInput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 关闭流
	 */
	private void closeStream() {
		// fileOutput is null until the first stream opens successfully.
		if (fileOutput == null)
			return;
		try {
			fileOutput.flush();
			fileOutput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
