/*
 * Robolectric tests of KeyStore and OTPKey. Each test gets a new KeyStore whose event callbacks
 * append text to m_events. The tests store RFC_KEY with default props and set options through
 * key(). They check the generated OTPs against fixed values, along with challenge and password
 * modes, how the current key is chosen, and the order of change notifications.
 */
package com.prirelix.android.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;

import com.midenix.android.cat.DefaultOTPPropsImpl;

import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {
	static final byte[] RFC_KEY = "12345678901234567890".getBytes();
	/**
	 * Both the OTP alphabet passed to key() and the default alphabet that a new key must report.
	 */
	static final String DIGITS = "0123456789";

	Context m_ctx;
	/**
	 * Filled only by the callbacks set up in setUp; tests compare its text at the end.
	 */
	final ArrayList<String> m_events = new ArrayList<String>();
	KeyStore m_ks;

	@Before
	public void setUp() {
		m_ctx = RuntimeEnvironment.getApplication();
		// OTPKey.s_decrypted is static and outlives a single test, so it is cleared first to stop
		// one test's decrypted keys leaking into the next.
		Passwords.forget();
		m_ks = new KeyStore(m_ctx, new KeyStoreEvents() {
			public void onSQLException(SQLException error) {
				m_events.add("sql");
			}

			public void onTokenNotFound(long token_id) {
				m_events.add("not found " + token_id);
			}
		});
	}

	/**
	 * Each call stores a new row named MX1 and always uses a 30 s slice. Reading the key again by
	 * id returns what getKey gives after the update.
	 */
	OTPKey key(int len, String chars, boolean cha_mode) {
		long id = m_ks.storeNewKey(DefaultOTPPropsImpl.get(), "MX1", RFC_KEY);
		m_ks.getKey(id, null).updateOtpOptions(m_ctx, null, cha_mode, len, 30, chars);
		return m_ks.getKey(id, null);
	}

	@Test
	public void newKeyTakesTheDefaultOptions() {
		// With a null name, getName returns its fallback argument; the creation time is in
		// seconds.
		OTPKey key = m_ks.getKey(m_ks.storeNewKey(DefaultOTPPropsImpl.get(), null, RFC_KEY), null);
		assertEquals(30, key.getTimeSlice());
		assertEquals(6, key.getOtpLen());
		assertEquals(DIGITS, key.getOtpChars());
		assertFalse(key.inChallengeMode());
		assertEquals("x", key.getName("x"));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - key.getCreateTime()) < 5);
	}

	@Test
	public void digitsGiveTheTotpOfRfc6238() throws Exception {
		// ttl is an out parameter: at t = 59 the 30 s slice with counter 1 ends at 60, leaving 1
		// s.
		int[] ttl = new int[1];
		assertEquals("287082", key(6, DIGITS, false).makeOTP(null, 59, ttl));
		assertEquals(1, ttl[0]);
		OTPKey key8 = key(8, DIGITS, false);
		// A null ttl array is accepted.
		assertEquals("94287082", key8.makeOTP(null, 59, null));
		// 1111111109 / 30 falls in the slice ending at 37037037 * 30 = 1111111110, so 1 s remains.
		assertEquals("07081804", key8.makeOTP(null, 1111111109, ttl));
		assertEquals(1, ttl[0]);
		assertEquals("14050471", key8.makeOTP(null, 1111111111, null));
		assertEquals("89005924", key8.makeOTP(null, 1234567890, null));
	}

	@Test
	public void otherCharactersWriteTheValueInTheirBase() throws Exception {
		// RFC 4226 gives 0x41397EEA as the truncated value of counter 1 (t = 59).
		assertEquals("397EEA", key(6, "0123456789ABCDEF", false).makeOTP(null, 59, null));
		// Ten characters in base 16 pad the eight hex digits of the value with two leading zeros,
		// while six keep only the low six digits, the value mod 16^6.
		assertEquals("0041397EEA", key(10, "0123456789ABCDEF", false).makeOTP(null, 59, null));
	}

	@Test
	public void challengeModeHashesTheChallengeAfterTheCounter() throws Exception {
		OTPKey key = key(6, DIGITS, true);
		// A challenge-mode key given no challenge must throw NeedChallenge.
		assertThrows(OTPKey.NeedChallenge.class, () -> key.makeOTP(null, 59, null));
		// Builds the expected OTP independently: HMAC-SHA1 over counter 1 as 8 big-endian bytes
		// followed by the challenge bytes. The offset is the low nibble of the last byte, the
		// 31-bit value is taken mod 10^6, and the result is zero-padded to six digits.
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(RFC_KEY, "HmacSHA1"));
		mac.update(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 });
		byte[] h = mac.doFinal("42".getBytes());
		int o = h[19] & 0xf;
		int v = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8)
				| (h[o + 3] & 0xff);
		assertEquals(String.format("%06d", v % 1000000), key.makeOTP("42".getBytes(), 59, null));
		OTPKey plain = key(6, DIGITS, false);
		// A key not in challenge mode must reject a challenge.
		assertThrows(OTPKey.ChallengeNotNeeded.class,
				() -> plain.makeOTP("42".getBytes(), 59, null));
	}

	@Test
	public void protectedKeyNeedsItsPasswordUntilCleared() throws Exception {
		OTPKey key = key(6, DIGITS, false);
		assertTrue(key.encryptByPassword(m_ctx, null, "pw"));
		// Right after encryption the key stays decrypted in this process, so no password is
		// needed.
		assertEquals("287082", key.makeOTP(null, 59, null));
		// Clearing the cache mimics a restart, so the key read back from the store is expected to
		// need decrypting for both OTP and re-encryption.
		Passwords.forget();
		OTPKey stored = m_ks.getKey(key.getId(), null);
		assertThrows(OTPKey.NeedDecrypt.class, () -> stored.makeOTP(null, 59, null));
		assertThrows(OTPKey.NeedDecrypt.class, () -> stored.encryptByPassword(m_ctx, null, ""));
		assertThrows(OTPKey.DecryptError.class, () -> stored.hasBeenDecrypted(m_ctx, true));
		OTPKey cleared = key(6, DIGITS, false);
		assertTrue(cleared.encryptByPassword(m_ctx, null, "pw"));
		// Encrypting again with an empty password is expected to remove protection, so after
		// forgetting, the key counts as decrypted.
		assertTrue(cleared.encryptByPassword(m_ctx, null, ""));
		Passwords.forget();
		assertTrue(m_ks.getKey(cleared.getId(), null).hasBeenDecrypted(m_ctx, false));
	}

	@Test
	public void currentKeyIsTheSelectedOneElseTheFirst() {
		// Mode 0 is MODE_PRIVATE; with an empty store there is no current key.
		SharedPreferences prefs = m_ctx.getSharedPreferences("key_pref", 0);
		assertNull(m_ks.getCurrentKey(prefs, null));
		long first = m_ks.storeNewKey(DefaultOTPPropsImpl.get(), "A", RFC_KEY);
		long second = m_ks.storeNewKey(DefaultOTPPropsImpl.get(), "B", RFC_KEY);
		// With nothing selected, the first stored key is current.
		assertEquals(first, m_ks.getCurrentKey(prefs, null).getId());
		KeyStore.setSelectedKeyId(prefs, second);
		assertEquals(second, utils.getOTPKey(m_ctx, null, null).getId());
		m_ks.deleteKeyData(second);
		// Deleting the selected key falls back to the first, and no event is reported.
		assertEquals(first, m_ks.getCurrentKey(prefs, null).getId());
		assertTrue(m_events.isEmpty());
	}

	@Test
	public void listenersHearEachChangeAndMissingKeysAreReported() {
		final ArrayList<String> heard = new ArrayList<String>();
		KeyStore.KeyChangeListener listener = new KeyStore.KeyChangeListener() {
			public void onKeyChanged(int what, long key_id) {
				heard.add(what + ":" + key_id);
			}
		};
		// The registry is static, so the listener is unregistered before the test ends to keep it
		// out of later tests.
		KeyStore.registerKeyChangeListener(listener);
		long id = m_ks.storeNewKey(DefaultOTPPropsImpl.get(), "A", RFC_KEY);
		KeyStore.setSelectedKeyId(m_ctx.getSharedPreferences("key_pref", 0), id);
		assertTrue(m_ks.getKey(id, null).updateName(m_ctx, null, "B"));
		assertTrue(m_ks.deleteKeyData(id));
		KeyStore.unregisterKeyChangeListener(listener);
		// Once the key is gone, deleteKeyData gives false and getKey gives null, and neither is
		// heard by the unregistered listener.
		assertFalse(m_ks.deleteKeyData(id));
		assertNull(m_ks.getKey(id, null));
		// Expected order of change codes for this id: 1 on store, 3 on selection, 4 on rename, 2
		// on delete.
		assertEquals("[1:" + id + ", 3:" + id + ", 4:" + id + ", 2:" + id + "]", heard.toString());
		assertEquals("[not found " + id + ", not found " + id + "]", m_events.toString());
	}
}
