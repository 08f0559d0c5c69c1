/*
 * Runs as a Quartz job that forwards a scheduled message to a ring. execute reads the message,
 * ring id and backlog writer type from the job's data map. It wraps the message in a JobJson with
 * a fresh instance id and asks a QuartzGate, through canExecute, whether this firing may go on; a
 * refusal ends the job quietly. An allowed job is submitted with RingClientUtils and then recorded
 * as a backlog entry through RingBC. Failures are logged through the Tracer and rethrown, with
 * checked exceptions turned into JobExecutionException.
 */
package tenx.common.quartz;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import tenx.common.json.JobJson;
import tenx.common.ring.client.RingClientUtils;
import tenx.common.ring.common.RingBC;
import tenx.common.ring.common.RingProperty;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.QuartzGate;

public class BasicJob implements Job {

	private Tracer _t;
	private String _appName = "-quartz-job-";
	private String _className = "BasicJob";

	/**
	 * Each construction reconfigures the current Log4j context from a fixed XML file before the
	 * Tracer is created, so the logging setup is applied again for every new instance.
	 */
	public BasicJob() {
		String pathToLog4jXml = "/tenx/config/quartzjobs.xml";
		final LoggerContext context = (LoggerContext) LogManager.getContext(false);
		final File file = new File(pathToLog4jXml);
		context.setConfigLocation(file.toURI());
		_t = new Tracer(_appName, _className);
	}

	/**
	 * Create a quartz gate to see if we should submit the job to the ring.
	 * 
	 * @param job
	 *            The json containing all the job information
	 */
	private boolean canExecute(JobJson job) throws Exception {
		// The gate is disposed as soon as its answer is read, and the answer is returned
		// unchanged; exceptions are logged and rethrown to execute.
		final String my_name = "canExecute";
		try {
			String instanceId = job.getInstanceId();
			_t.debug(my_name, "Creating quartz gate....", instanceId);
			QuartzGate quartzGate = new QuartzGate(job, _appName);
			boolean canRun = quartzGate.canRun();
			quartzGate.dispose();
			_t.debug(my_name, "quartz gate disposed!", instanceId);
			_t.debug(my_name, "QUARTZ LAUNCH IDEMPOTENT CHECK : " + canRun, instanceId);
			return canRun;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		} catch (Error e) {
			_t.error(my_name, e.toString());
			throw e;
		}
	}

	public void execute(final JobExecutionContext context) throws JobExecutionException {
		final String my_name = "execute";

		JobDataMap dataMap = context.getJobDetail().getJobDataMap();
		String msg = dataMap.getString("message");
		String backlogWriterType = dataMap.getString(RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER);
		String ringId = dataMap.getString(RingProperty.COMMON_RING_ID);
		JobJson job;
		try {
			job = new JobJson(msg, _appName);
			// The instance id is set before msg is re-serialized, so the text carries it; the same
			// id keys the gate's debug logs and the backlog entry.
			job.setInstanceId();
			msg = job.asText();

			String instanceId = job.getInstanceId();

			// A false gate result returns normally, so Quartz records a successful run while
			// nothing reaches the ring.
			if (!canExecute(job)) {
				_t.debug(my_name, "CANNOT EXECUTE!!! :", instanceId);
				_t.debug(my_name, "TERMINATING QUARTZ JOB...", instanceId);
				return;
			}
		} catch (Exception e) {
			_t.error(my_name, e);
			throw new JobExecutionException("Could not create queue json object!");
		} catch (Error e) {
			_t.error(my_name, e.toString());
			throw e;
		}

		try {
			// Submission comes before the backlog write, so a failed submit leaves no backlog
			// entry; a failure in either step becomes the same JobExecutionException.
			RingClientUtils.submitJob(job, ringId, backlogWriterType, _appName);
			RingBC bc = new RingBC("quartz-service", _appName);
			bc.addBacklog(job.getInstanceId(), job.asText());
			_t.debug(my_name, " QUARTZ JOB COMPLETED...", job.getInstanceId());
		} catch (Exception e) {
			_t.error(my_name, e);
			throw new JobExecutionException("Could not create kafka publisher object OR failed to send the message!");
		} catch (Error e) {
			_t.error(my_name, e.toString());
			throw e;
		}
	}
}
