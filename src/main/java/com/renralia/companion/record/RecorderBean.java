/*
 * Serializable row model for recording lists; isDeleteSelect marks rows chosen on the delete
 * screen.
 */
package com.renralia.companion.record;

import java.io.Serializable;

/**
 * 录音实体类
 */
public class RecorderBean implements Serializable {
    public String recorderTime;
    public String recorderName;
    public boolean isDeleteSelect;//选中状态记录
}
