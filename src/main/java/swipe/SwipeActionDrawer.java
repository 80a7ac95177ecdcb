/*
 * Paints the background color, icon and text label revealed behind a RecyclerView row while
 * ItemTouchHelper swipes it. The Builder, or the public constructor plus setters, captures one
 * frame's canvas, row and swipe offset along with appearance settings for each side. draw() then
 * renders only the side the offset exposes. A positive offset shows the left-side settings at the
 * row's left edge, and a negative one shows the right-side settings at its right edge. Because the
 * offset is fixed at construction, an instance reflects a single frame.
 */
package swipe;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fields are set only by the constructor and setters, and draw() reads them without changing any.
 */
public class  SwipeActionDrawer {

    private Canvas canvas;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder viewHolder;
    /**
     * Horizontal displacement in pixels. Its sign picks the side and its magnitude is the width of
     * the revealed strip, e.g. -120 reveals 120 px at the right edge.
     */
    private float swipeOffset;
    private float swipeDy;
    /**
     * draw() does anything only for ItemTouchHelper.ACTION_STATE_SWIPE; drag and idle states draw
     * nothing.
     */
    private int actionState;
    private boolean isActive;

    /**
     * Gap in pixels between the row edge and the icon or label, set from 16dp in the constructor;
     * it is also the offset an icon needs before it appears.
     */
    private int margin;
    private String rightText;
    /**
     * The size is read in the unit stored beside it, so 14 with COMPLEX_UNIT_SP follows the user's
     * font scale.
     */
    private float rightTextSize = 14;
    private int rightTextUnit = TypedValue.COMPLEX_UNIT_SP;
    private int rightTextColor = Color.DKGRAY;
    private Typeface rightTypeface = Typeface.SANS_SERIF;

    private String leftText;
    private float leftTextSize = 14;
    private int leftTextUnit = TypedValue.COMPLEX_UNIT_SP;
    private int leftTextColor = Color.DKGRAY;
    private Typeface leftTypeface = rightTypeface;

    /**
     * Zero paints no background for that side; any other value goes straight to the drawable as an
     * ARGB color int.
     */
    private int rightColor = 0;
    private int leftColor = 0;
    /**
     * Drawable resource ids; zero skips the icon.
     */
    private int rightIcon = 0;
    private int leftIcon = 0;
    /**
     * Null keeps the drawable's own colors; a value recolors it through SRC_IN.
     */
    private Integer rightIconTint = null;
    private Integer leftIconTint = null;

    /**
     * Radius in pixels for the two corners on the outer edge of the revealed strip.
     */
    private float cornerRadius = 0f;
    private float roundness = 0f;

    /**
     * Insets in pixels indexed as top, outer side, bottom; index 1 counts from the left edge for
     * the left side and from the right edge for the right side.
     */
    private int[] rightPadding = new int[]{0, 0, 0};
    private int[] leftPadding = new int[]{0, 0, 0};

    private SwipeActionDrawer() {}

    public SwipeActionDrawer(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float swipeOffset, float swipeDy, int actionState, boolean isActive){
        this();
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.swipeOffset = swipeOffset;
        this.swipeDy = swipeDy;
        this.actionState = actionState;
        this.isActive = isActive;

        // Converts 16dp with the row's display metrics; at density 2.0 this gives 32, and the cast
        // drops any fraction.
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, recyclerView.getContext().getResources().getDisplayMetrics());
    }

    /**
     * Any exception while drawing is caught and logged, so the rest of that frame's swipe content
     * is skipped rather than thrown to the caller.
     */
    public void draw(){
        try{
            // A zero offset matches neither branch, so a row at rest paints nothing.
            if( actionState == ItemTouchHelper.ACTION_STATE_SWIPE ){
                // right swipe
                if( swipeOffset > 0.f ){
                    // clip to swipe area
                    canvas.clipRect(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(), viewHolder.itemView.getLeft() + (int) swipeOffset, viewHolder.itemView.getBottom());
                    // color background
                    if( leftColor != 0 ){
                        // The left side picks the rounded background from roundness. Its right
                        // bound follows the offset so it grows with the swipe, while the padding
                        // insets top, left and bottom.
                        if( roundness != 0f ){
                            GradientDrawable background = new GradientDrawable();
                            background.setColor(leftColor);
                            background.setBounds(
                                    viewHolder.itemView.getLeft() + leftPadding[1],
                                    viewHolder.itemView.getTop() + leftPadding[0],
                                    viewHolder.itemView.getLeft() + (int) swipeOffset,
                                    viewHolder.itemView.getBottom() - leftPadding[2]
                            );
                            // Radius pairs run top-left, top-right, bottom-right, bottom-left, so
                            // only the corners on the row's left edge are rounded.
                            background.setCornerRadii(new float[]{cornerRadius,cornerRadius, 0,0, 0,0, cornerRadius,cornerRadius});
                            background.draw(canvas);
                        } else {
                            ColorDrawable background = new ColorDrawable(leftColor);
                            background.setBounds(
                                    viewHolder.itemView.getLeft() + leftPadding[1] ,
                                    viewHolder.itemView.getTop() + leftPadding[0],
                                    viewHolder.itemView.getLeft() + (int) swipeOffset,
                                    viewHolder.itemView.getBottom() - leftPadding[2]
                            );
                            background.draw(canvas);
                        }
                    }
                    // draw drawable
                    int iconWidth = 0;
                    // With a 32 px margin, an offset of 20 shows only the background.
                    if ( leftIcon != 0 && swipeOffset > margin ) {
                        Drawable drawable = ContextCompat.getDrawable(recyclerView.getContext(), leftIcon);
                        if(drawable != null){
                            // The intrinsic height serves as the width, treating the icon as
                            // square; it later shifts the label right and raises the offset the
                            // label needs.
                            iconWidth = drawable.getIntrinsicHeight();
                            // Centers vertically: for a row from 100 to 200 and a 24 px icon,
                            // icon_top = 100 + (50 - 12) = 138.
                            int icon_top = viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - iconWidth / 2);
                            drawable.setBounds(
                                    viewHolder.itemView.getLeft() + margin  + leftPadding[1],
                                    icon_top,
                                    viewHolder.itemView.getLeft() + margin + leftPadding[1] + drawable.getIntrinsicWidth(),
                                    icon_top + drawable.getIntrinsicHeight()
                            );
                            // SRC_IN keeps the icon's alpha shape and replaces its colors with the
                            // tint.
                            if( leftIconTint != null) drawable.setColorFilter(leftIconTint, PorterDuff.Mode.SRC_IN);
                            drawable.draw(canvas);
                        }
                    }
                    // draw text label
                    if(leftText != null && leftText.length() > 0 && swipeOffset > margin + iconWidth ){
                        // The label appears only once the offset passes margin plus icon width; a
                        // new TextPaint is set up on each call, with the size converted from its
                        // unit to pixels.
                        TextPaint paint = new TextPaint();
                        paint.setAntiAlias(true);
                        paint.setTextSize(
                                TypedValue.applyDimension(leftTextUnit, leftTextSize, recyclerView.getContext().getResources().getDisplayMetrics())
                        );
                        paint.setColor(leftTextColor);
                        paint.setTypeface(leftTypeface);
                        // The baseline sits half a text size below the row's center: top 100,
                        // bottom 200 and size 40 give 100 + 50 + 20 = 170.
                        int y = ( (int) (viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2.) + ( paint.getTextSize() / 2 )) ) ;
                        // x starts after the margin, padding and icon, plus half a margin of gap
                        // when an icon was drawn.
                        canvas.drawText(
                                leftText,
                                viewHolder.itemView.getLeft() + margin + leftPadding[1] + iconWidth + ( iconWidth > 0 ? margin/2 : 0 ),
                                y,
                                paint
                        );
                    }
                }
                // left swipe
                else if(  swipeOffset < 0.f  ){
                    // clip to swipe area
                    canvas.clipRect(viewHolder.itemView.getRight() + (int) swipeOffset, viewHolder.itemView.getTop(), viewHolder.itemView.getRight(), viewHolder.itemView.getBottom());
                    // color background
                    if( rightColor != 0 ){
                        // The right side picks the rounded background from cornerRadius. Its left
                        // bound is right + offset, so the strip spans exactly the revealed width.
                        if( cornerRadius != 0f ) {
                            GradientDrawable background = new GradientDrawable();
                            background.setColor(rightColor);
                            background.setBounds(
                                    viewHolder.itemView.getRight() + (int) swipeOffset,
                                    viewHolder.itemView.getTop() + rightPadding[0],
                                    viewHolder.itemView.getRight() - rightPadding[1],
                                    viewHolder.itemView.getBottom() - rightPadding[2]
                            );
                            // Rounds the top-right and bottom-right corners, the ones on the row's
                            // right edge.
                            background.setCornerRadii(new float[]{0,0, cornerRadius,cornerRadius, cornerRadius,cornerRadius, 0,0});
                            background.draw(canvas);
                        } else {
                            ColorDrawable background = new ColorDrawable(rightColor);
                            background.setBounds(
                                    viewHolder.itemView.getRight() + (int) swipeOffset,
                                    viewHolder.itemView.getTop() + rightPadding[0],
                                    viewHolder.itemView.getRight() - rightPadding[1],
                                    viewHolder.itemView.getBottom() - rightPadding[2]
                            );
                            background.draw(canvas);
                        }
                    }
                    // draw drawable
                    int x = viewHolder.itemView.getRight();
                    int iconWidth = 0;
                    if( rightIcon != 0 && swipeOffset < -margin ){
                        Drawable drawable = ContextCompat.getDrawable(recyclerView.getContext(), rightIcon);
                        if(drawable != null) {
                            iconWidth = drawable.getIntrinsicHeight();
                            int icon_top = viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - iconWidth / 2);
                            // iconWidth / 2 * 2 rounds an odd height down to even, e.g. 25 gives
                            // 24; the box ends margin plus padding in from the right edge.
                            x = viewHolder.itemView.getRight() - margin - rightPadding[1] - (iconWidth / 2 * 2);
                            drawable.setBounds( x, icon_top, viewHolder.itemView.getRight() - margin - rightPadding[1], icon_top + drawable.getIntrinsicHeight());
                            if( rightIconTint != null) drawable.setColorFilter(rightIconTint, PorterDuff.Mode.SRC_IN);
                            drawable.draw(canvas);
                        }
                    }
                    // draw text label
                    if(rightText != null && rightText.length() > 0 && swipeOffset < -margin - rightPadding[1] - iconWidth ){
                        // The label needs the offset beyond margin, right padding and icon width
                        // combined: a 32 px margin and a 24 px icon require less than -56, so at
                        // -50 no label is drawn.
                        TextPaint paint = new TextPaint();
                        paint.setAntiAlias(true);
                        paint.setTextSize(TypedValue.applyDimension(rightTextUnit,rightTextSize, recyclerView.getContext().getResources().getDisplayMetrics()));
                        paint.setColor(rightTextColor);
                        paint.setTypeface(rightTypeface);
                        // The width is measured so the text can be right-aligned by subtracting it
                        // from x.
                        float textWidth = paint.measureText(rightText);
                        int y = ( (int) (viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2.) + ( paint.getTextSize() / 2 )) ) ;
                        // With no icon the text ends a full margin from the row edge, otherwise
                        // half a margin left of the icon: x 200, width 80 and margin 32 give 200 -
                        // 80 - 16 = 104.
                        canvas.drawText(rightText, x - textWidth - (x == viewHolder.itemView.getRight() ? margin : margin/2), y, paint);
                    }
                }
            }
        } catch( Exception e ){ Log.e(getClass().getName(), e.getMessage()); }
    }

    /**
     * Setters only store values, which take effect on the next draw() call.
     */
    public void setRightIcon(int resId){ this.rightIcon = resId; }
    public void setRightColor(int resId){ this.rightColor = resId; }
    public void setRightText(String text){ this.rightText = text; }

    public void setLeftIcon(int resId){ this.leftIcon = resId; }
    public void setLeftColor(int resId){ this.leftColor = resId; }
    public void setLeftText(String text){ this.leftText = text; }

    /**
     * Each method forwards to the matching setter on the one drawer created in the constructor and
     * returns the builder for chaining.
     */
    public static class Builder {
        private SwipeActionDrawer drawer;

        public Builder(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float swipeOffset, float swipeDy, int actionState, boolean isActive){
            drawer = new SwipeActionDrawer(canvas, recyclerView, viewHolder, swipeOffset, swipeDy, actionState, isActive);
        }

        public Builder rightIcon(int resId){drawer.setRightIcon(resId); return this; }
        public Builder rightColor(int resId){drawer.setRightColor(resId); return this; }
        public Builder rightText(String text){drawer.setRightText(text); return this; }

        public Builder leftIcon(int resId){drawer.setLeftIcon(resId); return this; }
        public Builder leftColor(int resId){drawer.setLeftColor(resId); return this; }
        public Builder leftText(String text){drawer.setLeftText(text); return this; }

        /**
         * Returns that same instance, so builder calls made after build() still change it.
         */
        public SwipeActionDrawer build(){ return drawer; }
    }

}
