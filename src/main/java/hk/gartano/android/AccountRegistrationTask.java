/*
 * Reports the outcome of an account registration request to an optional listener. The request's
 * raw response text counts as success only when it is exactly "OK". Any other text, including
 * null, goes to didFail as the reason.
 */
package hk.gartano.android;

import android.content.Context;

final class AccountRegistrationTask extends FantasticIMService.RegistrationRequest {
    private final FTIMListener.FTIMAccountListener listener;

    AccountRegistrationTask(String username, String password,
                            String nickname, Context context, FTIMListener.FTIMAccountListener listener) {
        super(username, password, nickname, context);
        this.listener = listener;
    }

    protected final void onPostExecute(Object obj) {
        String response = (String) obj;

        if (listener!=null) {
            if (response != null && response.equals("OK")) listener.didSuccess();
            else listener.didFail(response);
        }
    }
}
