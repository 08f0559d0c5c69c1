/*
 * Publishes a job to Kafka. Each submitJob call checks its arguments, loads the ring producer
 * settings with their ENC values decrypted, opens a producer, sends one record and closes the
 * producer on leaving the block. Failures are logged through Tracer and rethrown unchanged.
 */
package tenx.common.ring.client;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

import tenx.common.json.JobJson;
import tenx.common.ring.common.RingProperty;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.ConfigManager;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;

public class RingClientUtils {
	private static final String _propertiesPath = "/tenx/config/ring.properties";

	private RingClientUtils() {
	}

	/**
	 * Publishes the job to the ring's Kafka topic (ringId), keyed by its instance id, with the
	 * backlog writer type in a record header; waits for the broker's acknowledgement.
	 */
	public static void submitJob(JobJson job, String ringId, String backlogWriterType, String appName)
			throws Exception {
		final String my_name = "submitJob";
		Snippets.ThrowIfNull(job, "job cannot be null !");
		Snippets.ThrowIfNullOrEmptyString(ringId, "ringId cannot be null or empty !");
		Snippets.ThrowIfNullOrEmptyString(backlogWriterType, "backlogWriterType cannot be null or empty !");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		Tracer t = new Tracer(appName, "RingClientUtils");

		try {
			// The settings must hold the key and value serializers, since the producer is built
			// from these properties alone.
			Properties properties = ConfigManager.decryptProperties(_propertiesPath, true,
					CryptoUtilities.getCryptoProperties());
			try (KafkaProducer<String, String> producer = new KafkaProducer<String, String>(properties)) {
				ProducerRecord<String, String> record = new ProducerRecord<String, String>(ringId,
						job.getInstanceId(), job.asText());
				record.headers().add(RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER,
						backlogWriterType.getBytes(StandardCharsets.UTF_8));
				// get blocks until the broker acknowledges the record or the send fails; a failure
				// throws, and the catch below logs it.
				RecordMetadata metadata = producer.send(record).get();
				t.debug(my_name, "job sent to ring " + ringId + " at offset " + metadata.offset(),
						job.getInstanceId());
			}
		} catch (Exception e) {
			t.error(my_name, e);
			throw e;
		}
	}
}
