/*
 * One constant per kind of store screen or list; AppDetailActivity, for one, reports APP_DETAIL
 * for itself and APP_COMMENT for its comment view.
 */
package com.renralia.companion.appstore.controllers;

/**
 * What a store view asks the controller for. The controller loads and dispatches by this type.
 */
public enum AppQueryType {
    APP_LIST,
    APP_DETAIL,
    APP_DISCOVER,
    APP_COMMENT,
    APP_LOCAL_LIST,
    APP_DOWNLOAD_LIST,
    APP_MINE,
    APP_MINE_TIP,
    APP_SEARCH_MAIN,
    APP_SEARCH_RESULT
}
