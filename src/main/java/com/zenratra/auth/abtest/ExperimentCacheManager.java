/*
 * Keeps the live experiment cache and its persisted copy under one preference key. The live map is
 * keyed by parameter key and points at the experiment that owns that key, while the merge helpers
 * work on maps keyed by experiment path. A new config goes through mergeNewConfig: the new and
 * stored JSON strings become path maps, mergeExperiments combines them, mapToJson writes the
 * result back in the same JSON shape, and parseAndSaveConfig reloads the live map from it and
 * stores it. loadFromDiskCache fills the live map from the stored string, and getExperimentValue
 * reads it.
 */
package com.zenratra.auth.abtest;

import android.text.TextUtils;

import com.zenratra.auth.common.LogFormatter;
import com.zenratra.auth.util.Logger;
import com.zenratra.auth.model.Experiment;
import com.zenratra.auth.request.PreferenceStore;
import com.zenratra.auth.net.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentCacheManager {

    private static final String TAG = "YFABTestCacheManager";

    private JSONArray history = null;

    /**
     * Keyed by parameter key, not by path; its contents are replaced only through loadConfig.
     */
    public ConcurrentHashMap<String, Experiment> experiments = new ConcurrentHashMap<String, Experiment>();

    private ExperimentCacheManager() {
    }

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created lazily, and the JVM's class initialization guarantees it is created once even when
     * threads race.
     */
    private static abstract class SingletonHolder {
        private static final ExperimentCacheManager INSTANCE = new ExperimentCacheManager();
    }

    // 静态内部类单例
    public static ExperimentCacheManager getInstance() {
        return ExperimentCacheManager.SingletonHolder.INSTANCE;
    }



    /*
     根据name key值获取对应的整个实验对象
     */
    private Experiment getExperiment(String key) {

        // ConcurrentHashMap rejects null keys with a NullPointerException, so a null key is
        // answered before containsKey is reached.
        if (key == null || !experiments.containsKey(key))
            return null;
        return experiments.get(key);
    }

    // AB变量读取方式1：根据 变量名称 取值
    public Object getExperimentValue(String paramKey, final Object defaultValue) {
        // An empty name, an unknown key and an expired experiment all return null; defaultValue is
        // used only inside Experiment.getValue.
        if (TextUtils.isEmpty(paramKey)) {
            Logger.debug(TAG + String.format("experiment param name：%s，试验参数名不正确，试验参数名必须为非空字符串！", paramKey));
            return null;
        }

        if (defaultValue != null) {
            Logger.debug(TAG + "getExperimentVariableValue param name: " + paramKey
                    + " , type: " + defaultValue.getClass());
        }

        Experiment exp = getExperiment(paramKey);

        // 没找到
        if (exp == null) {
            Logger.debug(TAG + "getExperimentValue return null 实验不存在");
            return null;
        }

        // 过期直接返回 null
        if (exp.isExpired()) {
            Logger.debug(TAG + "getExperimentValue checkExperimentTime 实验过期 return null");
            return null;
        }

        // 获取具体的值
        Object value = exp.getValue(paramKey, defaultValue);
        if (value != null) {
            Logger.debug(TAG + "getExperimentValue success and type: "
                    + value.getClass() + " ,value: " + value.toString());
        }
        return value;
    }

    /**
     * Adds to experimentMap in place rather than returning a map, so anything added before an
     * exception stays in it.
     */
    private void parseExperiments(String experiments, ConcurrentHashMap<String, Experiment> experimentMap) {
        JSONArray expValue = null;
        try {
            expValue = new JSONArray(experiments);
            Experiment exp;
            if (expValue.length() > 0) {
                JSONObject experiment = null;
                for (int i = 0; i < expValue.length(); i++) {
                    experiment = expValue.optJSONObject(i);
                    if (experiment == null) continue;

                    exp = new Experiment();
                    exp.path = experiment.optString("path");

                    // An entry with an empty path ends the loop, so entries after it in the array
                    // are not read at all.
                    if (TextUtils.isEmpty(exp.path))
                        break;

                    // The short names s, e, v and t fill status, exist, version and time;
                    // mapToJson writes the same names back.
                    exp.status = experiment.optInt("s");
                    exp.exist = experiment.optInt("e");
                    exp.version = experiment.optLong("v");
                    exp.time = experiment.optLong("t");
                    // 解析 p 参数列表
                    JSONArray params = experiment.optJSONArray("p");
                    // 设置 value 值
                    if (params != null && params.length() > 0) {
                        Map<String, Experiment.ExperimentParam> map = new HashMap<String, Experiment.ExperimentParam>();
                        for (int j = 0; j < params.length(); j++) {
                            JSONObject param = params.optJSONObject(j);
                            Experiment.ExperimentParam p = new Experiment.ExperimentParam();
                            p.type = param.optString("t");
                            p.key = param.optString("k");
                            p.value = param.optString("v");
                            // The experiment's own param map gets every parameter, even those not
                            // placed in the cache.
                            map.put(p.key, p);
                            // 当前参数key不存在
                            if (!experimentMap.containsKey(p.key)) {
                                // 如果当前的试验开启，并且命中了，才放入缓存中
                                if (exp.status == 2 && exp.exist == 1) {
                                    Logger.debug("当前参数key不存在，直接添加到缓存map:" + p.key);
                                    // Example: if experiments A and then B both list key k with
                                    // s=2 and e=1, k maps to A; if A has s=1, A does not claim k,
                                    // so B gets it.
                                    experimentMap.put(p.key, exp);
                                } else {
                                    Logger.debug("当前实验未开启，或者未命中，不取key值" + p.key);
                                }
                            } else { // 当前参数key已存在，不再添加
                                Logger.debug("当前参数key存在，不继续添加" + p.key);
                            }
                        }
                        // The experiment already put into experimentMap is this same object, so
                        // those entries see the full param map.
                        exp.params = map;
                    } else {// 当前对应的实验的参数列表为空
                        Logger.debug("当前对应的实验的参数列表为空");
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(TAG + " parseCache error " + ex.getMessage());
        }
    }

    /**
     * Builds a fresh parameter-keyed map from a string of the form {"experiments": ...}, makes the
     * live cache match it and returns it.
     */
    public ConcurrentHashMap<String, Experiment> loadConfig(String experiments) {
        ConcurrentHashMap<String, Experiment> experimentMap = new ConcurrentHashMap<String, Experiment>();

        if (TextUtils.isEmpty(experiments)) {
            this.experiments.clear();
            return experimentMap;
        }

        try {
            JSONObject obj = new JSONObject(experiments);
            String expValue = obj.optString("experiments");
            if (TextUtils.isEmpty(expValue)) {
                this.experiments.clear();
                return experimentMap;
            }
            parseExperiments(expValue, experimentMap);
        } catch (Exception ex) {
            ex.printStackTrace();
            // After a malformed string execution continues with an empty or partly filled map, and
            // the live cache is cut down to that below.
            Logger.debug(TAG + "获取缓存中的配置 parseCache is error" + ex.getMessage());
        }

        Logger.debug("当前初始化本地配置缓存" + LogFormatter.formatMap(experimentMap));
        // 覆盖缓存
        this.experiments.putAll(experimentMap);
        // Runs after putAll so that keys in both old and new maps are overwritten in place and
        // never briefly missing for a concurrent reader; only keys absent from the new map are
        // dropped.
        this.experiments.keySet().retainAll(experimentMap.keySet());
        return experimentMap;
    }

    // 读取磁盘缓存的实验数据，转成JSONArray并返回
    public JSONArray getHistoryFromDiskCache() {
        // Returns null when nothing is stored, when "experiments" is empty or when its array is
        // empty; otherwise one entry of path, time, version and exist per object in the array,
        // skipping non-object entries.
        String experiments = PreferenceStore.getInstance().getString("key_experiment_with_distinct_id", "");
        Logger.debug(TAG + "getHistorytestFromDiskCache | experiments:\n" + LogFormatter.format(experiments));
        if (TextUtils.isEmpty(experiments))
            return null;

        JSONArray history = new JSONArray();
        try {
            JSONObject obj = new JSONObject(experiments);
            String expValue = obj.optString("experiments");
            if (TextUtils.isEmpty(expValue))
                return null;
            JSONArray ja = new JSONArray(expValue);
            if (ja.length() <= 0)
                return null;
            for (int i = 0; i < ja.length(); i++) {
                JSONObject experiment = ja.optJSONObject(i);
                JSONObject historyEntry = new JSONObject();
                if (experiment != null) {
                    historyEntry.put("path", experiment.optString("path"));
                    historyEntry.put("time", experiment.optLong("t"));
                    historyEntry.put("version", experiment.optLong("v"));
                    historyEntry.put("exist", experiment.optInt("e"));
                    history.put(historyEntry);
                }
            }
        } catch (Exception ex) {
            // A parse failure returns the entries built so far, an empty array if the outer object
            // itself failed.
            ex.printStackTrace();
            Logger.error(TAG + " getHistorytestFromDiskCache error " + ex.getMessage());
        }
        return history;
    }

    public ConcurrentHashMap<String, Experiment> jsonArrayToMap(String jsonString) {
        // A null result is what mergeExperiments reads as no config at all.
        if (StringUtil.isEmpty(jsonString)) {
            Logger.debug("jsonArrayToMap 当前需要转成map的json为空直接返回");
            return null;
        }
        ConcurrentHashMap<String, Experiment> map = new ConcurrentHashMap<String, Experiment>();
        try {
            JSONObject obj = new JSONObject(jsonString);
            String expValue = obj.optString("experiments");
            // A missing "experiments" field gives an empty string from optString, which JSONArray
            // rejects, so the result is an empty map, not null.
            JSONArray expValueArray = new JSONArray(expValue);
            Experiment exp;
            if (expValueArray.length() > 0) {
                JSONObject experiment = null;
                for (int i = 0; i < expValueArray.length(); i++) {
                    experiment = expValueArray.optJSONObject(i);
                    if (experiment == null) continue;

                    exp = new Experiment();

                    exp.path = experiment.optString("path");

                    // As in parseExperiments, an empty path stops reading the remaining entries.
                    if (TextUtils.isEmpty(exp.path))
                        break;

                    exp.status = experiment.optInt("s");
                    exp.exist = experiment.optInt("e");
                    exp.version = experiment.optLong("v");
                    exp.time = experiment.optLong("t");

                    // 解析 p 参数列表
                    JSONArray params = experiment.optJSONArray("p");
                    // 设置 value 值
                    if (params != null && params.length() > 0) {
                        Map<String, Experiment.ExperimentParam> expParams = new HashMap<String, Experiment.ExperimentParam>();
                        for (int j = 0; j < params.length(); j++) {
                            JSONObject param = params.optJSONObject(j);
                            Experiment.ExperimentParam p = new Experiment.ExperimentParam();
                            p.type = param.optString("t");
                            p.key = param.optString("k");
                            p.value = param.optString("v");
                            expParams.put(p.key, p);
                        }
                        exp.params = expParams;
                    }
                    // Every experiment is kept here whatever its s and e values, keyed by path; a
                    // later entry with the same path replaces the earlier one.
                    map.put(exp.path, exp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Only JSONException is caught; the map keeps what was parsed before it.
            Logger.debug("jsonArrayToMap" + e.getMessage());
        }

        Logger.debug(TAG + "当前数组转成map:\n" + LogFormatter.formatMap(map));

        return map;
    }

    //   当前使用的解析缓存数据，同时保存到sp里面
    public ConcurrentHashMap<String, Experiment> parseAndSaveConfig(String jsonObjectString) {
        // The live cache is reloaded before the string is written, and the string is stored as
        // given even if it failed to parse.
        ConcurrentHashMap<String, Experiment> map = loadConfig(jsonObjectString);
        saveToDisk(jsonObjectString);
        return map;
    }

    //  读取磁盘缓存并加载到内存
    public void loadFromDiskCache() {
        String experiments = PreferenceStore.getInstance().getString("key_experiment_with_distinct_id", "");
        Logger.debug(TAG + "loadExperimentsFromDiskCache | experiments:\n" + LogFormatter.format(experiments));
        // An empty stored value takes loadConfig's empty branch and clears the live cache.
        loadConfig(experiments);
    }

    // 需要将map转成json格式
    public String mapToJson(ConcurrentHashMap<String, Experiment> map) {
        // Trace: when the new and stored configs are both empty, both maps in mergeNewConfig are
        // null, mergeExperiments returns null and this returns null, which parseAndSaveConfig
        // turns into a cleared live cache.
        if (map == null) {
            Logger.debug("当前需要转成json的map为null");
            return null;
        }

        JSONArray jaExperiment = new JSONArray();
        try {
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Experiment targetExperiment = null;
                Map.Entry entry = (Map.Entry) iter.next();
                targetExperiment = (Experiment) entry.getValue();
                Logger.debug("当前获取到的实验" + entry.getKey());

                JSONObject experiment = new JSONObject();
                // Uses the same short names that jsonArrayToMap and parseExperiments read, so the
                // output round-trips through loadConfig; putOpt leaves out a null path or param
                // field instead of writing it.
                experiment.putOpt("s", targetExperiment.status);
                experiment.putOpt("t", targetExperiment.time);
                experiment.putOpt("v", targetExperiment.version);
                experiment.putOpt("e", targetExperiment.exist);
                experiment.putOpt("path", targetExperiment.path);

                JSONArray params = new JSONArray();

                if (targetExperiment.params != null && targetExperiment.params.size() > 0) {
                    JSONObject param = null;

                    Iterator paramIter = targetExperiment.params.entrySet().iterator();
                    while (paramIter.hasNext()) {
                        Experiment.ExperimentParam expParam = null;
                        Map.Entry paramEntry = (Map.Entry) paramIter.next();
                        expParam = (Experiment.ExperimentParam) paramEntry.getValue();
                        Logger.debug("当前获取到的参数名" + paramEntry.getKey());
                        param = new JSONObject();
                        param.putOpt("k", expParam.key);
                        param.putOpt("v", expParam.value);
                        param.putOpt("t", expParam.type);
                        params.put(param);
                    }
                }
                // An experiment with no params still gets an empty p array, which both readers
                // treat like a missing list since they require a length above 0.
                experiment.putOpt("p", params);
                jaExperiment.put(experiment);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failure mid-loop keeps the experiments already added to jaExperiment.
            Logger.error(TAG + " mapToJsonArray error " + ex.getMessage());
        }
        JSONObject expObj = new JSONObject();
        try {
            expObj.put("experiments", jaExperiment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug(TAG + "当前合并后的map转成的json配置:\n" + expObj.toString());
        return expObj.toString();
    }

    //  处理新老配置合并
    public ConcurrentHashMap<String, Experiment> mergeNewConfig(String newConfig) {
        // Both maps are path-keyed. When the stored config is empty, jsonArrayToMap returns null
        // and the new map is used as it is; an empty new config keeps the stored one.
        Logger.debug(TAG + " 开始进行新老配置合并,新配置：\n" + newConfig.toString());
        String oldConfig = PreferenceStore.getInstance().getString("key_experiment_with_distinct_id", "");
        Logger.debug(TAG + " 开始进行新老配置合并,旧配置：" + oldConfig.toString());
        ConcurrentHashMap<String, Experiment> newConfigMap = jsonArrayToMap(newConfig);
        ConcurrentHashMap<String, Experiment> oldConfigMap = jsonArrayToMap(oldConfig);
        // The result is the parameter-keyed live map from loadConfig, not the path-keyed merged
        // map.
        return parseAndSaveConfig(mapToJson(mergeExperiments(newConfigMap, oldConfigMap)));
    }

    // oldConfig 和 newConfig合并
    public ConcurrentHashMap<String, Experiment> mergeExperiments(ConcurrentHashMap<String, Experiment> newExperiment, ConcurrentHashMap<String, Experiment> oldExpMaps) {

        // 有新配置无老缓存直接返回
        if (oldExpMaps == null) {
            Logger.debug("mergeExperiments 当前本地缓存为空，直接返回新配置" + LogFormatter.formatMap(newExperiment));
            return newExperiment;
        }

        // Mutates and returns oldExpMaps. Expired old experiments are dropped first. A path
        // present in both takes s, t, v, e and its param values from the new experiment; old
        // param keys the new one lacks are kept. Old experiments absent from the new config are
        // kept.
        Experiment targetExperiment = null;

        //  合并逻辑---------------------------------------------------------------
        //  先判断顶层是否过期，如果过期就去除掉
        Experiment oldExp = null;
        // Removing entries while iterating is allowed here because ConcurrentHashMap iterators are
        // weakly consistent and never throw ConcurrentModificationException.
        Iterator iter = oldExpMaps.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            oldExp = (Experiment) entry.getValue();
            //  实验过期，移除实验
            if (oldExp.isExpired()) {
                Logger.debug("mergeExperiments 实验过期，移除实验:" + oldExp.path);
                oldExpMaps.remove(entry.getKey());
            }
        }

        //  新实验和旧实验合并--------------------------------------------------
        if (newExperiment == null) return oldExpMaps;
        // Only old entries were checked for expiry; new experiments are merged without that check.
        iter = newExperiment.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            targetExperiment = (Experiment) entry.getValue();
            //  判断当前实验是否存在于旧实验中
            if (oldExpMaps.containsKey(targetExperiment.path)) {
                //  合并新老实验对象
                Experiment storedExp = oldExpMaps.get(targetExperiment.path);

                // These fields are copied with no presence check, so a field missing from the new
                // JSON, read by optInt or optLong as 0, overwrites the stored value with 0.
                storedExp.time = targetExperiment.time;
                storedExp.exist = targetExperiment.exist;
                storedExp.version = targetExperiment.version;
                storedExp.status = targetExperiment.status;
                //  合并当前实验的参数
                if (targetExperiment.params != null && targetExperiment.params.size() != 0) {
                    if (storedExp.params == null) storedExp.params = new HashMap<String, Experiment.ExperimentParam>();
                    Iterator paramIter = targetExperiment.params.entrySet().iterator();
                    while (paramIter.hasNext()) {
                        Map.Entry paramEntry = (Map.Entry) paramIter.next();
                        // Example: old params {a, b} and new params {b, c} give a, the new b, and
                        // c.
                        storedExp.params.put((String) paramEntry.getKey(), targetExperiment.params.get(paramEntry.getKey()));
                    }
                }
            } else {//新实验在旧实验中没有的直接使用新实验对象
                // The new experiment object itself goes in, keyed by its path.
                oldExpMaps.put(targetExperiment.path, targetExperiment);
            }
        }
        Logger.debug(TAG + " 合并后的配置" + LogFormatter.formatMap(oldExpMaps));
        return oldExpMaps;
    }

    // 存储到本地持久化缓存
    public void saveToDisk(String experiments) {
        Logger.debug(TAG + "更新试验数据成功:\n" + experiments);
        // This is the same key that loadFromDiskCache, getHistoryFromDiskCache and mergeNewConfig
        // read.
        PreferenceStore.getInstance().putString("key_experiment_with_distinct_id", experiments);
    }
}
