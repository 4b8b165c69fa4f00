/*
 * Plain entity for one LOCAL_APP row, filled and read by LocalAppDao. The strings describe the app
 * and where its logo and package are fetched from. listId refers to an INNER_LIST row by that
 * row's id, though nothing in this code enforces the link.
 */
package com.renralia.companion.base.database;

/**
 * A downloaded or downloading app of the local database (table LOCAL_APP), kept in the list
 * whose id is listId.
 */
public class LocalApp {
    /**
     * Null until the row is inserted; LocalAppDao writes the new row id back here.
     */
    private Long id;
    private String name;
    private String packageName;
    private String version;
    private String company;
    private String description;
    private String developerName;
    private String logoUrl;
    private String apkUrl;
    /**
     * A primitive, so it defaults to 0 and is always written, matching the NOT NULL FILE_SIZE
     * column.
     */
    private long fileSize;
    /**
     * Also a primitive: 0 by default and always stored, as ONLINE_ID is NOT NULL.
     */
    private int onlineId;
    /**
     * Integer, while InnerList ids are Long; null leaves the LIST_ID column NULL.
     */
    private Integer listId;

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

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public void setDeveloperName(String developerName) {
        this.developerName = developerName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getOnlineId() {
        return onlineId;
    }

    public void setOnlineId(int onlineId) {
        this.onlineId = onlineId;
    }

    public Integer getListId() {
        return listId;
    }

    public void setListId(Integer listId) {
        this.listId = listId;
    }
}
