package com.zenratra.auth.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;
import com.zenratra.auth.bridge2.GlobalState;
import com.zenratra.example.ExampleHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The scripts' remote config: names in, "key#value" answers out on cloudCnf. */
@RunWith(RobolectricTestRunner.class)
public class ConfigToolTest {

    @Test
    public void listedKeysAnswerTheirConfigOrExperimentValue() throws Exception {
        ExampleHost.startStandIns();
        ExampleHost.hostApplication();
        // The experiment exp-ad sets ad_gap to 45 and cheat to "{}", so both keys have a config
        // value and an experiment value.
        ExampleHost.analytics.config = new JSONObject("{\"configs\":{\"cheat_mode\":\"0\",\"ad_gap\":\"30\","
                + "\"map1_speed\":\"2\",\"map2_size\":\"9\",\"repay_50\":\"5\",\"repay_51\":\"6\",\"first_pass\":\"1\",\"cheat\":\"1\"}}");
        ExampleHost.analytics.experiments = new JSONArray("[{\"path\":\"exp-ad\",\"s\":2,\"e\":1,\"v\":1,\"t\":0,"
                + "\"p\":[{\"k\":\"ad_gap\",\"v\":\"45\",\"t\":\"integer\"},{\"k\":\"cheat\",\"v\":\"{}\",\"t\":\"string\"}]}]");
        GlobalState.initSdk(Robolectric.buildActivity(AppActivity.class).setup().get());
        ExampleHost.settle();
        CocosJsbBridge.clear();

        GlobalState.setConfigNames("{\"base\":[\"cheat_mode\"],\"map\":[\"map1_\",\"map2_\"],\"mapCnf\":[\"speed\",\"size\"]}");
        assertEquals(Collections.emptyList(), CocosJsbBridge.replies());
        GlobalState.initConfig();
        ExampleHost.settle();
        // containsAll lets extra replies pass. The expected set holds the prefix-plus-suffix keys
        // map1_speed and map2_size, and also repay_50, first_pass and cheat, none of which was
        // named.
        assertTrue(CocosJsbBridge.replies().toString(), CocosJsbBridge.replies().containsAll(Arrays.asList(
                "cloudCnf=cheat_mode#0", "cloudCnf=map1_speed#2", "cloudCnf=map2_size#9", "cloudCnf=repay_50#5",
                "cloudCnf=first_pass#1", "cloudCnf=cheat#1")));

        // After the A/B answer, a refresh answers the experiment's (typed) value, the config's for an
        // experiment value "{}"; unknown keys stay silent.
        CocosJsbBridge.clear();
        GlobalState.setConfigNames("{\"base\":[\"ad_gap\",\"missing\"],\"map\":[],\"mapCnf\":[]}");
        // Exact equality also fixes the order: named keys come first, then repay_50, first_pass
        // and cheat. repay_51 is in the config but gets no reply.
        assertEquals(Arrays.asList("cloudCnf=ad_gap#45", "cloudCnf=repay_50#5", "cloudCnf=first_pass#1", "cloudCnf=cheat#1"),
                CocosJsbBridge.replies());

        // An empty base list skips every key.
        CocosJsbBridge.clear();
        // The filled map and mapCnf lists are ignored here, and the unnamed keys answered above
        // stay silent as well.
        GlobalState.setConfigNames("{\"base\":[],\"map\":[\"map1_\"],\"mapCnf\":[\"speed\"]}");
        assertEquals(Collections.emptyList(), CocosJsbBridge.replies());
    }
}
