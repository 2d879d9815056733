/*
 * Holds an in-memory forum, news, article, price and ETF dataset built from one JSON object, with
 * every timestamp placed relative to the moment of construction, and answers each named action
 * through handle, which sends it to a private builder that returns JSON text. Topics, posts,
 * notifications, flashes, articles and comments take 1-based ids equal to their position when
 * added, and later lookups such as posts.get(pid - 1) rely on that. Reading a price moves it along
 * a sine wave in 5-second ticks, and each read can widen the stored high and low. Every
 * non-private instance method is synchronized on the store, so the actions and the test reads
 * share one lock.
 */
package appserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/** The server's state, loaded from data.json, and every action of /interface.php over it. */
final class Store {
    static final String BASE = "http://forum.example";
    static final int THREAD_PAGE = 10, POST_PAGE = 10, FAV_PAGE = 20, COMMENT_PAGE = 20, ETF_PAGE = 20, ARTICLE_PAGE = 10;
    static final int CALENDAR_CATID = 23;
    static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;

    static final class User {
        int uid, avatarVersion;
        String username, phone, password, nickname, status, openid;
        long regdate;
        byte[] avatar;
    }

    static final class Topic {
        int tid, uid, kind, against;
        String subject, message;
        long time;
        final List<String> images = new ArrayList<>();
        final LinkedHashMap<Integer, Long> praisers = new LinkedHashMap<>();
    }

    static final class Post {
        int pid, tid, uid, toPid, toUid;
        String message;
        long time;
    }

    static final class Note {
        int nid, uid, type, pid;
        boolean read;
    }

    static final class Fav {
        int tid;
        long time;
    }

    static final class Flash {
        int tid;
        String title, from;
        long time;
    }

    static final class Article {
        int aid, catid;
        String catname, title, summary, body, from, pic;
        long time;
    }

    static final class Comment {
        int cid, aid, uid;
        String message;
        long time;
    }

    static final class Price {
        String label, name;
        double last, open, move, spread, high, low;
    }

    static final class EtfRow {
        int id;
        String date;
        double net, change;
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final TreeMap<Integer, Topic> topics = new TreeMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<Integer, List<Fav>> favs = new HashMap<>();
    private final List<Flash> flashes = new ArrayList<>();
    private final TreeMap<Integer, Article> articles = new TreeMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();
    private final Map<String, Price> prices = new LinkedHashMap<>();
    private final Map<String, List<EtfRow>> etf = new HashMap<>();
    private final List<String[]> carousels = new ArrayList<>();
    private final Random random = new Random();
    private final int fid;
    private final String fname;

    Store(JSONObject d) throws JSONException {
        long now = System.currentTimeMillis();
        JSONArray a = d.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.uid = o.getInt("uid");
            u.username = o.getString("username");
            u.phone = o.optString("phone", null);
            u.password = o.optString("password", null);
            u.nickname = o.getString("nickname");
            u.status = o.optString("status", "会员");
            u.regdate = now - (100 + 37L * u.uid) * DAY;
            users.put(u.uid, u);
        }
        JSONObject forum = d.getJSONObject("forum");
        fid = forum.getInt("fid");
        fname = forum.getString("fname");

        a = d.getJSONArray("threads");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Topic t = new Topic();
            t.tid = i + 1;
            t.uid = o.getInt("uid");
            t.subject = o.getString("subject");
            t.message = o.getString("message");
            t.kind = o.optInt("kind", 0);
            t.time = now - (a.length() - i) * 97 * MINUTE;
            JSONArray img = o.optJSONArray("img");
            for (int j = 0; img != null && j < img.length(); j++) t.images.add(img.getString(j));
            JSONArray pr = o.optJSONArray("praised");
            for (int j = 0; pr != null && j < pr.length(); j++) t.praisers.put(pr.getInt(j), t.time + (j + 1) * 3 * MINUTE);
            t.against = o.optInt("against", 0);
            topics.put(t.tid, t);
        }
        a = d.getJSONArray("replies");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Topic t = topics.get(o.getInt("tid"));
            long time = Math.min(now - MINUTE, t.time + (postsOf(t.tid).size() + 1) * 6 * MINUTE);
            addPost(t, o.getInt("uid"), o.getString("m"), o.optInt("to", 0), time);
        }
        a = d.getJSONArray("carousels");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            carousels.add(new String[]{o.getString("title"), o.getString("img"), o.getString("aid")});
        }
        a = d.getJSONArray("prices");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Price p = new Price();
            p.label = o.getString("label");
            p.name = o.getString("name");
            p.last = o.getDouble("last");
            p.open = o.getDouble("open");
            p.move = o.getDouble("move");
            p.spread = o.getDouble("spread");
            double now0 = p.last * (1 + p.move / 100);
            p.high = Math.max(p.open, now0) * 1.002;
            p.low = Math.min(p.open, now0) * 0.998;
            prices.put(p.label, p);
        }
        a = d.getJSONArray("news");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Flash f = new Flash();
            f.tid = i + 1;
            f.title = o.getString("t");
            f.from = o.getString("from");
            f.time = now - (a.length() - i) * 23 * MINUTE;
            flashes.add(f);
        }
        a = d.getJSONArray("articles");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Article r = new Article();
            r.aid = i + 1;
            r.catid = o.optInt("catid", CALENDAR_CATID);
            r.catname = o.optString("catname", "财经日历");
            r.title = o.getString("title");
            r.summary = o.getString("summary");
            r.body = o.getString("body");
            r.from = o.optString("from", "原油策略");
            r.pic = o.optString("img", "cal" + r.aid);
            r.time = now - (a.length() - i) * DAY + 9 * 60 * MINUTE;
            articles.put(r.aid, r);
        }
        a = d.getJSONArray("comments");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Comment c = new Comment();
            c.cid = i + 1;
            c.aid = o.getInt("aid");
            c.uid = o.getInt("uid");
            c.message = o.getString("m");
            c.time = now - (a.length() - i) * 41 * MINUTE;
            comments.add(c);
        }
        JSONObject e = d.getJSONObject("etf");
        for (java.util.Iterator<String> it = e.keys(); it.hasNext(); ) {
            String type = it.next();
            JSONObject o = e.getJSONObject(type);
            JSONArray net = o.getJSONArray("net");
            List<String> dates = tradingDays(net.length(), now);
            List<EtfRow> rows = new ArrayList<>();
            double prev = o.getDouble("start");
            for (int i = 0; i < net.length(); i++) {
                EtfRow r = new EtfRow();
                r.id = i + 1;
                r.date = dates.get(i);
                r.net = net.getDouble(i);
                r.change = r.net - prev;
                prev = r.net;
                rows.add(r);
            }
            etf.put(type, rows);
        }
    }

    private static List<String> tradingDays(int n, long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        List<String> days = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        while (days.size() < n) {
            c.add(Calendar.DAY_OF_MONTH, -1);
            int w = c.get(Calendar.DAY_OF_WEEK);
            if (w != Calendar.SATURDAY && w != Calendar.SUNDAY) days.add(f.format(c.getTime()));
        }
        Collections.reverse(days);
        return days;
    }

    // ---- reads for tests and pages

    synchronized String lastCode(String phone) {
        return sentCodes.get(phone);
    }

    synchronized List<String> replies(int tid) {
        List<String> out = new ArrayList<>();
        for (Post p : postsOf(tid)) out.add(p.message);
        return out;
    }

    synchronized List<Integer> favouriteTids(int uid) {
        List<Integer> out = new ArrayList<>();
        for (Fav f : favs.getOrDefault(uid, Collections.<Fav>emptyList())) out.add(0, f.tid);
        return out;
    }

    synchronized List<Integer> praisers(int tid) {
        Topic t = topics.get(tid);
        return t == null ? new ArrayList<Integer>() : new ArrayList<>(t.praisers.keySet());
    }

    synchronized void addFlash(String title, String from) {
        Flash f = new Flash();
        f.tid = flashes.size() + 1;
        f.title = title;
        f.from = from;
        f.time = System.currentTimeMillis();
        flashes.add(f);
    }

    synchronized int unreadNotifications(int uid) {
        int n = 0;
        for (Note x : notes) if (x.uid == uid && !x.read) n++;
        return n;
    }

    synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    synchronized List<String> comments(int aid) {
        List<String> out = new ArrayList<>();
        for (Comment c : comments) if (c.aid == aid) out.add(c.message);
        return out;
    }

    synchronized String avatarUrl(int uid) {
        User u = users.get(uid);
        return u == null ? null : avatarUrl(u);
    }

    synchronized byte[] avatarBytes(int uid) {
        User u = users.get(uid);
        return u == null ? null : u.avatar;
    }

    // ---- /interface.php

    synchronized String handle(String action, JSONObject p, Map<String, byte[]> files) throws JSONException {
        long now = System.currentTimeMillis();
        switch (action == null ? "" : action) {
            case "login": return login(p).toString();
            case "qq_login": return qqLogin(p).toString();
            case "verify": return verify(p).toString();
            case "register": return register(p).toString();
            case "get_carousels": return carousels().toString();
            case "strategy": return strategy(p).toString();
            case "get_thread_detail": return threadDetail(p).toString();
            case "get_posts": return obj("state", 1, "data", postPage(num(p, "tid"), num(p, "pid"))).toString();
            case "addpostcomment": return addReply(p, false, now).toString();
            case "addpostcommentcomment": return addReply(p, true, now).toString();
            case "praise": return praise(p, now).toString();
            case "addfavoritetopic": return favourite(p, true, now).toString();
            case "cancelfavoritetopic": return favourite(p, false, now).toString();
            case "favoritetopiclist": return favouriteList(p).toString();
            case "get_user_notifications": return notifications(p).toString();
            case "update_notification_status": return readNotification(p).toString();
            case "get_userhome_info": return userHome(p).toString();
            case "upavatar": return upAvatar(p, files).toString();
            case "get_news_list": return newsList(p).toString();
            case "get_news_detail": return newsDetail(p).toString();
            case "get_price_list": return priceList(now).toString();
            case "get_product_price": return productPrice(p, now).toString();
            case "etf": return etfPage(p).toString();
            case "datanewslist": return articleList(p).toString();
            case "newscontent": return newsContent(p).toString();
            case "comments": return commentPage(p).toString();
            case "addcomment": return addComment(p, now).toString();
            case "addopinion": return addOpinion(p).toString();
            default: return err("未知的action: " + action).toString();
        }
    }

    private JSONObject login(JSONObject p) throws JSONException {
        User u = byPhone(str(p, "phone"));
        if (u == null) return obj("state", 2, "msg", "该手机号未注册");
        if (!str(p, "password").equals(u.password)) return obj("state", 3, "msg", "密码错误");
        return userAnswer(u);
    }

    private JSONObject qqLogin(JSONObject p) throws JSONException {
        String openid = str(p, "openid");
        if (openid.isEmpty() || str(p, "access_token").isEmpty()) return err("QQ授权失败");
        User u = null;
        for (User x : users.values()) if (openid.equals(x.openid)) u = x;
        if (u == null) {
            u = newUser("qq_" + openid, null, null);
            u.openid = openid;
            u.nickname = "QQ用户" + u.uid;
        }
        return userAnswer(u);
    }

    private JSONObject verify(JSONObject p) throws JSONException {
        String phone = str(p, "phone"), type = str(p, "type");
        if (!phone.matches("\\d{11}")) return err("手机号格式不正确");
        if (!type.isEmpty()) {
            boolean known = byPhone(phone) != null;
            if ("1".equals(type) && known) return err("该手机号已注册");
            if ("2".equals(type) && !known) return err("该手机号未注册");
            if (!"1".equals(type) && !"2".equals(type)) return err("未知的验证类型");
            String code = String.format(Locale.US, "%04d", random.nextInt(10000));
            pendingCodes.put(phone, code);
            sentCodes.put(phone, code);
            System.out.println("SMS to " + phone + ": " + code);
            return obj("state", 1, "msg", "验证码已发送");
        }
        String code = str(p, "code");
        if (code.isEmpty() || !code.equals(pendingCodes.get(phone))) return err("验证码错误");
        pendingCodes.remove(phone);
        User u = byPhone(phone);
        if (u != null && !str(p, "password").isEmpty()) u.password = str(p, "password");
        return obj("state", 1, "msg", "验证成功");
    }

    private JSONObject register(JSONObject p) throws JSONException {
        String phone = str(p, "phone"), password = str(p, "password"), nickname = str(p, "nickname");
        if (!phone.matches("\\d{11}")) return err("手机号格式不正确");
        if (byPhone(phone) != null) return err("该手机号已注册");
        if (password.isEmpty() || nickname.isEmpty()) return err("昵称和密码不能为空");
        String code = pendingCodes.get(phone);
        if (code == null || !code.equals(str(p, "captcha"))) return err("验证码错误");
        pendingCodes.remove(phone);
        User u = newUser(phone, phone, password);
        u.nickname = nickname;
        return obj("state", 1, "msg", "注册成功", "uid", String.valueOf(u.uid));
    }

    private JSONObject carousels() throws JSONException {
        JSONArray data = new JSONArray();
        for (String[] c : carousels) data.put(obj("cover", img(c[1]), "title", c[0], "url", articleUrl(BASE, Integer.parseInt(c[2]))));
        return obj("state", 1, "data", data);
    }

    private JSONArray strategy(JSONObject p) throws JSONException {
        int uid = num(p, "uid"), before = num(p, "tid"), kind = num(p, "kind");
        JSONArray out = new JSONArray();
        for (Topic t : topics.descendingMap().values()) {
            if (out.length() == THREAD_PAGE) break;
            if ((before > 0 && t.tid >= before) || (kind != 0 && t.kind != kind)) continue;
            User a = users.get(t.uid);
            JSONArray images = new JSONArray();
            for (String name : t.images) images.put(obj("square", img(name + "_s"), "radio", "1.33", "large", img(name)));
            JSONArray reply = new JSONArray();
            for (Post x : postsOf(t.tid)) {
                User w = users.get(x.uid), to = users.get(x.toUid);
                reply.put(obj("pid", s(x.pid), "authorid", s(x.uid), "author", w.nickname, "message", x.message,
                        "last_authorid", x.toUid, "last_author", to == null ? "" : to.nickname));
            }
            out.put(obj("tid", s(t.tid), "subject", t.subject, "message", t.message, "authorid", s(t.uid), "kind", s(t.kind),
                    "praise", s(t.praisers.size()), "against", s(t.against), "opinion", t.praisers.containsKey(uid) ? "1" : "0",
                    "author", a.nickname, "customstatus", a.status, "avatar", avatarUrl(a), "dateline", fmt(t.time),
                    "replies", s(reply.length()), "image", images, "reply", reply));
        }
        return out;
    }

    private JSONObject threadDetail(JSONObject p) throws JSONException {
        Topic t = topics.get(num(p, "tid"));
        if (t == null) return err("帖子不存在");
        int uid = num(p, "uid");
        User a = users.get(t.uid);
        JSONArray praises = new JSONArray();
        List<Map.Entry<Integer, Long>> pr = new ArrayList<>(t.praisers.entrySet());
        Collections.reverse(pr);
        for (Map.Entry<Integer, Long> e : pr) {
            User u = users.get(e.getKey());
            praises.put(obj("uid", s(u.uid), "realname", u.nickname, "dateline", fmt(e.getValue()), "avatar", avatarUrl(u)));
        }
        Object image = t.images.isEmpty() ? JSONObject.NULL : obj("attachment", img(t.images.get(0)), "remote", "1");
        JSONObject data = obj("tid", s(t.tid), "fid", s(fid), "author", a.nickname, "authorid", s(t.uid), "subject", t.subject,
                "dateline", fmt(t.time), "replies", s(postsOf(t.tid).size()), "praise", s(t.praisers.size()),
                "nickname", a.nickname, "message", t.message, "avatar", avatarUrl(a),
                "isFavorite", favIndex(uid, t.tid) >= 0, "isPraised", t.praisers.containsKey(uid),
                "image", image, "latest_posts", postPage(t.tid, 0), "latest_praises", praises);
        return obj("state", 1, "data", data);
    }

    private JSONArray postPage(int tid, int beforePid) throws JSONException {
        List<Post> list = postsOf(tid);
        Collections.reverse(list);
        JSONArray out = new JSONArray();
        for (Post x : list) {
            if (out.length() == POST_PAGE) break;
            if (beforePid > 0 && x.pid >= beforePid) continue;
            User w = users.get(x.uid), to = users.get(x.toUid);
            out.put(obj("pid", s(x.pid), "tid", s(x.tid), "authorid", s(x.uid), "author", w.nickname, "message", x.message,
                    "dateline", fmt(x.time), "avatar", avatarUrl(w), "nickname", w.nickname,
                    "last_authorid", x.toUid, "last_author", to == null ? "" : to.nickname,
                    "post_author", obj("uid", s(w.uid), "username", w.username, "regdate", fmt(w.regdate),
                            "avatar", avatarUrl(w), "nickname", w.nickname)));
        }
        return out;
    }

    private JSONObject addReply(JSONObject p, boolean toReply, long now) throws JSONException {
        User u = users.get(num(p, "uid"));
        Topic t = topics.get(num(p, "tid"));
        String message = str(p, "message");
        if (u == null || t == null) return err("用户或帖子不存在");
        if (message.isEmpty()) return err("内容不能为空");
        int to = 0;
        if (toReply) {
            to = num(p, "pid");
            Post target = to > 0 && to <= posts.size() ? posts.get(to - 1) : null;
            if (target == null || target.tid != t.tid) return err("回复不存在");
        }
        Post x = addPost(t, u.uid, message, to, now);
        return obj("state", 1, "pid", s(x.pid));
    }

    private Post addPost(Topic t, int uid, String message, int toPid, long time) {
        Post x = new Post();
        x.pid = posts.size() + 1;
        x.tid = t.tid;
        x.uid = uid;
        x.message = message;
        x.time = time;
        int notify = t.uid, type = 1;
        if (toPid > 0) {
            x.toPid = toPid;
            x.toUid = posts.get(toPid - 1).uid;
            notify = x.toUid;
            type = 2;
        }
        posts.add(x);
        if (notify != uid) {
            Note n = new Note();
            n.nid = notes.size() + 1;
            n.uid = notify;
            n.type = type;
            n.pid = x.pid;
            notes.add(n);
        }
        return x;
    }

    private JSONObject praise(JSONObject p, long now) throws JSONException {
        User u = users.get(num(p, "uid"));
        Topic t = topics.get(num(p, "tid"));
        if (u == null || t == null) return err("用户或帖子不存在");
        if (t.praisers.remove(u.uid) != null) return obj("state", 2, "praise", s(t.praisers.size()));
        t.praisers.put(u.uid, now);
        return obj("state", 1, "praise", s(t.praisers.size()));
    }

    private JSONObject favourite(JSONObject p, boolean add, long now) throws JSONException {
        User u = users.get(num(p, "uid"));
        Topic t = topics.get(num(p, "tid"));
        if (u == null || t == null) return err("用户或帖子不存在");
        List<Fav> list = favs.computeIfAbsent(u.uid, k -> new ArrayList<>());
        int i = favIndex(u.uid, t.tid);
        if (i >= 0) list.remove(i);
        if (add) {
            Fav f = new Fav();
            f.tid = t.tid;
            f.time = now;
            list.add(f);
        }
        return obj("state", 1);
    }

    private int favIndex(int uid, int tid) {
        List<Fav> list = favs.getOrDefault(uid, Collections.<Fav>emptyList());
        for (int i = 0; i < list.size(); i++) if (list.get(i).tid == tid) return i;
        return -1;
    }

    private JSONArray favouriteList(JSONObject p) throws JSONException {
        int uid = num(p, "uid"), after = num(p, "tid");
        List<Fav> list = new ArrayList<>(favs.getOrDefault(uid, Collections.<Fav>emptyList()));
        Collections.reverse(list);
        int from = 0;
        if (after > 0) {
            from = list.size();
            for (int i = 0; i < list.size(); i++) if (list.get(i).tid == after) from = i + 1;
        }
        JSONArray out = new JSONArray();
        for (int i = from; i < list.size() && out.length() < FAV_PAGE; i++) {
            Fav f = list.get(i);
            out.put(obj("title", topics.get(f.tid).subject, "tid", s(f.tid), "fid", s(fid), "fname", fname, "dateline", fmt(f.time)));
        }
        return out;
    }

    private JSONObject notifications(JSONObject p) throws JSONException {
        User me = users.get(num(p, "uid"));
        if (me == null) return err("用户不存在");
        int page = Math.max(1, num(p, "page_no")), size = num(p, "page_size");
        if (size <= 0) size = 20;
        List<Note> unread = new ArrayList<>();
        for (int i = notes.size() - 1; i >= 0; i--) if (notes.get(i).uid == me.uid && !notes.get(i).read) unread.add(notes.get(i));
        JSONArray list = new JSONArray();
        for (long i = (long) (page - 1) * size; i < unread.size() && list.length() < size; i++) {
            Note n = unread.get((int) i);
            Post x = posts.get(n.pid - 1);
            Topic t = topics.get(x.tid);
            User a = users.get(t.uid), w = users.get(x.uid);
            String mine = x.toPid > 0 ? posts.get(x.toPid - 1).message : t.message;
            JSONObject thread = obj("tid", s(t.tid), "author", a.nickname, "nickname", a.nickname, "message", mine,
                    "image", t.images.isEmpty() ? "" : img(t.images.get(0) + "_s"));
            JSONObject post = obj("nid", s(n.nid), "pid", s(x.pid), "uid", s(w.uid), "author", w.nickname, "nickname", w.nickname,
                    "avatar", avatarUrl(w), "message", x.message, "dateline", fmt(x.time));
            list.put(obj("type", n.type, "status", n.read ? "2" : "1", "thread", thread, "post", post));
        }
        return obj("state", 1, "data", obj("total", s(unread.size()), "notifications", list));
    }

    private JSONObject readNotification(JSONObject p) throws JSONException {
        int nid = num(p, "nid"), uid = num(p, "uid");
        if (nid < 1 || nid > notes.size() || notes.get(nid - 1).uid != uid) return err("通知不存在");
        notes.get(nid - 1).read = true;
        return obj("state", 1);
    }

    private JSONObject userHome(JSONObject p) throws JSONException {
        User u = users.get(num(p, "uid"));
        if (u == null) return err("用户不存在");
        int n = 0;
        for (Topic t : topics.values()) if (t.uid == u.uid) n++;
        return obj("state", 1, "data", obj("uid", s(u.uid), "username", u.username, "nickname", u.nickname,
                "avatar", avatarUrl(u), "customstatus", u.status, "regdate", fmt(u.regdate), "threads", s(n)));
    }

    private JSONObject upAvatar(JSONObject p, Map<String, byte[]> files) throws JSONException {
        User u = users.get(num(p, "uid"));
        byte[] photo = files.get("photo");
        if (u == null) return obj("state", 0, "message", "用户不存在");
        if (photo == null || photo.length == 0) return obj("state", 0, "message", "没有收到图片");
        u.avatar = photo;
        u.avatarVersion++;
        return obj("state", 1, "avatar", avatarUrl(u));
    }

    private JSONObject newsList(JSONObject p) throws JSONException {
        int page = Math.max(1, num(p, "pagenum")), size = num(p, "pagesize");
        if (size <= 0) size = 20;
        JSONArray data = new JSONArray();
        for (long i = flashes.size() - 1 - (long) (page - 1) * size; i >= 0 && data.length() < size; i--) {
            Flash f = flashes.get((int) i);
            data.put(obj("tid", s(f.tid), "time", fmt(f.time), "from", f.from, "title", f.title));
        }
        return obj("state", 1, "data", data);
    }

    private JSONObject newsDetail(JSONObject p) throws JSONException {
        int tid = num(p, "tid");
        if (tid < 1 || tid > flashes.size()) return obj("state", 0, "msg", "快讯不存在", "content", "");
        Flash f = flashes.get(tid - 1);
        String html = "<p><b>" + esc(f.title) + "</b></p><p>" + fmt(f.time) + "</p><p>来源：" + esc(f.from) + "</p>";
        return obj("state", 1, "title", f.title, "content", html);
    }

    private JSONObject priceList(long now) throws JSONException {
        JSONArray data = new JSONArray();
        for (Price pr : prices.values()) data.put(priceRow(pr, now));
        return obj("state", 1, "data", data);
    }

    private JSONObject productPrice(JSONObject p, long now) throws JSONException {
        Price pr = prices.get(str(p, "label"));
        return pr == null ? err("没有该产品") : obj("state", 1, "data", priceRow(pr, now));
    }

    /** The price moves every 5 s around last_close * (1 + move%), never crossing last_close. */
    private JSONObject priceRow(Price pr, long now) throws JSONException {
        long tick = now / 5000;
        double cur = pr.last * (1 + pr.move / 100) + pr.last * 0.0025 * Math.sin(tick * 0.7 + (pr.label.hashCode() & 0xff));
        pr.high = Math.max(pr.high, cur);
        pr.low = Math.min(pr.low, cur);
        String f = pr.last < 10 ? "%.3f" : "%.2f";
        return obj("time", String.valueOf(tick * 5000), "name", pr.name, "label", pr.label,
                "new_price", dec(f, cur), "sell_price", dec(f, cur - pr.spread / 2), "buy_price", dec(f, cur + pr.spread / 2),
                "open", dec(f, pr.open), "high", dec(f, pr.high), "low", dec(f, pr.low), "last_close", dec(f, pr.last));
    }

    private JSONObject etfPage(JSONObject p) throws JSONException {
        List<EtfRow> rows = etf.get(str(p, "type"));
        if (rows == null) return obj("state", 0, "msg", "未知类型", "list", new JSONArray());
        int before = num(p, "id");
        JSONArray list = new JSONArray();
        for (int i = rows.size() - 1; i >= 0 && list.length() < ETF_PAGE; i--) {
            EtfRow r = rows.get(i);
            if (before > 0 && r.id >= before) continue;
            list.put(obj("id", s(r.id), "date", r.date, "net_position", dec("%.2f", r.net), "change", dec("%.2f", r.change)));
        }
        return obj("state", 1, "list", list);
    }

    private JSONObject articleList(JSONObject p) throws JSONException {
        int catid = num(p, "catid"), before = num(p, "lastdownid");
        JSONArray list = new JSONArray();
        for (Article r : articles.descendingMap().values()) {
            if (list.length() == ARTICLE_PAGE) break;
            if ((catid != 0 && r.catid != catid) || (before > 0 && r.aid >= before)) continue;
            list.put(obj("aid", s(r.aid), "title", r.title, "summary", r.summary, "catname", r.catname,
                    "dateline", fmt(r.time), "pic", new JSONArray().put(img(r.pic))));
        }
        return obj("state", 1, "list", list);
    }

    private JSONObject newsContent(JSONObject p) throws JSONException {
        Article r = articles.get(num(p, "aid"));
        if (r == null) return err("文章不存在");
        return obj("state", 1, "aid", s(r.aid), "catname", r.catname, "commentnum", s(comments(r.aid).size()), "title", r.title,
                "from", r.from, "content", articleHtml(r), "content1", r.body, "date", fmt(r.time),
                "webaddr", articleUrl("http://app.example", r.aid));
    }

    private JSONArray commentPage(JSONObject p) throws JSONException {
        int aid = num(p, "aid"), before = num(p, "cid");
        JSONArray out = new JSONArray();
        for (int i = comments.size() - 1; i >= 0 && out.length() < COMMENT_PAGE; i--) {
            Comment c = comments.get(i);
            if (c.aid != aid || (before > 0 && c.cid >= before)) continue;
            User u = users.get(c.uid);
            out.put(obj("cid", s(c.cid), "author", u.nickname, "date", fmt(c.time), "message", c.message, "avatar", avatarUrl(u)));
        }
        return out;
    }

    private JSONObject addComment(JSONObject p, long now) throws JSONException {
        User u = users.get(num(p, "uid"));
        Article r = articles.get(num(p, "aid"));
        String message = str(p, "message");
        if (u == null || r == null || message.isEmpty()) return obj("result", false, "msg", "评论失败");
        Comment c = new Comment();
        c.cid = comments.size() + 1;
        c.aid = r.aid;
        c.uid = u.uid;
        c.message = message;
        c.time = now;
        comments.add(c);
        return obj("result", true, "cid", s(c.cid));
    }

    private JSONObject addOpinion(JSONObject p) throws JSONException {
        String content = str(p, "content");
        if (content.isEmpty()) return err("内容不能为空");
        feedback.add(content);
        return obj("state", 1, "msg", "感谢您的反馈");
    }

    // ---- pages and images

    synchronized String pricePage(String label) {
        Price pr = prices.get(label);
        if (pr == null) return null;
        try {
            JSONObject r = priceRow(pr, System.currentTimeMillis());
            StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                    .append(esc(pr.name)).append("</title></head><body><h3>").append(esc(pr.name)).append(" (")
                    .append(esc(pr.label)).append(")</h3><table border=\"1\" cellpadding=\"4\">");
            String[][] rows = {{"最新", "new_price"}, {"买入", "buy_price"}, {"卖出", "sell_price"}, {"今开", "open"},
                    {"最高", "high"}, {"最低", "low"}, {"昨收", "last_close"}};
            for (String[] row : rows) b.append("<tr><td>").append(row[0]).append("</td><td>").append(r.getString(row[1])).append("</td></tr>");
            return b.append("</table><p>更新时间：").append(fmt(Long.parseLong(r.getString("time")))).append("</p></body></html>").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized String articlePage(int aid) {
        Article r = articles.get(aid);
        if (r == null) return null;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(r.title) + "</title></head><body><h2>"
                + esc(r.title) + "</h2><p>" + fmt(r.time) + " 来自" + esc(r.from) + "</p><p><img src=\"" + img(r.pic) + "\"/></p>" + articleHtml(r)
                + "<p>评论 " + comments(r.aid).size() + " 条</p></body></html>";
    }

    /** The bytes uploaded as the avatar named by an /img/ path (avatar_UID), or null. */
    synchronized byte[] uploadedImage(String name) {
        if (!name.startsWith("avatar_")) return null;
        try {
            User u = users.get(Integer.parseInt(name.substring(7)));
            return u == null ? null : u.avatar;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- helpers

    private String articleHtml(Article r) {
        return "<p>" + esc(r.summary) + "</p><p>" + esc(r.body) + "</p>";
    }

    private static String articleUrl(String host, int aid) {
        return host + "/portal.php?mod=mobile_view&aid=" + aid;
    }

    private List<Post> postsOf(int tid) {
        List<Post> out = new ArrayList<>();
        for (Post x : posts) if (x.tid == tid) out.add(x);
        return out;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    private User newUser(String username, String phone, String password) {
        User u = new User();
        u.uid = users.isEmpty() ? 1 : Collections.max(users.keySet()) + 1;
        u.username = username;
        u.phone = phone;
        u.password = password;
        u.status = "会员";
        u.regdate = System.currentTimeMillis();
        users.put(u.uid, u);
        return u;
    }

    private JSONObject userAnswer(User u) throws JSONException {
        return obj("state", 1, "uid", s(u.uid), "username", u.username, "nickname", u.nickname, "avatar", avatarUrl(u));
    }

    private static String avatarUrl(User u) {
        return BASE + "/img/avatar_" + u.uid + ".png" + (u.avatarVersion > 0 ? "?v=" + u.avatarVersion : "");
    }

    private static String img(String name) {
        return BASE + "/img/" + name + ".png";
    }

    private static String fmt(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    private static String dec(String format, double v) {
        return String.format(Locale.US, format, v);
    }

    private static String s(int v) {
        return String.valueOf(v);
    }

    static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String str(JSONObject p, String key) {
        return p.isNull(key) ? "" : p.optString(key, "").trim();
    }

    private static int num(JSONObject p, String key) {
        try {
            return Integer.parseInt(str(p, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JSONObject err(String msg) {
        try {
            return obj("state", 0, "msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return o;
    }
}
