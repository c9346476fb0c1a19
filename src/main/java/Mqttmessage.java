/*
 * Holds a JSON object parsed from a string; setMessageMap replaces it on success and keeps the
 * previous one when parsing fails.
 */
import org.json.JSONException;
import org.json.JSONObject;

public class Mqttmessage{
	
	JSONObject messageMap;
	Mqttmessage()
	{
		
	}
	
	 public boolean setMessageMap(String json)
	{
		try
		{
			messageMap = new JSONObject(json);
			return true;
		}catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public JSONObject getMessageMap()
	{
		return messageMap;
	}
}
