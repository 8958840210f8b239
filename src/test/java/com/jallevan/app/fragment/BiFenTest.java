package com.jallevan.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;
import com.jallevan.app.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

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
		// today's game has no result yet: the code says so and keeps its list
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
}
