/*
 * Returns an application UUID string kept in two copies: a file on external storage and a private
 * internal file of the same name, each holding the UUID as two big-endian longs.
 * getApplicationUUID reads the external copy first, falls back to the internal one, and generates
 * a random UUID when neither can be read. It then writes the value to the copy it did not come
 * from, or to both when newly generated, so later calls find it in either place. Read failures
 * fall through to the next source and write failures are ignored, so the returned value may end up
 * stored nowhere.
 */
package com.galtero;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

class PersistentUUIDStorage {

    private Context mContext;
    /**
     * The same name is used for the external file and the internal private file.
     */
    private static final String UUIDFileName = ".mlid";
    private File mSDCardDirectory;

    public PersistentUUIDStorage(Context cx) {
        mContext = cx;
        // The directory is captured once here, while the mount state is checked again at each read
        // and write.
        mSDCardDirectory = Environment.getExternalStorageDirectory();
    }

    public String getApplicationUUID() {

        UUID uuid;

        FileInputStream ifs = null;
        FileOutputStream ofs = null;

        boolean isStorageExistOnSD;
        boolean isStorageExistInternal;
        boolean writeToSD;
        boolean writeInternal;

        uuid = null;
        File sdStorage = new File(mSDCardDirectory, UUIDFileName);
        isStorageExistOnSD = false;
        isStorageExistInternal = false;
        writeToSD = false;
        writeInternal = false;

        // A file shorter than 16 bytes makes readLong throw EOFException, an IOException, so
        // reading falls back to internal storage.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && sdStorage.exists() && sdStorage.isFile()) {
            try {
                ifs = new FileInputStream(sdStorage);
                uuid = getUUID(ifs);
                isStorageExistOnSD = true;
                // The internal copy is rewritten whether or not it already exists.
                writeInternal = true;  // if found on sd, but not internal, write internal
            } catch (IOException e) {
                //fallback to internal Storage
            } finally {
                if (ifs!=null) try { ifs.close(); } catch (IOException ioExc) {/*nothing*/}
            }
        }

        // Reached when external storage is unmounted, the file is missing or not a regular file,
        // or reading it failed.
        if (!isStorageExistOnSD) { //check internal
            try {
                ifs = mContext.openFileInput(UUIDFileName);
                uuid = getUUID(ifs);
                isStorageExistInternal = true;
                writeToSD = true; // if found on internal, but not sd, write to SD
            } catch (IOException e) {
                //UUID not found ---> create and save.

            } finally {
                if (ifs!=null) try { ifs.close(); } catch (IOException ioExc) {/*nothing*/}
            }
        }


        // A new random UUID is made only when neither copy could be read, and it is then written
        // to both places.
        if (!isStorageExistOnSD && !isStorageExistInternal) { //need generate new UUID
            uuid = UUID.randomUUID();
            writeInternal = writeToSD = true;
        }

        // Without mounted external storage, only the internal copy gets written.
        if (writeToSD && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                ofs = new FileOutputStream(sdStorage);
                putUUID(ofs, uuid);
            } catch (IOException e) {
            } finally {
                if (ofs!=null) try { ofs.close(); } catch (IOException ioExc) {/*nothing*/}
            }
        }

        if (writeInternal) {
            try {
                // MODE_PRIVATE replaces any existing internal file instead of appending to it.
                ofs = mContext.openFileOutput(UUIDFileName, Context.MODE_PRIVATE);
                putUUID(ofs, uuid);
            } catch (IOException e) {
            } finally {
                if (ofs!=null) try { ofs.close(); } catch (IOException ioExc) {/*nothing*/}
            }
        }


        // uuid is non-null here because every path either reads it or generates it, and toString
        // gives the 36-character hyphenated hex form.
        return uuid.toString();
    }

    /**
     * Reads exactly 16 bytes, the most significant long first, and ignores any trailing bytes;
     * closing the DataInputStream also closes the given stream.
     */
    private UUID getUUID(FileInputStream ifs) throws IOException{
        DataInputStream dis = new DataInputStream(ifs);
        long uuidMost = dis.readLong();
        long uuidLeast = dis.readLong();

        UUID ret = new UUID(uuidMost, uuidLeast);
        dis.close();
        return ret;
    }

    /**
     * Writes the same 16-byte layout that getUUID reads, so values round-trip; closing the
     * DataOutputStream also closes ofs.
     */
    private void putUUID(FileOutputStream ofs, UUID uuid) throws IOException{
        long uuidMost = uuid.getMostSignificantBits();
        long uuidLeast = uuid.getLeastSignificantBits();

        DataOutputStream dos = new DataOutputStream(ofs);
        dos.writeLong(uuidMost);
        dos.writeLong(uuidLeast);
        dos.flush();
        ofs.flush();
        dos.close();
    }
}
