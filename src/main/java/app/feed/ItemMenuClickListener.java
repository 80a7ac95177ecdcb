package app.feed;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obvovia.rss.reader.ArticleListFragment;

public final class ItemMenuClickListener implements View.OnClickListener {
    public final ArticleListFragment owner;
    public final long articleId;
    public final int position;
    public final BottomSheetDialog dialog;

    public ItemMenuClickListener(ArticleListFragment owner, long articleId, int position, BottomSheetDialog dialog) {
        this.owner = owner;
        this.articleId = articleId;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        ArticleListFragment.handleItemMenuClick(owner, articleId, position, dialog, view);
    }
}
