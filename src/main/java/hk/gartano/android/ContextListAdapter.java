/*
 * Base list adapter that holds a replaceable item list and keeps its context only through a weak
 * reference, leaving view creation to subclasses.
 */
package hk.gartano.android;

import android.content.Context;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

abstract class ContextListAdapter extends BaseAdapter {
	
	protected List<?> items;
	/**
	 * Weak, so the adapter does not keep the context alive; get() can return null once the context
	 * is collected.
	 */
	protected WeakReference<Context> contextRef;
	
	public ContextListAdapter(final Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}
	
	public final void setItems(final List<?> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return this.items != null ? this.items.size() : 0;
	}

	@Override
	public Object getItem(final int position) {
		// Throws if items was never set.
		return this.items.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

}
