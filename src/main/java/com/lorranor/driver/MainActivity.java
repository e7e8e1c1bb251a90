/*
 * Hosts the Cordova web app from the bundled index.html and connects it to native services.
 * onCreate runs one-time application setup, creates the push manager and registers on the event
 * bus, so login events reach loginChanged. Each onResume either finishes the activity, when the
 * application-wide stop flag is set, or asks for location permissions. Between onStart and onStop
 * the activity binds LocationService; once connected, loginChanged forwards each login to that
 * service through ILoginService and then records it in LoginUser. onActivityResult handles the
 * result of a resolution screen and reconnects push when it succeeds.
 */
package com.lorranor.driver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.lorranor.driver.plugins.Common;
import com.lorranor.driver.preference.LoginUser;
import com.lorranor.driver.push.PushManager;
import com.lorranor.driver.service.ILoginService;
import com.lorranor.driver.service.LocationService;
import com.squareup.otto.Subscribe;

import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.plugin.network.http.AppRequest;

public class MainActivity extends CordovaActivity {
    /**
     * Set only in onServiceConnected and cleared in onStop, it guards every use of iLoginService;
     * login events that arrive before the connection are dropped.
     */
    private boolean loginServiceBound;
    private boolean locationServiceBinding;

    /**
     * Not cleared in onStop, so it may still point at the old binder; read it only while
     * loginServiceBound is true.
     */
    private ILoginService iLoginService;
    private Handler handler = new Handler();

    private PushManager mPushManger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // afterInit returns early after its first call, so recreating the activity does not repeat
        // it.
        MotuApplication.getIns().afterInit();
        pushInit();
        // Registering makes the @Subscribe method loginChanged receive LoginEvent posts from the
        // shared bus.
        Common.BusProvider.getIns().register(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
        loadUrl("file:///android_asset/index.html");

    }

    //推送初始化
    private void pushInit() {
        // Runs before the PushManager is built, so request setup is done when the manager is
        // created.
        AppRequest.init();
        mPushManger = new PushManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // APP_STOP is the static flag on the application; while it is true the activity closes
        // itself instead of prompting.
        if (MotuApplication.APP_STOP) {
            finish();
        } else {
            // Prompts only for permissions not yet held; the answer returns through
            // onRequestPermissionsResult, which feeds it back to the manager so onGranted or
            // onDenied runs.
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this,
                    new String[]
                            {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS},
                    new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            System.out.println("onGranted=====");
                        }

                        @Override
                        public void onDenied(String permission) {
                            Toast.makeText(MainActivity.this, "Sorry, we need the Storage Permission to do that", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this call the callbacks passed in onResume would never fire.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
        System.out.println("requestCode = " + requestCode);
        // Logs the first entry of each array; a cancelled request delivers empty arrays.
        if (grantResults.length > 0) {
            System.out.println("grantResults is " + grantResults[0]);
            System.out.println("permission is " + permissions[0]);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // loginServiceBound is set when the connection arrives; locationServiceBinding when binding starts.
        if (!loginServiceBound) {
            Intent intent = new Intent(this, LocationService.class);
            // Stores whether binding started; BIND_AUTO_CREATE creates the service if it is not
            // running.
            locationServiceBinding = bindService(intent, locationServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds also while the connection is still pending; onStart binds again on the next start.
        if (locationServiceBinding) {
            unbindService(locationServiceConn);
            locationServiceBinding = false;
            loginServiceBound = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationServiceConn = null;
    }



    /**
     * Turns the raw binder into the ILoginService proxy; a disconnect leaves the flag and proxy
     * unchanged until onStop.
     */
    private ServiceConnection locationServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            iLoginService = ILoginService.Stub.asInterface(service);
            loginServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Subscribe
    public void loginChanged(Common.LoginEvent event) {
        Map<String, String> data = event.getData();
        // Ignores events without data or without a "duid" key; a missing "token" is passed on as
        // null.
        if (data == null || !data.containsKey("duid")) return;
        if (loginServiceBound) {
            try {
                iLoginService.updateLogin(data.get("duid"), data.get("token"));
                // Reached only when the remote call returns normally, so a RemoteException leaves
                // the stored login user unchanged.
                LoginUser.getIns().setLoginUser(data);
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                // Reads the int extra, which defaults to 0 when absent; for example, an OK result
                // without the extra takes the 0 branch and reconnects push.
                int result = data.getIntExtra("intent.extra.RESULT", 0);
                if (result == 0) {
                    Log.i(TAG, "错误成功解决");
                    // Reconnects only when the manager reports itself disconnected, so a live
                    // connection is kept.
                    if (!mPushManger.isConnected()) {
                        mPushManger.reConnect();
                    }
                } else if (result == 13) {

                    Log.i(TAG, "解决错误过程被用户取消");
                } else if (result == 8) {

                    Log.i(TAG, "发生内部错误，重试可以解决");

                } else {

                    Log.i(TAG, "未知返回码");
                }

            } else {

                // Any result code other than RESULT_OK only logs and skips the extra entirely.
                Log.i(TAG, "调用解决方案发生错误");
            }
        }
    }

}
