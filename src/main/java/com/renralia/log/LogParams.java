package com.renralia.log;

/**
 * 事件参数, 写在事件的 "properties" 下。
 */
public class LogParams extends ParamMap {
}
