/*
 * Shows the saved favourite users as a searchable list, marks those with unread messages, opens a
 * chat when one is tapped, and offers a dialog for removing favourites. Favourites are read from
 * the "favourite_user_list" preferences file, where each key is a user id, and unread counts come
 * from the parent UserTabActivity. ContactListAdapter keeps the full list plus a filtered view
 * driven by the search box. ManageUserAdapter draws the removal dialog, and its check boxes write
 * into the static selectedUserList, which must hold one entry per row before the dialog is shown.
 */
package com.fennolor.chatitout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.gartano.android.ChatActivity;
import hk.gartano.android.FTIMUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class FavouriteUserListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{
	
	private static ListView listView;
	static Typeface unicodeTypeFace;
	private static FTIMUser currentUser;
	/**
	 * One flag per row of the removal dialog, indexed by position; ManageUserAdapter reads it in
	 * getView, so its size must match the dialog's list.
	 */
	static List<Boolean> selectedUserList;
	List<ChatUser> userList;
	private Button removeButton;
	private Dialog manageDialog;
	private EditText searchEditText;
	private ManageUserAdapter manageUserListAdapter;
	private ListView manage_user_list;
	private ContactListAdapter listAdapter;

	private TextWatcher filterTextWatcher = new TextWatcher() {
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Every edit of the search box refilters from the full list, so clearing it with an
			// empty string matches every user.
			listAdapter.filterUsers(s.toString());
		}
		
		public void afterTextChanged(Editable s)
		{
		}	
	};

	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favourite_user_list);

		removeButton=(Button)findViewById(R.id.remove_button);
		searchEditText = (EditText) findViewById(R.id.search_text);
		searchEditText.addTextChangedListener(filterTextWatcher);
		removeButton.setOnClickListener(this);
		unicodeTypeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Cabin-Regular-TTF.ttf");

		userList = new ArrayList<ChatUser>();
		
		listAdapter = new ContactListAdapter(this,userList);
		listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(listAdapter);
		
		// The current user must be known before getUserList runs, since that user is skipped when
		// the favourites are loaded.
		currentUser = ((UserTabActivity)getParent()).getCurrentUser();
		
		getUserList();
		updateUnreadList();
		// Created before the dialog is built because the dialog's listeners and adapter read it.
		selectedUserList = new ArrayList<Boolean>();
		createManageUserDialog();
		UserTabActivity.checkShowRateDialog(this);
		
	}

	public void getUserList()
	{
		// Clearing the search box first resets any active filter before the list is rebuilt.
		searchEditText.setText("");
		
		List<ChatUser> newUserList = new ArrayList<ChatUser>();
		SharedPreferences keyValues = getApplicationContext().getSharedPreferences("favourite_user_list",0);
		Map<String,?> allUsers = keyValues.getAll();
		for (String s : allUsers.keySet()) 
		{		
			// The signed-in user is never listed even if their id was saved as a favourite.
			if (currentUser != null && s.equals(currentUser.getId())) continue;
		
			// Each preference key and the string form of its value are passed to FTIMUser to build
			// the entry.
			ChatUser user = new ChatUser(new FTIMUser(s, allUsers.get(s).toString()));
			newUserList.add(user);

		}
		
		//Transfer Unread Message from current userList to new userList to not loose the unread message.
		if(userList!=null)
		{		
			// Each pair of old and new users is compared by id, so the work grows with the product
			// of both list sizes; a favourite found in the old list keeps its unread flag.
			for(int i=0;i<userList.size();i++)
			{
				for(int j=0;j<newUserList.size();j++)
				{
					if(userList.get(i).getId().equals(newUserList.get(j).getId()))
						newUserList.get(j).setHasMessage(userList.get(i).getHasMessage());
				}
			}
		}
		sortUserList(newUserList);
		userList=newUserList;
		listAdapter.setUserList(userList);
	
	}

	/**
	 * Marks each user whose id appears in the parent's unread map; flags already set on other
	 * users are left as they are.
	 */
	public void updateUnreadList()
	{
		searchEditText.setText("");
		Map<String, Integer> unreadList = ((UserTabActivity)getParent()).getUnreadCountList();
		
		if(unreadList!=null)
		{
		    for(Map.Entry<String, Integer> entry: unreadList.entrySet())
		    {
				for(int i=0;i<userList.size();i++)
				{
					if(userList.get(i).getId().equals(entry.getKey()))
					{
						userList.get(i).setHasMessage(true);
						break;
					}
				}
		    }
        }
		sortUserList(userList);
		listAdapter.setUserList(userList);
	}
	
	/**
	 * Clears the flag on the first user whose id matches, then redraws the list without re-sorting
	 * it.
	 */
	public void removeUserUnreadCount(ChatUser user)
	{
		for(int i=0;i<userList.size();i++)
		{
			if(userList.get(i).getId().equals(user.getId()))
			{
				userList.get(i).setHasMessage(false);
				break;
			}
		}
		listAdapter.notifyDataSetChanged();
		
	}

	/**
	 * Orders users with unread messages first, then by display name ignoring case. For example, a
	 * user with a message compared with one without gives -1, so the unread user comes first. When
	 * the flags match and the first name is null, the result is -1, and a named first user against
	 * a null second name gives 1, so users without names sort ahead of named ones.
	 */
	public static void sortUserList(List<ChatUser> unsortedList)
	{
		Collections.sort(unsortedList, new Comparator() {
			public int compare(Object obj1, Object obj2)
			{
				int i=-1;
				ChatUser user1 = (ChatUser) obj1;
                ChatUser user2 = (ChatUser) obj2;
                if(user1.getHasMessage()!=user2.getHasMessage())
                {
                	if(!user1.getHasMessage())
                		i=1;
                }
                else if(user1.getDisplayName()!=null)
                {
                	if(user2.getDisplayName()==null)
                		i=1;
                	else
                		i=user1.getDisplayName().compareToIgnoreCase(user2.getDisplayName());
	             }
                return i;
			}
		});
	}

	@Override
	protected void onDestroy() {
		userList = null;
		searchEditText.removeTextChangedListener(filterTextWatcher);
		super.onDestroy();
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The item comes from the adapter's filtered view, so the position matches what is on
		// screen while a search is active.
		ChatUser user = listAdapter.getItem(position);
		user.setHasMessage(false);
		listAdapter.notifyDataSetChanged();
		((UserTabActivity)getParent()).removeUserListUnreadCount(user);	
		startActivity(chatIntent(this, user));
	}

	/**
	 * Builds the intent for the chat screen, carrying the user id and a language code taken from
	 * the device locale: Chinese with country TW or HK gives 1, any other Chinese locale gives 2,
	 * and all other languages give 0.
	 */
	static Intent chatIntent(Context context, ChatUser user)
	{
	    Intent intent = new Intent(context.getApplicationContext(), ChatActivity.class);
	    
	    intent.putExtra("userID", user.getId());
		if(context.getResources().getConfiguration().locale.getLanguage().equals("zh")){
			String ret = context.getResources().getConfiguration().locale.getCountry();
			if(ret.equals("TW") || ret.equals("HK")){
				intent.putExtra("language", 1);
			}else{
				intent.putExtra("language", 2);
			}
		}else{
			intent.putExtra("language", 0); 
		}
	     
		return intent;
	}


	public void onClick(View v)
	{
		if(v==removeButton)
		{
					
			// The dialog lists only the users visible under the current search, and the selection
			// list is rebuilt as all false with one entry per visible user.
			manageUserListAdapter.setUserList(listAdapter.items);
			selectedUserList.clear();
			
			for(int i=0;i<listAdapter.items.size();i++)
				selectedUserList.add(false);
			manageDialog.show();
			
		}
	}
	
	@Override
	public void onBackPressed() {
		 ((UserTabActivity)getParent()).moveTaskToBack(true);
	}
	
	public void createManageUserDialog()
	{
		manageDialog=new Dialog(this);
		manageDialog.setContentView(R.layout.manage_user);
		manageDialog.setTitle(getResources().getString(R.string.add_favourite));
		manageDialog.setCancelable(true);
		
		manage_user_list = (ListView)manageDialog.findViewById(R.id.user_list);
		// The adapter starts on the current list and is pointed at the visible users each time the
		// dialog is opened.
		manageUserListAdapter=new ManageUserAdapter(this,userList);
		manage_user_list.setOnItemClickListener(this);
		manage_user_list.setAdapter(manageUserListAdapter);
		manage_user_list.setItemsCanFocus(true);
		manage_user_list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

		Button cancelBtn = (Button)manageDialog.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				manageDialog.dismiss();	
				selectedUserList.clear();
			}
		});
		
		Button doneBtn=(Button)manageDialog.findViewById(R.id.done);
		doneBtn.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {				
			    List<ChatUser> favouriteUserList=new ArrayList<ChatUser>();
			    int i=0;
				// Only positions marked true in selectedUserList are collected, and they are read
				// from the dialog's adapter.
				for(i=0;i<selectedUserList.size();i++)
				{
					if(selectedUserList.get(i))
					{
						ChatUser user = manageUserListAdapter.getItem(i);
						favouriteUserList.add(user);
					}
				}
				
				SharedPreferences keyValues = getApplicationContext().getSharedPreferences("favourite_user_list",0);
				SharedPreferences.Editor keyValuesEditor = keyValues.edit();		
				ChatUser user;
				for(i=0;i<favouriteUserList.size();i++)
				{
					user=favouriteUserList.get(i);
					// Each removed favourite loses its preference entry and its place in the
					// in-memory list; the list removal matches the very same ChatUser object.
					keyValuesEditor.remove(user.getId());		
					userList.remove(user);
				}	
				keyValuesEditor.commit();	
				// Clearing the search text refilters from the full list, which is the same list
				// just edited, so removed users disappear from view.
				searchEditText.setText("");
				listAdapter.notifyDataSetChanged();
				manageDialog.dismiss();
			}
		});
	}
	
	/**
	 * Keeps the full user list in orig_items and the rows on screen in items; filterUsers replaces
	 * only items, while setUserList resets both to the given list.
	 */
	static class ContactListAdapter extends ArrayAdapter<ChatUser>
	{
		private List<ChatUser> orig_items;
		private List<ChatUser> items;
		private LayoutInflater mInflater;
		
		static class ViewHolder
		{
			ImageView imageView;
			TextView nicknameView;
			ImageView unreadView;
			TextView userIDView;
		}			
		
		public ContactListAdapter(Context context, List<ChatUser> userList)
		{
			super(context, 0, userList);
			orig_items = userList;
			items = userList;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		

		public void setUserList(List<ChatUser> userList)
		{
			orig_items = userList;
			items = userList;
			notifyDataSetChanged();
		}
				
		public View getView(int position, View convertView, ViewGroup parent)
		{
		         // Temporary variables
		    ViewHolder holder;
		    View v = convertView;
				
			// A new row is inflated only when there is no recycled view; its child views are
			// stored in a ViewHolder tag so later rows skip findViewById.
			if(v == null)
			{
				v = mInflater.inflate(R.layout.user_list_item, parent, false);
				// Get references to the UI elements
				holder = new ViewHolder();
				holder.imageView =(ImageView)v.findViewById(R.id.user_photo);
				holder.nicknameView=(TextView)v.findViewById(R.id.nickname);
				holder.nicknameView.setTypeface(unicodeTypeFace);
				holder.unreadView =(ImageView)v.findViewById(R.id.unread_icon);
				holder.userIDView=(TextView)v.findViewById(R.id.user_id);
				holder.userIDView.setTypeface(unicodeTypeFace);
				v.setTag(holder);
			}
			else
				holder = (ViewHolder)v.getTag();
				
			ChatUser data = getItem(position);
				
			if(data.getDisplayName()!=null)
				holder.nicknameView.setText(data.getDisplayName());
			else
				holder.nicknameView.setText("");
				
			if(data.getId()!=null)
				holder.userIDView.setText(data.getId());			
			else
				holder.userIDView.setText("");
	
			if(data.getPhoto()==null)
		    {
				// Users without a photo get one of three default pictures chosen from the row
				// position: position 0 or 5 gives default_user_3, position 6 gives default_user_2,
				// and position 1 gives default_user.
				if(position%5==0||position%7==0)
				    holder.imageView.setImageResource(R.drawable.default_user_3);
				else if(position%3==0||position%4==0)
					holder.imageView.setImageResource(R.drawable.default_user_2);
				else
					holder.imageView.setImageResource(R.drawable.default_user);
			}
			else
				holder.imageView.setImageBitmap(data.getPhoto());
				
			if(data.getHasMessage())
				holder.unreadView.setImageResource(R.drawable.unread_message);	
			else
				holder.unreadView.setImageDrawable(null);	
			return v;
		}
				
		public void filterUsers(String filter)
		{
			List<ChatUser> filtered = new ArrayList<ChatUser>();
			// Names and ids are lowercased, so the filter is too
			String lowerFilter = filter.toLowerCase();
			for(int i=0;i<orig_items.size();i++)
			{
				ChatUser u = orig_items.get(i);
				String name = u.getDisplayName().toLowerCase();
				String userID = u.getId().toLowerCase();
				// A user is kept if the filter text appears in either the name or the id, and is
				// added only once even if both match.
				if(name.contains(lowerFilter))
				{
					filtered.add(u);
				}
				else if(userID.contains(lowerFilter))
				{
					filtered.add(u);
				}
			}
			this.items = filtered;
			notifyDataSetChanged();
		}
		
		public long GetItemId(int position)
		{
				return position;
		}
		
		@Override
		public ChatUser getItem(int index)
		{
			 return this.items.get(index);
		}
		
		@Override
		public int getCount()
		{
			return this.items.size();
		}
	}
	
	
	/**
	 * Draws the removal dialog rows with a check box per user; each check box carries its row
	 * position as a tag so clicks can flip the matching entry in selectedUserList.
	 */
	static class ManageUserAdapter extends ArrayAdapter<ChatUser> implements View.OnClickListener
	{
		private List<ChatUser> items;
		private LayoutInflater inflater;
		private static final int RESOURCE = R.layout.manage_user_row;
		
		static class ViewHolder
		{
			ImageView userImage;
		    CheckBox userSelected;
		    TextView nicknameView;
			TextView userIDView;   
		}
		
		
		public ManageUserAdapter(Context context,final List<ChatUser> items)
		{
			super(context, 0, items);
			this.items = items;
			inflater = LayoutInflater.from(context);

		}
		
		public void setUserList(List<ChatUser> userList)
		{
			this.items = userList;
			notifyDataSetChanged();
		}

		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			ViewHolder holder;
			if( convertView==null )
			{
				convertView = inflater.inflate( RESOURCE, null );
				holder = new ViewHolder();
				holder.userImage=(ImageView) convertView.findViewById(R.id.user_image);					
				holder.nicknameView=(TextView)convertView.findViewById(R.id.nickname);
				holder.nicknameView.setTypeface(unicodeTypeFace);
				holder.userIDView=(TextView)convertView.findViewById(R.id.user_id);
				holder.userIDView.setTypeface(unicodeTypeFace);
				holder.userSelected=(CheckBox) convertView.findViewById(R.id.user_selected);
				
				holder.userSelected.setTag(position);
				holder.userSelected.setOnClickListener(this);	  
			    convertView.setTag(holder);
			}
			
			else
			{
				holder = (ViewHolder) convertView.getTag();
				// A recycled row now shows a different position, so the check box tag is updated
				// before it can be clicked again.
				holder.userSelected.setTag(position);
			}
			
			ChatUser user = getItem(position);
			if(user.getDisplayName()!=null)
				holder.nicknameView.setText(user.getDisplayName());
			else
				holder.nicknameView.setText("");
			
			if(user.getId()!=null)
			    holder.userIDView.setText(user.getId());			
			else
			    holder.userIDView.setText("");
			
			if(user.getPhoto()==null)
			{
				if(position%5==0||position%7==0)
				    holder.userImage.setImageResource(R.drawable.default_user_3);
				else if(position%3==0||position%4==0)
					holder.userImage.setImageResource(R.drawable.default_user_2);
				else
				    holder.userImage.setImageResource(R.drawable.default_user);
			}
			else
				holder.userImage.setImageBitmap(user.getPhoto());
			
			// Check state is always taken from selectedUserList, so recycled rows never keep a
			// stale tick.
			holder.userSelected.setChecked(selectedUserList.get(position));
		
			return convertView;
		}

		public long GetItemId(int position)
		{
				return position;
		}
		
		@Override
		public ChatUser getItem(int index)
		{
			 return this.items.get(index);
		}
		
		@Override
		public int getCount()
		{
			// A null list counts as empty rather than failing.
			return this.items == null ? 0 : this.items.size();
		}

		public void onClick(View v)
		{
			// Reads the position stored in the tag and inverts that user's selection.
			int position = (Integer) v.getTag();
			boolean userChecked = selectedUserList.get(position);
			selectedUserList.set(position,!userChecked);
		}
	}
	

}
