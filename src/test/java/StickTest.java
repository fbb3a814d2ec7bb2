/*
 * Checks Stick itself: the engine choice from stick.os and os.version, the first scan and log at
 * start, and the size and number helpers with worked values. It also checks StickWebGet's string,
 * property and stream reads against a local HTTP server.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import org.junit.Test;

public class StickTest extends HostTest {

	@Test(timeout = 60000)
	public void startPicksTheEngineBySettingAndScans() throws Exception {
		Cards.insert("sdb 7639 START");
		s = Cards.open("Linux");
		assertTrue(s.engine instanceof SLEngine);
		assertTrue(s.isShowing());
		assertEquals(1, s.cardlist.getItemCount());
		// The row text follows scan's layout: device, size, label and type.
		assertTrue(s.cardlist.getItem(0).startsWith("/dev/sdb   8.0 GB   START FAT32"));
		Cards.press(s.logb);
		assertTrue(s.logdlg.isShowing());
		// SLEngine's command in the log shows that the scan ran at start.
		assertTrue(s.logdlg.getLogText().contains("Command 'mount -l -t vfat,fat,msdos'"));
		s.dispose();
		System.setProperty("os.version", "10.9");
		s = Cards.open("Mac OS X");
		assertTrue(s.engine instanceof SOEngine);
		// The minor part of "10.9".
		assertEquals(9, s.osversion);
	}

	@Test
	public void sizeRules() {
		s = Cards.open("Linux");
		assertEquals("512 MB", s.getSize2(512000));
		assertEquals("999 MB", s.getSize2(999999));
		assertEquals("8.0 GB", s.getSize2(8010072));
		assertEquals(7900, s.getMBSize("7.9 GB"));
		assertEquals(512, s.getMBSize("512.0 MB"));
		// "1.2 TB" is 1.2 × 1000^2 MB.
		assertEquals(1200000, s.getMBSize("1.2 TB"));
		assertEquals(0, s.getMBSize("many bytes"));
		assertFalse(s.maybeHardDisk(512));
		assertFalse(s.maybeHardDisk(8010));
		assertFalse(s.maybeHardDisk(15931));
		assertTrue(s.maybeHardDisk(2500));
		// 500107 MB rounds to 500 GB, and 500&499 is not 0.
		assertTrue(s.maybeHardDisk(500107));
		assertEquals(12, s.getInt(" 12", 3));
		assertEquals(3, s.getInt("lk0p2", 3));
		assertEquals(8010072064L, s.getLong("8010072064", 0L));
		assertEquals(-1L, s.getLong("bytes,", -1L));
	}

	@Test
	public void webGet() throws Exception {
		// Port 0 lets the system pick a free port; it is read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			byte[] b = "version=2\nname=STICK\n".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.createContext("/utf8", x -> {
			// One ASCII byte and 1500 two-byte characters, 3001 bytes in all, to check the text
			// comes back whole as UTF-8.
			byte[] b = ("a" + "\u00e9".repeat(1500)).getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		// The path /v is served by the "/" context.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v";
		StickWebGet web = new StickWebGet();
		assertEquals("version=2\nname=STICK\n", web.getStringContent(url));
		assertEquals("a" + "\u00e9".repeat(1500), web.getStringContent(url.replace("/v", "/utf8")));
		Properties p = web.getPropertyContent(url);
		assertEquals("STICK", p.getProperty("name"));
		try (InputStream in = web.getStream(url)) {
			assertEquals('v', in.read());
		}
		server.stop(0);
		// With the server stopped, each reader returns null rather than throwing.
		assertNull(web.getStringContent(url));
		assertNull(web.getPropertyContent(url));
		assertNull(web.getStream(url));
	}
}
