/**
 * Reads the eth0 MAC with colons removed and configures an SSL Mqtt client, using the broker from
 * the first argument or a fixed default. It retries start once a second until connected,
 * subscribes to the device's sub topic with a multi-level wildcard, then starts PublishThread to
 * announce online.
 */
public class RoverMqtt 
{
	private static String eth0MAC;
	private static Mqtt mqtts;
	 public static void main(String[] args) {
		try{
			Linux linux = new Linux();
			// Mac Address
			eth0MAC = linux.getEthernetMAC();
			eth0MAC= eth0MAC.replace(":", "");
			// Mqtt Setting
			mqtts = new Mqtt(true);
			mqtts.setBrokerIp(args.length > 0 ? args[0] : "ssl://203.0.113.10:8883");
			mqtts.setClientId(eth0MAC+"mqttsto");
			mqtts.setMac(eth0MAC);
			mqtts.start();
			
			while(!mqtts.isConnect())
			{
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					
				}
				mqtts.start();
			}
			// 訂閱
			mqtts.subscribe("sub.rover-user@mail.example/"+eth0MAC+"/#");   // 訂閱
			/* 
			 * 發佈上線訊息，開ㄧ個thread重新傳送
			 * Online publish message, open a thread retransmit*/
			Thread t1 = new PublishThread(mqtts,eth0MAC);
			t1.start();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	 }
	 
	 
}
