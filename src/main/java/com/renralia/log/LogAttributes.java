package com.renralia.log;

/**
 * 事件属性, 平铺在事件中。
 */
public class LogAttributes extends ParamMap {
}
