/*
 * Answer to a file upload: result holds the URL of the stored image.
 */
package com.renralia.companion.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class FileUploadResponseBean extends ResponseBean {

    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * Serializable, so a result can be put in an Intent or Bundle.
     */
    public static class Result implements Serializable {
        private String imageUrl;

        /**
         * Maps the server's image_url key onto imageUrl; the same name on getter and setter makes
         * reading and writing agree.
         */
        @JSONField(name = "image_url")
        public String getImageUrl() {
            return imageUrl;
        }

        @JSONField(name = "image_url")
        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }
}
