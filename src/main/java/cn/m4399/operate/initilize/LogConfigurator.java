/*
 * Sets up file logging for the SDK modules. The log folder and a logging.json path sit under the
 * core's main directory. Each named module gets a list of depends, and Account and Fab also get
 * Authentication. Verbose output follows the debug flag.
 */
package cn.m4399.operate.initilize;

import java.io.File;

import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.log.LogHelper;

class LogConfigurator {
    private static final String[] LOG_MODULES = {"Support", "Network", "Provider"};
    private static final String[] LOG_MODULES_WITH_AUTH = {"Support", "Network", "Provider",
            "Authentication"};

    static void configureLogging(boolean isDebugEnabled) {
        // Needs SdkCore options to exist. Initializer.doInit runs initSdk just before calling
        // this.
        String mainDir = SdkCore.getOptions().getMainDir();
        String logDir = mainDir + File.separator + "log";
        LogHelper.LogOptions opt = new LogHelper.LogOptions()
                .setMiscPath(logDir + File.separator + "logging.json")
                .addDepends("Account", LOG_MODULES_WITH_AUTH)
                .addDepends("Action", LOG_MODULES)
                .addDepends("Aga", LOG_MODULES)
                .addDepends("DLL", LOG_MODULES)
                .addDepends("Fab", LOG_MODULES_WITH_AUTH)
                .addDepends("FaceVerify", LOG_MODULES)
                .addDepends("Initialize", LOG_MODULES)
                .addDepends("GameService", LOG_MODULES)
                .addDepends("Pay", LOG_MODULES)
                .addDepends("Record", LOG_MODULES)
                .addDepends("Upgrade", LOG_MODULES)
                .setLogDir(logDir)
                .setBuildType("release")
                .setVerbose(isDebugEnabled);

        LogHelper.writeLogs(opt);
    }
}
