package com.galnevel;

import com.galnevel.ui.NtpMainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListModel;

/** Starts the program on a test copy of cfg/ezntp.ini and works its window as a user would. */
class Gui {

	static final File CFG = new File("cfg/ezntp.ini");

	static NtpMainFrame start(String ini) throws Exception {
		CFG.getParentFile().mkdirs();
		Files.write(CFG.toPath(), ini.getBytes(StandardCharsets.UTF_8));
		Main.main(new String[0]);
		return waitFor(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof NtpMainFrame && frame.isShowing()) {
					return (NtpMainFrame) frame;
				}
			}
			return null;
		});
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		EventQueue.invokeLater(future);
		return future.get();
	}

	/** Polls the task on the event thread for up to 20 s until it gives something other than null or false. */
	static <T> T waitFor(Callable<T> task) throws Exception {
		for (int i = 0; i < 200; i++) {
			T result = onEdt(task);
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** The first component of the type, with the text where one is given. */
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			String label = c instanceof AbstractButton ? ((AbstractButton) c).getText()
					: c instanceof JLabel ? ((JLabel) c).getText() : null;
			if (type.isInstance(c) && (text == null || text.equals(label))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void click(Container root, String text) {
		EventQueue.invokeLater(() -> find(root, AbstractButton.class, text).doClick());
	}

	/** The message list; called on the event thread. */
	static List<String> messages(Container root) {
		ListModel<?> model = find(root, JList.class, null).getModel();
		String[] list = new String[model.getSize()];
		for (int i = 0; i < list.length; i++) {
			list[i] = (String) model.getElementAt(i);
		}
		return Arrays.asList(list);
	}

	/** Waits for a message that starts with the prefix, after the first skip messages, and returns it. */
	static String waitForMessage(Container root, int skip, String prefix) throws Exception {
		return waitFor(() -> {
			List<String> list = messages(root);
			for (String msg : list.subList(Math.min(skip, list.size()), list.size())) {
				if (msg.startsWith(prefix)) {
					return msg;
				}
			}
			return null;
		});
	}

	/** Waits for a message dialog, closes it and returns its message. */
	static Object closeDialog() throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					w.dispose();
					return find(w, JOptionPane.class, null).getMessage();
				}
			}
			return null;
		});
	}
}
