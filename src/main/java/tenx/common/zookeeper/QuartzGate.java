/*
 * Keeps one job from being launched twice at once, using ZooKeeper. The constructor reads the
 * connect string, session timeout and gate path from decrypted settings, then blocks until process
 * reports the session connected. canRun then claims an ephemeral znode named by the job id, and
 * dispose closes the session, which removes that znode. Each gate holds its own session, so two
 * gates for one job exclude each other even within one JVM.
 */
package tenx.common.zookeeper;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.ConfigManager;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;

/**
 * The launch gate of a job: one ephemeral znode, named by the job id, under the gate node. While it
 * stands, the same job is being launched elsewhere.
 */
public class QuartzGate implements Watcher {
	private static final String _propertiesPath = "/tenx/config/zookeeper.properties";
	private final String _className = "QuartzGate";
	/**
	 * Counted down on the first SyncConnected event; later reconnects leave it at zero.
	 */
	private final CountDownLatch _connected = new CountDownLatch(1);
	private JobJson _job;
	private String _gatePath;
	private ZooKeeper _zk;
	private Tracer _t;

	public QuartzGate(JobJson job, String appName) throws Exception {
		final String my_name = "QuartzGate";
		Snippets.ThrowIfNull(job, "job cannot be null !");
		Snippets.ThrowIfNullOrEmptyString(job.getJobId(), "jobId cannot be null or empty !");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_job = job;
		_t = new Tracer(appName, _className);

		try {
			Properties properties = ConfigManager.decryptProperties(_propertiesPath, true,
					CryptoUtilities.getCryptoProperties());
			_gatePath = properties.getProperty("quartz.gate.path");
			int sessionTimeout = Integer.parseInt(properties.getProperty("zookeeper.session.timeout.ms"));
			_zk = new ZooKeeper(properties.getProperty("zookeeper.connect"), sessionTimeout, this);
			// The session timeout also serves as the connect wait; when it runs out, the client is
			// closed before the exception is thrown.
			if (!_connected.await(sessionTimeout, TimeUnit.MILLISECONDS)) {
				_zk.close();
				throw new Exception("Could not connect to zookeeper!");
			}
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	@Override
	public void process(WatchedEvent event) {
		if (event.getState() == Event.KeeperState.SyncConnected)
			_connected.countDown();
	}

	/**
	 * @return true where this gate now holds the job's znode, false where it stands already.
	 */
	public boolean canRun() throws Exception {
		final String my_name = "canRun";
		try {
			createGateNode();
			// The node is empty and ephemeral, so it lives as long as this session. A second
			// canRun on the same gate also returns false, since the node then already exists.
			_zk.create(_gatePath + "/" + _job.getJobId(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
					CreateMode.EPHEMERAL);
			return true;
		} catch (KeeperException.NodeExistsException e) {
			_t.debug(my_name, "job " + _job.getJobId() + " is being launched elsewhere", _job.getInstanceId());
			return false;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * closes the session, which drops the job's znode.
	 */
	public void dispose() throws InterruptedException {
		_zk.close();
	}

	private void createGateNode() throws KeeperException, InterruptedException {
		String path = "";
		// Creates each ancestor in turn and tolerates those already present: a gate path of "/a/b"
		// creates "/a" and then "/a/b". The path must begin with "/", the character that
		// substring(1) drops.
		for (String part : _gatePath.substring(1).split("/")) {
			path += "/" + part;
			try {
				_zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			} catch (KeeperException.NodeExistsException e) {
				// made already
			}
		}
	}
}
