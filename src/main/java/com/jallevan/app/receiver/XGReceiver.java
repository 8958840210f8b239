/*
 * Receives Tencent XG push events and turns pass-through text messages into system notifications;
 * the registration, tag, click and shown callbacks do nothing. onTextMessage first stores the
 * unread flag for the Me tab and signals FragmentWo.redHandler, then parses the custom content as
 * JSON. A non-empty object goes to showNotifyWithIntent, which posts a notification that opens
 * NewsCenterActivity for state 0 or HistoryActivity for state 1 when data or id passes
 * FEString.isFine. Every other case falls back to showNotifyWithoutIntent, a plain notification.
 */
package com.jallevan.app.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jallevan.app.R;
import com.jallevan.app.activity.HistoryActivity;
import com.jallevan.app.activity.NewsCenterActivity;
import com.jallevan.app.fragment.FragmentWo;
import com.jallevan.app.utils.SPFields;
import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONObject;

public class XGReceiver extends XGPushBaseReceiver {

    /**
     * Compared with the state value of the custom JSON to choose the activity a notification
     * opens.
     */
    int STATE_MESSAGE = 0 ;
    /**
     * State 1 selects HistoryActivity.
     */
    int STATE_HISTORY = 1 ;



    /**
     * 注册
     */
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult xgPushRegisterResult) {

    }

    /**
     * 反注册
     */
    @Override
    public void onUnregisterResult(Context context, int errorCode) {

    }

    /**
     *  设置标签
     */
    @Override
    public void onSetTagResult(Context context, int errorCode, String tag) {

    }

    /**
     * 删除标签
     */
    @Override
    public void onDeleteTagResult(Context context, int errorCode,String tag) {

    }

    /**
     * 接收到透传消息
     */
    @SuppressLint("NewApi")
    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
        Log.d("logd", "消息透传\n" + "标题:" + xgPushTextMessage.getTitle() + "\n自定义内容："
                + xgPushTextMessage.getCustomContent() + "\n内容：" + xgPushTextMessage.getContent());
        Log.d("logd", "xgPushTextMessage.toString() = " + xgPushTextMessage.toString());
        // Title and content feed every notification unchanged, whichever path is taken.
        String title           = xgPushTextMessage.getTitle();
        String content         = xgPushTextMessage.getContent();
        String customContent   = xgPushTextMessage.getCustomContent();
        JSONObject customJson = null ;
        NotificationManager mManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // A new message: the Me tab shows the unread mark.
        context.getSharedPreferences(SPFields.SP_NAME_config, Context.MODE_PRIVATE).edit().putBoolean(SPFields.UNREAD, true).commit();
        // The unread signal only reaches the Me tab while FragmentWo has a handler registered.
        if (FragmentWo.redHandler != null) {
            FragmentWo.redHandler.sendEmptyMessage(0);
        }

        try {
            // Any parse failure leaves customJson null, and the message then gets a plain
            // notification.
            customJson = new JSONObject(customContent);
        } catch (Exception e) {
            e.printStackTrace();
            customJson = null ;
        }
        if(customJson == null) {
            // 自定义json解析错误，这里直接默认提醒
            showNotifyWithoutIntent(context,title,content,mManager);
        }
        else {


            // An empty object such as {} carries nothing to route by, so it gets the plain
            // notification too.
            if(customJson.length() > 0)
            {
                showNotifyWithIntent(context,title,content,customJson,mManager);
            }
            else {
                showNotifyWithoutIntent(context,title,content,mManager);
            }
        }
    }


    /**
     * 通知带有intent的重要通知
     */
    private boolean showNotifyWithIntent(Context context,String title,String content,JSONObject customJson,NotificationManager mManager)
    {
        boolean isNeedNotify  = true ;
        // A missing key reads as an empty string.
        String data					= FEJson.GetStringDefault(customJson, "", "data");
        String status 				= FEJson.GetStringDefault(customJson, "", "status");
        String id 					= FEJson.GetStringDefault(customJson, "", "id");
        String function_type        = FEJson.GetStringDefault(customJson, "", "function_type");
        String type                 = FEJson.GetStringDefault(customJson, "", "type");
        // A missing state reads as -1, which matches neither code and so yields a plain
        // notification.
        int state                   = FEJson.GetInt(customJson, -1, "state");
        // For example, id 7 with state 1 opens HistoryActivity, id 7 with state 2 falls back to
        // plain, and state 0 with neither data nor id is also plain.
        if(FEString.isFine(data) || FEString.isFine(id)) {
            Intent intent = state == STATE_MESSAGE ? new Intent(context, NewsCenterActivity.class)
                    : state == STATE_HISTORY ? new Intent(context, HistoryActivity.class) : null ;
            // A state other than 0 or 1 leaves intent null.
            if (intent == null) {
                showNotifyWithoutIntent(context,title,content,mManager);
                isNeedNotify = true ;
            }
            else{
                // Notification 需要用到PendingIntent，所以此处需要new 创建
                final PendingIntent   lunchIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

                // The content intent makes tapping the notification open the chosen activity.
                Notification notification = new Notification.Builder(context)
                        .setSmallIcon(R.mipmap.icon)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setContentIntent(lunchIntent)
                        .getNotification();
                // DEFAULT_ALL turns on the default sound, vibration and lights, and the next
                // line's auto-cancel removes the notification once it is tapped. The notification
                // id is the current time in milliseconds cast to int, so two messages in the same
                // millisecond share an id and the second replaces the first.
                notification.defaults = Notification.DEFAULT_ALL;
                notification.flags   |= Notification.FLAG_AUTO_CANCEL;

                // 发布消息
                mManager.notify((int) System.currentTimeMillis(), notification);
                // Returns false only when the intent notification was posted and true for every
                // fallback; onTextMessage does not read the result.
                isNeedNotify = false ;
            }

        }
        else {
            showNotifyWithoutIntent(context,title,content,mManager);
            isNeedNotify = true ;
        }

        return isNeedNotify ;
    }


    /**
     * 直接创建通知
     */
    private void showNotifyWithoutIntent(Context context,String title,String content,NotificationManager mManager)
    {
        // Has no content intent, so tapping it opens nothing; it uses the same icon, defaults and
        // time-based id as the intent form.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.icon)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(content)
                .getNotification();
        notification.defaults = Notification.DEFAULT_ALL;
        notification.flags   |= Notification.FLAG_AUTO_CANCEL;

        // 发布消息
        mManager.notify((int) System.currentTimeMillis(), notification);
    }

    /**
     * 通知被点击
     */
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {

    }

    /**
     * 消息展示
     */
    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {

    }
}
