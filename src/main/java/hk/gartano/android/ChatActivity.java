/*
 * Runs a one-to-one chat screen on top of a bound FantasticIMService and a Smack connection.
 * onResume binds the service, and onServiceConnected starts ConnectTask, which logs in off the UI
 * thread. If login succeeds, ConnectTask's UI-thread step registers the incoming-message listener,
 * loads stored history, enables sending and starts UserInfoTask to fetch the partner's name and
 * photo. Sent and received messages are added to the shared messages list and drawn by
 * ChatListAdapter, which can put a "load more" row at position 0 for older history. onPause
 * disables sending, disconnects and unbinds, so each resume goes through the whole connect path
 * again.
 */
package hk.gartano.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Acts as its own click, item-click and long-click listener; onClick tells the sources apart by
 * comparing the view against the stored fields.
 */
public final class ChatActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Filled from imService.getUserName() only after a successful login, so it is null until then;
	 * appendMessage and loadHistory depend on it.
	 */
	String myUserId;
	/**
	 * Chat partner id from the "userID" extra; incoming messages are attributed to it and outgoing
	 * ones are addressed to it.
	 */
	String otherUserId;
	/**
	 * Title text until UserInfoTask finds a non-empty display name; falls back to otherUserId when
	 * the "userName" extra is absent.
	 */
	private String userName;
	/**
	 * Language index passed to FTUISupportedLanguage.getString for every label, and to the adapter
	 * for the load-more text.
	 */
	private int language = 0;
	/**
	 * Set in onClick before a slide starts and cleared in the animation's onAnimationEnd, so taps
	 * during the 600 ms slide are dropped.
	 */
	boolean menuAnimating = false; // lock for menu panel slide down/up
	TextView titleView;
	ListView	listView;
	EditText messageInput;
	private Button sendButton;
	private View menuOverlay;
	private View menuItemAboutUs;
	private View menuItemFxStore;
	private View hintView1;
	private View hintView2;
	private ImageButton backButton;
	RelativeLayout menuPanel;
	private ImageButton menuToggleButton;
	ImageButton emoticonButton;
	EmojiPickerPopup emoticonPopup;
	
	/**
	 * Oldest message sits at index 0: loadHistory inserts older pages at the front and
	 * appendMessage adds at the end; loadHistory passes this list to the adapter through setItems.
	 */
	private List<ChatMessage> messages;
	ChatListAdapter adapter;
	
	/**
	 * Null until onServiceConnected runs, and reset to null when the connection to the service is
	 * lost.
	 */
	FantasticIMService imService;
	/**
	 * Bound in onResume and unbound in onPause, so this callback can fire again on each resume.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			imService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			
			// Gets the service through its local binder, then starts a new login with the account
			// the service holds; ConnectTask receives the two values as one String array.
			imService = ((FantasticIMService.FantasticIMServiceIBinder) binder).getService();
			new ConnectTask().execute(new String[]{imService.getUserID(), imService.getPassword()});
		}
	};
	
	/**
	 * Registered only by ConnectTask after a successful login, and only for chat-type messages, so
	 * the cast below holds; processPacket may run off the UI thread, so list changes go through
	 * runOnUiThread.
	 */
	private PacketListener messageListener = new PacketListener() {
		
		@Override
		public void processPacket(Packet packet) {
			final Message message = (Message) packet;
			// chat messages without a body, such as typing notices, are not shown
			if (message.getBody() == null)
				return;
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					// The sender is always taken as otherUserId and loopback is false, so
					// appendMessage does not save this message.
					appendMessage(otherUserId, myUserId, message.getBody(), false);
					
					// After the append the count has grown by one, so count - 2 is the old last
					// row; e.g. with 11 rows now, a last visible position of 9 means the user was
					// at the bottom and is moved to row 10.
					if (listView.getLastVisiblePosition() == adapter.getCount() - 2) {
						// only auto scroll if this is the first unread
						listView.setSelection(adapter.getCount() - 1);
					}
				}
			});
		}
	};
	
	/**
	 * Builds every row in code and uses three row types: 0 for own messages, 1 for the partner's
	 * and 2 for the load-more row. When loadMoreShown is true, getCount adds one and getItem
	 * shifts positions down by one, so row 1 maps to items[0].
	 */
	static final class ChatListAdapter extends ContextListAdapter {
		
		/**
		 * Time only, for messages from today or later days; dateFormat adds day, month and
		 * two-digit year for earlier days.
		 */
		private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yy HH:mm");
		/**
		 * Julian day at the moment the adapter is created; ZONE_OFFSET is in milliseconds and is
		 * divided by 1000 because getJulianDay takes the offset in seconds.
		 */
		private int todayJulianDay = Time.getJulianDay((new Date()).getTime(), Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 1000);
		private int language;
		/**
		 * When true, position 0 is the load-more row and every message row sits one position
		 * lower.
		 */
		private boolean loadMoreShown = false;
		
		/**
		 * Starts as the bundled default logo; UserInfoTask replaces it with the partner's photo
		 * and redraws the list.
		 */
		public Bitmap avatarBitmap;
		
		public ChatListAdapter(Context context, int language) {
			super(context);
			this.language = language;
			this.avatarBitmap = BitmapFactory.decodeResource(context.getResources(), BannerHelper.getResourceId(context, "drawable", "chatroom_defaultuserlogo"));
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder = null;
			int viewType = getItemViewType(position);
			if (view == null) {

				Context context = contextRef.get();
				switch (viewType) {
					case 0:
						// loopback message
						RelativeLayout loopLayout = new RelativeLayout(context);
						loopLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						loopLayout.setPadding(
								BannerHelper.dpToPx(context, 8),
								BannerHelper.dpToPx(context, 8),
								BannerHelper.dpToPx(context, 8),
								BannerHelper.dpToPx(context, 8));
						
						RelativeLayout loopBubbleLayout = new RelativeLayout(context);
						loopBubbleLayout.setBackgroundResource(BannerHelper.getResourceId(context, "drawable", "chatroom_bubble_0"));
						RelativeLayout.LayoutParams bubbleLayoutParams = BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						// Own messages are pinned to the right edge of the row.
						bubbleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						loopBubbleLayout.setLayoutParams(bubbleLayoutParams);
						
						TextView loopMessageView = new TextView(context);
						// Ids 5000 to 5003 only need to be unique inside one row, because
						// findViewById below searches only that row's views.
						loopMessageView.setId(5001);
						loopMessageView.setTextSize(16.0f);
						loopMessageView.setTextColor(Color.BLACK);
						loopMessageView.setMinWidth(BannerHelper.dpToPx(context, 110));
						loopMessageView.setAutoLinkMask(Linkify.ALL);
						RelativeLayout.LayoutParams loopMessageLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						loopMessageLP.setMargins(
								BannerHelper.dpToPx(context, 2),
								BannerHelper.dpToPx(context, 2),
								BannerHelper.dpToPx(context, 2),
								BannerHelper.dpToPx(context, 2));
						loopMessageView.setLayoutParams(loopMessageLP);
						loopBubbleLayout.addView(loopMessageView);
						
						TextView loopTimeView = new TextView(context);
						loopTimeView.setId(5002);
						loopTimeView.setTextSize(10.0f);
						loopTimeView.setTextColor(Color.GRAY);
						loopTimeView.setGravity(Gravity.RIGHT);
						RelativeLayout.LayoutParams loopTimeLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						// Places the time under the message text and lines up its right edge with
						// the message's right edge.
						loopTimeLP.addRule(RelativeLayout.BELOW, loopMessageView.getId());
						loopTimeLP.addRule(RelativeLayout.ALIGN_RIGHT, loopMessageView.getId());
						loopTimeView.setLayoutParams(loopTimeLP);
						loopBubbleLayout.addView(loopTimeView);
						
						loopLayout.addView(loopBubbleLayout);
						
						view = loopLayout;
						
						// caches the view object fpr fast access
						viewHolder = new ViewHolder();
						viewHolder.messageView = (TextView) view.findViewById(5001);
						viewHolder.timeView = (TextView) view.findViewById(5002);
						
						break;
						
					case 1:
						// other's message
						RelativeLayout otherLayout = new RelativeLayout(context);
						otherLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						otherLayout.setPadding(
								BannerHelper.dpToPx(context, 8), 
								BannerHelper.dpToPx(context, 8), 
								BannerHelper.dpToPx(context, 8), 
								BannerHelper.dpToPx(context, 8));
						
						ImageView avatarView = new ImageView(context);
						avatarView.setId(5000);
						avatarView.setPadding(
								BannerHelper.dpToPx(context, 2),
								BannerHelper.dpToPx(context, 2),
								BannerHelper.dpToPx(context, 2),
								BannerHelper.dpToPx(context, 2));
						avatarView.setBackgroundColor(Color.WHITE);
						RelativeLayout.LayoutParams avatarLayoutParams = BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, 36, 36);
						avatarLayoutParams.bottomMargin = BannerHelper.dpToPx(context, 8);
						avatarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						avatarView.setLayoutParams(avatarLayoutParams);
						otherLayout.addView(avatarView);
						

						RelativeLayout otherBubbleLayout = new RelativeLayout(context);
						otherBubbleLayout.setGravity(Gravity.LEFT);
						otherBubbleLayout.setBackgroundResource(BannerHelper.getResourceId(context, "drawable", "chatroom_bubble_1"));
						
						RelativeLayout.LayoutParams otherBubbleLayoutParams = BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						// The left margin leaves the avatar, anchored at the row's bottom-left,
						// uncovered by the bubble.
						otherBubbleLayoutParams.leftMargin = BannerHelper.dpToPx(context, 32);
						otherBubbleLayout.setLayoutParams(otherBubbleLayoutParams);
						
						TextView otherMessageView = new TextView(context);
						otherMessageView.setId(5001);
						otherMessageView.setTextSize(16.0f);
						otherMessageView.setTextColor(Color.BLACK);
						otherMessageView.setMinWidth(BannerHelper.dpToPx(context, 110));
						otherMessageView.setAutoLinkMask(Linkify.ALL);
						RelativeLayout.LayoutParams otherMessageLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						otherMessageLP.setMargins(
								BannerHelper.dpToPx(context, 2),
								BannerHelper.dpToPx(context, 2),
								BannerHelper.dpToPx(context, 2),
								BannerHelper.dpToPx(context, 2));
						otherMessageView.setLayoutParams(otherMessageLP);
						otherBubbleLayout.addView(otherMessageView);
						
						TextView otherTimeView = new TextView(context);
						otherTimeView.setId(5002);
						otherTimeView.setTextSize(10.0f);
						otherTimeView.setTextColor(Color.GRAY);
						otherTimeView.setGravity(Gravity.RIGHT);
						RelativeLayout.LayoutParams otherTimeLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						otherTimeLP.addRule(RelativeLayout.BELOW, otherMessageView.getId());
						otherTimeLP.addRule(RelativeLayout.ALIGN_RIGHT, otherMessageView.getId());
						otherTimeView.setLayoutParams(otherTimeLP);
						otherBubbleLayout.addView(otherTimeView);
						
						otherLayout.addView(otherBubbleLayout);

						
						view = otherLayout;
						
						// caches the view object fpr fast access
						viewHolder = new ViewHolder();
						viewHolder.messageView = (TextView) view.findViewById(5001);
						viewHolder.timeView = (TextView) view.findViewById(5002);
						viewHolder.avatarView = (ImageView) view.findViewById(5000);

						break;
						
					case 2:
						// load more button layout
						RelativeLayout buttonLayout = new RelativeLayout(context);
						buttonLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
						buttonLayout.setPadding(
								BannerHelper.dpToPx(context, 8),
								BannerHelper.dpToPx(context, 8),
								BannerHelper.dpToPx(context, 8),
								BannerHelper.dpToPx(context, 8));
						buttonLayout.setBackgroundColor(Color.TRANSPARENT);
						buttonLayout.setGravity(Gravity.CENTER);
						
						TextView buttonView = new TextView(context);
						buttonView.setId(5003);
						buttonView.setTextColor(Color.WHITE);
						buttonView.setBackgroundColor(Color.parseColor("#99000000"));
						buttonView.setCompoundDrawablesWithIntrinsicBounds(BannerHelper.getResourceId(context, "drawable", "icon_refresh"), 0, 0, 0);
						buttonView.setPadding(
								BannerHelper.dpToPx(context, 8),
								BannerHelper.dpToPx(context, 2),
								BannerHelper.dpToPx(context, 8),
								BannerHelper.dpToPx(context, 2));
						buttonView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						buttonLayout.addView(buttonView);
						
						view = buttonLayout;
						
						// caches the view object fpr fast access
						viewHolder = new ViewHolder();
						
						TextView loadMoreButton = (TextView) view.findViewById(5003);
						// Replaces the flat background from creation with rounded black at alpha
						// 192 of 255, with a 10 dp corner radius converted to pixels.
						PaintDrawable shape = new PaintDrawable(Color.BLACK);
						shape.setAlpha(192);
						shape.setCornerRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, contextRef.get().getResources().getDisplayMetrics()));
			    		loadMoreButton.setBackgroundDrawable(shape);
						// The label is set only when the row is created; it never changes, so a
						// recycled load-more row needs no update.
						loadMoreButton.setText(FTUISupportedLanguage.getString("load_more", language));
						break;
				}
				view.setTag(viewHolder);
				
			} else {
				
				viewHolder = (ViewHolder) view.getTag();
			}
			
			// Fill in with message
			if (viewType != 2) {
				// getItem already accounts for the load-more offset, so position can be used as it
				// is.
				ChatMessage message = (ChatMessage) getItem(position);
				viewHolder.messageView.setText(formatMessage(contextRef.get(), message.body));
				
				// Uses the same raw-offset Julian day as todayJulianDay: only a day before today
				// picks dateFormat, and anything else shows just the hour and minute.
				int julianDay = Time.getJulianDay(message.timestamp.getTime(), Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 1000);
				
				if (todayJulianDay > julianDay) {
					viewHolder.timeView.setText(dateFormat.format(message.timestamp));
				} else {
					viewHolder.timeView.setText(timeFormat.format(message.timestamp));
				}
				
				// Null for own-message rows, whose holder never sets an avatar.
				if (viewHolder.avatarView != null)
					viewHolder.avatarView.setImageBitmap(avatarBitmap);
			}
			return view;
		}
		
		@Override
		public int getItemViewType(int pos) {
			if (loadMoreShown && pos == 0) {
				return 2;
			}
			return ((ChatMessage)getItem(pos)).isLoopback() ? 0 : 1;
		}
		
		@Override
		public int getViewTypeCount() {
			// loopback, others, and load more
			return 3;
		}
	
		
		static final class ViewHolder {
			TextView messageView;
			TextView timeView;
			ImageView avatarView;
		}

		public boolean getLoadMoreShown() {
			return loadMoreShown;
		}

		/**
		 * Notifies the list because toggling the row changes the count and moves every message
		 * position by one.
		 */
		public void setLoadMoreShown(boolean loadMoreShown) {
			this.loadMoreShown = loadMoreShown;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return loadMoreShown ? super.getCount() + 1 : super.getCount();
		}
		
		@Override
		public Object getItem(int position) {
			return loadMoreShown ? items.get(position - 1) : items.get(position);
		}
	}
	
	/**
	 * Loops forever: fades from full to 0.1 alpha and back (1500 ms each way), holds at full alpha
	 * for 5 s, then starts itself again from the end callback. onPause stops it with
	 * clearAnimation.
	 */
	private static void blinkView(final View view) {
		
		// first animation
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.1f);
		animation.setDuration(1500);
		// One repeat in REVERSE mode turns the fade-out into a fade-out followed by a fade-in,
		// 3000 ms in total.
		animation.setRepeatCount(1);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				// Alpha from 1 to 1 changes nothing on screen; it only adds a 5000 ms pause before
				// the next blink.
				AlphaAnimation holdAnimation = new AlphaAnimation(1.0f, 1.0f);
				holdAnimation.setDuration(5000);
				holdAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Starts a new cycle from the animation callback, so the call stack does
						// not grow with each blink.
						blinkView(view);
					}
				});
				view.startAnimation(holdAnimation);
			}
		});
		view.startAnimation(animation);
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// process extras data from intent
		if (getIntent() != null) {
			
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// the FT user id of chat recipient
				otherUserId = extras.getString("userID");
				
				// the display name of chat recipient
				userName = extras.getString("userName");
				
				language = extras.getInt("language", 0);

				if (userName == null)
					// with fallback
					userName = otherUserId;
			}
		}
		
		// generates emoticon map
		if (emoticonMap == null) {
			
			StringBuilder keyBuilder = new StringBuilder();	// workspace
			
			// the map entry
			List<Map<String, String>> entries = EmojiEntry.parsePlist(this);
			Map<String, Integer> newEmoticonMap = new HashMap<String, Integer>();
			
			for (Map<String, String> entry: entries) {
				
				// generate drawable map
				for (Map.Entry<String, String> keyValue: entry.entrySet()) {
					String key = keyValue.getKey();
					int resourceId = getResources().getIdentifier(keyValue.getValue(), "drawable", getPackageName());
					keyBuilder.append("(");
					keyBuilder.append(key);
					keyBuilder.append(")");
					newEmoticonMap.put(keyBuilder.toString(), resourceId);
					// Empties the builder so the next key starts from scratch.
					keyBuilder.setLength(0);
				}
			}
			
			// The static field is assigned only after the whole map is built, so a partly filled
			// map is never visible.
			emoticonMap = newEmoticonMap;
		}
		messages = new ArrayList<ChatMessage>();
		adapter = new ChatListAdapter(this, language);
		
		// setup UI
		setContentView(BannerHelper.createBannerView(this));
			
		titleView = (TextView) findViewById(5006);
		titleView.setText(userName);
		
		listView = (ListView) findViewById(5011);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		messageInput = (EditText) findViewById(5009);
		// Limits typed or pasted input to 500 characters.
		InputFilter[] fs = new InputFilter[1];
		fs[0] = new InputFilter.LengthFilter(500);
		messageInput.setFilters(fs);
		
		messageInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// ignored
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				// if is a delete event on emoticon text, delete whole emoticon
				try {
					// A single ')' being removed (count 1, after 0) triggers a backward scan for
					// '('. If the text from that '(' through the ')' is an emoticon key, the whole
					// key is cut out and the cursor moves to where it began. E.g. deleting the
					// last char of "hi(abc)" with key "(abc)" gives start 6, finds '(' at 2, and
					// leaves "hi" with the cursor at 2; a '(' that does not form a key is passed
					// over.
					if (count == 1 && after == 0 && s.subSequence(start, start + count).charAt(0) == ')') {
						// detects a delete event
						
						for (int i = start + count - 1; i >= 0; i--) {
							if (s.charAt(i) == '(') {
								
								// found starting marker of emoticon
								CharSequence subSequence = s.subSequence(i, start + 1);
								if (emoticonMap.containsKey(subSequence.toString())) {
									
									// detects textfield contains an emoticon, delete it, and put the cursor in front
									messageInput.setText("" + s.subSequence(0, i) + s.subSequence(start + count, s.length()));
									messageInput.setSelection(i);
									break;
								}
							}
						}
					}
				} catch (Exception e) {}	// ugly safety code
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// ignored
			}
		});
		
		
		backButton = (ImageButton) findViewById(5019);
		backButton.setOnClickListener(this);
		
		menuOverlay = findViewById(5020);
		menuOverlay.setOnClickListener(this);
		
		sendButton = (Button) findViewById(5010);
		sendButton.setOnClickListener(this);
		// Stays disabled until ConnectTask confirms login, so no message can be sent without a
		// session.
		sendButton.setEnabled(false);
		sendButton.setText(FTUISupportedLanguage.getString("send", language));
		
		emoticonButton = (ImageButton) findViewById(5008);
		emoticonButton.setOnClickListener(this);
		
		menuToggleButton = (ImageButton) findViewById(5022);
		menuToggleButton.setOnClickListener(this);
		
		menuItemAboutUs = findViewById(5014);
		menuItemAboutUs.setOnClickListener(this);
		
		menuItemFxStore = findViewById(5016);
		menuItemFxStore.setOnClickListener(this);
		
		menuPanel = (RelativeLayout) findViewById(5018);
		
		hintView1 = findViewById(5013);
		hintView2 = findViewById(5015);
		
		ViewGroup container = (ViewGroup) findViewById(5017);
		String[] menuLabels = new String[]{"about_us", "fx_store", "contact_us", "advertise_here"};
		// Child index i picks the label from menuLabels, so any child whose class is exactly
		// TextView must sit at an index the four-label array covers; subclasses of TextView are
		// left untouched.
		for (int i = 0; i < container.getChildCount(); i++) {
			
			View view = container.getChildAt(i);
			if (view.getClass().equals(TextView.class)) {
				((TextView)view).setText(FTUISupportedLanguage.getString(menuLabels[i], language));
			}
		}
		
		// The banner ad lives inside the sliding menu panel and starts loading right away.
		ChatBannerAdView adView = new ChatBannerAdView(this, language);
		menuPanel.addView(adView);
		adView.load();
		
		emoticonPopup = new EmojiPickerPopup(this);
		emoticonPopup.setFocusable(true);
		// Gives the picker a way back to this activity.
		emoticonPopup.setActivityRef(new EmojiPickerPopup.ActivityRef(this));
		
	}
	
	@Override
	protected final void onResume() {
		super.onResume();
		
		// activate IM connection
		bindService(new Intent(this, FantasticIMService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		
		blinkView(hintView1);
		blinkView(hintView2);
	}
	
	@Override
	protected final void onPause() {
		// Sending is disabled again so nothing is sent until the next successful login.
		super.onPause();
		
		emoticonPopup.dismiss();
		sendButton.setEnabled(false);
		
		// suspend IM connection; imService is null if the service is not bound yet or was lost
		if (imService != null) {
			// Clearing the partner and disconnecting happen only while the service is connected;
			// unbindService below always runs, matching the bind in onResume.
			imService.setChatPartner(null);
			imService.disconnect();
		}
		unbindService(serviceConnection);
		
		// Stops the endless blink loops started in onResume.
		hintView1.clearAnimation();
		hintView2.clearAnimation();
	}
	
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public final void onBackPressed() {
		// Closes the emoticon popup before the activity finishes.
		emoticonPopup.dismiss();
		super.onBackPressed();
	}
	
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The popup is closed rather than kept; its width is worked out again by updateWidth the
		// next time it opens.
		emoticonPopup.dismiss();
	}

	@Override
	public final void onClick(View v) {
		
		if (v == sendButton) {
			
			String messageText = messageInput.getText().toString();
			if (messageText == null || messageText.length() <= 0) {
				// no input, do nothing
				
			} else {
				
				// removes extra enter if any
				while (messageText.endsWith("\n") || messageText.endsWith(" "))
					messageText = messageText.substring(0, messageText.length() - 1);
				
				if (messageText != null && messageText.length() > 0) {
					
					// put to message queue, update UI and empty text field
					imService.sendMessage(otherUserId, messageText);
					appendMessage(myUserId, otherUserId, messageText, true);
				
					// scrolls to the end
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.setSelection(adapter.getCount() - 1);
						}
					});
					messageInput.setText(null);
				}
			}
			
		} else if (v == emoticonButton) {
			
			// Hides the keyboard, then shows the picker 100 ms later, 12 dp below the emoticon
			// button, with its width updated just before showing.
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
			
			final ChatActivity activity = this;
			emoticonButton.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					emoticonPopup.updateWidth();
					emoticonPopup.showAsDropDown(activity.emoticonButton, 0, BannerHelper.dpToPx(activity, 12));
				}
			}, 100);
			
		} else if (v == menuItemFxStore || v == menuItemAboutUs || v == menuOverlay || v == menuToggleButton) {
			
			if (menuAnimating)
				return;
			
			menuAnimating = true;
			
			Animation animation = null;
			
			// converts dp
			int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, getResources().getDisplayMetrics());
			
			// Visibility and the toggle's selected state change at once; only the slide is
			// animated over time.
			if (menuPanel.getVisibility() == View.VISIBLE) {
				// slide out
				animation = new TranslateAnimation(0, 0, 0, -dp);
				menuPanel.setVisibility(View.INVISIBLE);
				menuToggleButton.setSelected(false);
				
			} else {
				// slide in 
				animation = new TranslateAnimation(0, 0, -dp, 0);
				menuPanel.setVisibility(View.VISIBLE);
				menuToggleButton.setSelected(true);
			}
			
			// 600 ms slide; its end callback releases menuAnimating.
			animation.setDuration(600);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					menuAnimating = false;
				}
			});
			menuPanel.startAnimation(animation);
		} else if (v == backButton) {
			finish();
		}
	}
	
	/**
	 * Loads the chat partner's profile and updates the avatar and the title
	 */
	final class UserInfoTask extends AsyncTask {
		
		private FTIMUser user = null; 
		
		@Override
		protected final Object doInBackground(Object... params) {
			
			user = imService.fetchProfile(otherUserId);
			return null;
		}
		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// A failed or empty fetch leaves the default avatar and the title from the extras.
			if (user == null)
				return;
			
			if (user.getPhoto() != null) { 
				// One bitmap is shared by every partner row, so a single refresh updates all their
				// avatars.
				adapter.avatarBitmap = user.getPhoto();
				adapter.notifyDataSetChanged();
			}
			
			String displayName = user.getDisplayName();
			// An empty display name keeps the current title.
			if (displayName != null && displayName.length() > 0) {
				titleView.setText(displayName);
			}
		}
	}
	
	/**
	 * Connects and logs in to the IM server, then starts the chat session
	 */
	final class ConnectTask extends AsyncTask {
		
		@Override
		protected final Object doInBackground(Object... account) {
			String[] params = (String[]) account;
			
			// disconnects from previous connection if any
			imService.disconnect();
			
			try {
				imService.connect();
				imService.login(params[0], params[1]);
				Presence presence = new Presence(Presence.Type.available);
				imService.connection.sendPacket(presence);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread and continues only when both connection and login succeeded.
			if (imService.isConnected() && imService.isAuthenticated()) {
				
				// sets listener to the chat page
				MessageTypeFilter filter = new MessageTypeFilter(Message.Type.chat);
				// Registered after each successful login and limited to chat-type messages.
				imService.addListener(messageListener , filter);

				// caches my user id
				myUserId = imService.getUserName();
				
				// starts a chat session with callee
				imService.setChatPartner(otherUserId);

				// History is loaded only when the list is empty, so a reconnect after a pause
				// keeps the messages already shown.
				if (messages.size() == 0) {
					
					// loads 20 latest messages
					loadHistory(-1);
					
					// scrolls to the end
					listView.post(new Runnable() {

						@Override
						public void run() {
							listView.setSelection(adapter.getCount() - 1);
						}
					});
				}
				
				// enables the send button
				sendButton.setEnabled(true);
				
				// Started only after login, since the profile is fetched through the logged-in
				// service.
				new UserInfoTask().execute(new String[0]);
			}
		}
	}

	/**
	 * Appends a new ChatMessage instance into the message array and inform adapter for UI update
	 * 
	 * @param sender the party who send this message to others
	 * @param recipient the party who receive this message
	 * @param content the contents within message
	 * @param loopback true if message is sent by oneself (loopback)
	 */
	final void appendMessage(String sender, String recipient, String content, boolean loopback) {
		
		ChatMessage message = new ChatMessage(myUserId, sender, recipient, content, new Date(), true);
		messages.add(message);
		
		// put to db
		if (loopback)
			imService.saveMessage(message);

		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Load older messages
	 * 
	 * @param lastId the id of the oldest loaded message to query older records, negative value will be treated as load latest
	 */
	private void loadHistory(long lastId) {
		
		// Fetches one page older than lastId and puts it at the front of messages. Exactly 20
		// results means more may exist, so the load-more row stays shown. The selection keeps the
		// reader in place: e.g. clicking load-more at first visible 0 with 20 results selects 0 +
		// 20 = 20, the newest new message just above the old first one; with 5 results the row
		// goes away and 0 + 5 - 1 = 4 selects the same message.
		int lastVisiblePos = listView.getFirstVisiblePosition();

		List<ChatMessage> results = imService.getMessages(myUserId, otherUserId, lastId);
		adapter.setLoadMoreShown(results.size() == 20);
		messages.addAll(0, results);
		adapter.setItems(messages);

		// marks this chat's messages read
		imService.markRead(myUserId, otherUserId);
		
		int nextSelect = lastVisiblePos + results.size();
		
		if (!adapter.getLoadMoreShown())
			nextSelect -= 1;
		
		listView.setSelection(nextSelect);
	}

	@Override
	public final void onItemClick(AdapterView<?> view, View v, int pos, long id) {
		
		// The load-more row is only shown after a 20-message page, so messages is not empty here
		// and index 0 holds the oldest loaded message, whose id starts the next page.
		if (adapter.getLoadMoreShown() && pos == 0) {
			
			// this is the load more button, clicks event perform messages query
			loadHistory(messages.get(0).id);
		}
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

		if (adapter.getLoadMoreShown() && pos == 0) {
			
			// this is the load more button, long click is ignored
			return false;
		}
		
		// Takes off the load-more offset to turn the list position into a messages index.
		int messagePos = adapter.getLoadMoreShown() ? pos - 1 : pos;
		ChatMessage message = messages.get(messagePos);
		// Copies a non-empty body to the clipboard and returns true so the long click is consumed;
		// empty bodies are not handled.
		if (message.body != null && message.body.length() > 0) {
			
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(message.body);
			Toast.makeText(this, FTUISupportedLanguage.getString("message_copied", language), Toast.LENGTH_SHORT).show();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Keys are emoticon codes wrapped in parentheses, values are drawable ids; onCreate fills it
	 * once before any row is drawn.
	 */
	private static Map<String, Integer> emoticonMap = null;

	/**
	 * Scans each position against every key and, on a match, attaches an ImageSpan over the key's
	 * characters so it draws as an image while the text stays the same. E.g. "ok(abc)!" with key
	 * "(abc)" matches at 2, spans 2 to 7, and moves i to 6, so the next check is at 7. With many
	 * keys matching at the same place, the first one in HashMap order wins; cost grows with text
	 * length times map size.
	 */
	private static Spannable formatMessage(Context context, String message) {
		
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(message);
		for (int i = 0; i < spannableStringBuilder.length(); i++) {
			
			for (Map.Entry<String, Integer> entry: emoticonMap.entrySet()) {
				
				int limit = entry.getKey().length();
				// Skips keys longer than what is left, so subSequence never runs past the end.
				if (i + limit > spannableStringBuilder.length())
					continue;
				
				// while iterating on each position, begins to examine drawable map
				if (spannableStringBuilder.subSequence(i, i + limit).toString().equals(entry.getKey())) {
					
					// replace a text range with image
					spannableStringBuilder.setSpan(new ImageSpan(context, entry.getValue()), i, i + limit, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					// advance position
					i += limit - 1;
					// Moving i forward by limit - 1 together with the loop's i++ resumes after the
					// matched key, so spans never overlap.
					break;
				}
			}
		}
		
		return spannableStringBuilder;
	}

}
