package com.fennolor.chatitout;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import hk.gartano.android.FTIMListener;
import hk.gartano.android.Fantastic;
import hk.gartano.android.FantasticIMService;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the host: binds the real IM service as Android would, and waits for the servers. */
public abstract class Harness {

	protected Application app;
	protected FantasticIMService service;

	@Before
	public void registerService() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(FantasticIMService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FantasticIMService.class), service.onBind(null));
	}

	/** Runs the main looper until the condition holds, for at most 40 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The activity that the manifest names as the launcher, started as the launcher starts it. */
	Activity launch() throws ClassNotFoundException {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(main, intent).setup().get();
	}

	/** Creates an account on the IM server, named uniquely for this run, and returns its name. */
	protected String register(String nickname, String password) {
		String name = "u" + Long.toString(System.nanoTime(), 36);
		AtomicReference<String> result = new AtomicReference<String>();
		service.createAccount(name, password, nickname, new FTIMListener.FTIMAccountListener() {
			public void didSuccess() {
				result.set("OK");
			}

			public void didFail(String errorCode) {
				result.set(String.valueOf(errorCode));
			}
		});
		waitFor(() -> result.get() != null);
		assertTrue(result.get(), "OK".equals(result.get()));
		return name;
	}

	/** A session of the account on the XMPP server, as another device of its user. */
	protected static XMPPConnection connect(String name, String password) throws Exception {
		XMPPConnection connection = new XMPPConnection("im.messaging.example");
		connection.connect();
		connection.login(Fantastic.getAppCode() + "." + name, password, "test");
		return connection;
	}

	protected static VCard vCard(String name, String password) throws Exception {
		XMPPConnection connection = connect(name, password);
		VCard vCard = new VCard();
		vCard.load(connection);
		connection.disconnect();
		return vCard;
	}
}
