/*
 * Serializable key and display name, both empty by default; toString returns the name.
 */
package com.am.tar.data;

import java.io.Serializable;

public class NameValue implements Serializable {
   public String key="";
   public String name="";

   public NameValue(){ }
   @Override
   public String toString() {           return name;    }

}
