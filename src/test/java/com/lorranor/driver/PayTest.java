/*
 * Exercises the Pay plugin taken from a started MainActivity, together with the WeChat result
 * screen, and records every result in a CallbackContext. A full WeChat order fails with code 2
 * when no WeChat app is present, malformed arguments fail with 0, and unknown actions return
 * false. The result screen shows a text for each errCode and, 1.5 seconds later, answers Pay's
 * stored callback and finishes.
 */
package com.lorranor.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.lorranor.driver.plugins.pay.Pay;
import com.lorranor.driver.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private final List<PluginResult> results = new ArrayList<>();
    /**
     * With a null web view, sendPluginResult is overridden to record every result instead of
     * sending it to a page.
     */
    private final CallbackContext callback = new CallbackContext("pay", null) {
        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    };
    private Pay pay;

    @Before
    public void startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        pay = (Pay) appView.getPluginManager().getPlugin("Pay");
    }

    private String lastError() {
        PluginResult result = results.get(results.size() - 1);
        // getStatus gives the status as its ordinal, hence the comparison with ordinal().
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return result.getMessage();
    }

    @Test
    public void payWithoutWeChatAnswersAppNotExist() throws Exception {
        assertTrue(pay.execute("wx", new JSONArray("[{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\","
                + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}]"), callback));
        assertEquals("2", lastError());
        // A string in place of the order object gives error 0, and so does an empty appid.
        pay.execute("wx", new JSONArray("[\"no object\"]"), callback);
        assertEquals("0", lastError());
        pay.execute("wx", new JSONArray("[{\"appid\":\"\"}]"), callback);
        assertEquals("0", lastError());
        // execute returns false for an action it does not handle, without answering the callback.
        assertFalse(pay.execute("ali", new JSONArray("[{\"appid\":\"wx1\"}]"), callback));
    }

    @Test
    public void payResultIsShownAndReturnedToPay() {
        WXPayEntryActivity screen = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        TextView content = screen.findViewById(R.id.tv_content);
        PayResp response = new PayResp();

        // currentCallbackCtx is private in Pay and is set by reflection, again before each
        // response whose answer the test checks.
        ReflectionHelpers.setField(pay, "currentCallbackCtx", callback);
        // A new PayResp has errCode 0, the WeChat SDK's success code.
        screen.onResp(response);
        assertEquals("支付成功", content.getText().toString());
        // idleFor advances the main looper's clock by 1.5 seconds so the delayed answer and finish
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        assertEquals("200", results.get(0).getMessage());
        assertTrue(screen.isFinishing());

        ReflectionHelpers.setField(pay, "currentCallbackCtx", callback);
        // -2 is the SDK's user-cancel code; the error message is JSON that carries code 3.
        response.errCode = -2;
        screen.onResp(response);
        assertEquals("支付已取消", content.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(lastError().contains("\"code\":\"3\""));

        // -1, the general failure code, is checked here only through the shown text.
        response.errCode = -1;
        screen.onResp(response);
        assertEquals("支付失败", content.getText().toString());
    }
}
