/*
 * Shows one thumbnail per page with its page label, draws a coloured bar under the selected item
 * and reports taps to a Callback. Selection is tracked twice: selectedIndex decides the bar colour
 * when a row is bound, and selectView keeps the bar view of the last highlighted row. Because
 * selectView is kept, a tap can clear the old bar directly without rebinding the list. A tap
 * highlights the new bar, clears the old one, updates both fields, then calls onTitleClicked with
 * the position.
 */
package com.callavia.android.eedition.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.callavia.android.R;
import com.callavia.android.databinding.LayoutIndicatorItemBinding;
import com.callavia.android.eedition.model.PageModel;

import java.util.ArrayList;

public class IndicatorAdapter extends RecyclerView.Adapter<IndicatorAdapter.IndicatorViewHolder> {
    /**
     * The caller's list is held by reference, so changes to it appear only after the adapter is
     * notified.
     */
    private final ArrayList<PageModel> pageModelArrayList;
    private final Callback listener;
    private final Context context;
    private int selectedIndex;
    /**
     * Null until the selected row has been bound or tapped; the click handler checks for null
     * before clearing it.
     */
    private View selectView;

    public IndicatorAdapter(
            Context mContext,
            ArrayList<PageModel> mPageModelArrayList,
            Callback mListener) {
        context = mContext;
        pageModelArrayList = mPageModelArrayList;
        listener = mListener;
        selectedIndex = 0;
    }

    class IndicatorViewHolder extends RecyclerView.ViewHolder {
        public ImageView logo;
        public View clicker;
        public LinearLayout bottomIndicator;
        public TextView tvNoOfPage;

        IndicatorViewHolder(LayoutIndicatorItemBinding itemView) {
            super(itemView.getRoot());
            logo = itemView.logo;
            clicker = itemView.clickr;
            tvNoOfPage = itemView.tvNoOfPage;
            bottomIndicator = itemView.bottomIndicator;
        }
    }

    @Override
    public IndicatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IndicatorViewHolder(
                LayoutIndicatorItemBinding.inflate(
                        LayoutInflater.from(context), parent, false));
    }

    @Override
    public void onBindViewHolder(final IndicatorViewHolder holder, final int position) {
        PageModel pageModel = pageModelArrayList.get(position);
        // Picasso loads the preview image asynchronously into the thumbnail.
        Picasso.get().load(pageModel.getPreview()).into(holder.logo);
        holder.tvNoOfPage.setText(pageModel.getPage());
        // Both branches set the bar colour because a recycled holder keeps the colour from the
        // position it showed before.
        if (selectedIndex == position) {
            holder.bottomIndicator.setBackgroundColor(
                    context.getResources().getColor(R.color.blue));
            holder.bottomIndicator.setVisibility(View.VISIBLE);
            selectedIndex = position;
            selectView = holder.bottomIndicator;
        } else {
            holder.bottomIndicator.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.clicker.setOnClickListener(
                v -> {
                    holder.bottomIndicator.setBackgroundColor(
                            context.getResources().getColor(R.color.blue));
                    holder.bottomIndicator.setVisibility(View.VISIBLE);
                    // Tapping the already selected position skips the clear, so its bar stays
                    // blue.
                    if (selectedIndex != position && selectView != null) {
                        selectView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    selectView = holder.bottomIndicator;
                    selectedIndex = position;
                    // The callback fires on every tap, including a repeat tap on the page that is
                    // already selected.
                    listener.onTitleClicked(position);
                });
    }

    @Override
    public int getItemCount() {
        return pageModelArrayList.size();
    }

    public interface Callback {
        void onTitleClicked(int position);
    }

    /**
     * Only stores the index; rows already on screen keep their bars until they are bound again.
     */
    public void setSelectedIndex(int mSelectedIndex) {
        selectedIndex = mSelectedIndex;
    }
}
