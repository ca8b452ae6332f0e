/*
 * Logs the plugin, Gradle and Android plugin versions once per project key, remembering up to 100
 * recent keys in a thread-safe queue.
 */
package com.huawei.agconnect.agcp

import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger
import java.util.concurrent.ConcurrentLinkedQueue

class Environment {

    /**
     * 输出插件版本，以及构建环境
     **/

    private static final int MAX_SIZE = 100

    private static Queue<Integer> projectQueue = new ConcurrentLinkedQueue<>()

    static void print(int projectKey, String gradleVersion, String agpVersion) {
        if (!projectQueue.contains(projectKey)) {
            // When the queue is full, the oldest key is evicted, so a key seen long ago may be
            // logged again.
            if (projectQueue.size() == MAX_SIZE) {
                projectQueue.poll()
            }
            projectQueue.add(projectKey)
            AGCLogger.warn("Build Environment: AGConnect plugin version is: ${Constant.AGCP_VERSION}, Gradle version is: ${gradleVersion}, Android Plugin version is: ${agpVersion}")
        }
    }

}
