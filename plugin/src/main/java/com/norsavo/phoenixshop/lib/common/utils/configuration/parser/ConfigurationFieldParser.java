package com.norsavo.phoenixshop.lib.common.utils.configuration.parser;

/**
 * Parses a field dynamically.
 */
public interface ConfigurationFieldParser {
  /**
   * Parse a field
   *
   * @param value current value
   */
  Object parse(Object value);
}
