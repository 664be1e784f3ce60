/*
 * A width and height pair that the configuration engine fills through its two annotated fields.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.objects;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class Size {

  @ConfigField public int width;
  @ConfigField public int height;

}
