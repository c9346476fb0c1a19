/*
 * Two checks run against a local TLS broker. The first drives a recording client through
 * subscribe, publish, unsubscribe and clear-all, and expects only the message sent while
 * subscribed to arrive. The second expects a missing CA file to leave a client unconnected, and a
 * wrong key password to make SslUtil throw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MqttTest {
	@Test
	public void subscribedTopicsDeliverUntilUnsubscribedOrCleared() throws Exception
	{
		RecordingMqtt mqtt = new RecordingMqtt("mqtt-test");
		assertTrue(mqtt.getMqttclient().isConnected());
		assertTrue(mqtt.subscribe("test/a"));
		assertTrue(mqtt.subscribe("test/b"));
		mqtt.publish("test/a", "one");
		assertTrue(RecordingMqtt.within(() -> mqtt.arrived.contains("one")));
		assertTrue(mqtt.unsubscribe("test/a"));
		mqtt.publish("test/a", "two");
		assertTrue(mqtt.clearAllSubscribe());
		mqtt.publish("test/b", "three", false);
		// Nothing signals that a message did not arrive, so a fixed wait gives "two" and "three"
		// time to show up before the list is checked.
		Thread.sleep(500);
		assertEquals(Arrays.asList("one"), mqtt.arrived);
		mqtt.disconnect();
		assertFalse(mqtt.isConnect());
	}

	@Test
	public void missingCertificateOrWrongKeyPasswordDoesNotConnect() throws Exception
	{
		Mqtt mqtt = new Mqtt(true);
		mqtt.caFilePath = "/home/pi/osr/rover/missing.crt";
		mqtt.setBrokerIp("ssl://localhost:8883");
		mqtt.setClientId("missing-certificate");
		mqtt.start();
		assertFalse(mqtt.isConnect());
		assertThrows(Exception.class, () -> SslUtil.getSocketFactory("/home/pi/osr/rover/ca.crt", mqtt.clientCrtFilePath, mqtt.clientKeyFilePath, "wrong"));
	}
}
