/*
 * Empty subclass of PayEntryActivity in the wxapi package, inheriting all its behavior.
 */
package com.lorranor.driver.wxapi;

import com.lorranor.driver.plugins.pay.PayEntryActivity;

public class WXPayEntryActivity extends PayEntryActivity {
}
