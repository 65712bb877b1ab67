/*
 * Wraps another SharedPreferences so that string values are encrypted with AES-GCM on write and
 * decrypted on read. The key is derived from the device's ANDROID_ID. Every other value type,
 * string sets, getAll and the listeners go straight to the wrapped store. Editor.putString
 * encrypts through the enclosing instance, and getString decrypts, turning any value that fails to
 * decode or authenticate into the caller's default. Each stored string is the Base64 of a random
 * 12-byte IV followed by the GCM ciphertext and its 128-bit tag.
 */
package com.fennolor.chatitout;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences over another one whose strings are stored encrypted, with a key made from the
 * device's ANDROID_ID, and read back in clear. Other values pass through unchanged.
 */
public class ObscuredSharedPreferences implements SharedPreferences {

	/**
	 * 12 bytes is the standard GCM nonce size; encrypt writes this many IV bytes first, and
	 * decrypt reads them back from the same offset.
	 */
	private static final int IV_LENGTH = 12;

	private final SharedPreferences delegate;
	private final SecretKeySpec key;

	public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
		this.delegate = delegate;
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// The key is the first 16 bytes of the SHA-256 of the id's UTF-8 bytes, which makes an
			// AES-128 key; String.valueOf turns a null id into the text "null" instead of failing.
			// The same device id always gives the same key, so earlier values stay readable.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(digest, 0, 16, "AES");
		} catch (GeneralSecurityException e) {
			// SHA-256 is required on every Java platform, so this only turns a checked exception
			// into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	private String encrypt(String value) {
		// A null value stays null, so putString(name, null) hands null on to the wrapped editor.
		if (value == null)
			return null;
		try {
			byte[] iv = new byte[IV_LENGTH];
			// Each value gets a fresh random IV: GCM must not reuse a nonce under one key, and two
			// writes of the same string therefore store different text.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// Traced example: a 5-byte string seals to 5 bytes plus a 16-byte tag, so stored is 12
			// + 21 = 33 bytes before Base64.
			byte[] stored = new byte[IV_LENGTH + sealed.length];
			System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
			System.arraycopy(sealed, 0, stored, IV_LENGTH, sealed.length);
			return Base64.encodeToString(stored, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String value) throws GeneralSecurityException {
		byte[] stored = Base64.decode(value, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The first 12 bytes are the IV; doFinal authenticates the rest, ciphertext and tag, and
		// throws AEADBadTagException, a GeneralSecurityException, on a wrong key or altered data.
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, stored, 0, IV_LENGTH));
		return new String(cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	/**
	 * A value that does not decrypt with this device's key (stored on another device, or in clear)
	 * reads as absent.
	 */
	@Override
	public String getString(String name, String defValue) {
		String value = delegate.getString(name, null);
		if (value == null)
			return defValue;
		try {
			return decrypt(value);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return defValue;
		}
	}

	@Override
	public Map<String, ?> getAll() {
		// Returns the raw stored map, so its string values are the encrypted Base64 text, not
		// clear text.
		return delegate.getAll();
	}

	@Override
	public Set<String> getStringSet(String name, Set<String> defValues) {
		// String sets are stored and returned as they are, without encryption.
		return delegate.getStringSet(name, defValues);
	}

	@Override
	public int getInt(String name, int defValue) {
		return delegate.getInt(name, defValue);
	}

	@Override
	public long getLong(String name, long defValue) {
		return delegate.getLong(name, defValue);
	}

	@Override
	public float getFloat(String name, float defValue) {
		return delegate.getFloat(name, defValue);
	}

	@Override
	public boolean getBoolean(String name, boolean defValue) {
		return delegate.getBoolean(name, defValue);
	}

	@Override
	public boolean contains(String name) {
		return delegate.contains(name);
	}

	@Override
	public Editor edit() {
		return new Editor(delegate.edit());
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		delegate.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		delegate.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Only putString changes its value; every method returns this wrapper, so chained calls keep
	 * going through encrypt.
	 */
	public class Editor implements SharedPreferences.Editor {

		private final SharedPreferences.Editor delegate;

		Editor(SharedPreferences.Editor delegate) {
			this.delegate = delegate;
		}

		@Override
		public Editor putString(String name, String value) {
			// encrypt belongs to the enclosing instance and its key, which is why this editor is
			// an inner, non-static class.
			delegate.putString(name, encrypt(value));
			return this;
		}

		@Override
		public Editor putStringSet(String name, Set<String> values) {
			delegate.putStringSet(name, values);
			return this;
		}

		@Override
		public Editor putInt(String name, int value) {
			delegate.putInt(name, value);
			return this;
		}

		@Override
		public Editor putLong(String name, long value) {
			delegate.putLong(name, value);
			return this;
		}

		@Override
		public Editor putFloat(String name, float value) {
			delegate.putFloat(name, value);
			return this;
		}

		@Override
		public Editor putBoolean(String name, boolean value) {
			delegate.putBoolean(name, value);
			return this;
		}

		@Override
		public Editor remove(String name) {
			delegate.remove(name);
			return this;
		}

		@Override
		public Editor clear() {
			delegate.clear();
			return this;
		}

		@Override
		public boolean commit() {
			return delegate.commit();
		}

		@Override
		public void apply() {
			delegate.apply();
		}
	}
}
