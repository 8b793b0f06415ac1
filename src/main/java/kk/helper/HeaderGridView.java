/*
 * Wraps the caller's adapter in HeaderAdapter, which puts a block of header cells in front of the
 * real items and maps every later position back by subtracting that block. The header holders and
 * the column count live in the grid. Both addHeaderView and setNumColumns tell the wrapper to
 * refresh, since either one changes the size of the block. Headers added before setAdapter are
 * picked up when the wrapper is made, because the wrapper reads the list each time. Each holder
 * measures itself to the grid's full inner width.
 */
package kk.helper;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with full-width header rows above its items. Each header takes one whole row: its
 * first cell holds the header stretched to the grid's width, the other cells of that row are
 * empty views of the same height. Adapter positions therefore start after
 * headers * numColumns cells.
 */
public class HeaderGridView extends GridView {

    /**
     * Each header sits in its own FrameLayout holder, and the holder is the view the grid gets.
     */
    private ArrayList<FrameLayout> headers = new ArrayList<FrameLayout>();
    // No initializer: GridView's constructor may already call setNumColumns from XML
    private int columns;
    private HeaderAdapter headerAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        FrameLayout holder = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The grid hands a cell only one column's width, so the holder takes exactly the
                // grid's measured width minus its padding. For example, 3 columns in a 600 px grid
                // with 20 px padding on each side still give a 560 px header.
                int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                        - HeaderGridView.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        holder.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        headers.add(holder);
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        columns = numColumns;
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        headerAdapter = new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    // A header's width follows the grid's, so a new grid width must measure it again
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (FrameLayout header : headers) {
            header.forceLayout();
        }
    }

    private int getColumns() {
        // A value of zero or below falls back to the grid's own count, never below 1. Zero is left
        // when setNumColumns was never called, and setNumColumns(AUTO_FIT) passes -1. This way
        // headerCells and the divisions in getView never use zero.
        return columns > 0 ? columns : Math.max(getNumColumns(), 1);
    }

    private class HeaderAdapter extends BaseAdapter {

        private ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Passes the wrapped adapter's changes on to the grid
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int headerCells() {
            return headers.size() * getColumns();
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header cells are disabled, so not every item is enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header cells cannot be clicked or selected; items keep their own rule.
            return position >= headerCells() && adapter.isEnabled(position - headerCells());
        }

        // Header cells are never recycled, so the item views the adapter gets back are its own
        @Override
        public int getItemViewType(int position) {
            return position < headerCells() ? ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // Header cells use the ignore type, which needs no count of its own.
            return adapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            // For example, with 3 columns and 2 headers, positions 0 to 5 are header cells.
            // Position 4 is in header 1's row (4 / 3) and is a filler (4 % 3 = 1), and position 6
            // is the wrapped adapter's item 0.
            final FrameLayout header = headers.get(position / getColumns());
            if (position % getColumns() == 0) {
                return header;
            }
            // The rest of the header's row: empty, as tall as the header so the row keeps its height
            View filler = new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
                }
            };
            // Invisible rather than gone, so it still takes its place in the row.
            filler.setVisibility(INVISIBLE);
            return filler;
        }
    }
}
