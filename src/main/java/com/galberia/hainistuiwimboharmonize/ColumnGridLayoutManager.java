package com.galberia.hainistuiwimboharmonize;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts the number of columns based on the number of requested columns
 * (based on RecyclerView size in the phone) and the device type (phone/tablet)
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int columns;
	protected WeakReference<RecyclerView> recyclerViewRef =
			new WeakReference<RecyclerView>(null);
	private LayoutListener layoutListener;
	
	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// Held weakly so the manager does not keep the view alive after it is detached.
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		// super keeps columns at the requested count, so each attach starts from it.
		super.setSpanCount(computeSpanCount(columns));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		if (layoutListener != null) {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			layoutListener = null;
		}
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	@Override
	public void setSpanCount(int columns) {
		super.setSpanCount(columns);
		this.columns = columns;
	}
	
	protected final int computeSpanCount(int columns) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return columns;
		}
		int width = recyclerView.getWidth();
		// The width is 0 before the first layout. The listener recomputes once a width is known.
		if (width == 0) {
			ViewTreeObserver vto = recyclerView.getViewTreeObserver();
			layoutListener = new LayoutListener(recyclerView);
			vto.addOnGlobalLayoutListener(layoutListener);
			return columns;
		}
		final Context ctx = recyclerView.getContext();
		if (DeviceUtils.isTablet(ctx)) {
			final int maxSpanSize = 9;
			int leastDiff = Integer.MAX_VALUE;
			int prevDiff = Integer.MAX_VALUE;
			int bestSpans = columns;
			// columns must be above 0. Example: reference 1200 and columns 3 give a preferred
			// width of 400. At width 2000, spans 3, 4 and 5 give diffs 266, 100 and 0. Span 6 gives a
			// larger diff and stops the loop, so the result is 5. The result becomes the span
			// count; columns stays the requested count.
			int preferredColWidth = DeviceUtils.getReferenceWidth(ctx) / columns;
			for (int i = 0; i < maxSpanSize; i++) {
				int spans = columns + i;
				int columnWidth = width / spans;
				int diff = Math.abs(columnWidth - preferredColWidth);
				if (diff < leastDiff) {
					leastDiff = diff;
					bestSpans = spans;
				} else if (diff > prevDiff) {
					break;
				}
				prevDiff = diff;
			}
			return bestSpans;
		}
		return columns;
	}
	
	protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView view;
		
		public LayoutListener(RecyclerView view) {
			this.view = view;
		}
		
		@Override
		public final void onGlobalLayout() {
			// Removed first so the layout caused by setSpanCount does not call this listener
			// again. The older method name is used below API 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
		}
	}
}
