/*
 * Builds a page URL from the stored "id" and "secret" values, loads it in a Tencent X5 WebView,
 * and intercepts every navigation from that page. Links with the "jallevan" scheme are sent, by
 * host name, to a native screen or to MainActivity.checkGlobal. Links that contain both "wifi" and
 * "360" are only logged, and any other link loads again in the same WebView. A load error shows an
 * error image and sets errorIsShow, which errShowOrHide clears when the fragment is shown or
 * hidden. setActivity must run before the addOption and deleteOption actions or onHiddenChanged,
 * since these call main.
 */
package com.jallevan.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.ActivityDetail;
import com.jallevan.app.activity.AddChannel;
import com.jallevan.app.activity.JingCaiXQActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.activity.MainActivity;
import com.jallevan.app.activity.NewsDetail;
import com.jallevan.app.activity.ProvisionalActivity;
import com.jallevan.app.activity.WebViewActivity;
import com.jallevan.app.activity.discover.GoodsDetailActivity;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.utils.SysApplication;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;

import sccp.fecore.base.FEString;

public class FragmentJingCai extends Fragment{

    /**
     * Set once in onCreateView; the parameter of shouldOverrideUrlLoading and the local in
     * toProvisionalActivity hide this field inside those methods.
     */
    private String url;
    public WebView webView;
    /**
     * True only between onReceivedError and the next errShowOrHide call.
     */
    private boolean errorIsShow=false;
    private MainActivity main;
    private ImageView iv_error;
    /**
     * Request code for the AddChannel screen; onActivityResult reloads the page when it comes
     * back.
     */
    private int CODE_FROM_CHANNEL=1;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		// The anonymous WebViewClient captures sp and hands it to toLoginActivity for the "login"
		// action.
		SharedPreferences sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
		String access_token = sp.getString("id", "");
        String access_token_secret=sp.getString("secret","");

        // With no stored values, both arguments are empty strings.
        url=Tool.getJINGCAIUri(access_token,access_token_secret);

		View view=LayoutInflater.from(getActivity()).inflate(R.layout.fra_global1, null);
        webView= (WebView)view.findViewById(R.id.txWebview);

        iv_error=(ImageView)view.findViewById(R.id.iv_error);
        iv_error.setVisibility(View.GONE);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // setMixedContentMode exists only from API 21, so older devices keep the WebView default.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            // An HTTPS page loads no plain-HTTP parts
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient(){
        });

        WebViewClient webViewClient=new WebViewClient() {

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest,WebResourceResponse webResourceResponse) {
                Log.d("logd",getClass().getName()+"onReceivedHttpError");
            }

            // Always returns true, so the WebView never follows a link by itself; each URL is
            // either handled natively or passed to webView.loadUrl below.
            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {

                Uri uri=Uri.parse(url);
                Log.d("logd",uri.toString());

                //360劫持处理
                if(uri.toString().contains("wifi") && uri.toString().contains("360")){
                    Log.d("logd","劫持内部:"+uri.toString());
                }else{

                    if(TextUtils.equals(uri.getScheme(),"jallevan")){
                        String action=uri.getHost();
                        Log.d("logd","JC-action:"+action);
                        // A host that matches no case does nothing, and the link is still
                        // consumed.
                        switch (action) {
                            case "gameDetail":

                                toGameXQ(uri);

                                break;
                            case "addOption":
                                // addOption and deleteOption both lead to the same checkGlobal
                                // call.
                                main.checkGlobal();
                                break;
                            case "deleteOption":
                                main.checkGlobal();
                                break;
                            case "addChannel":
                                if(getActivity()!=null){
                                    // Starting the screen for a result makes onActivityResult
                                    // reload the page when AddChannel closes.
                                    startActivityForResult(new Intent(getActivity(), AddChannel.class),CODE_FROM_CHANNEL);
                                }
                                break;

                            case "bannerToGame":
                               toGameXQ(uri);
                                break;
                            case "bannerToArticle":
                                toNewsDetail(uri);
                                break;
                            case "bannerToActivity":
                                toActivityDetail(uri);
                                break;
                            case "bannerToWeb":
                                toWebView(uri);
                                break;
                            case "bannerToGood":
                                toGoodActivity(uri);
                                break;
                            case "bannerToProvisionalActivity":
                                toProvisionalActivity(uri);
                                break;

                            case "login":
                                toLoginActivity(sp);
                                break;
                        }

                    }else {
                        // Here url is the link being followed, not the field, and webView is the
                        // fragment's field, because the parameter is named wv.
                        webView.loadUrl(url);
                    }
                }
                return true;

            }

            @Override
            public void onReceivedError(WebView webView, int errorCode,String description, String failingUrl) {

                // The X5 cache is cleared only while the fragment is attached, because the call
                // needs a Context.
                if(getActivity()!=null){
                    QbSdk.clearAllWebViewCache(getActivity(), true);
                }

                // The flag lets errShowOrHide hide the image again later.
                iv_error.setVisibility(View.VISIBLE);
                errorIsShow=true;
                Log.d("logd",getClass().getName()+"onReceivedError");
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler,SslError sslError) {
                // Cancelling stops the load of a page whose certificate fails instead of going on.
                sslErrorHandler.cancel();
            }
        };

        //设置WebViewClient
        webView.setWebViewClient(webViewClient);

        webView.loadUrl(url);
        Log.d("logd",url);

        return view;
    }
    /**
     * Reads the url query parameter, then the image parameter inside that nested url, then wenan
     * decoded once more as UTF-8. Any exception is sent to Bugly, and the values read before it
     * are kept.
     */
    private void toProvisionalActivity( Uri uri) {

        String url="";
        String wenan="";
        String imageUrl="";

        try{
            url=uri.getQueryParameter("url");
            Uri imgUri=Uri.parse(url);
            imageUrl=imgUri.getQueryParameter("image");

            wenan=URLDecoder.decode(uri.getQueryParameter("wenan"),"UTF-8");
        }catch (Throwable e){
            CrashReport.postCatchedException(e);
            Log.e("logd",e.toString());
        }


        // If url was missing, the screen is not opened; wenan and imageUrl may still be empty or
        // null here.
        if(getActivity()!=null && url!=null){

            Intent intentDetail=new Intent(getActivity(), ProvisionalActivity.class);

            intentDetail.putExtra("url",url);
            intentDetail.putExtra("wenan",wenan);
            intentDetail.putExtra("imageUrl",imageUrl);

            startActivity(intentDetail);
        }
    }
    /**
     * Clears every stored preference, including the id and secret used to build the page URL,
     * signs the Umeng profile off, and opens LoginActivity before calling
     * SysApplication.getInstance().exit().
     */
    private void toLoginActivity(SharedPreferences sp) {
        if(getActivity()!=null){
            if(sp!=null){
                SharedPreferences.Editor editor = sp.edit();
                editor.clear();
                // commit writes synchronously, so the values are gone before the login screen
                // starts.
                editor.commit();
            }
            MobclickAgent.onProfileSignOff();
            if(getActivity()!=null){
                startActivity(new Intent(getActivity(), LoginActivity.class));
                SysApplication.getInstance().exit();
            }
        }
    }
    /**
     * The url parameter is passed as is and may be null if the link has none.
     */
    private void toWebView(Uri uri) {
        String url=uri.getQueryParameter("url");//打开详情
        Log.d("logd","参数url:"+url);
        if(getActivity()!=null){
            Intent intentDetail=new Intent(getActivity(), WebViewActivity.class);
            intentDetail.putExtra("url",url);
            startActivity(intentDetail);
        }
    }
    /**
     * goods_id is passed on as read, null included.
     */
    private void toGoodActivity(Uri uri) {
        String goods_id=uri.getQueryParameter("goods_id");//打开详情
        Log.d("logd","goods_id:"+goods_id);
        if(getActivity()!=null){
            Intent intentDetail=new Intent(getActivity(), GoodsDetailActivity.class);
            intentDetail.putExtra("goods_id",goods_id);
            startActivity(intentDetail);
        }
    }
    private void toNewsDetail(Uri uri) {
        String activity_id=uri.getQueryParameter("activity_id");//打开详情
        String article_id=uri.getQueryParameter("article_id");//打开详情
        Log.d("logd","article_id:"+article_id);

        if(getActivity()!=null){
            // Any id that FEString.isFine rejects becomes "none", so both extras are always
            // non-null strings.
            if(!FEString.isFine(activity_id)) activity_id="none";
            if(!FEString.isFine(article_id)) article_id="none";
            Intent intentDetail=new Intent(getActivity(), NewsDetail.class);
            intentDetail.putExtra("activity_id",activity_id);
            intentDetail.putExtra("article_id",article_id);
            startActivity(intentDetail);
       }
    }
    /**
     * Works like toNewsDetail but opens ActivityDetail.
     */
    private void toActivityDetail(Uri uri) {
        String activity_id=uri.getQueryParameter("activity_id");//打开详情
        String article_id=uri.getQueryParameter("article_id");//打开详情
        if(getActivity()!=null){
            if(!FEString.isFine(activity_id)) activity_id="none";
            if(!FEString.isFine(article_id)) article_id="none";
            Intent intentDetail=new Intent(getActivity(), ActivityDetail.class);
            intentDetail.putExtra("activity_id",activity_id);
            intentDetail.putExtra("article_id",article_id);
            startActivity(intentDetail);
        }
    }
    private void toGameXQ(Uri uri) {
        String game_id=uri.getQueryParameter("game_id");//打开详情
        if(getActivity()!=null){
            // A missing game_id shows a toast instead of opening the detail screen.
            if( game_id==null){
                Toast.makeText(getActivity().getApplicationContext(),"game_id为null",Toast.LENGTH_SHORT).show();
            }else{
                Intent intentDetail=new Intent(getActivity(), JingCaiXQActivity.class);
                intentDetail.putExtra("game_id",game_id);

                startActivity(intentDetail);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page reloads for any resultCode, a cancelled AddChannel screen included.
        if(CODE_FROM_CHANNEL==requestCode) {
            Log.d("logd","--reload");
            if(webView!=null){
                webView.reload();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(webView!=null){
            //显示状态变化时更新页面竞猜选项状态
            errShowOrHide();
            // Calls the page's own JavaScript function action.changeGuessOptionStatus to refresh
            // the guess option states.
            webView.loadUrl("javascript:action.changeGuessOptionStatus()");
            main.checkGlobal();
        }
    }
    /**
     * Acts only after a load error: it shows the WebView, hides the error image and resets the
     * flag, so a second call does nothing.
     */
    public void errShowOrHide(){
        if(iv_error!=null && errorIsShow){
            webView.setVisibility(View.VISIBLE);
            iv_error.setVisibility(View.GONE);
            errorIsShow=false;
        }
    }
    public void setActivity(MainActivity activity){
        main = activity;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Before onCreateView there is no WebView, so neither the JavaScript call nor onPageStart
        // runs.
        if(webView!=null){
            webView.loadUrl("javascript:action.changeGuessOptionStatus()");
            // The page name must match the one in onPause for Umeng to pair start and end.
            MobclickAgent.onPageStart("FragmentJIngCai");
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FragmentJIngCai");
    }

}
