/*
 * Keeps the local clock aligned with an NTP server. A lazily created singleton starts a background
 * timer thread from its constructor; the thread loops while the configuration reports running and
 * calls sync once per configured interval, except during a trading phase. sync wraps syncTime,
 * which queries the server that answered last time, or else walks the configured server list until
 * one replies. It then reads the offset and, when it is nonzero, writes the corrected local time
 * through a JNA wrapper. Results and errors go to the log and, once setMainFrame has attached a
 * window, to that window's message list.
 */
package com.galnevel.ntp;

import com.galnevel.config.Configuration;
import com.galnevel.jna.WindowsSetSystemTime;
import com.galnevel.ui.NtpMainFrame;
import com.sun.jna.Native;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.log4j.Logger;

/**
 * NTP时间互联网同步处理
 */
public class NTPTimeProcessor {

    private static Logger log = Logger.getLogger(NTPTimeProcessor.class.getSimpleName());

    /**
     * Milliseconds the timer sleeps between interval checks, so a due sync can start up to about
     * one second late.
     */
    private final static int CHECK_INTERVAL = 1000;
    // 服务器与本地的时间差在此范围内，则不更新系统时间
    private final static int MINIMAL_TIME_GAP = 1;

    /**
     * Created on the first instance() call; creating it also launches the timer thread.
     */
    private static NTPTimeProcessor instance = null;

    public static NTPTimeProcessor instance() {
        if (instance == null) {
            instance = new NTPTimeProcessor();
        }
        return instance;
    }

    /**
     * Both formats are used only inside syncTime, which holds the instance lock, so
     * SimpleDateFormat is never shared by two threads at once.
     */
    private DateFormat df_date = DateFormat.getDateInstance(DateFormat.SHORT);
    private SimpleDateFormat df_time = new SimpleDateFormat("HH:mm:ss.SSS");
    private static Pattern patternTime = Pattern.compile("([0-9]{2}:[0-9]{2}:[0-9]{2}[.][0-9]{2})[0-9]");

    /**
     * Server that answered last; null means the next sync walks the whole configured list.
     */
    private InetAddress svrAddr;
    private NTPUDPClient client;
    private NTPTimer timer;
    // 用于向界面发送消息
    private NtpMainFrame mainFrame;

    /**
     * The timer must be built after the client, because the NTPTimer constructor sets the client's
     * timeout; start comes last so the thread sees every field set.
     */
    private NTPTimeProcessor() {
        svrAddr = null;
        client = new NTPUDPClient();
        timer = new NTPTimer();
        mainFrame = null;
        start();
    }

    public void setMainFrame(NtpMainFrame nmf) {
        this.mainFrame = nmf;
    }

    /**
     * Spawns a thread only while no loop is running; run re-checks under the same lock, so a
     * second thread launched before the first sets running returns at once.
     */
    public synchronized void start() {
        if (!timer.running) {
            new Thread(timer, "NTP-Timer").start();
        }
    }

    /**
     * Catches Throwable so that one failed sync reaches the log and the window without ending the
     * timer loop or the caller's thread.
     */
    public void sync() {
        try {
            syncTime();
        } catch (Throwable t) {
            String msg = "同步时间时发生异常: " + t.getMessage();
            sendMessageToUI(msg);
            log.error(msg);
        }
    }

    private synchronized void syncTime() {
        TimeInfo ti = null;

        // Example: with the list [a, b, c], if a fails to resolve and b times out while c replies,
        // c is cached and later syncs query only c until it fails.
        if (svrAddr == null) {
            List<String> list = Configuration.getServerList();
            for (String server : list) {
                InetAddress addr = getAddr(server);
                if (addr == null) {
                    continue;
                }

                ti = getTimeInfo(addr);
                if (ti == null) {
                    continue;
                }

                svrAddr = addr;
                break;
            }
        } else {
            ti = getTimeInfo(svrAddr);
        }

        // Reached when the list is empty, every server failed, or the cached server failed;
        // clearing the cache forces a fresh walk next time.
        if (ti == null) {
            svrAddr = null;
            sendMessageToUI("无法连接时间服务器");
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("本地时间:");
        Date localTime_log = new Date(System.currentTimeMillis());
        sb.append(df_date.format(localTime_log) + " " + df_time.format(localTime_log) + "; ");

        // computeDetails derives the offset in milliseconds from the NTP timestamps; a positive
        // value means the server is ahead, that is, the local clock is slow.
        ti.computeDetails();
        long gap = ti.getOffset();
        Date svrTime = new Date(System.currentTimeMillis() + gap);
        sb.append("服务器时间:");
        String date = df_date.format(svrTime);
        String time = df_time.format(svrTime);

        // With a threshold of 1, any nonzero offset changes the clock: 0 is skipped, while -3 sets
        // the clock 3 ms back.
        if (gap >= MINIMAL_TIME_GAP || gap <= -MINIMAL_TIME_GAP) {
            setSystemTime(gap);

        }
        sb.append(date).append(" ").append(time);
        // The log threshold only picks the wording. With a threshold of 50 and a gap of 30, the
        // clock is still adjusted but the message reports no difference.
        if (gap > Configuration.getLogTimeGap()) {
            sb.append(", 本地比服务器慢").append(gap).append("毫秒; ");
        } else if (gap < -Configuration.getLogTimeGap()) {
            sb.append(", 本地比服务器快").append(-gap).append("毫秒; ");
        } else {
            sb.append(", 没有时间差; ");
        }
        sb.append("更新时间后，当前为:");
        // Read again after the adjustment so the message shows the new local time.
        localTime_log = new Date(System.currentTimeMillis());
        sb.append(df_date.format(localTime_log) + " " + df_time.format(localTime_log) + "; ");
        log.info(sb.toString());
        sendMessageToUI(sb.toString());
    }

    /**
     * Adds the gap to the current time again, so time spent since the offset was measured is
     * included, then splits the result into calendar fields in the JVM's default time zone for
     * SetLocalTime.
     */
    private void setSystemTime(long gap) {
        // 转换为系统时间
        Calendar cal = Calendar.getInstance();
        // 将毫秒调整到正确的值
        cal.setTimeInMillis(System.currentTimeMillis() + gap);
        short year = (short) (cal.get(Calendar.YEAR));
        // 月份从0开始，表示1月
        short month = (short) (cal.get(Calendar.MONTH) + 1);
        short day = (short) (cal.get(Calendar.DAY_OF_MONTH));
        short hour = (short) (cal.get(Calendar.HOUR_OF_DAY));
        short minute = (short) (cal.get(Calendar.MINUTE));
        short second = (short) (cal.get(Calendar.SECOND));
        // 此字段为毫秒的值
        short millisecond = (short) (cal.get(Calendar.MILLISECOND));
        WindowsSetSystemTime wss = new WindowsSetSystemTime();
        boolean succeeded = wss.SetLocalTime(year, month, day, hour, minute, second, millisecond);
        if (succeeded) {
            log.info("更新系统时间成功");
        } else {
            // A failure is only logged, with the native error code, and is not sent to the window.
            log.info("更新系统时间失败，错误码" + Native.getLastError());
        }
    }

    /**
     * Messages are dropped while no frame has been attached.
     */
    private void sendMessageToUI(String msg) {
        if (mainFrame != null) {
            mainFrame.addMessage(msg);
        }
    }

    /**
     * Returns null on an unknown host so the caller moves on to the next server; the lookup time
     * is logged at debug level.
     */
    private InetAddress getAddr(String server) {
        long time = System.currentTimeMillis();
        try {
            InetAddress addr = InetAddress.getByName(server);
            log.debug("Got address by name " + addr + " " + (System.currentTimeMillis() - time) + "ms");
            sendMessageToUI("尝试连接服务器" + server);
            return addr;
        } catch (UnknownHostException ex) {
            String msg = "无法连接时间服务器" + server + ", " + ex.getMessage();
            log.warn(msg);
            sendMessageToUI(msg);
            return null;
        }
    }

    /**
     * A timeout surfaces as an IOException, so a silent server also yields null here.
     */
    private TimeInfo getTimeInfo(InetAddress addr) {
        long time = System.currentTimeMillis();
        try {
            TimeInfo info = client.getTime(addr);
            log.debug("Time received from " + addr + " " + (System.currentTimeMillis() - time) + "ms");
            return info;
        } catch (IOException ex) {
            String msg = "与服务器" + addr + "同步时间失败, " + ex.getMessage();
            log.warn(msg);
            sendMessageToUI(msg);
            return null;
        }
    }

    /**
     * 定时更新时间
     *
     */
    private class NTPTimer implements Runnable {
        /**
         * Volatile because start reads the flag while run clears it at the end without the lock.
         */
        private volatile boolean running;

        private NTPTimer() {
            running = false;
            // The timeout is read once, so later configuration changes do not affect it.
            client.setDefaultTimeout(Configuration.getNTPTimeout());
        }

        @Override
        public void run() {
            // Checked and set under start()'s lock, so two threads started close together
            // never both run the loop.
            synchronized (NTPTimeProcessor.this) {
                if (running) {
                    log.info("Timer is already started");
                    return;
                }
                // Returns without setting running, so a later start can launch the loop again.
                if (!Configuration.running()) {
                    // 当前为非运行状态，不启动定时更新
                    return;
                }
                running = true;
            }
            log.info("New thread " + Thread.currentThread().getName() + " started");

            sendMessageToUI("启动自动更新");

            // -1 makes the first measured gap huge, so the first pass syncs immediately.
            long lastUptTime = -1;
            try {
                while (Configuration.running()) {
                    long gap = System.currentTimeMillis() - lastUptTime;
                    // The absolute value treats a backward clock jump as elapsed time: a last
                    // update at 10000 with the clock now at 4000 counts as 6000 ms.
                    if (gap < 0) {
                        gap = -gap;
                    }
                    if (gap >= Configuration.getNTPInterval()) {
                        // 在交易时段不更新
                        if (!Configuration.isTradingPhase()) {
                            sync();
                        }
                        // Updated even when the trading phase skipped the sync, so the next
                        // attempt waits a full interval.
                        lastUptTime = System.currentTimeMillis();
                    }

                    try {
                        // An interrupt only cuts the sleep short; the loop ends only when the
                        // configuration stops running.
                        Thread.sleep(CHECK_INTERVAL);
                    } catch (InterruptedException ie) {
                    }
                }
            } catch (Throwable t) {
                log.error("", t);
            }
            sendMessageToUI("停止自动更新");

            // Cleared last so a later start can spawn a new loop.
            running = false;
            log.info("Thread " + Thread.currentThread().getName() + " stopped");
        }

    }
}
