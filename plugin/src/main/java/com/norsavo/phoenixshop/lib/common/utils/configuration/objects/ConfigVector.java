package com.norsavo.phoenixshop.lib.common.utils.configuration.objects;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The form a vector takes in a configuration file.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ConfigVector {

  @ConfigField
  private double x;
  @ConfigField
  private double y;
  @ConfigField
  private double z;

}
