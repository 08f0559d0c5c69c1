/*
 * Loads properties files and decrypts values written as ENC(...) with an AES key taken from a
 * second properties set. RingClientUtils and QuartzGate use it for their settings, and
 * CryptoUtilities uses it without decryption to fetch the key. Errors are logged and rethrown.
 */
package tenx.common.utils.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public class ConfigManager {
	private static final String AES_KEY = "crypto.aes.key";
	private static final int IV_LENGTH = 16;
	private static final Pattern ENCRYPTED = Pattern.compile("^ENC\\((.*)\\)$");

	private ConfigManager() {
	}

	/**
	 * Loads the properties file at path; when decrypt is true, each value written ENC(base64) is
	 * replaced by its AES decryption (the IV, then the AES/CBC ciphertext) with the key of cryptoProperties.
	 */
	public static Properties decryptProperties(String path, boolean decrypt, Properties cryptoProperties)
			throws Exception {
		final String my_name = "decryptProperties";
		Snippets.ThrowIfNullOrEmptyString(path, "path cannot be null or empty !");
		Tracer t = new Tracer("", "ConfigManager");

		try {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(path)) {
				properties.load(in);
			}
			if (decrypt) {
				// The crypto properties are needed only when decrypting; with decrypt false they
				// may be null, as CryptoUtilities passes them.
				Snippets.ThrowIfNull(cryptoProperties, "cryptoProperties cannot be null !");
				String key = cryptoProperties.getProperty(AES_KEY);
				Snippets.ThrowIfNullOrEmptyString(key, AES_KEY + " cannot be null or empty !");
				// The decoded key must be 16, 24 or 32 bytes long, or Cipher.init throws on the
				// first encrypted value.
				SecretKeySpec keySpec = new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
				for (String name : properties.stringPropertyNames()) {
					// Values are trimmed only for matching; values that do not match stay exactly
					// as loaded.
					Matcher m = ENCRYPTED.matcher(properties.getProperty(name).trim());
					if (m.matches())
						properties.setProperty(name, decrypt(m.group(1), keySpec));
				}
			}
			return properties;
		} catch (Exception e) {
			t.error(my_name, e);
			throw e;
		}
	}

	private static String decrypt(String value, SecretKeySpec keySpec) throws GeneralSecurityException {
		byte[] data = Base64.getDecoder().decode(value);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(data, 0, IV_LENGTH));
		// The first 16 decoded bytes are the IV and the rest is ciphertext. For example, 48
		// decoded bytes give a 16-byte IV and 32 bytes of ciphertext, which with PKCS5 padding
		// yield at most 31 bytes of UTF-8 text.
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
