/*
 * Static helpers that the screens share. act holds the current Activity, and
 * getImageFromAssetsFile reads assets and resources through it, so a caller must set act first.
 * copyBigDataToSD2 writes the bundled "img" asset to strOutFileName in decoded form and then
 * extracts that output as a zip archive into an imgsource folder beside it. getImageFromTxtFile
 * reads whole files from the directory named by imgSourceString.
 */
package com.prilarix.RateJar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressLint("NewApi")
public class untill {
	public static String SharePackageName = "SHAREPG";
	public static Activity act;
	public static String BoledOpen = "isBoledOpen";
	public static String imgSourceString = "";

	// Decodes the "img" asset (every byte shifted down by one, 0 becomes -1),
	// skipping the last cutCount bytes, then unzips the result next to it.
	public static void copyBigDataToSD2(Context context, String strOutFileName, int cutCount) throws Exception {

		// mkdirs also creates the output path itself as a directory, and the delete below removes
		// it again. What remains is that every parent directory exists before createNewFile runs.
		File f = new File(strOutFileName);

		if (!f.exists()) {

			f.mkdirs();

		}
		f = new File(strOutFileName);
		if (f.exists()) {

			f.delete();

		}

		f.createNewFile();

		InputStream myInput;

		myInput = context.getAssets().open("img");

		java.io.OutputStream myOutput = new FileOutputStream(f);

		byte[] buffer = new byte[1024];

		byte[] buffer2 = new byte[1024];

		int length;

		long fileLenth;

		// available() is taken as the full asset size, and fileLenth counts only the bytes to
		// keep. For a 2500-byte asset with cutCount 100, fileLenth is 2400, last is 352 and a is
		// 2, which is raised to 3 chunks.
		fileLenth = myInput.available() - cutCount;

		int last = (int) (fileLenth % 1024);

		long a = fileLenth >> 10;

		a = last == 0 ? a : a+1;

		for (long b = 1; b <= a; b++) {

			length = myInput.read(buffer);

			if (length <= 0) {
				break;
			}

			// Only the final chunk is shortened, and only when the kept length is not a multiple
			// of 1024. In the example above, the third read is cut to 352 bytes so the trailing
			// 100 bytes are never written.
			if (last != 0 && b == a) {
				length = last;
			}

			for (int i = 0; i < length; i++) {

				int t = buffer[i];

				// t is a signed byte, so -128 becomes -129 and the cast wraps it to 127.
				buffer2[i] = (byte) ((t == 0) ? -1 : t-1);

			}

			myOutput.write(buffer2, 0, length);

		}

		// The zip is extracted into an imgsource folder inside the output file's parent directory.
		unZip(strOutFileName,f.getParentFile().getAbsolutePath()+"/imgsource");
		myOutput.close();
		myInput.close();
	}
	
    /**
     * Returns true once every entry has been extracted, and false on any IOException. Entry names
     * are appended to mDestPath. The folder for a file entry exists only if an earlier directory
     * entry created it or mDestPath already was that folder.
     */
    public static boolean unZip(String unZipfileName,String mDestPath) {

        FileOutputStream fileOut = null;

        ZipInputStream zipIn = null;

        ZipEntry zipEntry = null;

        File file = null;

        int readedBytes = 0;

        // A 1 MiB copy buffer is reused for every entry.
        byte buf[] = new byte[1024*1024];

        File f = new File(mDestPath);

        if (!f.exists()) {

            f.mkdirs();

        }

        try {
            zipIn = new ZipInputStream(new FileInputStream(new File(unZipfileName)));

            zipEntry = zipIn.getNextEntry();



            while (zipEntry != null) {

                if (!zipEntry.isDirectory()) { // file entry

                    file = new File(mDestPath + File.separator+ zipEntry.getName());



                    if (file.exists())// replace an existing file

                    {

                        file.delete();

                    }

                    file.createNewFile();



                    fileOut = new FileOutputStream(file);

                    // read returns -1 at the end of the current entry, so this loop copies exactly
                    // one entry.
                    while ((readedBytes = zipIn.read(buf)) > 0) {

                        fileOut.write(buf, 0, readedBytes);

                    }



                    fileOut.close();

                } else { // directory entry

                    file = new File(mDestPath + File.separator + zipEntry.getName());

                    if (!file.exists()) {

                        file.mkdir();

                    }

                }



                zipEntry = zipIn.getNextEntry();



            }



            zipIn.close();



            return true;

        } catch (IOException e) {

            return false;

        }



    }

	
	/**
	 * Loads "img/<fileName>" from the assets of untill.act. It returns null if the asset cannot be
	 * opened or read, after printing the stack trace.
	 */
	public static Drawable getImageFromAssetsFile(String fileName) {
		Drawable image = null;
		AssetManager am = act.getAssets();
		InputStream s = null;
		try {
			s = am.open("img"+File.separator+fileName);
			image = Drawable.createFromResourceStream(act.getResources(),null,s, "src",null);
			s.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;

	}

	/**
	 * Returns the file's text decoded as GB2312, or "" if the file cannot be opened or read.
	 */
	public static String getImageFromTxtFile(String fileName) {
		byte[] by = null;
		InputStream in = null;
		String result = "";
		File file = new File(imgSourceString+File.separator+fileName);
		try {
			in = new FileInputStream(file);
			// The length from available() sizes the buffer, and a single read fills it.
			int len = in.available();
			by = new byte[len];
			in.read(by);
			in.close();
			result = new String(by,"GB2312");
		} catch (IOException e) {
			
		}
		return result;
	}
	

}
