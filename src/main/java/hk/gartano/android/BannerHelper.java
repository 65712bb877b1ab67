/*
 * Wraps one banner map as an object whose toMap renames its keys, and offers static helpers used
 * around banners. The helpers look up resources by name, read device settings, map between user
 * names and chat addresses, round and decode bitmaps, and build a screen with a header, a list, a
 * pull-down menu and a message input bar in code. createBannerView gives each view a fixed id and
 * ties siblings together through RelativeLayout rules that name those ids. Its sizes are given in
 * dp and turned into pixels by createLayoutParams and dpToPx. putJsonValues is also the flattening
 * step that BannerFetchTask applies at each level of a banner reply.
 */
package hk.gartano.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

final class BannerHelper {
	
	/**
	 * Package-visible, so other classes read the image and click data directly; bannerId is
	 * reachable only through toMap.
	 */
	String imagePath, clickContent, clickAction;
	private String bannerId;
	
	/**
	 * Each value is cast to String, so the map must hold strings or nulls under these keys; a
	 * missing key leaves the field null.
	 */
	public BannerHelper(Map<String, Object> banner) {
		this.bannerId = (String) banner.get("banner_id");
		this.imagePath = (String) banner.get("image_path");
		this.clickContent = (String) banner.get("click_content");
		this.clickAction = (String) banner.get("click_action");
	}
	
	/**
	 * Renames the reply's snake_case keys to camelCase names; fields that are null still appear as
	 * keys mapped to null.
	 */
	public final Map<String, String> toMap() {
		final Map<String, String> map = new HashMap<String, String>();
		map.put("bannerId", bannerId);
		map.put("image", imagePath);
		
		map.put("clickAction", clickAction);
		map.put("clickContent", clickContent);
		return map;
	}
	
	/**
	 * name is the resource type, such as "drawable", and resId is the entry name, looked up in the
	 * app's own package; getIdentifier returns 0 when no such resource exists.
	 */
	public static int getResourceId(final Context context, final String name, final String resId) {
		return context.getResources().getIdentifier(resId, name, context.getPackageName());
	}
	
	/**
	 * Locale.toString joins language and country with an underscore, for example "en_US".
	 */
	public static String getLocaleTag(final Context context) {
		final Locale locale = context.getResources().getConfiguration().locale;
		return locale.toString();
	}
	
	public static String getAndroidId(final Context context) {
		return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Reverses toJid. parseBareAddress drops any "/resource" part, then the lowercased app id with
	 * the character after it and the fixed domain suffix are removed. With app id "Demo",
	 * "demo.user1" plus the domain plus "/phone" gives "user1". replaceFirst reads its first
	 * argument as a regular expression, so the dot in it matches any one character.
	 */
	public static String toUsername(final String user) {
		return StringUtils.parseBareAddress(user).replaceFirst(Fantastic.getAppId().toLowerCase() + ".", "").replace("@im.messaging.example", "");
	}
	
	/**
	 * Builds the full chat address as app id, a dot, the user name and the fixed domain suffix;
	 * here the app id is used as returned, while toUsername matches it lowercased.
	 */
	public static String toJid(final String user) {
		return Fantastic.getAppId() + "." + user + "@im.messaging.example";
	}
	
	/**
	 * Draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN so that only
	 * pixels inside the mask remain; the ARGB_8888 output keeps the cut corners transparent, and
	 * pixels is the corner radius.
	 */
	public static Bitmap roundCorners(final Bitmap bitmap, final int pixels) {
	    final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
	    final Canvas canvas = new Canvas(output);

	    // Only this colour's full alpha matters, because SRC_IN keeps the source colour wherever
	    // the mask is opaque.
	    final int color = 0xff424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);
	    final float roundPx = pixels;

	    paint.setAntiAlias(true);
	    // Clears the new bitmap to fully transparent before the mask is drawn.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	}
	
	/**
	 * Returns null when the file cannot be opened or when BitmapFactory cannot decode it; I/O
	 * errors are swallowed.
	 */
	public static Bitmap decodeFile(final File file) {
		Bitmap bt = null;
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(file);
			bt = BitmapFactory.decodeStream(fis);
		} catch (final IOException e) {} finally {
			try { fis.close(); } catch (final Exception e) {}
		}
		
		return bt;
	}
	
	public static File getCacheFile(final Context context, final String url) {
		// The name is the url's String.hashCode plus ".dat", so the same url always maps to the
		// same file; a negative hash gives names such as "-1234.dat".
		return new File(context.getCacheDir(), url.hashCode() + ".dat");
	}
	
	/**
	 * The fixed ids are the only link between siblings in the RelativeLayout rules, so changing
	 * one means changing every rule that names it; children added later draw above earlier ones.
	 */
	public static View createBannerView(final Context context) {
		final RelativeLayout root = new RelativeLayout(context);
		root.setId(5005);
		root.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		root.setBackgroundColor(Color.parseColor("#434343"));
		
		// logo image
		final ImageView logo = new ImageView(context);
		logo.setBackgroundResource(BannerHelper.getResourceId(context, "drawable", "logo_fantasticx"));
		final LayoutParams logoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		logo.setLayoutParams(logoParams);
		// Added first, so every later child is drawn over the logo.
		root.addView(logo);
		
		// list between the header bar and the bottom bar
		final ListView list = new ListView(context);
		list.setId(5011);
		list.setBackgroundColor(Color.TRANSPARENT);
		list.setFadingEdgeLength(0);
		// The 32 dp top padding, together with clipToPadding off, lets rows scroll up into the
		// padded area instead of being cut off at its edge.
		list.setPadding(0, dpToPx(context, 32), 0, 0);
		list.setDividerHeight(0);
		// A transparent cache colour hint and selector keep the root's background visible while
		// the list scrolls and when it is touched.
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setSelector(new ColorDrawable(Color.TRANSPARENT));
		list.setClipToPadding(false);
		list.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		final LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// These rules name the header (5020) and the bottom bar (5007), which are added later;
		// RelativeLayout resolves rules at layout time, so only the ids must match.
		listParams.addRule(RelativeLayout.BELOW, 5020);
		listParams.addRule(RelativeLayout.ABOVE, 5007);
		list.setLayoutParams(listParams);
		root.addView(list);
		
		// top menu
		final RelativeLayout menu = new RelativeLayout(context);
		// 80 dp tall with no position rule, so it sits at the top of root, and the 50 dp header
		// added later is drawn over its upper part.
		menu.setLayoutParams(BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, LayoutParams.FILL_PARENT, 80));
		menu.setId(5012);
		menu.setBackgroundResource(BannerHelper.getResourceId(context, "drawable", "menu_background"));
		menu.setPadding(0, 0, 0, 0);
		
		final ImageView list_light = BannerHelper.createMenuIcon(context, "menu_light", 5013);
		final ImageView list_word = BannerHelper.createMenuIcon(context, "menu_light_word", 5014);
		
		menu.addView(list_light);
		menu.addView(list_word);
		root.addView(menu);
		
		// top menu (pulled)
		final RelativeLayout menu_pulled = new RelativeLayout(context);
		menu_pulled.setId(5018);
		// Starts hidden; because it is clickable, it takes the touches when shown so they do not
		// reach the list beneath.
		menu_pulled.setVisibility(View.INVISIBLE);
		menu_pulled.setClickable(true);
		menu_pulled.setGravity(Gravity.CENTER_HORIZONTAL);
		menu_pulled.setBackgroundResource(BannerHelper.getResourceId(context, "drawable", "menu_background"));
		menu_pulled.setPadding(0, dpToPx(context, 12), 0, 0);
		// 116 dp tall and placed under the header, so when shown it covers the top of the list.
		final LayoutParams menuPulledParams = BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, LayoutParams.FILL_PARENT, 116);
		menuPulledParams.addRule(RelativeLayout.BELOW, 5020);
		menu_pulled.setLayoutParams(menuPulledParams);
		
		final RelativeLayout menuItems = new RelativeLayout(context);
		menuItems.setId(5017);
		// 320 dp wide to hold the four 80 dp items, and bottom-aligned with a 38 dp margin that
		// leaves room for the icons below.
		final LayoutParams itemsParams = BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, 320, LayoutParams.WRAP_CONTENT);
		itemsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		itemsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		itemsParams.setMargins(0, 0, 0, dpToPx(context, 38));
		menuItems.setLayoutParams(itemsParams);
		
		// Item i gets a left margin of i*80 dp, so the four labels sit at 0, 80, 160 and 240 dp
		// side by side; their text is not set here.
		for (int i = 0; i < 4; i++) {
			final TextView menuItem = new TextView(context);
			menuItem.setTextColor(Color.WHITE);
			menuItem.setGravity(Gravity.CENTER);
			menuItem.setTextSize(12);
			final LayoutParams itemParams = BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, 80, LayoutParams.WRAP_CONTENT);
			itemParams.setMargins(dpToPx(context, i * 80), 0, 0, 0);
			menuItem.setLayoutParams(itemParams);
			menuItems.addView(menuItem);
		}
		
		menu_pulled.addView(menuItems);
		
		final ImageView pulled_list_light = BannerHelper.createMenuIcon(context, "menu_light", 5015);
		final ImageView pulled_list_word = BannerHelper.createMenuIcon(context, "menu_light_word", 5016);
		
		menu_pulled.addView(pulled_list_light);
		menu_pulled.addView(pulled_list_word);
		root.addView(menu_pulled);
		
		// header bar
		final RelativeLayout header = new RelativeLayout(context);
		header.setId(5020);
		header.setLayoutParams(BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, LayoutParams.FILL_PARENT, 50));
		header.setBackgroundResource(BannerHelper.getResourceId(context, "drawable", "bar_top_header"));
		
		final TextView titleBar = new TextView(context);
		titleBar.setId(5006);
		titleBar.setBackgroundColor(Color.TRANSPARENT);
		titleBar.setTextColor(Color.WHITE);
		titleBar.setGravity(Gravity.CENTER);
		titleBar.setTextSize(16);
		titleBar.setSingleLine();
		// Single line with marquee ellipsizing; the marquee scrolls only while the view is
		// selected.
		titleBar.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		
		final LayoutParams titleParams = BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The title stretches between the list button (5022) on the left and the exit button
		// (5019) on the right.
		titleParams.addRule(RelativeLayout.LEFT_OF, 5019);
		titleParams.addRule(RelativeLayout.RIGHT_OF, 5022);
		titleBar.setLayoutParams(titleParams);
		
		header.addView(titleBar);
		
		final ImageButton listBtn = new ImageButton(context);
		listBtn.setId(5022);
		listBtn.setBackgroundColor(Color.TRANSPARENT);
		
		final StateListDrawable listBtnImg = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, so the empty catch-all must be
		// added last; the selected state shows the pull-up image, and every other state shows
		// pull-down.
		listBtnImg.addState(new int[]{android.R.attr.state_selected}, context.getResources().getDrawable(getResourceId(context, "drawable", "button_pullup")));
		listBtnImg.addState(new int[]{}, context.getResources().getDrawable(getResourceId(context, "drawable", "button_pulldown")));
		listBtn.setImageDrawable(listBtnImg);
		listBtn.setPadding(0, dpToPx(context, 1), 0, 0);
		
		final LayoutParams listBtnParams = BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, 30, 30);
		listBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		listBtnParams.setMargins(dpToPx(context, 8), 0, 0, 0);
		listBtn.setLayoutParams(listBtnParams);
		
		header.addView(listBtn);
		
		final ImageButton exitBtn = new ImageButton(context);
		exitBtn.setId(5019);
		exitBtn.setBackgroundColor(Color.TRANSPARENT);
		
		final StateListDrawable exitBtnImg = new StateListDrawable();
		// Pressed shows the pressed cancel image, and the empty state set covers every other
		// state.
		exitBtnImg.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(getResourceId(context, "drawable", "button_cancel_press")));
		exitBtnImg.addState(new int[]{}, context.getResources().getDrawable(getResourceId(context, "drawable", "button_cancel")));
		exitBtn.setImageDrawable(exitBtnImg);
		exitBtn.setPadding(0, dpToPx(context, 1), 0, 0);
		
		final LayoutParams exitBtnParams = BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, 30, 30);
		exitBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		exitBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		exitBtnParams.setMargins(0, 0, dpToPx(context, 8), 0);
		exitBtn.setLayoutParams(exitBtnParams);
		
		header.addView(exitBtn);
		
		root.addView(header);
		
		// bottom message bar
		final RelativeLayout bottomBar = new RelativeLayout(context);
		bottomBar.setId(5007);
		bottomBar.setBackgroundResource(BannerHelper.getResourceId(context, "drawable", "bottom_message_bar"));
		bottomBar.setPadding(dpToPx(context, 4), dpToPx(context, 4), dpToPx(context, 4), 0);
		final LayoutParams barParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar.setLayoutParams(barParams);
		
		final ImageButton emotionBtn = new ImageButton(context);
		emotionBtn.setId(5008);
		emotionBtn.setBackgroundColor(Color.TRANSPARENT);
		
		final StateListDrawable emotionBtnImg = new StateListDrawable();
		emotionBtnImg.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(getResourceId(context, "drawable", "button_emotion_press")));
		emotionBtnImg.addState(new int[]{}, context.getResources().getDrawable(getResourceId(context, "drawable", "button_emotion")));
		emotionBtn.setImageDrawable(emotionBtnImg);
		
		final LayoutParams emotionBtnParams = BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, 30, 30);
		emotionBtnParams.setMargins(0, dpToPx(context, 10), 0, 0);
		emotionBtn.setLayoutParams(emotionBtnParams);
		
		bottomBar.addView(emotionBtn);
		
		final EditText messageBox = new EditText(context);
		messageBox.setId(5009);
		// Limits the box to 80 dp, so long input scrolls inside it instead of growing the bar
		// further.
		messageBox.setMaxHeight(dpToPx(context, 80));
		
		final LayoutParams messageBoxParams = BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		messageBoxParams.setMargins(dpToPx(context, 4), dpToPx(context, 2), dpToPx(context, 4), dpToPx(context, 2));
		// Fills the space between the emotion button (5008) and the confirm button (5010).
		messageBoxParams.addRule(RelativeLayout.LEFT_OF, 5010);
		messageBoxParams.addRule(RelativeLayout.RIGHT_OF, 5008);
		messageBox.setLayoutParams(messageBoxParams);
		
		bottomBar.addView(messageBox);
		
		final Button confirmBtn = new Button(context);
		confirmBtn.setId(5010);
		confirmBtn.setTextColor(Color.WHITE);
		
		final StateListDrawable confirmBtnImg = new StateListDrawable();
		// The first entry matches only when the button is enabled and not pressed, so both the
		// pressed and the disabled states fall through to the pressed-look image.
		confirmBtnImg.addState(new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled}, context.getResources().getDrawable(getResourceId(context, "drawable", "button_blue")));
		confirmBtnImg.addState(new int[]{}, context.getResources().getDrawable(getResourceId(context, "drawable", "button_blue_press")));
		confirmBtn.setBackgroundDrawable(confirmBtnImg);
		confirmBtn.setPadding(0, 0, 0, 0);
		confirmBtn.setTypeface(null, Typeface.BOLD);
		
		// 57 x 26 dp, right-aligned, with the same 10 dp top margin as the emotion button.
		final LayoutParams confirmBtnParams = BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, 57, 26);
		confirmBtnParams.setMargins(0, dpToPx(context, 10), 0, 0);
		confirmBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		confirmBtn.setLayoutParams(confirmBtnParams);
		
		bottomBar.addView(confirmBtn);
		
		root.addView(bottomBar);
		
		return root;
	}
	
	// Copies every key of json with its value as a string into map, except the excluded keys.
	static void putJsonValues(final JSONObject json, final Map<String, ? super String> map, final String[] excludedKeys) {
		final Iterator<String> iterator = json.keys();
		while (iterator.hasNext()) {
			final String key = iterator.next();
			boolean included = true;
			// A null excludedKeys copies every key; otherwise each key is compared against the
			// whole array.
			if (excludedKeys != null) {
				for (final String excluded : excludedKeys) {
					if (key.equals(excluded)) {
						included = false;
						break;
					}
				}
			}
			if (included) {
				// optString stores numbers, booleans and nested objects as their text form, which
				// is why callers exclude the keys they parse as structures.
				map.put(key, json.optString(key));
			}
		}
	}
	
	private static ImageView createMenuIcon(final Context context, final String imageName, final int imageId) {
		final ImageView menuIcon = new ImageView(context);
		menuIcon.setId(imageId);
		menuIcon.setBackgroundResource(BannerHelper.getResourceId(context, "drawable", imageName));
		final RelativeLayout.LayoutParams layoutParams = BannerHelper.createLayoutParams(context,
				RelativeLayout.LayoutParams.class, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Both icon images in a menu get these same rules, so they are drawn stacked at the bottom
		// centre.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		menuIcon.setLayoutParams(layoutParams);
		return menuIcon;
	}
	
	/**
	 * Calls the class's (int, int) constructor by reflection so one helper serves any LayoutParams
	 * subclass; returns null if that constructor is missing or fails.
	 */
	static <T extends ViewGroup.LayoutParams> T createLayoutParams(final Context context, final Class<T> clazz, final int width, final int height) {
		T params = null;
		try {
			params = clazz.getConstructor(int.class, int.class).newInstance(0, 0);
			// Negative values are the FILL_PARENT and WRAP_CONTENT constants and pass through
			// unchanged; other values are dp, so 30 at density 2.0 becomes 60 px.
			params.width = width < 0 ? width : BannerHelper.dpToPx(context, width);
			params.height = height < 0 ? height : BannerHelper.dpToPx(context, height);
		} catch (final Exception e) {
			params = null;
		}
		return params;
	}
	
	static int dpToPx(final Context context, final int dp) {
		// applyDimension multiplies by the display density and the cast truncates, so 1 dp at
		// density 1.5 gives 1 px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
}
