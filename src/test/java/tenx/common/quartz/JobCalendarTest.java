/*
 * Checks how JobCalendar lays scheduled jobs out into days and time slots, its table and CSV
 * output, its day boundaries across a clock change, and its refusal of bad sizes.
 */
package tenx.common.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tenx.common.json.JobJson;

class JobCalendarTest {

	@Test
	void scheduledJobLandsInItsSlotOfEachDayAndTheCsvCountsIt(@TempDir Path dir) throws Exception {
		String group = TestJobs.newGroup();
		JobJson job = TestJobs.newJob(group, DateTime.now().minusDays(1), "0 15 12 * * ?");
		String jobName = QuartzScheduler.getJobNameForQueueId(job.getJobId());
		QuartzScheduler.ScheduleJob(job, null);
		// the calendar shuts down the scheduler it takes from the factory: let it be one of its own
		QuartzScheduler.shutDownScheduler();
		try {
			// With 60-minute slots a day has 24 slots, and index 12 is the noon hour that the
			// 12:15 cron falls into.
			JobCalendar calendar = new JobCalendar(60, 2, TestJobs.APP_NAME);
			calendar.addQuartzJobsToCalendar();

			for (JobCalendar.Day day : calendar.getDays()) {
				List<JobCalendar.Slot> slots = day.getSlots();
				assertEquals("12:00-12:59", slots.get(12).toString());
				assertTrue(slots.get(12).getJobs().stream().anyMatch(j -> j.toString().contains(jobName)));
				assertFalse(slots.get(11).getJobs().stream().anyMatch(j -> j.toString().contains(jobName)));
			}
			assertTrue(calendar.getTableWithFullJobdetails()[13][2].contains("Name :" + jobName));

			Path csv = dir.resolve("calendar.csv");
			calendar.toCSV(csv.toString());
			List<String> rows = Files.readAllLines(csv);
			// There are 25 rows: one header plus 24 hourly slots. Noon is therefore at row 13, and
			// its column 1 holds the first day's job count.
			assertEquals(25, rows.size());
			String[] noon = rows.get(13).split(",");
			assertEquals("12:00-12:59", noon[0]);
			assertEquals(String.valueOf(calendar.getDays().get(0).getSlots().get(12).getJobs().size()), noon[1]);
		} finally {
			QuartzScheduler.deleteJobsAndShutdown(group);
		}
	}

	@Test
	void everyDayStartsAtMidnightAcrossADaylightSavingChange() {
		DateTimeZone zone = DateTimeZone.getDefault();
		// Europe/London changes its clocks twice a year, so a 366-day span must include a 23-hour
		// and a 25-hour day. Every day must still start at millis-of-day 0.
		DateTimeZone.setDefault(DateTimeZone.forID("Europe/London"));
		try {
			for (JobCalendar.Day day : new JobCalendar(1440, 366, TestJobs.APP_NAME).getDays())
				assertEquals(0, day.getDate().getMillisOfDay(), day.getDate().toString());
		} finally {
			// The default zone is shared by the whole JVM, so it is restored even when an
			// assertion fails; otherwise later tests would run in London time.
			DateTimeZone.setDefault(zone);
		}
	}

	@Test
	void calendarRefusesSlotsThatDoNotSplitADayAndEmptySpans() {
		// 1440 is not a multiple of 50, while 20 divides it and is still expected to throw; 60 and
		// 1440 are the sizes accepted elsewhere in this file.
		assertThrows(IllegalArgumentException.class, () -> new JobCalendar(20, 1, TestJobs.APP_NAME));
		assertThrows(IllegalArgumentException.class, () -> new JobCalendar(50, 1, TestJobs.APP_NAME));
		assertThrows(IllegalArgumentException.class, () -> new JobCalendar(60, 0, TestJobs.APP_NAME));
	}
}
