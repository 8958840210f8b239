/*
 * Screen for adding a new delivery address or editing an existing one; the "from" intent extra
 * picks the mode, and "edit" means edit. onCreate starts a message queue named for this instance,
 * binds the views and builds the reply Handler. The action button checks the form and posts a
 * signed JSON request tagged with that queue name, and the Handler turns the server's "code" into
 * a toast, finishing the screen, or a forced logout. The region comes from a bottom popup with
 * province and city pickers fed by ProvinceData. The chosen "province+city" text is put in front
 * of the detail text on submit. The fields provinceNames, cityNames, list and map are shared state
 * between showLocation, changeLocation and the picker listeners, so the last lookup decides what
 * the confirm button reads.
 */
package com.jallevan.app.activity.change_pro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.ProgressLoading;
import com.jallevan.app.utils.ProvinceData;
import com.jallevan.app.utils.SysApplication;
import com.jallevan.app.widget.UINumberPicker;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

/**
 * Both modes use the same layout, the same checks and the same Handler; they differ only in the
 * request's action, the request tag and the extra address_id.
 */
public class AddNewAddr extends BaseActivity {

    /**
     * Set in onCreate to the class name plus this instance's hashCode, so each open instance has
     * its own queue. While it is still null, both submit methods do nothing.
     */
    private String QUENENAME = null;
    private TextView action;//完成添加地址
    private TextView title;//标题
    private EditText addr_name;//联系人
    private EditText addr_tel;//联系电话
    private EditText addr_detail;//详细地址
    private EditText addr_qq;//QQ号
    private TextView addr_provice;


    private CheckBox checkBox;
    /**
     * Overwritten from the checkbox on every submit, so its initial value is never sent.
     */
    private String is_default = "0";//是否默认地址,0不是，1是
    /**
     * Filled from the extras in edit mode. The update request reads the "address_id" extra
     * directly rather than this field.
     */
    private String address_id = "";//地址id，传递过来，修改地址的时候需要填写
    private Handler handler;
    /**
     * Index k here lines up with list.get(k), whose map is keyed by provinceNames[k].
     */
    String[] provinceNames;//省名称
    /**
     * Holds the cities of the last province looked up. The popup's confirm button indexes it with
     * picker2's value, so it must belong to the province picker1 shows.
     */
    String[] cityNames;//市名称
    List<Map<String, Object>> list;
    Map<String, Object> map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addr_add);

        SysApplication.getInstance().addActivity(this);
        // Adding hashCode keeps two open instances of this screen from sharing one queue name.
        QUENENAME = this.getClass().getName() + this.hashCode();
        FEMessageQueue.startMessageQueue(QUENENAME);
        // onDestroy stops the queue only when this flag is set, so a destroy before this line
        // leaves the queue alone.
        isStartMessageQueue = true;
        // init runs before initHandler, but nothing is sent until a click, and both submit methods
        // check that handler is non-null.
        init();
        initHandler();  // 消息传递Handler初始化
    }

    /**
     * Checks name, phone, region and detail in that order; the first failure shows a toast and
     * returns before any loading view or request. The address sent is region text plus trimmed
     * detail, e.g. "PC" + "Street 9" gives "PCStreet 9".
     */
    private void updateNewAddr() {
        if (QUENENAME != null && handler != null) {
            final String receiver_name;
            final String receiver_address;
            final String receiver_phone;
            receiver_name = addr_name.getText().toString().trim();
            receiver_address = addr_provice.getText().toString() + addr_detail.getText().toString().trim();
            receiver_phone = addr_tel.getText().toString().trim();
            if (!FEString.isFine(receiver_name)) {
                Toast.makeText(getApplicationContext(), "姓名不能为空", Toast.LENGTH_SHORT).show();
                return;
            } else if (!isPhone(receiver_phone)) {
                Toast.makeText(getApplicationContext(), "电话格式不规范", Toast.LENGTH_SHORT).show();
                return;
            } else if (addr_provice.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "请选择地区", Toast.LENGTH_SHORT).show();
                return;
            } else if (addr_detail.getText().toString().trim().equals("")) {
                Toast.makeText(getApplicationContext(), "详细地址不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // "config" holds the session values "secret" and "id". A missing key falls back to ""
            // here, and toLoginActivity clears the whole file.
            SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
            // The same millisecond timestamp is sent as app_ts and hashed into app_signature as
            // MD5(secret + Fields.app_secret + app_ts), so the two must come from this one value.
            String app_ts = System.currentTimeMillis() + "";
            // Every Handler path ends in cancelLoading, either directly or through
            // toLoginActivity, so this loading view is always dismissed once a message arrives.
            ProgressLoading.showLoading(AddNewAddr.this, AddNewAddr.this, action, getWindow());
            is_default = checkBox.isChecked() ? "1" : "0";
            // An empty QQ field leaves receiver_qq out of the request entirely; otherwise it is
            // sent untrimmed. The two calls are otherwise identical.
            if (addr_qq.getText().toString().trim().equals("")) {
                // "update_new_addr" tags the request on this screen's queue, and the reply comes
                // back as a message to handler.
                FEHttpRequest.PostJson(QUENENAME, "update_new_addr", handler, Fields.cache_expire_sec_0,
                        Fields.appUrl, "module", "address",
                        "action", "add",
                        "appid", Fields.appid,
                        "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + app_ts),
                        "app_ts", app_ts,
                        "access_token", sp.getString("id", ""),
                        "receiver_name", receiver_name,
                        "receiver_address", receiver_address,
                        "receiver_phone", receiver_phone,
                        "is_default", is_default);
            } else {
                FEHttpRequest.PostJson(QUENENAME, "update_new_addr", handler, Fields.cache_expire_sec_0,
                        Fields.appUrl, "module", "address",
                        "action", "add",
                        "appid", Fields.appid,
                        "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + app_ts),
                        "app_ts", app_ts,
                        "access_token", sp.getString("id", ""),
                        "receiver_name", receiver_name,
                        "receiver_address", receiver_address,
                        "receiver_phone", receiver_phone,
                        "receiver_qq", addr_qq.getText().toString(),
                        "is_default", is_default);

            }
        }
    }

    /**
     * new Handler() with no Looper binds to the thread running onCreate, the main thread, so the
     * toasts and finish() below run on the UI thread. Add and update replies share this mapping.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any message that is not an HTTP reply is dropped. The loading view is dismissed and
                // nothing is shown.
                if (FEHttpRequest.RequestHandlerMessageId != msg.what) {
                    cancelLoading();
                    return;
                }
                // The HTTP layer puts an FEHttpContent in msg.obj; a missing object or missing
                // parsed JSON ends quietly, with only the loading view dismissed.
                FEHttpContent httpContent = (FEHttpContent) msg.obj;
                if (httpContent == null) {
                    cancelLoading();
                    return;
                }
                JSONObject jsObj = httpContent.jsonObject;
                if (jsObj == null) {
                    cancelLoading();
                    return;
                }
                // "none" is passed as the default, and the check below treats that value in either
                // field as a network error, the same as an empty value.
                String code = FEJson.GetStringDefault(jsObj, "none", "code");
                String message = FEJson.GetStringDefault(jsObj, "none", "msg");
                Log.d("logd", message);
                Log.d("logd", code + "");

                if (TextUtils.isEmpty(code) || TextUtils.isEmpty(message)) {
                    cancelLoading();
                    Toast.makeText(AddNewAddr.this, "网络错误", Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {
                    cancelLoading();
                    Toast.makeText(AddNewAddr.this, "网络错误", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // Only "0" closes the screen. Every other code leaves the form as typed so the
                    // user can correct it and submit again.
                    switch (code) {
                        case "0":
                            Toast.makeText(getApplicationContext(), "操作成功", Toast.LENGTH_SHORT).show();
                            cancelLoading();
                            finish();
                            break;
                        case "9000":
                            cancelLoading();
                            Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                            Log.d("logd", this.getClass().getName() + "未定义的返回码");
                            break;
                        // The codes -100, -101, -9998, 10000 and -9999 end the session through
                        // toLoginActivity. That method dismisses the loading view itself, which is
                        // why these cases never call cancelLoading.
                        case "-100":
                            Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                            toLoginActivity();
                            break;
                        case "-101":
                            Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                            toLoginActivity();
                            break;
                        case "-9998":
                            Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                            toLoginActivity();
                            break;
                        case "10000":
                            toLoginActivity();
                            Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                            break;
                        case "-9999":
                            Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                            toLoginActivity();
                            break;
                        // The 80xxx codes show a fixed message per field instead of the server's
                        // msg. Server checks such as a name of at least 2 characters or an address
                        // of at least 10 are not made locally before sending.
                        case "80100":
                            cancelLoading();
                            Toast.makeText(getApplicationContext(), "没有添加收货人姓名", Toast.LENGTH_SHORT).show();
                            Log.d("logd", this.getClass().getName() + "没有添加收货人姓名");
                            break;
                        case "80101":
                            cancelLoading();
                            Toast.makeText(getApplicationContext(), "没有添加收货人电话", Toast.LENGTH_SHORT).show();
                            Log.d("logd", this.getClass().getName() + "删除地址失败");
                            break;
                        case "80102":
                            cancelLoading();
                            Toast.makeText(getApplicationContext(), "电话格式不规范", Toast.LENGTH_SHORT).show();
                            Log.d("logd", this.getClass().getName() + "电话格式不规范");
                            break;
                        case "80104":
                            cancelLoading();
                            Toast.makeText(getApplicationContext(), "添加地址失败", Toast.LENGTH_SHORT).show();
                            Log.d("logd", this.getClass().getName() + "添加地址失败");
                            break;
                        case "80110":
                            cancelLoading();
                            Toast.makeText(getApplicationContext(), "QQ号不正确", Toast.LENGTH_SHORT).show();
                            Log.d("logd", this.getClass().getName() + "QQ号不正确");
                            break;
                        case "80111":
                            cancelLoading();
                            Toast.makeText(getApplicationContext(), "收件人长度不能少于2", Toast.LENGTH_SHORT).show();
                            Log.d("logd", this.getClass().getName() + "收件人长度不能少于2");
                            break;
                        case "80112":
                            cancelLoading();
                            Toast.makeText(getApplicationContext(), "收货地址长度不能少于10", Toast.LENGTH_SHORT).show();
                            Log.d("logd", this.getClass().getName() + "收货地址长度不能少于10");
                            break;
                        case "80103":
                            cancelLoading();
                            Toast.makeText(getApplicationContext(), "没有添加收货人详细地址", Toast.LENGTH_SHORT).show();
                            Log.d("logd", this.getClass().getName() + "用户没有填写收货地址");
                            break;
                        // These cases and default show the server msg with the code appended, e.g.
                        // "fail" and "-999999998" give "fail-999999998".
                        case "-999999997":
                            cancelLoading();
                            Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                            break;
                        case "-999999998":
                            cancelLoading();
                            Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                            break;
                        case "-999999999":
                            cancelLoading();
                            Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            cancelLoading();
                            Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        };
    }

    /**
     * Binds the views, sets the listeners and, in edit mode, fills the form from the extras. The
     * "from" extra must be present, since equals() is called on it here and on every click.
     */
    private void init() {
        action = (TextView) findViewById(R.id.action);
        title = (TextView) findViewById(R.id.title);
        addr_provice = (TextView) findViewById(R.id.addr_provice);
        addr_name = (EditText) findViewById(R.id.addr_name);
        addr_tel = (EditText) findViewById(R.id.addr_tel);
        addr_detail = (EditText) findViewById(R.id.addr_detail);
        addr_qq = (EditText) findViewById(R.id.addr_qq);
        checkBox = (CheckBox) findViewById(R.id.checkbox_default);

        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read again on each click rather than cached, so both paths depend on
                // the intent that started this screen.
                if (getIntent().getStringExtra("from").equals("edit")) {
                    updateOldAddr();
                } else {
                    updateNewAddr();
                }
            }
        });
        addr_provice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any failure while building the popup, such as a province and city table that
                // don't line up, is reported to CrashReport and shown as a retry toast instead of
                // crashing the screen.
                try {
                    changeLocation();
                } catch (Throwable e) {
                    e.printStackTrace();
                    CrashReport.postCatchedException(e);
                    Toast.makeText(getApplicationContext(), "获取信息失败！请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
        if (getIntent().getStringExtra("from").equals("edit")) {
            addr_name.setText(getIntent().getStringExtra("receiver_name"));
            addr_tel.setText(getIntent().getStringExtra("receiver_phone"));
            addr_qq.setText(getIntent().getStringExtra("receiver_qq"));
            // The full stored address goes into the detail field first; showLocation then moves
            // its province+city part into the region field.
            addr_detail.setText(getIntent().getStringExtra("receiver_address"));
            address_id = getIntent().getStringExtra("address_id");
            // A QQ value of "none" is cleared so that a later submit leaves receiver_qq out.
            if (addr_qq.getText().toString().equals("none")) {
                addr_qq.setText("");
            }
            title.setText("修改地址");
            // Must run after addr_detail is filled, because it trims the region prefix from that
            // field's current text.
            showLocation();
        }
    }

    /**
     * Scans provinces in table order. For the first province whose name appears in the stored
     * address, it scans that province's cities. The first city found sets the region text and
     * strips it from the detail, and then the method returns. If nothing matches, the region stays
     * empty and submit asks the user to pick one.
     */
    private void showLocation() {
        ProvinceData provinceDate = new ProvinceData(getApplicationContext());
        provinceNames = provinceDate.getmProvinceDatas();
        String receiver_address = "";
        if (getIntent().getStringExtra("from").equals("edit")) {
            receiver_address = getIntent().getStringExtra("receiver_address");
        }
        if (FEString.isFine(receiver_address)) {
            for (int k = 0; k < provinceNames.length; k++) {
                list = provinceDate.getmCityDatas();
                // list.get(k) is read positionally, so ProvinceData must return cities in the same
                // order as provinceNames.
                map = list.get(k);
                cityNames = (String[]) map.get(provinceNames[k]);
                if (receiver_address.contains(provinceNames[k])) {
                    for (int i = 0; i < cityNames.length; i++) {
                        if (receiver_address.contains(cityNames[i])) {
                            addr_provice.setText(provinceNames[k] + cityNames[i]);
                            // The strip removes as many leading characters as the region text has.
                            // For example, region "PC" and detail "PCStreet 9" become "Street 9".
                            if (addr_detail.getText().toString().trim().contains(provinceNames[k] + cityNames[i])) {
                                addr_detail.setText(addr_detail.getText().toString().trim().substring(addr_provice.length(), addr_detail.getText().toString().trim().length()));//去掉后面详细地址中的省市
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same checks and signing as updateNewAddr, but sends action "update" with the
     * "address_id" extra. The "is_default" extra must be present in edit mode, since equals() is
     * called on it.
     */
    private void updateOldAddr() {
        if (QUENENAME != null && handler != null) {
            final String receiver_name;
            final String receiver_address;
            final String receiver_phone;
            receiver_name = addr_name.getText().toString().trim();
            receiver_address = addr_provice.getText().toString() + addr_detail.getText().toString().trim();
            receiver_phone = addr_tel.getText().toString().trim();
            if (!FEString.isFine(receiver_name)) {
                Toast.makeText(getApplicationContext(), "姓名不能为空", Toast.LENGTH_SHORT).show();
                return;
            } else if (!isPhone(receiver_phone)) {
                Toast.makeText(getApplicationContext(), "电话格式不规范", Toast.LENGTH_SHORT).show();
                return;
            } else if (addr_provice.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "请选择地区", Toast.LENGTH_SHORT).show();
                return;
            } else if (addr_detail.getText().toString().trim().equals("")) {
                Toast.makeText(getApplicationContext(), "详细地址不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
            String app_ts = System.currentTimeMillis() + "";
            ProgressLoading.showLoading(AddNewAddr.this, AddNewAddr.this, action, getWindow());
            is_default = checkBox.isChecked() ? "1" : "0";
            // An address that was already the default stays default whatever the checkbox shows,
            // so this screen can only set the flag, never clear it.
            if (getIntent().getStringExtra("is_default").equals("1")) {
                is_default = "1";
            }
            if (addr_qq.getText().toString().trim().equals("")) {
                FEHttpRequest.PostJson(QUENENAME, "update_old_addr", handler, Fields.cache_expire_sec_0,
                        Fields.appUrl, "module", "address",
                        "action", "update",
                        "appid", Fields.appid,
                        "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + app_ts),
                        "app_ts", app_ts,
                        "access_token", sp.getString("id", ""),
                        "receiver_name", receiver_name,
                        "receiver_address", receiver_address,
                        "receiver_phone", receiver_phone,
                        "address_id", getIntent().getStringExtra("address_id"),
                        "is_default", is_default);
            } else {
                FEHttpRequest.PostJson(QUENENAME, "update_old_addr", handler, Fields.cache_expire_sec_0,
                        Fields.appUrl, "module", "address",
                        "action", "update",
                        "appid", Fields.appid,
                        "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + app_ts),
                        "app_ts", app_ts,
                        "access_token", sp.getString("id", ""),
                        "receiver_name", receiver_name,
                        "receiver_address", receiver_address,
                        "receiver_phone", receiver_phone,
                        "receiver_qq", addr_qq.getText().toString(),
                        "address_id", getIntent().getStringExtra("address_id"),
                        "is_default", is_default);
            }
        }

    }

    /**
     * Pre-selects the pickers by matching the original stored address from the intent, not the
     * current region text. A reopened popup therefore starts at the stored province and city in
     * edit mode, or at index 0 for a new address.
     */
    private void changeLocation() {
        ProvinceData provinceDate = new ProvinceData(getApplicationContext());
        int mProvinceIndex = 0;//选择的省所在位置
        int mCityIndex = 0;//选择的市所在位置
        provinceNames = provinceDate.getmProvinceDatas();
        String receiver_address = "";
        if (getIntent().getStringExtra("from").equals("edit")) {
            receiver_address = getIntent().getStringExtra("receiver_address");
        }
        if (FEString.isFine(receiver_address)) {
            for (int k = 0; k < provinceNames.length; k++) {
                list = provinceDate.getmCityDatas();
                map = list.get(k);
                cityNames = (String[]) map.get(provinceNames[k]);

                if (receiver_address.contains(provinceNames[k])) {
                    for (int i = 0; i < cityNames.length; i++) {
                        if (receiver_address.contains(cityNames[i])) {
                            mProvinceIndex = k;
                            mCityIndex = i;
                            // Setting k past the end and breaking leaves both loops at once,
                            // keeping the first province and city that match.
                            k = provinceNames.length;
                            break;
                        }
                    }
                }
            }
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.pop_dialog, null);

        final UINumberPicker picker1 = (UINumberPicker) view.findViewById(R.id.picker_gender1);//省选择器
        final UINumberPicker picker2 = (UINumberPicker) view.findViewById(R.id.picker_gender2);//市选择器
        UINumberPicker picker3 = (UINumberPicker) view.findViewById(R.id.picker_gender3);//隐藏
        // Blocking descendant focus stops the picker's inner text field from taking focus, so
        // values are chosen only by scrolling.
        picker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker3.setVisibility(View.GONE);

        picker2.setWrapSelectorWheel(false);//不循环滚动
        //初始化可选省
        picker1.setDisplayedValues(provinceDate.getmProvinceDatas());
        picker1.setMinValue(0);
        // The range is 0..length-1, matching the displayed array one to one.
        picker1.setMaxValue(provinceNames.length - 1);
        //设置默认显示
        picker1.setValue(mProvinceIndex);
        Log.d("logi", mProvinceIndex + "--+++--" + mCityIndex);
        //对应设置可选中的市
        list = provinceDate.getmCityDatas();
        map = list.get(mProvinceIndex);
        cityNames = (String[]) map.get(provinceDate.getmProvinceDatas()[mProvinceIndex]);
        picker2.setDisplayedValues(cityNames);
        picker2.setMinValue(0);
        picker2.setMaxValue(cityNames.length - 1);
        //设置默认显示
        picker2.setValue(mCityIndex);

        final PopupWindow popupWindow = showPopupWindow(view);

        picker1.setNumberPickerDividerColor(picker1);
        picker2.setNumberPickerDividerColor(picker2);

        // When the province changes, the city picker is refilled with that province's cities, and
        // cityNames is updated so the confirm button reads from the same array.
        picker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                //动态设置省和市的滑动范围
                picker2.setMaxValue(0);
                map = list.get(newVal);
                cityNames = (String[]) map.get(provinceNames[newVal]);
                picker2.setDisplayedValues(cityNames);
                picker2.setMinValue(0);
                picker2.setMaxValue(cityNames.length - 1);
            }
        });
        picker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                picker2.setValue(newVal);
            }
        });
        TextView tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the plain concatenation, e.g. province "P" and city "C" give "PC". This
                // is the same form that showLocation matches and strips.
                addr_provice.setText(provinceNames[picker1.getValue()] + cityNames[picker2.getValue()]);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Any 11-character string that passes FEString.isFine is accepted; digits are not checked.
     */
    public static boolean isPhone(String phones) {
        return FEString.isFine(phones) && phones.length() == 11;
    }

    /**
     * Shows the popup full width at the bottom of the window, anchored through the action view,
     * and dims the activity to alpha 0.4. The dismiss listener restores alpha 1, so confirm,
     * cancel and outside touches all undo the dimming.
     */
    private PopupWindow showPopupWindow(View view) {
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable with a background drawable lets a touch outside or the back key dismiss
        // the popup, which also triggers the dismiss listener.
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setAnimationStyle(R.style.add_new_style);
        popupWindow.showAtLocation((View) findViewById(R.id.action), Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.4f;
        getWindow().setAttributes(params);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
        return popupWindow;
    }

    // to Loginactivity
    private void toLoginActivity() {
        // Clears all "config" preferences, including the values used to sign requests, with a
        // synchronous commit. It then signs the analytics profile out, starts LoginActivity and
        // calls SysApplication's exit.
        cancelLoading();
        if (null != AddNewAddr.this) {
            SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // 清空
            editor.clear();
            editor.commit();
            //友盟统计登出
            MobclickAgent.onProfileSignOff();
            Intent intent = new Intent(AddNewAddr.this, LoginActivity.class);
            startActivity(intent);
            SysApplication.getInstance().exit();
        }
    }

    /**
     * Shared by every Handler path and by onDestroy, so a loading view opened by a submit is
     * always dismissed.
     */
    private void cancelLoading() {
        ProgressLoading.cancelLoading();
    }


    @Override
    public void onPause() {
        super.onPause();
        // onPageEnd and onPause pair with onPageStart and onResume below, timing this screen by
        // its class's simple name.
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    /**
     * Its initializer runs at construction, before onCreate, so it is false until the queue has
     * actually been started.
     */
    protected boolean isStartMessageQueue = false;

    @Override
    public void onDestroy() {
        // Dismisses any loading view first, then stops this instance's queue only if onCreate
        // started it.
        cancelLoading();
        if (isStartMessageQueue && QUENENAME != null) {
            FEMessageQueue.stopMessageQueue(QUENENAME);
        }
        super.onDestroy();
    }

}
