/*
 * Keeps favourite news articles as serialized files under the cache directory in fav/news, one
 * file per article named by its aid. The constructor creates both directories. Every other method
 * builds the same aid path and uses SaveObjectUtil for reading and writing, or File for checks and
 * deletion.
 */
package com.solrarix.yuanyoucelue.util;

import android.content.Context;

import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.model.NewsContentObject;

import java.io.File;

//离线收藏
public class LocalFavoriteUtil {
    private static final String fav = "fav";
    private static final String newsContent = "news";
    private Context context;
    private File rootPath;
    private File newsPath;
    /**
     * 构造函数
     *
     * @param context context
     */
    public LocalFavoriteUtil(MyApplication context) {
        this.context = context;
        // mkdir creates only one level, so the fav folder must exist before the news subfolder is
        // created below it.
        rootPath = new File(context.getCacheDirStr() + File.separator + fav);
        if (!rootPath.exists()) {
            rootPath.mkdir();
        }
        newsPath = new File(rootPath.toString() + File.separator + newsContent);
        if (!newsPath.exists()) {
            newsPath.mkdir();
        }
    }

    /**
     * Returns the news subfolder where the article files live, not the fav folder.
     */
    public File getRootPath() {
        return newsPath;
    }

    /**
     * 判断 本地是否有这个收藏
     *
     * @param aid aid
     */
    public boolean isThisNewsContentFavorite(int aid) {
        boolean result = false;
        // The file name is the decimal aid, e.g. aid 7 maps to fav/news/7.
        File tmp = new File(newsPath.toString() + File.separator + aid);
        if (tmp.exists() && tmp.isFile()) {
            result = true;
        }
        return result;
    }

    /**
     * 读到一个文章
     *
     * @param aid aid
     */
    public NewsContentObject readNewsContent(int aid) {
        NewsContentObject newsContentObject = null;
        File tmp = new File(newsPath.toString() + File.separator + aid);
        if (tmp.exists() && tmp.isFile()) {
            // The key is the aid and the directory is newsPath. A file that cannot be deserialized
            // or holds another type yields null.
            Object object = SaveObjectUtil.readObjectFromFile(String.valueOf(aid), tmp.getParent().toString());
            if (object != null && object instanceof NewsContentObject) {
                newsContentObject = (NewsContentObject) object;
            }
        }
        return newsContentObject;
    }

    /**
     * 收藏 一张文章 到本地
     * @return 是否成功
     */
    public boolean saveNewsContentToFavorite(int aid, NewsContentObject newsContentObject) {
        boolean result = false;
        if (newsContentObject != null) {
            // writeObjectToFile catches its own errors, so true here only means a non-null object
            // was handed over for writing.
            result = true;
            SaveObjectUtil.writeObjectToFile(String.valueOf(aid), newsContentObject, newsPath.toString());
        }
        return result;
    }

    /**
     * 删除 本地 的一个文章
     *
     * @param aid aid
     * @return 是否成功
     */
    public boolean deleteNewsContentFromFavorite(int aid) {
        boolean result = false;
        File tmp = new File(newsPath.toString() + File.separator + aid);
        if (tmp.exists() && tmp.isFile()) {
            // Reports File.delete's own outcome. A missing aid returns false without touching the
            // disk.
            result = tmp.delete();
        }
        return result;
    }

    /**
     * 删除 本地 所有文章
     */
    public void deleteAllNewsContent() {
        // listFiles gives null if newsPath is not a readable directory. Only direct children are
        // deleted; the folders themselves stay.
        File[] files = newsPath.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                file.delete();
            }
        }
    }

}
