/*
 * Serializable holder pairing a recording's name and time with its wearable Asset.
 */
package com.renralia.companion.record;

import com.renralia.android.wearable.Asset;

import java.io.Serializable;

/**
 * 录音实体类，带录音Asset
 */
public class RecorderAssetBean implements Serializable {
    public String recorderTime;
    public String recorderName;
    public Asset asset;
}
