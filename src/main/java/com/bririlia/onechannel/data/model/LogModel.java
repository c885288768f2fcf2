/*
 * Holder for a channel log entry: a code, a box id and a stream id. NetworkService.writeLog sends
 * it as the request body through Gson, so the underscore field names become the JSON keys.
 */
package com.bririlia.onechannel.data.model;

public class LogModel {
    private String code;
    private String box_id;
    private String stream_id;

    public LogModel(String code, String box_id, String stream_id) {
        this.code = code;
        this.box_id = box_id;
        this.stream_id = stream_id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBox_id() {
        return box_id;
    }

    public void setBox_id(String box_id) {
        this.box_id = box_id;
    }

    public String getStream_id() {
        return stream_id;
    }

    public void setStream_id(String stream_id) {
        this.stream_id = stream_id;
    }
}
