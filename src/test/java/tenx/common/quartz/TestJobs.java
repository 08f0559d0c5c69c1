package tenx.common.quartz;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTime;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.json.JobJson;

/**
 * Jobs for the tests, and the log that the BC records go to.
 */
final class TestJobs {
	static final String APP_NAME = "quartz-test";

	private TestJobs() {
	}

	/** a new job of the group, in this machine's time zone, for 30 days from startDate */
	static JobJson newJob(String groupId, DateTime startDate, String... cronExpressions) throws Exception {
		ObjectNode job = JsonNodeFactory.instance.objectNode();
		job.put("jobId", UUID.randomUUID().toString()).put("groupId", groupId).put("type", "report");
		ObjectNode scheduleInfo = job.putObject("scheduleInfo");
		// The end is always 30 days after the start, and both are written in ISO-8601 with their
		// offset.
		scheduleInfo.put("startDate", startDate.toString()).put("endDate", startDate.plusDays(30).toString())
				.put("timezone", TimeZone.getDefault().getID());
		// withArray creates the array on first use, so a call with no cron expressions leaves out
		// "cronExpressions" entirely.
		for (String cron : cronExpressions)
			scheduleInfo.withArray("cronExpressions").add(cron);
		return new JobJson(job.toString(), APP_NAME);
	}

	static String newGroup() {
		// A random suffix keeps groups from different tests or runs apart.
		return "test-" + UUID.randomUUID();
	}

	/** the log of quartzjobs.xml, the one the tests run with */
	static String logText() throws Exception {
		return Files.readString(Path.of("/tenx/logs/quartz.log"));
	}
}
