/*
 * Shows one feed item in a WebView, either as a styled HTML page built from its stored content or
 * as the live page at its link. onCreate loads the item row from the content provider using the
 * "_id" argument. onCreateView sets up the WebView and progress bar, and onActivityCreated reads
 * the wide-viewport flag. loadArticle relies on all three, so it must be called after them. The
 * options menu opens the item in a browser, shares it, reloads it, or flips its starred flag and
 * writes the new value back to the provider. onStop and onDestroy clear the WebView's cache and
 * history.
 */
package app.feed;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.db.ItemTable;
import app.feed.model.FeedItem;
import theme.ThemeHelper;
import util.HtmlSanitizer;

import com.obvovia.rss.reader.R;
import com.obvovia.rss.reader.db.MyContentProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ArticleFragment extends Fragment {

	private WebView webView;

	private FeedItem article;
	/**
	 * Parsed from the "_id" argument, and 0 when that argument is missing. The provider URI is
	 * built from this value both when the item is read and when the star is written back.
	 */
	private long articleId;

	private ProgressBar progressBar;
	/**
	 * When true, loadArticle loads the live page at the item's link instead of building an HTML
	 * page.
	 */
	private boolean wideViewportEnabled = false;
	/**
	 * Locale.ENGLISH keeps the month abbreviation the same on every device, so a date shows as,
	 * for example, "05 Mar, 14:30".
	 */
	private DateFormat dateFormat = new SimpleDateFormat("dd MMM, HH:mm", Locale.ENGLISH);
	/**
	 * Set by loadArticle once it has finished, including when there is no item to show.
	 */
	private boolean contentLoaded = false;

	public FeedItem getArticle() {

		return article;
	}

	/**
	 * Returns true only when the WebView had history to step back through. The catch turns a call
	 * made before onCreateView has run into a plain false.
	 */
	public boolean goBackInWebView() {

		try {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		} catch (Exception e) { }

		return false;
	}

	public boolean isContentLoaded() {
		return contentLoaded;
	}

	/**
	 * String.valueOf turns null into the text "null", so a missing title or link is encoded
	 * instead of throwing an exception.
	 */
	private static String escapeHtml(String text) {

		return TextUtils.htmlEncode(String.valueOf(text));
	}
	
	/**
	 * Shows the progress bar while a page loads and hides it when progress reaches 100.
	 */
	private class ProgressChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int progress) {

			if (progressBar.getVisibility() == View.GONE)
				progressBar.setVisibility(View.VISIBLE);

			progressBar.setProgress(progress);

			if (progress > 99)
				progressBar.setVisibility(View.GONE);
		}
	}

	public void loadArticle() {

		// The bar is reset to 0 so a reload does not start from the previous page's progress.
		progressBar.setProgress(0);

		if (article == null) {
			contentLoaded = true;
			return;
		}

		if (wideViewportEnabled) {
			webView.loadUrl(article.getLink());
		} else {
			// The item's full content is preferred, and its description is used only when there is
			// no content. When both are missing, the body is empty.
			String content = article.getContent();
			if (content == null)
				content = article.getDescription();

			String articleContent = HtmlSanitizer.stripEmbeds(content == null ? "" : content);

			StringBuilder stringBuilder = new StringBuilder();

			// The link is encoded once here and used in the base href, the title anchor and the
			// bottom link, so relative URLs inside the content resolve against the item's page.
			String articleLink = escapeHtml(article.getLink());

			stringBuilder.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><base href=\"" + articleLink + "\"><style type=\"text/css\">body {margin:0;padding:0;line-height:1.6em;");

			if (ThemeHelper.isTertiaryTheme())
				stringBuilder.append("color:#464646;");
			else
				stringBuilder.append("color:#ffffff;");

			// The window background color string has its first three characters dropped. For a
			// string shaped like #AARRGGBB, such as "#FF1A1A1A", this leaves "1A1A1A" as the CSS
			// hex color.
			stringBuilder.append("background-color:#").append(getResources().getString(ThemeHelper.windowBackground).substring(3)).append(";").append("}h1 {display:block;width:100%;margin:0px;padding: 0 0 10px 0;font-size:1.2em;line-height:1.1em;}br {clear:both}blockquote {margin:0px;padding:10px;border-width:1px;border-color:#D4E4E4;}li {margin-bottom:10%}table {max-width:88%;}video {max-width:100%}embed {max-width:100%;background:#E4E4E4;}a {color:#1E83CB;text-decoration:none; }img {border:0;max-width:100%;width:auto;height:auto;}body h1 a.title {");

			if (ThemeHelper.isTertiaryTheme())
				stringBuilder.append("color:#464646 !important;");
			else
				stringBuilder.append("color:#ffffff !important;");

			stringBuilder.append("}#main {margin:20px 15px} iframe{max-width:100% !important}#item_head {border-bottom:1px solid #999;color:#7B8285;}#item_head .author {font-size:.8em;color:#7B8285;}#item_sub {display:block;margin: 5px 0 20px 0;font-size:.8em;color:#7B8285;line-height:1em;}#item_sub .favicon {padding-left:20px;background-position:0 center;background-repeat:no-repeat}#item_sub .subscription {color:#1E83CB;float:left;}#item_sub .time {float:right;}#item_content {padding-top:5px; display:block;clear:both;}#item_content img {float:left;margin-top:5px;margin-right:5px;margin-bottom:5px}.visual {margin-bottom:10px;clear:both}.visual img {width:100%} figure {margin:0px;max-width:100%} div {max-width:100%}#nav_bar {padding-top:30px;margin:0px 0px 40px;text-align:center;clear:both;}#nav_bar > .item {padding:10px 30px;margin:0 5px;background:#eee;}</style></head>");

			stringBuilder.append("<body class=\"");

			stringBuilder.append("").append("\">");

			stringBuilder.append("<div id=\"main\"");
			stringBuilder.append("\">");
			stringBuilder.append("<div id=\"item_head\">");
			stringBuilder.append("<h1><a class=\"title\" href=\"").append(articleLink).append("\">").append(escapeHtml(article.getTitle())).append("</a></h1>").append("</div>");

			// When there is no published date, the time span is left empty instead of showing
			// "null".
			String articleTime = null;
			if (article.getPublished() != null)
				articleTime = dateFormat.format(article.getPublished());

			articleTime = articleTime == null ? "" : articleTime;

			stringBuilder.append("<div id=\"item_sub\">").append("<span class=\"time\">").append(articleTime).append("</span>").append("</div>");

			// The content is inserted without escaping because it is markup. Embeds were stripped
			// from it earlier.
			stringBuilder.append("<div id=\"item_content\">").append(articleContent).append("</div>");

			stringBuilder.append("<p>").append("<div id=\"nav_bar\">").append("<a class=\"item\" href=\"").append(articleLink).append("\">").append(getString(R.string.view_original_article)).append("</a></div></p>").append("</body></html>");

			// loadData treats '#' as the start of a fragment, so it is escaped
			String data = stringBuilder.toString().replace("#", "%23");

			webView.loadData(data, "text/html; charset=UTF-8", null);
		}

		contentLoaded = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// loadArticle branches on this flag, so the flag has to be read before the first load.
		wideViewportEnabled = DeviceUtils.isWideViewportEnabled(null, getActivity());
		if (this.wideViewportEnabled) {
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);

		String articleIdParam = getArguments().getString("_id");
		// Long.parseLong throws an exception if the argument is present but not numeric.
		this.articleId = articleIdParam == null ? 0L : Long.parseLong(articleIdParam);

		Uri uri = Uri.withAppendedPath(MyContentProvider.itemsUri, String.valueOf(articleId));

		Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

		if (cursor != null) {
			// When the provider returns no row, article stays null. In that case loadArticle shows
			// nothing and the share, browser and star actions find no item.
			if (cursor.moveToFirst())
				article = ItemTable.fromCursor(cursor);
			cursor.close();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.article_fragment, container, false);

		webView = view.findViewById(R.id.web);
		// The alpha value of 1 makes the WebView almost fully transparent, so the container's
		// background shows through until the page paints its own.
		webView.setBackgroundColor(Color.argb(1, 255, 255, 255));

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);

		progressBar = view.findViewById(R.id.progressbar);

		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new ProgressChromeClient());

		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		// This makes onPrepareOptionsMenu run again so the star icon matches the item that
		// onCreate loaded.
		getActivity().invalidateOptionsMenu();

		return view;
	}

	@Override
	public void onDestroy() {

		try {
			webView.stopLoading();
			// Loading an empty page replaces the current document before the cache and history are
			// cleared. The catch covers the case where onCreateView never ran and webView is still
			// null.
			webView.loadData("", "text/html", "utf-8");
			webView.clearCache(true);
			webView.clearHistory();
		} catch (Exception e) { }

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		}

		if (item.getItemId() == R.id.browser) {

			try {
				// Any failure here shows the "no application" toast, including having no browser
				// to handle the link and having no item loaded.
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(article.getLink()));
				intent.putExtra("url", article.getLink());
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getActivity(), getString(R.string.no_application_found), Toast.LENGTH_LONG).show();
			}
		} else {

			if (item.getItemId() == R.id.refresh) {
				if (webView != null)
					webView.reload();
			} else if (item.getItemId() == R.id.share) {

				try {
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
					sharingIntent.putExtra(Intent.EXTRA_TEXT, article.getLink());
					startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_article)));
				} catch (Exception e) {
					Toast.makeText(getActivity(), getString(R.string.no_application_found), Toast.LENGTH_LONG).show();
				}
			} else if (item.getItemId() == R.id.deleted) {

				// The menu item with id "deleted" acts as the star toggle. It flips the in-memory
				// flag, updates the icon and title, and then writes starred as 1 or 0 to the
				// provider row for articleId.
				if (article != null) {
					if (article.isStarred()) {
						article.setStarred(false);
						item.setIcon(R.drawable.ic_action_star_0);
						item.setTitle(R.string.menu_mark_as_read);
					} else {
						article.setStarred(true);
						item.setIcon(R.drawable.ic_action_star_10);
						item.setTitle(R.string.menu_mark_as_unread);
					}

					Toast.makeText(getActivity(), getString(R.string.mark_as) + (article.isStarred() ? getString(R.string.menu_mark_as_unread) : getString(R.string.menu_mark_as_read)), Toast.LENGTH_SHORT).show();

					Uri articleUri = Uri.withAppendedPath(MyContentProvider.itemsUri, String.valueOf(articleId));
					ContentValues articleValues = new ContentValues();
					articleValues.put("starred", article.isStarred() ? 1 : 0);
					getActivity().getContentResolver().update(articleUri, articleValues, null, null);
				}
			}
		}

		// Every action except home falls through to the base handler's result.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		// The menu item's look is set from the item's state each time the menu is prepared. When
		// no item is loaded, it shows the unstarred icon.
		MenuItem starItem = menu.findItem(R.id.deleted);
		
		if (article != null && article.isStarred()) {
			starItem.setIcon(R.drawable.ic_action_star_10);
			starItem.setTitle(R.string.menu_mark_as_unread);
		} else {
			starItem.setIcon(R.drawable.ic_action_star_0);
			starItem.setTitle(R.string.menu_mark_as_read);
		}
		
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStop() {
		
		try {
			// Clearing the history here means goBackInWebView returns false once the fragment has
			// been stopped.
			webView.clearCache(true);
			webView.clearHistory();
		} catch (Exception e) { }
		
		super.onStop();
	}
}
