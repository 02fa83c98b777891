package com.galnevel.config;

import java.util.ArrayList;
import java.util.List;

/**
 * @描述：配置节。该类描述配置文件中由"["和"]"包括的一组配置项。
 */
public class ConfigurationSection {

	/** 配置节的名字。 */
	private String name;

	/** 配置项列表。 */
	private ArrayList<ConfigurationLine> propList;

	/**
	 * 构造方法。初始化成员变量。
	 * @param name 该配置节的名字。
	 */
	public ConfigurationSection(String name) {
		this.name = name;
		propList = new ArrayList<ConfigurationLine>();
	}

	/**
	 * 给配置节添加配置项。
	 * @param line 配置项行字符串。
	 */
	public void addLine(String line) {
		propList.add(new ConfigurationLine(line));
	}

	/**
	 * 返回配置节的名字。
	 * @return 配置节的名字。
	 */
	public String getName() {
		return name;
	}

	/**
	 * 给配置节修改名字。
	 * @param name 新的名字。
	 */
	protected void setName(String name) {
		this.name = name;
	}

	/**
	 * 根据配置项名字返回配置项值。
	 * @param key 配置项名字。
	 * @return 配置项值。
	 */
	public String getProperty(String key) {
		ConfigurationLine line = getLine(key);
		if (line == null)
			return null;
		return line.getValue();
	}

	/**
	 * 根据配置项名字返回配置行。
	 * @param key 配置项名字。
	 * @return 配置行。
	 */
	public ConfigurationLine getLine(String key) {
		// 遍历配置项列表
		for (ConfigurationLine cl : propList) {
			// Keys match trimmed and case-insensitively. With duplicate keys, the first line wins.
			if (cl.getName() != null && 
					cl.getName().trim().equalsIgnoreCase(key)) {
				// 找到配置项时返回
				return cl;
			}
		}
		return null;
	}

	/**
	 * 在配置节里添加一个配置项，或更新一个现有配置项的值。
	 * @param key 配置项名字。
	 * @param value 配置项值。
	 */
	public void addOrUpt(String key, String value) {
		// 获取由该key对应的配置行
		ConfigurationLine line = getLine(key);
		// 没有该key对应的配置行，该key在配置节中不存在
		if (line == null) {
			// A new item goes at the end of the section, after any blank or comment lines already
			// there.
			line = new ConfigurationLine(key + " = " + value);
			propList.add(line);
		} else {
			line.setNewValue(value);
		}
	}

	/**
	 * 返回配置项列表。
	 * @return 配置项列表.
	 */
	public ConfigurationLine[] getLines() {
		// The array is new, but it holds the same line objects as the section.
		ConfigurationLine[] result = new ConfigurationLine[propList.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = propList.get(i);
		}
		return result;
	}

	/**
	 * 根据由key对应配置行的前缀返回一组配置项。
	 * @param prefix key对应配置行的前缀。
	 * @return 一组配置项。
	 */
	public List<ConfigurationLine> getLinesByPrefix(String prefix) {
		if (prefix == null)
			return null;
		String key = null;
		ArrayList<ConfigurationLine> list = new ArrayList<ConfigurationLine>();
		// 循环配置项列表
		for (ConfigurationLine line : propList) {
			if (line.getName() == null) {
				continue;
			}
			key = line.getName().trim().toLowerCase();
			// The prefix match is case-insensitive. Nameless lines are skipped.
			if (key.toLowerCase().startsWith(prefix.toLowerCase())) {
				list.add(line);
			}
		}
		return list;
	}

	/**
	 * 返回该配置节的字符串格式。
	 * @return 该配置节的字符串格式。
	 */
	public String getSectionAsString() {
		// The unnamed leading section writes no header line. Other names are written as trimmed at
		// load time.
		StringBuffer sb = new StringBuffer(name);
		String ls = System.getProperty("line.separator");
		if (name.trim().length() > 0)
			sb.append(ls);
		// 把各配置项由字符串追加
		for (ConfigurationLine cl : propList) {
			// Each line is written in its modified form when a new value has been set.
			sb.append(cl).append(ls);
		}
		return sb.toString();
	}

	/**
	 * 从该配置节删除一个配置项。
	 * @param line 配置行。
	 */
	protected void removeLine(ConfigurationLine line) {
		propList.remove(line);
	}

	@Override
	public String toString() {
		return getSectionAsString();
	}

}
