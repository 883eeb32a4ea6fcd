package com.vivo.nestedscroll;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link PagerSnapHelper} that remembers the velocity of the last fling along the pager's axis,
 * which {@link NestedScrollLayout} uses for the spring at the pager's edge.
 */
public class VivoPagerSnapHelper extends PagerSnapHelper {
    private float velocity;
    private RecyclerView recyclerView;

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        RecyclerView.LayoutManager layoutManager = recyclerView == null ? null : recyclerView.getLayoutManager();
        velocity = layoutManager != null && layoutManager.canScrollVertically() ? velocityY : velocityX;
        return super.onFling(velocityX, velocityY);
    }

    public float getVelocity() {
        return velocity;
    }
}
