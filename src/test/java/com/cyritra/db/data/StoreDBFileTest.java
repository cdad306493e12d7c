/*
 * Exercises StoreDBFile round trips against the Robolectric database opened through OrmLiteDbOP.
 * Export writes comma-separated lines: version, user id, name and password for the user, then
 * version, user id, uuid and key for each device. Import reads the same layout back into the user
 * and device tables. Every row here uses VER as its version.
 */
package com.cyritra.db.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.os.Environment;

import com.cyritra.db.OrmLiteDbOP;
import com.cyritra.db.bean.DbDevices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreDBFileTest {
    private static final int VER = 1;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final OrmLiteDbOP db = new OrmLiteDbOP(ctx);
    /**
     * The nanoTime suffix makes the name unique, so the content check below picks this test's
     * export out of any other _UP_DEVS.txt files in the folder.
     */
    private final String user = "file" + System.nanoTime();

    @Test
    public void exportWritesTheUserAndEachDeviceLine() throws Exception {
        db.addUserInform(user, "pw", VER);
        db.addDownloadDevice(VER, user, "aa01", "key1key1key1key1");
        db.addDownloadDevice(VER, user, "bb02", "key2key2key2key2");
        new StoreDBFile(ctx).prepareForUpload(VER, user);

        File dir = new File(Environment.getExternalStorageDirectory(), "1_2_3_4_5555555555555555555555");
        String text = null;
        for (File f : dir.listFiles()) {
            String content = new String(Files.readAllBytes(f.toPath()));
            if (f.getName().endsWith("_UP_DEVS.txt") && content.contains(user)) {
                text = content;
            }
        }
        // The user id is read back after export because the database assigns it; it must appear as
        // the second field of every line.
        int uid = db.queryUserId(VER, user);
        assertEquals(VER + "," + uid + "," + user + ",pw\n"
                + VER + "," + uid + ",aa01,key1key1key1key1\n"
                + VER + "," + uid + ",bb02,key2key2key2key2\n", text);
    }

    @Test
    public void importPutsTheUserAndItsDevicesWithKeysInTheDb() throws Exception {
        String path = new StoreDBFile(ctx).prepareForDownload();
        FileOutputStream out = new FileOutputStream(path);
        // The file carries user id 77, but the checks below look rows up only by version, name and
        // uuid.
        out.write(("1,77," + user + ",pw\n1,77,cc03,key3key3key3key3\n1,77,dd04,key4key4key4key4\n").getBytes());
        out.close();
        // Reading a path that does not exist must return without throwing, or the test fails
        // before the real file is read.
        new StoreDBFile(ctx).readDownData(path + ".missing");
        new StoreDBFile(ctx).readDownData(path);

        assertNotNull(db.queryUser(VER, user));
        List<DbDevices> devices = db.queryDevices(VER, user);
        assertEquals(2, devices.size());
        // cc03 is checked through the decrypt-key column and dd04 through the encrypt-key column.
        // Both must equal the single key field of their line in the file.
        assertEquals("key3key3key3key3", db.queryDeviceDekey(VER, user, "cc03"));
        assertEquals("key4key4key4key4", db.queryDeviceEnkey(VER, user, "dd04"));
    }
}
