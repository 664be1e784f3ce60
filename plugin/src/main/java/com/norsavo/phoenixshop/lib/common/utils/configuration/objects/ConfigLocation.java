package com.norsavo.phoenixshop.lib.common.utils.configuration.objects;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The form a location takes in a configuration file: the world by name and the position.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ConfigLocation {

  @ConfigField
  private String world;
  @ConfigField
  private double x;
  @ConfigField
  private double y;
  @ConfigField
  private double z;
  @ConfigField
  private float yaw;
  @ConfigField
  private float pitch;

}
