/*
 * Turns the user-list response into FTIMUser objects for an optional listener. The response is
 * parsed as JSON, and only a status of "OK" produces a list, built from each payload.userList
 * entry's username and nickname.
 */
package hk.gartano.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUsersTask extends FantasticIMService.UserListRequest {
    private final FTIMListener.FTIMAppUsersListener listener;

    AppUsersTask(Context context, FTIMListener.FTIMAppUsersListener listener) {
        super(context);
        this.listener = listener;
    }

    protected final void onPostExecute(Object obj) {
        String response = (String) obj;

        List<FTIMUser> user_list = null;
        // A parse error or missing field leaves user_list null, and so does a status other than
        // OK, so the listener gets didFail. An OK response with an empty userList still succeeds,
        // with an empty list.
        try {
            JSONObject json = new JSONObject(response);
            Object status = json.get("status");
            if (status.equals("OK")) {
                JSONObject payload = json.getJSONObject("payload");
                JSONArray list = payload.getJSONArray("userList");
                user_list = new ArrayList<FTIMUser>();
                for (int i=0, j=list.length(); i<j; i++) {
                    JSONObject user_json = list.getJSONObject(i);
                    FTIMUser user = new FTIMUser(user_json.getString("username"), user_json.getString("nickname"));
                    user_list.add(user);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            user_list = null;
        }

        if (listener!=null) {
            if (user_list != null) listener.didGetAppUsers(user_list);
            else listener.didFail();
        }
    }
}
