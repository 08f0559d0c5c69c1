/*
 * Reads the dates, time zone and cron list from a job's scheduleInfo node. Both dates are required
 * and parsed with Joda, while the zone may be null and the cron list may be empty.
 */
package tenx.common.json;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import com.fasterxml.jackson.databind.JsonNode;

import tenx.common.utils.Snippets;

/**
 * The "scheduleInfo" of a job: ISO-8601 start and end dates, a time zone id and cron expressions.
 */
public class ScheduleInfoJson {
	private final JsonNode _node;

	public ScheduleInfoJson(JsonNode node) {
		Snippets.ThrowIfNull(node, "scheduleInfo cannot be null !");
		_node = node;
	}

	public DateTime getStartDate() {
		return getDate("startDate");
	}

	public DateTime getEndDate() {
		return getDate("endDate");
	}

	public String getTimezone() {
		return JobJson.getText(_node, "timezone");
	}

	public List<String> getCronExpressions() {
		List<String> cronExpressions = new ArrayList<String>();
		// path gives a missing node rather than null, so an absent field yields an empty list
		// instead of an exception.
		for (JsonNode cron : _node.path("cronExpressions")) {
			cronExpressions.add(cron.asText());
		}
		return cronExpressions;
	}

	private DateTime getDate(String field) {
		String date = JobJson.getText(_node, field);
		Snippets.ThrowIfNullOrEmptyString(date, field + " cannot be null or empty !");
		return new DateTime(date);
	}
}
