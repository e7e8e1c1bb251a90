/*
 * A Cordova plugin that turns a JavaScript "wx" payment request into a WeChat SDK PayReq. Only one
 * payment may be pending at a time: execute stores its callback in currentCallbackCtx, and wxPay,
 * run on the UI thread, registers the app once and sends the request. The final result arrives
 * later from PayEntryActivity through the static ins and onResp, which answers JavaScript and
 * clears the pending callback. APP_ID is set here and read by PayEntryActivity, so wxPay has to
 * run first. onPause sends an interim notice, and onDestroy drops the pending callback.
 */
package com.lorranor.driver.plugins.pay;

import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pay extends CordovaPlugin {

  private static final int ILLEGAL_ARGUMENTS = 0;
  private static final int PRE_PAY_NOT_FINISHED = 1;
  private static final int PAY_APP_NOT_EXIST = 2;
  public static final int PAY_CANCELED = 3;
  public static final int PAY_FAILED = 4;
  private static final int START_PAY = 300;
  public static final int PAY_SUCCESS = 200;
  /**
   * Overwritten by every valid request; PayEntryActivity uses it to build its own API object.
   */
  public static String APP_ID = "";

  /**
   * The last instance that was initialized; null until Cordova calls initialize.
   */
  private static Pay ins;
  private CordovaInterface cordova;
  private CordovaWebView webView;
  /**
   * Non-null while a payment is outstanding; every path that ends a payment sends a result and
   * sets this back to null.
   */
  private CallbackContext currentCallbackCtx;

  private IWXAPI wxApi;

  /**
   * Once registration succeeds, later calls reuse wxApi and skip registering again.
   */
  private boolean hasWXPayInited = false;

  public static Pay getIns() {
    return ins;
  }

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    this.cordova = cordova;
    this.webView = webView;
    ins = this;
  }

  @Override
  public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    boolean executeResult = true;

    // A second request while one is pending is rejected with PRE_PAY_NOT_FINISHED, and the pending
    // one is left untouched.
    if (currentCallbackCtx != null) {
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PRE_PAY_NOT_FINISHED));
    } else if (args.length() < 1) {
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ILLEGAL_ARGUMENTS));
    } else {
      // optJSONObject gives null when the first argument is not an object, which is also treated
      // as illegal arguments.
      final JSONObject payArgs = args.optJSONObject(0);
      if (payArgs == null) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ILLEGAL_ARGUMENTS));
      } else {
        currentCallbackCtx = callbackContext;

        // For any other action the pending slot is released and false is returned, so Cordova
        // reports the action as invalid.
        if (action.equalsIgnoreCase("wx")) {
          // The SDK is called on the UI thread; execute returns true at once and the result is
          // sent later.
          cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              wxPay(payArgs);
            }
          });
        } else {
          currentCallbackCtx = null;
          executeResult = false;
        }
      }
    }

    return executeResult;
  }

  private void wxPay(JSONObject payArgs) {
    String appId = payArgs.optString("appid");

    if (TextUtils.isEmpty(appId)) {
      currentCallbackCtx.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ILLEGAL_ARGUMENTS));
      currentCallbackCtx = null;
      return;
    }

    APP_ID = appId;

    if (!hasWXPayInited) {
      if (wxApi == null) {
        wxApi = WXAPIFactory.createWXAPI(cordova.getActivity(), appId,false);
      }

      final boolean result = wxApi.registerApp(appId);

      // 微信版本需支持支付接口
      if (!result || wxApi.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
        currentCallbackCtx.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PAY_APP_NOT_EXIST));
        currentCallbackCtx = null;

        return;
      }

      hasWXPayInited = true;
    }

    // Fields come from lowercase keys; optString turns a missing key into an empty string.
    PayReq request = new PayReq();
    request.appId = appId;
    request.partnerId = payArgs.optString("partnerid");
    request.prepayId = payArgs.optString("prepayid");
    request.packageValue = payArgs.optString("package");
    request.nonceStr = payArgs.optString("noncestr");
    request.timeStamp = payArgs.optString("timestamp");
    request.sign = payArgs.optString("sign");

    // False means the request could not be handed to the app; true only means it was sent, and the
    // outcome comes through onResp.
    if (!wxApi.sendReq(request)) {
      currentCallbackCtx.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ILLEGAL_ARGUMENTS));
      currentCallbackCtx = null;
    }
  }

  /**
   * Status 200 resolves with 200; anything else fails with an object such as
   * {"code":"3","msg":...}. Does nothing when no payment is pending.
   */
  public void onResp(int status) {
    if (currentCallbackCtx != null) {
      if (status == PAY_SUCCESS) {
        currentCallbackCtx.sendPluginResult(new PluginResult(PluginResult.Status.OK, PAY_SUCCESS));
      } else {
        Map<String, String> res = new HashMap<>();
        res.put("code", "" + status);
        res.put("msg", getErrorMessage(status));

        currentCallbackCtx.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject(res)));
      }

      currentCallbackCtx = null;
    }
  }

  /**
   * Maps 200 and 3 to their own messages and every other status to the failure text;
   * PayEntryActivity also uses it for its label.
   */
  public static String getErrorMessage(int status) {
    String s = "";

    switch (status) {
      case PAY_SUCCESS:
        s = "支付成功";
        break;
      case PAY_CANCELED:
        s = "支付已取消";
        break;
      default:
        s = "支付失败";
        break;
    }

    return s;
  }

  @Override
  public void onPause(boolean multitasking) {
    super.onPause(multitasking);

    if (currentCallbackCtx != null) {
      PluginResult result = new PluginResult(PluginResult.Status.OK, START_PAY);
      result.setKeepCallback(true);
      currentCallbackCtx.sendPluginResult(result);
    }
  }

  @Override
  public void onDestroy() {
    // Dropping the pending callback makes a later onResp do nothing.
    super.onDestroy();

    currentCallbackCtx = null;
  }
}
