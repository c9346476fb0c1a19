import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A Mqtt connected to the stand-in broker (stubs/broker.sh) with the rover's certificate files,
 * which records the messages that arrive for it instead of running them as commands.
 */
class RecordingMqtt extends Mqtt {
	/**
	 * Messages are added on the client's callback thread while tests read on theirs, hence a
	 * concurrent list.
	 */
	final List<String> arrived = new CopyOnWriteArrayList<String>();

	RecordingMqtt(String clientId)
	{
		super(true);
		setBrokerIp("ssl://localhost:8883");
		setClientId(clientId);
		start();
	}

	@Override
	public void messageArrived(String topic, MqttMessage message)
	{
		arrived.add(message.toString());
	}

	/** Waits up to ten seconds for done. */
	static boolean within(BooleanSupplier done) throws InterruptedException
	{
		// At most 100 polls of 100 ms, which is ten seconds.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		// This is checked once more, so a condition met during the last sleep still counts.
		return done.getAsBoolean();
	}
}
