package com.mivolin.pickupplus.utils;

public class Config {
    /**
     * Every URL below is built from this value once, when the class loads, so reassigning API_URL
     * later changes none of them. The trailing slash is needed because the paths are appended
     * without a leading one. The system property api.url points it elsewhere, such as at the
     * API stand-in on this machine.
     */
    public static String API_URL = System.getProperty("api.url", "https://api1.service-backend.example/");
    public static String API2_URL_SAVE_LOG = API_URL + "log/save";
    public static String API2_URL_REGISTER = API_URL + "register";
    public static String API2_URL_LOGIN = API_URL + "login";
    public static String API2_URL_TOKEN_AUTH = API_URL + "authenticate";
    public static String API2_URL_CATEGORIES = API_URL + "categories";
    public static String API2_URL_MY_LINES = API_URL + "lines/user";
    public static String API2_URL_RANDOM_HOT = API_URL + "lines/random/hot";
    public static String API2_URL_RANDOM_NEW = API_URL + "lines/random/new";
    public static String API2_URL_CATEGORY_HOT = API_URL + "lines/category/hot";
    public static String API2_URL_CATEGORY_NEW = API_URL + "lines/category/new";
    public static String API2_URL_DELETE_LINE = API_URL + "lines/delete";
    /**
     * Same path as API2_URL_POST_COMMENT. The two differ only in how callers use them.
     */
    public static String API2_URL_DELETE_COMMENT = API_URL + "comment";
    public static String API2_URL_SEARCH = API_URL + "lines/search";
    public static String API2_URL_FAVORITES = API_URL + "lines/favorited";
    public static String API2_URL_USER_LF = API_URL + "user/liked/and/favorited";
    public static String API2_URL_USER_DO_LF = API_URL + "user/like/or/favorite";
    public static String API2_URL_USER = API_URL + "user/details";
    public static String API2_URL_SUBMIT_LINE = API_URL + "lines/submit";
    public static String API2_URL_POST_COMMENT = API_URL + "comment";
    public static String API2_URL_COMMENTS = API_URL + "comments";
    public static String API2_URL_REPORT = API_URL + "report";
    public static String API2_URL_REPORT_COMMENT = API_URL + "report/comment";
    public static String API2_URL_TOP20_WEEK = API_URL + "lines/top20/week";
    public static String API2_URL_TOP20_MONTH = API_URL + "lines/top20/month";
    public static String API2_URL_TOP20_OVERALL = API_URL + "lines/top20/overall";
    public static String API2_URL_SAVE_BIO = API_URL + "user/update/biography";
}
