/*
 * Forces the app to update itself: the static launcher starts this screen with a version and a
 * download URL, and onCreate passes them to upgrade, which installs a cached package or downloads
 * one first. Download callbacks post messages to MyHandler, which starts installUpgradePackage or
 * shows a failure toast. savePath is shared state, so upgrade must set it before
 * installUpgradePackage reads it. Back presses are swallowed and outside touches don't close the
 * screen, so the user can't leave before the installer starts.
 */
package com.lorranor.driver.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorranor.driver.FileUtil;
import com.lorranor.driver.MotuApplication;
import com.lorranor.driver.R;
import com.lorranor.driver.util.FileDownloader;

import java.io.File;
import java.io.IOException;

public class ForceUpgradleActivity extends Activity {

    private static final int HANDLER_DOWNLOAD_UPDATE_PACKAGE_OK = 1; //更新包下载成功
    private static final int HANDLER_DOWNLOAD_UPDATE_PACKAGE_FAIL = 2; //更新包下载失败
    private static final int HANDLER_DOWNLOAD_PROGRESS = 3; //下载进度
    private static final String UPGRADE_PATH = "/upgrade";

    private FileDownloader fileDownloader;
    /**
     * Built with the activity, so messages are handled on the looper of the thread that created
     * it; downloader callbacks go through it, so installing and toasts never run on the callback's
     * own thread.
     */
    private MyHandler mHandler = new MyHandler();

    /**
     * Full path of the package file, or null after the path check rejects it;
     * installUpgradePackage refuses to run without an existing file here.
     */
    private String savePath;

    private String upgradeUrl;

    private String version;

    private final static String ARGS_VERSION = "args_version";
    private final static String ARGS_URL = "args_url";

    /**
     * Starts from the application context, so FLAG_ACTIVITY_NEW_TASK is required; CLEAR_TOP also
     * removes any activities sitting above an existing instance.
     */
    public static void actionForceUpgradleActivity(String version, String url){
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_VERSION, version);
        bundle.putString(ARGS_URL, url);

        Intent intent = new Intent(MotuApplication.getIns(), ForceUpgradleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);

        MotuApplication.getIns().startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.force_upgrade_layout);
        setFinishOnTouchOutside(false);

        // Reads the extras the launcher put in; a missing key gives null.
        version = getIntent().getExtras().getString(ARGS_VERSION);
        upgradeUrl = getIntent().getExtras().getString(ARGS_URL);


        upgrade(version, upgradeUrl);
    }

    /**
     * Left empty so the back button can't dismiss the forced upgrade.
     */
    @Override
    public void onBackPressed() {
    }

    /***
     * 下载更新包
     * @param version 新版本号
     * @param upgradUrl 更新包地址
     */
    private void upgrade(String version, String upgradUrl) {
        // mkdir only creates the last level, so this relies on the cache path already existing.
        String fileDir = FileUtil.getCachePath(this) + UPGRADE_PATH;
        File downloadDir = new File(fileDir);
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }
        // For version "2.1.0" this gives ".../upgrade/motu_driver.2.1.0.apk"; a version holding
        // "/../" would resolve outside the folder and is rejected just below.
        savePath = fileDir + "/motu_driver." + version + ".apk";
        if (!isDirectChild(downloadDir, new File(savePath))) {
            savePath = null;
            Toast.makeText(this, "升级失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // A file already saved under this version's name is installed straight away without
        // downloading again.
        if (FileUtil.isFileExist(savePath)) {
            this.installUpgradePackage();
        } else {
            // Callbacks only post messages, so the follow-up work runs on the handler's thread.
            fileDownloader = new FileDownloader(this, new FileDownloader.FileDownloaderCallback() {
                @Override
                public void onFileDownloadFailed() {
                    mHandler.sendEmptyMessage(HANDLER_DOWNLOAD_UPDATE_PACKAGE_FAIL);
                }

                @Override
                public void onFileDownloadSuccess() {
                    mHandler.sendEmptyMessage(HANDLER_DOWNLOAD_UPDATE_PACKAGE_OK);
                }
            }, "升级中，请稍后");

            fileDownloader.download(upgradUrl, savePath, fileDir);
        }
    }

    /**
     * Canonicalizes both paths, which resolves ".." and symlinks, then compares parents: dir
     * /c/upgrade with file /c/upgrade/../x.apk gives parent /c and returns false. Any IOException
     * also gives false.
     */
    private static boolean isDirectChild(File dir, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 调系统安装程序
     */
    private void installUpgradePackage() {
        if (!TextUtils.isEmpty(savePath) && FileUtil.isFileExist(savePath)) {
            // The path built in upgrade always ends in ".apk", so this passes for it.
            if (savePath != null && savePath.endsWith(".apk")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File file = new File(savePath);
                    Uri apkUri = FileProvider.getUriForFile(this, "com.lorranor.driver.fileprovider", file);
                    //建立安装
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    //设置新的任务栈
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //授予读取权限
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    //设置setDataAndType
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    startActivity(installIntent);
                } else {
                    // Older versions accept a plain file URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(
                            Uri.fromFile(new File(savePath)),
                            "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            // Raised only after the installer has been started, then this screen closes.
            MotuApplication.APP_STOP = true;
            finish();
        } else {
            // The toast also shows savePath, which may be null.
            Toast.makeText(this, "升级失败" + savePath, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the success and failure codes are handled; any other message is ignored.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case HANDLER_DOWNLOAD_UPDATE_PACKAGE_OK:
                    installUpgradePackage();

                    break;
                case HANDLER_DOWNLOAD_UPDATE_PACKAGE_FAIL:
                    Toast.makeText(ForceUpgradleActivity.this, "升级失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
