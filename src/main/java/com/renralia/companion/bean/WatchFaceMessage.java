/*
 * Serializable carrier for a watch face update: a message text, a style, a target package name and
 * a diyBackgroundIndex, all held as strings behind plain getters and setters.
 */
package com.renralia.companion.bean;

import java.io.Serializable;

public class WatchFaceMessage implements Serializable{

    private String message;
    private String style;
    private String packageName;
    /**
     * Stored as a String despite its name, so no range or numeric check happens here.
     */
    private String diyBackgroundIndex;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDiyBackgroundIndex() {
        return diyBackgroundIndex;
    }

    public void setDiyBackgroundIndex(String diyBackgroundIndex) {
        this.diyBackgroundIndex = diyBackgroundIndex;
    }
}
