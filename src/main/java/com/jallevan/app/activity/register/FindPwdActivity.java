/*
 * Lets a user who forgot their password enter a phone number, pass an image captcha in a popup and
 * request an SMS code, then opens InputCodeActivity. nextAction checks the number and calls
 * initPopup, which builds the popup and asks for the captcha image. The popup's submit button
 * sends the phone number and captcha through Tool.httpGET_for_ver on this instance's message
 * queue. ver_Handler receives both the captcha bitmap and the server reply, and on success passes
 * "forget", the returned str_code and the phone number on as extras. The queue is started in
 * onCreate and stopped in onDestroy.
 */
package com.jallevan.app.activity.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.setting.VerificationPNG;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.utils.SysApplication;
import com.jallevan.app.widget.ShowToast;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

import sccp.fecore.base.FELog;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

public class FindPwdActivity extends Activity implements View.OnClickListener{
    private TextView back,next,country;
    private EditText areaCode,phoneNum;
    /**
     * A new popup is created on each initPopup call; null until the first one.
     */
    PopupWindow popupWindow;
    /**
     * ver_et, err and ver_img belong to the popup and are set only in initPopup, so they stay null
     * until the popup has been shown once.
     */
    EditText ver_et;
    TextView err;
    ImageView ver_img;
    Handler ver_Handler;
    /**
     * ver_Handler treats a message with this what value as carrying the captcha Bitmap in obj.
     */
    private final int MSGWHAT=2;
    //消息队列
    private final String MESSAGEQUEUENAME=this.getClass().getName()+this.hashCode();
    /**
     * Set once the queue has started, so onDestroy stops only a started queue.
     */
    boolean isMessageQueuenStart=false;
    ShowToast showToast;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_phone_num);
        SysApplication.getInstance().addActivity(this);
        FEMessageQueue.startMessageQueue(MESSAGEQUEUENAME);
        isMessageQueuenStart=true;
        init();
        initHandler();
    }

    private void init() {
        showToast=new ShowToast(this);
        back=(TextView)findViewById(R.id.back);
        next=(TextView)findViewById(R.id.next);
        country=(TextView)findViewById(R.id.country);
        areaCode=(EditText)findViewById(R.id.et_area_code);
        phoneNum=(EditText)findViewById(R.id.et_phone_num);
        back.setOnClickListener(this);
        next.setOnClickListener(this);
        // One-element array so the anonymous TextWatcher can write to a final local.
        final String[] phoneText = {""};
        phoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Every edit first clears the area code and country. Only an 11-character number
                // starting with 13, 14, 15, 17 or 18 fills in +86 and 中国; a number starting with
                // 16 leaves them blank.
                areaCode.setText("");
                country.setText("国家");
                phoneText[0] =phoneNum.getText().toString();
                if (phoneText[0].length()==11){
                    if (phoneText[0].startsWith("13")||phoneText[0].startsWith("14")||phoneText[0].startsWith("15")||phoneText[0].startsWith("17")||phoneText[0].startsWith("18")){
                        areaCode.setText("+86");
                        country.setText("中国");
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Below API 21 the edit text backgrounds are removed and the separate line views are shown
        // in their place.
        String sdkversion=Build.VERSION.SDK;
        if (Integer.parseInt(sdkversion)<Build.VERSION_CODES.LOLLIPOP){
            TextView line1=(TextView)findViewById(R.id.line1);
            TextView line2=(TextView)findViewById(R.id.line2);
            areaCode.setBackground(null);
            phoneNum.setBackground(null);
            line1.setVisibility(View.VISIBLE);
            line2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles three kinds of message: the captcha bitmap, the captcha load failure code
     * VerificationPNG.FIELD, and the HTTP reply. Reply errors are written to the popup's err view,
     * so they need the popup to have been built.
     */
    private void initHandler() {
        ver_Handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int msgCode=msg.what;
                if (msgCode==MSGWHAT){
                    final Bitmap b = (Bitmap) msg.obj;
                    // A null bitmap is only logged; setImageBitmap(null) then clears the image.
                    if (b==null){
                        FELog.Std("b == null");
                    }
                    ver_img.setImageBitmap(b);
                }else if (msgCode == VerificationPNG.FIELD){
                    showToast.show("网络连接断开...", Toast.LENGTH_LONG);
                }else if (msgCode == FEHttpRequest.RequestHandlerMessageId){
                    final FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    if (feHttpContent==null){
                        err.setText("连接服务器失败");
                        err.setVisibility(View.VISIBLE);
                        return;
                    }
                    JSONObject jo = feHttpContent.jsonObject;
                    if (jo == null) {
                        err.setText("连接服务器失败");
                        err.setVisibility(View.VISIBLE);
                        return;
                    }
                    FELog.Std(jo.toString());
                    int code;
                    try {
                        code = jo.getInt("code");
                        // A reply with code -1 is dropped without any message to the user; a
                        // missing code is only logged.
                        if (code == -1) return;
                    } catch (JSONException e) {
                        FELog.Std("error！！");
                        return;
                    }
                    // When Tool.ver_code rejects the code, the error text is shown and a new
                    // captcha image is requested.
                    if (!Tool.ver_code(code,FindPwdActivity.this)) {
                        err.setText(getResources().getString(R.string.error));
                        err.setVisibility(View.VISIBLE);
                        Tool.initCode(FindPwdActivity.this, ver_Handler ,VerificationPNG.FORGET);//刷新验证码
                        return;
                    }
                    JSONObject data ;
                    try {
                        data = jo.getJSONObject("data");
                        if (data == null) return;
                    }catch (JSONException e){
                        return;
                    }

                    final String str_code;
                    try {
                        str_code = data.getString("str_code");
                        if (str_code == null) return;
                    }catch (JSONException e){
                        return;
                    }

                    // Success path: close the popup, confirm the SMS was sent, and open the code
                    // entry screen; this activity is not finished, so back returns here.
                    dismissPopWindow();//关闭图片验证
                    showToast.show("短信已发送，请注意查收",Toast.LENGTH_LONG);
                    Intent intent = new Intent(FindPwdActivity.this, InputCodeActivity.class);
                    intent.putExtra("from", "forget");
                    intent.putExtra("msg_code", str_code);
                    intent.putExtra("phone_num", phoneNum.getText().toString());
                    FindPwdActivity.this.startActivity(intent);
                }
            }
        };
    }

    /**
     * Handles both the screen's buttons and the popup's buttons, since initPopup registers this
     * activity as their click listener.
     */
    @Override
    public void onClick(View view) {
        int click_id = view.getId();
        switch (click_id){
            case R.id.next:
                nextAction();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.ver_img:
                if (ver_img!=null){
                    Tool.initCode(this, ver_Handler, VerificationPNG.FORGET);
                }
                break;
            case R.id.d_sub:
                String vercode = ver_et.getText().toString();
                // An empty captcha turns the hint red and sends no request.
                if (!FEString.isFine(vercode)) {
                    ver_et.setHint("验证码不能为空");
                    ver_et.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    break;
                }
                String pstr = phoneNum.getText().toString();
                Tool.httpGET_for_ver(MESSAGEQUEUENAME,"forget_verification", ver_Handler, pstr, vercode);
                break;
            case R.id.d_cancel:
                dismissPopWindow();
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses only while the activity is not finishing; dismissing runs the popup's
     * OnDismissListener, which restores the window alpha.
     */
    private void dismissPopWindow() {
        if (popupWindow != null && this != null) {
            if (!this.isFinishing()) {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * The number is trimmed, then checked for emptiness and then with Tool.isPhone; only a number
     * that passes both opens the captcha popup, anchored to the back view.
     */
    private void nextAction() {
        String phone = phoneNum.getText().toString().trim();
        if (!FEString.isFine(phone)) {
            showToast.show("手机号码不能为空",Toast.LENGTH_SHORT);
        }else if (!Tool.isPhone(phone)) {
            showToast.show("请输入正确的手机号码",Toast.LENGTH_SHORT);
        } else {
            initPopup(this, back);
        }
    }

    /**
     * context is cast to View.OnClickListener, so callers must pass a listener such as this
     * activity or the cast throws. The popup is sized from the screen, e.g. 1080 x 1920 gives 885
     * x 576.
     */
    public void initPopup(Context context, View parentLayout) {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels; // 屏幕宽度（像素）
        int height = metric.heightPixels; // 屏幕高度（像素）
        View view = getLayoutInflater().inflate(R.layout.verdl_layout,null);

        final TextView cancel = (TextView) view.findViewById(R.id.d_cancel);
        final TextView submit = (TextView) view.findViewById(R.id.d_sub);
        ver_et = (EditText) view.findViewById(R.id.login_ver);
        ver_img = (ImageView) view.findViewById(R.id.ver_img);
        err = (TextView) view.findViewById(R.id.ver_err);
        ver_img.setOnClickListener((View.OnClickListener) context);
        // The captcha request is sent once ver_img is bound, so the bitmap reply has a view to
        // land in.
        Tool.initCode(this,ver_Handler,VerificationPNG.FORGET);
        cancel.setOnClickListener((View.OnClickListener) context);
        submit.setOnClickListener((View.OnClickListener) context);

        popupWindow = new PopupWindow(view, (int) (width * .82), (int) (height * .30));
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
        popupWindow.setInputMethodMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Dims the activity window to 40% while the popup is up; onDismiss sets it back to full
        // and resets the captcha hint colour.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.4f;
        getWindow().setAttributes(params);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
                ver_et.setHintTextColor(getResources().getColor(R.color.defult_et_ver));
            }
        });
    }
    /**
     * Ends analytics page timing under the simple class name used in onResume.
     */
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    /**
     * Starts analytics page timing for this screen, paired with onPause.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onDestroy() {
        // Stops the queue only if onCreate got as far as starting it.
        if (isMessageQueuenStart){
            if (MESSAGEQUEUENAME!=null){
                FEMessageQueue.stopMessageQueue(MESSAGEQUEUENAME);
            }
        }
        super.onDestroy();
    }
}
