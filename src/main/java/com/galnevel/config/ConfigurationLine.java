/*
 * Wraps one raw line, split at its first "=" into key and value, with an optional replacement
 * value.
 */
package com.galnevel.config;

/**
 * @描述：配置项行。描述配置文件一行的内容。
 */
class ConfigurationLine {

	/** 配置文件一行 */
	private String line;

	/** 该行配置项分割符"="符号的位置序号。 */
	private int pos;

	/** 配置项值的修改值。 */
	private String newValue = null;

	/**
	 * 构造方法。以该行的字符串初始化成员变量。
	 * @param line 该行的字符串。
	 */
	public ConfigurationLine(String line) {
		this.line = line;
		// Below 1 means no "=" or an empty key; such lines have no name or value and cannot be
		// modified.
		pos = line.indexOf("=");
	}

	/**
	 * 给配置项值赋一个修改值。
	 * @param newValue 配置项修改值。
	 */
	public void setNewValue(String newValue) {
		if (pos < 1) {
			throw new RuntimeException("Line " + line + " can not be modified!");
		}
		this.newValue = newValue;
	}

	/**
	 * 返回配置项名称。
	 * @return 配置项名称。
	 */
	public String getName() {
		if (pos < 1)
			return null;
		return line.substring(0, pos);
	}

	/**
	 * 返回配置项值。
	 * @return 配置项值。
	 */
	public String getValue() {
		if (pos < 1)
			return null;
		if (newValue == null) {
			return line.substring(pos + 1).trim();
		}
		return newValue.trim();
	}

	/**
	 * 返回该行字符串。
	 * @return 该行字符串。
	 */
	public String getLineAsString() {
		if (newValue == null)
			return line;
		// A changed line is rebuilt with the trimmed key, so "interval=2" set to 5 becomes
		// "interval = 5".
		return line.substring(0, pos).trim() + " = " + newValue;
	}

	@Override
	public String toString() {
		return getLineAsString();
	}

}
