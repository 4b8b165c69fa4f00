/*
 * A serializable record of one activity entry: date, action, step count, calories, target, times
 * and distance, with a no-argument constructor and a getter and setter per field. JsonUtils.toBean
 * fills it through its setters, and SportStorage.uploadActions reads it through its getters to
 * build one form POST per record.
 */
package com.renralia.fitwear.apps.sports;

import java.io.Serializable;

public class ActionTable implements Serializable {
    private String date;
    private String action;
    private long step;
    private double calories;
    private long target;
    /**
     * Kept as text and sent to the server unchanged, with no parsing or unit conversion in this
     * code.
     */
    private String times;
    private String distance;

    /**
     * JsonUtils.toBean creates instances through clz.newInstance(), so this public no-argument
     * constructor must stay or every parse returns null.
     */
    public ActionTable() {
    }

    public ActionTable(String date, String action, long step, double calories, long target, String times, String distance) {
        this.date = date;
        this.action = action;
        this.step = step;
        this.calories = calories;
        this.target = target;
        this.times = times;
        this.distance = distance;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public long getStep() {
        return step;
    }

    public void setStep(long step) {
        this.step = step;
    }

    public double getCalories() {
        return calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public long getTarget() {
        return target;
    }

    public void setTarget(long target) {
        this.target = target;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
}
