/*
 * Parses the whole raw table once, in the constructor, filling the names array and the city list
 * in step so that a province keeps the same index in both. The getters hand out those same
 * objects.
 */
package com.jallevan.app.utils;

import android.content.Context;

import com.jallevan.app.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The province/city table of the address picker, read from res/raw/province: one line a province,
 * "province:city,city,...". Entry k of getmCityDatas() maps provinceNames[k] to its cities.
 */
public class ProvinceData {
	private String[] mProvinceDatas;
	private List<Map<String, Object>> mCityDatas = new ArrayList<Map<String, Object>>();

	public ProvinceData(Context context) {
		List<String> provinces = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.province), "UTF-8"));
			for (String line; (line = in.readLine()) != null; ) {
				int i = line.indexOf(':');
				// A line with no colon, or one that starts with it, has no province name and is
				// skipped in both lists, so the indexes stay aligned.
				if (i <= 0) continue;
				Map<String, Object> map = new HashMap<String, Object>();
				// Everything after the first colon is split on commas: "A:x,y" maps A to {x, y},
				// and "A:" gives one empty city.
				map.put(line.substring(0, i), line.substring(i + 1).split(","));
				provinces.add(line.substring(0, i));
				mCityDatas.add(map);
			}
			in.close();
		} catch (Exception e) {
			// Any read or decoding failure aborts construction instead of leaving a half-filled
			// table.
			throw new IllegalStateException("province table", e);
		}
		mProvinceDatas = provinces.toArray(new String[provinces.size()]);
	}

	public String[] getmProvinceDatas() {
		return mProvinceDatas;
	}

	public List<Map<String, Object>> getmCityDatas() {
		return mCityDatas;
	}
}
