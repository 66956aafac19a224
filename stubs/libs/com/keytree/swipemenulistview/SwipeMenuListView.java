package com.keytree.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * Stand-in for the SwipeMenuListView library (not served by any registry here). A ListView that
 * wraps each row of its adapter together with a menu that its SwipeMenuCreator builds for the
 * row's view type. Dragging a row to the left slides it aside and shows the menu; a row dragged
 * past half the menu's width stays open. A tap on a menu button is reported to the
 * OnMenuItemClickListener with the row's adapter position, the menu and the button's index, and
 * the row closes unless the listener returns true. Touching anywhere else closes an open row.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private final int touchSlop;

    private float downX;
    private float downY;
    private float startTranslation;
    private MenuRow touchRow;
    private MenuRow openRow;
    private boolean swiping;
    private boolean ignoreGesture;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            ignoreGesture = false;
            View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
            touchRow = child instanceof MenuRow ? (MenuRow) child : null;
            // A touch outside the open row's buttons only closes that row.
            if (openRow != null && !(openRow == touchRow && downX >= openRow.getWidth() - openRow.menuWidth())) {
                openRow.close();
                ignoreGesture = true;
            }
        }
        if (ignoreGesture) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swiping && !(ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev))) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchRow.drag(startTranslation + ev.getX() - downX);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                touchRow.settle();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * True once the gesture is a horizontal drag on a row that has a menu. The list's own handling
     * of the gesture (scroll, press, click) is cancelled at that point.
     */
    private boolean startsSwipe(MotionEvent ev) {
        if (!swiping && touchRow != null && touchRow.menuWidth() > 0) {
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                swiping = true;
                startTranslation = touchRow.content.getTranslationX();
                touchRow.menuView.setVisibility(VISIBLE);
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
        }
        return swiping;
    }

    /** One row: the menu buttons underneath, the adapter's view on top. */
    private class MenuRow extends FrameLayout {
        private final LinearLayout menuView;
        private View content;
        private SwipeMenu menu;
        private int position;

        MenuRow(Context context) {
            super(context);
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        }

        void bind(int position, View newContent, SwipeMenu menu) {
            this.position = position;
            this.menu = menu;
            if (content != newContent) {
                if (content != null) {
                    removeView(content);
                }
                content = newContent;
                ViewGroup.LayoutParams params = content.getLayoutParams();
                addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, params != null ? params.height : LayoutParams.WRAP_CONTENT));
            }
            menuView.removeAllViews();
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView button = new TextView(getContext());
                button.setText(item.title);
                button.setTextSize(item.titleSize);
                button.setTextColor(item.titleColor);
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.background);
                final int index = i;
                button.setOnClickListener(v -> onMenuButton(index));
                menuView.addView(button, new LinearLayout.LayoutParams(item.width, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            close();
        }

        int menuWidth() {
            int width = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                width += item.width;
            }
            return width;
        }

        void drag(float translation) {
            content.setTranslationX(Math.max(-menuWidth(), Math.min(0, translation)));
        }

        /**
         * Snaps open or shut at once, while the SwipeMenuListView library animates the slide.
         */
        void settle() {
            if (content.getTranslationX() < -menuWidth() / 2f) {
                content.setTranslationX(-menuWidth());
                openRow = this;
            } else {
                close();
            }
        }

        void close() {
            content.setTranslationX(0);
            menuView.setVisibility(INVISIBLE);
            if (openRow == this) {
                openRow = null;
            }
        }

        private void onMenuButton(int index) {
            boolean keepOpen = menuItemClickListener != null && menuItemClickListener.onMenuItemClick(position, menu, index);
            if (!keepOpen) {
                close();
            }
        }
    }

    /** Hands the wrapped adapter's rows out inside MenuRows. */
    private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(getContext());
            View content = adapter.getView(position, row.content, parent);
            // This stub builds a new menu and calls the creator on every bind. The library builds
            // a menu only when it makes a new row view, and reuses that menu when the row is
            // recycled.
            SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            row.bind(position, content, menu);
            return row;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
