/*
 * Collects one BC record's data as a JSON object whose keys keep the order of the putString calls;
 * Tracer reads it through asJson and nests it under "data".
 */
package tenx.common.utils.logs;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.utils.Snippets;

/**
 * The data of one BC record.
 */
public class BcData {
	private final ObjectNode _data = JsonNodeFactory.instance.objectNode();

	public BcData(String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
	}

	public void putString(String key, String value) {
		Snippets.ThrowIfNullOrEmptyString(key, "key cannot be null or empty !");
		// A null value is stored as JSON null.
		_data.put(key, value);
	}

	ObjectNode asJson() {
		return _data;
	}
}
