/*
 * Holds the NTP client settings in static fields, read from a UTF-8 INI-style file by load() and
 * partly written back by update(). load() first splits the file into sections, keeping lines
 * before the first header in an unnamed section, then parses the [SYNCHRONIZATION], [TRADING
 * PHASE] and [SERVER LIST] sections into typed values, keeping the field defaults for absent
 * items. The parsed section list is kept so that save() can rewrite the whole file with
 * unrecognised lines preserved. Trading phases are stored as millisecond offsets from midnight and
 * compared with the local clock by getTradePeriodNum().
 */
package com.galnevel.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * @描述：配置类，该类的所有方法均为静态方法。该类为NTP项目配置文件提供管理功能。
 */
public class Configuration {

	/** log4j */
	private static Logger log = Logger.getLogger("Configuration");

	/** 配置文件相对路径文件名。 */
	private static final String cfgFile = "./cfg/ezntp.ini";

	/** SYNCHRONIZATION配置 */
	private static final String SCTN_SYNC = "[SYNCHRONIZATION]";
	/** SYNCHRONIZATION配置-running配置项 */
	private static final String ITEM_RUNNING = "running";
	/** SYNCHRONIZATION配置-interval配置项 */
	private static final String ITEM_INTERVAL = "interval";
	/** SYNCHRONIZATION配置-timeout配置项 */
	private static final String ITEM_TIMEOUT = "timeout";
	/** SYNCHRONIZATION配置-timegap配置项 */
	private static final String ITEM_TIMEGAP = "timegap";

	/** TRADING PHASE配置 */
	private static final String SCTN_TRD_PHASE = "[TRADING PHASE]";
	/** TRADING PHASE配置-配置项头 */
	private static final String ITEM_TP_PREFIX = "tp";
	/** TRADING PHASE配置-起始时间配置项尾 */
	private static final String ITEM_TP_SUFFIX_BEGIN = "begin";
	/** TRADING PHASE配置-结束时间配置项尾 */
	private static final String ITEM_TP_SUFFIX_END = "end";

	/** SERVER LIST配置 */
	private static final String SCTN_SERVERS = "[SERVER LIST]";
	/** SERVER LIST配置项头 */
	private static final String ITEM_SERVER_PREFIX = "server";

	/** 匹配时间的正则表达式模式。 */
	private static final Pattern PTN_TIME = Pattern
			.compile("([0-9]|[0-1][0-9]|2[0-3]):([0-5][0-9])");

	/** 是否运行 */
	private static boolean running = true;

	/** ntp同步超时时间，单位：秒。 */
	private static int ntpTimeout = 10;

	/** ntp同步检测周期，单位：分钟。 */
	private static int ntpInterval = 2;

	/** 日志打印间隔时间，单位：分钟。 */
	private static int logTimeGap = 20;

	/** 时间服务器列表。 */
	private static List<String> serverList = new ArrayList<>();

	/** 配置文件节列表。 */
	private static List<ConfigurationSection> sections = 
			new ArrayList<>();

	/** 交易阶段列表。每项为{起始, 结束}，以当天0点起的毫秒数表示。 */
	private static List<int[]> tradingPhase = new ArrayList<>();

	private Configuration() {
	}

	/**
	 * 是否运行。
	 * 
	 * @return 是否运行。
	 */
	public static boolean running() {
		return running;
	}

	/**
	 * 返回配置文件里时间同步周期，单位：分钟。
	 * 
	 * @return 时间同步周期，单位：分钟。
	 */
	public static int getCfgInterval() {
		return ntpInterval;
	}

	/**
	 * 获取时间同步周期，单位：毫秒。
	 * 
	 * @return 时间同步周期。单位：毫秒。
	 */
	public static long getNTPInterval() {
		// Converts minutes to milliseconds, for example 2 becomes 120000. Computed as a long, so
		// intervals above 35791 minutes do not overflow.
		return ntpInterval * 60L * 1000;
	}

	/**
	 * 获取时间同步超时时间，单位：毫秒。
	 * 
	 * @return 时间同步超时时间，单位：毫秒。
	 */
	public static int getNTPTimeout() {
		// Seconds become milliseconds, so the default 10 gives 10000; the product stays an int, so
		// values above 2147483 seconds overflow.
		return ntpTimeout * 1000;
	}

	/**
	 * 获取日志打印间隔时间。单位：分钟。
	 * 
	 * @return 日志打印间隔时间。单位：分钟。
	 */
	public static int getLogTimeGap() {
		return logTimeGap;
	}

	/**
	 * 获取时间服务器地址列表。
	 * 
	 * @return 时间服务器地址列表。
	 */
	public static List<String> getServerList() {
		return serverList;
	}

	/**
	 * 更新配置文件中配置项[SYNCHRONIZATION]下interval和running的值。
	 * @param interval interval的值。
	 * @param running running的值。
	 * @throws IOException 更新配置文件时出现异常。
	 */
	public static void update(int interval, boolean running)
			throws IOException {

		// 找到[SYNCHRONIZATION]配置节
		ConfigurationSection syncSection = null;
		// Section names are compared case-insensitively, so a header written as [synchronization]
		// is updated in place rather than duplicated.
		for (ConfigurationSection section : sections) {
			if (SCTN_SYNC.equalsIgnoreCase(section.getName())) {
				syncSection = section;
				break;
			}
		}

		// 如果在配置文件中不存在[SYNCHRONIZATION]配置节则在文件里增加该配置节
		if (syncSection == null) {
			syncSection = new ConfigurationSection(SCTN_SYNC);
			sections.add(syncSection);
		}

		// 把新配置加入[SYNCHRONIZATION]配置节
		syncSection.addOrUpt(ITEM_INTERVAL, interval + "");
		// An existing line keeps its key and position and only its value text changes, while a new
		// key is appended as a "key = value" line. Memory is changed only after save() returns, so
		// an IOException leaves both in-memory values as they were.
		syncSection.addOrUpt(ITEM_RUNNING, running + "");

		// 更新文件
		save();

		// 改变内存中配置值
		Configuration.ntpInterval = interval;
		Configuration.running = running;
	}// update

	/**
	 * 更新配置文件。
	 * 
	 * @throws IOException
	 *             更新配置文件时出现异常。
	 */
	private static void save() throws IOException {

		// 新建配置文件输出流
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(new File(cfgFile)), "utf-8"));

		// The output stream truncates the file on opening, so afterwards the file holds exactly
		// the in-memory sections, in their original order.
		try {
			// 把内存中的配置全部写回文件
			for (ConfigurationSection section : sections) {
				// The unnamed leading section is written without a header line, so text before the
				// first header is written back as it was read.
				bw.write(section.getSectionAsString());
			}// for
		} finally {
			// 关闭输出流
			bw.close();
		}

	}// save

	/**
	 * 加载配置文件。
	 * 
	 * @throws FileNotFoundException
	 *             配置文件找不到。
	 * @throws IOException
	 *             读取配置文件失败。
	 */
	public static void load() throws FileNotFoundException, IOException {

		// 读文件本地
		BufferedReader br = null;

		// 打开配置文件
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					new File(cfgFile)), "utf-8"));
		} catch (FileNotFoundException e) {
			// Replaces the platform message with one naming the relative path, which resolves
			// against the working directory; Main catches this type to show its own dialog.
			throw new FileNotFoundException("文件" + cfgFile + "不存在");
		}

		// 新建一个默认的配置节
		ConfigurationSection cs = new ConfigurationSection("");
		// Collects any lines that come before the first header, so they are kept when the file is
		// saved again.
		sections.add(cs);

		// A line counts as a header only if it starts with "[" with no leading blanks and ends
		// with "]" after trimming; the trimmed text becomes the section name, and every other
		// line, blank or not, goes to the current section.
		String line = "";

		// 读配置文件全部内容
		while (br.ready()) {

			// 取得下一行
			line = br.readLine();

			// 碰到标有[ ]配置片断
			if (line.startsWith("[") && line.trim().endsWith("]")) {
				// 新生成配置片断
				cs = new ConfigurationSection(line.trim());
				// 把配置片断放到主列表
				sections.add(cs);
			} else {
				// 把配置行放到配置片断里
				cs.addLine(line);
			}
		}// while

		// 关闭文件
		br.close();

		String tmp = null;
		int tmpI = -1;

		int index = -1;
		String key = null;
		String key1 = null;
		String key2 = null;
		String tmp1 = null;
		String tmp2 = null;
		Matcher matcher1 = null;
		Matcher matcher2 = null;

		// 赋值
		for (ConfigurationSection section : sections) {

			// 如果当前是[SYNCHRONIZATION]配置节
			if (SCTN_SYNC.equalsIgnoreCase(section.getName())) {

				// 更新interval配置项
				tmp = section.getProperty(ITEM_INTERVAL);
				// Non-numeric text throws NumberFormatException out of load(); zero or negative
				// values are rejected, so the interval is at least one minute.
				if (tmp != null) {
					tmpI = Integer.parseInt(tmp);
					if (tmpI <= 0) {
						throw new RuntimeException(ITEM_INTERVAL + "值错误");
					}
					ntpInterval = tmpI;
				}

				// 显示interval值
				log.info(ITEM_INTERVAL.toUpperCase() + " = " + ntpInterval);

				// 更新timeout配置项
				tmp = section.getProperty(ITEM_TIMEOUT);
				if (tmp != null) {
					tmpI = Integer.parseInt(tmp);
					if (tmpI <= 0) {
						throw new RuntimeException(ITEM_TIMEOUT + "值错误");
					}
					ntpTimeout = tmpI;
				}

				// 显示timeout值
				log.info(ITEM_TIMEOUT.toUpperCase() + " = " + ntpTimeout);

				// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
				// text sets running to false.
				tmp = section.getProperty(ITEM_RUNNING);
				if (tmp != null) {
					running = Boolean.parseBoolean(tmp);
				}
				// 显示running值
				log.info(ITEM_RUNNING.toUpperCase() + " = " + running);

				// Unlike interval and timeout, zero is accepted here; only negative values are
				// rejected.
				tmp = section.getProperty(ITEM_TIMEGAP);
				if (tmp != null) {
					tmpI = Integer.parseInt(tmp);
					if (tmpI < 0) {
						throw new RuntimeException(ITEM_TIMEGAP + "值错误");
					}
					logTimeGap = tmpI;
				}
				log.info(ITEM_TIMEGAP.toUpperCase() + " = " + logTimeGap);

				// 如果当前是[TRADING PHASE]配置节
			} else if (SCTN_TRD_PHASE.equalsIgnoreCase(section.getName())) {

				// Items are read as tp1begin/tp1end, tp2begin/tp2end and so on, with keys matched
				// case-insensitively; numbering must be contiguous, since the scan stops at the
				// first index where both keys are missing.
				index = 1;

				while (true) {

					// 构造当前扫描的TRADING PHASE项起始时间项key
					key1 = ITEM_TP_PREFIX + index + ITEM_TP_SUFFIX_BEGIN;
					// 取得TRADING PHASE项起始时间项key的值
					tmp1 = section.getProperty(key1);
					// 构造当前扫描的TRADING PHASE项结束时间项key
					key2 = ITEM_TP_PREFIX + index + ITEM_TP_SUFFIX_END;
					// 取得TRADING PHASE项结束时间项key的值
					tmp2 = section.getProperty(key2);

					// 项不存在或已经遍历完所有项
					if (tmp1 == null && tmp2 == null) {
						break;
					} else if (tmp1 == null && tmp2 != null) {
						// A pair with only one half present is an error rather than the end of the
						// list.
						log.warn("Configuration item " + key1 + " required");
						throw new RuntimeException("缺少配置项" + key1);
					} else if (tmp1 != null && tmp2 == null) {
						log.warn("Configuration item " + key2 + " required");
						throw new RuntimeException("缺少配置项" + key2);
					}

					// 试时间开始项是否符合规则
					matcher1 = PTN_TIME.matcher(tmp1);
					// PTN_TIME accepts H:MM or HH:MM with hours 0 to 23 and minutes 00 to 59, so
					// "9:30" and "09:30" pass while "24:00" and "9:5" fail.
					if (!matcher1.matches()) {
						log.warn("INVALID configuration item " + key1
								+ " = " + tmp1);
						throw new RuntimeException("配置项" + key1 + "错误");
					}
					// 试时间结束项是否符合规则
					matcher2 = PTN_TIME.matcher(tmp2);
					if (!matcher2.matches()) {
						log.warn("INVALID configuration item " + key2
								+ " = " + tmp2);
						throw new RuntimeException("配置项" + key2 + "错误");
					}

					// 显示当前扫描的TRADING PHASE项
					log.info("TRADING PHASE " + index + " = " + tmp1 + ","
							+ tmp2);

					// 把TRADING PHASE项时间转换成一天内毫秒数表达
					int[] phase = new int[2];
					// Hours and minutes become milliseconds from midnight, for example 9:30 gives
					// 9*3600000 + 30*60000 = 34200000.
					phase[0] = Integer.parseInt(matcher1.group(1)) * 60
							* 60 * 1000
							+ Integer.parseInt(matcher1.group(2)) * 60
							* 1000;

					phase[1] = Integer.parseInt(matcher2.group(1)) * 60
							* 60 * 1000
							+ Integer.parseInt(matcher2.group(2)) * 60
							* 1000;

					// 添加TRADING PHASE项
					tradingPhase.add(phase);

					index++;
				}// while

				// Each phase must end no earlier than it starts, and each next phase must start no
				// earlier than the previous one ends; touching bounds such as an 11:30 end and an
				// 11:30 begin are allowed, but a phase crossing midnight is rejected.
				for (int i = 0; i < tradingPhase.size(); i++) {
					// 不允许结束比开始时间早
					if (tradingPhase.get(i)[1] < tradingPhase.get(i)[0]) {
						log.warn("INVALID configuration item in [TRADING PHASE]");
						throw new RuntimeException("[TRADING PHASE]配置项时序错误");
					}
					// 不允许排在后面的TRADING PHASE项开始时间早于前项的结束时间
					if (i + 1 < tradingPhase.size() &&
							tradingPhase.get(i + 1)[0] < tradingPhase
									.get(i)[1]) {
						log.warn("INVALID configuration item in [TRADING PHASE]");
						throw new RuntimeException("[TRADING PHASE]配置项时序错误");
					}
				}// for

				// 如果当前是[SERVER LIST]配置节
			} else if (SCTN_SERVERS.equalsIgnoreCase(section.getName())) {
				// Servers are read as server1, server2 and so on until the first missing or blank
				// value, so numbered entries after a gap are ignored.
				index = 1;

				while (true) {

					// 构造当前扫描的SERVER LIST项
					key = ITEM_SERVER_PREFIX + index;
					// 取得SERVER LIST配置值。
					String value = section.getProperty(key);

					// 项不存在或已经遍历完所有项
					if (value == null || value.trim().length() == 0) {
						break;
					}

					// 显示当前扫描的SERVER LIST配置项
					log.info("SERVER " + index + " = " + value);

					// 添加SERVER LIST配置项
					serverList.add(value);

					index++;
				}

				// 时间服务器全部未配置
				if (serverList.isEmpty()) {
					// This check runs only when a [SERVER LIST] section exists; without that
					// section load() finishes with an empty server list.
					throw new RuntimeException("没有配置时间服务器");
				}
			}// if
		}// for

	}// load

	/**
	 * 测试当前时间是否在交易时间段内。
	 * 
	 * @return true - 是 false - 否
	 */
	public static boolean isTradingPhase() {
		return getTradePeriodNum() > -1;
	}

	/**
	 * 如果在交易时间段内，返回交易时间段数；如果不在交易时间段内，返回-1。
	 * 
	 * @return 如果在交易时间段内，返回交易时间段数；如果不在交易时间段内，返回-1。
	 */
	public static int getTradePeriodNum() {
		int periodNum = -1;

		if (tradingPhase.isEmpty()) {
			return periodNum;
		}

		// 取得当前时间毫秒数表达
		int cTime = getTimeMillis();
		int i = 0;

		// 遍历交易期
		for (int[] phase : tradingPhase) {
			// 如果当前时间在交易时间段内
			if (cTime >= phase[0] && cTime <= phase[1]) {
				// Returns the zero-based index of the first phase whose bounds, both inclusive,
				// contain the current time; a phase ending at 11:30 (41400000) still matches at
				// 11:30:00.000 but not at 11:30:00.001.
				return i;
			}
			i++;
		}

		return periodNum;
	}// getTradePeriodNum

	/**
	 * 返回当天时间毫秒数表达。
	 * 
	 * @return 当天时间毫秒数表达。
	 */
	public static int getTimeMillis() {
		// Uses the local clock in the default time zone; the result runs from 0 to 86399999, which
		// fits in an int.
		Calendar cal = Calendar.getInstance();
		// 返回当天时间毫秒数表达
		return cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
				+ cal.get(Calendar.MINUTE) * 60 * 1000
				+ cal.get(Calendar.SECOND) * 1000
				+ cal.get(Calendar.MILLISECOND);
	}

}// Configuration
