/*
 * Launches the app's launcher activity and prints its visible view tree to standard output, one
 * line per view, indented two spaces per level of depth.
 */
package com.fennolor.chatitout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric, its host here, and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Harness {

	@Test
	public void start() throws Exception {
		print(launch().getWindow().getDecorView(), "");
	}

	/**
	 * Skips a hidden view together with its whole subtree, and text views add their text and any
	 * hint in parentheses.
	 */
	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only positive ids are looked up, since a view with no assigned id returns View.NO_ID
		// (-1), which has no resource entry name.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (view instanceof TextView && ((TextView) view).getHint() != null)
			text += " (hint \"" + ((TextView) view).getHint() + "\")";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
