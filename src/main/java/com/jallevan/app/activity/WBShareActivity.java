/*
 * Uses the Umeng Weibo share callback activity with no added behaviour.
 */
package com.jallevan.app.activity;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
