// Stand-in for the horizontal list library's AbsHListView (it.sephiroth, not served): a row of the
// adapter's views that scrolls sideways and is rebuilt on every data change.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public static class LayoutParams extends LinearLayout.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private final LinearLayout row;
    private ListAdapter adapter;
    private int selected = -1;
    private boolean scrollToSelected;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        fill();
    }

    /** Selects the item and scrolls it to the start once laid out. */
    public void setSelection(int position) {
        selected = position;
        scrollToSelected = true;
        for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).setSelected(i == selected);
        requestLayout();
    }

    /**
     * The library's list creates only the visible item views and recycles scrapped ones, but this
     * stub builds a view for every adapter item on each data change, passing the old child at the
     * same index as the convert view.
     */
    private void fill() {
        View[] old = new View[row.getChildCount()];
        for (int i = 0; i < old.length; i++) old[i] = row.getChildAt(i);
        row.removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, i < old.length ? old[i] : null, this);
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
            final int position = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter != null) performItemClick(v, position, adapter.getItemId(position));
                }
            });
            item.setSelected(i == selected);
            row.addView(item);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollToSelected && selected >= 0 && selected < row.getChildCount()) {
            scrollToSelected = false;
            scrollTo(row.getChildAt(selected).getLeft(), 0);
        }
    }
}
