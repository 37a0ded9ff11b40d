/*
 * Fetches forum threads from the remote API and forwards the value field of a successful response
 * to the FORUM_THREAD channel. thread() adds optional language and section filters plus a limit,
 * and signs only the identifiers and the timestamp.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Forum {
    public static void thread(String section, int limit)
    {
        ApiLoader request = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout()
            {
                Plugin.sendMessage("FORUM_THREAD", "fail", "timeout");
            }

            @Override
            public void onHttpError(String message)
            {
                //에러내용
                Plugin.sendMessage("FORUM_THREAD", "fail", String.valueOf(Utils.jsonValue("message", message)));
            }

            @Override
            public void onHttpSuccess(String value)
            {
                Plugin.sendMessage("FORUM_THREAD", "success",  Utils.jsonValue("value", value).toString());
            }
        });

        //요청 일시
        String timestamp = Utils.currentTimeStamp();
        //요청에 필요한 파라미터 전달
        Map<String, String> params = new HashMap<>();
        // A null language or section leaves its key out entirely rather than sending an empty
        // value.
        if (null != Plugin.getLanguage())
            params.put("language", Plugin.getLanguage());
        if (null != section)
            params.put("section", section);
        params.put("limit", String.valueOf(limit));
        params.put("ts", timestamp);
        // The signature does not cover section, limit or language, so changing those filters
        // leaves the hash the same for the same timestamp.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), timestamp), Plugin.getSecretKey()));
        request.requestPost("https://api.dorlavia.com/v3/forum/thread", params);
    }
}
