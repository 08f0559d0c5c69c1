/*
 * Writes a temporary properties file holding one plain value and one value wrapped in ENC(...),
 * then loads it through ConfigManager.decryptProperties. With the flag true, only the wrapped
 * value is decrypted and the plain one is kept; with it false, the wrapped text comes back
 * unchanged; and a path that doesn't exist throws FileNotFoundException.
 */
package tenx.common.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tenx.common.utils.crypto.CryptoUtilities;

class ConfigManagerTest {
	// "secret-value" under the key of config/crypto.properties, made with openssl enc -aes-128-cbc
	private static final String ENCRYPTED = "ENC(Bphfr4uDPMVIy99G2pU2f78LKSjXK+GIa1SVwBWZ8+w=)";

	@Test
	void encryptedValuesAreDecryptedOnlyWhenAskedAndAMissingFileThrows(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("settings.properties");
		Files.writeString(file, "plain = value\nsecret = " + ENCRYPTED + "\n");
		// These crypto properties must hold the key ENCRYPTED was made with, or the first
		// assertion fails.
		Properties crypto = CryptoUtilities.getCryptoProperties();

		Properties decrypted = ConfigManager.decryptProperties(file.toString(), true, crypto);
		assertEquals("secret-value", decrypted.getProperty("secret"));
		assertEquals("value", decrypted.getProperty("plain"));
		// With the flag false the value keeps its ENC( wrapper too.
		assertEquals(ENCRYPTED, ConfigManager.decryptProperties(file.toString(), false, crypto).getProperty("secret"));
		assertThrows(FileNotFoundException.class,
				() -> ConfigManager.decryptProperties(dir.resolve("missing").toString(), true, crypto));
	}
}
