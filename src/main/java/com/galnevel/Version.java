/*
 * Reads version details from the manifest of the application jar on the class path and logs them
 * once, when the shared instance is first built by instance(). The three getters then return the
 * stored strings, which stay empty when no matching jar or attribute is found.
 */
package com.galnevel;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * @描述：获取jar文件版本信息类
 */
public class Version {

	/** log4j */
	private static Logger log = Logger.getLogger("Version");

	/** instance */
	private static Version instance = null;

	/**
	 * 单例模式创建对象
	 * 
	 * @return 版本号对象
	 */
	public static Version instance() {
		if (instance == null) {
			instance = new Version();
		}
		return instance;
	}

	/** 版本号 */
	private String versionAttr = "";

	/** 开始启用日期 */
	private String startAttr = "";

	/** FE接口版本号 */
	private String fEVersionAttr = "";

	/**
	 * 构造方法。
	 */
	private Version() {
		fetchJarVersionInfo();
		log.info("VERSION: " + getVersionAttr());
		log.info("START USING: " + getStartAttr());
		log.info("FEVersion: " + getFEVersion());
	}

	/**
	 * 获取jar文件manifest信息。
	 */
	private void fetchJarVersionInfo() {
		String cp = System.getProperty("java.class.path");
		StringTokenizer tok = new StringTokenizer(cp, File.pathSeparator);
		String fileName = null;

		String tmpVersionAttr = null;
		String tmpStartAttr = null;
		String tmpFEVersionAttr = null;

		// Only the first class-path entry whose lowercased name contains "ezntp" and ends in
		// ".jar" is read; the suffix check is case-sensitive, so "EZNTP.JAR" is skipped.
		while (tok.hasMoreTokens()) {
			fileName = tok.nextToken();
			if (fileName.toLowerCase().contains("ezntp")
					&& fileName.endsWith(".jar")) {
				try (JarFile jar = new JarFile(fileName)) {
					Manifest manifest = jar.getManifest();
					Attributes attrs = manifest.getMainAttributes();
					tmpVersionAttr = attrs.getValue("VERSION");
					tmpStartAttr = attrs.getValue("START");
					tmpFEVersionAttr = attrs.getValue("FEVERSION");
					// An absent attribute leaves the field at its empty-string start value, so the
					// getters never return null.
					if (tmpVersionAttr != null) {
						versionAttr = tmpVersionAttr;
					}
					if (tmpStartAttr != null) {
						startAttr = tmpStartAttr;
					}
					if (tmpFEVersionAttr != null) {
						fEVersionAttr = tmpFEVersionAttr;
					}
				} catch (IOException e) {
					log.warn("Can't read file " + fileName + "!", e);
				}
				// The loop stops after the first matching jar even when reading it failed, so
				// later entries are never tried.
				break;
			}// if
		}// while
	}// fetchJarVersionInfo

	/**
	 * 返回开始启用日期。
	 * 
	 * @return 开始启用日期。
	 */
	public String getStartAttr() {
		return startAttr;
	}

	/**
	 * 返回版本号。
	 * 
	 * @return 版本号。
	 */
	public String getVersionAttr() {
		return versionAttr;
	}

	/**
	 * 返回FE接口版本号。
	 * 
	 * @return FE接口版本号。
	 */
	public String getFEVersion() {
		return fEVersionAttr;
	}

}// Version
