/*
 * Holds a category's average rating, its TaskEntry items, a list of ids and a count. Only rating
 * and items have getters, while ids and count are set-only.
 */
package com.renralia.companion.appstore.entity;

import java.util.List;

/**
 * Description:类别/专题实体
 */
public class CategoryData {

    /**
     * The average score.
     */
    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    float rating;
    List<TaskEntry> items;

    public List<TaskEntry> getItems() {
        return items;
    }

    public void setItems(List<TaskEntry> items) {
        this.items = items;
    }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }

    List<Integer> ids;
    int count;

    public void setCount(int count) {
        this.count = count;
    }
}
