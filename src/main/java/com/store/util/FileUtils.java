/*
 * File helpers. createFile gets a file ready on disk, writeFile uses it to replace a file's
 * contents, and readFile opens a file and hands the stream to readStream, which reads it into a
 * string. Failures are printed and returned as null or false instead of being thrown, except for
 * close errors in readStream.
 */
package com.store.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class FileUtils {

	/**
	 * When isAppend is false an existing file is deleted, so the file starts empty. Errors from
	 * mkdirs or createNewFile are swallowed, so the returned File may not exist.
	 */
	public static File createFile(String filePath, boolean isAppend) {
        File file = new File(filePath);
		if (!isAppend && file.exists()) {
			file.delete();
		}
		try {
			if (!file.exists()) {
				File p = file.getParentFile();
				if (p != null && !p.exists()) {
					p.mkdirs();
				}
				file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return file;
    }

	/**
	 * Returns "" for a null stream and null when reading or decoding fails. A null or empty
	 * charset means UTF-8. It closes the given stream in every case, which is why readFile does
	 * not close fis itself.
	 */
	public static String readStream(InputStream inputStream, String charsetName) throws IOException {
		if (inputStream == null) {
			return "";
		}
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			byte[] bytes = new byte[1024];
			int readCount;
			while ((readCount = inputStream.read(bytes)) > 0) {
				byteArrayOutputStream.write(bytes, 0, readCount);
			}
			bytes = byteArrayOutputStream.toByteArray();
			
			return new String(bytes, (TextUtils.isEmpty(charsetName)) ? "UTF-8" : charsetName);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != inputStream){
                inputStream.close();
            }
			if(null != byteArrayOutputStream){
                byteArrayOutputStream.close();
            }
		}
		return null;
	}
	

	/**
	 * 读取文件并返回文件中的字符串
	 */
	public static String readFile(String filePath) {
		String value = null;
		FileInputStream fis = null;
		if (!TextUtils.isEmpty(filePath)){
            File fd = new File(filePath);
            if (fd.exists()) {
                try {
                    fis = new FileInputStream(fd);
                    value = readStream(fis, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

	/**
	 * 将内容写入文件
	 */
	public static boolean writeFile(String content, String filePath) {
		boolean result = false;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			// Passing false deletes any old file, so content replaces it rather than being
			// appended.
			File file = createFile(filePath, false);
			fos = new FileOutputStream(file);
			// Uses the platform default charset, which on Android is UTF-8, the same charset
			// readFile decodes with.
			osw = new OutputStreamWriter(fos);
			osw.append(content);
			osw.flush();
			// Set only after the flush succeeds. Close errors in finally are ignored and leave the
			// result unchanged.
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (osw != null){
                    osw.close();
                }
				if (fos != null){
                    fos.close();
                }
			} catch (Exception e) {
			}
		}
		return result;
	}

}
