package tenx.common.ring.common;

/**
 * Keys of the job data that BasicJob reads: the caller puts them in ScheduleJob's additionalInfo.
 */
public class RingProperty {
	/** the ring to submit the job to: the ring's Kafka topic */
	public static final String COMMON_RING_ID = "common.ring.id";
	/** the backlog writer type of the ring master; also the name of the record header that carries it */
	public static final String COMMON_RING_MASTER_BACKLOG_WRITER = "common.ring.master.backlog.writer";

	/**
	 * Private constructor: the class only holds constants and is never instantiated.
	 */
	private RingProperty() {
	}
}
