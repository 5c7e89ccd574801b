package com.iflytek.yd.log;

import com.alrivan.util.LogUtil;

/**
 * SDK 侧的日志名：与 com.alrivan.util.LogUtil 是同一个日志器（同一调试开关、同一日志目录）
 */
public class Logging extends LogUtil {
}
