/*
 * The start: boots the app from its manifest in Robolectric with the stand-ins of this folder and
 * runs the steps given in the system property "steps" (a file with one step a line, or steps
 * separated by ';'), printing the screen after each; -Dlog=true prints the app's log too. Not part of the test run (its name is no
 * test's); README shows the command.
 */
package com.ixvano.android.stubs;

import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.MonthDay;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OsvStart {

    @Test
    public void start() throws Exception {
        String steps = System.getProperty("steps", "launch");
        List<String> lines = new File(steps).isFile() ? Files.readAllLines(new File(steps).toPath())
                : Arrays.asList(steps.split(";"));
        if (Boolean.getBoolean("log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        Device device = new Device(System.out);
        try {
            device.settle();
            for (String line : lines) {
                String step = line.trim();
                if (step.isEmpty() || step.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + step);
                try {
                    run(device, step.split("\\s+"));
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    System.out.println("  (" + e.getMessage() + ")");
                }
                device.print();
            }
        } finally {
            device.stop();
        }
    }

    private static void run(Device device, String[] w) throws Exception {
        switch (w[0]) {
            case "launch":
                device.launch();
                break;
            case "click":
                device.click(w[1]);
                break;
            case "menu":
                device.menu(w[1]);
                break;
            case "permission":
                device.permission("grant".equals(w[1]));
                break;
            case "back":
                device.back();
                break;
            case "home":
                device.home();
                break;
            case "broadcast":
                Intent intent = new Intent(w[1]);
                for (int i = 2; i < w.length; i++) {
                    String[] kv = w[i].split("=", 2);
                    intent.putExtra(kv[0], kv[1]);
                }
                device.broadcast(intent);
                break;
            case "push":
                device.push(hex(w[1]), hex(w[2]));
                break;
            case "alarm":
                if (!device.alarm(Integer.parseInt(w[1]))) {
                    System.out.println("  (no pending alarm " + w[1] + ")");
                }
                break;
            case "notification":
                if (!device.notification(Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : -1)) {
                    System.out.println("  (no notification " + w[1] + " to tap)");
                }
                break;
            case "boot":
                device.boot();
                break;
            case "wait":
                device.passTime(w.length > 1 ? Long.parseLong(w[1]) : 0);
                break;
            case "server":
                if ("stall".equals(w[1])) {
                    device.server.setStallAfter(Integer.parseInt(w[2]));
                    break;
                }
                if ("revoked".equals(w[1])) {
                    device.server.revokeCertificate();
                    break;
                }
                device.server.setDown("down".equals(w[1]));
                device.server.setOfferUpdate("update".equals(w[1]));
                break;
            case "network":
                device.network(w[1]);
                break;
            case "policy":
                device.policy(policy(w));
                break;
            case "user":
                device.secondaryUser();
                break;
            default:
                System.out.println("  (unknown step)");
        }
    }

    /** policy automatic|windowed START END|postpone|none [freeze MM-DD MM-DD] */
    private static SystemUpdatePolicy policy(String[] w) throws Exception {
        SystemUpdatePolicy policy;
        int next = 2;
        switch (w[1]) {
            case "automatic":
                policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
                break;
            case "windowed":
                policy = SystemUpdatePolicy.createWindowedInstallPolicy(Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                next = 4;
                break;
            case "postpone":
                policy = SystemUpdatePolicy.createPostponeInstallPolicy();
                break;
            default:
                return null;
        }
        if (w.length > next + 2 && "freeze".equals(w[next])) {
            policy.setFreezePeriods(Collections.singletonList(new FreezePeriod(
                    MonthDay.parse("--" + w[next + 1]), MonthDay.parse("--" + w[next + 2]))));
        }
        return policy;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
