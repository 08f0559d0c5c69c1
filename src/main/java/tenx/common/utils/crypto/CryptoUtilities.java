package tenx.common.utils.crypto;

import java.util.Properties;

import tenx.common.utils.config.ConfigManager;

public class CryptoUtilities {
	private static final String _propertiesPath = "/tenx/config/crypto.properties";

	private CryptoUtilities() {
	}

	/**
	 * @return the crypto properties: the AES key (base64) that decrypts the ENC(...) settings.
	 */
	public static Properties getCryptoProperties() throws Exception {
		// Read without decryption: this file holds the key itself, so it cannot be encrypted with
		// it.
		return ConfigManager.decryptProperties(_propertiesPath, false, null);
	}
}
