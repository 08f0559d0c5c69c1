/*
 * Builds an in-memory calendar of upcoming Quartz trigger firings for a number of days starting
 * today, with each day cut into equal time slots. The constructor creates the Day objects, each
 * with its Slot list. addQuartzJobsToCalendar then has every Day read the scheduler configured in
 * a properties file and put one Job entry into the matching slot for each firing of a non-paused
 * trigger that falls on that day. getTable flattens the result into a grid of slot rows by day
 * columns: toCSV writes per-slot counts, and getTableWithFullJobdetails lists names and triggers.
 * Getters hand out copies of the lists, so callers cannot add or remove days, slots or jobs
 * through them.
 */
package tenx.common.quartz;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.ConfigManager;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;

public class JobCalendar {
	private int _slotWidthInMinutes;

	private int _numOfDays;
	private List<Day> _days;
	private int _slotCount;
	private Tracer _t;
	private String _appName;
	private String _className = "JobCalendar";
	private final int MINUTES_PER_DAY = 1440;
	private final int MINIMUM_SLOT_LENGTH_IN_MINUTES = 30;

	/**
	 * @param slotWidthInMinutes
	 *            slot length in minutes
	 * @param numOfDays
	 *            number of days for which calendar will be constructed.
	 * @param appName
	 *            name of the application
	 */
	public JobCalendar(int slotWidthInMinutes, int numOfDays, String appName) {

		Snippets.ThrowIfLessThan(1, numOfDays);
		Snippets.ThrowIfLessThan(MINIMUM_SLOT_LENGTH_IN_MINUTES, slotWidthInMinutes);
		Snippets.ThrowIfNullOrEmptyString(appName, "appName can not be null or empty!!");

		_slotWidthInMinutes = slotWidthInMinutes;
		// The width must divide a day evenly so that the last slot ends at midnight: 60 gives 24
		// slots and 90 gives 16, while 100 is rejected because 1440 % 100 = 40.
		if (MINUTES_PER_DAY % _slotWidthInMinutes != 0)
			throw new IllegalArgumentException("In valid slot width.. please provide valid slot width!");

		_slotCount = MINUTES_PER_DAY / _slotWidthInMinutes;
		_numOfDays = numOfDays;

		_appName = appName;
		_t = new Tracer(_appName, _className);
		_days = new ArrayList<Day>();
		// initialize runs last because each Day is built with _appName and the slot width, which
		// must already be set.
		initialize();
	}

	public int getSlotCount() {

		return _slotCount;
	}

	/**
	 * Days are filled one after another, and each opens and shuts down its own scheduler; an
	 * exception from one day stops the loop and leaves earlier days filled.
	 */
	public void addQuartzJobsToCalendar() throws Exception {
		for (Day d : _days) {
			d.addQuartzJobsToCalendar();
		}
	}

	public List<Day> getDays() {
		List<Day> days = new ArrayList<Day>();
		days.addAll(_days);
		return days;
	}

	private void initialize() {
		final String my_name = "initialize";
		// The first day is today's midnight in the JVM default time zone, and each later day adds
		// one calendar day to it.
		DateTime day = DateTime.now().withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
		for (int i = 0; i < _numOfDays; i++) {

			Day d = new Day(day, _slotWidthInMinutes, _appName);
			_days.add(d);
			day = day.plusDays(1);
		}
		_t.debug(my_name, "initialization done");
	}

	public String[][] getTableWithFullJobdetails() {
		return getTable(null, true);
	}

	private String[][] getTable(String jobType, boolean printFullJobDetails) {

		List<Day> days = getDays();
		int dayCount = days.size();
		int slotCount = getSlotCount();

		// row 0 holds the day headers, column 0 holds the slot labels
		String table[][] = new String[slotCount + 1][dayCount + 1];
		for (int k = 0; k < dayCount; k++) {
			Day currDay = days.get(k);
			int colIndx = k + 1;
			// Column k + 1 holds day k, headed by weekday and day-month; cell [0][0] is never set
			// and stays null.
			table[0][colIndx] = currDay.getDate().toString("EEE(dd-MMM)");

			List<Slot> slots = currDay.getSlots();
			for (int n = 0; n < slots.size(); n++) {
				Slot s = slots.get(n);
				List<Job> jobs = s.getJobs();
				// Filtering runs on the copy returned by getJobs, so the slot's own job list is
				// untouched; a null or empty jobType keeps all jobs.
				if (!Snippets.IsStringNullOrEmpty(jobType))
					jobs.removeIf(p -> !p.getJobType().equalsIgnoreCase(jobType));

				StringBuilder sb = new StringBuilder();
				// Slot labels are rewritten for every day, which is harmless because every day has
				// the same slot times of day.
				table[n + 1][0] = s.toString();
				// Full detail lists each job as a numbered block of name and trigger; otherwise
				// the cell holds only the job count, such as "3".
				if (printFullJobDetails) {
					for (int l = 0; l < jobs.size(); l++) {
						sb.append("#" + (l + 1) + "\n");
						sb.append(jobs.get(l).toString() + "\n");
					}
				} else
					sb.append(jobs.size());

				table[n + 1][colIndx] = sb.toString();
			}
		}

		return table;
	}

	/**
	 * Writes the count table as one comma-joined line per row with no quoting and overwrites the
	 * file. Errors are logged, not thrown, and the writer is closed in finally even after a failed
	 * write.
	 */
	public void toCSV(String csvfilePath) {

		final String NEW_LINE = "\n";
		final String COLUMN_DELIMITER = ",";
		final String my_name = "toCSV";

		Writer writer = null;
		try {
			String[][] table = getTable(null, false);
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvfilePath), "utf-8"));
			for (String[] row : table) {
				String rowData = String.join(COLUMN_DELIMITER, row);
				writer.write(rowData);
				writer.append(NEW_LINE);
			}
		} catch (Exception e) {
			_t.error(my_name, e);
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {
				_t.error(my_name, e);
			}
		}
	}

	/**
	 * One calendar day that starts at the given instant, owns its ordered slots and fills them
	 * from the scheduler.
	 */
	public class Day {
		private DateTime _date;
		private List<Slot> _slots;
		private final String _appName;

		public Day(DateTime date, int slotWidthInMinutes, String appName) {
			Snippets.ThrowIfNull(date, "start time can not be null!!");

			_date = date;
			Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
			_appName = appName;
			_slots = new ArrayList<>();
			initialize(slotWidthInMinutes);
		}

		public DateTime getDate() {
			return _date;
		}

		private void initialize(int slotWidth) {

			// Slots start at the day's midnight whatever time _date holds; with width 30 the loop
			// makes 48 slots, from 00:00-00:30 through 23:30-24:00.
			DateTime startTime = _date.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0)
					.withMillisOfSecond(0);
			DateTime endTime = startTime.plusMinutes(slotWidth);
			int indexLimit = MINUTES_PER_DAY / slotWidth;
			for (int i = 0; i < indexLimit; i++) {
				Slot slot = new Slot(startTime, endTime);
				_slots.add(slot);
				startTime = endTime;
				endTime = startTime.plusMinutes(slotWidth);
			}
		}

		public List<Slot> getSlots() {
			List<Slot> slots = new ArrayList<>();
			slots.addAll(_slots);
			return slots;
		}

		private String getJobType(JobDetail jobDetail)
				throws IllegalArgumentException, JsonProcessingException, IOException {
			String type = null;
			// The type comes from the "type" field of the JSON in the job's "message" entry; a
			// non-text value gives null.
			String qJson = jobDetail.getJobDataMap().getString("message");
			ObjectMapper mapper = new ObjectMapper();
			JsonNode node = mapper.readTree(qJson);
			JsonNode typeNode = node.get("type");
			if (typeNode.isTextual())
				type = typeNode.asText();

			return type;
		}

		public void addQuartzJobsToCalendar() throws Exception {
			final String my_name = "addQuartzJobsToCalendar";
			String propertiesPath = "/tenx/config/quartz.properties";
			Scheduler scheduler = null;
			// A fresh scheduler is built from the decrypted properties on each call and shut down
			// in finally, so nothing is left open after the read.
			try {
				Properties properties = ConfigManager.decryptProperties(propertiesPath, true,
						CryptoUtilities.getCryptoProperties());
				scheduler = new StdSchedulerFactory(properties).getScheduler();
				for (String group : scheduler.getJobGroupNames()) {
					GroupMatcher<JobKey> groupMatcher = GroupMatcher.groupEquals(group);
					for (JobKey jobKey : scheduler.getJobKeys(groupMatcher)) {
						JobDetail jobDetail = scheduler.getJobDetail(jobKey);
						List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey);
						// Only paused triggers are left out; a trigger in any other state is still
						// listed.
						for (Trigger t : triggers) {

							// IF trigger is paused, skip..
							if (scheduler.getTriggerState(t.getKey()) == Trigger.TriggerState.PAUSED)
								continue;

							// getFireTimeAfter looks strictly after its argument, so a firing
							// exactly at the day's start instant is never counted.
							Date nextFireDate = t.getFireTimeAfter(_date.toDate());
							DateTime nextFireTime = new DateTime(nextFireDate);

							// Joda reads a null instant as the current time, so the null test must
							// come first in the loop condition. The loop walks each firing inside
							// the day and stops at the first one past it: a trigger firing every 6
							// hours from midnight gives entries at 06:00, 12:00 and 18:00, and the
							// next midnight ends the loop.
							DateTime dayEndTime = _date.plusDays(1);
							// a null fire date means the trigger will not fire again
							for (; nextFireDate != null && nextFireTime.isAfter(_date)
									&& nextFireTime.isBefore(dayEndTime); nextFireTime = new DateTime(nextFireDate)) {

								// Each firing gets its own Job, so a trigger that fires several
								// times in a day has several entries.
								Job job = new Job(jobDetail.getKey().getName(), t.getKey().getName());
								String jobType = getJobType(jobDetail);
								job.setNextFireTime(nextFireTime);
								job.setJobType(jobType);
								assignSlot(job);
								nextFireDate = t.getFireTimeAfter(nextFireTime.toDate());
							}
						}
					}
				}
			} catch (SchedulerException e) {
				_t.error(my_name, e);
				throw e;
			} finally {
				if (scheduler != null)
					scheduler.shutdown();
			}

		}

		/**
		 * This form keeps the passed slot list itself, so jobs assigned later also appear in the
		 * caller's list; nothing checks that those slots belong to this day.
		 */
		public Day(DateTime date, List<Slot> slots, String appName) {
			Snippets.ThrowIfNull(date, "start time can not be null!!");
			Snippets.ThrowIfNull(slots, "start time can not be null!!");

			_date = date;

			Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
			_appName = appName;

			_slots = slots;
		}

		/**
		 * Returns null when the fire time falls on another calendar date or no slot contains it;
		 * otherwise the job is added to the first matching slot, which is returned.
		 */
		public Slot assignSlot(Job job) {

			Slot slot = null;
			DateTime jobNextFireTime = job.getNextFireTime();
			if (DateTimeComparator.getDateOnlyInstance().compare(_date, jobNextFireTime) != 0) {
				return slot;
			}
			for (Slot s : _slots) {
				if (s.isPartofSlot(jobNextFireTime)) {
					slot = s;
					slot.addJob(job);
					break;
				}
			}

			return slot;
		}
	}

	public class Slot {
		private DateTime _startTime;
		private DateTime _endTime;
		private List<Job> _jobs;

		public Slot(DateTime startTime, DateTime endTime) {
			Snippets.ThrowIfNull(startTime, "start time can not be null!!");
			Snippets.ThrowIfNull(endTime, "end time can not be null!!");
			_startTime = startTime;
			// The stored end is one millisecond before the given end, so a 00:00-00:30 slot prints
			// as "00:00-00:29" and does not reach into the next slot.
			_endTime = endTime.minusMillis(1);
			_jobs = new ArrayList<>();
		}

		public void addJob(Job job) {
			_jobs.add(job);
		}

		public boolean isPartofSlot(DateTime time) {
			// For 00:00-00:30, the times 00:00 and 00:15 match but 00:30 does not; 00:30 lands in
			// the next slot, whose start is before 00:30 plus 1 ms.
			return (_startTime.isBefore(time.plusMillis(1)) && _endTime.isAfter(time));
		}

		public List<Job> getJobs() {
			List<Job> jobs = new ArrayList<>();
			jobs.addAll(_jobs);
			return jobs;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(_startTime.toLocalTime().toString("HH:mm"));
			sb.append("-");
			sb.append(_endTime.toLocalTime().toString("HH:mm"));
			return sb.toString();
		}
	}

	/**
	 * One planned firing of a trigger. It carries the job and trigger names, the fire time used to
	 * place it in a slot and the job type used for table filtering.
	 */
	public class Job {
		private String _name;
		private String _triggerName;
		private DateTime _nextFireTime;
		private DateTime _startTime;
		private DateTime _endTime;
		private DateTime _prevFireTime;
		private String _jobType;

		public Job(String name, String triggerName) {
			Snippets.ThrowIfNullOrEmptyString(name, "name can not be null or empty!!");
			Snippets.ThrowIfNullOrEmptyString(triggerName, "name can not be null or empty!!");
			_name = name;
			_triggerName = triggerName;
		}

		public DateTime getNextFireTime() {
			return _nextFireTime;
		}

		public Job setNextFireTime(DateTime nextFireTime) {
			_nextFireTime = nextFireTime;
			return this;
		}

		public Job setPreviousFireTime(DateTime prevFireTime) {
			_prevFireTime = prevFireTime;
			return this;
		}

		public Job setStartDate(DateTime prevFireTime) {
			_prevFireTime = prevFireTime;
			return this;
		}

		public Job setEndDate(DateTime prevFireTime) {
			_prevFireTime = prevFireTime;
			return this;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Name :" + _name);
			sb.append("\n");
			sb.append("Trigger :" + _triggerName);
			return sb.toString();
		}

		public String getJobType() {
			return _jobType;
		}

		public void setJobType(String _jobType) {
			this._jobType = _jobType;
		}
	}

}
