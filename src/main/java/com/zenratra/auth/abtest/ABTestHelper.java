/*
 * Loads experiment parameters at startup and keeps them refreshed. The cached experiments are read
 * from disk first, then a request is posted to the main-thread handler right away, and a Timer
 * keeps starting forced requests at a fixed period. A failed request is retried through
 * scheduleRequest with a count that falls from 4 toward 0, while failure code 2001 ends the
 * retries and switches to a 5-minute Timer instead. A successful response notifies the registered
 * ConfigUpdateListener. The timer field is shared between setup and the failure callbacks, so
 * startRefreshTimer is synchronized and always cancels the running Timer before creating a new
 * one.
 */
package com.zenratra.auth.abtest;

import android.content.Context;

import com.zenratra.auth.common.LogFormatter;
import com.zenratra.auth.util.Logger;
import com.zenratra.auth.common.MainThreadHandler;
import com.zenratra.auth.listener.ConfigUpdateListener;
import com.zenratra.auth.util.ConfigLoader;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * AB实验接口加载
 */

public class ABTestHelper {

    private static final String TAG = "YFemoeABTestHelper ";

    private Context context;

    //  配置更新监听
    ConfigUpdateListener updateListener;

    //  当前的定时刷新，新的定时器替换它
    private Timer timer;

    /**
     * Carries one attempt's arguments; on failure the next attempt is scheduled with retryCount
     * minus one, so the count travels along the chain.
     */
    private class ABTestRequestTask implements Runnable {
        final JSONObject params;
        final boolean forceRefresh;
        final int retryCount;

        ABTestRequestTask(JSONObject params, boolean forceRefresh, int retryCount) {
            this.params = params;
            this.forceRefresh = forceRefresh;
            this.retryCount = retryCount;
        }

        @Override
        public void run() {
            Logger.debug(TAG + "开始一个请求ab测试配置任务");
            ABTestRequester requester = new ABTestRequester();
            requester.request(null, params, forceRefresh, new ABTestRequestCallback());
        }

        private class ABTestRequestCallback implements ABTestCallback {
            @Override
            public void onSuccess(Object result) {
                handleResponse((Map) result);
            }

            @Override
            public void onFailure(int code, String msg) {
                // 返回码2001时，改为定时重新请求
                if (code == 2001) {
                    // Code 2001 ends retries and replaces the running Timer with one requesting
                    // every 5 minutes (300000 ms).
                    startRefreshTimer(params, 300000L);
                    return;
                }
                // 重试
                Logger.debug(TAG + "code:" + code + "请求ABLog错误，重试" + msg);
                scheduleRequest(params, retryCount - 1, forceRefresh);
            }

            /**
             * The response map is only logged here; the listener is called with no arguments.
             */
            public void handleResponse(Map<String, Object> result) {
                Logger.debug("当前请求并更新完成的配置" + LogFormatter.formatMap(result));
                if (null != updateListener) {
                    updateListener.onAbTestUpdate();
                } else {
                    Logger.debug("当前请求配置更新监听为null");
                }
            }
        }
    }

    /**
     * 如果等待请求，添加到handler延迟执行操作
     */
    final void scheduleRequest(JSONObject params, int times, boolean forceRefresh) {
        // Retry trace: count 4 runs at once, 3, 2 and 1 each wait 20 s, 0 waits 5 minutes, and a
        // failure at 0 passes -1, which stops here, so one chain makes at most five attempts.
        if (times < 0) return;

        long delay;

        if (times == 0) {
            delay = 300000L;
        } else if (times == 4) {
            delay = 0;
        } else {
            delay = 20000L;
        }

        Logger.debug(TAG + "当前请求重试次数:" + times + " 当前请求等待时间:" + (delay / 1000) + "秒");

        // 到时间执行
        ABTestRequestTask task = new ABTestRequestTask(params, forceRefresh, times);
        // Calls from the Timer thread also end up here, so every request is started from the
        // handler rather than from the thread that asked for it.
        MainThreadHandler.getInstance().postDelayed(task, delay);
    }

    /**
     * 开始请求倒计时，时间到了请求
     */
    final synchronized void startRefreshTimer(final JSONObject params, long timerDelay) {
        if (timer != null) timer.cancel();
        timer = new Timer();

        // 定时器任务
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Logger.debug("倒计时结束，重新请求AB测试参数");
                scheduleRequest(params, 4, true);
            }
        };

        // 计时器计时
        if (timerDelay == 0) {
            // A delay of 0 stands for the default period of 14400000 ms, which is 4 hours.
            timerDelay = 14400000L;
        }
        Logger.debug("开始倒计时，循环定时请求时间" + timerDelay);
        // The first run waits the same delay as the repeats. Each run starts a forced request with
        // the full retry count of 4, and every call cancels the previous Timer.
        timer.schedule(task, timerDelay, timerDelay);
    }

    public void initialize(Context c, ConfigUpdateListener updateListener) {
        context = c;
        this.updateListener = updateListener;
        ExperimentCacheManager.getInstance().loadFromDiskCache(); //  先尝试加载本地缓存
        try {
            JSONObject params = ConfigLoader.load(c);
            // The first request goes out at once even when params is null, but the periodic Timer
            // starts only for non-null params.
            scheduleRequest(params, 4, false);
            if (params != null) {
                // timerDelay = 0 设置为默认刷新时间
                startRefreshTimer(params, 0);
            }
        } catch (Exception ex) {
            // A failure while loading params leaves the disk cache loaded above in place.
            ex.printStackTrace();
        }
    }
}
