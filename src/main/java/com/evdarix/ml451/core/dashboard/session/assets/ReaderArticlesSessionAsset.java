/*
 * Builds three article indexes from the summary named by the "url" parameter and stores them under
 * the asset's target key. "by_mid" maps each mid to its title, section, source path, abstract and
 * pages. "by_page" holds one list of mids per page, and "all" lists the mids in summary order.
 * Without a "url", nothing is written.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import android.util.Log;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.support.Article;
import com.evdarix.ml451.support.Summary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderArticlesSessionAsset extends SessionAsset {

	/**
	 * Builds the articles of the summary found at the "url" parameter, indexed by mid and by page,
	 * and stores them in the session.
	 */
	@Override
	public void interact(SessionBridge bridge, Map<String, Object> params, final WidgetView widget, final String channel) {
		super.interact(bridge, params, widget, channel);

		// "pages" must hold a Number. It sets how many page slots "by_page" gets, and pages
		// without any article keep an empty list.
		int numberOfPages = ((Number) params.get("pages")).intValue();

		Log.i("451", "START ASSET PLIST");

		if (mParams.containsKey("url")) {
			String artURL = (String) mParams.get("url");

			Summary s = new Summary(artURL);

			List<List<String>> byPage = new ArrayList<List<String>>(numberOfPages);
			Map<String, Map<String, Object>> byMid = new HashMap<String, Map<String, Object>>();
			List<String> all = new ArrayList<String>();

			for (int i = 0; i < numberOfPages; i++) {
				byPage.add(new ArrayList<String>());
			}

			Integer[] pagesWithArticle = s.getPagesWithArticle();

			for (int page : pagesWithArticle) {
				Article[] articles = s.getArticles(page);

				for (Article a : articles) {
					String mid = a.getMid();

					Map<String, Object> art = Maps.asMap("title", a.getTitle(), "section", a.getRubric(), "mid", mid, "src", "gen/content/articles/" + a.getMid() + ".html", "abstract", a.getAbbrev(), "pages", a.getPagesList());

					// Summary pages are 1-based, so an article on page 3 is listed in slot 2.
					byPage.get(page - 1).add(mid);

					all.add(mid);

					byMid.put(mid, art);
				}
			}

			Map<String, Object> result = Maps.asMap("by_mid", byMid, "by_page", byPage, "all", all);

			Log.e("451", "ARTICLES = " + result);

			getSession().put(getTarget(), Booleans.withBoolAsDecimal(result));
		}
	}
}
