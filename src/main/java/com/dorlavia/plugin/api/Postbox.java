/*
 * Wraps the remote postbox API: listing items, claiming one, sending items to oneself or a friend,
 * clearing the box, and registering or cancelling a subscription. Each method builds its own
 * listener and reports on its own channel name through Plugin.sendMessage. A timeout sends 10
 * (item() sends the text timeout) and an error sends the message field. Each request carries a
 * timestamp and a hash signed with the secret key over app ID, service key, user ID, any key
 * argument and the timestamp. Only itemUse checks a hash on the response.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Postbox {
    /**
     * Lists postbox items and sends the response's value field as success on POSTBOX. The
     * signature covers only the identifiers and the timestamp.
     */
    public static void item()
    {
        ApiLoader request = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout()
            {
                Plugin.sendMessage("POSTBOX", "fail", "timeout");
            }

            @Override
            public void onHttpError(String message)
            {
                //에러내용
                Plugin.sendMessage("POSTBOX", "fail", String.valueOf(Utils.jsonValue("message", message)));
            }

            @Override
            public void onHttpSuccess(String value)
            {
                Plugin.sendMessage("POSTBOX", "success",  Utils.jsonValue("value", value).toString());
            }
        });

        //요청 일시
        String timestamp = Utils.currentTimeStamp();
        //요청에 필요한 파라미터 전달
        Map<String, String> params = new HashMap<>();
        params.put("ts", timestamp);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), timestamp), Plugin.getSecretKey()));
        request.requestPost("https://api.dorlavia.com/v3/postbox/item", params);
    }

    /**
     * Claims the postbox entry identified by uid. The uid is both sent and signed, so the server
     * can tie the claim to this user.
     */
    public static void itemUse(String uid)
    {
        ApiLoader request = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {

            @Override
            public void onHttpTimeout()
            {
                Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String message)
            {
                //에러내용
                Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", message)));
            }

            @Override
            public void onHttpSuccess(String value)
            {
                //☞ 성공시 리워드 정보가 전달됩니다.
                String purchase = String.valueOf(Utils.jsonValue("value", value));
                Object hash = Utils.jsonValue("hash", purchase);
                // The expected hash joins app ID, service key, user ID, the returned uid and the
                // returned item_code. If the server returned a different uid or item than
                // requested, the check fails and 11 is sent instead of the item.
                String purchase_code = String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), Utils.jsonValue("uid", purchase).toString(), Utils.jsonValue("item_code", purchase).toString());
                if (hash.toString().equals(Utils.Base64SHA256(purchase_code, Plugin.getSecretKey())))
                {
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "success", purchase);
                }
                else
                {
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(11));
                }
            }
        });

        //요청 일시
        String timestamp = Utils.currentTimeStamp();
        //요청에 필요한 파라미터 전달
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("ts", timestamp);
        // Example: app A, key S, user U, uid X and timestamp T sign the string ASUXT.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, timestamp), Plugin.getSecretKey()));
        request.requestPost("https://api.dorlavia.com/v3/postbox/item_use", params);
    }

    /**
     * Puts item_count of item_code into the caller's own postbox, expiring after item_expire_day.
     * Success reports 0 rather than response data.
     */
    public static void itemSend(String item_code, int item_count, String item_message, int item_expire_day)
    {
        ApiLoader request = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {

            @Override
            public void onHttpTimeout()
            {
                Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String message)
            {
                //에러내용
                Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(Utils.jsonValue("message", message)));
            }

            @Override
            public void onHttpSuccess(String value)
            {
                // The response body is not read on success, so callers get no server data from
                // this channel.
                Plugin.sendMessage("POSTBOX_ITEM_SEND", "success", String.valueOf(0));
            }
        });

        //요청 일시
        String timestamp = Utils.currentTimeStamp();
        //요청에 필요한 파라미터 전달
        Map<String, String> params = new HashMap<>();
        params.put("item_code", item_code);
        params.put("item_count", String.valueOf(item_count));
        // A null message is left out rather than sent, while count and expiry are always sent as
        // decimal strings.
        if (null != item_message)
            params.put("item_message", item_message);
        params.put("item_expire_day", String.valueOf(item_expire_day));
        params.put("ts", timestamp);
        // Only item_code and the timestamp are signed; count, message and expiry are not covered
        // by the hash.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), item_code, timestamp), Plugin.getSecretKey()));
        request.requestPost("https://api.dorlavia.com/v3/postbox/item_send", params);
    }

    /**
     * Sends items to another user's postbox, identified by friend_uuid. It follows itemSend,
     * including the optional message and the fixed success value 0.
     */
    public static void itemFriendSend(String friend_uuid, String item_code, int item_count, String item_message, int item_expire_day)
    {
        ApiLoader request = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {

            @Override
            public void onHttpTimeout()
            {
                Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String message)
            {
                //에러내용
                Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(Utils.jsonValue("message", message)));
            }

            @Override
            public void onHttpSuccess(String value)
            {
                Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "success", String.valueOf(0));
            }
        });

        //요청 일시
        String timestamp = Utils.currentTimeStamp();
        //요청에 필요한 파라미터 전달
        Map<String, String> params = new HashMap<>();
        params.put("friend_uuid", friend_uuid);
        params.put("item_code", item_code);
        params.put("item_count", String.valueOf(item_count));
        if (null != item_message)
            params.put("item_message", item_message);
        params.put("item_expire_day", String.valueOf(item_expire_day));
        params.put("ts", timestamp);
        // friend_uuid comes before item_code in the signed string, so the order must match the
        // server's, e.g. ASU + F + I + T.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), friend_uuid, item_code, timestamp), Plugin.getSecretKey()));
        request.requestPost("https://api.dorlavia.com/v3/postbox/item_send_friend", params);
    }

    /**
     * Empties the user's postbox. Only the identifiers and the timestamp are sent and signed, and
     * success reports 0.
     */
    public static void clear()
    {
        ApiLoader request = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {

            @Override
            public void onHttpTimeout()
            {
                Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String message)
            {
                //에러내용
                Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(Utils.jsonValue("message", message)));
            }

            @Override
            public void onHttpSuccess(String value)
            {
                Plugin.sendMessage("POSTBOX_CLEAR", "success", String.valueOf(0));
            }
        });

        //요청 일시
        String timestamp = Utils.currentTimeStamp();
        //요청에 필요한 파라미터 전달
        Map<String, String> params = new HashMap<>();
        params.put("ts", timestamp);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), timestamp), Plugin.getSecretKey()));
        request.requestPost("https://api.dorlavia.com/v3/postbox/clear", params);
    }

    /**
     * Registers a subscription for product_uid. period_time is passed through as a long with no
     * unit conversion here.
     */
    public static void subscriptionRegister(String product_uid, long period_time)
    {
        ApiLoader request = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout()
            {
                Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String message)
            {
                //에러내용
                Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(Utils.jsonValue("message", message)));
            }

            @Override
            public void onHttpSuccess(String value)
            {
                Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "success", String.valueOf(0));
            }
        });

        //요청 일시
        String timestamp = Utils.currentTimeStamp();

        //요청에 필요한 파라미터 전달
        Map<String, String> params = new HashMap<>();
        params.put("product_uid", product_uid);
        // The period is sent under the key offset, not period_time, and it is not part of the
        // signature.
        params.put("offset", String.valueOf(period_time));
        params.put("ts", timestamp);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), product_uid, timestamp), Plugin.getSecretKey()));
        request.requestPost("https://api.dorlavia.com/v3/postbox/subscription_register", params);

    }

    /**
     * Cancels the subscription for product_uid. Its signature has the same form as
     * subscriptionRegister's.
     */
    public static void subscriptionCancel(String product_uid)
    {
        ApiLoader request = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {

            @Override
            public void onHttpTimeout()
            {
                Plugin.sendMessage("POSTBOX_SUBSCRIPTION_CANCEL", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String message)
            {
                //에러내용
                Plugin.sendMessage("POSTBOX_SUBSCRIPTION_CANCEL", "fail", String.valueOf(Utils.jsonValue("message", message)));
            }

            @Override
            public void onHttpSuccess(String value)
            {
                Plugin.sendMessage("POSTBOX_SUBSCRIPTION_CANCEL", "success", String.valueOf(0));
            }
        });

        //요청 일시
        String timestamp = Utils.currentTimeStamp();

        //요청에 필요한 파라미터 전달
        Map<String, String> params = new HashMap<>();
        params.put("product_uid", product_uid);
        params.put("ts", timestamp);
        // Signature example: app A, key S, user U, product P and timestamp T give ASUPT.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), product_uid, timestamp), Plugin.getSecretKey()));
        request.requestPost("https://api.dorlavia.com/v3/postbox/subscription_cancel", params);
    }
}
