/*
 * Drives the discover tab and the screens it leads to under Robolectric, against the local backend
 * that each test starts and signs into with the test phone. Each test builds an activity, clicks
 * views or feeds it an intent, then polls with TestSupport.waitFor until the asynchronous server
 * reply has reached the views. It then checks the intents started, the URL the web view loaded,
 * and the HTML fetched from that URL with TestSupport.page. checkDetail is shared by the activity
 * and article detail tests, scrollToEnd stands for a fling to the bottom of a list, and webView
 * unwraps the SDK web view so its shadow can be read.
 */
package com.jallevan.app.activity.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;
import com.jallevan.app.activity.AboutActivity;
import com.jallevan.app.activity.MainActivity;
import com.jallevan.app.activity.ActivityDetail;
import com.jallevan.app.activity.NewsDetail;
import com.jallevan.app.activity.ProvisionalActivity;
import com.jallevan.app.activity.WebViewActivity;
import com.jallevan.app.utils.Fields;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import backend.Discover;

/** Issue 12 (J20-J23): the discover tab, activities, news, campaign, web and about pages. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
	@Before
	public void setUp() {
		// Every screen here fetches from the server during setup, so the backend must be up and a
		// user signed in before any activity is built; the detail pages later expect the signed-in
		// name.
		TestSupport.backend();
		TestSupport.signIn(TestSupport.PHONE);
	}

	/** J20: the discover tab of the home opens the store, the activities and the news. */
	@Test
	public void discoverTabOpensItsScreens() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.fl_faxian).performClick();
		// The tab's content appears after the click, so the test waits until the activities button
		// exists before it clicks anything inside it.
		TestSupport.waitFor(() -> main.findViewById(R.id.huodong) != null, 10000);
		// Drops intents started during setup and by the tab switch, so that each
		// getNextStartedActivity in the loop returns only the intent of its own click.
		shadowOf(main).clearNextStartedActivities();
		// ids and screens are parallel arrays: clicking the i-th button must start the i-th
		// activity class.
		int[] ids = {R.id.shangcheng, R.id.huodong, R.id.zixun};
		Class<?>[] screens = {MainStoreActivity.class, ActivityListUI.class, ArticleListActivity.class};
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** J21: the activity list opens an activity; its header, page and share come from the server. */
	@Test
	public void activityListOpensDetail() throws Exception {
		ActivityListUI list = Robolectric.setupActivity(ActivityListUI.class);
		ListView lv = list.findViewById(R.id.listview);
		// Waits for the server's three activities; a click before the adapter is filled would find
		// no row.
		TestSupport.waitFor(() -> lv.getAdapter().getCount() == 3, 10000);
		// Position 1 is the second row, which carries the activity id 302 checked below.
		lv.performItemClick(null, 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals("302", open.getStringExtra("activity_id"));

		ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class, open).setup().get();
		checkDetail(detail, "Finals week", "/page/activity?");
	}

	/** J22: the news list opens an article; its header, page and share come from the server. */
	@Test
	public void articleListOpensNewsDetail() throws Exception {
		ArticleListActivity list = Robolectric.setupActivity(ArticleListActivity.class);
		ListView lv = list.findViewById(R.id.listview);
		TestSupport.waitFor(() -> lv.getAdapter().getCount() == 10, 10000);
		// getView builds row 0 directly from the adapter, so its title can be read without laying
		// the list out.
		assertEquals("Spring finals: the bracket is set", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.title)).getText());
		lv.performItemClick(null, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals("112", open.getStringExtra("article_id"));

		NewsDetail detail = Robolectric.buildActivity(NewsDetail.class, open).setup().get();
		checkDetail(detail, "Spring finals: the bracket is set", "/page/article?");
	}

	/** The header fills from short_detail; the signed page shows the body; share opens its popup once the page is loaded. */
	private void checkDetail(Activity detail, String title, String page) throws Exception {
		TextView name = detail.findViewById(R.id.name);
		// The header is filled from the server's reply, so non-empty name text shows that the
		// reply has arrived.
		TestSupport.waitFor(() -> name.getText().length() > 0, 10000);
		android.webkit.WebView web = webView(detail);
		String url = shadowOf(web).getLastLoadedUrl();
		// The URL is passed as the assertion message, so a failure shows what was actually loaded.
		assertTrue(url, url.startsWith(Fields.pageUrl) && url.contains(page));
		// Fetches the page from the backend, so the checked HTML is what the server renders for
		// this signed URL, including the signed-in user's name.
		String html = TestSupport.page(url);
		assertTrue(html, html.contains(title) && html.contains("Signed in as player1"));

		// Share is clicked before the page has finished; no popup window may exist yet, so this
		// check must come before any other popup is opened.
		detail.findViewById(R.id.action).performClick();
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// Robolectric does not run page loads, so onPageFinished is called by hand on the client
		// the activity installed; only after this does share open its popup.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		detail.findViewById(R.id.action).performClick();
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	/** J23: a banner's campaign page gets the user id, a banner's web page and the about page show. */
	@Test
	public void campaignWebAndAboutPages() throws Exception {
		// The banner intent carries the campaign URL and, under "wenan", the title text shown once
		// the page has loaded.
		Intent campaign = new Intent(RuntimeEnvironment.getApplication(), ProvisionalActivity.class)
				.putExtra("url", Fields.pageUrl + "/campaign?activity_id=301").putExtra("wenan", "Guess now");
		ProvisionalActivity p = Robolectric.buildActivity(ProvisionalActivity.class, campaign).setup().get();
		String url = shadowOf(webView(p)).getLastLoadedUrl();
		// The expected URL is the given one with &uid=1001 appended, 1001 being the signed-in
		// user's id.
		assertEquals(Fields.pageUrl + "/campaign?activity_id=301&uid=1001", url);
		assertTrue(TestSupport.page(url).contains("Your user id: <b id='uid'>1001</b>"));
		shadowOf(webView(p)).getWebViewClient().onPageFinished(webView(p), url);
		assertEquals("Guess now", ((TextView) p.findViewById(R.id.my_title)).getText().toString());
		p.findViewById(R.id.action).performClick();
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		Intent web = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", Fields.pageUrl + "/article?article_id=105");
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		assertEquals(Fields.pageUrl + "/article?article_id=105", shadowOf(webView(w)).getLastLoadedUrl());

		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		// The about screen picks its own URL; only the HTML fetched from it is checked.
		assertTrue(TestSupport.page(shadowOf(webView(about)).getLastLoadedUrl()).contains("<title>About</title>"));
	}

	/** Scrolling to the end asks for 10 more until fewer come back, then shows the footer; a pull refresh goes back to 10. */
	@Test
	public void pagingGrowsTheList() {
		ArticleListActivity list = Robolectric.setupActivity(ArticleListActivity.class);
		ListView lv = list.findViewById(R.id.listview);
		TestSupport.waitFor(() -> lv.getAdapter().getCount() == 10, 10000);
		// First scroll: the list holds 10, asks for 10 more and gets 2, so the count becomes 12.
		scrollToEnd(lv);
		TestSupport.waitFor(() -> lv.getAdapter().getCount() == 12, 10000);
		scrollToEnd(lv);
		// Fewer than 10 came back, so the second scroll adds only the footer row: 12 + 1 = 13,
		// checked at once without waiting for a reply.
		assertEquals(13, lv.getAdapter().getCount());
		// Position 12 is the footer: its bottom text shows and its item layout is gone.
		View footer = lv.getAdapter().getView(12, null, lv);
		assertEquals(View.VISIBLE, footer.findViewById(R.id.bottom_text).getVisibility());
		assertEquals(View.GONE, footer.findViewById(R.id.ll_item).getVisibility());

		((SwipeRefreshLayout.OnRefreshListener) list).onRefresh();
		TestSupport.waitFor(() -> lv.getAdapter().getCount() == 10, 10000);
	}

	/** No activities: the list hides and the no-data view shows (not the error page). */
	@Test
	public void emptyListShowsNoData() {
		// Empties the backend's activity list before the screen is built, so its first fetch
		// returns no rows.
		Discover.activities.clear();
		ActivityListUI list = Robolectric.setupActivity(ActivityListUI.class);
		TestSupport.waitFor(() -> list.findViewById(R.id.ll_show_no_data).getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.GONE, list.findViewById(R.id.swipe_refresh).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.ll_show_error_page).getVisibility());
	}

	/** An article that does not exist closes its screen with the server's message; an activity only says so. */
	@Test
	public void detailThatDoesNotExist() throws Exception {
		Intent news = new Intent(RuntimeEnvironment.getApplication(), NewsDetail.class).putExtra("article_id", "999");
		NewsDetail n = Robolectric.buildActivity(NewsDetail.class, news).setup().get();
		TestSupport.waitFor(n::isFinishing, 10000);
		// The expected toast joins the server's message and the number 60101 with no separator.
		assertEquals("no such article60101", ShadowToast.getTextOfLatestToast());
		// The screen closes, yet its web view has already loaded the article page, which the
		// server renders as not existing.
		assertTrue(TestSupport.page(shadowOf(webView(n)).getLastLoadedUrl()).contains("does not exist"));

		Intent act = new Intent(RuntimeEnvironment.getApplication(), ActivityDetail.class).putExtra("activity_id", "999");
		ActivityDetail a = Robolectric.buildActivity(ActivityDetail.class, act).setup().get();
		// The activity detail only shows this toast and stays open, with an empty header since no
		// data came back.
		TestSupport.waitFor(() -> "article_id 为空".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(a.isFinishing());
		assertEquals("", ((TextView) a.findViewById(R.id.name)).getText().toString());
	}

	/** Shows the last row and tells the list's scroll listener, as a fling to the end does. */
	private static void scrollToEnd(ListView lv) {
		// setSelection alone lays nothing out; measuring and laying out at 480x800 makes
		// getFirstVisiblePosition and getChildCount reflect the rows near the end.
		lv.setSelection(lv.getAdapter().getCount() - 1);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		// onScroll reports the last row as visible, then IDLE reports that the fling has ended:
		// the two calls a real scroll to the end makes, in that order.
		AbsListView.OnScrollListener l = shadowOf(lv).getOnScrollListener();
		l.onScroll(lv, lv.getFirstVisiblePosition(), lv.getChildCount(), lv.getAdapter().getCount());
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * txWebview holds the SDK's web view; getView returns the view it wraps, which the test casts
	 * to android.webkit.WebView so Robolectric's shadow can report the last loaded URL.
	 */
	private static android.webkit.WebView webView(Activity a) {
		return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) a.findViewById(R.id.txWebview)).getView();
	}

}
