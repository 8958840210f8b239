/*
 * Adds nothing; all behaviour comes from the inherited base callback activity.
 */
package com.jallevan.app;

import io.dcloud.share.sina.AbsSinaCallbackActivity;

public class SinaCallbackActivity extends AbsSinaCallbackActivity {

}
