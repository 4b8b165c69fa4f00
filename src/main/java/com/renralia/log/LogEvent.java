package com.renralia.log;

/**
 * 事件日志: 包含 event 名称、扁平化的属性以及 properties 参数。
 */
public class LogEvent extends ParamMap {
    /**
     * @param strEvent 事件名称
     * @param attributes 事件属性, 直接展开到本 Map 中
     * @param logParams 事件参数, 放在 "properties" 下
     */
    public LogEvent(String strEvent,
                    LogAttributes attributes,
                    LogParams logParams) {
        // An attribute named "event" in the putAll below replaces this event name.
        super.putEntry("event" , strEvent);
        //所有的 attrbutes的 key -value 都在这里, 但是结构扁平。
        super.putAll(attributes);
        // This is written last, so an attribute named "properties" is replaced by logParams.
        super.putEntry("properties", logParams);
    }
}
