/*
 * Integration tests against live Kafka and ZooKeeper, using the settings files under /tenx/config.
 * One test schedules a job, runs it at once and follows it to the ring topic and to its backlog
 * log record. The other checks that gates for the same job exclude each other until the holder's
 * session closes.
 */
package tenx.common.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import tenx.common.json.JobJson;
import tenx.common.ring.common.RingProperty;
import tenx.common.utils.config.ConfigManager;
import tenx.common.zookeeper.QuartzGate;

class FiredJobTest {

	@Test
	void firedJobPassesTheGateReachesTheRingTopicAndWritesItsBacklogRecord() throws Exception {
		String group = TestJobs.newGroup();
		// A fresh topic for each run means the first record read can only come from this test.
		String ringId = "ring-" + UUID.randomUUID();
		JobJson job = TestJobs.newJob(group, DateTime.now(), "0 0 6 * * ?");
		job.setInstanceId();
		QuartzScheduler.ScheduleJob(job, Map.of(RingProperty.COMMON_RING_ID, ringId,
				RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER, "kafka"));
		try {
			QuartzScheduler.StartScheduler();
			// The cron fires only at six in the morning, so the record awaited below must come
			// from this immediate run.
			QuartzScheduler.runJob(QuartzScheduler.getJobNameForQueueId(job.getJobId()), group);

			ConsumerRecord<String, String> record = firstRecord(ringId);
			JobJson sent = new JobJson(record.value(), TestJobs.APP_NAME);
			assertEquals(job.getJobId(), sent.getJobId());
			// The fired copy must carry a new instance id rather than the one set above, and that
			// new id must also be the record key.
			assertNotEquals(job.getInstanceId(), sent.getInstanceId());
			assertEquals(sent.getInstanceId(), record.key());
			assertEquals("kafka", new String(
					record.headers().lastHeader(RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER).value(),
					StandardCharsets.UTF_8));

			long deadline = System.currentTimeMillis() + 10000;
			// The log is polled every 200 ms until this substring, in Tracer's key order, appears
			// or 10 seconds pass.
			while (!TestJobs.logText().contains("\"serviceId\":\"" + sent.getInstanceId()
					+ "\",\"component\":\"-quartz-job-\",\"bcType\":\"ring-backlog-added\"")) {
				assertTrue(System.currentTimeMillis() < deadline, "no backlog record for " + sent.getInstanceId());
				Thread.sleep(200);
			}
		} finally {
			// This is in a finally block, so the group's cleanup runs even after a failed
			// assertion.
			QuartzScheduler.deleteJobsAndShutdown(group);
		}
	}

	@Test
	void gateRefusesTheSameJobWhileAnotherGateHoldsIt() throws Exception {
		JobJson job = TestJobs.newJob(TestJobs.newGroup(), DateTime.now(), "0 0 6 * * ?");
		QuartzGate first = new QuartzGate(job, TestJobs.APP_NAME);
		assertTrue(first.canRun());
		QuartzGate second = new QuartzGate(job, TestJobs.APP_NAME);
		// The second gate has its own session, but the first gate's znode still stands, so the
		// second is refused.
		assertFalse(second.canRun());
		second.dispose();
		first.dispose();

		// Once both sessions are closed the ephemeral node is gone, and a new gate gets through.
		QuartzGate third = new QuartzGate(job, TestJobs.APP_NAME);
		assertTrue(third.canRun());
		third.dispose();
	}

	private static ConsumerRecord<String, String> firstRecord(String topic) throws Exception {
		Properties properties = new Properties();
		// Only bootstrap.servers is read, and without decryption, so that setting must be stored
		// as plain text.
		properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, ConfigManager
				.decryptProperties("/tenx/config/ring.properties", false, null).getProperty("bootstrap.servers"));
		// A random group with earliest reset reads the topic from its start, so it also catches a
		// record sent before subscribing.
		properties.put(ConsumerConfig.GROUP_ID_CONFIG, "test-" + UUID.randomUUID());
		properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(properties,
				new StringDeserializer(), new StringDeserializer())) {
			consumer.subscribe(List.of(topic));
			long deadline = System.currentTimeMillis() + 60000;
			// Polls one second at a time for up to 60 seconds and returns the first record of the
			// first batch that is not empty.
			while (System.currentTimeMillis() < deadline) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1)))
					return record;
			}
		}
		throw new AssertionError("nothing arrived on topic " + topic);
	}
}
