package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud), which no registry serves: told once an understander is made. */
public interface InitListener {
    void onInit(int code);
}
