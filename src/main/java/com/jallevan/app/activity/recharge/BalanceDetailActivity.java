/*
 * Shows the signed-in user's wallet transaction history in a vertical list loaded from the server.
 * onCreate starts a message queue named after this instance, builds the views and the Handler,
 * then sends the first request. checkDetail posts a signed request on that queue, and the Handler
 * reads the reply and passes the detail array to initData, which rebuilds the shared row list the
 * adapter draws. Scrolling to the bottom adds 20 to page_size and requests again; each request
 * carries the larger page_size and no offset. Login-related error codes wipe the stored config and
 * open the login screen, and onDestroy stops the queue.
 */
package com.jallevan.app.activity.recharge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.adapter.BalanceDetailAdapter;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SysApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

/**
 * 账户明细
 */
public class BalanceDetailActivity extends BaseActivity{
    private RecyclerView recyclerView;
    private TextView title;
    private Handler handler;
    private LinearLayout ll_no_data;
    private LinearLayout ll_show_error_page;
    private BalanceDetailAdapter adapter;
    /**
     * Row data as string maps; this same instance is handed to adapter.setList, and initData
     * clears and refills it in place instead of replacing it.
     */
    private List<Map<String,String >> list=new ArrayList<>();
    /**
     * Row count sent as page_size; starts at 20 and grows by 20 each time the list reaches its
     * end, e.g. 20, then 40, then 60.
     */
    private int page_size=20;
    private Map<String,String> map;
    /**
     * Queue name built in onCreate; checkDetail sends nothing while it is null.
     */
    private String QUENENAME=null;
    /**
     * Set once the queue has started, so onDestroy stops only a queue that was actually started.
     */
    protected boolean isStartMessageQueue=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recyclerview_list);
        SysApplication.getInstance().addActivity(this);
        // Class name plus hashCode gives each instance its own queue name for its requests.
        QUENENAME=this.getClass().getName()+this.hashCode();
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue=true;
        initView();
        // The Handler must exist before checkDetail runs, because checkDetail returns without
        // sending anything while handler is null.
        initHandler();
        checkDetail(page_size);
    }
    private void initView() {
        recyclerView=(RecyclerView)findViewById(R.id.recyclerView);
        title=(TextView)findViewById(R.id.title);
        title.setText("账户明细");
        ll_no_data=(LinearLayout)findViewById(R.id.ll_show_no_data);
        ll_show_error_page=(LinearLayout)findViewById(R.id.ll_show_error_page);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter=new BalanceDetailAdapter(this);
        adapter.setList(list);
        recyclerView.setAdapter(adapter);
        // Each onScrolled call that finds the list at its bottom adds 20 to page_size and sends a
        // new request for the larger count.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (isSlideToBottom(recyclerView)){
                    page_size+=20;
                    checkDetail(page_size);
                }
            }
        });
    }
    /**
     * The list is at its bottom when visible extent plus scroll offset reaches the total range,
     * e.g. extent 800 + offset 1200 >= range 2000 gives true; a null view gives false.
     */
    protected boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null){
            return false;
        }
        if (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset()
                >= recyclerView.computeVerticalScrollRange()){
            return true;
        }
        return false;
    }
    /**
     * Row count from before the current refill, compared with the new array length to tell whether
     * a larger page_size brought any new rows.
     */
    int listLength=0;
    /**
     * A null or empty array hides the list and shows the no-data view; otherwise every entry is
     * turned into a row map and the adapter is told to redraw.
     */
    private void initData(JSONArray lstWalletDetail) {
        listLength=list.size();
        list.clear();
        if (lstWalletDetail==null){
            recyclerView.setVisibility(View.GONE);
            ll_no_data.setVisibility(View.VISIBLE);
        }else if (lstWalletDetail.length()<=0){
            recyclerView.setVisibility(View.GONE);
            ll_no_data.setVisibility(View.VISIBLE);
        }else{
            for (int i = 0; i <lstWalletDetail.length() ; i++) {
                try {
                    JSONObject jsonObject = lstWalletDetail.getJSONObject(i);
                    // Any field missing from an entry is read as the string "none" rather than
                    // failing the row.
                    String id = FEJson.GetStringDefault(jsonObject, "none", "id");
                    String amount = FEJson.GetStringDefault(jsonObject, "none", "amount");
                    String type = FEJson.GetStringDefault(jsonObject, "none", "type");
                    String action = FEJson.GetStringDefault(jsonObject, "none", "action");
                    String action_day = FEJson.GetStringDefault(jsonObject, "none", "action_day");
                    String action_time = FEJson.GetStringDefault(jsonObject, "none", "action_time");
                    String note = FEJson.GetStringDefault(jsonObject, "none", "note");
                    map = new HashMap<>();
                    map.put("action_day",action_day);
                    map.put("action_time",action_time);
                    map.put("amount",amount);
                    map.put("note",note);
                    // Only when the new array has exactly as many rows as before (a larger request
                    // brought nothing new) is the last row flagged "footer" = "yes"; e.g. 35 rows
                    // before and 35 returned marks row 34. On the first load listLength is 0, so
                    // every row gets "no".
                    if (listLength==lstWalletDetail.length()&&i==lstWalletDetail.length()-1){
                        map.put("footer","yes");
                    }else{
                        map.put("footer","no");
                    }
                    list.add(map);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.setList(list);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Builds the signature as the MD5 of the stored secret, Fields.app_secret and the current time
     * in milliseconds, and sends that same time as app_ts; the stored "id" goes out as
     * access_token. Missing preferences become empty strings, and the reply comes back to handler
     * tagged "check_wallet_detail".
     */
    private void checkDetail(int pageSize) {
        if (QUENENAME==null||handler==null){
            return;
        }
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        String ts=System.currentTimeMillis()+"";
        String sign=FEString.stringMD5(sp.getString("secret","")+Fields.app_secret+ts);
        String id=sp.getString("id","");
        FEHttpRequest.PostJson(QUENENAME,"check_wallet_detail",handler,
                Fields.cache_expire_sec_0,Fields.appUrl,"module", "wallet", "action", "list_detail", "appid", Fields.appid, "app_signature",sign,"app_ts",ts,"access_token",id,"page_size",pageSize+"");
    }
    /**
     * Any message whose what is not FEHttpRequest.RequestHandlerMessageId shows the network error
     * toast. A reply counts only when both code and msg are present, non-empty and not the "none"
     * default; otherwise it is also shown as a network error.
     */
    private void initHandler() {
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (FEHttpRequest.RequestHandlerMessageId!=msg.what){
                    Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_LONG).show();
                    return;
                }
                FEHttpContent feHttpContent= (FEHttpContent)msg.obj;
                JSONObject json=feHttpContent.jsonObject;
                if (feHttpContent==null){
                    Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_LONG).show();
                    return;
                }else if (json==null){
                    Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_LONG).show();
                    return;
                }else{
                    String code=FEJson.GetStringDefault(json,"none","code");
                    String message=FEJson.GetStringDefault(json,"none","msg");
                    // Reads data.lst_wallet_detail, giving null when absent, which initData shows
                    // as the no-data view.
                    JSONArray lstWalletDetail=FEJson.GetJSONArrayDefault(json,null,"data","lst_wallet_detail");
                    Log.d("logd","json = "+json);
                    Log.d("logd","code:"+code);
                    Log.d("logd","message:"+message);
                    if (!TextUtils.isEmpty(code)&&!TextUtils.isEmpty(message)){
                        if (!TextUtils.equals(code,"none")&&!TextUtils.equals(message,"none")){
                            switch (code){
                                // Code "0" is the only success path; codes -9998, -100, -101,
                                // -9999 and 10000 show a toast and force a new login, the other
                                // listed codes only show a toast, and any unlisted code shows the
                                // server message followed by the code.
                                case "0":
                                    initData(lstWalletDetail);
                                    break;
                                case "9000":
                                    Toast.makeText(getApplication(),"未定义的返回码",Toast.LENGTH_SHORT).show();
                                    break;
                                case "-999999998":
                                    Toast.makeText(getApplication(),"未知异常",Toast.LENGTH_SHORT).show();
                                    break;
                                case "-999999999":
                                    Toast.makeText(getApplication(),"模块不存在",Toast.LENGTH_SHORT).show();
                                    break;
                                case "-999999997":
                                    Toast.makeText(getApplication(),"模块方法未定义",Toast.LENGTH_SHORT).show();
                                    break;
                                case "-9998":
                                    Toast.makeText(getApplication(),"无效的app_signature",Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-100":
                                    Toast.makeText(getApplication(),"无效的appid",Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-101":
                                    Toast.makeText(getApplication(),"appid被禁止",Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-9999":
                                    Toast.makeText(getApplication(),"无效的access_token",Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "10000":
                                    Toast.makeText(getApplication(),"无效用户",Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "140000":
                                    Toast.makeText(getApplication(),"新增钱包失败"+code,Toast.LENGTH_SHORT).show();
                                    break;
                                case "140001":
                                    Toast.makeText(getApplication(),"更新钱包失败"+code,Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    Toast.makeText(getApplication(),message+""+code,Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }else{
                            Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }else{
                        Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
        };
    }
    /**
     * Clears every key in the "config" preferences, including the secret and id used to sign
     * requests; commit writes synchronously, so they are gone before LoginActivity starts. It then
     * signs the analytics profile off and calls SysApplication's exit after starting the login
     * screen.
     */
    private void toLoginActivity() {
        if (this==null){
            return;
        }
        SharedPreferences sp=this.getSharedPreferences("config",Context. MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.clear();
        editor.commit();
        MobclickAgent.onProfileSignOff();
        startActivity(new Intent(this, LoginActivity.class));
        SysApplication.getInstance().exit();
    }
    /**
     * Ends analytics page timing under the simple class name, which must match the name onResume
     * starts it with.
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
        if (isStartMessageQueue){
            if (QUENENAME!=null){
                FEMessageQueue.stopMessageQueue(QUENENAME);
            }
        }
        super.onDestroy();
    }
}
