/*
 * Holds one method that creates an AlertDialog.Builder on the activity it is given.
 */
package com.jallevan.app.animation;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * 该类负责数据加载的弹出时的动画效果
 */
public class DataLoading {
    public void crateLoadView(Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    }

}
