package hk.gartano.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the chat messages of every account on this device. Each row keeps the fields of a
 * ChatMessage: the owner of the copy, who sent it, to whom, its text, when, and whether it was read.
 */
final class MessageDbHelper extends SQLiteOpenHelper {

	private static final String TABLE = "messages";
	private static final String[] COLUMNS = {"_id", "owner", "from_id", "to_id", "text", "time", "read"};
	private static final int PAGE_SIZE = 20;

	MessageDbHelper(Context context) {
		super(context, "messages.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT, from_id TEXT,"
				+ " to_id TEXT, text TEXT, time INTEGER, read INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	final void saveMessage(ChatMessage message) {
		ContentValues values = new ContentValues();
		values.put("owner", message.owner);
		values.put("from_id", message.sender);
		values.put("to_id", message.recipient);
		values.put("text", message.body);
		values.put("time", message.timestamp.getTime());
		values.put("read", message.read ? 1 : 0);
		message.id = getWritableDatabase().insert(TABLE, null, values);
	}

	/**
	 * The 20 newest messages between owner and partner whose id is below beforeId (the newest of
	 * all when beforeId is negative), oldest first.
	 */
	final List<ChatMessage> loadMessages(String owner, String partner, long beforeId) {
		String selection = "owner = ? AND (from_id = ? OR to_id = ?)";
		String[] args = {owner, partner, partner};
		if (beforeId >= 0) {
			selection += " AND _id < ?";
			args = new String[] {owner, partner, partner, String.valueOf(beforeId)};
		}
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "_id DESC", String.valueOf(PAGE_SIZE));
		while (cursor.moveToNext()) {
			ChatMessage message = new ChatMessage(cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), new Date(cursor.getLong(5)), cursor.getInt(6) != 0);
			message.id = cursor.getLong(0);
			messages.add(message);
		}
		cursor.close();
		Collections.reverse(messages);
		return messages;
	}

	final void markRead(String owner, String partner) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		getWritableDatabase().update(TABLE, values, "owner = ? AND from_id = ?", new String[] {owner, partner});
	}

	/**
	 * The number of unread messages of owner, by the partner who sent them.
	 */
	final Map<String, Integer> countUnread(String owner) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT from_id, COUNT(*) FROM " + TABLE + " WHERE owner = ? AND read = 0 GROUP BY from_id", new String[] {owner});
		while (cursor.moveToNext()) {
			counts.put(cursor.getString(0), cursor.getInt(1));
		}
		cursor.close();
		return counts;
	}
}
