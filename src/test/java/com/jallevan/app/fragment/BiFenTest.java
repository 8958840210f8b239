package com.jallevan.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;
import com.jallevan.app.activity.MainActivity;
import com.jallevan.app.adapter.GlobalAdapter;
import com.jallevan.app.adapter.GlobalChildAdapter;
import com.jallevan.app.adapter.GlobalOptionAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/** Issue 11: the scores tab, its days from the calendar and the week strip, its category filter (J19). */
@RunWith(RobolectricTestRunner.class)
public class BiFenTest {
	@Before
	public void setUp() {
		TestSupport.backend();
		TestSupport.signIn(TestSupport.PHONE);
	}

	static String day(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void theScoresTabListsTheResultsOfTheChosenDay() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.fl_bifen).performClick();
		TestSupport.waitFor(() -> main.getSupportFragmentManager().getFragments().size() > 1, 10000);
		FragmentBiFen_Test f = (FragmentBiFen_Test) main.getSupportFragmentManager().getFragments().get(1);
		ExpandableListView list = f.global_list;
		// today's game has no result yet: the code says so
		TestSupport.waitFor(() -> "当前日期没有已颁布结果的比赛".equals(ShadowToast.getTextOfLatestToast()), 10000);

		// yesterday from the month calendar (from the week strip when the calendar starts on today)
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		f.init_calendar.performClick();
		int cell = -1;
		for (int i = 0; i < 42; i++) if (day(f.date_time.get(i)).equals(day(yesterday))) cell = i;
		if (cell < 0) {
			f.calendar.dismiss();
			f.calendar_last.performClick();
			f.d7.performClick();
		} else {
			f.calendar.getContentView().findViewById(main.getResources().getIdentifier("day" + (cell + 2), "id", main.getPackageName())).performClick();
		}
		assertEquals(day(yesterday), f.calendar_time.getText().toString());
		TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && f.adapter.getGroupCount() == 2, 10000);
		View game = f.adapter.getGroupView(0, false, null, list);
		assertEquals("Alpha vs Bravo", text(game, R.id.title));
		TextView win = (TextView) ((android.view.ViewGroup) game.findViewById(R.id.linear_textviews)).getChildAt(0).findViewById(R.id.option_win);
		assertEquals("赢", win.getText().toString());
		assertEquals(View.VISIBLE, win.getVisibility());
		assertEquals("竞猜取消", text(f.adapter.getChildView(0, 0, false, null, list), R.id.child_win));
		// a result opens its match
		list.performItemClick(game, 0, 0);
		assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("game_id"));

		// today, from the strip, has no result yet: yesterday's games leave; then back to yesterday
		int slot = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		if (slot == 0) f.calendar_next.performClick();
		f.ds.get(slot).performClick();
		TestSupport.waitFor(() -> f.bifen_empty.getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE, 10000);
		if (slot == 0) f.calendar_last.performClick();
		f.ds.get((slot + 6) % 7).performClick();
		TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE, 10000);

		// the category filter: position 0 is all, then the server's categories
		f.calendar_btn.performClick();
		TestSupport.waitFor(() -> f.category_popup != null, 10000);
		ListView categories = (ListView) f.category_popup.getContentView();
		assertEquals("LOL", ((java.util.Map<?, ?>) categories.getItemAtPosition(2)).get("game_category_name"));
		categories.performItemClick(null, 2, 2);
		TestSupport.waitFor(() -> f.adapter.getGroupCount() == 1, 10000);
		assertEquals("Comet vs Delta", text(f.adapter.getGroupView(0, false, null, list), R.id.title));

		// a day a week earlier, from the strip, has no games: the empty view
		f.calendar_last.performClick();
		f.ds.get(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1).performClick();
		TestSupport.waitFor(() -> f.bifen_empty.getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE, 10000);
	}

	static HashMap<String, String> row(String main, String children) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("title", "Alpha vs Bravo");
		hm.put("obj_main_guess", main);
		hm.put("lst_child_guess", children);
		hm.put("isPressed", "no");
		hm.put("game_id", "1");
		return hm;
	}

	/** The other version's result adapters, which no screen starts, give every row a view. */
	@Test
	public void theGlobalAdaptersBindIncompleteRows() {
		Activity a = Robolectric.setupActivity(Activity.class);
		ListView parent = new ListView(a);
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		rows.add(row("{\"win_option\":\"1\",\"option_count\":\"2\",\"option_title_1\":\"Alpha\",\"option_title_2\":\"Bravo\"}",
				"[{\"win_option\":\"-1\",\"option_count\":\"2\",\"option_title_1\":\"Alpha\"}]"));
		rows.add(row(null, null));
		GlobalAdapter global = new GlobalAdapter(a, rows);
		View first = global.getView(0, null, parent);
		assertEquals(2, ((ListView) first.findViewById(R.id.option_list)).getAdapter().getCount());
		// the child guess lacks its second title: its first option still lists
		assertEquals(1, ((ListView) first.findViewById(R.id.option_child_list)).getAdapter().getCount());
		// a row without its main guess
		assertEquals("Alpha vs Bravo", text(global.getView(1, null, parent), R.id.title));

		ArrayList<HashMap<String, String>> options = new ArrayList<HashMap<String, String>>();
		options.add(new HashMap<String, String>());
		options.get(0).put("game_id", "1");
		assertNotNull(new GlobalOptionAdapter(a, options, 1).getView(0, null, parent));
		options.get(0).clear();
		assertNotNull(new GlobalChildAdapter(a, options).getView(0, null, parent));
	}
}
