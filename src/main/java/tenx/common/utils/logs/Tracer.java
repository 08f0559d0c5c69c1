/*
 * Wraps a Log4j logger named after the class. Plain messages are prefixed with the app, class and
 * method, and BC records are written as one compact JSON line at INFO or ERROR, so they can be
 * found in the log by their text.
 */
package tenx.common.utils.logs;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Tracer {
	private final String _appName;
	private final String _className;
	private final Logger _logger;

	public Tracer(String appName, String className) {
		_appName = appName;
		_className = className;
		_logger = LogManager.getLogger(className);
	}

	public void debug(String method, String message) {
		_logger.debug(format(method, message));
	}

	public void debug(String method, String message, String instanceId) {
		// The instance id goes in brackets before the message, giving for example "app
		// Class.method: [abc] sent".
		_logger.debug(format(method, "[" + instanceId + "] " + message));
	}

	public void info(String method, String message) {
		_logger.info(format(method, message));
	}

	public void error(String method, String message) {
		_logger.error(format(method, message));
	}

	public void error(String method, Throwable e) {
		// Logs the exception's toString as the message and also passes the throwable, so the stack
		// trace is written too.
		_logger.error(format(method, e.toString()), e);
	}

	/**
	 * write one BC record, a JSON line, at INFO.
	 */
	public void bcInfo(String serviceId, String component, String bcType, BcData data) {
		_logger.info(bcRecord(serviceId, component, bcType, data));
	}

	/**
	 * write one BC record, a JSON line, at ERROR.
	 */
	public void bcError(String serviceId, String component, String bcType, BcData data) {
		_logger.error(bcRecord(serviceId, component, bcType, data));
	}

	private String format(String method, String message) {
		return _appName + " " + _className + "." + method + ": " + message;
	}

	/**
	 * Keys are written in the order serviceId, component, bcType, data. The tests search the log
	 * for that exact sequence, so reordering these puts breaks them.
	 */
	private String bcRecord(String serviceId, String component, String bcType, BcData data) {
		ObjectNode record = JsonNodeFactory.instance.objectNode();
		record.put("serviceId", serviceId);
		record.put("component", component);
		record.put("bcType", bcType);
		record.set("data", data.asJson());
		return record.toString();
	}
}
