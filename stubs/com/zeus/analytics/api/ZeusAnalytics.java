// Stand-in for the Zeus platform SDK's analytics; not the real SDK.
package com.zeus.analytics.api;

import com.zeus.analytics.api.entity.PropsInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints each reported event and keeps it, in order, as "method arg ..." for tests to read.
 */
public class ZeusAnalytics {

    private static final ZeusAnalytics instance = new ZeusAnalytics();

    private final List<String> reports = new ArrayList<>();

    public static ZeusAnalytics getInstance() {
        return instance;
    }

    /** A copy of the events reported so far, oldest first. */
    public synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }

    public synchronized void clear() {
        reports.clear();
    }

    private synchronized void report(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            line.append(line.length() == 0 ? "" : " ").append(part);
        }
        System.out.println("ZeusAnalytics " + line);
        reports.add(line.toString());
    }

    public void startNewUserGuide(int guideNum) {
        report("startNewUserGuide", guideNum);
    }

    public void endNewUserGuide(int guideNum) {
        report("endNewUserGuide", guideNum);
    }

    public void propsConsume(String scene, String reason, List<PropsInfo> propsInfoList) {
        report("propsConsume", scene, reason, propsInfoList);
    }

    public void propsGet(String scene, String reason, List<PropsInfo> propsInfoList) {
        report("propsGet", scene, reason, propsInfoList);
    }

    public void startPlayingGame() {
        report("startPlayingGame");
    }

    public void onUnlockLevel(String levelId) {
        report("onUnlockLevel", levelId);
    }

    public void onLevelStart(String levelId, String info) {
        report("onLevelStart", levelId, info);
    }

    public void onLevelGiveUp(String levelId) {
        report("onLevelGiveUp", levelId);
    }

    public void onLevelFailed(String levelId) {
        report("onLevelFailed", levelId);
    }

    public void onLevelFinish(String levelId) {
        report("onLevelFinish", levelId);
    }
}
