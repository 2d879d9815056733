/*
 * Turns org.json responses into the app's model objects: a thread detail with its image, posts and
 * praises, post pages, ETF chart points, calendar articles, news comments, favourite topics and
 * notifications. Numeric fields are read with getString and then Integer.parseInt or
 * Double.parseDouble, so they may arrive as JSON numbers or numeric strings; a
 * NumberFormatException from those calls is not caught here and reaches the caller. The list
 * decoders catch JSONException for each item, so an item that fails is skipped and the rest keep
 * their order. decodeThreadDetailObject and decodePosts start from a whole response's "data"
 * member and share decodeThreadDetailObject_Latest_Posts for post arrays.
 */
package com.solrarix.yuanyoucelue.util;

import android.util.Log;

import com.solrarix.yuanyoucelue.model.CaijingriliObject;
import com.solrarix.yuanyoucelue.model.ETFContentObject;
import com.solrarix.yuanyoucelue.model.FavriteTopicObject;
import com.solrarix.yuanyoucelue.model.NewsCommentObject;
import com.solrarix.yuanyoucelue.model.NotificationObject;
import com.solrarix.yuanyoucelue.model.NotificationObject_Post;
import com.solrarix.yuanyoucelue.model.NotificationObject_Thread;
import com.solrarix.yuanyoucelue.model.ThreadDetailObject;
import com.solrarix.yuanyoucelue.model.ThreadDetailObject_ImageObject;
import com.solrarix.yuanyoucelue.model.ThreadDetailObject_Latest_Posts;
import com.solrarix.yuanyoucelue.model.ThreadDetailObject_Latest_Posts_post_author;
import com.solrarix.yuanyoucelue.model.ThreadDetailObject_latest_praises;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecodeJSONUtil {
    /**
     * Returns null for a null or empty string, and also when the text is not a JSON object or has
     * no object under "data"; otherwise it returns the result of getThreadDetailObject.
     */
    public static ThreadDetailObject decodeThreadDetailObject(String jsonString) {
        ThreadDetailObject threadDetailObject = null;
        if (jsonString != null && !jsonString.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // getJSONObject throws when "data" is missing or is not an object, which lands in
                // the catch and leaves the result null.
                JSONObject dataJSONObject = jsonObject.getJSONObject("data");
                threadDetailObject = getThreadDetailObject(dataJSONObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return threadDetailObject;
    }

    /**
     * The object is created before any field is read, so a JSONException stops the parse at the
     * failing field and the method still returns that partly filled object; the fields after the
     * failure keep their initial values.
     */
    public static ThreadDetailObject getThreadDetailObject(JSONObject jsonObject) {
        ThreadDetailObject threadDetailObject = null;
        try {
            threadDetailObject = new ThreadDetailObject();
            // A JSON number under "tid" is turned into its string form by getString, so parseInt
            // accepts both 42 and "42".
            threadDetailObject.tid = Integer.parseInt(jsonObject.getString("tid"));
            threadDetailObject.author = jsonObject.getString("author");
            threadDetailObject.authorid = Integer.parseInt(jsonObject.getString("authorid"));
            threadDetailObject.subject = jsonObject.getString("subject");
            threadDetailObject.dateline = jsonObject.getString("dateline");
            threadDetailObject.replies = Integer.parseInt(jsonObject.getString("replies"));
            threadDetailObject.praise = Integer.parseInt(jsonObject.getString("praise"));

            threadDetailObject.nickname = jsonObject.getString("nickname");
            threadDetailObject.message = jsonObject.getString("message");
            threadDetailObject.avatar = jsonObject.getString("avatar");
            // getBoolean accepts true/false or the strings "true"/"false"; anything else throws
            // and ends the parse at this field.
            threadDetailObject.isFavorite = jsonObject.getBoolean("isFavorite");
            threadDetailObject.isPraised = jsonObject.getBoolean("isPraised");

            // isNull is true both when "image" is absent and when it holds JSON null, and either
            // case stores a null image.
            boolean imageIsNull = jsonObject.isNull("image");
            if (!imageIsNull) {
                JSONObject imageObjectJSON = jsonObject.getJSONObject("image");
                ThreadDetailObject_ImageObject imageObject = new ThreadDetailObject_ImageObject();
                imageObject.attachment = imageObjectJSON.getString("attachment");
                imageObject.remote = Integer.parseInt(imageObjectJSON.getString("remote"));
                threadDetailObject.image = imageObject;
            } else {
                threadDetailObject.image = null;
            }

            // A missing or null "latest_posts" gives an empty list rather than null once parsing
            // reaches this point.
            boolean isLatestPostNull = jsonObject.isNull("latest_posts");
            if (!isLatestPostNull) {
                JSONArray latestPostArray = jsonObject.getJSONArray("latest_posts");
                // Items that fail to parse are dropped inside the helper, so this list can be
                // shorter than the JSON array.
                List<ThreadDetailObject_Latest_Posts> threadDetailObject_latest_postses = decodeThreadDetailObject_Latest_Posts(latestPostArray);
                threadDetailObject.latest_posts = threadDetailObject_latest_postses;
            } else {
                threadDetailObject.latest_posts = new ArrayList<>();
            }


            //get latest praise
            if (!jsonObject.isNull("latest_praises")) {
                JSONArray latest_praisesArray = jsonObject.getJSONArray("latest_praises");
                List<ThreadDetailObject_latest_praises> threadDetailObject_latest_praisess = new ArrayList<>();
                // The praise list is assigned only after the loop ends, so one failing praise item
                // throws to the outer catch and leaves latest_praises unset, unlike the per-item
                // handling used for posts.
                for (int i = 0; i < latest_praisesArray.length(); i++) {
                    JSONObject threadDetailObject_latest_praisesJSON = latest_praisesArray.getJSONObject(i);
                    ThreadDetailObject_latest_praises threadDetailObject_latest_praises
                            = new ThreadDetailObject_latest_praises();
                    threadDetailObject_latest_praises.uid = Integer.parseInt(threadDetailObject_latest_praisesJSON.getString("uid"));
                    threadDetailObject_latest_praises.realname = threadDetailObject_latest_praisesJSON.getString("realname");
                    threadDetailObject_latest_praises.dateline = threadDetailObject_latest_praisesJSON.getString("dateline");
                    threadDetailObject_latest_praises.avatar = threadDetailObject_latest_praisesJSON.getString("avatar");
                    threadDetailObject_latest_praisess.add(threadDetailObject_latest_praises);
                }
                threadDetailObject.latest_praises = threadDetailObject_latest_praisess;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return threadDetailObject;
    }

    /**
     * Returns an empty list when "data" is missing or null or the text does not parse as a JSON
     * object; otherwise it returns the posts that parse.
     */
    public static List<ThreadDetailObject_Latest_Posts> decodePosts(String str) {
        List<ThreadDetailObject_Latest_Posts> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(str);
            boolean isDataNull = jsonObject.isNull("data");
            if (!isDataNull) {
                // getJSONArray throws if "data" is present but not an array; the catch then
                // returns the empty list created above.
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                list = decodeThreadDetailObject_Latest_Posts(jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 解析   阅读更多
     */
    private static List<ThreadDetailObject_Latest_Posts> decodeThreadDetailObject_Latest_Posts(
            JSONArray jsonArray) {
        // Each element has its own try, so a post that fails to parse is skipped and the loop
        // continues with the next index.
        List<ThreadDetailObject_Latest_Posts> threadDetailObject_Latest_Posts = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject latest_postsObject = jsonArray.getJSONObject(i);

                ThreadDetailObject_Latest_Posts threadDetailObject_latest_posts = new
                        ThreadDetailObject_Latest_Posts();

                threadDetailObject_latest_posts.pid = Integer.parseInt(latest_postsObject
                        .getString("pid"));
                threadDetailObject_latest_posts.authorid = Integer.parseInt(latest_postsObject
                        .getString("authorid"));
                threadDetailObject_latest_posts.author = latest_postsObject.getString("author");
                threadDetailObject_latest_posts.message = latest_postsObject.getString("message");
                threadDetailObject_latest_posts.dateline = latest_postsObject.getString("dateline");
                threadDetailObject_latest_posts.avatar = latest_postsObject.getString("avatar");

                // A missing or null "post_author" leaves post_author null, so readers of that
                // field must check for null.
                boolean ispost_authorNull = latest_postsObject.isNull("post_author");
                if (ispost_authorNull) {
                    threadDetailObject_latest_posts.post_author = null;
                } else {
                    JSONObject postAuthorOBJECT = latest_postsObject.getJSONObject("post_author");
                    ThreadDetailObject_Latest_Posts_post_author
                            threadDetailObject_latest_posts_post_author
                            = new ThreadDetailObject_Latest_Posts_post_author();
                    threadDetailObject_latest_posts_post_author.uid =
                            Integer.parseInt(postAuthorOBJECT.getString("uid"));
                    threadDetailObject_latest_posts_post_author.username =
                            postAuthorOBJECT.getString("username");
                    threadDetailObject_latest_posts_post_author.regdate =
                            postAuthorOBJECT.getString("regdate");
                    threadDetailObject_latest_posts_post_author.avatar =
                            postAuthorOBJECT.getString("avatar");
                    threadDetailObject_latest_posts_post_author.nickname =
                            postAuthorOBJECT.getString("nickname");
                    threadDetailObject_latest_posts.post_author =
                            threadDetailObject_latest_posts_post_author;
                }
                // nickname is read last and add comes after it, so a post without "nickname" is
                // dropped even though its other fields were read.
                threadDetailObject_latest_posts.nickname = latest_postsObject.getString("nickname");
                threadDetailObject_Latest_Posts.add(threadDetailObject_latest_posts);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return threadDetailObject_Latest_Posts;
    }

    /**
     * 解析天下ETF画图所需的JSONArray，并转成List<ETFContentObject>
     */
    public static List<ETFContentObject> decodeETFObjects(JSONArray jsonArray) {
        // A null or empty array returns an empty list without entering the loop.
        List<ETFContentObject> list = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ETFContentObject etfContentObject = new ETFContentObject();
                    etfContentObject.id = Integer.parseInt(jsonObject.getString("id"));
                    etfContentObject.date = jsonObject.getString("date");
                    // An item with "id":"3", "net_position":"1250.5" and "change":"-0.2" yields id
                    // 3, net_position 1250.5 and change -0.2; a string that is not a number throws
                    // NumberFormatException out of the method.
                    etfContentObject.net_position = Double.parseDouble(jsonObject.getString(
                            "net_position"
                    ));
                    etfContentObject.change = Double.parseDouble(jsonObject.getString("change"));
                    list.add(etfContentObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * 解析财经日历所需的JSONArray
     */
    public static List<CaijingriliObject> decodeCaijingriliObjects(JSONArray jsonArray) {
        List<CaijingriliObject> caijingriliObjects = new ArrayList<>();
        if(jsonArray!=null&&jsonArray.length()>0){
            for (int i=0;i<jsonArray.length();i++){
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    CaijingriliObject caijingriliObject = new CaijingriliObject();
                    caijingriliObject.title= jsonObject.getString("title");
                    caijingriliObject.summary= jsonObject.getString("summary");
                    caijingriliObject.aid=Integer.parseInt(jsonObject.getString("aid"));
                    // Only the first entry of the "pic" array is kept; an empty or missing array
                    // throws JSONException and the whole item is skipped.
                    caijingriliObject.pic = jsonObject.getJSONArray("pic").getString(0);
                    caijingriliObject.catname = jsonObject.getString("catname");
                    caijingriliObjects.add(caijingriliObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return caijingriliObjects;
    }

    /**
     * 解析新闻评论
     */
    public static List<NewsCommentObject> decodeNewsCommentObjects(JSONArray jsonArray) {
        List<NewsCommentObject> list = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    NewsCommentObject newsCommentObject = new NewsCommentObject();
                    // A comment whose cid or any of its string fields is missing is skipped, and
                    // the list keeps the order of the JSON array.
                    newsCommentObject.cid = Integer.parseInt(jsonObject.getString("cid"));
                    newsCommentObject.author = jsonObject.getString("author");
                    newsCommentObject.date = jsonObject.getString("date");
                    newsCommentObject.message = jsonObject.getString("message");
                    newsCommentObject.avatar = jsonObject.getString("avatar");
                    list.add(newsCommentObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Follows the same per-item pattern as the other list decoders: null or empty input gives an
     * empty list, and items missing title, tid, fid, fname or dateline are left out.
     */
    public static List<FavriteTopicObject> decodeFavriteTopicObject(JSONArray jsonArray) {
        List<FavriteTopicObject> favriteTopicObjects = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    FavriteTopicObject favriteTopicObject = new FavriteTopicObject();
                    favriteTopicObject.title = jsonObject.getString("title");
                    favriteTopicObject.tid = Integer.parseInt(jsonObject.getString("tid"));
                    favriteTopicObject.fid = Integer.parseInt(jsonObject.getString("fid"));
                    favriteTopicObject.fname = jsonObject.getString("fname");
                    favriteTopicObject.dateline = jsonObject.getString("dateline");
                    favriteTopicObjects.add(favriteTopicObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return favriteTopicObjects;
    }

    /**
     * 解析notification
     */
    public static List<NotificationObject> getNotificationObjects(JSONArray jsonArray) {
        List<NotificationObject> notificationObjects = new ArrayList<>();
        // length() is never negative, so for a non-null array this test always passes and only the
        // null check filters input.
        if (jsonArray != null && jsonArray.length() >= 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    NotificationObject notificationObject = new NotificationObject();
                    // getJSONObject throws if "thread" or "post" is missing or null, which skips
                    // the whole notification; the two helpers catch their own errors and return
                    // partly filled objects.
                    notificationObject.thread =
                            getNotificationObject_Thread(jsonObject.getJSONObject("thread"));
                    notificationObject.post = getNotificationObject_Post(jsonObject.getJSONObject
                            ("post"));
                    // type is read with getInt, which accepts a number or a numeric string, while
                    // status goes through getString and parseInt.
                    notificationObject.type = jsonObject.getInt("type");
                    notificationObject.status = Integer.parseInt(jsonObject.getString("status"));
                    notificationObjects.add(notificationObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return notificationObjects;
    }

    /**
     * Always returns a new non-null object; the fields after the first one that fails keep their
     * initial values.
     */
    private static NotificationObject_Thread getNotificationObject_Thread(JSONObject jsonObject) {
        NotificationObject_Thread notificationObject_thread = new NotificationObject_Thread();
        try {
            notificationObject_thread.tid = Integer.parseInt(jsonObject.getString("tid"));
            notificationObject_thread.author = jsonObject.getString("author");
            notificationObject_thread.nickname = jsonObject.getString("nickname");
            notificationObject_thread.message = jsonObject.getString("message");
            notificationObject_thread.image = jsonObject.getString("image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notificationObject_thread;
    }

    /**
     * Like the thread helper, it never returns null and stops filling fields at the first
     * JSONException.
     */
    private static NotificationObject_Post getNotificationObject_Post(JSONObject jsonObject) {
        NotificationObject_Post notificationObject_post = new NotificationObject_Post();
        try {
            notificationObject_post.nid = Integer.parseInt(jsonObject.getString("nid"));
            notificationObject_post.uid = Integer.parseInt(jsonObject.getString("uid"));
            notificationObject_post.author = jsonObject.getString("author");
            notificationObject_post.nickname = jsonObject.getString("nickname");
            notificationObject_post.avatar = jsonObject.getString("avatar");
            notificationObject_post.message = jsonObject.getString("message");
            notificationObject_post.dateline = jsonObject.getString("dateline");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The raw post JSON is logged under the tag "decodelog" after the fields are read, whether
        // or not parsing succeeded.
        Log.d("decodelog", jsonObject.toString());
        return notificationObject_post;
    }

}
