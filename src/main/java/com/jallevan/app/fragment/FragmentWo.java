package com.jallevan.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.CollectionActivity;
import com.jallevan.app.activity.HistoryActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.activity.NewsCenterActivity;
import com.jallevan.app.activity.SettingActivity;
import com.jallevan.app.activity.StoreOrderActivity;
import com.jallevan.app.activity.change_pro.ChangeProfile;
import com.jallevan.app.activity.recharge.RechargeMainActivity;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SPFields;
import com.jallevan.app.utils.SysApplication;
import com.jallevan.app.widget.HelpDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FELog;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

/**
 * 我的fragment
 */
public class FragmentWo extends Fragment implements View.OnClickListener {

    private String QUENENAME = null;
    protected boolean isStartMessageQueue = false;
    private Handler handler;//处理网络请求返回的数据
    public static Handler redHandler;
    private View rootView;

    private LinearLayout lishiBtn;
    private TextView dingdanBtn;//我的订单按钮
    private TextView chongzhiBtn;//充值信息按钮
    private TextView collectionBtn;//我的收藏按钮
    private TextView friendsBtn;//我的好友按钮
    private RelativeLayout rl_news_center;//消息中心按钮
    private TextView kefuBtn;//联系客服按钮
    private TextView setBtn;//设置按钮
    private TextView userName;//用户名
    private TextView userLevel;//用户账号
    private ImageView userAvatar;//用户头像
    private ImageView iv_red_circle;//红点
    private RelativeLayout rl_change_img;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fra_profile, null);
        // Must run before init(), because init() calls showRedCircle(), which posts to redHandler.
        // The dot is updated when that message is handled, after init() has already looked up
        // iv_red_circle.
        initHandler();
        init(rootView);
        initListen();
        // The queue name is the class name plus this instance's hashCode, so each fragment
        // instance has its own request queue. It must be set before checkProfile(), which sends
        // nothing while the name is null.
        QUENENAME = getClass().getName() + hashCode();
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue = true;
        checkProfile();
        return rootView;
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only an HTTP reply is handled; other messages are ignored.
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    FEHttpContent result = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = result.jsonObject;
                    if (null != result && null != resultJSONObject) {
                        // Every field falls back to "none" when the key is missing, so "none"
                        // means absent, not an empty value.
                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        String username = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_ucenter", "username");
                        String avatar_small = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_ucenter", "avatar_small");
                        String level_name = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_ucenter", "level_name");
                        String uid = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_ucenter", "uid");
                        String account = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_ucenter", "account");
                        Log.d("logd", resultJSONObject.toString());
                        Log.d("logd", message);
                        Log.d("logd", username);
                        Log.d("logd", account);
                        Log.d("logd", avatar_small);
                        Log.d("logd", level_name);
                        Log.d("logd", code + "");
                        Log.d("logd", uid);
                        // An empty or missing code or msg both show the same network-error toast,
                        // and nothing else happens.
                        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(message))
                            Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                        else if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none"))
                            Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                        else
                            switch (code) {
                                // These server error codes are only logged. The four below also
                                // clear the stored login and return to LoginActivity, and any
                                // other nonzero code does nothing.
                                case "-999999999":
                                    Log.d("logd", getClass().getName() + "模块不存在");
                                    break;
                                case "-999999998":
                                    Log.d("logd", getClass().getName() + "未知异常");
                                    break;
                                case "-999999997":
                                    Log.d("logd", getClass().getName() + "模块方法未定义");
                                    break;
                                case "-101":
                                    Log.d("logd", getClass().getName() + "appid被禁止");
                                    toLoginActivity();
                                    break;
                                case "-100":
                                    Log.d("logd", getClass().getName() + "无效的appid");
                                    toLoginActivity();
                                    break;
                                case "-9999":
                                    Log.d("logd", getClass().getName() + "无效的access_token");
                                    toLoginActivity();
                                    break;
                                case "-9998":
                                    Log.d("logd", getClass().getName() + "无效的app_signature");
                                    toLoginActivity();
                                    break;
                                // On success each field is applied only when present. Username and
                                // level_name are saved to preferences only inside the avatar
                                // branch, so a reply without avatar_small saves nothing.
                                case "0":
                                    if (!username.equals("none"))
                                        userName.setText(username);
                                    if (!account.equals("none"))
                                        userLevel.setText("账号:" + account);
                                    if (!avatar_small.equals("none")) {
                                        DisplayImageOptions option = new DisplayImageOptions.Builder()
                                                .displayer(new RoundedBitmapDisplayer(10))
                                                .showImageOnLoading(R.mipmap.new_logo)
                                                .showImageOnFail(R.mipmap.new_logo)
                                                .showImageForEmptyUri(R.mipmap.new_logo)
                                                .build();
                                        ImageLoader.getInstance().displayImage(avatar_small, userAvatar, option);

                                        if (getActivity() != null) {
                                            SharedPreferences sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
                                            if (sp != null) {
                                                SharedPreferences.Editor edit = sp.edit();
                                                edit.putString("username", username);
                                                edit.putString("level_name", level_name);
                                                // commit() writes synchronously, so onResume() reads
                                                // the new username right away.
                                                edit.commit();
                                            }
                                        }
                                    }
                                    break;
                            }
                    }
                }
            }
        };

        // Static, and replaced each time a new instance builds its view. Any message makes the dot
        // visible whatever its what or obj, and nothing here hides it again.
        redHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                iv_red_circle.setVisibility(View.VISIBLE);
            }
        };
    }

    private void checkProfile() {
        try {
            // Requests are skipped until both the queue name and the response handler exist.
            if (null != QUENENAME && null != handler) {
                SharedPreferences sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
                String app_ts = System.currentTimeMillis() + "";
                // The signature is the MD5 of the stored "secret", then Fields.app_secret, then
                // the timestamp, joined as strings. For example, secret "s1" and app_ts "1000"
                // hash "s1" + app_secret + "1000". The same app_ts is sent along, so both sides
                // hash the same timestamp.
                String app_signature = FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + app_ts);
                FEHttpRequest.PostJson(QUENENAME, "check_profile", handler, Fields.cache_expire_sec_0,
                        Fields.appUrl,
                        "module", Fields.ucenter,
                        "action", Fields.get_info,
                        "appid", Fields.appid,
                        "app_signature", app_signature,
                        "app_ts", app_ts,
                        "access_token", sp.getString("id", "")
                );
            }
        } catch (Exception ex) {
            // A failure, such as getActivity() returning null while detached, is only logged, and
            // no request is sent or retried.
            FELog.Std("ClassName", String.format("%s : %s", getClass().getName(), ex));
        }
    }

    private void initListen() {
        lishiBtn.setOnClickListener(this);//历史纪录
        dingdanBtn.setOnClickListener(this);//我的订单
        chongzhiBtn.setOnClickListener(this);//充值
        collectionBtn.setOnClickListener(this);//我的收藏
        friendsBtn.setOnClickListener(this);//我的好友
        rl_news_center.setOnClickListener(this);//我的消息
        kefuBtn.setOnClickListener(this);//联系客服
        setBtn.setOnClickListener(this);//设置
        rl_change_img.setOnClickListener(this);
    }

    private void init(View view) {
        lishiBtn = (LinearLayout) view.findViewById(R.id.lishi);
        dingdanBtn = (TextView) view.findViewById(R.id.dingdan);
        chongzhiBtn = (TextView) view.findViewById(R.id.chongzhi);
        collectionBtn = (TextView) view.findViewById(R.id.tv_colection);
        friendsBtn = (TextView) view.findViewById(R.id.tv_friends);
        rl_news_center = (RelativeLayout) view.findViewById(R.id.rl_news_center);
        kefuBtn = (TextView) view.findViewById(R.id.tv_kefu);
        setBtn = (TextView) view.findViewById(R.id.tv_set);
        userName = (TextView) view.findViewById(R.id.tv_profile_name);
        userLevel = (TextView) view.findViewById(R.id.tv_profile_lv);
        userAvatar = (ImageView) view.findViewById(R.id.iv_profile_img);
        iv_red_circle = (ImageView) view.findViewById(R.id.iv_red_circle);
        rl_change_img = (RelativeLayout) view.findViewById(R.id.rl_change_img);

        // Hidden by default. showRedCircle() then posts a message that makes the dot visible only
        // when the stored unread flag is true.
        iv_red_circle.setVisibility(View.INVISIBLE);
        showRedCircle();
        DisplayImageOptions option = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(10))
                .showImageOnLoading(R.mipmap.new_logo)
                .showImageOnFail(R.mipmap.new_logo)
                .showImageForEmptyUri(R.mipmap.new_logo)
                .build();
        // A null URI makes the loader show the showImageForEmptyUri placeholder until the profile
        // reply supplies an avatar URL.
        ImageLoader.getInstance().displayImage(null, userAvatar, option);
    }

    private void showRedCircle() {
        if (null != getContext()) {
            SharedPreferences sp = getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
            boolean unread = sp.getBoolean(SPFields.UNREAD, false);
            if (unread)
                redHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing or hiding the fragment does not call onResume(), so the dot is re-synced here
        // when the fragment becomes visible.
        if (!hidden && null != getContext()) {
            SharedPreferences sp = getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
            if (!sp.getBoolean(SPFields.UNREAD, false)) {
                iv_red_circle.setVisibility(View.INVISIBLE);
            } else
                iv_red_circle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_change_img://修改头像资料
                if (getActivity() != null)
                    startActivity(new Intent(getActivity(), ChangeProfile.class));
                break;
            case R.id.lishi:
                if (getActivity() != null)
                    startActivity(new Intent(getActivity(), HistoryActivity.class));
                break;
            case R.id.dingdan:
                if (getActivity() != null)
                    startActivity(new Intent(getActivity(), StoreOrderActivity.class));
                break;
            case R.id.chongzhi:
                if (getActivity() != null)
                    startActivity(new Intent(getActivity(), RechargeMainActivity.class));
                break;
            case R.id.tv_colection:
                if (getActivity() != null)
                    startActivity(new Intent(getActivity(), CollectionActivity.class));
                break;
            case R.id.tv_friends:
                if (getActivity() != null) {
                }
                break;
            case R.id.rl_news_center:
                if (getActivity() != null)
                    startActivity(new Intent(getActivity(), NewsCenterActivity.class));
                break;
            case R.id.tv_kefu:
                keFu();
                break;
            case R.id.tv_set:
                if (getActivity() != null)
                    startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
        }
    }

    private void keFu() {
        if (null != getActivity()) {
            View inflate = LayoutInflater.from(getContext()).inflate(R.layout.kefu_dialog, null);
            HelpDialog helpDialog = new HelpDialog(getContext(), inflate, getActivity(), kefuBtn);
        }
    }

    private void toLoginActivity() {
        if (getActivity() != null) {
            //清空本地保存的用户信息
            SharedPreferences sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // This clears every key in "config", including "secret" and "id", which checkProfile()
            // signs with. It also clears the unread flag and accountImgChange.
            editor.clear();
            editor.commit();
            //统计账号登出
            MobclickAgent.onProfileSignOff();
            //转到LoginActivity
            if (getActivity() != null) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                // The login screen is started before the app's activities are closed, so the user
                // lands on it rather than leaving the app.
                SysApplication.getInstance().exit();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("FragmentWo");
        SharedPreferences sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        // Shows the cached name at once, or the literal "none" if no profile reply has stored one
        // yet.
        userName.setText(sp.getString("username", "none"));//显示本地保存的用户名
        // The profile is fetched again only when the flag is set, and the flag is reset so later
        // resumes do not refetch.
        if (sp.getBoolean("accountImgChange", false)) {
            checkProfile();
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("accountImgChange", false);
            editor.commit();
        }

        // The dot is re-synced with the stored flag on every resume, so clearing the flag
        // elsewhere hides it here.
        if (!sp.getBoolean(SPFields.UNREAD, false)) {
            iv_red_circle.setVisibility(View.INVISIBLE);
        } else
            iv_red_circle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FragmentWo");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
        // The queue is stopped only if onCreateView() started it, because a fragment destroyed
        // before its view was created never named a queue.
        if (isStartMessageQueue && null != QUENENAME)
            FEMessageQueue.stopMessageQueue(QUENENAME);
        super.onDestroy();
    }


}
