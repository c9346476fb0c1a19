/*
 * Checks Linux against this machine. The expected MAC is read from sysfs and the expected IPv4
 * address from the eth0 interface, and an empty wlan0 MAC is expected, so the test passes only on
 * a host whose eth0 has both.
 */
import static org.junit.Assert.assertEquals;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

/** Runs with stubs/bin first on PATH (see the pom), so ifconfig is the rover's stand-in. */
public class LinuxTest {
	@Test
	public void readsThisMachinesEth0AndNoWlan0() throws Exception
	{
		Linux linux = new Linux();
		String mac = new String(Files.readAllBytes(Paths.get("/sys/class/net/eth0/address")), StandardCharsets.UTF_8).trim();
		// findFirst().get() throws when eth0 has no IPv4 address, failing the test before any
		// assertion.
		String ip = Collections.list(NetworkInterface.getByName("eth0").getInetAddresses()).stream()
				.filter(address -> address instanceof Inet4Address).findFirst().get().getHostAddress();
		assertEquals(mac, linux.getEthernetMAC());
		assertEquals(ip, linux.getEthernetIP());
		assertEquals("", linux.getWiFiMAC());
	}
}
