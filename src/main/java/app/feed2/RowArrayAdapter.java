/*
 * Fills list rows from a list of Feed objects, showing each feed's title, subtitle and details in
 * three text views of the given layout. Row views are reused: a new one is inflated only when none
 * is offered, and its view lookups are cached in a RowHolder kept as the view's tag.
 */
package app.feed2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovia.rss.reader.R;

import java.util.ArrayList;
import java.util.List;

public class RowArrayAdapter extends ArrayAdapter {
    private Context context;
    private List items = new ArrayList();
    private int layoutResource;

    public RowArrayAdapter(Context context, int layoutResource, List objects) {
        super(context, layoutResource, objects);
        this.layoutResource = layoutResource;
        this.context = context;
        this.items = objects;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View view = convertView;
        RowHolder holder;

        if (view == null) {
            // Inflating needs the context to be an Activity because of this cast.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(layoutResource, parent, false);
            holder = new RowHolder();
            holder.titleView = view.findViewById(R.id.list_item_title);
            holder.subtitleView = view.findViewById(R.id.list_item_subtitle);
            holder.detailView = view.findViewById(R.id.list_item_details);
            view.setTag(holder);
        } else {
            holder = (RowHolder)view.getTag();
        }

        // Each item must be a Feed; the list is the one passed to the constructor, so changes to
        // it show on the next getView.
        Feed feed = (Feed) items.get(position);
        holder.titleView.setText(feed.getTitle());
        holder.subtitleView.setText(feed.getSubtitle());
        holder.detailView.setText(feed.getDetails());

        return view;
    }

    static class RowHolder {
        TextView titleView;
        TextView subtitleView;
        TextView detailView;
    }
}
