/*
 * Unpacks bundled game resources from the app's assets onto external storage and then installs a
 * bundled APK, with progress shown on one screen. After the storage permission check,
 * decompression scans the asset root and picks one route on a worker thread: unzip DATA.zip, copy
 * an Android or android directory, or copy the DATA_ split parts, merge them into res.zip and
 * unzip that. When none of these applies, it goes straight to copying the APK. Each route, on
 * success, ends in copyAssetsApk, whose success starts a countdown that triggers installation. The
 * file-copy, unzip and merge callbacks post progress and errors to a main-looper handler, which
 * makes all view updates from them and keeps the fileNO and time counters.
 */
package com.belnotra.unzip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotra.unzip.utils.AssetsFileCopyUtils;
import com.belnotra.unzip.utils.FileUtils;
import com.belnotra.unzip.utils.HttpUtils;
import com.belnotra.unzip.utils.LogUtils;
import com.belnotra.unzip.utils.UnzipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnzipActivity extends Activity {

    /**
     * Shown by handleOtherError when an OTHER_ERROR message carries no text in obj.
     */
    private static final String DEFAULT_ERROR_MSG = "程序异常，请稍后再试或者联系客服~";

    private static final int UNZIP_DATA = 4;  //解压数据
    private static final int COPY_DATA = 3;//拷贝数据

    /**
     * The what codes below must stay distinct, because the handler dispatches on them alone.
     */
    private static final int COPY_DIR = 12; //拷贝直接解压出来的目录
    private static final int COPY_DATA_SUCCESS = 10;//拷贝完成成功
    private static final int COPY_APK = 7;

    private static final int PREPARED_SUCCESS = 5;//准备完成
    private static final int INSTALL_APP = 6;//安装程序
    private static final int INSTALL_FAILED = 9;
    private static final int OTHER_ERROR = 11;
    private static final String TAG = "UnzipActivity";

    /**
     * Root of external storage. It is the target for unzipped data and for a copied Android
     * directory. It is read once, when the class loads.
     */
    public static String SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String ASSETS_APK_NAME = "modpak.apk";//assets资源中的apk文件名字，记得修改这里。
    private RelativeLayout rlLogo;
    private ProgressBar progressBar;
    private TextView tvTips;
    /**
     * Names of DATA_ assets, kept parallel to mDataFilePaths. Their order is the asset listing
     * order, and it decides the byte order of the merged zip.
     */
    private List<String> mDataFileNames = new ArrayList<>();
    /**
     * Full paths under DATA_COPY_PATH where each part is copied. mergeFiles reads them index by
     * index.
     */
    private List<String> mDataFilePaths = new ArrayList<>();
    /**
     * Countdown before automatic install. Each PREPARED_SUCCESS tick lowers it by one. From 5, the
     * label shows 4, 3, 2, 1, 0 a second apart, and the sixth tick, with time at 0, posts
     * INSTALL_APP.
     */
    private int time = 5;
    private Button btnInstall;
    private TextView tvSpace;
    /**
     * One-based index of the part being copied, shown in the copy progress text. COPY_DATA_SUCCESS
     * raises it but never past the part count, so with 3 parts it reads 1, 2, 3 and stays at 3.
     */
    public int fileNO = 1;//第几个文件
    /**
     * Ends with a slash so that file names can be appended directly, as with the APK name and
     * res.zip.
     */
    public String DATA_COPY_PATH = FileUtils.getFileCachePath(App.getContext()) + "/";//DATA数据包的存放路径


    /**
     * Bound to the main looper, so messages sent from worker threads run their view updates on the
     * UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COPY_DATA:
                    handleCopyData(msg);
                    break;
                case COPY_DIR:
                    handleCopyDirData(msg);
                    break;
                case UNZIP_DATA:
                    handleUnzipData(msg);
                    break;
                case COPY_APK:
                    handleCopyApk(msg);
                    break;
                case PREPARED_SUCCESS:
                    // Re-posts itself every 1000 ms while time is positive, so the countdown keeps
                    // running until it reaches zero or INSTALL_APP removes the pending tick.
                    if (time > 0) {
                        time--;
                        btnInstall.setVisibility(View.VISIBLE);
                        progressBar.setProgress(100);
                        tvTips.setText("资源准备完毕，请安装程序");
                        btnInstall.setText("安装游戏主程序(" + time + ")");
                        sendEmptyMessageDelayed(PREPARED_SUCCESS, 1000);
                    } else {
                        sendEmptyMessage(INSTALL_APP);
                    }
                    break;
                case INSTALL_APP:
                    handleInstallApp();
                    break;
                case INSTALL_FAILED:
                    handleInstallFailed(msg);
                    break;
                case OTHER_ERROR:
                    handleOtherError(msg);
                    break;
                case COPY_DATA_SUCCESS:
                    // The cap keeps the shown index within the part count even when more success
                    // messages arrive than there are parts.
                    if (fileNO < mDataFileNames.size()) {
                        fileNO++;
                    }
                    break;
                default:
                    break;
            }
        }

        private void handleInstallApp() {
            // Cancels any pending countdown tick, so a button press does not leave the timer to
            // fire a second install.
            handler.removeMessages(PREPARED_SUCCESS);
            progressBar.setProgress(100);
            btnInstall.setText("安装游戏主程序");
            try {
                // Installs the APK that copyAssetsApk wrote to DATA_COPY_PATH. A thrown exception
                // becomes an INSTALL_FAILED message carrying its text.
                FileUtils.installApp(UnzipActivity.this, DATA_COPY_PATH + ASSETS_APK_NAME);
            } catch (Exception e) {
                Message msg = handler.obtainMessage();
                msg.obj = e.getMessage();
                msg.what = INSTALL_FAILED;
                sendMessage(msg);
                LogUtils.e(TAG, "INSTALL_APP:" + e.getMessage());
            }
        }
    };
    /**
     * Holds the exact case of the directory name found in assets. The copy thread reads it after
     * decompression sets it.
     */
    String assetsAndroidName;//拷贝的目录名字

    /**
     * Progress arrives boxed in obj and is capped at 100. Unlike the other progress handlers, this
     * one assumes obj is set, because COPY_DATA is only sent with a value.
     */
    private void handleCopyData(Message msg) {
        int progress = (int) msg.obj;
        if (progress > 100) progress = 100;
        progressBar.setProgress(progress);
        tvTips.setText("正在拷贝游戏数据包" + fileNO + "/" + mDataFileNames.size() + ",请勿关闭(" + progress + "%)");
    }


    /**
     * A null obj shows 0%. This happens when the merge step posts UNZIP_DATA before unzipping
     * starts.
     */
    private void handleUnzipData(Message msg) {
        int progress = 0;
        if (msg.obj != null) {
            progress = (int) msg.obj;
            if (progress > 100) progress = 100;
        }

        progressBar.setProgress(progress);
        tvTips.setText("正在解压游戏数据包,请勿关闭(" + progress + "%)");
    }

    /**
     * Same capping and null handling as handleUnzipData, with text for the directory-copy route.
     */
    private void handleCopyDirData(Message msg) {
        int progress = 0;
        if (msg.obj != null) {
            progress = (int) msg.obj;
            if (progress > 100) progress = 100;
        }
        progressBar.setProgress(progress);
        tvTips.setText("正在拷贝游戏资源,请勿关闭(" + progress + "%)");
    }

    private void handleInstallFailed(Message msg) {
        tvTips.setText("安装失败：请截图请联系客服--->" + msg.obj);
    }

    private void handleOtherError(Message msg) {
        progressBar.setProgress(0);
        String errMsg = msg.obj != null ? (String) msg.obj : DEFAULT_ERROR_MSG;
        tvTips.setText(errMsg);
    }

    /**
     * Also reached with a null obj, right after a merged unzip succeeds, so the text switches to
     * the APK step at 0% before real progress comes in.
     */
    private void handleCopyApk(Message msg) {
        int progress = 0;
        if (msg.obj != null) {
            progress = (int) msg.obj;
            if (progress > 100) progress = 100;
        }

        progressBar.setProgress(progress);
        tvTips.setText("正在拷贝游戏主程序,请勿关闭(" + progress + "%)");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued progress and countdown messages so that none of them runs after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();

        // A switch asset enables the network check for the splash logo. Without it, the logo is
        // shown at once.
        if (assetsFileExists("switch")) {//非switch文件，直接显示启动图，不去拉取网络接口
            getLogoSwitch();
        } else {
            rlLogo.setVisibility(View.VISIBLE);
        }

        // From API 23 the storage permission is checked at runtime before any copying. On older
        // releases, decompression starts right away.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            checkAndRequestPermission();
        } else {
            prepareDecompression();
        }

    }

    private void prepareDecompression() {
        decompression();
    }

    private long exitTime = 0;

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the toast exits. Later presses show the toast again and
        // reset the window.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
            exitTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 是否获取了相应权限
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        // An empty result array returns true. This is how a cancelled permission request can come
        // back.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1024 matches the request code used in checkAndRequestPermission. Any other code, or any
        // denial, stops the flow with a message.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            prepareDecompression();
        } else {
            tvTips.setText("缺少必要的存储权限，操作终止！");
        }
    }

    /**
     * 检查并请求存储权限 WRITE_EXTERNAL_STORAGE
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        List<String> lackedPermission = new ArrayList<>();

        // Only write access to external storage is requested, since the data and the APK are
        // written outside the app's private storage.
        if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (lackedPermission.size() == 0) {
            prepareDecompression();
        } else {
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, 1024);
        }
    }

    /**
     * 显示logo
     */
    private void getLogoSwitch() {
        // The listener has only onSuccess, so a failed request leaves the logo as it was.
        HttpUtils.showSplash(getPackageName(), new HttpUtils.onResponseListener() {
            @Override
            public void onSuccess(String s) {
                show(s);
            }
        });
    }

    private void show(final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Expects a body whose data field holds show_startup. Because data is
                    // re-parsed from its string form, it can come back either as a nested object
                    // or as a JSON string.
                    JSONObject response = new JSONObject(result);
                    Object data = response.get("data");
                    JSONObject startup = new JSONObject(data.toString());
                    int logo_switch = Integer.parseInt(startup.get("show_startup").toString());

                    // Only the value 1 makes the logo visible. Any other value leaves it
                    // unchanged.
                    if (logo_switch == 1) {//网络接口为1才显示，否则不显示启动图
                        rlLogo.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        });
    }

    /**
     * 开始解压数据
     */
    private void decompression() {

        // Starts as an empty array, so a failed asset listing falls through to copying the APK
        // alone.
        String[] list = new String[0];
        try {
            list = getResources().getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (list == null) {
            Toast.makeText(this, "数据资源不存在，请联系客服", Toast.LENGTH_LONG).show();
            return;
        }

        // The first DATA.zip or Android directory found in listing order decides the route and
        // returns at once. DATA_ names are only collected when neither of these appears.
        for (String name : list) {

            if (TextUtils.equals(name, "DATA.zip")) {//只是直接解压zip包
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        unzipAssetsZipFile();
                    }
                }).start();
                return;

            }else if (TextUtils.equals(name,"Android")||TextUtils.equals(name,"android")) {//直接拷贝Android目录
                LogUtils.e(TAG, "----Android-----");

                // Keeps the directory's exact case, because asset paths are case-sensitive. The
                // same case is used under SD_CARD_PATH.
                if (TextUtils.equals(name,"Android")) {
                    assetsAndroidName = "Android";

                }else if (TextUtils.equals(name,"android")) {
                    assetsAndroidName = "android";
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        copyAssetsDir(assetsAndroidName);

                    }
                }).start();
                return;

            } else {
                // Split parts are matched by prefix. Something like DATA_1 and DATA_2 would be
                // merged in the order the listing returned them.
                if (name.startsWith("DATA_")) {//记录data分包的文件名字和路径
                    mDataFileNames.add(name);
                    mDataFilePaths.add(DATA_COPY_PATH + name);
                }
            }
        }

        if (mDataFileNames.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Parts are copied and later concatenated in the order they were collected
                    // from the asset listing. That order decides the byte order of res.zip. A part
                    // that fails to copy stops here, with its error shown.
                    for (String name : mDataFileNames) {
                        if (!copyAssetsFile(name)) {
                            return;
                        }
                    }

                    // Sent with no value, so the screen switches to the unzip text at 0% while the
                    // merge runs.
                    handler.sendEmptyMessage(UNZIP_DATA);
                    // If merging fails, neither unzip nor the APK copy runs; the APK copy follows
                    // only a successful unzip.
                    if (mergeFiles(mDataFilePaths, DATA_COPY_PATH + "res.zip")) {
                        unzipMergeFile();
                    }
                }
            }).start();
        } else {//就直接拷贝apk包
            new Thread(new Runnable() {
                @Override
                public void run() {
                    copyAssetsApk();
                }
            }).start();
        }
    }

    /**
     * Copies the named asset directory under SD_CARD_PATH. Only after it succeeds does the APK
     * copy start, in the same callback.
     */
    private void copyAssetsDir(String dirName) {
        AssetsFileCopyUtils.copyAssetsDir(this, dirName, SD_CARD_PATH, new AssetsFileCopyUtils.CopyAssetsListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
               // Chains the APK copy from inside the directory-copy callback, on whatever thread
               // that callback runs.
               copyAssetsApk();
            }

            @Override
            public void onProgress(int progress) {
                LogUtils.e("copyAssetsDir", "copyAssetsDir:" + progress);
                Message msg = handler.obtainMessage();
                msg.what = COPY_DIR;
                msg.obj = progress;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(Exception e) {
                Message msg = handler.obtainMessage();
                msg.what = OTHER_ERROR;
                // The exception class and message are put in the text the user sees, so a
                // screenshot shows the cause.
                msg.obj = "资源复制异常,请截图联系客服,copyAssetsDir：" + e.getClass() + ":" + e.getMessage();
                handler.sendMessage(msg);
            }

            @Override
            public void onComplete() {
            }
        });
    }


    /**
     * Unzips the merged res.zip into SD_CARD_PATH. The zip is deleted only after a successful
     * unzip, and it is left in place if the unzip fails.
     */
    private void unzipMergeFile() {
        final String zipPath = DATA_COPY_PATH + "res.zip";

        UnzipUtils.unzipSdCardFile(zipPath, SD_CARD_PATH, new UnzipUtils.UnzipListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                // Removes the merged archive once its content is on storage, freeing its space
                // before the APK copy.
                FileUtils.deleteFile(zipPath);
                handler.sendEmptyMessage(COPY_APK);
                copyAssetsApk();
            }

            @Override
            public void onProgress(int progress) {
                Message msg = handler.obtainMessage();
                msg.what = UNZIP_DATA;
                msg.obj = progress;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(Exception e) {
                Message msg = handler.obtainMessage();
                msg.what = OTHER_ERROR;
                msg.obj = "数据解压异常,请截图联系客服,unzipMergeFile " + e.getClass() + ":" + e.getMessage();
                handler.sendMessage(msg);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 解压assets下的zip文件
     */
    private void unzipAssetsZipFile() {
        // Unzips DATA.zip directly from assets into SD_CARD_PATH, with no intermediate copy or
        // merge.
        UnzipUtils.unZipFromAssets(this, "DATA.zip", SD_CARD_PATH, new UnzipUtils.UnzipListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                copyAssetsApk();
            }

            @Override
            public void onProgress(int progress) {
                Message msg = handler.obtainMessage();
                msg.what = UNZIP_DATA;
                msg.obj = progress;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(Exception e) {
                Message msg = handler.obtainMessage();
                msg.what = OTHER_ERROR;
                msg.obj = "数据解压异常,请截图联系客服,unzipAssetsZipFile：" + e.getClass() + ":" + e.getMessage();
                handler.sendMessage(msg);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Copies the bundled APK into DATA_COPY_PATH, where handleInstallApp expects it. Every route
     * on this screen ends with this step.
     */
    private void copyAssetsApk() {
        AssetsFileCopyUtils.copyAssetsFile(this, DATA_COPY_PATH, ASSETS_APK_NAME, new AssetsFileCopyUtils.CopyAssetsListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                // Starts the install countdown. The first tick lowers time from 5 to 4.
                handler.sendEmptyMessage(PREPARED_SUCCESS);
            }

            @Override
            public void onProgress(int progress) {
                LogUtils.e("copyAssetsApk", "copyAssetsApk:" + progress);
                Message msg = handler.obtainMessage();
                msg.what = COPY_APK;
                msg.obj = progress;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(Exception e) {
                // The error is logged and also shown, so it can be seen both in the logs and on
                // screen.
                LogUtils.e(TAG, "copyAssetsApk:" + e.getMessage());
                Message msg = handler.obtainMessage();
                msg.what = OTHER_ERROR;
                msg.obj = "数据解压异常,请截图联系客服，copyAssetsApk：" + e.getMessage();
                handler.sendMessage(msg);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 拷贝assets下的数据文件到指定目录; false once the error has been shown
     */
    private boolean copyAssetsFile(String dataName) {
        // The one-element array lets the anonymous listener set a flag that the enclosing method
        // reads. The result is true only if onSuccess ran before copyAssetsFile returned.
        final boolean[] copied = {false};
        AssetsFileCopyUtils.copyAssetsFile(this, DATA_COPY_PATH, dataName, new AssetsFileCopyUtils.CopyAssetsListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                copied[0] = true;
                // Advances the part counter in the progress text. The handler caps it at the
                // number of parts.
                handler.sendEmptyMessage(COPY_DATA_SUCCESS);
            }

            @Override
            public void onProgress(int progress) {
                LogUtils.e("copyAssetsFile", "copyAssetsFile:" + progress);
                Message msg = handler.obtainMessage();
                msg.what = COPY_DATA;
                msg.obj = progress;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(Exception e) {
                Message msg = handler.obtainMessage();
                msg.what = OTHER_ERROR;
                msg.obj = "资源复制异常,请截图联系客服,copyAssetsFile：" + e.getClass() + ":" + e.getMessage();
                handler.sendMessage(msg);
            }

            @Override
            public void onComplete() {
            }
        });
        // The decompression loop stops at the first part for which this returns false. The error
        // text has already been posted by onError.
        return copied[0];
    }

    /**
     * File合并到一个文件中
     */
    private boolean mergeFiles(List<String> blist, String outFile) {
        // Concatenates the part files, in list order, into outFile and returns whether the result
        // is complete. It returns false for a null or empty list or an empty output path.
        File file = new File(outFile);
        // Deleting first matters because the output is opened in append mode below. A leftover
        // file from an earlier run would otherwise grow with each merge.
        if (file.exists()) {//每次合并前删除之前的文件，否则文件越来越大
            file.delete();
        }
        FileChannel outChannel = null;
        if (blist == null) return false;
        if (blist.size() < 1 || TextUtils.isEmpty(outFile)) {
            return false;
        } else if (blist.size() == 1) {
            // A single part needs no concatenation and is simply renamed. The result of the rename
            // is the result of the merge.
            return new File(blist.get(0)).renameTo(new File(outFile));
        } else {
            File[] files = new File[blist.size()];
            for (int i = 0; i < blist.size(); i++) {
                files[i] = new File(blist.get(i));
                // Every part must exist as a regular file before any bytes are written, so that a
                // missing part does not produce a partial zip.
                if (TextUtils.isEmpty(blist.get(i)) || !(files[i].exists()) || !files[i].isFile()) {
                    return false;
                }
            }
            FileChannel fc = null;
            try {
                outChannel = new FileOutputStream(new File(outFile), true).getChannel();
                for (int i = 0; i < blist.size(); i++) {
                    fc = new FileInputStream(files[i]).getChannel();
                    // Appends at the output's current size. For parts of 10 and 7 bytes, the first
                    // goes at 0 and the second at 10, giving a 17-byte file.
                    outChannel.transferFrom(fc, outChannel.size(), fc.size());
                    fc.close();
                }

                outChannel.close();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(TAG, "mergeFiles:" + e.getMessage());
                try {
                    if (fc != null) {
                        fc.close();
                    }
                    if (outChannel != null) {
                        outChannel.close();
                    }
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
                // A merge failure is reported to the user here, and false keeps the unzip from
                // running.
                Message msg = handler.obtainMessage();
                msg.what = OTHER_ERROR;
                msg.obj = "数据解压异常,请截图联系客服,mergeFiles：" + e.getMessage();
                handler.sendMessage(msg);
                return false;
            }
            // Parts are deleted only after the whole merge succeeds. On failure they stay in
            // DATA_COPY_PATH.
            for (int i = 0; i < blist.size(); i++) {
                files[i].delete();
            }
            return true;
        }
    }

    private void initView() {
        rlLogo = findViewById(R.id.rl_logo);
        progressBar = findViewById(R.id.progressBar);
        tvTips = findViewById(R.id.tv_tips);
        btnInstall = findViewById(R.id.btn_install);
        // The install button posts INSTALL_APP instead of installing directly, so it shares the
        // handler's cancellation of the countdown.
        findViewById(R.id.btn_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(INSTALL_APP);
            }
        });

        tvSpace = findViewById(R.id.tv_space);
        // Shows the required game space from resources next to the free space reported for
        // external storage.
        tvSpace.setText(getString(R.string.game_space) + " / 当前剩余" + FileUtils.getSDFreeSpace());

        Button btnJoinQQGroup = findViewById(R.id.btn_join_qq_group);
        btnJoinQQGroup.setText("交流QQ群:" + getString(R.string.mw_qq_group_number));
        btnJoinQQGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinQQGroup();
            }
        });
    }

    /**
     * Opens an external chat app through a URI scheme carrying the group key from resources. If no
     * app handles the intent, the resulting exception is turned into a toast.
     */
    private void joinQQGroup() {
        String key = getString(R.string.mw_qq_group_key);
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm" +
                    ".qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "未安装手Q或安装的版本不支持", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 判断Assets中是否有该文件
     */
    private boolean assetsFileExists(String fileName) {
        // Only the asset root is listed, and the trimmed name must match exactly. A listing
        // failure counts as absent.
        AssetManager assetManager = getAssets();
        try {
            String[] files = assetManager.list("");//获取assets中的所有文件名

            for (int i = 0; i < files.length; i++) {

                if (files[i].equals(fileName.trim())) {
                    System.out.println(fileName + "文件存在！！！！");
                    return true;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("不存在！");
        return false;
    }

}
