/*
 * Reports an access event to the remote API. event() first builds a listener that forwards each
 * outcome to Plugin.sendMessage on the ACCESS_EVENT channel, then posts a timestamp and a signed
 * hash. A timeout sends the text timeout, an error sends the response's message field, and success
 * sends its value field.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Access {
    public static void event()
    {
        ApiLoader request = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout()
            {
                Plugin.sendMessage("ACCESS_EVENT", "fail", "timeout");
            }

            @Override
            public void onHttpError(String message)
            {
                //에러내용
                Plugin.sendMessage("ACCESS_EVENT", "fail", String.valueOf(Utils.jsonValue("message", message)));
            }

            @Override
            public void onHttpSuccess(String value)
            {
                Plugin.sendMessage("ACCESS_EVENT", "success",  Utils.jsonValue("value", value).toString());
            }
        });

        //요청 일시
        String timestamp = Utils.currentTimeStamp();
        //요청에 필요한 파라미터 전달
        Map<String, String> params = new HashMap<>();
        params.put("ts", timestamp);
        // The hash input is app ID, service key, unique user ID and timestamp joined with no
        // separator, so the timestamp must be the same string already put under ts.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), timestamp), Plugin.getSecretKey()));
        request.requestPost("https://api.dorlavia.com/v3/access/event", params);
    }
}
