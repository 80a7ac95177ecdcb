/*
 * Click listener for an item's bottom-sheet menu. It captures the list fragment, the article id,
 * its read value and the dialog, then forwards each click together with the clicked view to
 * ArticleListFragment.handleItemMenuClick.
 */
package app.feed;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obvovia.rss.reader.ArticleListFragment;

public final class ItemMenuClickListener implements View.OnClickListener {
    public final ArticleListFragment owner;
    public final long articleId;
    public final int read;
    public final BottomSheetDialog dialog;

    public ItemMenuClickListener(ArticleListFragment owner, long articleId, int read, BottomSheetDialog dialog) {
        this.owner = owner;
        this.articleId = articleId;
        this.read = read;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        ArticleListFragment.handleItemMenuClick(owner, articleId, read, dialog, view);
    }
}
