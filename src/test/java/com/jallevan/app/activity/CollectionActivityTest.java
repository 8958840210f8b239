package com.jallevan.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jallevan.app.R;
import com.jallevan.app.TestSupport;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J14: the share popup of an article shares through UMeng and adds it to the favourites once, which list it and open it. */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {
	NewsDetail article;

	@Before
	public void setUp() {
		TestSupport.backend();
		TestSupport.signIn(TestSupport.PHONE);
		article = Robolectric.buildActivity(NewsDetail.class, new Intent().putExtra("article_id", "112")).setup().get();
		WebView web = (WebView) article.findViewById(R.id.txWebview);
		web.getWebViewClient().onPageFinished(web, web.getUrl());
	}

	/** Taps an entry of the article's share popup and waits for the toast that answers it. */
	String share(int entry) {
		ShadowToast.reset();
		article.findViewById(R.id.action).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(entry).performClick();
		assertFalse(pop.isShowing());
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void anArticleIsSharedAndAddedToTheFavourites() {
		// no platform app is installed with the UMeng stand-in
		assertEquals("分享失败", share(R.id.tv_share_wechat));
		assertEquals("收藏成功", share(R.id.tv_favorite));
		assertEquals("文章已经被收藏过了", share(R.id.tv_favorite));
		CollectionActivity favourites = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		ListView list = (ListView) favourites.findViewById(R.id.listview);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 10000);
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(favourites).getNextStartedActivity();
		assertEquals(NewsDetail.class.getName(), open.getComponent().getClassName());
		assertEquals("112", open.getStringExtra("article_id"));
	}
}
