/**
 * Waits one second, then publishes a retained "online" message on the device's pub topic through
 * the shared Mqtt instance.
 */
public class PublishThread extends Thread{
	private  Mqtt mqtts;	
	private String mac;
	public PublishThread(Mqtt globalmqtt,String mac)
	{
		mqtts = globalmqtt;
		this.mac = mac;
		
	}
	public void run()
	{
		try {
			sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mqtts.publish("pub.rover-user@mail.example/"+mac, "online", true);
	}

}
