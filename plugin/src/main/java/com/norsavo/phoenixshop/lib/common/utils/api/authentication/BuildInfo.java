/*
 * Holds a snapshot of the build and host environment for Gson to serialize under the snake_case
 * keys in its @SerializedName annotations. The constructor stores the four build values given by
 * the caller and fills every other field itself from JVM system properties and a container check,
 * so all fields are fixed once the object exists.
 */
package com.norsavo.phoenixshop.lib.common.utils.api.authentication;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Scanner;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class BuildInfo {

    @SerializedName("download_hash")
    private final String downloadHash;
    @SerializedName("build_type")
    private final String buildType;
    @SerializedName("build_version")
    private final String buildVersion;
    @SerializedName("build_number")
    private final String buildNumber;
    @SerializedName("java_version")
    private final String javaVersion;
    @SerializedName("os_name")
    private final String osName;
    @SerializedName("os_arch")
    private final String osArch;
    @SerializedName("os_version")
    private final String osVersion;
    @SerializedName("docker_detected")
    private final boolean dockerDetected;

    /**
     * Only the four build values come from the caller; java.version, os.name, os.arch and
     * os.version are read from the running JVM, and an unset property leaves its field null.
     */
    public BuildInfo(String downloadHash, String buildType, String buildVersion, String buildNumber) {
        this.downloadHash = downloadHash;
        this.buildType = buildType;
        this.buildVersion = buildVersion;
        this.buildNumber = buildNumber;
        this.javaVersion = System.getProperty("java.version");
        this.osName = System.getProperty("os.name");
        this.osArch = System.getProperty("os.arch");
        this.osVersion = System.getProperty("os.version");
        this.dockerDetected = detectDocker();
    }

    /**
     * Returns true if /.dockerenv exists or any line of /proc/1/cgroup contains "docker" in any
     * letter case; where neither file exists, both checks are skipped and the result is false.
     */
    private boolean detectDocker() {
        try {
            if (new File("/.dockerenv").exists()) {
                return true;
            }

            File cgroup = new File("/proc/1/cgroup");
            if (cgroup.exists()) {
                try (Scanner scanner = new Scanner(cgroup)) {
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        if (line.toLowerCase().contains("docker")) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
