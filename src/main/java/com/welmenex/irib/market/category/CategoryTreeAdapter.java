/*
 * Binds a two-level category tree to an expandable RecyclerView, with each parent row a category
 * and its children the items of its child list. Parent and child rows inflate their own layouts,
 * show a name, a count and an icon loaded by category id, and keep the id in their view holder. A
 * tap on a parent with subcategories goes to the library's click handling, which toggles
 * expansion. A tap on a leaf parent or on any child goes to the CategoryClickListener with the
 * shown caption and the id. Parent rows also rotate an arrow to match their expanded state.
 */
package com.welmenex.irib.market.category;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.bumptech.glide.Glide;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.Category;
import com.welmenex.mobiletv.Namaz.R;

import java.util.List;

public final class CategoryTreeAdapter extends ExpandableRecyclerAdapter {
    /**
     * Receives every navigation tap from both holder types, so it has to be non-null once rows can
     * be clicked.
     */
    CategoryClickListener listener;
    Context context;
    private LayoutInflater inflater;

    /**
     * The list items must be Category instances, since the parent bind method casts them to
     * Category.
     */
    public CategoryTreeAdapter(Context context, List<? extends ParentListItem> itemList, CategoryClickListener listener) {
        super(itemList);
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ParentViewHolder onCreateParentViewHolder(ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.cat_row, viewGroup, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.subcat_row, viewGroup, false);
        return new SubCategoryViewHolder(view);
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder vh, int position, Object childListItem) {
        SubCategoryViewHolder holder = (SubCategoryViewHolder) vh;
        // Children are cast to Category, so each parent's child list must hold Category objects.
        Category category = (Category) childListItem;
        holder.categoryId = category.id;
        holder.captionView.setText(category.name);
        // Children always show their count, whereas parent rows go through setTextOrHide.
        holder.countView.setText(category.count);
        // The icon address is built from the category id alone and loaded with the shared image
        // options from AppUtils.
        Glide.with(context)
                .load("http://dl.media-portal.example/app/cats/" + category.id + ".png")
                .apply(AppUtils.imageOptions)
                .into(holder.iconView);
    }

    public void onBindParentViewHolder(ParentViewHolder vh, int position, ParentListItem groupListItem) {
        CategoryViewHolder holder = (CategoryViewHolder) vh;
        Category category = (Category) groupListItem;
        holder.categoryId = category.id;
        // The expandable flag and the arrow both follow hasSubcategories. A row without
        // subcategories therefore shows no arrow and navigates on tap instead of expanding.
        holder.expandable = category.hasSubcategories();
        holder.captionView.setText(category.name);
        AppUtils.setTextOrHide(holder.countView, category.count);

        Glide.with(context)
                .load("http://dl.media-portal.example/app/cats/" + category.id + ".png")
                .apply(AppUtils.imageOptions)
                .into(holder.iconView);

        if (category.hasSubcategories())
            holder.arrowView.setVisibility(View.VISIBLE);
        else
            holder.arrowView.setVisibility(View.GONE);
    }


    public interface CategoryClickListener {
        /**
         * The caption hint is the text currently shown in the row, read back from its caption view
         * at click time.
         */
        void onCategoryClick(String captionHint, int categoryId);
    }

    public final class CategoryViewHolder extends ParentViewHolder {
        final ImageView arrowView;
        /**
         * Set on every bind, so a recycled holder takes the value of the row it now shows.
         */
        boolean expandable;
        TextView captionView;
        TextView countView;
        ImageView iconView;
        int categoryId;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            arrowView = (ImageView) itemView.findViewById(R.id.arrow_expand_imageview);
            captionView = (TextView) itemView.findViewById(R.id.cat_caption);
            countView = (TextView) itemView.findViewById(R.id.cat_count);
            iconView = (ImageView) itemView.findViewById(R.id.cat_icon);

        }

        @Override
        public void onClick(View view) {
            // Only expandable rows reach the library's click handling, which toggles expansion.
            if (expandable)
                super.onClick(view);
            else
                listener.onCategoryClick(captionView.getText().toString(), categoryId);
        }

        @SuppressLint("NewApi")
        @Override
        public void setExpanded(boolean expanded) {
            super.setExpanded(expanded);
            // Sets the resting angle without animation: 180 degrees when expanded, 0 when
            // collapsed.
            if (expanded)
                arrowView.setRotation(180f);
            else
                arrowView.setRotation(0f);
        }


        @Override
        public void onExpansionToggled(boolean expanded) {
            super.onExpansionToggled(expanded);
            RotateAnimation rotateAnimation;
            // Both branches end at 0 degrees, starting from 180 or -180 depending on the flag, and
            // turn the arrow half a turn around its centre.
            if (expanded) { // rotate counterclockwise
                rotateAnimation = new RotateAnimation(180,
                        0f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);
            } else { // rotate clockwise
                rotateAnimation = new RotateAnimation(-180,
                        0f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);
            }

            // The 200 ms animation keeps its last frame because of setFillAfter.
            rotateAnimation.setDuration(200);
            rotateAnimation.setFillAfter(true);
            arrowView.startAnimation(rotateAnimation);
        }

    }

    public final class SubCategoryViewHolder extends ChildViewHolder implements View.OnClickListener {
        TextView captionView;
        TextView countView;
        ImageView iconView;
        int categoryId;

        public SubCategoryViewHolder(View itemView) {
            super(itemView);

            captionView = (TextView) itemView.findViewById(R.id.cat_caption);
            countView = (TextView) itemView.findViewById(R.id.cat_count);
            iconView = (ImageView) itemView.findViewById(R.id.cat_icon);
            // Child rows register their own click listener on the whole row, and every tap on one
            // navigates.
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            listener.onCategoryClick(captionView.getText().toString(), categoryId);
        }
    }
}
