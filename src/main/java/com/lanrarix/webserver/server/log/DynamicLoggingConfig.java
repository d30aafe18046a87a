package com.lanrarix.webserver.server.log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 *
 * Records logging events in a logfile to a log4j File appender.  The logfile
 * is named "server-%d{yyyy-MM-dd}.log", with the os dir being a defined by the
 * "logDir".  Old log files are removed from the directory by a background timer.
 *
 */
public class DynamicLoggingConfig {

	private static final String LOG_BASE_PROPERTIES = "log4jBase.properties";
	private static final String LOG_PREFIX = "/server-";
	private static Timer CLEANUP_TIMER;
	private static final long CLEANUP_PERIOD = 1000l * 60l * 60l; //every hour

	/**
	 * Configure log4j to write files into the given log directory. You can call this
	 * method multiple times without decommissioning the previous Log4j config
	 *
	 * @param logDir the directory in which to write log
	 * @param deleteLogFilesOlderThanMillis how old the log files must be before they are distroyed
	 *
	 * @throws InvalidLoggingConfigurationException if the log directory is not usable
	 * or the base configuration cannot be read
	 */
	public static synchronized void configureLogging(final File logDir,
			final long deleteLogFilesOlderThanMillis) throws InvalidLoggingConfigurationException {
		//check its writeable
		logDir.mkdirs();
		if (!logDir.isDirectory()) {
			throw new InvalidLoggingConfigurationException(
					"Unable to write logs into dir [" + logDir.getPath() + "]");
		}
		if (!logDir.canWrite()) {
			throw new InvalidLoggingConfigurationException(
				"Unable to write to log dir [" + logDir.getPath() + "]");
		}

		Properties p = new Properties();
		InputStream propStream = DynamicLoggingConfig.class.getResourceAsStream(LOG_BASE_PROPERTIES);
		if (propStream == null) {
			throw new InvalidLoggingConfigurationException(
					"Cannot file base logging properties:" + LOG_BASE_PROPERTIES);
		}
		try (propStream) {
			p.load(propStream);
		} catch (IOException e) {
			e.printStackTrace();
			throw new InvalidLoggingConfigurationException(
					"Unable to read logging properties:" + e.getMessage());
		}

		p.setProperty("log4j.appender.ROOT.RollingPolicy.FileNamePattern",
				logDir.getPath() + LOG_PREFIX + "%d{yyyy-MM-dd}.log.gz");
		p.setProperty("log4j.appender.R.RollingPolicy.ActiveFileName",
				logDir.getPath() + LOG_PREFIX + "%d{yyyy-MM-dd}.log");

		PropertyConfigurator.configure(p);

		if (CLEANUP_TIMER != null) {
			//kill the old one
			CLEANUP_TIMER.cancel();
		}

		//every hour, cleanup log files
		CLEANUP_TIMER = new Timer("LogCleaner", true);

		TimerTask cleanupTask = new TimerTask() {
			@Override
			public void run() {
				final long now = System.currentTimeMillis();
				logDir.listFiles(new FileFilter(){
					@Override
					public boolean accept (File file) {
						//delete files older than the cutoff
						if (file.lastModified() < now - deleteLogFilesOlderThanMillis) {
							file.delete();
						}
						return false; //the listing itself is not needed
					}
				});
			}
		};
		CLEANUP_TIMER.scheduleAtFixedRate(cleanupTask, 0l, CLEANUP_PERIOD);

		System.out.println("Logging to \"" + logDir.getPath() + "\"");
	}

	public static void main(String[] args) throws InterruptedException, InvalidLoggingConfigurationException {
		configureLogging(new File("c:/lanrarix/tornado/logs/"), 1000l * 60l * 5l);
		Logger log = Logger.getLogger(DynamicLoggingConfig.class);

		for (int i = 0; i < 1000000; i++) {
			log.info("hi there my good man "
					+ i
					+ " well random:"
					+ Math.random());
			Thread.sleep(10);
		}
	}
}
