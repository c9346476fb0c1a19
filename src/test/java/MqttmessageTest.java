/*
 * Checks that setMessageMap reports failure on text that is not JSON and keeps the map parsed from
 * the last valid input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MqttmessageTest {
	@Test
	public void badJsonKeepsThePreviousMap()
	{
		Mqttmessage message = new Mqttmessage();
		assertTrue(message.setMessageMap("{\"command\":\"openVideo\"}"));
		assertFalse(message.setMessageMap("not json"));
		assertEquals("openVideo", message.getMessageMap().getString("command"));
	}
}
