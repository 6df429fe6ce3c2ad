/*
 * Synchronizes game archives with a remote service through three asynchronous operations: reading
 * the server's archive time, uploading changed keys, and downloading keys into a new GameStorage.
 * Each request uses one pipeline: build a protobuf message, gzip it when GzipUtils says so, XOR it
 * with the bundle id, sign the XORed bytes with a fresh nonce, and send those values in headers.
 * Responses are XORed back with the same bundle id before parsing. init must run first, because it
 * sets the shared application context used by every network check and loads the flag that gates
 * uploads.
 */
package com.zenratra.auth.storage;

import android.content.Context;
import android.text.TextUtils;

import com.zenratra.auth.api.EventListener;
import com.zenratra.auth.api.ResultListener;
import com.zenratra.auth.api.StorageListenerBase;
import com.zenratra.auth.codec.CryptoUtils;
import com.zenratra.auth.codec.GzipUtils;
import com.zenratra.auth.util.AppMetaData;
import com.zenratra.auth.util.Logger;
import com.zenratra.auth.util.NetworkUtils;
import com.zenratra.auth.api2.AuthManager;
import com.zenratra.auth.http.HttpCallback;
import com.zenratra.auth.http.HttpClient;
import com.zenratra.auth.http.HttpResponse;
import com.zenratra.storage.model.GameStorage;
import com.zenratra.storage.proto.Storage;
import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public abstract class ArchiveSync {

    /**
     * Application context set by init; every request method passes it to the network check, so
     * init has to run before any of them.
     */
    public static Context appContext;
    /**
     * In-memory copy of the persisted switch: init loads it from StorageHelper, and setEnabled
     * writes both copies. Of the sync operations, only saveArchives checks it.
     */
    public static boolean archiveEnabled = false; //开启云存档
    /**
     * Filled by init from the APP_KEY manifest meta-data, falling back to the package name when
     * that is empty.
     */
    public static String appKey = "";

    public static String dumpArchives(GameStorage archives) {
        return buildArchiveDump(archives);
    }

    /**
     * Header values are the ones computed for the same request body, so the map must be built
     * after signing. The gzip encoding header is added only when the body was actually compressed,
     * which lets the receiver know whether to inflate it.
     */
    public static Map buildHeaders(String bid, String nid, String sn,boolean need_gzip) {
        Map headerMap = new HashMap();
        headerMap.put("x-ass-bid", bid);
        headerMap.put("x-ass-nid", nid);
        headerMap.put("x-ass-sn", sn);
        if (need_gzip)headerMap.put("content-encoding", "gzip");
        return headerMap;
    }

    /**
     * The enable flag is loaded before the context is stored. A failure while reading meta-data is
     * only logged, and appKey then keeps its previous value.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new RuntimeException("Context is null!");
        }
        archiveEnabled = StorageHelper.isOpenCloudArchive();
        appContext = context.getApplicationContext();
        try
        {
            appKey = AppMetaData.getMetaData(context, "APP_KEY");
            if (android.text.TextUtils.isEmpty(appKey)){
                appKey=context.getPackageName();
            }
        }
        catch (Exception e)
        {
            Logger.error(e);
        }
    }

    /**
     * 存档版本
     */
    public static void queryArchiveVersion(final String currentUserId, int archiveId, final EventListener listener) {
        // Checks run in a fixed order (network, then user id), and each failure is reported
        // through listener.onEvent with a code instead of an exception. Every early return leaves
        // the callback as the only outcome.
        if (Logger.isDebug()) {
            Logger.info("开始查询存档版本");
        }
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            if (listener != null) {
                listener.onEvent(4000, "Network is unable!");
            }
            return;
        }

        if (TextUtils.isEmpty(currentUserId)) {
            if (Logger.isDebug()) {
                Logger.info("[Acme_Storage] http query currentUser is null");
            }
            if (listener != null) {
                listener.onEvent(8820, "Failed, currentUser is null!");
            }
            return;
        }

        // The same bundle id goes into the request body, serves as the XOR key for the request and
        // the response, and is sent as a header. It is captured as final so the callback decodes
        // with the same value.
        final String bid = AuthManager.getBundleId();

        if (Logger.isDebug()) {
            Logger.info("[Acme_Storage] http query userid:" + currentUserId + " archiveId:" + archiveId + " bid:" + bid);
        }
        Storage.ArchiveVerReq verreq =
                Storage.ArchiveVerReq.newBuilder()
                        .setUserId(currentUserId)
                        .setArchiveId(archiveId)
                        .setBundleId(bid)
                        .build();

        byte[] requestContent = verreq.toByteArray();

        if (Logger.isDebug()) try {
            Logger.debug(requestContent.length + "[Acme_Storage] http query requestContet=> " + new String(requestContent, "utf-8"));
        } catch (Exception e) {

        }

        String url = ApiUrls.buildUrl(ApiUrls.ApiAction.GETVER);
        if (Logger.isDebug()) Logger.debug("[Acme_Storage] http auth url=> " + url);

        try {

            // A new nonce per request; it is both a header and the input to the signature, so the
            // two must come from this one value.
            final String nid = CryptoUtils.generateNonce();
            // Compression is decided and applied before XOR, so the server has to XOR first and
            // then inflate.
            boolean need_gzip = GzipUtils.shouldCompress(requestContent);
            if (need_gzip) {
                requestContent = GzipUtils.compress(requestContent);
                if (Logger.isDebug()) Logger.debug("[Acme_Storage] hasGzip ");
            } else {
                if (Logger.isDebug()) Logger.debug("[Acme_Storage] not hasGzip ");
            }

            // XOR runs before signing, so the signature covers the exact bytes on the wire. Moving
            // either step would break the match with the sn header.
            requestContent = CryptoUtils.xor(requestContent, bid);

            final String sn = CryptoUtils.sign(requestContent, nid);

            if (Logger.isDebug()) {
                Logger.debug("bid:" + bid + " nid:" + nid + " xor:" + requestContent + " sign:" + sn + " 是否压缩:" + need_gzip);
            }
            Map headers = buildHeaders(bid, nid, sn, need_gzip);

            // The call returns before any response arrives; the result only reaches the caller
            // through the listener inside these callbacks.
            HttpClient.send(url, ApiUrls.getVersion(), null, false, headers, requestContent, new HttpCallback() {

                @Override
                public void onFailure(HttpResponse result, int errcode,
                                                       String errreason) {

                    if (Logger.isDebug()) Logger.debug("[Acme_Storage] http query onFailure errorCode=> "
                            + errcode + "; errorMsg: " + errreason);
                    if (listener != null) {
                        listener.onEvent(errcode, "errorCode: " + errcode + "; errorMsg: " + errreason);
                    }
                }

                @Override
                public void onSuccess(HttpResponse result) {
                    if (Logger.isDebug()) {
                        try {
                            Logger.debug("[Acme_Storage] http query response=> " + new String(result.body, "utf-8"));
                        } catch (Exception e) {
                        }
                    }
                    try {

                        // Only the XOR is reversed here; the response body is not passed through
                        // gzip decompression.
                        byte[] responseContent = CryptoUtils.xor(result.body, bid);

                        if (Logger.isDebug()) {
                            Logger.debug("response.bid：" + bid);
                            Logger.debug("response.responseContent：" + responseContent);
                        }

                        Storage.ArchiveVerResp verresp = Storage.ArchiveVerResp.parseFrom(responseContent);

                        long remoteStorageTime = verresp.getArchiveTime();

                        Logger.debug("response.responseContent remoteStorageTime：" + remoteStorageTime + " userid:" + currentUserId);

                        // Non-positive times are not persisted, but they are still handed to
                        // onTimeChanged below.
                        if (remoteStorageTime > 0) {
                            StorageHelper.saveTime(currentUserId, remoteStorageTime);
                        }

                        if (listener != null) {
                            if (Logger.isDebug())
                                Logger.info("查询存档版本成功:" + remoteStorageTime);
                            listener.onTimeChanged(remoteStorageTime);
                        }

                    } catch (Exception e) {
                        // A body that fails to decode or parse is reported as 8804 with the
                        // exception's message.
                        Logger.error(e);
                        if (listener != null) {
                            listener.onEvent(8804, e.getLocalizedMessage());
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Exceptions thrown while preparing or sending the request are only logged; the
            // listener receives no callback for them.
            Logger.error(e);
        }
    }

    /**
     * 保存多个key
     *
     * @param currentUserId
     * @param archiveId
     * @param archives
     * @param listener
     */
    public static void saveArchives(String currentUserId, final int archiveId,
                                    final GameStorage archives, final ResultListener listener, final boolean updateSynTime) {
        // The guards run in this order: network, empty storage, user id, enable switch, changed
        // keys. Because of that order, an empty storage completes successfully even when syncing
        // is disabled or no user is logged in.
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            if (listener != null) {
                listener.onResult(4000, "Network is unable!");
            }
            return;
        }

        if (archives == null || archives.isEmpty()) {
            if (Logger.isDebug()) {
                Logger.info("[Acme_Storage] http save, Game Archive has no data!");
            }
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }

        // Only null falls back to the logged-in user; an empty string is kept and then fails the
        // 8820 check below.
        final String finalUserId;
        if (currentUserId == null) {
            finalUserId = AuthManager.getUserId();
        } else {
            finalUserId = currentUserId;
        }
        final int finalArchiveId;
        // An archiveId of -1 selects the current archive id from AuthManager.
        if (archiveId == -1) {
            finalArchiveId = AuthManager.getArchiveId();
        } else {
            finalArchiveId = archiveId;
        }

        if (TextUtils.isEmpty(finalUserId)) {
            if (listener != null) {
                listener.onResult(8820, "Failed, user has't login!");
            }
            return;
        }

        // The switch is checked after the login check, so a logged-out caller gets 8820 even when
        // syncing is off.
        if (!isEnabled()) {
            if (Logger.isDebug()) {
                Logger.info("[Acme_Storage] http save Failed, CloudArchive is closed");
            }
            if (listener != null) {
                listener.onResult(8801, "Failed, CloudArchive is closed");
            }
            return;
        }

        // Only changed keys are uploaded; an absent or empty change set completes without a
        // request.
        HashMap<String, String> map = archives.getChangedArchives();
        if (map == null || map.isEmpty()) {
            if (Logger.isDebug()) {
                Logger.debug("[Acme_Storage] http save success, no changed archives");
            }
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }

        Map<String, ByteString> byteArchives = new HashMap<>(map.size() + 1);

        int requestBodysize = 0;
        Iterator<Entry<String, String>> iter = map.entrySet()
                .iterator();

        while (iter.hasNext()) {
            try {
                Entry<String, String> entity = iter.next();
                // Sizes are measured on the encoded bytes of the value before compression.
                byte[] data = entity.getValue().getBytes();

                // 2097152 bytes is 2 × 1024 × 1024. One oversized value aborts the whole save:
                // every changed key, including any already set to "2" earlier in this loop, is set
                // to "1", and 8802 is reported.
                if (data.length > 2097152L) {
                    if (Logger.isDebug()) {
                        Logger.debug("[Acme_Storage] archives key max_size is 2m");
                    }
                    for (String key : map.keySet()) archives.updateArchiveState(key, "1");
                    if (listener != null) {
                        listener.onResult(8802, "archives key max_size is 2m");
                    }
                    return;
                }

                // The total counts raw sizes, including the "m" key and any skipped keys, even
                // though each value is sent gzipped.
                requestBodysize += data.length;

                // The key "m" is never sent, nor is any key for which isValidUserId returns true.
                // Both still get state "2" below. For example, with changed keys {"m", "level"},
                // only "level" goes into the request.
                if (!entity.getKey().equals("m")) {
                    if(!StorageManager.isValidUserId(entity.getKey())) {
                       // Each value is gzipped on its own, and the whole serialized request may
                       // then be gzipped again.
                       byteArchives.put(entity.getKey(), ByteString.copyFrom(GzipUtils.compress(data)));
                    }
                }else{
                    if (Logger.isDebug()) {
                        Logger.debug("[Acme_Storage] 当存档的 m key不参与存档更新");
                    }
                }
                //标记为正在保存
                archives.updateArchiveState(entity.getKey(),"2");
            } catch (Exception e) {
                // A failing entry is logged and the loop continues, so that key may end up neither
                // sent nor marked.
                Logger.error(e);
            }
        }

        // The storage time is captured before the request so the failure callback can restore it.
        final long time = archives.getTime();

        if (Logger.isDebug()) {
            Logger.debug("[Acme_Storage] requestBody size:" + (requestBodysize / 1024) + "k " + requestBodysize + "byte");
        }

        // The request-wide limit is 5242880 bytes (5 × 1024 × 1024). For example, three values of
        // exactly 2097152 bytes each pass the per-key check (the comparison is strictly greater),
        // but their total of 6291456 exceeds 5242880, so all keys are set to "1" and 8803 is
        // reported.
        if (requestBodysize > 5242880L) {
            if (Logger.isDebug()) {
                Logger.debug("[Acme_Storage] archives max_size is 5m");
            }
            for (String key : map.keySet()) archives.updateArchiveState(key, "1");
            if (listener != null) {
                listener.onResult(8803, "archives max_size is 5m");
            }
            return;
        }

        final String bid = AuthManager.getBundleId();

        if (Logger.isDebug()) {
            Logger.debug("[Acme_Storage] http auth userid： " + finalUserId + " archiveId:" + finalArchiveId + " bid:" + bid + " byteArchives:" + byteArchives);
        }

        // Reached when every changed key was "m" or a user-id key. The keys marked as saving above
        // are marked saved, and success is reported without a request.
        if (byteArchives.isEmpty()) {
            if (Logger.isDebug()) {
                Logger.debug("[Acme_Storage] http save success, no changed archives");
            }
            for (String key : map.keySet()) {
                // Only keys still in state "2" become "0", so a key whose state was changed by
                // other code keeps that state.
                if ("2".equals(archives.getStringValue(key + "_state"))) archives.updateArchiveState(key, "0");
            }
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }

        // A -1 archiveId has already been replaced, so finalArchiveId is what reaches the server.
        Storage.UpdateArchiveReq req = Storage.UpdateArchiveReq.newBuilder()
                .setUserId(finalUserId)
                .setBundleId(bid)
                .putAllArchive(byteArchives)
                .setArchiveId(finalArchiveId)
                .build();

        byte[] requestContent = req.toByteArray();

        if (Logger.isDebug()) try {
            Logger.debug("[Acme_Storage] http save requestContet=> " + new String(requestContent, "utf-8"));
        } catch (Exception e) {

        }

        String url = ApiUrls.buildUrl(ApiUrls.ApiAction.UPDATE);
        if (Logger.isDebug()) Logger.debug("[Acme_Storage] http auth url=> " + url);

        try {

            // This follows the same compress, XOR, sign order as queryArchiveVersion, and the
            // headers must be built after signing.
            final String nid = CryptoUtils.generateNonce();
            boolean need_gzip = GzipUtils.shouldCompress(requestContent);
            if (need_gzip) {
                requestContent = GzipUtils.compress(requestContent);
                if (Logger.isDebug()) Logger.debug("[Acme_Storage] hasGzip ");
            } else {
                if (Logger.isDebug()) Logger.debug("[Acme_Storage] not hasGzip ");
            }

            requestContent = CryptoUtils.xor(requestContent, bid);
            final String sn = CryptoUtils.sign(requestContent, nid);
            Map headers = buildHeaders(bid, nid, sn, need_gzip);

            if (Logger.isDebug()) {
                Logger.debug("finalUserid:" + finalUserId);
                Logger.debug("bid:" + bid + " nid:" + nid + " xor:" + requestContent + " sign:" + sn + " 是否压缩:" + need_gzip);
            }

            // The callbacks read map, archives, time and finalUserId, all fixed before the send.
            HttpClient.send(url, ApiUrls.getVersion(), null, false, headers, requestContent, new HttpCallback() {

                @Override
                public void onFailure(HttpResponse result, int errcode,
                                                       String errreason) {

                    if (Logger.isDebug()) Logger.debug("[Acme_Storage] http save onFailure errorCode=> "
                            + errcode + "; errorMsg: " + errreason);
                    // 标记之前正在保存的存档为失败
                    Iterator<Entry<String, String>> iter = map.entrySet()
                            .iterator();
                    // On failure every changed key is set to "1", including "m" and any keys that
                    // were not sent, and the storage time is then restored to the value captured
                    // before sending.
                    while (iter.hasNext()) {
                        Entry<String, String> entity = iter.next();
                        try {
                            //修改为失败
                            archives.updateArchiveState(entity.getKey(),"1");
                        } catch (Exception e) {

                        }
                    }
                    if (Logger.isDebug()) {
                        Logger.debug("updateStorageTime更新存档失败，修改本地m存档时间为:"+ time);
                    }
                    //回退更新存档时间
                    archives.updateStorageTime(time);
                    // The transport's own error code is passed through to the listener unchanged.
                    if (listener != null) {
                        listener.onResult(errcode, "errorCode: " + errcode + "; errorMsg: " + errreason);
                    }

                }

                @Override
                public void onSuccess(HttpResponse result) {
                    if (Logger.isDebug()) {
                        try {
                            Logger.debug("[Acme_Storage] http save response=> " + new String(result.body, "utf-8"));
                        } catch (Exception e) {
                        }
                    }
                    try {

                        // The response is decoded by reversing the XOR with the same bundle id and
                        // parsing the result as UpdateArchiveResp.
                        byte[] responseContent = CryptoUtils.xor(result.body, bid);

                        Storage.UpdateArchiveResp updateresp = Storage.UpdateArchiveResp.parseFrom(responseContent);

                        long archive_time = updateresp.getArchiveTime();//返回的存档时间

                        Logger.debug("[Acme_Storage] http save archive_time=> " + archive_time);

                        //记录上次存档成功用户
                        StorageHelper.saveSavedTime(finalUserId);
                        // The server's archive time is stored for this user and written into the
                        // local storage, so later version checks compare against it.
                        StorageHelper.saveTime(finalUserId, archive_time);

                        Logger.debug("[Acme_Storage] updateStorageTime archive_time=> " + archive_time);
                        archives.updateStorageTime(archive_time);

                        //清除变化记录
                        Iterator<Entry<String, String>> iter = map.entrySet()
                                .iterator();
                        // Only entries still in state "2" are changed to "0"; any other state is
                        // left as it is.
                        while (iter.hasNext()) {
                            Entry<String, String> entity = iter.next();
                            try {
                                //如果正在存档的
                                if ("2".equals(archives.getStringValue(entity.getKey() + "_state"))) {
                                    //标记为保存成功
                                    archives.updateArchiveState(entity.getKey(), "0");
                                }
                            } catch (Exception e) {

                            }
                        }

                        if (listener != null) {
                            listener.onComplete();
                        }

                    } catch (Exception e) {
                        Logger.error(e);
                        if (listener != null) {
                            // Decode or parse failures are reported as 8804 with the exception's
                            // message.
                            listener.onResult(8804,
                                    e.getLocalizedMessage());
                        }
                    }

                }
            });

            // This runs right after the send is issued, before any response, and only when nothing
            // above threw. It is skipped on every early return.
            if (updateSynTime) {
                //标记为最后一次尝试保存时间
                archives.updateLastSynTime();
            }

        } catch (Exception e) {
            // Exceptions here are only logged, with no listener callback.
            Logger.error(e);
        }
    }

    /**
     * 获取多个key
     *
     * @param userId
     * @param archiveId
     * @param archiveKeys
     * @param listener
     */
    public static void fetchArchives(final String userId, final int archiveId, final String[] archiveKeys,
                                     final StorageListenerBase listener) {
        // Validation matches queryArchiveVersion: network first, then user id, with failures
        // reported through onEvent.
        if (Logger.isDebug()) {
            Logger.debug("开始查询新系统存档 userid:" + userId + "archiveId:" + archiveId);
        }

        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            if (listener != null) {
                listener.onEvent(4000, "Network is unable!");
            }
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            if (Logger.isDebug()) {
                Logger.info("[Acme_Storage] http query currentUser is null");
            }
            if (listener != null) {
                listener.onEvent(8820, "Failed, currentUser is null!");
            }
            return;
        }

        // The bundle id is read here for the body and read again below as the XOR key, so both
        // reads must return the same value for the server to match them.
        Storage.FetchArchiveReq.Builder builder = Storage.FetchArchiveReq.newBuilder()
                .setUserId(userId)
                .setArchiveId(archiveId)
                .setBundleId(AuthManager.getBundleId());

        // A null keys array sends a request with no archive keys at all.
        if (archiveKeys != null) {
            for (String key : archiveKeys) {
                builder.addArchiveKey(key);
            }
        }

        byte[] requestContent = builder.build().toByteArray();

        if (Logger.isDebug()) try {
            Logger.debug(requestContent.length + "[Acme_Storage] http query requestContet=> " + new String(requestContent, "utf-8"));
        } catch (Exception e) {

        }

        String url = ApiUrls.buildUrl(ApiUrls.ApiAction.FETCH_V);

        if (Logger.isDebug()) Logger.debug("[Acme_Storage] http auth url=> " + url);

        try {

            final String bid = AuthManager.getBundleId();

            final String nid = CryptoUtils.generateNonce();
            boolean need_gzip = GzipUtils.shouldCompress(requestContent);
            if (need_gzip) {
                requestContent = GzipUtils.compress(requestContent);
                if (Logger.isDebug()) Logger.debug("[Acme_Storage] hasGzip ");
            } else {
                if (Logger.isDebug()) Logger.debug("[Acme_Storage] not hasGzip ");
            }


            requestContent = CryptoUtils.xor(requestContent, bid);
            final String sn = CryptoUtils.sign(requestContent, nid);

            if (Logger.isDebug()) {
                Logger.debug("bid:" + bid + " nid:" + nid + " xor:" + requestContent + " sign:" + sn + " 是否压缩:" + need_gzip);
            }

            Map headers = buildHeaders(bid, nid, sn, need_gzip);

            HttpClient.send(url, ApiUrls.getVersion(), null, false, headers, requestContent, new HttpCallback() {

                @Override
                public void onFailure(HttpResponse result, int errcode,
                                                       String errreason) {

                    if (Logger.isDebug()) Logger.debug("[Acme_Storage] http query onFailure errorCode=> "
                            + errcode + "; errorMsg: " + errreason);

                    if (listener != null) {
                        listener.onEvent(errcode, "errorCode: " + errcode + "; errorMsg: " + errreason);
                    }

                }

                @Override
                public void onSuccess(HttpResponse result) {
                    if (Logger.isDebug()) {
                        try {
                            Logger.debug("[Acme_Storage] http query response=> " + new String(result.body, "utf-8"));
                        } catch (Exception e) {
                        }
                    }

                    if (Logger.isDebug()) {
                        Logger.debug("response.responseContent：" + result.body);
                    }
                    try {
                        // XOR is reversed with the bundle id read before sending; the outer body
                        // is not gunzipped, only each value is.
                        byte[] responseContent = CryptoUtils.xor(result.body, bid);

                        Storage.FetchArchiveResp fetchresp = Storage.FetchArchiveResp.parseFrom(responseContent);

                        Map<String, String> data = new HashMap<>();

                        Map<String, ByteString> archives = fetchresp.getArchiveMap();

                        if (archives != null) {
                            for (Map.Entry<String, ByteString> entry : archives.entrySet()) {

                                String key = entry.getKey();
                                ByteString value = entry.getValue();

                                // Entries with an empty key or empty value are skipped. A value
                                // that fails to decompress is logged and dropped, while the other
                                // keys are kept.
                                if (!TextUtils.isEmpty(key) && value != null && !value.isEmpty()) {
                                    try {
                                        data.put(key, GzipUtils.decompress(value.toByteArray()));
                                    } catch (Exception e) {
                                        Logger.error(e);
                                    }
                                }
                            }

                            // The result is a new GameStorage built only from the decoded entries,
                            // so it holds no change states from the local copy.
                            final GameStorage remoteGStorage = new GameStorage(data);
                            long remoteStorageTime = fetchresp.getArchiveTime();

                            if (Logger.isDebug()) {
                                Logger.debug("updateStorageTime 对查询到的云存档更新m 时间为存档版本:" + remoteStorageTime);
                            }
                            // The downloaded storage takes the server's archive time even when
                            // that is zero, while only positive times are persisted below.
                            remoteGStorage.updateStorageTime(remoteStorageTime);

                            if (remoteStorageTime > 0) {

                                if (Logger.isDebug()) Logger.debug("线上存档时间大于0，保存云存档时间");

                                StorageHelper.saveTime(userId, remoteStorageTime);
                            }

                            if (listener != null) {
                                if (Logger.isDebug()) {
                                    Logger.debug("查询新系统存档成功 userid："+ userId);
                                    Logger.debug("查询新系统存档成功 remoteStorageTime："+ remoteStorageTime);
                                    Logger.debug("查询新系统存档成功 remoteGStorage："+ dumpArchives(remoteGStorage));
                                }
                                // The listener receives the whole downloaded storage; the dump is
                                // built only in debug mode.
                                listener.onStorageChanged(remoteGStorage);
                            }
                        } else {
                            if (listener != null) {
                                // 8807 is reported when the parsed response yields a null archive
                                // map.
                                listener.onEvent(8807, "Failed, response has no archives! ");
                            }
                        }

                    } catch (Exception e) {
                        Logger.error(e);
                        if (listener != null) {
                            listener.onEvent(8804, e.getLocalizedMessage());
                        }
                    }
                }
            });

        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * 开启或关闭云存档
     */
    public static void setEnabled(boolean enable) {
        // Updates both the in-memory flag and the persisted setting, so the choice survives the
        // next init.
        archiveEnabled = enable;
        StorageHelper.setOpenCloudArchive(enable);
    }

    public static boolean isEnabled() {
        return archiveEnabled;
    }

    /**
     * 打印存档详情
     */

    public static String buildArchiveDump(GameStorage remoteGStorage) {
        // A null storage yields an empty string.
        if (remoteGStorage == null) return "";
        StringBuffer sb = new StringBuffer();

        Map<String, String> datas = remoteGStorage.getAllArchives();

        if (datas != null) {
            for (Entry<String, String> entry : datas.entrySet()) {
                String key = entry.getKey();
                // Empty keys and keys ending in "_modtime" are skipped; "_state" entries are
                // printed. For example, key "level" with value "5" produces "[K] -> level [V] ->
                // 5" followed by a newline.
                if (!TextUtils.isEmpty(key) && !key.endsWith("_modtime")) {
                    String text = entry.getValue();
                    sb.append("[K] -> " + key + " ");
                    sb.append("[V] -> " + text + "\n");
                }
            }
        }
        return sb.toString();
    }
}
