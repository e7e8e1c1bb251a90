/*
 * Receives the payment result from the WeChat SDK, turns its error code into one of Pay's status
 * codes, shows the matching text, and after 1.5 seconds passes the status to the plugin through
 * Pay.getIns() and closes.
 */
package com.lorranor.driver.plugins.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.lorranor.driver.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class PayEntryActivity extends Activity implements IWXAPIEventHandler {

  private IWXAPI api;
  private Handler handler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.pay_result);

    init();

    api.handleIntent(getIntent(), this);
  }
  
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);

    // Updated so that getIntent returns the newest result intent.
    setIntent(intent);

    init();

    api.handleIntent(intent, this);
  }

  private void init() {
    if (api == null) {
      // Needs Pay.APP_ID, which is set only once a request has reached wxPay.
      api = WXAPIFactory.createWXAPI(this, Pay.APP_ID, false);
    }
  }
  
  @Override
  public void onReq(BaseReq req) {}

  @Override
  public void onResp(BaseResp resp) {
    // Responses that are not payment responses stay PAY_FAILED.
    int status = Pay.PAY_FAILED;

    if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
      if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
        status = Pay.PAY_SUCCESS;
      } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
        status = Pay.PAY_CANCELED;
      } else {
        status = Pay.PAY_FAILED;
      }
    }

    final int finalStatus = status;
    TextView txt = findViewById(R.id.tv_content);
    txt.setText(Pay.getErrorMessage(status));

    // The 1500 ms delay leaves the text on screen long enough to read; Pay.getIns() is null if the
    // plugin was never initialized.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Pay.getIns().onResp(finalStatus);
        finish();
      }
    }, 1500);
  }
}
