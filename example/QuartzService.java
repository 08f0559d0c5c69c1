import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import tenx.common.json.JobJson;
import tenx.common.quartz.QuartzBC;
import tenx.common.quartz.QuartzJob;
import tenx.common.quartz.QuartzScheduler;
import tenx.common.ring.common.RingProperty;

/**
 * The quartz service in short: schedules the job of a JSON file, runs the scheduler for some seconds
 * while the job fires to the ring, prints the jobs and shuts down.
 * Usage: QuartzService JOB.json SECONDS
 */
public class QuartzService {

	/**
	 * Expects a job JSON path and a number of seconds; a missing argument throws before any
	 * service record is written.
	 */
	public static void main(String[] args) throws Exception {
		String appName = "quartz-service";
		String serviceId = UUID.randomUUID().toString();
		JobJson job = new JobJson(Files.readString(Path.of(args[0])), appName);
		int seconds = Integer.parseInt(args[1]);

		QuartzBC bc = new QuartzBC(appName, "QuartzService");
		bc.quartzServiceStarted(serviceId);

		QuartzScheduler.ScheduleJob(job, Map.of(RingProperty.COMMON_RING_ID, "common-ring",
				RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER, "kafka"));
		QuartzScheduler.StartScheduler();
		// The long literal makes the product a long, so a large SECONDS cannot overflow int.
		Thread.sleep(seconds * 1000L);

		for (QuartzJob j : QuartzScheduler.getAllJobDetails()) {
			System.out.println("job " + j.getJobId() + " " + j.getTriggerState() + ", last fired "
					+ j.getLastFiredDate() + ", next " + j.getNextFiredDate());
		}
		// The jobs are listed before shutdown, while the scheduler still holds them.
		QuartzScheduler.shutDownScheduler();
		bc.quartzServiceStopped(serviceId);
	}
}
