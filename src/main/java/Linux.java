/*
 * Runs shell commands through Runtime.exec and reads network details from ifconfig output:
 * getKeyCommand returns the rest of the first line containing a key, which the MAC and IP getters
 * use for eth0 and wlan0.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Linux {
	public String getEthernetMAC(){
		String command = "ifconfig eth0";
		String mac = getKeyCommand(command, "hwaddr");
		
		return mac;
	}
	
	public String getEthernetIP(){
		String command = "ifconfig eth0";
		String ip = getKeyCommand(command, "inet addr");
		// The address ends at the first space; text with none (such as "" when no line matched)
		// and a null result from getKeyCommand are returned as they are.
		int index = ip == null ? -1 : ip.indexOf(" ");
		if(index >= 0)
			ip = ip.substring(0, index);
		
		return ip;
	}
	
	public String getWiFiMAC(){
		String command = "ifconfig wlan0";
		String mac = getKeyCommand(command, "hwaddr");
		
		return mac;
	}
	
	/**
	 * Waits for the process to exit and ignores its output; failures are only logged.
	 */
	public void runCommand(String command){
		 try {
			   Process process = Runtime.getRuntime().exec(command);
			   process.waitFor();
			  } catch (InterruptedException e1) {
			   e1.printStackTrace();
			  } catch (IOException e) {
			   System.err.println(e);
			  }
	}
	
	private String getKeyCommand(String command, String key){
		try{
			Process process = Runtime.getRuntime().exec(command);
			
			String data = "";
			
			String line = "";
			BufferedReader p_in = new BufferedReader(
								  new InputStreamReader(process.getInputStream()));
			int index = -1;
			while ((line = p_in.readLine()) != null) {
				// Matching uses a lowercased copy, so keys must be lowercase, but the text is cut
				// from the original line and keeps its case. For "HWaddr 00:11:22:33:44:55" with
				// key "hwaddr" (6 chars), the cut starts 7 past the match and gives
				// "00:11:22:33:44:55".
				index = line.toLowerCase().indexOf(key);
				if(index >= 0){
					data = line.substring(index + key.length() + 1).trim();
					break;
				}
			}
			p_in.close();
			process.waitFor();
			// Prints the matched line, or null when none matched; data then stays "", while any
			// exception returns null.
			System.out.println(line);
		    
			return data;
		}catch (Exception e){
			e.printStackTrace();
			
			return null;
		}
	}
	
	/**
	 * Joins all output lines with no separator between them.
	 */
	private String getCommand(String command){
		try{
			Process process = Runtime.getRuntime().exec(command);
			
			String data = "";
			
			String line = "";
			BufferedReader p_in = new BufferedReader(
								  new InputStreamReader(process.getInputStream()));
			while ((line = p_in.readLine()) != null) {
				data += line;
			}
			System.out.println(data);
		    
			return data;
		}catch (Exception e){
			e.printStackTrace();
			
			return null;
		}
	}
}
