/*
 * Exercises QuartzScheduler's static API on jobs placed in a fresh group for each test. It covers
 * one trigger per cron expression; pausing, resuming, running and deleting by name, by group and
 * for all jobs; inspection; misfire counting; and name building. Each test's jobs are removed
 * after it, so counts only see that test's group.
 */
package tenx.common.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobDetail;
import org.quartz.Trigger;

import tenx.common.json.JobJson;
import tenx.common.ring.common.RingProperty;

class QuartzSchedulerTest {
	private static final String DAILY_AT_SIX = "0 0 6 * * ?";
	/**
	 * JUnit creates a new instance for each test, so each test gets its own group name.
	 */
	private final String _group = TestJobs.newGroup();

	@AfterEach
	void deleteTheJobs() throws Exception {
		// Runs after every test, pass or fail, so leftover jobs in this group never reach the next
		// test.
		QuartzScheduler.deleteJobsAndShutdown(_group);
	}

	@Test
	void scheduleJobMakesATriggerForEachCronExpressionAndKeepsTheJobData() throws Exception {
		JobJson job = TestJobs.newJob(_group, DateTime.now(), DAILY_AT_SIX, "0 0 18 * * ?");
		QuartzScheduler.ScheduleJob(job, Map.of(RingProperty.COMMON_RING_ID, "ring-1"));

		JobDetail detail = QuartzScheduler.getJobDetails(QuartzScheduler.getJobNameForQueueId(job.getJobId()), _group);
		// The job data holds the job's full JSON under "message", plus each additionalInfo entry.
		assertEquals(job.asText(), detail.getJobDataMap().getString("message"));
		assertEquals("ring-1", detail.getJobDataMap().getString(RingProperty.COMMON_RING_ID));
		// getAllJobDetails lists one entry per trigger, so two cron expressions give 2 here.
		assertEquals(2, QuartzScheduler.getAllJobDetails(_group).size());
		assertNull(QuartzScheduler.getAllJobDetails(_group).get(0).getLastFiredDate());

		// scheduled again, the job replaces itself
		QuartzScheduler.ScheduleJob(job, null);
		assertEquals(2, QuartzScheduler.getAllJobDetails(_group).size());
	}

	@Test
	void scheduleJobRefusesAJobWithoutCronExpressions() throws Exception {
		JobJson job = TestJobs.newJob(_group, DateTime.now());
		// A job without cron expressions is refused and leaves nothing behind in the group.
		assertThrows(IllegalArgumentException.class, () -> QuartzScheduler.ScheduleJob(job, null));
		assertTrue(QuartzScheduler.getAllJobDetails(_group).isEmpty());
	}

	@Test
	void pauseResumeRunAndDeleteNamedJobsAGroupAndAll() throws Exception {
		JobJson first = TestJobs.newJob(_group, DateTime.now(), DAILY_AT_SIX);
		JobJson second = TestJobs.newJob(_group, DateTime.now(), DAILY_AT_SIX);
		QuartzScheduler.ScheduleJob(first, null);
		QuartzScheduler.ScheduleJob(second, null);
		String[] firstOnly = { QuartzScheduler.getJobNameForQueueId(first.getJobId()) };

		QuartzScheduler.pauseJobs(firstOnly, _group);
		// triggerStates reduces each job's triggers to one state per job id; only the named first
		// job changes here.
		assertEquals(Map.of(first.getJobId(), "PAUSED", second.getJobId(), "NORMAL"), triggerStates());
		QuartzScheduler.resumeJobs(firstOnly, _group);
		assertEquals(Map.of(first.getJobId(), "NORMAL", second.getJobId(), "NORMAL"), triggerStates());
		QuartzScheduler.pauseJobs(_group);
		assertEquals(Map.of(first.getJobId(), "PAUSED", second.getJobId(), "PAUSED"), triggerStates());
		QuartzScheduler.resumeJobs(_group);
		assertEquals(Map.of(first.getJobId(), "NORMAL", second.getJobId(), "NORMAL"), triggerStates());
		QuartzScheduler.pauseAllJobs();
		assertEquals(Map.of(first.getJobId(), "PAUSED", second.getJobId(), "PAUSED"), triggerStates());
		QuartzScheduler.resumeAllJobs();
		assertEquals(Map.of(first.getJobId(), "NORMAL", second.getJobId(), "NORMAL"), triggerStates());

		// run now: each job gets a trigger that fires at once
		QuartzScheduler.runJobs(_group);
		// Two jobs, each with one cron trigger plus one immediate trigger, give 4 entries.
		assertEquals(4, QuartzScheduler.getAllJobDetails(_group).size());

		QuartzScheduler.deleteJobs(firstOnly, _group);
		// Deleting by name removes the job itself, so its details come back null and its trigger
		// states are gone.
		assertNull(QuartzScheduler.getJobDetails(firstOnly[0], _group));
		assertEquals(Map.of(second.getJobId(), "NORMAL"), triggerStates());
		QuartzScheduler.deleteJobs(_group);
		assertTrue(QuartzScheduler.getAllJobDetails(_group).isEmpty());
	}

	@Test
	void inspectionCallsShowTheScheduledJob() throws Exception {
		JobJson job = TestJobs.newJob(_group, DateTime.now(), DAILY_AT_SIX);
		QuartzScheduler.ScheduleJob(job, null);
		String jobName = QuartzScheduler.getJobNameForQueueId(job.getJobId());

		assertTrue(QuartzScheduler.getJobGroups().contains(_group));
		assertEquals(jobName, QuartzScheduler.getJobDetails(jobName, _group).getKey().getName());
		assertEquals(job.asText(), QuartzScheduler.getJobsData().get(jobName));
		QuartzJob listed = QuartzScheduler.getAllJobDetails().stream().filter(j -> j.getJobId().equals(job.getJobId()))
				.findFirst().get();
		// a trigger that never fired has no last fire time
		assertNull(listed.getLastFiredDate());
		assertNotNull(listed.getNextFiredDate());
		assertTrue(QuartzScheduler.getCurrentlyExecutingJobs().isEmpty());
	}

	@Test
	void getTriggerFindsTheTriggerInItsJobsGroup() throws Exception {
		JobJson job = TestJobs.newJob(_group, DateTime.now(), DAILY_AT_SIX);
		QuartzScheduler.ScheduleJob(job, null);

		// Index 0 names the trigger of the job's first and only cron expression, and getTrigger
		// finds it without a group argument.
		Trigger trigger = QuartzScheduler.getTrigger(QuartzScheduler.getTriggerNameForQueueId(job.getJobId(), 0));
		assertNotNull(trigger);
		assertEquals(QuartzScheduler.getJobNameForQueueId(job.getJobId()), trigger.getJobKey().getName());
	}

	@Test
	void misfiredJobsTillNowCountTheFireTimesInThePast() throws Exception {
		// Starting an hour back with a five-minute cron leaves all of the past hour's fire times
		// unfired.
		JobJson job = TestJobs.newJob(_group, DateTime.now().minusHours(1), "0 0/5 * * * ?");
		QuartzScheduler.ScheduleJob(job, null);

		List<QuartzJob> misfired = QuartzScheduler.getMisfiredJobsTillNow().stream()
				.filter(j -> _group.equals(j.getGroupId())).collect(Collectors.toList());
		assertEquals(1, misfired.size());
		assertNull(misfired.get(0).getLastFiredDate());
		int count = misfired.get(0).getMisfiredCount();
		// One hour holds 60 / 5 = 12 five-minute marks. It holds 13 when the window, a little
		// longer than an hour by the time of the check, takes in one more mark, so either count is
		// accepted.
		assertTrue(count == 12 || count == 13, "misfired " + count + " times");
	}

	@Test
	void jobAndTriggerNamesAreMadeOnlyForAQueueUuid() {
		String id = UUID.randomUUID().toString();
		// The job name is "job." plus the id. A trigger index goes between "trigger." and the id,
		// and an index of -1 leaves it out.
		assertEquals("job." + id, QuartzScheduler.getJobNameForQueueId(id));
		assertEquals("trigger.1." + id, QuartzScheduler.getTriggerNameForQueueId(id, 1));
		assertEquals("trigger." + id, QuartzScheduler.getTriggerNameForQueueId(id, -1));
		// "queue-1" is not a UUID, so no name is built for it.
		assertThrows(IllegalArgumentException.class, () -> QuartzScheduler.getJobNameForQueueId("queue-1"));
	}

	/** the state of each job's triggers in the group, by job id */
	private Map<String, String> triggerStates() throws Exception {
		Map<String, String> states = new TreeMap<String, String>();
		for (QuartzJob job : QuartzScheduler.getAllJobDetails(_group))
			states.merge(job.getJobId(), job.getTriggerState(), (a, b) -> a.equals(b) ? a : a + "," + b);
		return states;
	}
}
