/*
 * Replaces Robolectric's shadows for Activity, ActivityGroup, TabActivity, TabHost and TabSpec, so
 * the framework's real tab code runs and creates embedded child activities. The activity shadows
 * share one getParent that returns the framework's mParent field, which lets a child see its tab
 * activity. One more shadow makes every sandbox check on an intent answer false.
 */
package com.fennolor.chatitout;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric's tab shadows never create tab children: these let the framework's own code run. */
public class TabShadows {

	@Implements(Activity.class)
	public static class ActivityParent extends ShadowActivity {
		@RealObject Activity real;

		@Implementation
		protected Activity getParent() {
			// Reads the framework's own parent field rather than the shadow's default, so a tab's
			// child activity reports the tab activity as its parent.
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupReal extends ActivityParent {}

	@Implements(TabActivity.class)
	public static class TabActivityReal extends ActivityGroupReal {}

	@Implements(TabHost.class)
	public static class TabHostReal extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecReal {}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
