/*
 * Holds fixed build constants for the app, plus one mutable static flag, loggingEnabled, that
 * other code may switch on at runtime.
 */
package app;

/**
 * 应用配置类
 * 来源：构建配置
 */
public final class AppConfig {
    // 调试模式配置
    public static final boolean DEBUG = false;

    // 应用标识配置
    public static final String APPLICATION_ID = "com.fmlottery.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";

    // 版本信息
    public static final int VERSION_CODE = 803;
    public static final String VERSION_NAME = "8.0.3";

    // 日志开关（启动画面打开）
    public static boolean loggingEnabled = false;
}
