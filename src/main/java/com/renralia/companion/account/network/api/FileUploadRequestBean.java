/*
 * POST request to img/upload whose non-null content type makes RequestBean.body send the multipart
 * buffer instead of JSON.
 */
package com.renralia.companion.account.network.api;

import java.io.File;

public class FileUploadRequestBean extends RequestBean<FileUploadResponseBean> {
	
	public File file;

	@Override
	public String restMethod() {
		return "img/upload";
	}
    
    @Override
    public String contentType() {
    	return mEntity.getContentType().getValue();
    }
    
    @Override
    public byte[] body() {
    	// Appends the file part on every call, so body should be requested once per upload.
    	mEntity.addFilePart("file", file);
    	return super.body();
    }

}
