import org.junit.After;

// The window of a test of one host's jobs; it is closed and its cards taken out after each test.
abstract class HostTest {
	Stick s;

	@After
	public void close() throws Exception {
		if (s != null) s.dispose();
		Cards.insert();
	}
}
