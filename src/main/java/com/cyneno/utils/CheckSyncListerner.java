package com.cyneno.utils;

/**
 * ClassName CheckSyncListerner     
 * Description 点击了全新检测接口实现回调                      
 */
public interface CheckSyncListerner {
    /**
     * Invoked when the user taps the fresh-check action; it carries no arguments.
     */
    void checkClick();
}
