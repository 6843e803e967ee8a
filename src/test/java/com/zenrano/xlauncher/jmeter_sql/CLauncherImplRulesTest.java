/*
 * Checks the rules behind the launcher's jobs without JMeter or a database. Each test copies
 * target/launcher.xml into a JUnit temporary folder and points the Java path, the JMeter home, the
 * temporary folder and the test root into it, with per-test changes on top. Shell scripts play the
 * java binary, which exits at once, and the JMeter client, which writes a canned result file.
 * preRun is checked by parsing the plan it writes, and run by the status and comments it returns
 * for those results. The scripts need a POSIX shell.
 */
package com.zenrano.xlauncher.jmeter_sql;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.type.CParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The rules that the jobs rest on, without a JMeter server: the Java runtime and the JMeter home
 * are small scripts in a temporary folder.
 */
class CLauncherImplRulesTest
{
	/**
	 * JUnit gives each test a new empty folder, so configurations and files never carry over
	 * between tests.
	 */
	@TempDir
	File dir;

	private File script(String path, String body) throws IOException
	{
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		// Overwrites earlier content, which the run test uses to change the client's behaviour
		// between runs.
		Files.writeString(file.toPath(), "#!/bin/sh\n" + body);
		file.setExecutable(true);
		return file;
	}

	/** A launcher on the example configuration with these changes (null removes a parameter). */
	private CLauncherImpl launcher(Map<String, String> changes) throws IOException
	{
		Properties parameters = new Properties();
		try (InputStream in = new FileInputStream("target/launcher.xml"))
		{
			parameters.loadFromXML(in);
		}
		// These four paths are set before the changes, so a change can still replace them, as the
		// run test does with the JMeter directory.
		parameters.setProperty("General/Java install path", new File(dir, "jre").getPath());
		parameters.setProperty("JMeter/JMeter install directory", new File(dir, "jmeter").getPath());
		parameters.setProperty("JMeter/Temporary folder", new File(dir, "tmp").getPath());
		parameters.setProperty("General/Test root path", dir.getPath());
		changes.forEach((key, value) -> {
			// Removing a key is how a test makes a parameter missing. Map.of rejects null values,
			// so that test passes a singletonMap.
			if (value == null) parameters.remove(key);
			else parameters.setProperty(key, value);
		});
		File configuration = new File(dir, "launcher.xml");
		try (OutputStream out = new FileOutputStream(configuration))
		{
			parameters.storeToXML(out, null);
		}
		// The configured Java binary exits with 0 at once.
		script("jre/bin/java", "exit 0\n");
		new File(dir, "jmeter/bin").mkdirs();
		new File(dir, "tmp").mkdirs();
		// The launcher reads .sql files from sql under the test root and writes plans to tmp.
		new File(dir, "sql").mkdirs();
		CLauncherImpl launcher = new CLauncherImpl();
		launcher.loadConfiguration(configuration);
		return launcher;
	}

	private CLauncherImpl initialized(Map<String, String> changes) throws IOException
	{
		CLauncherImpl launcher = launcher(changes);
		assertEquals(1, launcher.initialize(1, "Linux", "test machine").getStatus());
		return launcher;
	}

	/**
	 * Saves the SQL as test "plan" in folder sql and runs preRun with id 3. It then parses the
	 * plan written as tmp/plan_3.jmx, which is the name, an underscore and the id.
	 */
	private Document plan(CLauncherImpl launcher, String sql) throws Exception
	{
		Files.writeString(new File(dir, "sql/plan.sql").toPath(), sql);
		assertEquals(1, launcher.preRun(3, "sql", "plan", new Vector<CAttribute>(), "tester").getStatus());
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "tmp/plan_3.jmx"));
	}

	/**
	 * getElementsByTagName searches all descendants, so this finds the first matching stringProp
	 * at any depth, or null. The parser unescapes the text, so expected values are written raw.
	 */
	private static String property(Element element, String name)
	{
		NodeList properties = element.getElementsByTagName("stringProp");
		for (int i = 0; i < properties.getLength(); i++)
			if (((Element) properties.item(i)).getAttribute("name").equals(name))
				return properties.item(i).getTextContent();
		return null;
	}

	@Test
	void initializeWithAMissingParameterReturnsErrorAndStartsNothing() throws IOException
	{
		File traces = new File("jmeter_server_traces.txt");
		// Deleted first, so that its absence at the end shows initialize started no server.
		traces.delete();
		CLauncherImpl launcher = launcher(Collections.singletonMap("Database/Password", null));
		CReturnStatus status = launcher.initialize(1, "Linux", "test machine");
		// 6 is the error status, and the first step's comment names the missing parameter.
		assertEquals(6, status.getStatus());
		assertTrue(status.getSteps().firstElement().getComment().contains("Password"));
		assertFalse(traces.exists());
		// The agent still calls terminate, with no server to kill.
		assertEquals(1, launcher.terminate().getStatus());
	}

	@Test
	void preRunWritesOneEscapedSamplerPerQueryForMySQL() throws Exception
	{
		// The password holds &, < and ", which the plan must escape so the file still parses and
		// gives them back unchanged.
		CLauncherImpl launcher = initialized(Map.of("Database/Password", "p&<\"w"));
		// A leftover of test "plan" under another id, and a file of another test: preRun must
		// delete only the first.
		File earlier = new File(dir, "tmp/plan_1_chart.png"), other = new File(dir, "tmp/other_1.jtl");
		earlier.createNewFile();
		other.createNewFile();
		// Leading blanks, the blanks before ";" and the empty text after the last ";" are dropped,
		// leaving exactly two queries.
		Document plan = plan(launcher, "  SELECT 'a<b' FROM t WHERE x & 1 ;\nSELECT 2;\n");
		assertFalse(earlier.exists());
		assertTrue(other.exists());

		NodeList samplers = plan.getElementsByTagName("JDBCSampler");
		assertEquals(2, samplers.getLength());
		assertEquals("SELECT 'a<b' FROM t WHERE x & 1", property((Element) samplers.item(0), "query"));
		assertEquals("SELECT 2", property((Element) samplers.item(1), "query"));
		Element source = (Element) plan.getElementsByTagName("JDBCDataSource").item(0);
		assertEquals("p&<\"w", property(source, "password"));
		assertEquals("jdbc:mysql://127.0.0.1:3306/test", property(source, "dbUrl"));
		assertEquals("com.mysql.jdbc.Driver", property(source, "driver"));
	}

	@Test
	void preRunNamesTheJtdsDriverForMSSQL() throws Exception
	{
		// Changing the server type to MSSQL switches both the URL scheme and the driver class to
		// jTDS.
		Document plan = plan(initialized(Map.of("Database/Server type", "MSSQL", "Database/Port", "1433")), "SELECT 1;\n");
		Element source = (Element) plan.getElementsByTagName("JDBCDataSource").item(0);
		assertEquals("jdbc:jtds:sqlserver://127.0.0.1:1433/test", property(source, "dbUrl"));
		assertEquals("net.sourceforge.jtds.jdbc.Driver", property(source, "driver"));
	}

	@Test
	void runScoresTheResultsThatTheClientScriptWrites() throws Exception
	{
		// 2 users x 5 requests planned; 1 failure in 10 equals the acceptable 10%, which passes.
		// The JMeter install directory has a space in its path.
		File client = new File(dir, "jmeter home/bin/jmeter-n-r.cmd");
		client.getParentFile().mkdirs();
		// The times are 5, 40, 12 and 30 ms. The average is 87 / 4 = 21.75, and the maximum over
		// the 2 largest values is (40 + 30) / 2 = 35.0.
		CLauncherImpl launcher = initialized(Map.of("General/Nb values to compute max time", "2",
				"JMeter/JMeter install directory", new File(dir, "jmeter home").getPath()));
		// The script takes its first argument as the plan path, and ${1%.jmx}.jtl swaps the
		// ending, so the results land where run reads them. The quoted 'END' keeps the XML
		// literal.
		String results = "cat > \"${1%.jmx}.jtl\" <<'END'\n<testResults version=\"1.2\">\n"
				+ "<sample t=\"5\" it=\"0\" lt=\"0\" s=\"true\" lb=\"SQL Query 0\" rc=\"200\" rm=\"OK\" tn=\"u 1-1\"/>\n"
				+ "<sample t=\"40\" it=\"0\" lt=\"0\" s=\"true\" lb=\"SQL Query 0\" rc=\"200\" rm=\"OK\" tn=\"u 1-1\"/>\n"
				+ "<sample t=\"12\" it=\"0\" lt=\"0\" s=\"true\" lb=\"SQL Query 0\" rc=\"200\" rm=\"OK\" tn=\"u 1-2\"/>\n"
				+ "<sample t=\"30\" it=\"0\" lt=\"0\" s=\"false\" lb=\"SQL Query 0\" rc=\"null 1146\" rm=\"Table missing\" tn=\"u 1-2\"/>\n"
				+ "</testResults>\nEND\n";
		script("jmeter home/bin/jmeter-n-r.cmd", results + "exit 0\n");
		Files.writeString(new File(dir, "sql/scored.sql").toPath(), "SELECT 1;\n");
		assertEquals(1, launcher.preRun(4, "sql", "scored", new Vector<CAttribute>(), "tester").getStatus());

		PrintStream console = System.out;
		ByteArrayOutputStream traces = new ByteArrayOutputStream();
		// run's traces go to System.out. They are captured to check the maximum, and the finally
		// restores the console even if run throws.
		System.setOut(new PrintStream(traces, true));
		CReturnStatus status;
		try
		{
			status = launcher.run(4, "sql", "scored", 0, 0, "", new Vector<CParam>(), "");
		}
		finally
		{
			System.setOut(console);
		}
		assertEquals(1, status.getStatus());
		assertEquals("Acceptable failure rate: 10.0% - average time to execute a request: 21.75ms",
				status.getSteps().lastElement().getComment());
		assertTrue(traces.toString().contains("Maximum = 35.0"));

		// With two queries, 20 samples are planned.
		Files.writeString(new File(dir, "sql/scored.sql").toPath(), "SELECT 1;\nSELECT 2;\n");
		// preRun rewrites the plan with two samplers, so 2 × 5 × 2 = 20 samples are planned. The
		// same single failure then gives 1 / 20 = 5.0%, and the average is unchanged.
		assertEquals(1, launcher.preRun(4, "sql", "scored", new Vector<CAttribute>(), "tester").getStatus());
		status = launcher.run(4, "sql", "scored", 0, 0, "", new Vector<CParam>(), "");
		assertEquals("Acceptable failure rate: 5.0% - average time to execute a request: 21.75ms",
				status.getSteps().lastElement().getComment());

		// A result file without any sample line.
		script("jmeter home/bin/jmeter-n-r.cmd", "echo '<testResults version=\"1.2\">' > \"${1%.jmx}.jtl\"\n");
		// With no samples, both figures come out as 0.0, not a division error.
		status = launcher.run(4, "sql", "scored", 0, 0, "", new Vector<CParam>(), "");
		assertEquals("Acceptable failure rate: 0.0% - average time to execute a request: 0.0ms",
				status.getSteps().lastElement().getComment());

		// Same results but exit code 1: a non-zero exit makes run an error (6), whatever the
		// result file holds.
		script("jmeter home/bin/jmeter-n-r.cmd", results + "exit 1\n");
		status = launcher.run(4, "sql", "scored", 0, 0, "", new Vector<CParam>(), "");
		assertEquals(6, status.getStatus());
		assertEquals("Execution failed", status.getSteps().lastElement().getComment());

		// With the client gone, run reports the missing binary instead of trying to start it.
		client.delete();
		status = launcher.run(4, "sql", "scored", 0, 0, "", new Vector<CParam>(), "");
		assertEquals(6, status.getStatus());
		assertTrue(status.getSteps().lastElement().getComment().startsWith("Could not find JMeter binary"));
	}
}
