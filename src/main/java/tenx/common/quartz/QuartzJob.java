/*
 * Holds one scheduled job's description: the job JSON text, the job and group ids read from it
 * once, and scheduling status that callers set afterwards. The status covers misfire count, last
 * and next fire times and trigger state. Most setters return this for chaining, but
 * setNextFiredDate returns nothing.
 */
package tenx.common.quartz;

import org.joda.time.DateTime;

import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;

public class QuartzJob {

	/**
	 * Starts at zero and changes only through setMisfiredCount; nothing here increments it.
	 */
	private int _misfiredCount = 0;
	private String _jobId;
	private String _groupId;
	private DateTime _lastFiredDate;
	private DateTime _nextFiredDate;
	private String _jobData;
	private String _triggerState;
	private String _appName="-no-app-name-";

	/**
	 * Both arguments must be non-empty. The ids come from parsing jobData once here, and any
	 * exception from JobJson propagates out of the constructor.
	 */
	public QuartzJob(String jobData, String appname) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(jobData, "queue json cannot be null or empty!!");
		Snippets.ThrowIfNullOrEmptyString(appname, "appName cannot be null or empty!!");

		_appName=appname;
		_jobData = jobData;
		JobJson job = new JobJson(_jobData,_appName);
		_jobId = job.getJobId();
		_groupId = job.getGroupId();
	}

	public int getMisfiredCount() {
		return _misfiredCount;
	}

	public QuartzJob setMisfiredCount(int misFiredCount) {
		_misfiredCount = misFiredCount;
		return this;
	}

	public DateTime getLastFiredDate() {
		return _lastFiredDate;
	}

	public QuartzJob setLastFiredDate(DateTime lastFiredDate) {
		this._lastFiredDate = lastFiredDate;
		return this;
	}

	public String getJobData() {
		return _jobData;
	}

	public String getGroupId() {
		return _groupId;
	}

	public String getJobId() {
		return _jobId;
	}

	public String getTriggerState() {
		return _triggerState;
	}

	public QuartzJob setTriggerState(String _triggerState) {
		this._triggerState = _triggerState;
		return this;
	}

	public DateTime getNextFiredDate() {
		return _nextFiredDate;
	}

	public void setNextFiredDate(DateTime _nextFiredDate) {
		this._nextFiredDate = _nextFiredDate;
	}

}
