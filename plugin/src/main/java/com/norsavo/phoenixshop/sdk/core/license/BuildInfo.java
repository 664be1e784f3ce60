package com.norsavo.phoenixshop.sdk.core.license;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Scanner;

import lombok.Getter;
import lombok.ToString;

/**
 * Represents build and environment information to be sent to the Phoenix Plugins authentication server.
 * <p>
 * This POJO collects metadata about the current build and the runtime environment.
 * It includes Java/OS details and attempts to detect containerized environments like Docker.
 *
 */
@ToString
public class BuildInfo {

    /**
     * Download hash of this build.
     */
    @SerializedName("download_hash")
    @Getter
    private final String downloadHash;
    /**
     * Build type identifier (e.g., "stable").
     */
    @SerializedName("build_type")
    @Getter
    private final String buildType;
    /**
     * Build version.
     */
    @SerializedName("build_version")
    @Getter
    private final String buildVersion;
    /**
     * Build number.
     */
    @SerializedName("build_number")
    @Getter
    private final String buildNumber;

    /**
     * Current Java runtime version.
     */
    @SerializedName("java_version")
    @Getter
    private final String javaVersion;
    /**
     * Underlying operating system name.
     */
    @SerializedName("os_name")
    @Getter
    private final String osName;
    /**
     * System architecture (e.g., amd64, aarch64).
     */
    @SerializedName("os_arch")
    @Getter
    private final String osArch;
    /**
     * Underlying operating system version.
     */
    @SerializedName("os_version")
    @Getter
    private final String osVersion;

    /**
     * Indicates whether the plugin is detected to be running inside a Docker container.
     */
    @SerializedName("docker_detected")
    @Getter
    private final boolean dockerDetected;

    /**
     * Collects metadata about the current build and environment.
     * <p>
     * This triggers environment detection for Docker and reads system properties.
     *
     * @param downloadHash download hash
     * @param buildType build type
     * @param buildVersion build version
     * @param buildNumber build number
     */
    public BuildInfo(
            String downloadHash,
            String buildType,
            String buildVersion,
            String buildNumber
    ) {
        // System properties are read at construction, so the values describe the JVM running now,
        // not the one that built the plugin.
        this.javaVersion = System.getProperty("java.version");
        this.osName = System.getProperty("os.name");
        this.osArch = System.getProperty("os.arch");
        this.osVersion = System.getProperty("os.version");
        // Detection runs once per instance and touches the file system, so each new BuildInfo
        // repeats it.
        this.dockerDetected = detectDocker();

        this.downloadHash = downloadHash;
        this.buildType = buildType;
        this.buildVersion = buildVersion;
        this.buildNumber = buildNumber;
    }

    /**
     * Performs a best-effort detection of Docker container environment.
     * <p>
     * Checks for the existence of the /.dockerenv file and searching
     * for "docker" in the /proc/1/cgroup file.
     *
     * @return true if Docker environment is detected.
     */
    private boolean detectDocker() {
        try {
            // The Docker runtime places this marker file at the container root.
            if (new File("/.dockerenv").exists()) {
                return true;
            }

            // On a host the cgroup paths of process 1 usually name no container runtime, while
            // inside Docker they often contain "docker"; other runtimes and newer cgroup layouts
            // may not match.
            File cgroup = new File("/proc/1/cgroup");
            if (cgroup.exists()) {
                try (Scanner scanner = new Scanner(cgroup)) {
                    while (scanner.hasNextLine()) {
                        // Lowercasing makes the match case-insensitive, so "Docker" also counts.
                        String line = scanner.nextLine().toLowerCase();
                        if (line.contains("docker")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

}
