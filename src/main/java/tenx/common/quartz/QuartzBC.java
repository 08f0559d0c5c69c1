/*
 * Writes structured start and stop events for a Quartz service through the Tracer, tagged with the
 * caller's service id and the component given at construction. Both events carry the app name and
 * the host's IPv4 address. The stop event goes through bcError, not bcInfo. Failures, including a
 * null or empty service id, are logged and rethrown.
 */
package tenx.common.quartz;

import tenx.common.utils.Snippets;
import tenx.common.utils.TenxUtilities;
import tenx.common.utils.logs.BcData;
import tenx.common.utils.logs.Tracer;

public class QuartzBC {
	private static final String className = "QuartzBC";

	private String _appName;
	private String _component;
	private String _ip;
	private Tracer _t;

	public QuartzBC(String appName, String component) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_appName = appName;
		Snippets.ThrowIfNullOrEmptyString(component, "component canot be null or empty !");
		_component = component;
		// The address is resolved once here and reused for every event this object writes.
		_ip = TenxUtilities.getIPv4Address();
		_t = new Tracer(_appName, className);
	}

	/**
	 * write quartz startup BC.
	 */
	public void quartzServiceStarted(String serviceId) throws Exception {

		final String my_name = "quartzServiceStarted";

		try {
			String bcType = "quartz-service-started";
			Snippets.ThrowIfNullOrEmptyString(serviceId, "serviceId cannot be null or empty !");

			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("appName", _appName);

			_t.bcInfo(serviceId, _component, bcType, d);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * write quartz shutdown BC.
	 */
	public void quartzServiceStopped(String serviceId) throws Exception {

		final String my_name = "quartzServiceStopped";

		try {
			String bcType = "quartz-service-shutdown";
			Snippets.ThrowIfNullOrEmptyString(serviceId, "serviceId cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("appName", _appName);

			// Shutdown is reported at error level, unlike startup.
			_t.bcError(serviceId, _component, bcType, d);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}


}
