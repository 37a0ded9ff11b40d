/*
 * Redeems a coupon code through the remote API and reports the outcome on the COUPON channel.
 * use() signs the request with the secret key, posts it, and checks the returned coupon's hash
 * before passing it on as success. A failed check, an error or a timeout is sent as fail.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Coupon {
    public static void use(String code, boolean callback_mode)
    {
        ApiLoader request = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {

            @Override
            public void onHttpTimeout()
            {
                Plugin.sendMessage("COUPON", "fail", "timeout");
            }

            @Override
            public void onHttpError(String message)
            {
                //에러내용
                Plugin.sendMessage("COUPON", "fail", String.valueOf(Utils.jsonValue("message", message)));
            }

            @Override
            public void onHttpSuccess(String value)
            {
                //응답 해시 검증
                String coupon = String.valueOf(Utils.jsonValue("value", value));
                Object hash = Utils.jsonValue("hash", coupon);
                String coupon_code = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), Utils.jsonValue("code", coupon).toString());
                // The server's hash is recomputed over app ID, service key, user ID and the
                // coupon's code field, with no timestamp. Only an exact string match sends the
                // coupon JSON as success; otherwise fail carries 11.
                if (hash.toString().equals(Utils.Base64SHA256(coupon_code, Plugin.getSecretKey())))
                {
                    Plugin.sendMessage("COUPON", "success", coupon);
                }
                else
                {
                    Plugin.sendMessage("COUPON", "fail", String.valueOf(11));
                }
            }
        });

        //요청 일시
        String timestamp = Utils.currentTimeStamp();

        //callback 처리 모드 ( TEST or LIVE )
        String mode = "LIVE";
        // true selects TEST and false selects LIVE; the chosen word is sent as callback_mode but
        // is not part of the signature.
        if (callback_mode)
            mode = "TEST";

        //요청에 필요한 파라미터 전달
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("ts", timestamp);
        params.put("callback_mode", mode);

        //서명을 위한 파라미터 ( app id + service key + unique user id + 쿠폰 번호 + 요청 일시 )
        String signature = String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), code, timestamp);
        // Example: app A, key S, user U, code C and timestamp T sign the string ASUCT. The
        // timestamp is read once so the ts parameter and the signature agree.
        params.put("hash", Utils.Base64SHA256(signature, Plugin.getSecretKey()));
        request.requestPost("https://api.dorlavia.com/v3/coupon/use", params);
    }
}
