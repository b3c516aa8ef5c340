package com.miraro.chatbot.core.handler;

import com.miraro.chatbot.model.PingObj;
import com.miraro.chatbot.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pings one host with the system ping (4 packets, bounded in time), fills a PingObj and reports it
 * through SendPingTask and SendPingCallbackTask. run() is called on the init thread.
 */
public class PingTask implements Runnable {
    private static final Pattern LOSS = Pattern.compile("([\\d.]+)% packet loss");
    // "rtt min/avg/max/mdev = a/b/c/d ms"; busybox prints "round-trip min/avg/max = a/b/c ms"
    private static final Pattern RTT = Pattern.compile("= ([\\d.]+)/([\\d.]+)/([\\d.]+)(?:/([\\d.]+))? ms");

    private String hostIP = "";

    public PingTask() {
    }

    public void setHostIP(String hostIP) {
        this.hostIP = hostIP;
    }

    @Override
    public void run() {
        try {
            PingObj obj = new PingObj(hostIP);
            try {
                obj.GetNetworkInfo();
            } catch (Exception e) {
                obj.AddErrorDetail(e.toString() + "\n");
            }
            Log.o().out1("SendPingTask begin  2. ping " + hostIP);
            ping(obj);
            Log.o().out1("SendPingTask begin  5. " + obj.toString());
            new SendPingTask(obj).run();
            new SendPingCallbackTask(obj).run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ping(PingObj obj) {
        Process process = null;
        try {
            // -w bounds the whole run: it blocks the init thread
            process = new ProcessBuilder("ping", "-c", "4", "-W", "2", "-w", "10", hostIP).start();
            process.waitFor();
            Log.o().out1("SendPingTask begin  3. ping done");
            String out = read(process.getInputStream());
            obj.AddDetail(out);
            obj.AddErrorDetail(read(process.getErrorStream()));

            Matcher loss = LOSS.matcher(out);
            if (loss.find()) {
                obj.packet_loss_rate = loss.group(1);
            }
            Matcher rtt = RTT.matcher(out);
            if (rtt.find()) {
                obj.mintime = rtt.group(1);
                obj.avgtime = rtt.group(2);
                obj.maxtime = rtt.group(3);
                if (rtt.group(4) != null) {
                    obj.mdevtime = rtt.group(4);
                }
            }
            Log.o().out1("SendPingTask begin  4. loss " + obj.packet_loss_rate + " avg " + obj.avgtime);
        } catch (Exception e) {
            obj.AddErrorDetail(e.toString() + "\n");
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Reads what the finished process wrote, one line each with "\n".
     */
    private static String read(InputStream in) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (Exception e) {
            sb.append(e.toString()).append("\n");
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
