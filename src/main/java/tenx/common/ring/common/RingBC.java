/*
 * Writes BC records about a ring's backlog through Tracer. The constructor fixes the app name,
 * component, host address and tracer once, and addBacklog builds each record's data from them plus
 * the job text.
 */
package tenx.common.ring.common;

import tenx.common.utils.Snippets;
import tenx.common.utils.TenxUtilities;
import tenx.common.utils.logs.BcData;
import tenx.common.utils.logs.Tracer;

public class RingBC {
	private static final String className = "RingBC";

	private String _appName;
	private String _component;
	private String _ip;
	private Tracer _t;

	public RingBC(String appName, String component) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_appName = appName;
		Snippets.ThrowIfNullOrEmptyString(component, "component cannot be null or empty !");
		_component = component;
		// This is looked up once here, so every record from this instance reports the same host.
		_ip = TenxUtilities.getIPv4Address();
		_t = new Tracer(_appName, className);
	}

	/**
	 * write the BC of a job added to the ring's backlog.
	 */
	public void addBacklog(String instanceId, String jobText) throws Exception {

		final String my_name = "addBacklog";

		try {
			String bcType = "ring-backlog-added";
			// The checks sit inside the try, so a blank argument is logged as well as thrown.
			Snippets.ThrowIfNullOrEmptyString(instanceId, "instanceId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(jobText, "jobText cannot be null or empty !");

			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("appName", _appName);
			d.putString("job", jobText);

			// The instance id is passed as the record's serviceId.
			_t.bcInfo(instanceId, _component, bcType, d);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}
}
