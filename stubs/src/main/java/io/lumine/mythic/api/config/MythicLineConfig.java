// Stand-in for MythicMobs' MythicLineConfig (io.lumine.mythic.api.config.MythicLineConfig): one
// configuration line, such as a drop line.
package io.lumine.mythic.api.config;

public record MythicLineConfig(String line) {
}
