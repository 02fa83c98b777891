/*
 * Starts the program with the timer on, a one-minute interval, a single trading phase around the
 * current local time and only an unresolvable server, then checks that the timer makes no sync and
 * that an update by hand reports failure.
 */
package com.galnevel;

import static org.junit.Assert.assertEquals;

import com.galnevel.ui.NtpMainFrame;

import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The program started with running = true inside a trading phase, and no server that answers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradingPhaseIT {

	private static NtpMainFrame frame;

	/**
	 * The zone offset is noon minus the UTC time of day: at 03:00 UTC the remainder is 10800000
	 * and the offset 32400000, so local time is 12:00.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// A zone in which it is noon now, inside the phase 11:00-13:00.
		TimeZone.setDefault(new SimpleTimeZone((int) (43200000 - System.currentTimeMillis() % 86400000), "noon"));
		frame = Gui.start("[SYNCHRONIZATION]\nrunning = true\ninterval = 1\ntimeout = 1\n"
				+ "[TRADING PHASE]\ntp1begin = 11:00\ntp1end = 13:00\n"
				+ "[SERVER LIST]\nserver1 = no-such-host.invalid\n");
	}

	@Test
	public void a_timerMakesNoSyncInsideATradingPhase() throws Exception {
		Gui.waitForMessage(frame, 0, "启动自动更新");
		Thread.sleep(2000);
		assertEquals(Arrays.asList("系统启动成功", "启动自动更新"), Gui.onEdt(() -> Gui.messages(frame)));
	}

	@Test
	public void b_updateNowWithNoServerAnswering() throws Exception {
		Gui.click(frame, "立即更新");
		Gui.waitFor(() -> Gui.messages(frame).contains("无法连接时间服务器"));
		// Two messages more than the two from startup.
		assertEquals(4, (int) Gui.onEdt(() -> Gui.messages(frame).size()));
	}
}
