package com.galnevel.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinBase.SYSTEMTIME;

/**
 * @描述：通过kernel32的SetLocalTime设置系统本地时间。
 */
public class WindowsSetSystemTime {

	/**
	 * kernel32 on the plain C convention: the one of 64-bit Windows, and the one JNA accepts
	 * outside Windows.
	 */
	interface Kernel32 extends Library {
		Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

		boolean SetLocalTime(SYSTEMTIME time);
	}

	/**
	 * 设置系统本地时间。失败时由Native.getLastError()取得错误码。
	 * 
	 * @return true - 成功 false - 失败
	 */
	public boolean SetLocalTime(short year, short month, short day, short hour,
			short minute, short second, short millisecond) {
		SYSTEMTIME time = new SYSTEMTIME();
		time.wYear = year;
		time.wMonth = month;
		time.wDay = day;
		time.wHour = hour;
		time.wMinute = minute;
		time.wSecond = second;
		time.wMilliseconds = millisecond;
		return Kernel32.INSTANCE.SetLocalTime(time);
	}
}
