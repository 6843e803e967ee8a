package com.zenrano.xlauncher.jmeter_sql;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Align;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Launcher that runs SQL load tests through JMeter. initialize starts a JMeter server, preRun
 * writes a .jmx plan from a .sql file, run executes the plan with the client script and scores the
 * .jtl, postRun deletes the temporary files, and terminate kills the server. Call order matters,
 * because preRun sets the uniqueIdentifier that run and parseResults use.
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults
{
	static final String TRACE_HEADER = "{jmeter_sql    }  ";
	
	static final String JAVA_INTERPRETER_EXE = CUtils.getExecutableName("java");

	/**
	 * The server is started with -j and only this bare name, so serverLogFile looks for it under
	 * the JMeter bin directory. In the argument string below, each flag must keep a space at its
	 * end or at the start of the next fragment.
	 */
	static final String JMETER_SERVER_LOG_NAME = "jmeter-server.log";

	// Limitation mémoire utilisée par le serveur jmeter
	static final String JMETER_SERVER_ARGUMENTS =	
		  "-XX:+HeapDumpOnOutOfMemoryError " // write heap to $CWD/java_pidNNNNN.hprof if OOM happens
		+ "-Xms512m -Xmx512m " // minimum and maximum heap
		/* Among hashmaps, Vectors and so (all the objects used by the application),
		   only the ones which will continue being used must last as long as possible in memory, not to 
		   slow down the application when cleaning the HEAP.
		   The following tunings will lead JMeter to create and release several temporary lists without 
		   affecting the others. */
		+ "-XX:NewSize=128m -XX:MaxNewSize=128m " // maximum size of the GC's generation zero (basically, the starting size of what the GC will clean. GC is said to be faster on the new space of the Heap)
		+ "-XX:SurvivorRatio=8 " // generation zero minimum ("Eden") to survivor space ratio
		+ "-XX:TargetSurvivorRatio=50 " // desired percentage of survivor space used after scavenge
		+ "-XX:MaxTenuringThreshold=2 " // maximum number of scavenges an object that will be copied in the "Old" environment
		+ "-XX:MaxLiveObjectEvacuationRatio=20 " // the percentage of young generation used as the live object evacuation heap
		+ "-Dsun.rmi.dgc.client.gcInterval=600000 -Dsun.rmi.dgc.server.gcInterval=600000 " // Frequency of Remote Method Invocation bus garbage collection (to clean Objects created when testing RMI)
		+ "-XX:PermSize=64m -XX:MaxPermSize=64m" // min and max size allowed for the storage of the loaded classes (to be the less likely required to be incremented)
		+ " -jar \"ApacheJMeter.jar\""
		+ " -s" // start remote
		+ " -j " + JMETER_SERVER_LOG_NAME; // logfile
		

	/**
	 * run calls this client script, by its quoted path, with the quoted .jmx path as its only
	 * argument.
	 */
	static final String JMETER_CLIENT_CMD_NAME = "jmeter-n-r.cmd";
	
	// PARAMETRES
	
	private String jmeterServerCommandLine;
	private String javaInstallPath;
	private String testRootPath;
	private String serverType, serverName, port, databaseName;
	private String userName, password;
	private int timeoutRequest; // En secondes
	private Float acceptableFailureRate; // En %
	private int timeToReachMaxLoad; // En secondes
	private int nbSimulatedUsers; // Get value from parameter page
	private int nbRequestsPerUser; // Get value from parameter page
	private int nbValuesToComputeMaxTime;
	/**
	 * Set by preRun, and run and parseResults build file names from it. postRun rebuilds the same
	 * names from testName and testId, so both sides must keep the "<testName>_<testId>" pattern.
	 */
	private String uniqueIdentifier; // test name + test id
	private String[] sqlQueries; // To get queries from file
			
	// AUTRES VARIABLES
	
	private File workingDir;
	private File serverLogFile;
	private File execFile, execDir;
	
	/**
	 * parseResults overwrites average, maximum and measuredFailureRate on every run, and run reads
	 * them right after.
	 */
	private float average = 0f;
	private float maximum = 0f;
	private float measuredFailureRate = 0f;
	
	/**
	 * Stays null until initialize gets past parameter parsing and trace file creation. terminate
	 * kills it only when it was created.
	 */
	private CRunner jmeterServer = null;	
	private File jmeterServerTraceFile; // trace jmeter_server
	
	//
	// Constructeur
	//
	public CLauncherImpl()
	{
		super(TRACE_HEADER);
	}

	//
	// Implémentation des actions du launcher
	//
	
	// ====== #1 : initialize
	// Lecture des paramètres de configuration et lancement du serveur jmeter
	public CReturnStatus initialize(int callingAgentPid, String operatingSystem, String machineDescription)
	{
		// Reads every parameter before starting anything. A missing parameter returns status 6
		// with no server launched.
		setSutDetails(callingAgentPid, operatingSystem, machineDescription);
		
		printConfiguration();

		String strParsedParameter = "";
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		try
		{
			strParsedParameter = "Java install path"; // >>>>>>>>>>>>>>>>>>>> Java install path
			javaInstallPath = getStringParamValue("General", strParsedParameter);

			strParsedParameter = "Test root path";
			testRootPath = getStringParamValue("General", strParsedParameter);

			strParsedParameter = "Request timeout (seconds)";
			timeoutRequest = getIntegerParamValue("General", strParsedParameter);

			strParsedParameter = "Acceptable failure rate (%)";
			acceptableFailureRate = Float.parseFloat(getStringParamValue("General", strParsedParameter));
			
			strParsedParameter = "Nb simulated users";
			nbSimulatedUsers = getIntegerParamValue("General", strParsedParameter);
			
			strParsedParameter = "Time to reach max load (seconds)";
			timeToReachMaxLoad = getIntegerParamValue("General", strParsedParameter);

			strParsedParameter = "Nb requests per user";
			nbRequestsPerUser = getIntegerParamValue("General", strParsedParameter);
			
			strParsedParameter = "Nb values to compute max time";
			nbValuesToComputeMaxTime = getIntegerParamValue("General", strParsedParameter);

			////////////////////
			// JMeter
			////////////////////
			
			strParsedParameter = "Temporary folder"; // >>>>>>>>> Temporary folder
			workingDir = new File(getStringParamValue("JMeter", strParsedParameter));

			strParsedParameter = "JMeter install directory"; // >>>>> JMeter install directory
			// The bin directory holds the client script and the server log, and it is the
			// directory passed to the server runner.
			execDir = new File(getStringParamValue("JMeter", strParsedParameter) + "/bin");
			serverLogFile = new File(getStringParamValue("JMeter", strParsedParameter) + "/bin" + "/" + JMETER_SERVER_LOG_NAME);

			execFile = new File(getStringParamValue("JMeter", strParsedParameter) + "/bin" + "/" + JMETER_CLIENT_CMD_NAME);
			
			////////////////////
			// Database
			////////////////////
			
			strParsedParameter = "Server type";
			serverType = getStringParamValue("Database", strParsedParameter);
			
			strParsedParameter = "Server name";
			serverName = getStringParamValue("Database", strParsedParameter);
			
			strParsedParameter = "Port";
			port = getStringParamValue("Database", strParsedParameter);
			
			strParsedParameter = "Database name";
			databaseName = getStringParamValue("Database", strParsedParameter);
			
			strParsedParameter = "User name";
			userName = getStringParamValue("Database", strParsedParameter);

			strParsedParameter = "Password";
			password = getStringParamValue("Database", strParsedParameter);

			// Create jmeter server command
			jmeterServerCommandLine = CFileUtils.quoteFilePath(javaInstallPath + "/bin" + "/" + JAVA_INTERPRETER_EXE)+" "+JMETER_SERVER_ARGUMENTS;
		}
		catch (CParamParsingException e)
		{
			traceln((short) 1, "parsing error during initialization");
			steps.add(new CExecutionStep((short) 2, "Exception during initialize: " + e.getMessage()));

			CUtils.showErrorMessage(
					null,
					"Error: Outdated configuration",
					"At least one launcher is requiring some missing configuration parameters.<br/>"
					+ "This may happen when a launcher is updated and needs new or modified parameters.",
					"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>"
					+ "(and of course select this new configuration)",
					0);

			return new CReturnStatus((short) 6, steps);
		}

		// Jmeter server log file
		jmeterServerTraceFile = new File("jmeter_server_traces.txt");
		// Le supprime s'il existe déjé
		if(jmeterServerTraceFile.exists()) jmeterServerTraceFile.delete();
		// Le (re)crée
		try {
			// Deleting the file and then creating it means each initialize starts with an empty
			// trace file.
			jmeterServerTraceFile.createNewFile();
		}
		catch (IOException e) {
			traceln((short) 1, "Could not create file " + jmeterServerTraceFile);
			steps.add(new CExecutionStep((short) 6, "Could not create file " + jmeterServerTraceFile));
			return new CReturnStatus((short) 6, steps);
		}
		
		// Cleared before launch, so the log that parseResults attaches holds only this server's
		// output.
		if(serverLogFile.exists()) serverLogFile.delete(); // Clear JMeter log
		
		// Lancer les process
		jmeterServer = new CRunner("[JMeter Server] ", jmeterServerCommandLine, execDir);
		// Only a result of 1 counts as a successful launch; any other value returns status 6.
		if (jmeterServer.requestAction((short) 0, (short) -1,
				jmeterServerTraceFile) == 1)
		{
			traceln((short) 3, "jmeter server launched successfully");
			steps.add(new CExecutionStep((short) 1, "initialize: jmeter server successfully launched!"));
			CUtils.sleep(3000);
			return new CReturnStatus((short) 1, steps);
		}
		else
		{
			traceln((short) 1, "couldn't run jmeter server!");
			steps.add(new CExecutionStep((short) 2, "initialize: couldn't run jmeter server! Maybe a server is already running"));
			return new CReturnStatus((short) 6, steps);
		}
	}

	// ===== #2 : prepare
	// Préparation du lancement des scénarios de test concernant le test courant.
	// Supprime les eventuels fichiers resultat precedents + lire les queryStrings dans le fichier sql + générer le fichier jmx
	public CReturnStatus preRun(int testId, String testPath, String testName,
			Vector<CAttribute> customAttributes, String userName)
	{
		traceln((short) 3, "preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");
		
		uniqueIdentifier = testName+"_"+testId;
		
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		// Suppression des fichiers résulats de l'exécution précédente (si elle existe)
		if (workingDir.isDirectory()) {
			File[] flist = workingDir.listFiles();
			for (int i = 0; i < flist.length; i++) {
				// Only this test's files are deleted: testName, "_", a test id, then "." or "_".
				if (flist[i].getName().matches(Pattern.quote(testName) + "_\\d+[._].*")) {
					traceln((short) 3, "deleting file " + flist[i] + "...");
					flist[i].delete();
				}
			}
		}
		
		// Lecture des requétes sql
		File sqlFile = new File(testRootPath+"/"+testPath+"/"+testName+".sql");
		traceln((short) 3, "reading test "+sqlFile+"...");
		
		String data = CFileUtils.FileToString(sqlFile);
		sqlQueries = data.split(";");
		traceln((short) 3, "sql queries: "+sqlQueries);
		
		try
		{
			if(generateJmxFile(steps))
				return new CReturnStatus((short) 1, steps);
			else 
				return new CReturnStatus((short) 6, steps);
		}
		catch(Exception e)
		{
			return new CReturnStatus((short) 6, steps);
		}
	}
	
	
	// =====  #3 : run
	// Lancement proprement dit du scénario de test paramétré par testCase
	public CReturnStatus run (int    testCaseId,        // Test ID in the DB (just for trace)
			String testCategoryName, // Folder + category name
			String testName,         // Test name
			int    unknown,
			int    testCaseIndex,    // Ordinal (for parametric tests)
			String unknown2, Vector<CParam> params, String unknown3)
	{
		// Requires preRun first, for uniqueIdentifier and the .jmx file. Returns 6 if the client
		// script is missing, the runner returns 2, or the result file cannot be read. Returns 2 if
		// no .jtl exists or the failure rate exceeds the limit. Returns 1 otherwise.
		traceln((short) 3, "run testId=" + testCaseId
				+ " Test:" + testCategoryName + "/"+ testName + " testcaseIndex=" + testCaseIndex + "...");
		
		// effacer le fichier de log JMeter
		if(serverLogFile.exists()) serverLogFile.delete();
		
		// The server log is deleted before each run, so the attached log covers only this run.
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();

		if (execFile.exists())
		{
			///// Construire la ligne de commande

			String commandLine = CFileUtils.quoteFilePath(execFile.toString()) + " " + "\""+workingDir.getPath()+"/"+uniqueIdentifier+".jmx"+"\"";
					
			// A runner code of 2 is treated below as an execution failure. The result file is
			// still parsed first, so its steps and attachments are recorded.
			short r = new CRunner("[" + testCaseId + "] " + testCategoryName + ":" + testName + "." + testCaseIndex, commandLine, execDir)
					.requestAction((short) 0, (short) -2);
			
			try {
				parseResults(steps);
				// parseResults catches a missing result file itself and only adds a step, so this
				// existence check is what turns that case into status 2.
				if(!(new File(workingDir.getPath()+"/"+uniqueIdentifier+".jtl").exists()))
					return new CReturnStatus((short) 2, steps);
			} catch (FileNotFoundException e) {
				traceln((short) 1, "couldn't find the result file");
				steps.add(new CExecutionStep((short) 6, "Couldn't find the result file"));
				return new CReturnStatus((short) 6, steps);
			} catch (IOException e) {
				traceln((short) 1, "couldn't read the result file");
				steps.add(new CExecutionStep((short) 6, "Couldn't read the result file"));
				return new CReturnStatus((short) 6, steps);
			}
			
			
			// The comparison is strict, so a measured rate equal to the acceptable rate passes.
			if(r == 2 || acceptableFailureRate<measuredFailureRate)
			{
				if(r == 2) {
					steps.add(new CExecutionStep((short) 6, "Execution failed"));
					return new CReturnStatus((short) 6, steps);
				}
				else {
					steps.add(new CExecutionStep((short) 2, "Failure rate exceeded: "+measuredFailureRate+"% - acceptable failure rate: "+acceptableFailureRate+"%"));
					return new CReturnStatus((short) 2, steps);
				}
			}
			
			steps.add(new CExecutionStep((short) 1, "Acceptable failure rate: "+measuredFailureRate+"% - average time to execute a request: "+average+"ms"));
			return new CReturnStatus((short) 1, steps);
		}
		else
		{
			traceln((short) 1, "Could not find JMeter binary. Please, check it is correctly installed in " + execDir.toString());
			steps.add(new CExecutionStep((short) 6, "Could not find JMeter binary. Please, check it is correctly installed in " + execDir.toString()));
			return new CReturnStatus((short) 6, steps);
		}
	}

	// =====  #4 : postRun
	public CReturnStatus postRun (int testId, String testPath, String testName)
	{
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();

		// Deletes the plan, results and log for this test. The names must match the
		// uniqueIdentifier built by preRun. A file that is already absent only produces a trace.
		// The chart PNG is not deleted here.
		if (execFile.exists())
		{
			traceln((short) 3, "Suppression des fichiers temporaires...");
			File f;
			
			f = new File(workingDir.getPath()+"/"+testName+"_"+testId+".jmx");
			if(!f.delete()) traceln((short) 1, "Couldn't delete file "+f);
			
			f = new File(workingDir.getPath()+"/"+testName+"_"+testId+".jtl");
			if(!f.delete()) traceln((short) 1, "Couldn't delete file "+f);
			
			f = new File(workingDir.getPath()+"/"+testName+"_"+testId+".log");
			if(!f.delete()) traceln((short) 1, "Couldn't delete file "+f);
		}
		return new CReturnStatus((short) 1, steps);
	}
	
	
	// =====  #5 : terminate
	// Arrét du agentLauncher.
	public CReturnStatus terminate()
	{
		traceln((short) 3, "terminate killing jmeter server...");
		if (jmeterServer != null) jmeterServer.killProcess(); // kill jmeter server
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		steps.add (new CExecutionStep((short) 1, "Terminate"));
		return new CReturnStatus((short) 1, steps);
	}

	/*
	 *  MISC FUNCTIONS
	 */
	
	// Escape text placed inside the generated XML
	private static String escapeXml(String text)
	{
		if (text == null) return null;
		// The & must be replaced first; otherwise the &lt; and similar entities just produced
		// would become &amp;lt;. A null input stays null and is then appended as the text "null".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Writes <workingDir>/<uniqueIdentifier>.jmx from the fields read in initialize and the
	 * queries read in preRun. Returns false, after adding a step, only when writing fails.
	 */
	private boolean generateJmxFile(Vector<CExecutionStep> steps)
	{
		String dbInfos = "";
		// Any other server type leaves dbInfos empty, so the data source gets no URL and no
		// driver.
		if(serverType.equals("MySQL"))
		{
			dbInfos =
			"<stringProp name=\"dbUrl\">jdbc:mysql://"+serverName+":"+port+"/"+databaseName+"</stringProp>"+
            "<stringProp name=\"driver\">com.mysql.jdbc.Driver</stringProp>";
		} else if (serverType.equals("MSSQL")) {
			dbInfos =
			"<stringProp name=\"dbUrl\">jdbc:jtds:sqlserver://"+serverName+":"+port+"/"+databaseName+"</stringProp>"+
            "<stringProp name=\"driver\">net.sourceforge.jtds.jdbc.Driver</stringProp>";
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<jmeterTestPlan version=\"1.2\" properties=\"2.1\">");
		sb.append("	<hashTree>");
		sb.append("		<TestPlan guiclass=\"TestPlanGui\" testclass=\"TestPlan\" testname=\"test plan\" enabled=\"true\">");
		sb.append("			<stringProp name=\"TestPlan.comments\"/>");
		sb.append("			<boolProp name=\"TestPlan.functional_mode\">false</boolProp>");
		sb.append("			<boolProp name=\"TestPlan.serialize_threadgroups\">false</boolProp>");
		sb.append("			<elementProp name=\"TestPlan.user_defined_variables\" elementType=\"Arguments\" guiclass=\"ArgumentsPanel\" testclass=\"Arguments\" testname=\"Predefined varibales\" enabled=\"true\">");
		sb.append("				<collectionProp name=\"Arguments.arguments\"/>");
		sb.append("			</elementProp>");
		sb.append("			<stringProp name=\"TestPlan.user_define_classpath\"/>");
		sb.append("		</TestPlan>");
		sb.append("		<hashTree>");
		sb.append("			<ThreadGroup guiclass=\"ThreadGroupGui\" testclass=\"ThreadGroup\" testname=\"DB Users\" enabled=\"true\">");
		sb.append("				<elementProp name=\"ThreadGroup.main_controller\" elementType=\"LoopController\" guiclass=\"LoopControlPanel\" testclass=\"LoopController\" testname=\"Loop controller\" enabled=\"true\">");
		sb.append("					<boolProp name=\"LoopController.continue_forever\">false</boolProp>");
		// Each of the nbSimulatedUsers threads runs this loop nbRequestsPerUser times, executing
		// every query once per loop.
		sb.append("					<stringProp name=\"LoopController.loops\">"+nbRequestsPerUser+"</stringProp>");
		sb.append("				</elementProp>");
		sb.append("				<stringProp name=\"ThreadGroup.num_threads\">"+nbSimulatedUsers+"</stringProp>");
		sb.append("				<stringProp name=\"ThreadGroup.ramp_time\">"+timeToReachMaxLoad+"</stringProp>");
		sb.append("				<longProp name=\"ThreadGroup.start_time\">1271079393000</longProp>");
		sb.append("				<longProp name=\"ThreadGroup.end_time\">1271079393000</longProp>");
		sb.append("				<boolProp name=\"ThreadGroup.scheduler\">false</boolProp>");
		sb.append("				<stringProp name=\"ThreadGroup.on_sample_error\">continue</stringProp>");
		sb.append("				<stringProp name=\"ThreadGroup.duration\"/>");
		sb.append("				<stringProp name=\"ThreadGroup.delay\"/>");
		sb.append("			</ThreadGroup>");
		sb.append("			<hashTree>");
		sb.append("				<JDBCDataSource guiclass=\"TestBeanGUI\" testclass=\"JDBCDataSource\" testname=\"JDBC connection configuration\" enabled=\"true\">");
		sb.append("					<boolProp name=\"autocommit\">true</boolProp>");
		sb.append("					<stringProp name=\"checkQuery\">Select 1</stringProp>");
		sb.append("					<stringProp name=\"connectionAge\">30000</stringProp>");
		// The name "xstudio" must match the dataSource of every JDBCSampler below.
		sb.append("					<stringProp name=\"dataSource\">xstudio</stringProp>");
		sb.append(dbInfos);
		sb.append("					<boolProp name=\"keepAlive\">true</boolProp>");
		sb.append("					<stringProp name=\"password\">"+escapeXml(password)+"</stringProp>");
		sb.append("					<stringProp name=\"poolMax\">10</stringProp>");
		// The parameter is in seconds and the plan expects milliseconds, so 30 becomes 30000.
		sb.append("					<stringProp name=\"timeout\">"+(timeoutRequest*1000)+"</stringProp>");
		sb.append("					<stringProp name=\"trimInterval\">120000</stringProp>");
		sb.append("					<stringProp name=\"username\">"+escapeXml(userName)+"</stringProp>");
		sb.append("				</JDBCDataSource>");

		// The last split element, the text after the final ';', never becomes a sampler.
		// String.split drops trailing empty strings, so every query, the last one included, needs
		// a ';' followed by some text such as a newline. For example, "SELECT 1;\nSELECT 2;\n"
		// gives three elements and two samplers.
		for(int i=0; i<sqlQueries.length-1; i++) // length-1 to remove the last \n
		{
			// In the JMX, each element is followed by a hashTree holding its children. This empty
			// tree closes the element before the sampler: first the data source, then each
			// previous sampler.
			sb.append("			<hashTree/>");
			sb.append("				<JDBCSampler guiclass=\"TestBeanGUI\" testclass=\"JDBCSampler\" testname=\"SQL Query "+i+"\" enabled=\"true\">");
			sb.append("					<stringProp name=\"dataSource\">xstudio</stringProp>");
			// Queries are trimmed and escaped, so < and & inside SQL remain valid XML text.
			sb.append("					<stringProp name=\"query\">"+escapeXml(sqlQueries[i].trim())+"</stringProp>"); 
			sb.append("					<stringProp name=\"queryArguments\"/>");
			sb.append("					<stringProp name=\"queryArgumentsTypes\"/>");
			sb.append("					<stringProp name=\"queryType\">Select Statement</stringProp>");
			sb.append("					<stringProp name=\"variableNames\"/>");
			sb.append("				</JDBCSampler>");
		}
		
		// Empty child tree for the last sampler.
		sb.append("		<hashTree/>");
		sb.append("				<ResultCollector guiclass=\"GraphVisualizer\" testclass=\"ResultCollector\" testname=\"Results Chart\" enabled=\"true\">");
		sb.append("					<boolProp name=\"ResultCollector.error_logging\">false</boolProp>");
        sb.append("					<objProp>");
        sb.append("						<name>saveConfig</name>");
        sb.append("						<value class=\"SampleSaveConfiguration\">");
        sb.append("							<time>true</time>");
        sb.append("							<latency>true</latency>");
        sb.append("							<timestamp>true</timestamp>");
        sb.append("							<success>true</success>");
        sb.append("							<label>true</label>");
        sb.append("							<code>true</code>");
        sb.append("							<message>true</message>");
        sb.append("							<threadName>true</threadName>");
        sb.append("							<dataType>true</dataType>");
        sb.append("							<encoding>false</encoding>");
        sb.append("							<assertions>true</assertions>");
        sb.append("                           <subresults>true</subresults>");
        sb.append("							<responseData>false</responseData>");
        sb.append("                           <samplerData>false</samplerData>");
        sb.append("							<xml>true</xml>");
        sb.append("							<fieldNames>false</fieldNames>");
        sb.append("							<responseHeaders>false</responseHeaders>");
        sb.append("							<requestHeaders>false</requestHeaders>");
        sb.append("							<responseDataOnError>false</responseDataOnError>");
        sb.append("							<saveAssertionResultsFailureMessage>false</saveAssertionResultsFailureMessage>");
        sb.append("							<assertionsResultsToSave>0</assertionsResultsToSave>");
        sb.append("							<bytes>true</bytes>");
        sb.append("						</value>");
        sb.append("					</objProp>");
        sb.append("					<stringProp name=\"filename\"/>");
		sb.append("				</ResultCollector>");
		sb.append("				<hashTree/>");
		sb.append("				<ResultCollector guiclass=\"TableVisualizer\" testclass=\"ResultCollector\" testname=\"Results Table\" enabled=\"true\">");
		sb.append("					<boolProp name=\"ResultCollector.error_logging\">false</boolProp>");
        sb.append("					<objProp>");
        sb.append("						<name>saveConfig</name>");
        sb.append("						<value class=\"SampleSaveConfiguration\">");
        sb.append("							<time>true</time>");
        sb.append("							<latency>true</latency>");
        sb.append("							<timestamp>true</timestamp>");
        sb.append("							<success>true</success>");
        sb.append("							<label>true</label>");
        sb.append("							<code>true</code>");
        sb.append("							<message>true</message>");
        sb.append("							<threadName>true</threadName>");
        sb.append("							<dataType>true</dataType>");
        sb.append("							<encoding>false</encoding>");
        sb.append("							<assertions>true</assertions>");
        sb.append("							<subresults>true</subresults>");
        sb.append("							<responseData>false</responseData>");
        sb.append("							<samplerData>false</samplerData>");
        sb.append("							<xml>true</xml>");
        sb.append("							<fieldNames>false</fieldNames>");
        sb.append("							<responseHeaders>false</responseHeaders>");
        sb.append("							<requestHeaders>false</requestHeaders>");
        sb.append("							<responseDataOnError>false</responseDataOnError>");
        sb.append("							<saveAssertionResultsFailureMessage>false</saveAssertionResultsFailureMessage>");
        sb.append("							<assertionsResultsToSave>0</assertionsResultsToSave>");
        sb.append("							<bytes>true</bytes>");
        sb.append("						</value>");
        sb.append("					</objProp>");
        sb.append("					<stringProp name=\"filename\"/>");
		sb.append("				</ResultCollector>");
		sb.append("				<hashTree/>");
		sb.append("				<ResultCollector guiclass=\"StatVisualizer\" testclass=\"ResultCollector\" testname=\"Agregated Report\" enabled=\"true\">");
		sb.append("					<boolProp name=\"ResultCollector.error_logging\">false</boolProp>");
        sb.append("					<objProp>");
        sb.append("						<name>saveConfig</name>");
        sb.append("						<value class=\"SampleSaveConfiguration\">");
        sb.append("							<time>true</time>");
        sb.append("							<latency>true</latency>");
        sb.append("							<timestamp>true</timestamp>");
        sb.append("							<success>true</success>");
        sb.append("							<label>true</label>");
        sb.append("							<code>true</code>");
        sb.append("							<message>true</message>");
        sb.append("							<threadName>true</threadName>");
        sb.append("							<dataType>true</dataType>");
        sb.append("							<encoding>false</encoding>");
        sb.append("							<assertions>true</assertions>");
        sb.append("							<subresults>true</subresults>");
        sb.append("							<responseData>false</responseData>");
        sb.append("							<samplerData>false</samplerData>");
        sb.append("							<xml>true</xml>");
        sb.append("							<fieldNames>false</fieldNames>");
        sb.append("							<responseHeaders>false</responseHeaders>");
        sb.append("							<requestHeaders>false</requestHeaders>");
        sb.append("							<responseDataOnError>false</responseDataOnError>");
        sb.append("							<saveAssertionResultsFailureMessage>false</saveAssertionResultsFailureMessage>");
        sb.append("							<assertionsResultsToSave>0</assertionsResultsToSave>");
        sb.append("							<bytes>true</bytes>");
        sb.append("						</value>");
        sb.append("					</objProp>");
        sb.append("					<stringProp name=\"filename\"/>");
		sb.append("				</ResultCollector>");
		sb.append("				<hashTree/>");
		sb.append("				<ResultCollector guiclass=\"SummaryReport\" testclass=\"ResultCollector\" testname=\"Consolidated Report\" enabled=\"true\">");
		sb.append("					<boolProp name=\"ResultCollector.error_logging\">false</boolProp>");
        sb.append("					<objProp>");
        sb.append("						<name>saveConfig</name>");
        sb.append("						<value class=\"SampleSaveConfiguration\">");
        sb.append("							<time>true</time>");
        sb.append("							<latency>true</latency>");
        sb.append("							<timestamp>true</timestamp>");
        sb.append("							<success>true</success>");
        sb.append("							<label>true</label>");
        sb.append("							<code>true</code>");
        sb.append("							<message>true</message>");
        sb.append("							<threadName>true</threadName>");
        sb.append("							<dataType>true</dataType>");
        sb.append("							<encoding>false</encoding>");
        sb.append("							<assertions>true</assertions>");
        sb.append("							<subresults>true</subresults>");
        sb.append("							<responseData>false</responseData>");
        sb.append("							<samplerData>false</samplerData>");
        sb.append("							<xml>true</xml>");
        sb.append("							<fieldNames>false</fieldNames>");
        sb.append("							<responseHeaders>false</responseHeaders>");
        sb.append("							<requestHeaders>false</requestHeaders>");
        sb.append("							<responseDataOnError>false</responseDataOnError>");
        sb.append("							<saveAssertionResultsFailureMessage>false</saveAssertionResultsFailureMessage>");
        sb.append("							<assertionsResultsToSave>0</assertionsResultsToSave>");
        sb.append("							<bytes>true</bytes>");
        sb.append("						</value>");
        sb.append("					</objProp>");
        sb.append("					<stringProp name=\"filename\"/>");
		sb.append("				</ResultCollector>");
		sb.append("				<hashTree/>");
		sb.append("			</hashTree>");
		sb.append("		</hashTree>");
		sb.append("	</hashTree>");
		sb.append("</jmeterTestPlan>");
		
		// Ecriture du fichier
		String name = workingDir.getPath()+"/"+uniqueIdentifier+".jmx";
		try {
	        // This path must match the one run passes to the client script and the one postRun
	        // deletes.
	        FileWriter fw = new FileWriter(name);            
	        BufferedWriter out = new BufferedWriter(fw);
	        out.write(sb.toString());
	        out.close();
	        fw.close();
	        // The masking below searches for the escaped password, which is the exact text written
	        // into the plan.
	        traceln((short) 3, name + " successfully generated");
	        steps.add(new CExecutionStep((short) 1, name + " successfully generated"));
	        
	        // trace the plan without the database password
	        traceln((short) 3, sb.toString().replace(
	        		"<stringProp name=\"password\">"+escapeXml(password)+"</stringProp>",
	        		"<stringProp name=\"password\">****</stringProp>"));
		}
		catch(Exception e) {
			traceln((short) 1, "couldn't write "+name);
			steps.add (new CExecutionStep((short) 6, "couldn't write "+name));
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Reads the .jtl, counts samples and failures, draws the chart and attaches it together with
	 * the run files. After the try, the field average is set to totalTime / nbSamples, or 0 when
	 * there are no samples. measuredFailureRate is 100 × failures / (nbRequestsPerUser ×
	 * nbSimulatedUsers × queries), which uses the planned count rather than the lines read. For
	 * example, 5 failures with 10 users × 20 requests × 1 query gives 2.5. A zero product gives
	 * Infinity, or NaN when there are no failures. A missing file is caught here and only adds a
	 * step, so both fields are still set.
	 */
	private void parseResults(Vector<CExecutionStep> steps) throws FileNotFoundException, IOException
	{
		int nbSamples = 0;
		int nbFailures = 0;
		int totalTime = 0;
		int highestValue = 0;
		Vector<Float> listMaxValues = new Vector<Float>();
		Vector<Double> listValues = new Vector<Double>();
		Vector<Float> listAverages = new Vector<Float>();
		
		File resultFile = new File(workingDir.getPath()+"/"+uniqueIdentifier+".jtl");
		
		if(resultFile.exists())
			traceln((short) 3, "Result file "+resultFile+" opened");
									
		try {
			FileReader fr = new FileReader(resultFile);
			BufferedReader br = new BufferedReader(fr);
			String s;
			
			// Lire et rechercher les valeurs intéressantes
			while((s = br.readLine()) != null)
			{
				// The line is turned back into bytes with the platform default charset and then
				// decoded as UTF-8.
				s = new String(s.getBytes(), "UTF-8");
				// Pour chaque requetes
				if(s.contains("<sample"))
				{
					nbSamples++;
					// Récupérer le statut (OK ou AS++)
					String status = s.replaceAll("^.*?rm=\"(.*?)\" .*?$", "$1");
					if(!status.equals("OK"))
						nbFailures++;
					// Récupérer sa durée
					String time = s.replaceAll("^.*?t=\"(.*?)\" .*?$", "$1");
					if(Double.parseDouble(time)>highestValue) {
						listMaxValues.add(Float.parseFloat(time));
					}
					listValues.add(Double.parseDouble(time));
					totalTime += Integer.parseInt(time);
					// Running average after each sample: times 10, 30 and 20 give 10, 20 and 20.
					listAverages.add((float)totalTime/nbSamples);
				}
			}
			
			// Create a list of time ordered by ascendant values
			float tabTime[] = new float[listValues.size()];
			for (int i=0; i<listValues.size(); i++) {
				tabTime[i] = listValues.get(i).floatValue();
			}
			// Sorted ascending so the largest times sit at the end of the array for the loop
			// below.
			Arrays.sort(tabTime);
			
			
			// Compute average of the biggest values
			float sumOfMaxValues = 0.0f;
			// Uses at most nbValuesToComputeMaxTime of the largest times. With times 5, 40, 12 and
			// 30 and a setting of 2, maximum = (40 + 30) / 2 = 35. With no samples,
			// valuesToCompute is 0 and maximum is 0.
			int valuesToCompute = (tabTime.length>nbValuesToComputeMaxTime)?nbValuesToComputeMaxTime:tabTime.length;
			for(int i=tabTime.length-1; i>tabTime.length-1-valuesToCompute; i--) {
				sumOfMaxValues += tabTime[i];
			}
			maximum = (valuesToCompute>0)?sumOfMaxValues/valuesToCompute:0f;
			traceln((short) 3, "Maximum = "+maximum);
			
			// Fermer les fichiers
			br.close();
			fr.close();
			
			// Add values to the serie
			XYSeries timeSerie = new XYSeries("Execution time per request (1 dot = 1 request)");
			XYSeries averageSerie = new XYSeries("Trend of the average execution time of 1 request");
			for(int i=0; i<listValues.size(); i++) {
				timeSerie.add(i, listValues.get(i));
				averageSerie.add(i, listAverages.get(i));
			}
			
			/* XYPlot part */
			        
	        XYSeriesCollection data1 = new XYSeriesCollection();
	        // Order matters. averageSerie, the running average, becomes series 0, and timeSerie,
	        // the per-request times, becomes series 1. The renderer2 settings below refer to these
	        // indices.
	        data1.addSeries(averageSerie);
	        data1.addSeries(timeSerie);

	        NumberAxis timeAxe = new NumberAxis("Time (ms)");
	        NumberAxis requestsAxe = new NumberAxis("Requests (#)");
	        
	        StandardXYItemRenderer renderer = new StandardXYItemRenderer();
	        
	        XYPlot plot = new XYPlot(data1, requestsAxe, timeAxe, renderer);
	        
	        plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
	        
		    String plotTitle = "Trend of the duration and averages for the test "+uniqueIdentifier;
		            
		    String xaxis = "Requests #";
		    String yaxis = "Time (ms)";
		        
	        PlotOrientation orientation = PlotOrientation.VERTICAL;
	        boolean show = true; 
	        boolean toolTips = true;
	        boolean urls = true;
	        JFreeChart chart = ChartFactory.createXYLineChart(
	                          plotTitle, xaxis, yaxis, data1, orientation, show, toolTips, urls);
	        
	        chart.setBackgroundPaint(Color.white);            
	        
	          XYPlot xyPlot = (XYPlot)chart.getPlot();
	          XYLineAndShapeRenderer renderer2 = new XYLineAndShapeRenderer();
	          // Series 0 is drawn as a red line without shapes. Series 1 is drawn as blue dots
	          // without lines.
	          renderer2.setSeriesLinesVisible(0,true);
	          renderer2.setSeriesShapesVisible(0,false);
	          renderer2.setSeriesPaint(0, Color.red);
	          renderer2.setSeriesLinesVisible(1,false);
	          renderer2.setSeriesShape(1, new Ellipse2D.Float(0,0,2,1));
	          renderer2.setSeriesShapesVisible(1, true);
	          renderer2.setSeriesPaint(1, Color.blue);
	          
	          // This local average shadows the field, which is assigned only after the try block.
	          // It is 0 when no sample line was read.
	          String average = listAverages.isEmpty() ? "0" : listAverages.lastElement().toString();
	          // The Float.toString output is cut at the decimal point for the label, so "1234.5"
	          // gives 1234. The appended "." keeps indexOf valid when the string has no point.
	          if(!average.contains(".")) average+=".";
	          Integer intAverage = Integer.parseInt(average.substring(0, average.indexOf(".")));
	          
	          // Labels sit at 90% of the sample count on x. On y they sit 10% above the average
	          // and 2% above maximum.
	          xyPlot.addAnnotation(new XYTextAnnotation("Average = "+intAverage+"ms", nbSamples*0.9, Float.parseFloat(average)*1.1));
	          xyPlot.addAnnotation(new XYTextAnnotation("Max ("+nbValuesToComputeMaxTime+" biggest values) = "+maximum+"ms", nbSamples*0.9, maximum*1.02));
	          
	          xyPlot.setBackgroundAlpha(0.1f);
	          
	          // decorate the chart with a background image
	          try {
	        	  // A missing or unreadable background image is ignored, and the chart is drawn
	        	  // without it.
	        	  chart.setBackgroundImage(ImageIO.read(new File("export/resources/images/zenrano_thumbnail_graphics.gif")));
	        	  // set transparency on background image
	        	  chart.setBackgroundImageAlpha(0.9f);
	        	  chart.setBackgroundImageAlignment(Align.TOP_LEFT);
	          } catch (Exception e) {
	        	  // do nothing
	          }
	          
	          xyPlot.setRenderer(renderer2);

	        // create a buffered image from the chart
	        BufferedImage image = chart.createBufferedImage(1024, 768);
	        
	        Calendar cal = Calendar.getInstance();
			// The timestamp keeps charts from successive runs distinct. The name starts with
			// uniqueIdentifier and "_", so it is removed by the next preRun of that test.
			String fileName = uniqueIdentifier+"_"+CCalendarUtils.calendarToStringForFileName(cal)+".png";
			
			File chartFile = null;
			
			try {
				chartFile = new File(workingDir+"/"+fileName);
				ImageIO.write(image, "png", chartFile);
				
				// Attachments are added only after the PNG has been written. If writing fails,
				// none of the five files is attached.
				addAttachment(chartFile);
				addAttachment(serverLogFile);
				addAttachment(new File(workingDir.getPath()+"/"+uniqueIdentifier+".jmx"));
				addAttachment(new File(workingDir.getPath()+"/"+uniqueIdentifier+".jtl"));
				addAttachment(new File(workingDir.getPath()+"/"+uniqueIdentifier+".log"));
			}
			catch(Exception e) {
				traceln((short) 1, "Couldn't save "+chartFile);
				steps.add(new CExecutionStep((short) 6, "Couldn't save "+chartFile));
			}
			
		} catch (FileNotFoundException e) {
			traceln((short) 1, "Couldn't find "+resultFile);
			steps.add(new CExecutionStep((short) 6, "Couldn't find "+resultFile));
		}
		
		// Moyenne
		if(nbSamples>0)
			average = (float)totalTime/nbSamples;
		else
			average = 0f;
		// Taux d'échec %
		measuredFailureRate = (100f*nbFailures)/(nbRequestsPerUser*nbSimulatedUsers*(sqlQueries.length-1));
	}
}
