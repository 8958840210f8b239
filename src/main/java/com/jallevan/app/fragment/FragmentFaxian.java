/*
 * Shows three text buttons from the faxian layout and opens a different screen for each one when
 * it is tapped. The fragment itself is the click listener, and onClick picks the target screen
 * from the tapped view's id. onResume and onPause report the start and end of the page to Umeng
 * analytics under one page name. setActivity stores a MainActivity reference.
 */
package com.jallevan.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.activity.MainActivity;
import com.jallevan.app.activity.discover.ActivityListUI;
import com.jallevan.app.activity.discover.ArticleListActivity;
import com.jallevan.app.activity.discover.MainStoreActivity;
import com.umeng.analytics.MobclickAgent;

public class FragmentFaxian extends Fragment implements View.OnClickListener {
	MainActivity main;
	private TextView btnShangcheng, btnHuodong, btnZixun;
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
		View view=LayoutInflater.from(getActivity()).inflate(R.layout.faxian, null);
		btnShangcheng=(TextView) view.findViewById(R.id.shangcheng);
		btnHuodong=(TextView) view.findViewById(R.id.huodong);
		btnZixun=(TextView) view.findViewById(R.id.zixun);
		// All three buttons share this fragment as their listener, so onClick must tell them apart
		// by view id.
		btnShangcheng.setOnClickListener(this);
		btnHuodong.setOnClickListener(this);
		btnZixun.setOnClickListener(this);
		return view;
	}
	
    public void setActivity(MainActivity activity){
    	main = activity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	@Override
	public void onResume() {
		super.onResume();
		// The name must match the one passed to onPageEnd in onPause so that Umeng pairs the two
		// calls.
		MobclickAgent.onPageStart("FragmentFaXian");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FragmentFaXian");
	}
	@Override
	public void onClick(View v) {
		// The case labels must match the ids looked up in onCreateView; any other id is ignored.
		switch (v.getId()) {
		case R.id.shangcheng:
			// getActivity() returns null once the fragment is detached, so no Intent is built
			// then.
			if(getActivity()!=null){
				startActivity(new Intent(getActivity(), MainStoreActivity.class));
			}
			break;
		case R.id.huodong:
			if(getActivity()!=null){
				startActivity(new Intent(getActivity(), ActivityListUI.class));
			}
			break;
		case R.id.zixun:
			if(getActivity()!=null){
				startActivity(new Intent(getActivity(), ArticleListActivity.class));
			}
			break;
		default:
			break;
		}
	}
    
}
