/*
 * Builds the tool's Swing window: an automatic-update panel with an interval field, a running
 * checkbox and an Apply button, a scrolling message list, an update-now button, and hide and close
 * buttons, plus an optional tray icon. Edits to the field or the checkbox enable Apply when they
 * differ from the stored configuration. Apply writes the settings through Configuration.update and
 * starts the processor's timer when running is on. NTPTimeProcessor pushes its text through
 * addMessage, which caps the list. Closing the window or choosing the tray's exit item ends the
 * whole process; hiding depends on the tray icon to bring the window back.
 */
package com.galnevel.ui;

import com.galnevel.Version;
import com.galnevel.config.Configuration;
import com.galnevel.ntp.NTPTimeProcessor;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * 系统时间同步主界面
 */
public class NtpMainFrame extends javax.swing.JFrame {
	/**
	 * One to nine digits with a first digit of 1 to 9, so zero and leading zeros never match and
	 * the value always fits in an int.
	 */
	private static final Pattern PTN_INTERVAL = Pattern.compile("[1-9]\\d{0,8}");

	/** 消息队列中消息的最大的个数，超出后，会从前面删除掉 */
	private static final int MAX_MSG_COUNT = 1000;

	/** Creates new form NtpMainFrame */
	public NtpMainFrame() {
		// Must run first: pack inside it sets the size that the centering below divides.
		initComponents();

		// 显示在屏幕中央
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: on a 1920x1080 screen a 400x300 window lands at (760, 390).
		this.setLocation((dim.width - this.getWidth()) / 2, (dim.height - this.getHeight()) / 2);

		this.setTitle("示例交易所新一代交易系统 时间同步工具");
		// The same classpath image is reused for the tray icon.
		this.setIconImage(readIconImage());

		try {
			// Any exception here is only printed, and construction still completes.
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Drops the oldest entry before adding once the list holds MAX_MSG_COUNT. With 1000 entries,
	 * 1000 < 1001 removes index 0, and the add brings the count back to 1000.
	 */
	public void addMessage(String msg) {
		if (MAX_MSG_COUNT < logModel.size() + 1) {
			logModel.removeElementAt(0);
		}
		logModel.addElement(msg);
	}

	public static Image readIconImage() {
		// Looked up through the class loader, so the path is relative to the classpath root.
		URL url = NtpMainFrame.class.getClassLoader().getResource("misc/xicon.gif");
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		autoUptPanel = new javax.swing.JPanel();
		lblInterval = new javax.swing.JLabel();
		lblVersion = new javax.swing.JLabel();
		txtInterval = new javax.swing.JTextField();
		cbxRunning = new javax.swing.JCheckBox();
		btnApply = new javax.swing.JButton();

		logPane = new javax.swing.JScrollPane();
		logList = new javax.swing.JList<String>();
		btnUptNow = new javax.swing.JButton();
		btnHide = new javax.swing.JButton();
		btnClose = new javax.swing.JButton();

		// With the default close disabled, the listener turns a window close into a process exit.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				btnCloseActionPerformed();
			}
		});

		setResizable(false);

		autoUptPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("自动更新"));

		lblInterval.setText("更新间隔时间(分钟)：");

		txtInterval.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyReleased(java.awt.event.KeyEvent evt) {
				txtIntervalKeyReleased(evt);
			}
		});
		// Preset from the stored interval; the key handler compares later edits against the same
		// value.
		txtInterval.setText("" + Configuration.getCfgInterval());

		cbxRunning.setText("运行");
		cbxRunning.addItemListener(new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				cbxRunningItemStateChanged(evt);
			}
		});
		// Set after the listener is registered. The change it fires matches the configuration, so
		// Apply is not enabled by it.
		cbxRunning.setSelected(Configuration.running());

		btnApply.setText("应用");
		btnApply.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnApplyActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout autoUptPanelLayout = new javax.swing.GroupLayout(autoUptPanel);
		autoUptPanel.setLayout(autoUptPanelLayout);
		autoUptPanelLayout.setHorizontalGroup(autoUptPanelLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				autoUptPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(lblInterval)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(txtInterval, javax.swing.GroupLayout.PREFERRED_SIZE, 36,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
						.addComponent(cbxRunning).addGap(18, 18, 18).addComponent(btnApply).addContainerGap()));
		autoUptPanelLayout.setVerticalGroup(autoUptPanelLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				autoUptPanelLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(lblInterval)
						.addComponent(txtInterval, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(btnApply).addComponent(cbxRunning)));

		// logModel is a field initializer, so it already exists when the constructor body reaches
		// this point.
		logList.setModel(logModel);
		logModel.addElement("系统启动成功");
		logPane.setViewportView(logList);

		btnUptNow.setText("立即更新");
		btnUptNow.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnUptNowActionPerformed(evt);
			}
		});

		btnHide.setText("隐藏");
		btnHide.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnHideActionPerformed();
			}
		});

		btnClose.setText("关闭");
		btnClose.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCloseActionPerformed();
			}
		});

		Version version = Version.instance();
		lblVersion.setText("版本：" + version.getFEVersion());

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				// default width is 333
				.addComponent(autoUptPanel, 0, javax.swing.GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE)
				.addComponent(logPane, javax.swing.GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE)
				.addGroup(
						layout.createSequentialGroup()
								.addComponent(lblVersion, javax.swing.GroupLayout.PREFERRED_SIZE, 150,
										javax.swing.GroupLayout.PREFERRED_SIZE)

								.addGap(10, 10, 10)
								.addComponent(btnUptNow, javax.swing.GroupLayout.PREFERRED_SIZE, 85,
										javax.swing.GroupLayout.PREFERRED_SIZE).addGap(20, 20, 20)
								.addComponent(btnClose, javax.swing.GroupLayout.PREFERRED_SIZE, 85,
										javax.swing.GroupLayout.PREFERRED_SIZE).addGap(10, 10, 10)
								.addComponent(btnHide, javax.swing.GroupLayout.PREFERRED_SIZE, 85,
										javax.swing.GroupLayout.PREFERRED_SIZE)));

		// Gives the three buttons one shared width.
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] { btnClose, btnHide, btnUptNow });

		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addComponent(autoUptPanel, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						// default height is 116
						.addComponent(logPane, javax.swing.GroupLayout.PREFERRED_SIZE, 116,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout
								.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE, true)
								.addComponent(lblVersion, javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(btnUptNow, javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(btnClose, javax.swing.GroupLayout.Alignment.CENTER)
								.addComponent(btnHide, javax.swing.GroupLayout.Alignment.TRAILING))
						.addContainerGap()));

		// Hidden, so the process ends only through the window's close control or the tray's exit
		// item.
		btnClose.setVisible(false);

		// When the tray is missing or refuses the icon, the hide button is removed, because a
		// hidden window could not be shown again.
		if (SystemTray.isSupported()) {
			ActionListener listener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					trayIconActionPerformed();
				}
			};

			PopupMenu popup = new PopupMenu();

			// show main window
			MenuItem defaultItem = new MenuItem("显示主窗口");
			defaultItem.addActionListener(listener);
			popup.add(defaultItem);

			// exit system
			MenuItem exitItem = new MenuItem("退出");
			exitItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					btnCloseActionPerformed();
				}
			});
			popup.add(exitItem);

			// Activating the icon and choosing the first menu item both call the same show-window
			// listener.
			trayIcon = new TrayIcon(readIconImage(), "NTP", popup);
			trayIcon.addActionListener(listener);

			// 获取系统托盘
			SystemTray tray = SystemTray.getSystemTray();
			try {
				tray.add(trayIcon);
			} catch (AWTException e) {
				System.err.println(e);
				btnHide.setVisible(false);
			}

		} else {
			btnHide.setVisible(false);
		}

		// 自适应大小
		pack();

		// 将应用按钮置为灰
		btnApply.setEnabled(false);
	}

	/**
	 * An empty field is rejected only while running is checked; otherwise it is stored as 0. For
	 * example, an empty field with running unchecked calls update(0, false). The parse relies on
	 * the key handler having cleared any text that is not digits.
	 */
	private void btnApplyActionPerformed(java.awt.event.ActionEvent evt) {
		String txt = txtInterval.getText();
		if (cbxRunning.isSelected() && (txt == null || txt.trim().length() == 0)) {
			String msg = "间隔时间不允许为空";
			JOptionPane.showMessageDialog(this, msg, "输入错误", JOptionPane.WARNING_MESSAGE);
			return;
		}
		int interval = 0;
		if (txt != null && txt.trim().length() != 0) {
			interval = Integer.parseInt(txt.trim());
		} else {
			interval = 0;
		}

		try {
			// On a write failure Apply stays enabled so the user can retry.
			Configuration.update(interval, cbxRunning.isSelected());
		} catch (IOException ex) {
			String msg = "配置文件更新失败";
			JOptionPane.showMessageDialog(this, msg, "写入错误", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// 如果更新成功，则修改为不可用状态
		btnApply.setEnabled(false);

		// Only starting is needed here; after running is turned off, the timer loop ends on its
		// next check.
		if (Configuration.running()) {
			NTPTimeProcessor.instance().start();
		}
	}

	private void btnUptNowActionPerformed(java.awt.event.ActionEvent evt) {
		// Disabled here on the event thread, so a quick second click finds the button grey.
		btnUptNow.setEnabled(false);
		// The sync runs off the event thread so the network wait does not freeze the window; the
		// finally block re-enables the button even when sync throws.
		new Thread() {
			@Override
			public void run() {
				try {
					NTPTimeProcessor.instance().sync();
				} finally {
					btnUptNow.setEnabled(true);
				}
			}
		}.start();
	}

	private void btnHideActionPerformed() {
		// Only hides the window; the process and the timer keep running.
		this.setVisible(false);
	}

	private void trayIconActionPerformed() {
		this.setVisible(true);
	}

	private void btnCloseActionPerformed() {
		// Exiting also stops the timer thread and any sync in progress.
		System.exit(0);
	}

	private void txtIntervalKeyReleased(java.awt.event.KeyEvent evt) {
		String txt = txtInterval.getText();
		// Runs on every key release. Any text that is not a positive integer of up to nine digits
		// without a leading zero clears the whole field, so "0", "05", "1a" and "1000000000" all
		// empty it.
		if (!PTN_INTERVAL.matcher(txt).matches()) {
			txtInterval.setText(null);
			return;
		}
		// Apply is only ever enabled here, never disabled. With a stored 30, typing 3 enables it,
		// and typing back to 30 leaves it enabled.
		if (txt != null && txt.length() > 0) {
			if (Integer.parseInt(txt) != Configuration.getCfgInterval()) {
				btnApply.setEnabled(true);
			}
		}
	}

	private void cbxRunningItemStateChanged(java.awt.event.ItemEvent evt) {
		// Likewise, toggling the box back to its stored state leaves Apply enabled.
		if (Configuration.running() != cbxRunning.isSelected()) {
			btnApply.setEnabled(true);
		}
	}

	// Variables declaration - do not modify
	private javax.swing.JPanel autoUptPanel;
	private javax.swing.JButton btnApply;
	private javax.swing.JButton btnClose;
	private javax.swing.JButton btnHide;
	private javax.swing.JButton btnUptNow;
	private javax.swing.JCheckBox cbxRunning;
	private javax.swing.JLabel lblInterval;
	private javax.swing.JLabel lblVersion;
	private javax.swing.JList<String> logList;
	private javax.swing.JScrollPane logPane;
	private javax.swing.JTextField txtInterval;
	// End of variables declaration

	private javax.swing.DefaultListModel<String> logModel = new javax.swing.DefaultListModel<String>();
	/**
	 * Stays null when the platform has no system tray.
	 */
	private java.awt.TrayIcon trayIcon = null;

	private void jbInit() throws Exception {
	}
}
