/*
 * Starts the Swing client on the event dispatch thread: it installs the Windows look and feel with
 * one uniform font, loads the configuration file, shows the main frame and then hands that frame
 * to the NTP time processor. A failure in any of these steps shows an error dialog and ends the
 * process with status -1.
 */
package com.galnevel;

import com.galnevel.config.Configuration;
import com.galnevel.ntp.NTPTimeProcessor;
import com.galnevel.ui.NtpMainFrame;

import java.awt.EventQueue;
import java.awt.Font;
import java.io.FileNotFoundException;
import java.util.Enumeration;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.FontUIResource;

/**
 * @描述：程序主方法入口。
 */
public class Main {

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Runs before any component is created, so the look and feel and font defaults
					// apply to the frame built below.
					installSkin();
					Configuration.load();
					NtpMainFrame nmf = new NtpMainFrame();
					nmf.setVisible(true);
					NTPTimeProcessor.instance().setMainFrame(nmf);
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
					String msg = "配置文件不存在";
					JOptionPane.showMessageDialog(null, msg, "错误", JOptionPane.ERROR_MESSAGE);
					System.exit(-1);
				} catch (Throwable t) {
					t.printStackTrace();
					String msg = "初始化错误: " + t.getMessage();
					JOptionPane.showMessageDialog(null, msg, "错误", JOptionPane.ERROR_MESSAGE);
					System.exit(-1);
				}
			}
		});
	}

	private static void installSkin() throws 
			UnsupportedLookAndFeelException, IllegalAccessException, 
			InstantiationException, ClassNotFoundException {
		UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		FontUIResource font = new FontUIResource("宋体", Font.PLAIN, 12);
		Enumeration<Object> enu = UIManager.getDefaults().keys();

		while (enu.hasMoreElements()) {
			Object key = enu.nextElement();
			Object value = UIManager.get(key);
			// Only entries that already hold a font resource are replaced, so every default font
			// becomes the same plain 12-point face.
			if (value instanceof FontUIResource) {
				UIManager.put(key, font);
			}
		}
	}
}
