/*
 * Each case writes cfg/ezntp.ini, or deletes it, then runs Configuration.load through a fresh
 * class loader and compares the text of the exception it throws; the expected messages show which
 * check refuses each bad value.
 */
package com.galnevel.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.junit.Test;

/** Configuration.load's error paths, each load in a class loader of its own (load is meant to run once). */
public class ConfigurationIT {

	@Test
	public void loadRefusesAMissingFileAndBadSynchronizationValues() throws Exception {
		assertEquals("java.io.FileNotFoundException: 文件./cfg/ezntp.ini不存在", loadError(null));
		assertEquals("java.lang.RuntimeException: interval值错误", loadError("[SYNCHRONIZATION]\ninterval = 0"));
		assertEquals("java.lang.RuntimeException: timeout值错误", loadError("[SYNCHRONIZATION]\ntimeout = 0"));
		assertEquals("java.lang.RuntimeException: timegap值错误", loadError("[SYNCHRONIZATION]\ntimegap = -1"));
	}

	@Test
	public void loadRefusesBadTradingPhases() throws Exception {
		assertEquals("java.lang.RuntimeException: 缺少配置项tp1end", loadError("[TRADING PHASE]\ntp1begin = 9:30"));
		// Hour 24 is refused although the end is valid.
		assertEquals("java.lang.RuntimeException: 配置项tp1begin错误",
				loadError("[TRADING PHASE]\ntp1begin = 24:00\ntp1end = 9:30"));
		assertEquals("java.lang.RuntimeException: [TRADING PHASE]配置项时序错误",
				loadError("[TRADING PHASE]\ntp1begin = 11:30\ntp1end = 9:30"));
		// Phase 2 begins at 11:00, before phase 1 ends at 11:30, so overlapping phases are refused
		// as well as reversed ones.
		assertEquals("java.lang.RuntimeException: [TRADING PHASE]配置项时序错误",
				loadError("[TRADING PHASE]\ntp1begin = 9:30\ntp1end = 11:30\ntp2begin = 11:00\ntp2end = 15:00"));
	}

	@Test
	public void loadRefusesAServerListWithoutServer1() throws Exception {
		assertEquals("java.lang.RuntimeException: 没有配置时间服务器", loadError("[SERVER LIST]\nserver2 = localhost"));
	}

	/** Loads the file with the text, or no file for null, and returns the error that load throws. */
	private static String loadError(String ini) throws Exception {
		File cfg = new File("cfg/ezntp.ini");
		// Deleted first so a file from an earlier case never stays behind; for null the file stays
		// absent.
		cfg.delete();
		if (ini != null) {
			cfg.getParentFile().mkdirs();
			Files.write(cfg.toPath(), ini.getBytes(StandardCharsets.UTF_8));
		}
		// With a null parent the loader sees only the main classes and log4j, loading fresh copies
		// so no static state from an earlier load is reused.
		URL[] path = { Configuration.class.getProtectionDomain().getCodeSource().getLocation(),
				Logger.class.getProtectionDomain().getCodeSource().getLocation() };
		try (URLClassLoader loader = new URLClassLoader(path, null)) {
			Thread.currentThread().setContextClassLoader(loader); // where log4j finds its appender
			loader.loadClass(Configuration.class.getName()).getMethod("load").invoke(null);
			return null;
		} catch (InvocationTargetException e) {
			// The wrapper holds what load threw; its toString is class name, colon and message, as
			// the assertions expect.
			return e.getCause().toString();
		}
	}
}
