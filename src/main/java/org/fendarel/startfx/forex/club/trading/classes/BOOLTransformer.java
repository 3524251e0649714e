/*
 * Simple XML transform mapping the text "0" to false and "1" to true, and back; any other text,
 * "true" included, fails with a ParseException at offset 0.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import java.text.ParseException;

import org.simpleframework.xml.transform.Transform;

public class BOOLTransformer implements Transform<Boolean> {
  @Override
  public Boolean read(String value) throws Exception {
    if(value.equalsIgnoreCase("0")) {
      return false;
    } else if(value.equalsIgnoreCase("1")) {
      return true;
    } else {
      throw new ParseException("unsupported value " + value, 0);
    }
  }

  @Override
  public String write(Boolean value) throws Exception {
    return value ? "1" : "0";
  }
}
