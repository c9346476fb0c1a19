/*
 * Wraps a Paho MqttClient for one device: connect builds the options and creates the client that
 * subscribe, unsubscribe and both publish overloads use, so it must run before any of them. When
 * isSsl is set, connect also adds TLS, credentials and a retained offline will. Subscribed topics
 * are recorded in subscribeMap, so each topic is sent to the broker once. Each incoming message is
 * parsed on its own AnalysisCommandThread: JSON "put" drive commands become a value pair written
 * to a file, and "openVideo" publishes a retained reply and then runs shell commands. The
 * isconnect flag is set by connect and cleared by disconnect and connectionLost.
 */
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class Mqtt implements MqttCallback{

	private boolean ip;
	/**
	 * Every message published by either overload uses QoS 2, exactly-once delivery.
	 */
	private int qos             = 2;
	private String broker       = "";
	private String broker2      = "";
	private String clientId     = "gateway";
	/**
	 * Device id appended to the pub topic for the will and the openVideo reply; it is empty until
	 * setMac is called.
	 */
	private String mac 			= "";
	private String username 	   = "rover-user@mail.example";
	/**
	 * Read from the environment once, when the object is built; connect uses it only when isSsl is
	 * set.
	 */
	private String password 	   = System.getenv("MQTT_PASSWORD");
	private MqttClient client;
	private MqttClient clientmessage;
	private MemoryPersistence  persistence = new MemoryPersistence();
	private MqttConnectOptions connOpt;
	private List<String> zumoList;
	private boolean gstList = false;
	private String registered = "registered";
	/**
	 * Used as a set of topic names: keys are topics, values are always "1". Only subscribe adds
	 * entries and only unsubscribe removes them.
	 */
	private HashMap subscribeMap;
	private boolean isconnect = false;
	
	/**
	 * connect reads these certificate and key paths through SslUtil when isSsl is set, so they
	 * must be changed before connect.
	 */
	public String caFilePath = "/home/pi/osr/rover/ca.crt";
	public String clientCrtFilePath = "/home/pi/osr/rover/client.crt";
	public String clientKeyFilePath = "/home/pi/osr/rover/client.key";
	public boolean isSsl;
	
	public Mqtt()
	{
		subscribeMap =  new HashMap();
		isSsl = false;
	}
	/**
	 * Passing true makes connect add TLS, credentials and the will.
	 */
	public Mqtt(boolean isSsl)
	{
		subscribeMap =  new HashMap();
		this.isSsl = isSsl;
	}
	
	/**
	 * Only calls connect. RoverMqtt calls it again each second until isConnect reports true, and
	 * each call builds a new client.
	 */
	public void  start()
	{
		connect();
	}
	
	public boolean subscribe(String topicName)
	{
		try
		{
			// A topic already recorded skips the broker call and still returns true. On a broker
			// error the topic is not recorded, so a later call retries it.
			if(subscribeMap.get(topicName) == null)
			{
				client.subscribe(topicName);
				System.out.println("subscribe "+",Topic="+topicName);	
				subscribeMap.put(topicName, "1");
			}
			else
			{
				System.out.println( "is subscribed"+topicName);
			}
			return true;
		} catch (MqttException e) {
			e.printStackTrace();
			System.out.println("subscribe "+",error="+e.toString());
			return false;
		}
	}
	
	public boolean clearAllSubscribe()
	{
		try
		{
			System.out.println("clearAllSubscribe "+ subscribeMap.size());	
			// Returns true even when some unsubscribe calls fail, since their results are not
			// checked.
			if(subscribeMap.size()>0)
			{
				// unsubscribe removes entries from the map, so iterate over a copy of the keys
				for (Object topicName : subscribeMap.keySet().toArray())
				{
					unsubscribe(topicName.toString());
				}
				return true;
			}
			return true;
		}
		catch (Exception e)
		{
				e.printStackTrace();
				return false;
		}
	}
	
	public boolean unsubscribe(String topicName)
	{
		try
		{
			// The map entry is removed only after the broker accepts the unsubscribe, so a topic
			// that fails stays recorded.
			client.unsubscribe(topicName);
			System.out.println("unsubscribe "+",Topic="+topicName);	
			subscribeMap.remove(topicName);
			return true;
		}
		catch (MqttException e) 
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public void setBrokerIp(String ip){
		this.broker = ip;
	}
	
	public void setClientId(String id)
	{
		this.clientId = id;
	}
	
	public void setMac(String mac)
	{
		this.mac =mac;
	}
	
	public MqttClient getMqttclient()
	{
		return clientmessage;
	}

	/**
	 * Sends through clientmessage, the same client that connect creates and the three-argument
	 * overload sends through.
	 */
	public synchronized void publish(String topicName,String content)
	{
		try {

            System.out.println("Publishing message: "+content+" ,"+topicName);

            // The payload is the string's bytes in the platform default charset, and the message
            // keeps MqttMessage's default of not retained.
            MqttMessage message = new MqttMessage(content.getBytes());
            message.setQos(qos);

            clientmessage.publish(topicName, message);
            System.out.println("Message published");

        } catch(MqttException me) {
            System.out.println("reason "+me.getReasonCode());
            System.out.println("msg "+me.getMessage());
            System.out.println("loc "+me.getLocalizedMessage());
            System.out.println("cause "+me.getCause());
            System.out.println("excep "+me);
            me.printStackTrace();
        }
	}
		
	/**
	 * Works like the two-argument form but sends through client and sets the retained flag, so the
	 * broker keeps the last message on the topic for later subscribers. Both overloads are
	 * synchronized on this object, so PublishThread and the message threads publish one at a time.
	 */
	public synchronized void publish(String topicName,String content, boolean retained)
	{
		try {

            System.out.println("Publishing message: "+content+" ,"+topicName);

            MqttMessage message = new MqttMessage(content.getBytes());
            message.setQos(qos);
            message.setRetained(retained);

            client.publish(topicName, message);
            System.out.println("Message published");

        } catch(MqttException me) {
            System.out.println("reason "+me.getReasonCode());
            System.out.println("msg "+me.getMessage());
            System.out.println("loc "+me.getLocalizedMessage());
            System.out.println("cause "+me.getCause());
            System.out.println("excep "+me);
            me.printStackTrace();
        }
	}
	
	public void  connect()
	{
        try {
        		connOpt = new MqttConnectOptions();
                // With a clean session the broker keeps no subscriptions across connections; the
                // keep-alive interval is 30 seconds.
                connOpt.setCleanSession(true);
				connOpt.setKeepAliveInterval(30);     
				if(isSsl)
				{
					// 设置ssl证书
					try {
						// Any exception here, including a missing MQTT_PASSWORD making password
						// null, is printed, and connect goes on with only the options set before
						// it.
						connOpt.setUserName(username);
						connOpt.setPassword(password.toCharArray());
						connOpt.setSocketFactory(SslUtil.getSocketFactory(caFilePath, clientCrtFilePath, clientKeyFilePath, System.getenv("MQTT_KEY_PASSWORD")));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
               // Each call makes fresh persistence and a fresh client that replaces any earlier
               // one; subscribeMap is not cleared.
               persistence = new MemoryPersistence();
               client = new MqttClient(broker, clientId, persistence);
               clientmessage = client;
               // The will is a retained "offline" at QoS 1 on the same topic where PublishThread
               // sends "online", so the broker publishes it if this client drops without
               // disconnecting.
               if(isSsl)
            	   connOpt.setWill("pub.rover-user@mail.example/"+mac, "offline".getBytes(), 1, true);
                client.connect(connOpt);
                client.setCallback(this);
                // Reached only when connect did not throw, so isConnect turns true only after a
                // successful connection.
                isconnect = true;
                System.out.println("MQTT connect ok");
        }
        catch(MqttException me) 
        {
                me.printStackTrace();
        }
	}

	public void disconnect()
	{
        try {
                client.disconnect();
                System.out.println("MQTT disconnect");
                isconnect = false;
        } catch(MqttException me) {
                me.printStackTrace();
        }
	}

    /**
     * Runs on a Paho thread when the connection drops. It only clears the flag and logs, and
     * nothing in this class reconnects.
     */
    @Override
    public void connectionLost(Throwable cause) {
            //连接丢失后调用
            isconnect = false;
            System.out.println("connection Lost"+cause.getMessage());
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
            //publish后会执行到这里
            System.out.println("deliveryComplete---------"
                            + token.isComplete());
    }

    /**
     * Hands each message to a new thread so the Paho callback returns at once, which means
     * messages are handled concurrently with no ordering between them. message.toString() yields
     * the payload as text.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
            Thread t1 = new AnalysisCommandThread(topic,message.toString());
            t1.start();
    }
    /**
     * Carries one topic and its payload. The topic is only logged, so commands from any subscribed
     * topic are treated alike.
     */
    class AnalysisCommandThread extends Thread
	{
		String topicname;
		String mqttMessage;
		AnalysisCommandThread(String topicname,String mqttMessage)
		{
			this.topicname = topicname;
			this.mqttMessage = mqttMessage;
		}
		
		public void run()
		{
			System.out.println("topicname = "+topicname ); 
	       	System.out.println("mqttMessage = "+mqttMessage); 
	        try
	        {
		        // A payload that is not JSON, or a missing or non-string "command", "resource" or
		        // "value" key, throws here or below and ends in the outer catch, which logs it.
		        JSONObject jsonmessage = new JSONObject(mqttMessage);
		        String command = jsonmessage.getString("command");
		        System.out.println("test1 "+command);
		        
		        if(command.equals("put"))
		        {
		        	System.out.println("set action");
		        	String resource =jsonmessage.getString("resource");
		        	// Direction values are two space-separated numbers. Nine fixed values are
		        	// accepted and written with the space replaced by a comma, so "50 -100"
		        	// becomes "50,-100"; any other value is ignored.
		        	if(resource.equals("/221/0/231"))	//set direction
		        	{
		        		System.out.println("set direction");
		        		String value = jsonmessage.getString("value");
		               
		        		if(value.equals("50 -100"))
		                { 
		        			System.out.println("前左");
		        			// FileWriter without append overwrites the file, so it holds only the
		        			// latest pair, such as "50,-100".
		        			FileWriter fw1 = new FileWriter("/home/pi/osr/rover/test.log");
			            	String pwm1 = "50,-100";
			            	fw1.write(pwm1);
			            	fw1.flush();
			            	fw1.close();
		                }else if(value.equals("50 0")) 
		                {
		                	System.out.println("前");
		                	FileWriter fw1 = new FileWriter("/home/pi/osr/rover/test.log");
			            	String pwm1 ="50,0";
			            	fw1.write(pwm1);
			            	fw1.flush();
			            	fw1.close();
		                }else if(value.equals("50 100")) 
		                {
		                	System.out.println("前右");
		                	FileWriter fw1 = new FileWriter("/home/pi/osr/rover/test.log");
			            	String pwm1 ="50,100";
			            	fw1.write(pwm1);
			            	fw1.flush();
			            	fw1.close();
		                }else if(value.equals("0 -100"))
		                {
		                	System.out.println("左");
		                	FileWriter fw1 = new FileWriter("/home/pi/osr/rover/test.log");
			            	String pwm1 ="0,-100";
			            	fw1.write(pwm1);
			            	fw1.flush();
			            	fw1.close();
		                }else if(value.equals("0 100"))
		                {
		                	System.out.println("右");
		                	FileWriter fw1 = new FileWriter("/home/pi/osr/rover/test.log");
			            	String pwm1 ="0,100";
			            	fw1.write(pwm1);
			            	fw1.flush();
			            	fw1.close();
		                }else if(value.equals("-50 -100"))
		                {
		                	System.out.println("後左");
		                	FileWriter fw1 = new FileWriter("/home/pi/osr/rover/test.log");
			            	String pwm1 ="-50,-100";
			            	fw1.write(pwm1);
			            	fw1.flush();
			            	fw1.close();
		                }else if(value.equals("-50 0"))
		                {
		                	System.out.println("後");
		                	FileWriter fw1 = new FileWriter("/home/pi/osr/rover/test.log");
			            	String pwm1 ="-50,0";
			            	fw1.write(pwm1);
			            	fw1.flush();
			            	fw1.close();
		                }else if(value.equals("-50 100"))
		                {
		                	System.out.println("後右");
		                	FileWriter fw1 = new FileWriter("/home/pi/osr/rover/test.log");
			            	String pwm1 ="-50,100";
			            	fw1.write(pwm1);
			            	fw1.flush();
			            	fw1.close();
		                }else if(value.equals("0 0"))
		                {
		                	System.out.println("停止");
		                	FileWriter fw1 = new FileWriter("/home/pi/osr/rover/test.log");
			            	String pwm1 ="0,0";
			            	fw1.write(pwm1);
			            	fw1.flush();
			            	fw1.close();
		                }
		        	}
		        	else if(resource.equals("/220/0/210")) //set speed
		        	{
		        		// The speed value is only logged.
		        		String value = jsonmessage.getString("value");
		        		System.out.println("設定速度 = " + value); 
		        	}
		        }
		        else if(command.equals("openVideo"))
		        {
		        	//開啟攝影機，回傳直達網址
		        	Linux linux = new Linux();
		        	System.out.println("linux command");
		        	
		        	JSONObject json_write = new JSONObject();
					// Failures while building the reply are ignored, so a partly filled JSON
					// object is still published.
					try
					{
						json_write.put("command", "sendVideoURL");
						json_write.put("value", "http://203.0.113.20:8080");
					}catch(Exception e)
					{
						
					}
					// The retained reply goes out before the shell commands run, so it is sent
					// even if they fail.
					publish("pub.rover-user@mail.example/"+mac, json_write.toString(),true);
		        	
		        	// runCommand waits for each process to exit, so the three run in order; this
		        	// thread stays blocked until the last process exits, and only then prints
		        	// "command end".
		        	linux.runCommand("killall -9 frpc");
		        	linux.runCommand("service uv4l_raspicam restart");
		        	linux.runCommand("/home/pi/frpc -c /home/pi/frpc.ini");
		        	System.out.println("command end");
		        }
	        }
	        catch(Exception e) 
	        {
	        		e.printStackTrace();
	        }  
		}
		
	}
    
    private void analysisCommand(String topicname,String mqttMessage)
    {
    	
       
    }
    
    /**
     * Reflects the flag set by connect and cleared by disconnect or connectionLost.
     */
    public boolean isConnect(){
            return isconnect;
    }
}
