/*
 * Integration tests that write INI to cfg/ezntp.ini, start the program through Gui.start and drive
 * its one window, checking the message list, the file and the captured log. All tests share the
 * frame and run in name order, so each relies on the state the earlier ones leave: c turns running
 * on with interval 43200, d waits for the timer this starts and then turns it off, and e hides and
 * restores the same window.
 */
package com.galnevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galnevel.ui.NtpMainFrame;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The program started through Main against the NTP server stand-in (5 s ahead) and the tray host. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainIT {

	/**
	 * Compared byte for byte with the file in c, so saving must keep the comment, the blank lines
	 * and the empty [TRADING PHASE] section; server1 cannot resolve, which makes an update fall
	 * through to server2.
	 */
	private static final String INI = "; test copy\n[SYNCHRONIZATION]\nrunning = false\ninterval = 7\n"
			+ "timeout = 2\ntimegap = 20\n\n[TRADING PHASE]\n\n[SERVER LIST]\n"
			+ "server1 = no-such-host.invalid\nserver2 = localhost\n";

	private static final StringWriter log = new StringWriter();

	private static NtpMainFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		// Attached before the program starts, so log holds what startup and every later sync log.
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		frame = Gui.start(INI);
	}

	@Test
	public void a_startShowsTheFileAndTheVersion() throws Exception {
		// The interval field is the frame's first JTextField, so it shows interval = 7 from INI.
		assertEquals("7", Gui.onEdt(() -> Gui.find(frame, JTextField.class, null).getText()));
		assertFalse(Gui.find(frame, JCheckBox.class, "运行").isSelected());
		assertEquals("系统启动成功", Gui.onEdt(() -> Gui.messages(frame)).get(0));
		assertNotNull(Gui.find(frame, JLabel.class, "版本：" + System.getProperty("ezntp.version")));
	}

	@Test
	public void b_updateNowSkipsAnUnknownServerAndSetsTheClock() throws Exception {
		Gui.click(frame, "立即更新");
		String report = Gui.waitForMessage(frame, 0, "本地时间:");
		List<String> messages = Gui.onEdt(() -> Gui.messages(frame));
		// Servers are tried in list order: the failure for server1 comes before the attempt on
		// localhost.
		assertTrue(messages.get(1), messages.get(1).startsWith("无法连接时间服务器no-such-host.invalid"));
		assertEquals("尝试连接服务器localhost", messages.get(2));
		Matcher gap = Pattern.compile("本地时间:.*; 服务器时间:.*, 本地比服务器慢(\\d+)毫秒; 更新时间后，当前为:.*")
				.matcher(report);
		assertTrue(report, gap.matches());
		// The captured gap must be 5000 ms within 1000, so 5300 passes and 6100 fails.
		assertEquals(5000, Long.parseLong(gap.group(1)), 1000);
		assertTrue(log.toString().contains("更新系统时间成功"));
	}

	@Test
	public void c_applyRewritesSynchronizationAndKeepsTheRest() throws Exception {
		JTextField interval = Gui.find(frame, JTextField.class, null);
		JButton apply = Gui.find(frame, JButton.class, "应用");
		// The window is expected to empty the field on the key release after "05", so the apply
		// below meets an empty interval.
		type(interval, "05");
		assertEquals("", Gui.onEdt(interval::getText));
		Gui.click(frame, "运行");
		Gui.click(frame, "应用");
		assertEquals("间隔时间不允许为空", Gui.closeDialog());
		// A refused apply leaves the file as written at start.
		assertEquals(INI, read());

		type(interval, "43200");
		Gui.click(frame, "应用");
		// The apply button turning disabled marks the save as done, so the file is read only after
		// it.
		Gui.waitFor(() -> !apply.isEnabled());
		assertEquals(INI.replace("running = false", "running = true").replace("interval = 7", "interval = 43200"), read());
	}

	@Test
	public void d_timerSyncsWhenStartedAndStopsWhenTurnedOff() throws Exception {
		Gui.waitForMessage(frame, 0, "启动自动更新");
		// Messages before the timer start are skipped, so the count below sees only syncs made by
		// the timer.
		int started = Gui.onEdt(() -> Gui.messages(frame).indexOf("启动自动更新"));
		Gui.waitForMessage(frame, started, "本地时间:");
		Thread.sleep(2500); // a 30-day interval: no second sync after the loop's next checks
		List<String> messages = Gui.onEdt(() -> Gui.messages(frame));
		assertEquals(1, messages.subList(started, messages.size()).stream().filter(m -> m.startsWith("本地时间:")).count());
		Gui.click(frame, "运行");
		Gui.click(frame, "应用");
		Gui.waitForMessage(frame, started, "停止自动更新");
	}

	@Test
	public void e_hideToTheTrayAndShowAgain() throws Exception {
		TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		Gui.click(frame, "隐藏");
		Gui.waitFor(() -> !frame.isVisible());
		// The listeners are called directly, in place of a user activating the icon.
		Gui.onEdt(() -> {
			for (ActionListener listener : icon.getActionListeners()) {
				listener.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, null));
			}
			return null;
		});
		Gui.waitFor(frame::isVisible);

		Gui.click(frame, "隐藏");
		Gui.waitFor(() -> !frame.isVisible());
		MenuItem show = icon.getPopupMenu().getItem(0);
		assertEquals("显示主窗口", show.getLabel());
		Gui.onEdt(() -> {
			show.dispatchEvent(new ActionEvent(show, ActionEvent.ACTION_PERFORMED, show.getLabel()));
			return null;
		});
		Gui.waitFor(frame::isVisible);
	}

	/** Puts the text in the field and lets go of a key, as typing does. */
	private static void type(JTextField field, String text) throws Exception {
		Gui.onEdt(() -> {
			field.setText(text);
			// setText fires no key event, so a KEY_RELEASED is sent to run the field's key
			// handling.
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
					KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	private static String read() throws Exception {
		return new String(Files.readAllBytes(Gui.CFG.toPath()), StandardCharsets.UTF_8);
	}
}
