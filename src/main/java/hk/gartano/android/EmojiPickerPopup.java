/*
 * Builds a popup grid of emoticon images from EmojiEntry's table, keeping each key and its
 * drawable id at the same index. The chat screen passes a weak reference through setActivityRef
 * and calls updateWidth. A tapped cell inserts its key, wrapped in parentheses, at the cursor of
 * that screen's message input. setActivityRef must be called before the first tap, since
 * onItemClick reads activityRef directly.
 */
package hk.gartano.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A grid of the emoticons above the message bar. A tap inserts "(key)" at the cursor of the chat's
 * message field.
 */
final class EmojiPickerPopup extends PopupWindow implements AdapterView.OnItemClickListener {

	/**
	 * Holds the chat screen weakly, so the popup does not keep a closed screen alive.
	 */
	static final class ActivityRef extends WeakReference<ChatActivity> {
		ActivityRef(ChatActivity activity) {
			super(activity);
		}
	}

	private ActivityRef activityRef;
	/**
	 * Parallel to the adapter's drawable list: grid position n shows the drawable for keys.get(n).
	 */
	private final List<String> keys = new ArrayList<String>();

	EmojiPickerPopup(final Context context) {
		super(context);
		final List<Integer> drawables = new ArrayList<Integer>();
		for (Map<String, String> entry : EmojiEntry.parsePlist(context)) {
			for (Map.Entry<String, String> keyValue : entry.entrySet()) {
				keys.add(keyValue.getKey());
				// The drawable id is looked up by its name at run time through BannerHelper.
				drawables.add(BannerHelper.getResourceId(context, "drawable", keyValue.getValue()));
			}
		}
		ContextListAdapter adapter = new ContextListAdapter(context) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Reuses the recycled ImageView when the grid passes one in.
				ImageView imageView = view != null ? (ImageView) view : new ImageView(context);
				imageView.setImageResource((Integer) getItem(position));
				return imageView;
			}
		};
		adapter.setItems(drawables);

		GridView grid = new GridView(context);
		// Columns are 40dp wide, with as many as fit across the popup's width.
		grid.setColumnWidth(BannerHelper.dpToPx(context, 40));
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		setContentView(grid);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	final void setActivityRef(ActivityRef activityRef) {
		this.activityRef = activityRef;
	}

	/**
	 * Spans the popup over the whole width of the screen.
	 */
	final void updateWidth() {
		setWidth(getContentView().getResources().getDisplayMetrics().widthPixels);
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatActivity activity = activityRef.get();
		if (activity == null)
			return;
		// getSelectionStart returns -1 when the field has no selection, so the max puts the
		// emoticon at 0. For example, key k at cursor 3 in "abcdef" gives "abc(k)def".
		int cursor = Math.max(activity.messageInput.getSelectionStart(), 0);
		activity.messageInput.getText().insert(cursor, "(" + keys.get(position) + ")");
	}
}
