/*
 * Plain entity for one INNER_LIST row, filled and read by InnerListDao.
 */
package com.renralia.companion.base.database;

/**
 * A named list of the local database (table INNER_LIST); its LocalApp rows point at its id.
 */
public class InnerList {
    /**
     * Null until the row is inserted; a null id lets the database assign one, and InnerListDao
     * then writes the new row id back here.
     */
    private Long id;
    private String name;
    private String showName;
    private String type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
