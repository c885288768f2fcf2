package com.bririlia.onechannel.data.model;

/**
 * Request body of activeTvMax. Gson writes the field names as declared, so the JSON keys are mac,
 * code and device_id.
 */
public class ActiveAppModel {
    private String mac;
    private String code;
    private String device_id;

    public ActiveAppModel(String mac, String code, String device_id) {
        this.mac = mac;
        this.code = code;
        this.device_id = device_id;
    }
}
