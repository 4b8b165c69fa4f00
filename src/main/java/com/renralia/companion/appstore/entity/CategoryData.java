package com.renralia.companion.appstore.entity;

import java.util.List;

/**
 * Description:类别/专题实体
 */
public class CategoryData {

    /**
     * Only items has a getter, so rating, ids and count can be set from outside the package but
     * not read.
     */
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
