/*
 * Wraps one job's JSON object. The constructor parses and checks it, the getters read fields from
 * the kept node, setInstanceId writes into that node, and asText serializes it back with every
 * field, known or not, so the job can travel as text. getText is shared with ScheduleInfoJson.
 */
package tenx.common.json;

import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.utils.Snippets;

/**
 * A job as JSON; keeps every field it was given.
 */
public class JobJson {
	private static final ObjectMapper _mapper = new ObjectMapper();
	private final ObjectNode _node;

	public JobJson(String json, String appName) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(json, "job json cannot be null or empty !");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		JsonNode node = _mapper.readTree(json);
		// Arrays and scalars parse fine but are refused here, so _node is always an object.
		if (!node.isObject())
			throw new IllegalArgumentException("job json must be a json object !");
		_node = (ObjectNode) node;
	}

	public String getJobId() {
		return getText(_node, "jobId");
	}

	public String getGroupId() {
		return getText(_node, "groupId");
	}

	public String getInstanceId() {
		return getText(_node, "instanceId");
	}

	/**
	 * gives this run of the job a new random instance id.
	 */
	public void setInstanceId() {
		_node.put("instanceId", UUID.randomUUID().toString());
	}

	public ScheduleInfoJson getScheduleInfo() {
		// A missing "scheduleInfo" gives null here, which ScheduleInfoJson refuses with an
		// IllegalArgumentException.
		return new ScheduleInfoJson(_node.get("scheduleInfo"));
	}

	public String asText() {
		return _node.toString();
	}

	static String getText(JsonNode node, String field) {
		JsonNode value = node.get(field);
		// A missing field and a JSON null both give null; any other node gives its text form, so a
		// number 7 comes back as "7".
		return value == null || value.isNull() ? null : value.asText();
	}
}
