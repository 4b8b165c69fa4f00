/*
 * Holds a parsed server reply: a status string, an optional error message, and a content block
 * with a message id, query, task and a list of typed items that carry parameter maps. isSuccess
 * checks the status against the SUCCESS code, and the getDefault accessors read the task and the
 * first item.
 */
package com.renralia.watch.apps.speech.be;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class HllResponse implements Serializable{
    public String status = "";

    public HllContent content;

    /**
     * Each constant carries the exact status text used on the wire.
     */
    public enum Status{
        EMPYT("empty"),
        SUCCESS("success"),
        NEEDLOCATION("need_location"),
        ERROR("error");

        public String status;

        Status(String status){
           this.status = status;
        }

        /**
         * Compares the constant's text with action, case-sensitively; a null action gives false.
         */
        public static boolean statusEqual(Status status, String action){
            return status.status.equals(action);
        }
    }

    public static class HllContent implements Serializable{
        /**
         * fastjson maps the JSON key msg_id to this field.
         */
        @JSONField(name = "msg_id")
        public String msgId = "";
        public String query = "";
        public String task = "";
        public List<HllItem> data;
    }

    public static class HllItem implements Serializable{
        public String type;
        public HashMap<String, Object> params;

        public static final String DETAILS = "details";
    }

    public static class ErrorMsg implements Serializable{
        public String code = "";
        public String desc = "";
        public String exception = "";

        @Override
        public String toString() {
            return String.format("[code: %s, desc: %s, exception: %s]", code, desc, exception);
        }
    }

    public ErrorMsg errorMsg;

    /**
     * The default empty status gives false, as does any value other than "success".
     */
    public boolean isSuccess(){
        return Status.statusEqual(Status.SUCCESS, status);
    }

    /**
     * Needs non-null content and a non-empty data list, and reads only the item at index 0.
     */
    public String getDefaultType(){return content.data.get(0).type;}

    public String getDefaultTask(){return  content.task;}

    public HashMap<String, Object> getDefaultParams(){

        return content.data.get(0).params;
    }

}
