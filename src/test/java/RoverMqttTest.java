/*
 * Starts the gateway once through its main method against a local TLS broker and checks it from
 * outside with a recording observer. The observer publishes commands to the command topic and
 * watches the status topic, a drive log file, standard output and a log written by the shell
 * command stubs. Topic names are built from eth0's MAC with colons removed. All tests share one
 * gateway and one observer, so each test deletes the files it reads before acting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The gateway, started once through RoverMqtt.main, against the stand-in broker. */
public class RoverMqttTest {
	/**
	 * read returns an empty string on IOException, so a missing address file gives topics ending
	 * in an empty MAC rather than failing class loading.
	 */
	static final String MAC = read(Paths.get("/sys/class/net/eth0/address")).trim().replace(":", "");
	static final String PUB = "pub.rover-user@mail.example/" + MAC;
	static final String SUB = "sub.rover-user@mail.example/" + MAC + "/command";
	static final Path DRIVE = Paths.get("/home/pi/osr/rover/test.log");
	static final Path STUB_LOG = Paths.get("/tmp/rover-stubs.log");
	static RecordingMqtt observer;

	@BeforeClass
	public static void startGateway()
	{
		observer = new RecordingMqtt("observer");
		observer.publish(PUB, "", true);	// clears the retained status of an earlier run
		// The observer subscribes before main runs, so the gateway's online status is not missed.
		observer.subscribe(PUB);
		RoverMqtt.main(new String[]{"ssl://localhost:8883"});
	}

	static String read(Path file)
	{
		try {
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	@Test
	public void startSaysOnline() throws Exception
	{
		assertTrue(RecordingMqtt.within(() -> observer.arrived.contains("online")));
	}

	@Test
	public void driveWritesKnownValuesOnly() throws Exception
	{
		Files.deleteIfExists(DRIVE);
		observer.publish(SUB, "not json");
		// The invalid message goes first to show that it does not stop later commands from being
		// handled.
		observer.publish(SUB, "{\"command\":\"put\",\"resource\":\"/221/0/231\",\"value\":\"-50 100\"}");
		assertTrue(RecordingMqtt.within(() -> read(DRIVE).equals("-50,100")));
		observer.publish(SUB, "{\"command\":\"put\",\"resource\":\"/221/0/231\",\"value\":\"50 50\"}");
		Thread.sleep(1000);
		// After a one-second wait the file must still hold -50,100, so the value 50 50 is expected
		// never to be written.
		assertEquals("-50,100", read(DRIVE));
	}

	@Test
	public void speedIsPrinted() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output is swapped so the gateway's print can be captured, and the finally block
		// restores it even if the wait fails.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			observer.publish(SUB, "{\"command\":\"put\",\"resource\":\"/220/0/210\",\"value\":\"42\"}");
			assertTrue(RecordingMqtt.within(() -> new String(out.toByteArray(), StandardCharsets.UTF_8).contains("設定速度 = 42")));
		} finally {
			System.setOut(stdout);
		}
	}

	@Test
	public void openVideoSendsURLThenRestartsVideoAndLaterCommandsStillRun() throws Exception
	{
		Files.deleteIfExists(STUB_LOG);
		Files.deleteIfExists(DRIVE);
		JSONObject reply = new JSONObject("{\"command\":\"sendVideoURL\",\"value\":\"http://203.0.113.20:8080\"}");
		// Replies are compared as JSON with similar, so key order does not matter; the brace check
		// first skips plain arrivals such as "online".
		Predicate<String> isReply = m -> m.startsWith("{") && reply.similar(new JSONObject(m));
		byte[] speed = "{\"command\":\"put\",\"resource\":\"/220/0/210\",\"value\":\"0\"}".getBytes();
		// Other commands keep arriving, from four senders, while openVideo's reply is being sent.
		long end = System.currentTimeMillis() + 10000;
		Thread[] senders = new Thread[4];
		for (int i = 0; i < senders.length; i++) {
			senders[i] = new Thread(() -> {
				// Each sender keeps publishing speed commands at QoS 0 until the reply is seen or
				// ten seconds pass; publish failures are ignored so they do not end the loop
				// early.
				while (System.currentTimeMillis() < end && observer.arrived.stream().noneMatch(isReply))
					try {
						observer.getMqttclient().publish(SUB, speed, 0, false);
					} catch (MqttException e) {
					}
			});
			senders[i].start();
		}
		observer.publish(SUB, "{\"command\":\"openVideo\"}");
		for (Thread sender : senders)
			sender.join();
		assertTrue(observer.arrived.stream().anyMatch(isReply));
		// The stub log must hold exactly these three commands in this order.
		assertTrue(RecordingMqtt.within(() -> read(STUB_LOG).equals("killall -9 frpc\nservice uv4l_raspicam restart\nfrpc -c /home/pi/frpc.ini\n")));
		// A final drive command proves the gateway still handles commands after the video restart.
		observer.publish(SUB, "{\"command\":\"put\",\"resource\":\"/221/0/231\",\"value\":\"0 0\"}");
		assertTrue(RecordingMqtt.within(() -> read(DRIVE).equals("0,0")));
	}
}
