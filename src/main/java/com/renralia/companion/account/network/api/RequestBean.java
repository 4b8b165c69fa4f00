/*
 * Base for API requests: subclasses pick the path, method and content type, and the type argument
 * they pass here names the response class. RequestDispatcher calls method, url, contentType, body
 * and genericType to build the Volley request.
 */
package com.renralia.companion.account.network.api;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.renralia.companion.account.network.MultipartEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;

public abstract class RequestBean<T> implements Serializable {

    private static final String PROTOCOL_CHARSET = "utf-8";
    
    protected MultipartEntity mEntity = null;
    
    public RequestBean() {
    	// Each bean gets its own multipart buffer, used only when a subclass returns a non-null
    	// contentType.
    	mEntity = new MultipartEntity();
    }

    public int method() {
        return Request.Method.POST;
    }

    public String restMethod() {
        return null;
    }

    public String url() {
        return "http://account.companion.example/" + restMethod();
    }

    public byte[] body() {
        byte[] result = null;
        // A null content type means JSON: POST serializes this bean with fastjson, while other
        // methods send no body at all.
        if (contentType() == null) {
            String requestString =  null;
            if (method() == Request.Method.POST) {
                requestString = JSON.toJSONString(this);
            }
            try {
                if (requestString != null) {
                    result = requestString.getBytes(PROTOCOL_CHARSET);
                }
            } catch (UnsupportedEncodingException e) {
                //nothing
            }
        } else {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
            	// Write failures are ignored, leaving whatever reached the stream.
            	mEntity.writeTo(os);
            } catch (IOException e) {
                // nothing
            }
            result = os.toByteArray();
        }
        return  result;
    }

    public String contentType() {
        return null;
    }

    public Class<?> genericType() {
        // Reads the type argument of the direct superclass, so GetCareersRequestBean yields
        // GetCareersResponseBean.class. A deeper subclass, or a type argument that is itself
        // generic, returns null.
        Type superClassType = getClass().getGenericSuperclass();

        Type genericType = null;

        if (superClassType instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType) superClassType).getActualTypeArguments();
            if (types.length < 1)
                throw new RuntimeException("Index outof bounds in RequestBean!");
            genericType = types[0];
        }

        if (genericType instanceof Class<?>)
            return (Class<?>) genericType;
        else
            return null;
    }

    protected String encodeParameter(String s) {
            try {
                    // Java always supports UTF-8, so the empty-string fallback is not reached in
                    // practice.
                    return URLEncoder.encode(s, PROTOCOL_CHARSET);
            } catch (UnsupportedEncodingException uee) {
                    return "";
            }
    }

    public String getAppkey() {
        return "YOUR_APP_KEY";
    }
}
