/*
 * Runs as the launcher Activity that makes sure the game's data files are on external storage
 * before the game activity starts. A worker thread started from onStart runs a frame loop about
 * every 40 ms, calling paint() on the InstallerView and then update(), which moves an integer
 * state machine through storage and file checks, download prompts, Wi-Fi activation or waiting,
 * and error screens. Files that are missing or have the wrong size are collected by
 * validateFiles() into mRequiredResources. They are then copied one chunk per frame out of a
 * single inflated master stream in which all files lie back to back in table order, and the sound
 * archive is unpacked last. Touch input reaches the loop through static fields that onTouchEvent
 * writes and update() reads, and the loop ends by starting the game activity or exiting the
 * process.
 */
package com.solsatra.android.GAND.GloftMCHP;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.solsatra.android.GAND.GloftMCHP.Billing.GLDebug;
import com.solsatra.android.GAND.GloftMCHP.Billing.SUtils;
import com.solsatra.android.GAND.GloftMCHP.utils.EncryptFile;
import com.solsatra.android.GAND.GloftMCHP.utils.HttpClient;
import com.solsatra.android.GAND.GloftMCHP.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GameInstaller extends Activity implements Runnable {
    private static final boolean DEBUG = true;
    /**
     * Class name started by run() once the loop ends without error; it is resolved against
     * getPackageName(), not against GAME_PACKAGE.
     */
    static final String GAME_ACTIVITY = "com.solsatra.android.GAND.GloftMCHP.Sandstorm";
    static final String GAME_ACTIVITY_ONE_TOUCH = "com.solsatra.android.GAND.GloftMCHP.Sandstorm_oneTouch";
    static final String GAME_PACKAGE = "com.solsatra.android.GAND.GloftMCHP";
    private static final int MAX_FREE_TRIES = 2;
    private static final String PRODUCT_ID = "1044";
    /**
     * Status codes kept in mStatus: zero means success, and each negative value picks an error
     * message in setErrorString(); STATUS_KEEP_DOWNLOAD only means the current file still has
     * bytes left.
     */
    static final int STATUS_FILE_NOT_FOUND = -2;
    static final int STATUS_KEEP_DOWNLOAD = -4;
    static final int STATUS_NETWORK_UNAVALIABLE = -1;
    static final int STATUS_NO_ERROR = 0;
    static final int STATUS_NO_EXTERNAL_STORAGE_FOUND = -3;
    /**
     * Length of the records read and written through EncryptFile by hasFreeRetry() and
     * isValidLicense().
     */
    private static final int RMS_FIELD_SIZE = 512;
    private static final String RMS_SAVE_PATH = "/data/data/com.solsatra.android.GAND.GloftMCHP/";
    private static final String RMS_FREE_FIlE = "/data/data/com.solsatra.android.GAND.GloftMCHP/armdkf.bin";
    private static final String RMS_LICENSE_FILE = "/data/data/com.solsatra.android.GAND.GloftMCHP/drwmfl.bin";
    private static final String SERVER_PIRACY = "http://confirmation.studio.example/partners/android/validate_key.php?key=#KEY#&product=#PRODUCT_ID#&IMEI=#IMEI#";
    static String SERVER_RESOURCE_HTC = "http://dl.studio.example/hdplus/android/sandstorm_demo/P1000/ML/3.1.1/SandstormResources_P1000_311.zip";
    /**
     * STATE_CHECK_ERRORS and STATE_CHECK_EXTERNAL_STORAGE share the value 11, so
     * setNextStateFromError() moving to the storage state lands in the STATE_CHECK_ERRORS branch
     * of update().
     */
    public static final int STATE_CHECK_ERRORS = 11;
    public static final int STATE_CHECK_EXTERNAL_STORAGE = 11;
    public static final int STATE_CHECK_PIRACY = 18;
    public static final int STATE_CONFIRM_3G = 15;
    public static final int STATE_CONFIRM_WATTING_FOR_WIFI = 16;
    public static final int STATE_DOWNLOAD_FILES = 6;
    public static final int STATE_DOWNLOAD_FILES_QUESTION = 5;
    public static final int STATE_DOWNLOAD_FILES_SUCCESFUL = 7;
    public static final int STATE_ERROR = 8;
    public static final int STATE_EXIT_QUESTION = 9;
    public static final int STATE_FINALIZE = 10;
    public static final int STATE_FIND_WIFI = 13;
    public static final int STATE_SOLSATRA_LOGO = 3;
    public static final int STATE_LANGUAGE_SELECTION = 4;
    public static final int STATE_NO_DATA_CONNECTION_FOUND = 14;
    public static final int STATE_NO_WIFI = 1;
    public static final int STATE_PIRACY_ERROR = 19;
    public static final int STATE_SEARCH_WIFI = 0;
    public static final int STATE_SOLVE_ERROR = 12;
    public static final int STATE_VALIDATE_FILES = 2;
    public static final int STATE_WATTING_FOR_WIFI = 17;
    private static final boolean REMPLACE_FILES = true;
    public static final int SUBSTATE_CHECK_MASTER_FILE = 1;
    public static final int SUBSTATE_DOWNLOAD_CREATE_CLIENT = 0;
    public static final int SUBSTATE_DOWNLOAD_DOWNLOAD_FILE = 2;
    private static final boolean INSTALL_GAME = true;
    private static boolean mbLicense = false;
    private static int miLicenseMessage = 0;
    private static final boolean COPY_FROM_ASSETS = false;
    static String SERVER_URL = "";
    static String SERVER_RESOURCE = "http://dl.studio.example/hdplus/android/sandstorm_demo/P1000/ML/3.1.1/SandstormResources_P1000_311.zip";
    /**
     * Root folder for the downloaded files; isRequiredFile, downloadFile and unZipSounds all build
     * paths by plain concatenation, so it must keep its trailing slash.
     */
    static String DATA_PATH = "/sdcard/solsatra/games/sandstorm/";
    static String SOUNDS_PATH = DATA_PATH + "sfx/";
    public static final int DEFAULT_LANG = 0;
    public static final int LANG_EN = 0;
    public static final int LANG_FR = 1;
    public static final int LANG_DE = 2;
    public static final int LANG_SP = 3;
    public static final int LANG_IT = 4;
    public static final int LANG_JP = 5;
    public static final int LANG_BR = 6;
    public static final int LANG_PT = 7;
    public static final int LANG_TOTAL = 8;
    public static final int LANG_MAX_NAME = 2;
    /**
     * One row per LANG_* index, filled in the static block; getLanguage() reads column 0 as an
     * ISO3 language code and column 1 either as a second language code or, for the two Portuguese
     * rows, as the ISO3 country that tells them apart.
     */
    public static final String[][] ISO3Languages;
    /**
     * Slots of errorPresent; in both slots 0 means no problem and 1 means the problem is present.
     */
    public static final int ERROR_NO_SD = 0;
    public static final int ERROR_FILES_NOT_VALID = 1;
    public static final int REACH_MAX_TIME = 10000;
    /**
     * Results of InstallerView.updateMenu() that update() compares against; NO_ACTION means the
     * user has not chosen yet, so the current state simply repeats on the next frame.
     */
    public static int NO_ACTION = 0;
    public static int ACTION_NO = 1;
    public static int ACTION_YES = 2;
    public static int ACTION_CANCEL = 3;
    /**
     * The installer's own touch states stored in mTouchState; onTouchEvent maps MotionEvent
     * actions onto them, and these values differ from the MotionEvent constants.
     */
    public static final int ACTION_MOVE = 0;
    public static final int ACTION_DOWN = 1;
    public static final int ACTION_UP = 2;
    public static boolean isCheckWifi = false;
    /**
     * Set by the constructor for one manufacturer; it selects the alternate size table and makes
     * checkMasterFile() request SERVER_RESOURCE_HTC instead of SERVER_RESOURCE.
     */
    static boolean mbUseATC = false;
    /**
     * Cursor of the file being written: bytes written so far, its expected total, and its open
     * stream. downloadFile() opens out when it is null and resets all three once the file is
     * complete, so a non-null out means a file is only partly written.
     */
    public static int readsize = 0;
    public static int size = 0;
    public static FileOutputStream out = null;
    /**
     * Last touch position and state, written by onTouchEvent on the UI thread and read by update()
     * on the installer thread; -1 means no touch since the last cleanTouch().
     */
    public static int mTouchX = -1;
    public static int mTouchY = -1;
    public static int mTouchState = -1;
    AssetManager mAssetManager;
    /**
     * Size table that validateFiles, downloadFile and checkSDAvailable index in parallel with
     * mResourcesFiles, chosen once in the constructor.
     */
    int[] mCurrentResourcesFilesSize;
    public int mCurrentLang;
    public DataInputStream mDIStream;
    public TelephonyManager mDeviceInfo;
    public String mReqRes;
    /**
     * Index into mResourcesFiles of the file Install() is working on; downloadFile() uses it to
     * find the size and the skip offset.
     */
    public int mReqResIndex;
    /**
     * Current STATE_* value; only the installer thread changes it through update() and
     * activateWifi(), except activateWifi() can also run on the Wi-Fi listener's scan thread.
     */
    public int mState;
    int mStatus;
    /**
     * Step of the STATE_DOWNLOAD_FILES sequence: create the client, open the master stream, then
     * copy files chunk by chunk.
     */
    public int mSubstate;
    public String mTitleString;
    InstallerView mView;
    ConnectivityManager mConnectivityManager;
    WifiManager mWifiManager;
    /**
     * Largest slice copied per call of downloadFile(), 128 KiB, so one frame never copies more
     * than that before the screen is repainted.
     */
    private final int BUFFER_SIZE = 131072;
    /**
     * Indices of the files still needed, in ascending table order because validateFiles() scans
     * the table from start to end; downloadFile() relies on this order to seek forward only.
     * validateFiles() does not clear it, so every caller clears it first to avoid duplicates.
     */
    Vector<Integer> mRequiredResources = new Vector<>();
    /**
     * Total bytes of the needed files, shown on the prompts as B, KB or MB by update() and
     * getMessage().
     */
    int mRequiredSize = 0;
    /**
     * Files the game needs under DATA_PATH. The index order is also the order in which the files
     * lie in the master stream, so adding, removing or reordering an entry means changing the size
     * tables to match.
     */
    String[] mResourcesFiles = new String[]{"ad.png", "ATROX.ttf", "CODE2000.ttf",
            "data_characters.pak", "data_common.pak", "data_effects.pak", "data_objects.pak", "data_scenes.pak",
            "data_skybox.pak", "data_vehicles.pak", "data_weapons.pak", "gll_font.pak", "gll_res.pak", "gll_str.pak",
            "HUD.swf", "HUD_Multi.swf", "komatunap.ttf", "logo.mp4", "mainmenu.swf", "oconf.bar", "sfx.pak"};
    /**
     * Sounds that must exist under SOUNDS_PATH once sfx.pak is unpacked; if any one is missing,
     * sfx.pak is downloaded again.
     */
    String[] mSoundFiles = new String[]{"cin_1secblanke.ogg", "cin_AbuBahaa289.ogg", "cin_AbuBahaa290.ogg",
            "cin_AbuBahaa295.ogg", "cin_AbuBahaa300.ogg", "cin_AbuBahaa303.ogg", "cin_AbuBahaa308.ogg",
            "cin_AbuBahaa363.ogg", "cin_AbuBahaa364.ogg", "cin_AbuBahaa365.ogg", "cin_AbuBahaa366.ogg",
            "cin_AbuBahaa367.ogg", "cin_AbuBahaa367b.ogg", "cin_AbuBahaa367c.ogg", "cin_AbuBahaa368.ogg",
            "cin_AbuBahaa369.ogg", "cin_AbuBahaaFULL.ogg", "cin_AllTakesFinalCutScene.ogg", "cin_Command1.ogg",
            "cin_Command1b.ogg", "cin_Command2.ogg", "cin_Command236.ogg", "cin_Command242b.ogg",
            "cin_Command242c.ogg", "cin_Command243.ogg", "cin_Command245.ogg", "cin_Command245b.ogg",
            "cin_Command248.ogg", "cin_Command249.ogg", "cin_Command249b.ogg", "cin_Command249c.ogg",
            "cin_Command251.ogg", "cin_Command251b.ogg", "cin_Command254b.ogg", "cin_Command255c.ogg",
            "cin_Command256b.ogg", "cin_Command257.ogg", "cin_Command257b.ogg", "cin_Command257c.ogg",
            "cin_Command259.ogg", "cin_Command260.ogg", "cin_Command263.ogg", "cin_Command267.ogg",
            "cin_Command268.ogg", "cin_Command271.ogg", "cin_Command273.ogg", "cin_Command274.ogg",
            "cin_Command47.ogg", "cin_Command51.ogg", "cin_Command51b.ogg", "cin_Command52.ogg",
            "cin_Command55.ogg", "cin_Command59.ogg", "cin_Command61.ogg", "cin_Command70b.ogg",
            "cin_Command72b.ogg", "cin_Command72c.ogg", "cin_Command72d.ogg", "cin_Command72e.ogg",
            "cin_Command73b.ogg", "cin_Command74.ogg", "cin_Dozer144.ogg", "cin_Dozer232.ogg",
            "cin_Dozer240.ogg", "cin_Dozer242.ogg", "cin_Dozer242d.ogg", "cin_Dozer242e.ogg", "cin_Dozer244.ogg",
            "cin_Dozer284.ogg", "cin_Dozer286.ogg", "cin_Dozer4.ogg", "cin_Dozer57.ogg", "cin_ENDING372.ogg",
            "cin_Fox49.ogg", "cin_Fox6.ogg", "cin_Jones10.ogg", "cin_Jones11.ogg", "cin_Jones11B.ogg",
            "cin_Jones12.ogg", "cin_Jones12B.ogg", "cin_Jones13.ogg", "cin_Jones13B.ogg", "cin_Jones14.ogg",
            "cin_Jones15.ogg", "cin_Jones16.ogg", "cin_Jones17.ogg", "cin_Jones17b.ogg", "cin_Jones18.ogg",
            "cin_Jones19.ogg", "cin_Jones20.ogg", "cin_Jones21.ogg", "cin_Jones22.ogg", "cin_Jones23.ogg",
            "cin_Jones233.ogg", "cin_Jones235.ogg", "cin_Jones237.ogg", "cin_Jones238.ogg", "cin_Jones239.ogg",
            "cin_Jones24.ogg", "cin_Jones241.ogg", "cin_Jones25.ogg", "cin_Jones26.ogg", "cin_Jones27.ogg",
            "cin_Jones279.ogg", "cin_Jones28.ogg", "cin_Jones280.ogg", "cin_Jones281.ogg", "cin_Jones282.ogg",
            "cin_Jones285.ogg", "cin_Jones29.ogg", "cin_Jones297.ogg", "cin_Jones3.ogg", "cin_Jones30.ogg",
            "cin_Jones305.ogg", "cin_Jones31.ogg", "cin_Jones32.ogg", "cin_Jones33.ogg", "cin_Jones34.ogg",
            "cin_Jones35.ogg", "cin_Jones36.ogg", "cin_Jones37.ogg", "cin_Jones38.ogg", "cin_Jones39.ogg",
            "cin_Jones40.ogg", "cin_Jones41.ogg", "cin_Jones42.ogg", "cin_Jones43.ogg", "cin_Jones44.ogg",
            "cin_Jones45.ogg", "cin_Jones46.ogg", "cin_Jones48.ogg", "cin_Jones5.ogg", "cin_Jones50.ogg",
            "cin_Jones53.ogg", "cin_Jones54.ogg", "cin_Jones60.ogg", "cin_Jones8.ogg", "cin_Jones9.ogg",
            "cin_Jones91.ogg", "cin_Jones91b.ogg", "cin_MCdeath.ogg", "cin_Mission10_Briefing.ogg",
            "cin_Mission11_Briefing.ogg", "cin_Mission1_Briefing.ogg", "cin_Mission1_IntroCutScene.ogg",
            "cin_Mission2_Briefing.ogg", "cin_Mission3_Briefing.ogg", "cin_Mission4_Briefing.ogg",
            "cin_Mission5_Briefing.ogg", "cin_Mission6_Briefing.ogg", "cin_Mission7_Briefing.ogg",
            "cin_Mission8_Briefing.ogg", "cin_Mission9_Briefing.ogg", "cin_Ryan191.ogg", "cin_Ryan58.ogg",
            "cin_Ryan7.ogg", "cin_activation.ogg", "cin_automatic_door.ogg", "cin_automatic_door_close.ogg",
            "cin_barrel_bounce.ogg", "cin_boulder_1.ogg", "cin_boulder_2.ogg", "cin_breathing.ogg",
            "cin_c4_plant.ogg", "cin_command247.ogg", "cin_command278.ogg", "cin_command283.ogg",
            "cin_command284.ogg", "cin_command287.ogg", "cin_command292.ogg", "cin_command296.ogg",
            "cin_command298.ogg", "cin_command299.ogg", "cin_command304.ogg", "cin_command306.ogg",
            "cin_command76.ogg", "cin_crane_LOOP.ogg", "cin_crane_latch.ogg", "cin_dazzle.ogg",
            "cin_dozer129.ogg", "cin_dozer131.ogg", "cin_dozer133.ogg", "cin_dozer140.ogg", "cin_dozer147.ogg",
            "cin_dozer149.ogg", "cin_dozer153.ogg", "cin_dozer158.ogg", "cin_dozer162.ogg", "cin_dozer167.ogg",
            "cin_dozer171.ogg", "cin_dozer175.ogg", "cin_dozer177.ogg", "cin_dozer182.ogg", "cin_dozer186.ogg",
            "cin_dozer246.ogg", "cin_dozer250.ogg", "cin_dozer253.ogg", "cin_dozer265.ogg", "cin_dozer269.ogg",
            "cin_dozer275.ogg", "cin_dozer313.ogg", "cin_dozer321.ogg", "cin_dozer323.ogg", "cin_dozer325.ogg",
            "cin_dozer327.ogg", "cin_dozer329.ogg", "cin_dozer333.ogg", "cin_dozer335.ogg", "cin_dozer339.ogg",
            "cin_dozer344.ogg", "cin_dozer347.ogg", "cin_dozer349.ogg", "cin_dozer352.ogg", "cin_dozer357.ogg",
            "cin_dozer360.ogg", "cin_dozer56.ogg", "cin_dozer62.ogg", "cin_dozer64.ogg", "cin_dozer73.ogg",
            "cin_elevator_LOOP.ogg", "cin_elevator_START.ogg", "cin_elevator_STOP.ogg", "cin_explosion_muffled.ogg",
            "cin_explosiondebris.ogg", "cin_fox100.ogg", "cin_fox108.ogg", "cin_fox113.ogg", "cin_fox115.ogg",
            "cin_fox116.ogg", "cin_fox117.ogg", "cin_fox121.ogg", "cin_fox139.ogg", "cin_fox165.ogg",
            "cin_fox315.ogg", "cin_fox317.ogg", "cin_fox319.ogg", "cin_fox331.ogg", "cin_fox337.ogg",
            "cin_fox341.ogg", "cin_fox345.ogg", "cin_fox353.ogg", "cin_fox355.ogg", "cin_fox370b.ogg",
            "cin_fox370c.ogg", "cin_fox370d.ogg", "cin_fox69.ogg", "cin_fox71.ogg", "cin_fox72.ogg",
            "cin_fox83.ogg", "cin_fox85b.ogg", "cin_fox86.ogg", "cin_fox89.ogg", "cin_fox92.ogg",
            "cin_grappling.ogg", "cin_heartbeat_loop.ogg", "cin_helicopter_LOOP.ogg", "cin_helicopter_closer.ogg",
            "cin_helicopter_further.ogg", "cin_humvee_drive_1_LOOP.ogg", "cin_jackson52.ogg", "cin_jackson80.ogg",
            "cin_jackson81.ogg", "cin_jackson84.ogg", "cin_jackson85.ogg", "cin_jackson90B.ogg", "cin_jackson97.ogg",
            "cin_jackson99.ogg", "cin_jones1.ogg", "cin_jones102.ogg", "cin_jones104.ogg", "cin_jones105.ogg",
            "cin_jones107.ogg", "cin_jones110.ogg", "cin_jones111.ogg", "cin_jones118.ogg", "cin_jones119.ogg",
            "cin_jones120.ogg", "cin_jones123.ogg", "cin_jones125.ogg", "cin_jones126.ogg", "cin_jones127.ogg",
            "cin_jones130.ogg", "cin_jones132.ogg", "cin_jones135.ogg", "cin_jones136.ogg", "cin_jones137.ogg",
            "cin_jones141.ogg", "cin_jones143.ogg", "cin_jones145.ogg", "cin_jones146.ogg", "cin_jones148.ogg",
            "cin_jones151.ogg", "cin_jones152.ogg", "cin_jones155.ogg", "cin_jones157.ogg", "cin_jones159.ogg",
            "cin_jones160.ogg", "cin_jones164.ogg", "cin_jones169.ogg", "cin_jones172.ogg", "cin_jones173.ogg",
            "cin_jones174.ogg", "cin_jones176.ogg", "cin_jones178.ogg", "cin_jones180.ogg", "cin_jones183.ogg",
            "cin_jones185.ogg", "cin_jones188.ogg", "cin_jones2.ogg", "cin_jones252.ogg", "cin_jones254.ogg",
            "cin_jones255.ogg", "cin_jones255b.ogg", "cin_jones266.ogg", "cin_jones270.ogg", "cin_jones272.ogg",
            "cin_jones276.ogg", "cin_jones298.ogg", "cin_jones311.ogg", "cin_jones312.ogg", "cin_jones314.ogg",
            "cin_jones316.ogg", "cin_jones318.ogg", "cin_jones320.ogg", "cin_jones322.ogg", "cin_jones324.ogg",
            "cin_jones326.ogg", "cin_jones328.ogg", "cin_jones330.ogg", "cin_jones332.ogg", "cin_jones334.ogg",
            "cin_jones336.ogg", "cin_jones338.ogg", "cin_jones340.ogg", "cin_jones342.ogg", "cin_jones343.ogg",
            "cin_jones346.ogg", "cin_jones348.ogg", "cin_jones350.ogg", "cin_jones351.ogg", "cin_jones354.ogg",
            "cin_jones356.ogg", "cin_jones358.ogg", "cin_jones359.ogg", "cin_jones361.ogg", "cin_jones362.ogg",
            "cin_jones362b.ogg", "cin_jones370.ogg", "cin_jones49.ogg", "cin_jones63.ogg", "cin_jones65.ogg",
            "cin_jones67.ogg", "cin_jones70.ogg", "cin_jones75.ogg", "cin_jones76.ogg", "cin_jones77B.ogg",
            "cin_jones78.ogg", "cin_jones79.ogg", "cin_jones80.ogg", "cin_jones82.ogg", "cin_jones88.ogg",
            "cin_jones93.ogg", "cin_jones94.ogg", "cin_jones95.ogg", "cin_jones96.ogg", "cin_jones98.ogg",
            "cin_jones99.ogg", "cin_kick_door.ogg", "cin_land_wood.ogg", "cin_metal_beam.ogg",
            "cin_metal_beam_2.ogg", "cin_metal_beam_3.ogg", "cin_mortar_dirt01.ogg", "cin_mortar_dirt02.ogg",
            "cin_mortar_incoming01.ogg", "cin_mortar_incoming02.ogg", "cin_rpg.ogg", "cin_ryan101.ogg",
            "cin_ryan103.ogg", "cin_ryan106.ogg", "cin_ryan109.ogg", "cin_ryan112.ogg", "cin_ryan114.ogg",
            "cin_ryan120.ogg", "cin_ryan122.ogg", "cin_ryan124.ogg", "cin_ryan128.ogg", "cin_ryan130.ogg",
            "cin_ryan134.ogg", "cin_ryan138.ogg", "cin_ryan142.ogg", "cin_ryan150.ogg", "cin_ryan154.ogg",
            "cin_ryan156.ogg", "cin_ryan161.ogg", "cin_ryan163.ogg", "cin_ryan166.ogg", "cin_ryan168.ogg",
            "cin_ryan170.ogg", "cin_ryan179.ogg", "cin_ryan181.ogg", "cin_ryan184.ogg", "cin_ryan187.ogg",
            "cin_ryan66.ogg", "cin_small_explo.ogg", "cin_static.ogg", "cin_table.ogg", "cin_tank_shot.ogg",
            "cin_tankroll.ogg", "cin_terrorist_5.ogg", "cin_tower_breaking.ogg", "cin_vendette1.ogg",
            "cin_vendette1B.ogg", "cin_vendette2.ogg", "cin_vendette3.ogg", "cin_vendette4.ogg", "cin_vendette5.ogg",
            "cin_vent_crawl_1.ogg", "cin_vent_crawl_2.ogg", "cin_vent_crawl_3.ogg", "cin_vent_crawl_4.ogg",
            "cin_volets.ogg", "cin_wall_explosion.ogg", "cin_weapon_overheat.ogg", "lvl_402.ogg", "lvl_402b.ogg",
            "lvl_403.ogg", "lvl_403b.ogg", "lvl_404.ogg", "lvl_404b.ogg", "lvl_405.ogg", "lvl_405b.ogg",
            "lvl_406b.ogg", "lvl_407.ogg", "lvl_407b.ogg", "lvl_408.ogg", "lvl_408b.ogg", "lvl_409.ogg",
            "lvl_409b.ogg", "lvl_410.ogg", "lvl_410_eng.ogg", "lvl_410b.ogg", "lvl_410b_eng.ogg", "lvl_411.ogg",
            "lvl_411_eng.ogg", "lvl_412.ogg", "lvl_412_eng.ogg", "lvl_413.ogg", "lvl_415.ogg", "lvl_415b.ogg",
            "lvl_AK47_reload.ogg", "lvl_AK47_shoot_1.ogg", "lvl_M16_3burst.ogg", "lvl_M16_reload.ogg",
            "lvl_foot_step_1.ogg", "lvl_foot_step_2.ogg", "lvl_foot_step_3.ogg", "lvl_foot_step_4.ogg",
            "lvl_gatling_fireloop.ogg", "lvl_rpg_reload.ogg", "lvl_shotgun_clip.ogg", "lvl_shotgun_shoot_1.ogg",
            "lvl_sniper_reload.ogg", "lvl_sniper_shoot.ogg", "lvl_target_clank_drop.ogg", "lvl_target_pop.ogg",
            "lvl_tower_creak_LOOP.ogg", "mus_SandStorm_MainTitle.ogg", "mus_action.ogg", "mus_hospital.ogg",
            "mus_hospital_action.ogg", "mus_hospital_idle.ogg", "mus_intense_loop.ogg", "mus_laboratory_action.ogg",
            "mus_laboratory_idle.ogg", "mus_lose.ogg", "mus_oasis_action.ogg", "mus_oasis_idle.ogg",
            "mus_palace_defense_action.ogg", "mus_palace_defense_idle.ogg", "mus_port_action.ogg",
            "mus_port_idle.ogg", "mus_quiet.ogg", "mus_rail_shooter_action.ogg", "mus_rail_shooter_idle.ogg",
            "mus_sewer_action.ogg", "mus_sewer_idle.ogg", "mus_win.ogg", "sfx_MCBreathing.ogg", "sfx_MeleeHit.ogg",
            "sfx_ShotHit.ogg", "sfx_SwitchWeapon.ogg", "sfx_ammo_pickup.ogg", "sfx_cin_heartbeat_loop.ogg",
            "sfx_flashbang.ogg", "sfx_grenade.ogg", "sfx_grenade_bounce.ogg", "sfx_menu_change.ogg",
            "sfx_menu_click.ogg", "sfx_menu_highlight.ogg", "sfx_mp5_shoot.ogg", "sfx_tink.ogg"};
    /**
     * Exact byte length of each mResourcesFiles entry at the same index. It is used both to decide
     * whether a local copy is complete and as the length of that file's slice in the master
     * stream, so a wrong value corrupts every file after it.
     */
    int[] mResourcesFilesSize = new int[]{69038, 63748, 2950612, 17127059, 43580387, 135364, 2284775, 24153242,
            462456, 3002904, 1313786, 1133785, 2166015, 18655, 633411, 685326, 2734096, 20154866, 1055866, 298,
            53134477};
    /**
     * Alternate size table chosen by the constructor; it must have as many entries as
     * mResourcesFiles, because validateFiles() indexes both tables with the same counter.
     */
    int[] mResourcesATCFilesSize = new int[0];
    /**
     * Keeps onStart from starting a second installer thread when the activity is restarted;
     * onDestroy clears it.
     */
    private boolean mInstallerStarted = false;
    /**
     * True when the game activity was already running at onCreate; run() then skips the loop and
     * starts the game activity directly.
     */
    private boolean mGameStarted = false;
    public boolean isPaused = false;
    /**
     * Results of the start-up checks, indexed by ERROR_NO_SD and ERROR_FILES_NOT_VALID. The
     * storage slot is also set to 1 when the card is mounted but checkSDAvailable() finds too
     * little free space.
     */
    public int[] errorPresent = new int[]{0, 0};
    /**
     * Network named on the downloading message: 1 for Wi-Fi, 0 for the carrier network, -1 until a
     * download starts.
     */
    int currentNetUsed = -1;
    boolean reqSoundZip1 = false;
    /**
     * Table index just after the last file taken from the master stream, which is how far the
     * stream has been read. Every path that opens a new stream must reset it to 0, or
     * downloadFile() would skip too few bytes.
     */
    int lastFile = 0;
    /**
     * Running total of downloaded KiB; each chunk adds byteToRead / 1024 with integer division, so
     * a chunk under 1024 bytes adds nothing.
     */
    int mCurrentProgress = 0;
    /**
     * False while a frame is painted, updated and slept, true only for the moment between two
     * frames.
     */
    public boolean canInterrupt = false;
    /**
     * Whether run() starts the game once the loop ends; every choice to quit sets it to false
     * before moving to STATE_FINALIZE.
     */
    public boolean launchGame = true;
    public int mStillHasError = 0;
    /**
     * Current step of activateWifi(); values 0 to 4 are handled and anything higher only counts
     * up.
     */
    public int wifiStep = 0;
    /**
     * Failed connection checks in activateWifi() steps 3 and 4, compared against NET_RETRY_MAX
     * with about one second of sleep per failure.
     */
    public int netLookupRetry = 0;
    public final int NET_RETRY_MAX = 30;
    NetworkInfo mNetInfo = null;
    HttpClient mClientHTTP;
    WifiManager.WifiLock mWifiLock;
    public long megNeeded = 0;
    public int len;
    /**
     * Receiver registered while waiting for Wi-Fi in the background; null means none is
     * registered, which is what both initWifiListener and removeWifiListener test.
     */
    BroadcastReceiver wifiChangeListener = null;
    /**
     * Set while the installer waits for Wi-Fi from the background; a download error then sends it
     * back to waiting, and a successful download brings the activity to the front.
     */
    public boolean m_bDownloadBackground = false;
    /**
     * Guard that lets only one scan thread run at a time for the Wi-Fi listener.
     */
    public boolean m_bScanningWifi = false;
    /**
     * Frame counter passed to InstallerView.loadMenu() while the logo state runs.
     */
    public int m_nLogoStep;
    /**
     * Position in mRequiredResources of the file being downloaded; it grows by one each time
     * Install() reports a finished file.
     */
    public int currentDownloadFile;

    /**
     * Picks the size table once per instance: when the lowercased Build.MANUFACTURER contains the
     * tested substring, the alternate table and the alternate master URL are used, otherwise the
     * main table. mbUseATC is static and is only ever set to true here, so it stays set for the
     * process.
     */
    public GameInstaller() {
        if (Build.MANUFACTURER.toLowerCase().indexOf("htc") != -1) {
            mbUseATC = true;
            this.mCurrentResourcesFilesSize = this.mResourcesATCFilesSize;
        } else {
            this.mCurrentResourcesFilesSize = this.mResourcesFilesSize;
        }
    }

    /**
     * Builds the download list: it makes sure both folders exist, resets mRequiredSize and adds
     * the index of each file that isRequiredFile() rejects. sfx.pak is treated apart: if the
     * archive itself is fine, it is still added once when any extracted sound is missing. For
     * example, with every .pak complete but cin_rpg.ogg gone, index 20 is added once and 53134477
     * bytes are counted. It returns 1 when anything was added and 0 otherwise, and callers must
     * clear mRequiredResources before calling.
     */
    private int validateFiles() {
        int result = 0;
        boolean reqSoundZip = false;
        File destFolder = new File(DATA_PATH);
        destFolder.mkdirs();
        destFolder = new File(SOUNDS_PATH);
        destFolder.mkdirs();
        this.mRequiredSize = 0;
        for (int i = 0; i < this.mResourcesFiles.length; i++) {
            System.out.println("111111111111111-" + this.mResourcesFiles[i]);
            System.out.println("22222222222222-" + this.mCurrentResourcesFilesSize[i]);
            // The check uses the size table chosen in the constructor, while the byte total shown
            // to the user adds values from mResourcesFilesSize.
            if (isRequiredFile(this.mResourcesFiles[i], this.mCurrentResourcesFilesSize[i])) {
                System.out.println("------- i------" + i);
                this.mRequiredResources.add(i);
                this.mRequiredSize += this.mResourcesFilesSize[i];
                if (this.mResourcesFiles[i].equals("sfx.pak")) {
                    reqSoundZip = true;
                    this.reqSoundZip1 = true;
                    System.out.println("reqSoundZip - > " + reqSoundZip);
                }
            }
            // reqSoundZip only stays false when sfx.pak was not already added above, so the
            // archive is never listed twice.
            if (this.mResourcesFiles[i].equals("sfx.pak") && !reqSoundZip) {
                int j = 0;
                while (j < this.mSoundFiles.length) {
                    if (isRequiredSound(this.mSoundFiles[j])) {
                        this.mRequiredResources.add(i);
                        this.mRequiredSize += this.mResourcesFilesSize[i];
                        System.out.println("File required: " + this.mResourcesFiles[i]);
                        break;
                    } else {
                        j++;
                    }
                }
            }
        }
        System.out.println("mRequiredResources.size()" + this.mRequiredResources.size());
        if (this.mRequiredResources.size() == this.mResourcesFiles.length || this.mRequiredResources.size() > 0) {
            System.out.println("11111");
            result = 1;
        }
        return result;
    }

    /**
     * A file counts as present only if it exists under DATA_PATH with exactly the expected length;
     * for example, data_common.pak at 43000000 bytes instead of 43580387 is downloaded again.
     * oconf.bar is also forced whenever replaceOconf() returns true.
     */
    private boolean isRequiredFile(String fileName, long size) {
        boolean needed;
        String path = DATA_PATH + fileName;
        File file = new File(path);
        if (replaceOconf(fileName)) {
            needed = true;
        } else if (file.exists() && file.length() == size) {
            needed = false;
        } else {
            needed = true;
        }
        return needed;
    }

    /**
     * Returns true for oconf.bar only when serverConfig.sav exists in DATA_PATH, and deletes that
     * file as it does so. A later validation then no longer forces oconf.bar unless the save file
     * is created again, and any error while deleting is treated as false.
     */
    private boolean replaceOconf(String fileName) {
        if (fileName.equals("oconf.bar")) {
            try {
                File fileSav = new File(DATA_PATH + "serverConfig.sav");
                if (fileSav.exists()) {
                    fileSav.delete();
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Reports a sound as missing when no file of that name exists under SOUNDS_PATH. For a name
     * ending in .glsnd it first looks for the same base name with .ogg, for example x.ogg for
     * x.glsnd, renames that file to the requested name and counts the sound as present.
     */
    private boolean isRequiredSound(String fileName) {
        String path = SOUNDS_PATH + fileName;
        File file = new File(path);
        if (fileName.endsWith(".glsnd")) {
            String fileSrc = path.substring(0, path.lastIndexOf('.'));
            fileSrc = fileSrc + ".ogg";
            File src = new File(fileSrc);
            if (src.exists()) {
                // The result of renameTo is not checked, so the sound is counted as present even
                // if the rename fails.
                src.renameTo(file);
                DBG("renaming file: " + fileSrc);
                return false;
            }
        }
        if (file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Opens the master download over mClientHTTP and wraps it in an InflaterInputStream, whose
     * default Inflater expects zlib-wrapped deflate data; all later reads in downloadFile() go
     * through mDIStream. On success it returns true with the stream open. A null stream sets
     * STATUS_FILE_NOT_FOUND, and an exception sets a status and closes everything through
     * destroyObjects(); both return false.
     */
    private boolean checkMasterFile() {
        try {
            InputStream in;
            if (mbUseATC) {
                DBG("downloading: " + SERVER_URL + SERVER_RESOURCE_HTC);
                in = this.mClientHTTP.getInputStream(SERVER_URL + SERVER_RESOURCE_HTC);
            } else {
                DBG("downloading: " + SERVER_URL + SERVER_RESOURCE);
                in = this.mClientHTTP.getInputStream(SERVER_URL + SERVER_RESOURCE);
            }
            // The null branch returns without destroyObjects(); update() closes mClientHTTP itself
            // when this method fails.
            if (in != null) {
                this.mDIStream = new DataInputStream(new InflaterInputStream(in));
                DBG("master res OK");
                return true;
            } else {
                this.mStatus = STATUS_FILE_NOT_FOUND;
                return false;
            }
        } catch (SocketException s) {
            s.printStackTrace();
            ERR("downloading " + s.getMessage());
            this.mStatus = STATUS_NETWORK_UNAVALIABLE;
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            ERR("downloading " + ste.getMessage());
            this.mStatus = STATUS_NETWORK_UNAVALIABLE;
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
            ERR("downloading " + fnf.getMessage());
            this.mStatus = STATUS_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            ERR("downloading " + e.getMessage());
            this.mStatus = STATUS_NETWORK_UNAVALIABLE;
        }
        destroyObjects();
        return false;
    }

    /**
     * Copies at most one BUFFER_SIZE slice of the file at mReqResIndex from the master stream per
     * call, returning -1 while bytes remain, 1 once the file is complete and closed, and 0 after
     * any failure. The first call for a file recreates it empty and skips the master stream past
     * the slices of all files between lastFile and this one; the final call, made when readsize
     * has reached size, only closes the file.
     */
    private int downloadFile(String fileName) {
        try {
            Utils.initTimer("download");
            DBG("Downloading file " + fileName);
            if (out == null) {
                String path = DATA_PATH + fileName;
                File file = new File(path);
                DBG("dest path: " + path);
                if (file.exists()) {
                    DBG("File already exist, remplacing");
                    file.delete();
                    file.createNewFile();
                } else {
                    file.createNewFile();
                }
                int offset = 0;
                size = this.mCurrentResourcesFilesSize[this.mReqResIndex];
                // Example: if the first needed index is 3 and lastFile is 0, the skip is 69038 +
                // 63748 + 2950612 = 3083398 bytes; lastFile becomes 4, so a following index 5
                // skips only the 43580387 bytes of index 4.
                if (this.lastFile < this.mReqResIndex) {
                    for (int i = this.lastFile; i < this.mReqResIndex; i++) {
                        offset += this.mCurrentResourcesFilesSize[i];
                    }
                }
                this.lastFile = this.mReqResIndex + 1;
                DBG("size: " + size);
                DBG("offset: " + offset);
                out = new FileOutputStream(path);
                readsize = 0;
                // The skipBytes result is not checked, so the stream must really reach the offset
                // for the copied bytes to belong to this file.
                this.mDIStream.skipBytes(offset);
            }
            DBG("READ size = " + fileName + "size TOTAL = " + size);
            if (readsize < size) {
                int byteToRead = size - readsize;
                // Example: oconf.bar, 298 bytes, is copied in one slice and returns -1, and the
                // next call returns 1; a 300000-byte file takes slices of 131072, 131072 and 37856
                // bytes and then one closing call.
                if (byteToRead > BUFFER_SIZE) {
                    byteToRead = BUFFER_SIZE;
                }
                byte[] temp = new byte[byteToRead];
                // readFully blocks until the whole slice arrives and throws EOFException, caught
                // as IOException, if the stream ends first.
                this.mDIStream.readFully(temp);
                out.write(temp);
                out.flush();
                this.mCurrentProgress += byteToRead / 1024;
                readsize += byteToRead;
                return -1;
            } else {
                out.close();
                out = null;
                readsize = 0;
                size = 0;
                Utils.endTimer("download");
                DBG("SUCCESS Downloading file " + fileName);
                return 1;
            }
        } catch (SocketException s) {
            s.printStackTrace();
            ERR("downloading " + s.getMessage());
            this.mStatus = STATUS_NETWORK_UNAVALIABLE;
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            ERR("downloading " + ste.getMessage());
            this.mStatus = STATUS_NETWORK_UNAVALIABLE;
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
            ERR("downloading " + fnf.getMessage());
            this.mStatus = STATUS_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            ERR("downloading " + e.getMessage());
            this.mStatus = STATUS_NETWORK_UNAVALIABLE;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            ERR("downloading " + npe.getMessage());
            this.mStatus = STATUS_FILE_NOT_FOUND;
        } catch (Exception t) {
            ERR("downloading " + t.getMessage());
            this.mStatus = STATUS_NETWORK_UNAVALIABLE;
        }
        // Every failure ends here after a catch has set mStatus, so Install() passes that negative
        // status on to update().
        destroyObjects();
        return 0;
    }

    /**
     * Closes and clears the master stream, the partly written output file and the HTTP client.
     * Because out goes back to null, the next downloadFile() call starts its file from scratch;
     * callers that open a new stream afterwards also reset lastFile to 0.
     */
    public void destroyObjects() {
        try {
            if (this.mDIStream != null) {
                this.mDIStream.close();
                this.mDIStream = null;
            }
            if (out != null) {
                out.close();
                out = null;
            }
            if (this.mClientHTTP != null) {
                this.mClientHTTP.close();
                this.mClientHTTP = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes whichever of the given objects are non-null; none of the fields are touched.
     */
    public void destroyObjects(DataInputStream zin, InputStream in, FileOutputStream out, HttpClient clientHTTP) {
        try {
            if (zin != null) {
                zin.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (clientHTTP != null) {
                clientHTTP.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unpacks every entry of DATA_PATH/sfx.pak into SOUNDS_PATH, overwriting files of the same
     * name, with a 2048-byte buffer. It returns 0 on success and -1 on the first IOException,
     * leaving the entries written so far in place.
     */
    public int unZipSounds() {
        System.out.println("--------------2---------------------------------");
        ZipFile zipFile = null;
        try {
            String zipname = "sfx.pak";
            File destFolder = new File(SOUNDS_PATH);
            destFolder.mkdirs();
            String destRoot = destFolder.getCanonicalPath() + File.separator;
            zipFile = new ZipFile(DATA_PATH + zipname);
            Enumeration<?> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                DBG("Unzipping: " + SOUNDS_PATH + zipEntry.getName());
                File destFile = new File(SOUNDS_PATH + zipEntry.getName());
                // Entries whose canonical path would leave the sounds folder, for example a name
                // starting with ../, are skipped so that only files inside SOUNDS_PATH are
                // written.
                if (!destFile.getCanonicalPath().startsWith(destRoot)) {
                    ERR("skipping entry outside sounds folder: " + zipEntry.getName());
                    continue;
                }
                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                byte[] buffer = new byte[2048];
                System.out.println(DATA_PATH + zipEntry.getName());
                FileOutputStream fos = new FileOutputStream(destFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
                while (true) {
                    int size = bis.read(buffer, 0, buffer.length);
                    if (size == -1) {
                        break;
                    }
                    bos.write(buffer, 0, size);
                }
                bos.flush();
                bos.close();
                fos.close();
                bis.close();
            }
            zipFile.close();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // closing the archive closes the streams of its entries too
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return -1;
        }
    }

    /**
     * Runs one step of the file at position currentFile of mRequiredResources: it updates the
     * progress bar, sets mReqResIndex and mReqRes, and calls downloadFile(). It returns
     * STATUS_NO_ERROR when the file is finished, STATUS_KEEP_DOWNLOAD after a partial slice, or
     * the negative status a failure left in mStatus.
     */
    public int Install(int currentFile) {
        int downloadState;
        PROGRESS(currentFile + 1, this.len);
        this.mReqResIndex = this.mRequiredResources.get(currentFile);
        this.mReqRes = this.mResourcesFiles[this.mReqResIndex];
        TASK(this.mReqRes);
        downloadState = downloadFile(this.mReqRes);
        if (downloadState == 1) {
            DBG("Downloading of file " + this.mReqRes + " was succesful. Installing.");
            this.mStatus = STATUS_NO_ERROR;
        } else if (downloadState == -1) {
            // a chunk was written, the file is not complete yet
            this.mStatus = STATUS_KEEP_DOWNLOAD;
        }
        return this.mStatus;
    }

    /**
     * Body of the installer thread started by onStart: it resets the state machine to language
     * selection and calls paint() and update() every 40 ms until STATE_FINALIZE is reached or the
     * game is already running. Then it starts the game activity if the status is clean and
     * launchGame is still true, and otherwise ends the process with System.exit(0).
     */
    public void run() {
        long sleepTime;
        // Gives this worker thread a Looper before any update code runs on it.
        Looper.prepare();
        DBG("GameInstaller...");
        DBG("mGameStarted: " + this.mGameStarted);
        DBG("mState != STATE_FINALIZE: " + (this.mState != STATE_FINALIZE));
        TASK("GameInstaller...");
        this.mState = STATE_LANGUAGE_SELECTION;
        this.mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
        this.mStatus = STATUS_NO_ERROR;
        this.launchGame = true;
        // 10 is STATE_FINALIZE; when mGameStarted was set in onCreate the loop body never runs,
        // and since launchGame was just set to true the game activity starts at once.
        while (this.mState != 10 && !this.mGameStarted) {
            this.canInterrupt = false;
            sleepTime = System.currentTimeMillis();
            paint();
            update();
            // The sleep makes up the rest of a 40 ms frame; for example, a frame that took 15 ms
            // sleeps 25 ms, and a frame longer than 40 ms does not sleep at all.
            sleepTime = 40 - (System.currentTimeMillis() - sleepTime);
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {
                }
            }
            this.canInterrupt = true;
        }
        DBG("==== Launcher Finish: ====");
        DBG("mGameStarted: " + this.mGameStarted);
        DBG("mState != STATE_FINALIZE: " + (this.mState != STATE_FINALIZE));
        if (this.mStatus == STATUS_NO_ERROR && this.launchGame) {
            TASK("starting game");
            Intent i = new Intent();
            i.setClassName(getPackageName(), GAME_ACTIVITY);
            startActivity(i);
            this.mGameStarted = true;
        } else {
            DBG("Can't Install or Choose not to install");
            System.exit(0);
        }
        this.mAssetManager = null;
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).restartPackage("com.solsatra.game.launcher");
        finish();
        TASK("GameInstaller... END");
    }

    /**
     * Keeps a launch counter at byte 12 of a RMS_FIELD_SIZE record in RMS_FREE_FIlE, filling the
     * other bytes with random values from 0 to 127 on every write. The first call creates the
     * record with 1 and returns true. Later calls store the counter plus one and return true only
     * while it is between 1 and 2, so the second call gives true and the third gives false; any
     * exception gives false.
     */
    public boolean hasFreeRetry() {
        File rms = new File(RMS_FREE_FIlE);
        new String(this.mDeviceInfo.getDeviceId());
        GLDebug.debugMessage(1, "Piracy", "Checking for Free");
        if (!rms.exists()) {
            GLDebug.debugMessage(1, "Piracy", "Free license not found, creating one");
            try {
                EncryptFile KeyFile = new EncryptFile(RMS_FREE_FIlE);
                byte[] byteKey = new byte[RMS_FIELD_SIZE];
                for (int i = 0; i < RMS_FIELD_SIZE; i++) {
                    byteKey[i] = (byte) ((int) (Math.random() * 128.0d));
                }
                byteKey[12] = (byte) 1;
                KeyFile.write(byteKey);
                KeyFile.close();
                GLDebug.debugMessage(1, "Piracy", "Free license found, using " + byteKey[12] + " from 2");
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            try {
                byte[] byteKey2 = new byte[RMS_FIELD_SIZE];
                EncryptFile KeyFile2 = new EncryptFile(RMS_FREE_FIlE);
                KeyFile2.read(byteKey2);
                KeyFile2.close();
                // The counter is a signed byte, so after 127 it wraps to -128 and the range test
                // stays false.
                byte launches = (byte) (byteKey2[12] + 1);
                for (int i2 = 0; i2 < RMS_FIELD_SIZE; i2++) {
                    byteKey2[i2] = (byte) ((int) (Math.random() * 128.0d));
                }
                GLDebug.debugMessage(1, "Piracy", "Free license found, using " + launches + " from 2");
                boolean res = launches > 0 && launches <= 2;
                byteKey2[12] = launches;
                KeyFile2.write(byteKey2);
                KeyFile2.close();
                return res;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    /**
     * Only tests whether the license file exists; its content is checked by isValidLicense().
     */
    public boolean existLicenseFile() {
        return new File(RMS_LICENSE_FILE).exists();
    }

    /**
     * Reads the RMS_FIELD_SIZE record from the license file through EncryptFile, turns the bytes
     * into a String and returns true only when its first characters equal the whole device id from
     * TelephonyManager. A missing file or any exception gives false.
     */
    public boolean isValidLicense() {
        boolean res = false;
        File rms = new File(RMS_LICENSE_FILE);
        String srcKey = new String(this.mDeviceInfo.getDeviceId());
        GLDebug.debugMessage(1, "Piracy", "Checking License");
        if (rms.exists()) {
            try {
                byte[] byteKey = new byte[RMS_FIELD_SIZE];
                EncryptFile KeyFile = new EncryptFile(RMS_LICENSE_FILE);
                KeyFile.read(byteKey);
                KeyFile.close();
                GLDebug.debugMessage(1, "Piracy", "File found");
                res = srcKey.regionMatches(0, new String(byteKey), 0, srcKey.length());
            } catch (Exception e) {
                e.printStackTrace();
                res = false;
            }
            return res;
        }
        GLDebug.debugMessage(1, "Piracy", "File not found");
        return false;
    }

    /**
     * Creates the folder if needed and an empty .nomedia file inside it, which the media scanner
     * treats as a sign to skip the folder. A missing trailing slash is added, so /a/b gives
     * /a/b/.nomedia. Errors are only printed.
     */
    public static void createNomedia(String path) {
        try {
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
            File f1 = new File(path + (!path.endsWith("/") ? "/" : "") + ".nomedia");
            if (!f1.exists()) {
                FileWriter writer = new FileWriter(f1, false);
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances the state machine by one frame on the installer thread. Menu states call
     * mView.updateMenu() each frame and only move on when it returns ACTION_YES, ACTION_NO or
     * ACTION_CANCEL, setting mTitleString for the next screen as they go. The download state
     * copies one chunk per frame, so the screen keeps repainting during long downloads.
     */
    public void update() {
        switch (this.mState) {
            case STATE_NO_WIFI:
                int action = this.mView.updateMenu();
                // Yes on the no-Wi-Fi screen starts activateWifi() steps; no offers the carrier
                // network with the needed size filled in.
                if (action == ACTION_YES) {
                    this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_WAIT_WIFI), this);
                    this.mState = STATE_FIND_WIFI;
                    break;
                }
                if (action == ACTION_NO) {
                    String size;
                    // Example: mRequiredSize 3000 shows 2KB, and 5000000 shows 4MB, because
                    // 5000000 / 1048576 is 4 in integer division.
                    if (this.mRequiredSize < 1024)
                        size = this.mRequiredSize + "B";
                    else if (this.mRequiredSize < 1048576)
                        size = (this.mRequiredSize / 1024) + "KB";
                    else
                        size = (this.mRequiredSize / 1048576) + "MB";
                    this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_CONFIRM_3G), this).replace("%", size);
                    this.mState = STATE_CONFIRM_3G;
                    break;
                }
                if (action == ACTION_CANCEL) {
                    this.mState = STATE_FINALIZE;
                    this.launchGame = false;
                }
                break;
            case STATE_SOLSATRA_LOGO:
                // loadMenu() gets an increasing frame count and reports when the logo has
                // finished; only then does the state choose between the download question and the
                // storage error screen.
                if (this.mView.loadMenu(this.m_nLogoStep++)) {
                    if (this.errorPresent[ERROR_NO_SD] == 0) {
                        if (this.errorPresent[ERROR_FILES_NOT_VALID] != 0) {
                            this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_FILES), this);
                        }
                        this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_FILES), this);
                        this.mState = STATE_DOWNLOAD_FILES_QUESTION;
                    } else {
                        // The storage error text gets the needed size in MB filled in, so
                        // checkSDAvailable() runs first to update megNeeded.
                        this.mState = STATE_SOLVE_ERROR;
                        this.mStatus = STATUS_NO_EXTERNAL_STORAGE_FOUND;
                        setErrorString();
                        checkSDAvailable();
                        this.mTitleString = getRealSizeNeddedString(this.mTitleString);
                    }
                    if (!this.isPaused) {
                        GLMediaPlayer.playInstallerMusic(0, 1.0f, 1, this.mView.mContext);
                    }
                    return;
                }
                return;
            case STATE_LANGUAGE_SELECTION:
                // Runs once per installer start: it prepares both data folders, starts loading the
                // logo and picks the language from the device locale before the checks run.
                createNomedia(DATA_PATH);
                createNomedia(SOUNDS_PATH);
                this.mView.loadSolsatraLogo();
                Locale locale = Locale.getDefault();
                this.mCurrentLang = getLanguage(locale.getISO3Language(), locale.getISO3Country());
                this.mState = STATE_CHECK_ERRORS;
                return;
            case STATE_DOWNLOAD_FILES_QUESTION:
                int action2 = this.mView.updateMenu();
                if (action2 == ACTION_YES) {
                    // The download only starts at once when the active network is Wi-Fi and the
                    // server can be reached; otherwise the no-Wi-Fi screen is shown and
                    // isCheckWifi records that Wi-Fi may be switched off again after the download.
                    if (!isWifiAlive()) {
                        this.mState = STATE_NO_WIFI;
                        this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
                        this.isCheckWifi = true;
                    } else {
                        this.currentNetUsed = 1;
                        this.mTitleString = getMessage(R.string.DOWNLOADING);
                        this.mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
                        SUtils.setContext(this);
                        this.mState = STATE_DOWNLOAD_FILES;
                    }
                } else if (action2 == ACTION_NO) {
                    this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.CLOSE_APPLICATION), this);
                    this.mState = STATE_EXIT_QUESTION;
                }
                // Clearing the touch keeps a release from this screen from also acting on the next
                // one.
                cleanTouch();
                return;
            case STATE_DOWNLOAD_FILES:
                System.out.println("**** currentDow****************************************************************" + this.mSubstate);
                switch (this.mSubstate) {
                    // A new client is made for each download attempt, and len is fixed from the
                    // list as it stands now.
                    case SUBSTATE_DOWNLOAD_CREATE_CLIENT:
                        this.mClientHTTP = new HttpClient();
                        this.mStatus = STATUS_NO_ERROR;
                        this.len = this.mRequiredResources.size();
                        this.mSubstate = SUBSTATE_CHECK_MASTER_FILE;
                        break;
                    case SUBSTATE_CHECK_MASTER_FILE:
                        if (checkMasterFile()) {
                            this.mSubstate = SUBSTATE_DOWNLOAD_DOWNLOAD_FILE;
                            break;
                        } else {
                            this.mState = STATE_ERROR;
                            setErrorString();
                            if (this.mClientHTTP != null) {
                                this.mClientHTTP.close();
                                this.mClientHTTP = null;
                                break;
                            }
                        }
                        break;
                    case SUBSTATE_DOWNLOAD_DOWNLOAD_FILE:
                        int status = Install(this.currentDownloadFile);
                        // Each finished file moves to the next position; after the last one the
                        // sound archive is unpacked and the success screen is shown.
                        if (status == STATUS_NO_ERROR) {
                            this.currentDownloadFile++;
                            System.out.println("**** currentDownloadFile :" + this.currentDownloadFile);
                            if (this.currentDownloadFile == this.len) {
                                unZipSounds();
                                this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOADING_DOWNLOAD_SUCCES), this);
                                cleanTouch();
                                this.mState = STATE_DOWNLOAD_FILES_SUCCESFUL;
                                // A download that finished while the installer was in the
                                // background brings the same activity back to the front with its
                                // original intent.
                                if (this.m_bDownloadBackground) {
                                    DBG("Success download, opening app: " + getClass().getName());
                                    Intent i = getIntent();
                                    try {
                                        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(i);
                                    } catch (Exception e) {
                                    }
                                }
                                // Wi-Fi is switched off again only if the installer asked for
                                // Wi-Fi earlier and it is still on.
                                if (this.mWifiManager.isWifiEnabled() && this.isCheckWifi) {
                                    this.mWifiManager.setWifiEnabled(false);
                                    this.isCheckWifi = false;
                                    break;
                                }
                            }
                            break;
                        } else if (status != STATUS_KEEP_DOWNLOAD) {
                            this.mState = STATE_ERROR;
                            setErrorString();
                            if (this.mClientHTTP != null) {
                                this.mClientHTTP.close();
                                this.mClientHTTP = null;
                                break;
                            }
                        }
                        break;
                }
                // In background mode an error does not show a dialog: the list is rebuilt, the
                // stream and client are closed and lastFile is reset so the next attempt starts a
                // new master stream from its first byte, and the state goes back to waiting for
                // Wi-Fi.
                if (this.m_bDownloadBackground && this.mState == STATE_ERROR) {
                    DBG("Error: downloading in background, send to waitting for Wi-fi");
                    this.lastFile = 0;
                    this.mRequiredResources.clear();
                    this.currentDownloadFile = 0;
                    validateFiles();
                    destroyObjects();
                    this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.SEARCHING_WIFI), this);
                    this.mState = STATE_WATTING_FOR_WIFI;
                    return;
                }
                return;
            case STATE_DOWNLOAD_FILES_SUCCESFUL:
                // The success screen takes a release anywhere on the view as the signal to finish
                // and launch.
                if (isTouchOver(0, 0, InstallerView.mWidth, InstallerView.mHeight) && isTouchReleased()) {
                    this.mState = STATE_FINALIZE;
                    this.launchGame = true;
                    return;
                }
                return;
            case STATE_ERROR:
                int action3 = this.mView.updateMenu();
                if (action3 == ACTION_YES) {
                    // Retrying rebuilds the list from what is on disk, so files finished before
                    // the error are not downloaded again, and resets lastFile because a new master
                    // stream starts from its first byte.
                    this.lastFile = 0;
                    this.mRequiredResources.clear();
                    this.currentDownloadFile = 0;
                    validateFiles();
                    destroyObjects();
                    if (isWifiAlive()) {
                        this.mTitleString = getMessage(R.string.DOWNLOADING);
                        this.mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
                        this.mState = STATE_DOWNLOAD_FILES;
                        return;
                    }
                    this.mState = STATE_NO_WIFI;
                    this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
                    cleanTouch();
                    return;
                } else if (action3 == ACTION_NO) {
                    this.mState = STATE_FINALIZE;
                    this.launchGame = false;
                    return;
                } else {
                    return;
                }
            case STATE_EXIT_QUESTION:
                int action4 = this.mView.updateMenu();
                if (action4 == ACTION_YES) {
                    this.launchGame = false;
                    this.mState = STATE_FINALIZE;
                    return;
                } else if (action4 == ACTION_NO) {
                    this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_FILES), this);
                    this.mState = STATE_DOWNLOAD_FILES_QUESTION;
                    return;
                } else {
                    return;
                }
            case STATE_CHECK_ERRORS:
                // Slot ERROR_NO_SD is 0 when storage is mounted. When storage is mounted but files
                // are needed, the same slot is overwritten by the free-space check, so 1 then
                // means too little space. With no error and nothing to download the installer goes
                // straight to STATE_FINALIZE and the game starts.
                this.errorPresent[ERROR_NO_SD] = hasSDCard();
                this.mRequiredResources.clear();
                this.currentDownloadFile = 0;
                this.errorPresent[ERROR_FILES_NOT_VALID] = validateFiles();
                if (this.errorPresent[ERROR_NO_SD] == 0 && this.errorPresent[ERROR_FILES_NOT_VALID] != 0) {
                    this.errorPresent[ERROR_NO_SD] = checkSDAvailable();
                }
                if (this.errorPresent[ERROR_NO_SD] == 0 && this.errorPresent[ERROR_FILES_NOT_VALID] == 0) {
                    this.mState = STATE_FINALIZE;
                    return;
                }
                this.mState = STATE_SOLSATRA_LOGO;
                return;
            case STATE_SOLVE_ERROR:
                int action5 = this.mView.updateMenu();
                // Only the storage error is handled here: once storage is mounted again, the files
                // and free space are checked again before going to the download question or the
                // no-Wi-Fi screen.
                if (action5 == ACTION_YES) {
                    switch (this.mStatus) {
                        case STATUS_NO_EXTERNAL_STORAGE_FOUND:
                            // If storage is still not mounted nothing changes and the same screen
                            // stays until the user answers again.
                            this.mStillHasError = hasSDCard();
                            if (this.mStillHasError == 0) {
                                this.currentDownloadFile = 0;
                                this.mRequiredResources.clear();
                                this.errorPresent[ERROR_FILES_NOT_VALID] = validateFiles();
                                if (this.errorPresent[ERROR_FILES_NOT_VALID] == 0) {
                                    this.mState = STATE_FINALIZE;
                                    this.mStatus = STATUS_NO_ERROR;
                                } else if (checkSDAvailable() == 0) {
                                    if (isWifiAlive()) {
                                        this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_FILES), this);
                                        this.mState = STATE_DOWNLOAD_FILES_QUESTION;
                                    } else {
                                        this.mState = STATE_NO_WIFI;
                                        this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
                                        cleanTouch();
                                    }
                                } else {
                                    this.mStatus = STATUS_NO_EXTERNAL_STORAGE_FOUND;
                                    this.mTitleString = getRealSizeNeddedString(this.mTitleString);
                                    return;
                                }
                                this.mStatus = STATUS_NO_ERROR;
                            }
                            return;
                        default:
                            return;
                    }
                } else if (action5 == ACTION_NO) {
                    this.launchGame = false;
                    this.mState = STATE_FINALIZE;
                    return;
                } else {
                    return;
                }
            case STATE_FIND_WIFI:
                // activateWifi() is called once per frame; it returns 1 after it has itself moved
                // to the download state, and a negative value when no usable Wi-Fi was found.
                int ret = activateWifi();
                if (ret < 0) {
                    this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.NO_WIFI_DETECTED), this);
                    this.mState = STATE_CONFIRM_WATTING_FOR_WIFI;
                    return;
                }
                return;
            case STATE_NO_DATA_CONNECTION_FOUND:
                int action6 = this.mView.updateMenu();
                if (action6 == ACTION_YES) {
                    this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_WAIT_WIFI), this);
                    this.mState = STATE_FIND_WIFI;
                    return;
                } else if (action6 == ACTION_NO) {
                    this.mState = STATE_FINALIZE;
                    this.launchGame = false;
                    return;
                } else {
                    return;
                }
            case STATE_CONFIRM_3G:
                int action7 = this.mView.updateMenu();
                if (action7 == ACTION_YES) {
                    // When the carrier network reaches the server, Wi-Fi is switched off before
                    // the download starts, and currentNetUsed = 0 makes the downloading message
                    // name the carrier network.
                    if (isOtherNetAlive()) {
                        this.currentNetUsed = 0;
                        this.mWifiManager.setWifiEnabled(false);
                        this.mTitleString = getMessage(R.string.DOWNLOADING);
                        this.mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
                        this.mState = STATE_DOWNLOAD_FILES;
                        return;
                    }
                    this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_DATA_NET), this);
                    this.mState = STATE_NO_DATA_CONNECTION_FOUND;
                    return;
                } else if (action7 == ACTION_NO) {
                    this.mState = STATE_NO_WIFI;
                    this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
                    return;
                } else {
                    return;
                }
            case STATE_CONFIRM_WATTING_FOR_WIFI:
                int action8 = this.mView.updateMenu();
                if (action8 == ACTION_YES) {
                    this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.SEARCHING_WIFI), this);
                    this.mState = STATE_WATTING_FOR_WIFI;
                    return;
                } else if (action8 == ACTION_NO) {
                    this.mState = STATE_NO_WIFI;
                    this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
                    return;
                } else {
                    return;
                }
            case STATE_WATTING_FOR_WIFI:
                // The listener is set up only once, but initWifiListener() runs every frame and
                // keeps m_bDownloadBackground true; cancelling clears that flag and unregisters
                // the receiver.
                initWifiListener();
                int action9 = this.mView.updateMenu();
                if (action9 == ACTION_CANCEL) {
                    this.m_bDownloadBackground = false;
                    removeWifiListener();
                    DBG("End waitting for wifi");
                    this.mState = STATE_NO_WIFI;
                    this.mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
                    return;
                } else {
                    return;
                }
            default:
        }
    }

    public void paint() {
        this.mView.repaint();
    }

    /**
     * True only when the active network is Wi-Fi and canReach() can connect to the master file
     * address. It also stores the active network in mNetInfo, which activateWifi() reads
     * afterwards.
     */
    public boolean isWifiAlive() {
        boolean alive = false;
        this.mNetInfo = this.mConnectivityManager.getActiveNetworkInfo();
        if (this.mNetInfo != null) {
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isWifiAlive()", "mNetInfo.getTypeName(): " + this.mNetInfo.getTypeName());
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isWifiAlive()", "mNetInfo.getType(): " + this.mNetInfo.getType());
        } else {
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isWifiAlive()", "mNetInfo = null, thus no connection");
        }
        GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isWifiAlive()", "ConnectivityManager.TYPE_WIFI: 1");
        if (this.mNetInfo != null && this.mNetInfo.getType() == ConnectivityManager.TYPE_WIFI && canReach(SERVER_URL + SERVER_RESOURCE)) {
            alive = true;
        }
        return alive;
    }

    /**
     * A step machine advanced by the wifiStep++ at the end; a branch that decrements wifiStep
     * repeats the same step on the next call. Steps are: switch Wi-Fi on, create a full Wi-Fi
     * lock, acquire it, wait for connection info, and then wait until isWifiAlive(). For example,
     * with Wi-Fi off, step 0 switches it on and stays, and the next call sees it on and moves to
     * step 1. It returns 0 while working, 1 once downloading has been started, and
     * STATUS_NETWORK_UNAVALIABLE after more than NET_RETRY_MAX failed checks.
     */
    public int activateWifi() {
        int result = 0;
        switch (this.wifiStep) {
            case 0:
                if (!this.mWifiManager.isWifiEnabled()) {
                    this.mWifiManager.setWifiEnabled(true);
                    this.wifiStep--;
                    break;
                }
                break;
            case 1:
                if (this.mWifiLock == null) {
                    this.mWifiLock = this.mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
                    this.wifiStep--;
                    break;
                }
                break;
            case 2:
                if (!this.mWifiLock.isHeld()) {
                    this.mWifiLock.acquire();
                    this.wifiStep--;
                    break;
                }
                break;
            case 3:
                // While no connection info is available, each call sleeps one second and stays on
                // step 3; after 31 failures it reports -1 but stays on step 3.
                if (this.mWifiManager.getConnectionInfo() != null) {
                    this.netLookupRetry = 0;
                    break;
                }
                this.wifiStep--;
                this.netLookupRetry++;
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.netLookupRetry > NET_RETRY_MAX) {
                    result = STATUS_NETWORK_UNAVALIABLE;
                    if (this.mClientHTTP != null) {
                        this.mClientHTTP.close();
                        this.mClientHTTP = null;
                        break;
                    }
                }
                break;
            case 4:
                // Each failed reachability check sleeps one second; after 31 failures wifiStep is
                // set to -1, which the final increment turns into 0, so the next call starts over.
                if (!isWifiAlive()) {
                    this.wifiStep--;
                    this.netLookupRetry++;
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e2) {
                    }
                    if (this.netLookupRetry > NET_RETRY_MAX) {
                        if (this.mNetInfo == null) {
                            result = STATUS_NETWORK_UNAVALIABLE;
                            if (this.mClientHTTP != null) {
                                this.mClientHTTP.close();
                                this.mClientHTTP = null;
                            }
                        } else {
                            result = STATUS_NETWORK_UNAVALIABLE;
                        }
                        cleanTouch();
                        this.wifiStep = -1;
                        this.netLookupRetry = 0;
                    }
                    break;
                }
                // On success netLookupRetry is -1 and wifiStep ends at 1 after the increment, so a
                // later call starts with the lock step and not by switching Wi-Fi on.
                this.netLookupRetry = -1;
                this.wifiStep = 0;
                this.currentNetUsed = 1;
                this.mTitleString = getMessage(R.string.DOWNLOADING);
                this.mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
                this.mState = STATE_DOWNLOAD_FILES;
                result = 1;
                break;
        }
        this.wifiStep++;
        return result;
    }

    /**
     * Like isWifiAlive() but accepts a mobile or WiMAX active network; it returns false when there
     * is no active network or the server cannot be reached, and it also updates mNetInfo.
     */
    public boolean isOtherNetAlive() {
        boolean alive = false;
        this.mNetInfo = this.mConnectivityManager.getActiveNetworkInfo();
        if (this.mNetInfo != null) {
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isOtherNetAlive()", "mNetInfo.getTypeName(): " + this.mNetInfo.getTypeName());
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isOtherNetAlive()", "mNetInfo.getType(): " + this.mNetInfo.getType());
        } else {
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isOtherNetAlive()", "mNetInfo = null, thus no connection");
        }
        GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isOtherNetAlive()", "ConnectivityManager.TYPE_MOBILE: 0");
        if (this.mNetInfo == null) {
            return false;
        }
        if (this.mNetInfo.getType() == ConnectivityManager.TYPE_MOBILE || this.mNetInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
            if (canReach(SERVER_URL + SERVER_RESOURCE)) {
                alive = true;
            }
        }
        return alive;
    }

    /**
     * Treats any address that accepts a connection as reachable, without reading the body or
     * checking the HTTP status; HTTP connections are closed again at once, and any IOException
     * gives false.
     */
    public boolean canReach(String address) {
        try {
            URLConnection connection = new URL(address).openConnection();
            connection.connect();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
    }

    /**
     * Maps the device locale's ISO3 codes to a LANG_* index by scanning ISO3Languages. Any match
     * in a row other than the Portuguese ones returns that row, except Japanese, which becomes
     * LANG_EN. A Portuguese match also needs the country to equal column 1. For example, por/BRA
     * gives 6, por/PRT gives 7, por with another country gives DEFAULT_LANG, and fre/any gives 1.
     */
    public int getLanguage(String lang, String country) {
        for (int i = 0; i < LANG_TOTAL; i++) {
            for (int j = 0; j < LANG_MAX_NAME; j++) {
                if (lang.compareToIgnoreCase(ISO3Languages[i][j]) == 0) {
                    if (i != LANG_BR) {
                        if (i != LANG_PT) {
                            if (i == LANG_JP) {
                                i = LANG_EN;
                            }
                            return i;
                        }
                    }
                    if (country.compareToIgnoreCase(ISO3Languages[i][1]) == 0) {
                        return i;
                    }
                }
            }
        }
        return DEFAULT_LANG;
    }

    /**
     * String ids above the threshold are shifted for the current language: id + 31 × mCurrentLang,
     * plus 1 for any language but the default. For example, with mCurrentLang 2 such an id grows
     * by 63, and ids at or below the threshold come back unchanged.
     */
    public int getLangStringIndex(int index) {
        return index > 2131099809 ? (this.mCurrentLang * 31) + (index + (this.mCurrentLang > 0 ? 1 : 0)) : index;
    }

    /**
     * Gets the system services used later, sets a full-screen window that keeps the screen on and
     * has no title, and routes the volume keys to the music stream. The InstallerView is only
     * created when the game activity is not already running; otherwise mView stays null and the
     * installer thread goes straight to launching.
     */
    public void onCreate(Bundle savedInstanceState) {
        DBG("onCreate");
        super.onCreate(savedInstanceState);
        this.mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        this.mDeviceInfo = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        this.mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // requestWindowFeature must run before setContentView, which is why it comes before the
        // view is set below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mStatus = STATUS_NO_ERROR;
        this.launchGame = false;
        this.mGameStarted = Sandstorm.mThis != null;
        DBG("GameStarted: " + this.mGameStarted);
        TASK("GameStarted: " + this.mGameStarted);
        if (!this.mGameStarted) {
            this.mView = new InstallerView(this);
            setContentView(this.mView);
        }
    }

    /**
     * Picks the error text from mStatus: missing storage, network unavailable, or a generic retry
     * message for any other status, including STATUS_FILE_NOT_FOUND.
     */
    public void setErrorString() {
        int stringIndex;
        if (this.mStatus == STATUS_NO_EXTERNAL_STORAGE_FOUND) {
            stringIndex = R.string.DOWNLOAD_NO_EXTERNAL_STORAGE;
        } else if (this.mStatus == STATUS_NETWORK_UNAVALIABLE) {
            stringIndex = R.string.DOWNLOAD_NO_NETWORK;
        } else {
            stringIndex = R.string.DOWNLOADING_ERROR_RETRY;
        }
        this.mTitleString = GLResLoader.getString(getLangStringIndex(stringIndex), this);
    }

    /**
     * Fills the $ placeholder with megNeeded, so checkSDAvailable() must have run first for the
     * number to be current.
     */
    public String getRealSizeNeddedString(String title) {
        return title.replace("$", String.valueOf(this.megNeeded));
    }

    /**
     * For a storage error the state becomes 11, which update() handles as STATE_CHECK_ERRORS; any
     * other status restarts the download sequence at client creation.
     */
    public void setNextStateFromError() {
        if (this.mStatus == STATUS_NO_EXTERNAL_STORAGE_FOUND) {
            this.mState = STATE_CHECK_EXTERNAL_STORAGE;
        } else {
            this.mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
            this.mState = STATE_DOWNLOAD_FILES;
        }
    }

    /**
     * Loads a localized string; only for R.string.DOWNLOADING is % replaced with the needed size
     * (B, KB or MB by integer division) and @ with the network name chosen by currentNetUsed.
     */
    public String getMessage(int messageID) {
        String res;
        String size;
        String conName;
        res = GLResLoader.getString(getLangStringIndex(messageID), this);
        if(messageID == R.string.DOWNLOADING) {
            if (this.mRequiredSize < 1024)
                size = this.mRequiredSize + "B";
            else if (this.mRequiredSize < 1048576)
                size = (this.mRequiredSize / 1024) + "KB";
            else
                size = (this.mRequiredSize / 1048576) + "MB";

            DBG("currentNetUsed: " + this.currentNetUsed);
            conName = GLResLoader.getString(getLangStringIndex(R.string.WIFI), this);
            if (this.currentNetUsed == 0) {
                DBG("SETTING : 0");
                conName = GLResLoader.getString(getLangStringIndex(R.string.CARRIER_NETWORK), this);
            }
            res = res.replace("%", size).replace("@", conName);
        }
        return res;
    }

    /**
     * Returns 0 when external storage is mounted, even read-only, and 1 in any other state.
     */
    public int hasSDCard() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return 0;
        }
        return 1;
    }

    /**
     * Compares free space on external storage in whole MB with the size of the listed files,
     * rounded down to MB plus one. For example, needing only sfx.pak gives 53134477 / 1048576 =
     * 50, plus 1, so 51 MB. It returns 0 when enough space is free and 1 otherwise, and leaves the
     * figure in megNeeded for the error text.
     */
    public int checkSDAvailable() {
        File sdCard = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(sdCard.getPath());
        // The block size is widened to long before the multiply, so large cards do not overflow an
        // int.
        long megAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks() / 1048576;
        this.megNeeded = 0;
        int resSize = this.mRequiredResources.size();
        for (int i = 0; i < resSize; i++) {
            this.megNeeded += this.mCurrentResourcesFilesSize[this.mRequiredResources.get(i)];
        }
        this.megNeeded = (this.megNeeded / 1048576) + 1;
        if (megAvailable >= this.megNeeded) {
            return 0;
        }
        return 1;
    }

    /**
     * Starts the installer thread only once per instance, since onStart also runs after every
     * onRestart.
     */
    protected void onStart() {
        DBG("onStart");
        DBG("mInstallerStarted: " + this.mInstallerStarted);
        super.onStart();
        if (!this.mInstallerStarted) {
            this.mInstallerStarted = true;
            this.mAssetManager = getAssets();
            new Thread(this).start();
        }
    }

    /**
     * Releases what the installer holds: the HTTP client, the view's resources, the Wi-Fi receiver
     * and a held Wi-Fi lock. It also clears the start flags so a new onStart can start a fresh
     * thread.
     */
    protected void onDestroy() {
        DBG("onDestroy");
        super.onDestroy();
        if (this.mClientHTTP != null) {
            this.mClientHTTP.close();
            this.mClientHTTP = null;
        }
        if (this.mView != null) {
            this.mView.freeResources();
            this.mView = null;
        }
        removeWifiListener();
        if (this.mWifiLock != null && this.mWifiLock.isHeld()) {
            this.mWifiLock.release();
        }
        this.mAssetManager = null;
        this.mInstallerStarted = false;
        this.mGameStarted = false;
    }

    /**
     * Installer music is stopped whenever the activity leaves the foreground; the logo state only
     * starts it again when isPaused is false.
     */
    protected void onPause() {
        DBG("onPause");
        super.onPause();
        GLMediaPlayer.stopAllInstallerSounds();
    }

    protected void onResume() {
        DBG("onResume");
        super.onResume();
    }

    protected void onStop() {
        DBG("onStop");
        super.onStop();
        GLMediaPlayer.stopAllInstallerSounds();
    }

    protected void onRestart() {
        DBG("onRestart");
        super.onRestart();
    }

    /**
     * The view may be null when the game was already running, so progress and task text are
     * dropped then.
     */
    public final void PROGRESS(int value, int max) {
        if (this.mView != null) {
            this.mView.setProgress(value, max);
        }
    }

    public final void TASK(String msg) {
        if (this.mView != null) {
            this.mView.setCurrentTask(msg);
        }
    }

    /**
     * Writes to the debug log and, when a view exists, to the on-screen log.
     */
    public final void DBG(String msg) {
        GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller", msg);
        if (this.mView != null) {
            this.mView.addLog(msg);
        }
    }

    /**
     * Same as DBG but logs at level 3 with an ERROR: prefix.
     */
    public final void ERR(String msg) {
        GLDebug.debugMessage(3, "GameInstaller", "ERROR: " + msg);
        if (this.mView != null) {
            this.mView.addLog(msg);
        }
    }

    /**
     * Stores every touch in the static fields for the installer thread and consumes the event;
     * actions other than move, down and up keep the previous state.
     */
    public boolean onTouchEvent(MotionEvent event) {
        mTouchX = (int) event.getX();
        mTouchY = (int) event.getY();
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mTouchState = ACTION_MOVE;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchState = ACTION_DOWN;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mTouchState = ACTION_UP;
        }
        return true;
    }

    /**
     * The bounds are inclusive, so a touch at x + width still counts. After cleanTouch() the -1
     * coordinates fail any area that starts at 0 or higher.
     */
    public static boolean isTouchOver(int x, int y, int width, int height) {
        if (mTouchX < x || mTouchX > x + width || mTouchY < y || mTouchY > y + height) {
            return false;
        }
        return true;
    }

    /**
     * Only the state of the last event is tested, so a release stays visible until cleanTouch() or
     * a new touch replaces it.
     */
    public static boolean isTouchReleased() {
        if (mTouchState == ACTION_UP) {
            return true;
        }
        return false;
    }

    public static void cleanTouch() {
        mTouchX = -1;
        mTouchY = -1;
        mTouchState = -1;
    }

    /**
     * All keys except volume up and down are consumed, so back and menu do nothing in the
     * installer; the volume keys go on to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }
        return true;
    }

    /**
     * Marks background download mode on every call. Only the first call, while no receiver is
     * registered, stops the music, moves the task to the back and registers the Wi-Fi receiver.
     */
    public void initWifiListener() {
        this.m_bDownloadBackground = true;
        if (this.wifiChangeListener == null) {
            GLMediaPlayer.stopAllInstallerSounds();
            moveTaskToBack(true);
            changeWiFiListener(this);
        }
    }

    /**
     * Safe to call repeatedly: it unregisters only when a receiver is registered and then clears
     * the field.
     */
    public void removeWifiListener() {
        if (this.wifiChangeListener != null) {
            unregisterReceiver(this.wifiChangeListener);
            this.wifiChangeListener = null;
        }
    }

    /**
     * Registers a receiver for Wi-Fi network state changes. When Wi-Fi is enabled and no scan is
     * running, it starts a thread that calls activateWifi() until that returns non-zero. A
     * positive result means the download has started, so the receiver is removed. A negative one
     * resets the Wi-Fi steps and leaves the receiver for the next change.
     */
    public void changeWiFiListener(Context context) {
        DBG("start wifi listener");
        this.wifiChangeListener = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                DBG(action);
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED && !m_bScanningWifi) {
                        m_bScanningWifi = true;
                        // The scan waits and opens connections, so it runs off the main thread.
                        new Thread(new Runnable() {
                            public void run() {
                                DBG("start wifi scan");
                                int result = 0;
                                while (result == 0) {
                                    // Each activateWifi() call can sleep one second, which is why
                                    // this loop runs on its own thread and not in onReceive.
                                    result = activateWifi();
                                    if (result > 0) {
                                        DBG("internet found start to download");
                                        removeWifiListener();
                                    } else if (result < 0) {
                                        DBG("no internet found");
                                        netLookupRetry = -1;
                                        wifiStep = 0;
                                    } else {
                                        continue;
                                    }
                                }
                                m_bScanningWifi = false;
                                DBG("end wifi scan");
                            }
                        }).start();
                    } else {
                        DBG("wifi scanning in progress ");
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(this.wifiChangeListener, filter);
    }

    /**
     * Reads the airplane-mode system setting and treats a missing value as off.
     */
    public static boolean isAirplaneModeOn(Context currentContext) {
        return Settings.System.getInt(currentContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    static {
        // Rows follow the LANG_* indices. An empty string in column 1 only matches an empty
        // language code, while the two Portuguese rows hold ISO3 country codes that getLanguage()
        // checks after matching por.
        ISO3Languages = new String[][]{new String[]{"eng", ""}, new String[]{"fra", "fre"}, new String[]{"deu", "ger"},
                new String[]{"esl", "spa"}, new String[]{"ita", ""}, new String[]{"jpn", ""},
                new String[]{"por", "BRA"}, new String[]{"por", "PRT"}};
    }
}
