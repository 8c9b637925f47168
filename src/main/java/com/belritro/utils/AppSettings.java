/*
 * Holds process-wide static settings and playback state shared between screens and services:
 * database names, API address, ad switches, push-notification routing targets and player flags.
 */
package com.belritro.utils;

import android.content.Context;

import app.model.Song;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Every member is static, so serializing an instance carries none of these values; all reads and
 * writes go to the single class-level copy.
 */
public class AppSettings implements Serializable {
    public static Context appContext;
    public static String dbFileName = "songstore.db";
    public static String dbName = "songstore";
    public static int dbVersion = 6;
    public static String startupFlag = "1";
    public static String apiUrl = "http://203.0.113.10:2000/api/v3";

    public static Boolean showBannerAds = true;
    public static Boolean showInterstitialAds = true;
    public static Boolean showNativeAds = true;
    public static Boolean showRewardAds = true;
    public static Boolean adsEnabled = false;

    public static Boolean fromPushNotification = false;
    /**
     * An id of "0" means no target; SplashActivity opens a detail screen only for a non-"0" id
     * while fromPushNotification is true.
     */
    public static String categoryId = "0";
    public static String categoryName = "";

    public static Boolean fromNotification;

    public static String artistId = "0";
    public static String artistName = "";
    public static String albumId = "0";
    public static String albumName = "";

    public static Boolean isPlaying = false;
    public static String lastPlayedId = "0";
    public static Boolean isPaused = false;

    public static Boolean isFirstLaunch = true;
    public static String queueKey = "";

    public static Boolean isRepeat = false;
    public static Boolean isShuffle = false;
    public static int selectedIndex = 0;

    public static Boolean isOnlineQueue = true;
    public static Boolean isDownloading = false;

    public static ArrayList<Song> recentSongs = new ArrayList<Song>();

    public static String pageSize = "30";

    public static int ID_NOTIFICATION = 13;

    public static int playbackPosition = 0;
    /**
     * 35000 ms is 35 seconds.
     */
    public static int bufferMs = 35000;
}
