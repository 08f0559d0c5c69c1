/*
 * Checks the service start and stop BC records as they appear in the log text: the start at INFO
 * with host and app-name data, the stop at ERROR, and a blank service id refused.
 */
package tenx.common.quartz;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class QuartzBCTest {

	@Test
	void serviceStartAndStopWriteTheirRecords() throws Exception {
		String serviceId = UUID.randomUUID().toString();
		QuartzBC bc = new QuartzBC("quartz-service", "quartz-test");
		bc.quartzServiceStarted(serviceId);
		bc.quartzServiceStopped(serviceId);

		String log = TestJobs.logText();
		// The host must be dotted digits, which is the IPv4 form TenxUtilities returns.
		assertTrue(Pattern.compile(" INFO .*\\{\"serviceId\":\"" + serviceId
				+ "\",\"component\":\"quartz-test\",\"bcType\":\"quartz-service-started\",\"data\":\\{\"host\":\"[0-9.]+\",\"appName\":\"quartz-service\"\\}\\}")
				.matcher(log).find());
		assertTrue(Pattern.compile(" ERROR .*\\{\"serviceId\":\"" + serviceId
				+ "\",\"component\":\"quartz-test\",\"bcType\":\"quartz-service-shutdown\"").matcher(log).find());
		assertThrows(IllegalArgumentException.class, () -> bc.quartzServiceStarted(""));
	}
}
