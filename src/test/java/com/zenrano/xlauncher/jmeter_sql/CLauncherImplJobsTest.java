/*
 * Drives one launcher through the agent's five actions in order: initialize, a passing run, a
 * failing run, postRun and terminate. The PER_CLASS lifecycle keeps one test instance, and the
 * order annotations fix the sequence, so each test relies on the state the earlier ones left. A
 * server must come up on local port 1099 for the later tests to make sense.
 */
package com.zenrano.xlauncher.jmeter_sql;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.type.CParam;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The five jobs in the agent's order, on the example configuration: the assembled JMeter and
 * MariaDB's test database.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CLauncherImplJobsTest
{
	/**
	 * Shared by all five tests; run alone, a later test finds no loaded configuration and no
	 * started server.
	 */
	private final CLauncherImpl launcher = new CLauncherImpl();
	/**
	 * The plan, result and log files checked below are looked for here, so this must be the
	 * temporary folder the configuration gives the launcher.
	 */
	private final File tmp = new File("target/tmp");

	private static boolean serverAnswers()
	{
		try (Socket socket = new Socket("127.0.0.1", 1099))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * preRun must return 1 before run is called, and both take the same test id, so run finds the
	 * files preRun wrote under it, such as passing_1.jmx.
	 */
	private CReturnStatus preRunAndRun(int testId, String name)
	{
		assertEquals(1, launcher.preRun(testId, "sql", name, new Vector<CAttribute>(), "tester").getStatus());
		return launcher.run(testId, "sql", name, 0, 0, "", new Vector<CParam>(), "");
	}

	@Test
	@Order(1)
	void initializeStartsTheServer() throws Exception
	{
		launcher.loadConfiguration(new File("target/launcher.xml"));
		assertEquals(1, launcher.initialize(1, "Linux", "test machine").getStatus());
		// Up to 60 polls 500 ms apart, so the server has about 30 seconds to start listening.
		for (int i = 0; i < 60 && !serverAnswers(); i++)
			Thread.sleep(500);
		assertTrue(serverAnswers());
	}

	@Test
	@Order(2)
	void runScoresEverySampleAndDrawsTheChart() throws Exception
	{
		CReturnStatus status = preRunAndRun(1, "passing");
		// On failure, the message is the last step's comment, where run gives its reason.
		assertEquals(1, status.getStatus(), status.getSteps().lastElement().getComment());
		// 2 users x 5 requests x 2 queries
		String results = Files.readString(new File(tmp, "passing_1.jtl").toPath());
		// Splitting on "<sample " gives one more piece than there are samples: 20 samples give 21
		// pieces.
		assertEquals(20, results.split("<sample ").length - 1);
		// The chart name starts with the test name and id, followed by an underscore and any text.
		assertTrue(launcher.getAttachments().firstElement().getName().matches("passing_1_.*\\.png"));
		assertTrue(launcher.getAttachments().firstElement().isFile());
	}

	@Test
	@Order(3)
	void runFailsWhenTheFailureRateIsExceeded()
	{
		CReturnStatus status = preRunAndRun(2, "failing");
		// 2 is a failed test, as opposed to 6 for an error.
		assertEquals(2, status.getStatus());
		assertTrue(status.getSteps().lastElement().getComment().startsWith("Failure rate exceeded: 100.0%"));
	}

	@Test
	@Order(4)
	void postRunRemovesPlanResultsAndLogButKeepsTheChart()
	{
		assertEquals(1, launcher.postRun(1, "sql", "passing").getStatus());
		// The ending is the assertion message, so a failure names the file that is left.
		for (String ending : new String[] { ".jmx", ".jtl", ".log" })
			assertFalse(new File(tmp, "passing_1" + ending).exists(), ending);
		// The chart survives postRun, so the agent can still report it.
		assertTrue(launcher.getAttachments().firstElement().isFile());
	}

	@Test
	@Order(5)
	void terminateEndsTheServer()
	{
		assertEquals(1, launcher.terminate().getStatus());
		// Checked right after terminate without waiting, so terminate must already have stopped
		// the server.
		assertFalse(serverAnswers());
	}
}
