/*
 * Shows feed articles from a cursor in a RecyclerView, with ad slots placed among them and one
 * footer row at the end. getItemCount adds the slots and the footer to the cursor's row count,
 * getItemViewType picks footer, ad or article for each position, and getCursorPosition subtracts
 * the slots before a position to find its cursor row. The base class moves the cursor to that row
 * before bindCursorRow fills an article, while ad rows take views by slot index from the list
 * given to setAds. Clicks are passed on with adapter positions, which getCursorAt turns back into
 * cursor rows.
 */
package app.feed2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.obvovia.rss.reader.R;
import com.obvovia.rss.reader.db.MyContentProvider;

import theme.ThemeHelper;
import util.HtmlSanitizer;
import util.ValueConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FeedAdapter extends CursorRecyclerAdapter {

    /**
     * Slot numbers from ValueConstants; a slot number n puts an ad at adapter position n - 1.
     * Several methods read the first entry and stop at the first larger entry, so the list must be
     * non-empty and in ascending order.
     */
    private final List<Integer> adPositions;
    private ItemClickListener listener;
    /**
     * Shared by every bind: pub_date is parsed with sourceFormat and shown with displayFormat as
     * day, short month and time.
     */
    SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    DateFormat displayFormat = new SimpleDateFormat("dd MMM, HH:mm", Locale.ENGLISH);

    /**
     * AdView objects indexed by slot: the first slot shows entry 0, the next entry 1, and so on.
     * setAds replaces the list without notifying, so new ads appear only as rows are next bound.
     */
    private List ads = new ArrayList<>();

    public void setAds(List ads) {
        this.ads = ads;
    }

    /**
     * Holds one article row's views and forwards clicks and long clicks with the adapter position,
     * which counts ad rows; getCursorAt maps it to the matching cursor row.
     */
    public class ArticleHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        TextView titleView, dateView, sourceView;
        ImageView starView;

        ArticleHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.feed_item_title);
            dateView = itemView.findViewById(R.id.feed_item_time);
            sourceView = itemView.findViewById(R.id.feed_item_source_name);
            starView = itemView.findViewById(R.id.feed_item_starred);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onItemClick(v, getBindingAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null)
                listener.onItemLongClick(v, getBindingAdapterPosition());
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    static class AdHolder extends RecyclerView.ViewHolder {
        ViewGroup adContainer;

        AdHolder(View view) {
            super(view);
            adContainer = itemView.findViewById(R.id.native_template);
        }
    }

    /**
     * Reports clicks through onItemClick with its own position, which is always the last one,
     * getItemCount() - 1.
     */
    public class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public FooterHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null)
                listener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public FeedAdapter(Context context, Cursor c) {
        super(context, c);
        adPositions = Arrays.asList(ValueConstants.adPositions);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View types follow getItemViewType: 2 is an ad row, 3 the footer, anything else an
        // article.
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_template_item, parent, false);
            return new AdHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_item_footer, parent, false);
            return new FooterHolder(v);
        } else {
            @SuppressLint("InflateParams") View view = View.inflate(parent.getContext(), R.layout.feed_item2, null);
            return new ArticleHolder(view);
        }
    }

    /**
     * Flips the starred column of the item whose _id bindCursorRow stored as the star view's tag:
     * it reads the row through the content provider and writes 0 if the stored value is above
     * zero, otherwise 1. It changes no view itself; the icon is redrawn only when the row is bound
     * again.
     */
    private void toggleStarred(View view) {
        String tag = (String) view.getTag();
        Uri rowUri = Uri.withAppendedPath(MyContentProvider.itemsUri, tag);
        Cursor s_cursor = getContext().getContentResolver().query(rowUri, null, null, null, null);
        if(s_cursor != null) {
            if (s_cursor.moveToFirst()) {
                boolean starred = false;
                int starValue = s_cursor.getInt(s_cursor.getColumnIndex("starred"));
                if(starValue > 0) starred = true;
                ContentValues values = new ContentValues();
                values.put("starred", starred ? 0 : 1);
                getContext().getContentResolver().update(rowUri, values, null, null);
            }
            s_cursor.close();
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCursorPosition(int adapterPosition) {
        int adI = 0;
        for(int ad: adPositions) {
            if(adapterPosition >= ad) ++adI;
            else break;
        }
        return adapterPosition - adI;
    }

    @Override
    public void bindCursorRow(RecyclerView.ViewHolder holder, Cursor cursor, int pos) {
        // Article rows arrive with the cursor already moved by the base class to
        // getCursorPosition(pos); ad rows do not, so they never read the cursor.
        if(getItemViewType(pos) == 1) {

            ArticleHolder articleHolder = (ArticleHolder) holder;

            String title = cursor.getString(cursor.getColumnIndex("title"));
            if(title == null) title = "";
            int titleLength = title.length();

            // An empty or null description falls back to the content column.
            String content = cursor.getString(cursor.getColumnIndex("description"));
            if(content == null || content.isEmpty())
                content = cursor.getString(cursor.getColumnIndex("content"));

            // After stripping, the text is cut to 700 characters and passed through Html.fromHtml
            // so any markup or entities left are turned into plain text.
            if(content != null) {
                String content_html = HtmlSanitizer.stripHtml(content);
                String content_nohtml = HtmlSanitizer.stripEmbeds(content_html);
                content = content_nohtml.substring(0, Math.min(content_nohtml.length(), 700));
                content = Html.fromHtml(content).toString();
            } else content = "";

            // For title "Hi" and content "x" the text is "Hi - x": 0 to 2 is bold in the title
            // colour, and 2 to 6, separator included, is gray.
            SpannableString feedItemText = new SpannableString(title + " - " + content);
            feedItemText.setSpan(new StyleSpan(Typeface.BOLD), 0, titleLength, 0);

            // The cast requires the adapter's context to be an Activity.
            int resolvedColor = ThemeHelper.resolveThemeColor(
                    (Activity) getContext(),
                    R.attr.colorText
            );
            int read = cursor.getInt(cursor.getColumnIndex("read"));
            // Read articles get a gray title; unread ones use the theme's text colour.
            int color = read > 0 ? Color.GRAY : resolvedColor;

            feedItemText.setSpan(new ForegroundColorSpan(color), 0, titleLength, 0);
            feedItemText.setSpan(new ForegroundColorSpan(Color.GRAY), titleLength, feedItemText.length(), 0);

            articleHolder.titleView.setText(feedItemText);

            // If parsing fails the raw string is shown; if the column is null the date view keeps
            // its current text.
            String date_created = cursor.getString(cursor.getColumnIndex("pub_date"));
            if(date_created != null) {
                try {
                    Date date = sourceFormat.parse(date_created);
                    if(date != null)
                        date_created = displayFormat.format(date);
                } catch (ParseException e) {
                    Log.e("DATE PARSING", "Error parsing date..");
                }
                articleHolder.dateView.setText(date_created);
            }

            String feedName = cursor.getString(cursor.getColumnIndex("feed_name"));
            // When the state column equals the "all" category label the row names its feed,
            // otherwise it shows the category.
            String category = cursor.getString(cursor.getColumnIndex("state"));
            if(category.equals(getContext().getString(R.string.cat_all))) {
                articleHolder.sourceView.setText(feedName);
            } else articleHolder.sourceView.setText(category);

            int starValue = cursor.getInt(cursor.getColumnIndex("starred"));
            if(starValue > 0) {
                articleHolder.starView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_star_yellow_24dp));
            } else {
                articleHolder.starView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_star_border_white_24dp));
            }
            // This _id tag is what toggleStarred uses to find the item.
            articleHolder.starView.setTag(String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
            articleHolder.starView.setOnClickListener(this::toggleStarred);

        } else if(getItemViewType(pos) == 2) {
            AdHolder adHolder = (AdHolder) holder;
            // With slots {5, 12}, the ad at position 4 gets 4 - 4 = 0 and the one at position 11
            // gets 11 - 10 = 1, a zero-based index into ads.
            int adIndex = pos - getCursorPosition(pos); // number of ad slots up to this position
            ViewGroup adContainer = adHolder.adContainer;
            // Without a matching ad the container is hidden.
            if(!ads.isEmpty() && ads.size() > adIndex) {
                try {
                    AdView adView = (AdView) ads.get(adIndex);
                    // Render the ad..
                    adContainer.setVisibility(View.VISIBLE);
                    // An AdView can have only one parent, so the container is emptied of any
                    // earlier ad and this ad is detached from the row that showed it before being
                    // added here.
                    if(adContainer.getChildCount() > 0)
                        adContainer.removeAllViews();
                    if(adView.getParent() != null) ((ViewGroup)adView.getParent()).removeView(adView);
                    adContainer.addView(adView);
                } catch (IndexOutOfBoundsException e) {
                    adContainer.setVisibility(View.GONE);
                }
            } else adContainer.setVisibility(View.GONE);

        }
    }

    /**
     * Adds one row for each slot reached and one footer, and nothing for an empty cursor; below
     * the first slot number a single ad is added anyway. With slots {5, 12}: 3 rows give 5 items
     * (ad at 3, footer at 4); 10 rows give 13 (ads at 4 and 11, footer at 12); 9 rows give 11,
     * since 9 + 1 is below 12 - 1.
     */
    @Override
    public int getItemCount() {
        int nCount = super.getItemCount();
        if(nCount == 0) return 0;
        int nAdsShown = 0;
        if(nCount > 0 && nCount < adPositions.get(0)) return nCount + 2;
        else {
            for(int ad: adPositions) {
                if(nCount+nAdsShown >= ad-1) ++nAdsShown;
                else break;
            }
        }
        return nCount+nAdsShown+1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check comes first, so the last position is a footer even when it is also an
        // ad position.
        if(position == getItemCount() - 1)
            return 3;
        else if(isAdPosition(position))
            return 2;
        else return 1;
    }

    /**
     * Moves the shared cursor to the row behind an adapter position and returns it; a closed
     * cursor is returned unmoved, and null as is. Binding moves the same cursor, so the row should
     * be read before the next bind.
     */
    public Cursor getCursorAt(int position) {
        if(getCursor() != null && !getCursor().isClosed())
            getCursor().moveToPosition(getCursorPosition(position));
        return getCursor();
    }

    /**
     * With fewer rows than the first slot number, the single ad sits just before the footer, at
     * getItemCount() - 2; for example 3 rows with slots {5, 12} put it at position 3. Otherwise
     * position p is an ad when p + 1 is a slot number.
     */
    public boolean isAdPosition(int position) {
        // If number of items is small..
        int itemCount = getItemCount() - 1;
        if(itemCount > 0 && itemCount < adPositions.get(0) &&
                position + 1 == itemCount) return true;

        // Too few items for the regular ad positions and not the last article
        if(itemCount < adPositions.get(0)) return false;

        return adPositions.contains(position+1);
    }
}
