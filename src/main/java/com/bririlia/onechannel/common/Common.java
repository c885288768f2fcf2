package com.bririlia.onechannel.common;

import java.util.HashMap;
import java.util.Map;

/**
 * State shared by the screens: the headers of every CMS call (the token, once LoginActivity sets
 * it) and the box id that the player's logs carry.
 */
public class Common {
    private static Map<String, String> headers = new HashMap<>();
    private static String boxId;

    public static Map<String, String> getHeaders() {
        return headers;
    }

    public static void setHeaders(Map<String, String> headers) {
        Common.headers = headers;
    }

    public static String getBoxId() {
        return boxId;
    }

    public static void setBoxId(String boxId) {
        Common.boxId = boxId;
    }
}
