// Stand-in for the store's licence library, which no registry serves: only what MainActivity calls.
package com.android.vending.licensing;

public class AESObfuscator {
	/**
	 * Ignores its arguments; the library derives a cipher key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
