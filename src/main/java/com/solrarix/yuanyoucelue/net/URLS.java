/*
 * Central list of server endpoints, each built by appending a path and query to the shared HOST
 * constant. Most entries select an operation through the action query parameter of one interface
 * script. price instead ends with an open label= parameter that callers complete by appending a
 * value. Every constant is a static final String built only from literals and HOST, so Java folds
 * it into a compile-time constant. Classes that read these constants copy the value into their own
 * bytecode and need recompiling after an edit here. Changing HOST moves every endpoint at once.
 */
package com.solrarix.yuanyoucelue.net;

/**
 * 接口地址类
 */

public class URLS {

    /**
     * Base for every endpoint below; it has no trailing slash, so each appended path starts with
     * one.
     */
    public static final String HOST = "http://forum.example";


    //提交意见
    public static final String addopinion = HOST + "/interface.php?action=addopinion";

    //论坛 回复帖
    public static final String addpostcomment = HOST + "/interface.php?action=addpostcomment";

    //论坛 回复 回复
    public static final String addpostcommentcomment = HOST + "/interface.php?action=addpostcommentcomment";

    //上传头像
    public static final String upavatar = HOST + "/interface.php?action=upavatar";

    //登陆
    public static final String login = HOST + "/interface.php?action=login";

    //验证码
    public static final String verify = HOST + "/interface.php?action=verify";

    //注册
    public static final String register = HOST + "/interface.php?action=register";

    //QQ登陆
    public static final String qq_login = HOST + "/interface.php?action=qq_login";

    //轮播图
    public static final String get_carousels = HOST + "/interface.php?action=get_carousels";

    //评论
    public static final String comments = HOST + "/interface.php?action=comments";

    //评论回复
    public static final String addcomment = HOST + "/interface.php?action=addcomment";

    //点赞与取消
    public static final String praise = HOST + "/interface.php?action=praise";


    //收藏帖子列表
    public static final String favoritetopiclist = HOST + "/interface.php?action=favoritetopiclist";

    //获取用户主页信息
    public static final String get_userhome_info = HOST + "/interface.php?action=get_userhome_info";

    //收藏或取消收藏帖子
    public static final String addFavorite = HOST + "/interface.php?action=addfavoritetopic";
    /**
     * Paired with addFavorite; AddOrRemoveFavorite chooses between the two from its runAdd flag.
     */
    public static final String cancelFavorite = HOST + "/interface.php?action=cancelfavoritetopic";

    //新闻内容
    public static final String newscontent = HOST + "/interface.php?action=newscontent";

    //产品价格
    public static final String get_product_price = HOST + "/interface.php?action=get_product_price";

    //全部价格列表
    public static final String get_price_list = HOST + "/interface.php?action=get_price_list";

    //获取新闻列表
    public static final String get_news_list = HOST + "/interface.php?action=get_news_list";

    //数据资讯
    public static final String datanewslist = HOST + "/interface.php?action=datanewslist";

    //大盘(etf)
    public static final String etf = HOST + "/interface.php?action=etf";

    //攻略
    public static final String strategy = HOST + "/interface.php?action=strategy";

    //价格
    public static final String price = HOST + "/price/index.php?label=";

    //通知
    public static final String get_user_notifications = HOST + "/interface.php?action=get_user_notifications";

    //修改通知状态
    public static final String update_notification_status = HOST + "/interface.php?action=update_notification_status";

    //得到帖子列表
    public static final String get_posts = HOST + "/interface.php?action=get_posts";

    //得到帖子详情
    public static final String get_thread_detail = HOST + "/interface.php?action=get_thread_detail";
}
