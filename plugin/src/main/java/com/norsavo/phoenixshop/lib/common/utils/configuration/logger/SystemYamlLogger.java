/*
 * Writes each formatted line from the parent logger to standard output.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.logger;

public class SystemYamlLogger extends ConfigYamlLogger {
    @Override
    public void flushRaw(String message) {
        System.out.println(message);
    }
}
