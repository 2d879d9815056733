/*
 * Saves and loads a single object with Java serialization to a file named by a key inside a given
 * directory. Both methods are static synchronized on the class, so one read or write runs at a
 * time in this process. The string fields are the file keys callers pass in; Sudi1 names the
 * first-page cache.
 */
package com.solrarix.yuanyoucelue.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class SaveObjectUtil {
    /**
     * 一些 文件名
     */
    public static String Price = "p";
    public static String Carousels = "c";
    public static String Sudi1 = "sudi";
    public static String Post1= "post";
    public static String ETF = "etf";
    public static String caijingrili = "caijingrili";

    /**
     * 写到文件
     * @param key key
     * @param object object
     */
    public static synchronized void writeObjectToFile(String key, Object object, String DirStr) {
        FileOutputStream fileOutputStream;
        ObjectOutputStream objectOutputStream;
        try {
            // The path is DirStr + "/" + key. FileOutputStream replaces any existing file, and a
            // non-serializable object ends up in the IOException branch and is only logged.
            fileOutputStream = new FileOutputStream(DirStr+"/"+key);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(object);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("writeObjectToFile", "FileNotFoundException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("writeObjectToFile", "IOException");
        }
    }

    /**
     * 读Object
     * @param key key
     * @return Object 或 NULL
     */
    public static synchronized Object readObjectFromFile(String key,String DirStr) {
        Object object = null;
        FileInputStream fileInputStream;
        ObjectInputStream objectInputStream;
        try {
            // Every failure (missing file, corrupt stream, unknown class) falls through the
            // catches and returns null, so callers treat null as "nothing stored".
            fileInputStream = new FileInputStream(DirStr+"/"+key);
            objectInputStream = new ObjectInputStream(fileInputStream);
            object = objectInputStream.readObject();
            objectInputStream.close();
        } catch (FileNotFoundException e) {
        } catch (StreamCorruptedException e) {
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return object;
    }

}
