package com.norlara.BlueDV;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * All streams are static and shared, and the methods below use one fixed file, "MyCacheDAVID", in
 * the external storage root.
 */
public class fileWriterReader {
    //variabelen
    private static final String TAG = "PCM";
    private static FileOutputStream outputStream;
    private static FileInputStream inputStream;

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only media returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    //Location
    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), albumName);
        // mkdirs also returns false when the directory already exists, so this log appears then
        // too. The File is returned either way.
        if (!file.mkdirs()) {
            Log.e(TAG, "Directory not created");
        }
        return file;
    }

    public File getAlbumStorageDir(Context context, String albumName) {
        // Get the directory for the app's private pictures directory.
        File file = new File(context.getExternalFilesDir(
                Environment.DIRECTORY_DCIM), albumName);
        if (!file.mkdirs()) {
            Log.e(TAG, "Directory not created");
        }
        return file;
    }

    //Reader
    public static byte[] readBytesFromFile(File filename) throws IOException {

        InputStream fis = new FileInputStream(filename);

        byte[] bytes;

        // make sure file isn't too big
        long length = filename.length();
        // Array sizes are ints, so a file over Integer.MAX_VALUE bytes cannot be held.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("Could not completely read file "
                    + filename.getName() + " as it is too long (" + length
                    + " bytes, max supported " + Integer.MAX_VALUE + ")");
        }

        // Create the byte array to hold the data
        bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead;
        // read may return fewer bytes than asked, so loop until the array is full or the stream
        // ends with -1.
        while (offset < bytes.length
                && (numRead=fis.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "
                    + filename.getName());
        }

        // Close the input stream and return bytes
        fis.close();
        return bytes;
    }

    public static void writeBytesToFile(String albumName, String picName) throws IOException {
        try {
            File sd = new File(Environment.getExternalStorageDirectory(),"MyCacheDAVID");
            // Opening truncates any existing file, and add then writes through this stream. The
            // stream of an earlier call is closed first.
            if (outputStream != null) outputStream.close();
            outputStream = new FileOutputStream(sd);
        } catch (IOException e) {
            e.printStackTrace();
            throw e; // the caller learns that add has no file to write to
        }
    }

    public static void readBytesFromFile() throws IOException {


        try {
            File sd = new File(Environment.getExternalStorageDirectory(),"MyCacheDAVID");
            // This stream is separate from the one read() opens for itself.
            inputStream = new FileInputStream(sd);

        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * writeBytesToFile must run first and succeed (it throws when the file cannot be opened).
     * Otherwise outputStream is null and the NullPointerException is not caught here.
     */
    public static void add(byte[] content){
        try {
            outputStream.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        }


    }
    public static byte[] read(){
        ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
        File sd = new File(Environment.getExternalStorageDirectory(),"MyCacheDAVID");

        // The file is copied in 16384-byte chunks.
        byte[] buffer = new byte[16384];
        int bytesRead;
        try
        {
            inputStream =  new FileInputStream(sd);
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1)
            {
                mByteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            mByteArrayOutputStream.flush();
            inputStream.close();
        } catch (IOException e)
        {

            e.printStackTrace();
        }


        // On failure, returns whatever was read before it, possibly an empty array.
        return mByteArrayOutputStream.toByteArray();
    }

}
