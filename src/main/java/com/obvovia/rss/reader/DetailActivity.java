/*
 * Swipeable pager of articles, one page per item id. onCreate reads the query (selection,
 * arguments, sort order) and the item id and position to open from the launching intent. It may
 * start loading an interstitial ad, then runs LoadIdsTask. That task collects the matching ids off
 * the main thread and corrects the position, then builds the adapter on the main thread and jumps
 * to that page. pageListener loads each page's article on its first selection and marks it read.
 * The back key steps back inside the article's web view first, and finish shows a loaded ad before
 * closing.
 */
package com.obvovia.rss.reader;

import app.ads2.AdParameters;
import app.db.ItemTable;
import app.feed.AppPreferences;
import app.feed.ArticleFragment;
import theme.ThemeHelper;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.obvovia.rss.reader.db.MyContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DetailActivity extends AppCompatActivity  {

	/**
	 * Id of the article to open; -1 when the intent has no "_id" extra.
	 */
	private long itemId;
	/**
	 * Ids in query order, filled by queryIds off the main thread and then handed to the adapter;
	 * an id's index is its pager position.
	 */
	private ArrayList itemIds;
	private String selection;
	private String[] selectionArgs;
	private String sortOrder;
	/**
	 * Pager index to open; -1 when not given, and replaced in queryIds when it does not point at
	 * itemId.
	 */
	private int position;
	private ViewPager pager;
	private ArticlePagerAdapter adapter;
	/**
	 * Set only by the load callback in onCreate; null until an ad arrives, or when loading failed
	 * or was never requested.
	 */
	private InterstitialAd interstitialAd;

	/**
	 * Also called by hand from setupPager for the page current after setup, so the first page gets
	 * the same handling as a swiped-to one.
	 */
	private ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// getFragment returns null for pages not currently instantiated, so selecting such a
			// page changes nothing.
			ArticleFragment fragment = (ArticleFragment) adapter.getFragment(position);
			if (fragment != null && fragment.getArticle() != null) {
				// Content loads and the item is marked read only while the fragment has no content
				// yet; later selections of the same page just refresh the title.
				if (!fragment.isContentLoaded()) {
					fragment.loadArticle();
					ItemTable.setRead(DetailActivity.this, fragment.getArticle().getId(), true);
				}
				setTitle(fragment.getArticle().getTitle());
				// Example: position 0 in a pager of 12 items gives the subtitle "1/12".
				int pageNumber = position + 1;
				if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(pageNumber + "/" + adapter.getCount());
			}
		}
	};

	/**
	 * Does nothing when no ad has loaded; when one is shown, the show time is saved through
	 * AdParameters.
	 */
	private void showInterstitialAd() {
		if (this.interstitialAd != null) {
			this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdShowedFullScreenContent() {
					AdParameters.saveInterstitialShowedDate(null, System.currentTimeMillis(), DetailActivity.this);
				}

				@Override
				public void onAdDismissedFullScreenContent() {
				}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
				}
			});
			this.interstitialAd.show(this);
		}
	}

	@Override
	public void finish() {
		// The ad is shown before the activity finishes, so it appears as the article view closes.
		showInterstitialAd();
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.applyTheme(this, false);
		setContentView(R.layout.activity_detail);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		// An ad is only requested with night mode off, ads allowed and the interstitial
		// schedule allowing it.
		if (!((RssReaderApplication) getApplication()).isNightModeEnabled(this) && AppPreferences.isAdsAllowed(null, this) && AdParameters.shouldShowInterstitial(this)) {
			// Loading is asynchronous; if finish runs before onAdLoaded, no ad is shown.
			InterstitialAd.load(this, getString(R.string.ad_interstitial_id_cleanup), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
				@Override
				public void onAdLoaded(InterstitialAd loadedAd) {
					DetailActivity.this.interstitialAd = loadedAd;
				}

				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					DetailActivity.this.interstitialAd = null;
				}
			});
		}
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.itemId = getIntent().getLongExtra("_id", -1);
		this.selection = getIntent().getStringExtra("selection");
		this.selectionArgs = getIntent().getStringArrayExtra("selectionArgs");
		this.sortOrder = getIntent().getStringExtra("sort");
		this.position = getIntent().getIntExtra("position", -1);
		this.pager = findViewById(R.id.pager);
		// queryIds ignores its arguments, so the single empty string only fills the varargs.
		new LoadIdsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_detail_menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first goes back in the current article's web view; default handling happens only
		// when there is no fragment or no web history.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		try {
			int currentPagerPosition = this.pager.getCurrentItem();
			ArticleFragment fragment = (ArticleFragment) this.adapter.getFragment(currentPagerPosition);
			if (fragment == null || !fragment.goBackInWebView()) {
				return super.onKeyDown(keyCode, event);
			}
			return true;
		} catch (Exception e) {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		// The visibility flag is cleared on pause and set again on resume, so it is true only
		// while one of these screens is in front.
		AppPreferences.setAppVisible(null, this, false);
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		AppPreferences.setAppVisible(null, this, true);
	}

	/**
	 * One fragment per id in items, created by reflection from fragmentClass with the id passed as
	 * the string argument "_id".
	 */
	public class ArticlePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Holds only pages instantiated (created by getItem or restored from saved state) and not
		 * yet destroyed; getFragment returns null for others.
		 */
		private HashMap fragments = new HashMap();
		private final Class fragmentClass;
		private List items;

		public ArticlePagerAdapter(FragmentManager fm, Class cls, List values) {
			super(fm);
			this.fragmentClass = cls;
			this.items = values;
		}

		/**
		 * Lookup key is the boxed position, the same key instantiateItem and destroyItem use.
		 */
		public Fragment getFragment(int position) {
			return (Fragment) this.fragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object fragment = super.instantiateItem(container, position);
			// Recorded after super so the map holds the exact instance the pager shows, whether
			// newly created or restored.
			this.fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			this.fragments.remove(position);
		}

		public int getCount() {
			// A null list gives an empty pager.
			if (this.items == null) return 0;
			return this.items.size();
		}

		public Fragment getItem(int position) {
			if (this.items == null) return null;
			Fragment fragment;
			try {
				// fragmentClass needs a public no-argument constructor; any failure is rethrown
				// unchecked.
				fragment = (Fragment) this.fragmentClass.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			Bundle arguments = new Bundle();
			// Example: the Long 42 becomes the argument "42".
			arguments.putString("_id", String.valueOf(this.items.get(position)));
			fragment.setArguments(arguments);
			return fragment;
		}
	}

	/**
	 * doInBackground runs queryIds on a worker thread, and onPostExecute runs setupPager on the
	 * main thread; the remaining overrides only forward to the base class.
	 */
	private class LoadIdsTask extends AsyncTask<String, Integer, String> {
		private LoadIdsTask() {
		}

		protected String queryIds(String... args) {
			Long candidateId;
			// Each run replaces the list, and setupPager builds the adapter on whichever list was
			// built last.
			itemIds = new ArrayList();
			// Only the _id column is read, with the intent's selection, arguments and sort order,
			// so pager order follows that sort.
			Cursor c = getContentResolver().query(MyContentProvider.itemsNoNotificationUri, new String[]{"_id"}, selection, selectionArgs, sortOrder);
			// A null cursor leaves the list empty, which gives an empty pager.
			if (c != null) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					long id = c.getLong(c.getColumnIndex("_id"));
					itemIds.add(Long.valueOf(id));
				}
				c.close();
			}
			int count = itemIds.size();
			// Look the item up by its id when the given position does not point at it
			if (position < 0 || position >= count
					|| ((Long) itemIds.get(position)).longValue() != itemId) {
				// Linear scan for the first matching id. Example: position 3 holds id 7 but itemId
				// 9 sits at index 5, so position becomes 5. With no match, position is left
				// unchanged.
				Iterator it = itemIds.iterator();
				while (it.hasNext()) {
					candidateId = (Long) it.next();
					if (candidateId.longValue() == itemId) {
						position = itemIds.indexOf(candidateId);
						break;
					}
				}
			}
			// The result string is passed to setupPager and not otherwise inspected.
			return "OK";
		}

		protected void setupPager(String result) {
			super.onPostExecute(result);
			// The adapter exists only from here on; until then onKeyDown relies on its catch.
			adapter = new ArticlePagerAdapter(getSupportFragmentManager(), ArticleFragment.class, itemIds);
			pager.setAdapter(adapter);
			pager.addOnPageChangeListener(pageListener);
			// The posted runnable runs after setCurrentItem below, so it handles the page actually
			// opened.
			pager.post(new Runnable() {
				public void run() {
					pageListener.onPageSelected(pager.getCurrentItem());
				}
			});
			// No animation. ViewPager clamps an out-of-range index to the nearest page, so a
			// position of -1 opens the first page.
			pager.setCurrentItem(position, false);
		}

		protected void reportProgress(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		protected String doInBackground(String... args) {
			return queryIds(args);
		}

		protected void onPostExecute(String result) {
			setupPager(result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(Integer... progress) {
			reportProgress(progress);
		}
	}
}
