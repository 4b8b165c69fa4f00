/*
 * Mutable holder for one task record. Only url, author and progress have getters, while title,
 * size and status are set-only. The package-private fields are reachable directly within this
 * package.
 */
package com.renralia.companion.appstore.entity;

/**
 * Description: 下载任务实体
 */
public class TaskEntry {
    /**
     * As a comment: url the nickname, author the text, progress the score.
     */
    public String getUrl() {
        return url;
    }

    public String getAuthor() {
        return author;
    }

    public int getProgress() {
        return progress;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }


    public void setSize(long size) {
        this.size = size;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    int status;
    String title;
    String author;
    String url;
    int progress;
    long size;
}
