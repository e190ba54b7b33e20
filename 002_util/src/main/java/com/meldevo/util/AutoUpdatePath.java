/*
 * Points a serialized settings map at a new update-check URL from the command line. main reads the
 * map from the file named by the first argument and resolves the second argument as an alias or a
 * URL. It stores the result under KEY, drops any recorded pending update, and writes the whole map
 * back to the same file.
 */
package com.meldevo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class AutoUpdatePath {

  static final String KEY = "AutoUpdate.ServerUpdateCheckPath";

  static final String KEY_UPDATE_ALREADY_AVAIL = "AutoUpdate.ServerUpdateAvailable";
  static final String KEY_UPDATE_ALREADY_AVAIL2 = "AutoUpdate.ServerUpdatePath";

  public static void main(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException {
    if ( args.length < 2 ) {
      System.out.println("Params: <path to m11.cfg> <update url>");
      System.out.println(" An alias can be used instead of URL, :");
      System.out.println(" dev   - https://dev.updates.example/pcbe/autoupdate.cfm");
      System.out.println(" stage - https://stage.updates.example/pcbe/autoupdate.cfm");
      System.out.println(" prod  - https://prod.updates.example/pcbe/autoupdate.cfm");
      return;
    }

    File cfgFile = new File(args[0]);
    if ( !cfgFile.exists() ) {
      throw new RuntimeException( cfgFile + " does not exist" );
    }
    // The whole file must hold one serialized object. If that object is not a Map, the cast on the
    // next line throws ClassCastException.
    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(cfgFile));
    Map content = (Map)ois.readObject();
    ois.close();

    // A null or empty map is treated as unreadable and ends in the exception in the else branch.
    if ( content != null && !content.isEmpty() ) {
      String urlStr = args[1];
      // Aliases match exactly and are case-sensitive, so "Dev" is left as it is and then fails the
      // protocol check.
      if ( "dev".equals(urlStr) ) {
        urlStr = "https://dev.updates.example/pcbe/autoupdate.cfm";
      }
      if ( "stage".equals(urlStr) ) {
        urlStr = "https://stage.updates.example/pcbe/autoupdate.cfm";
      }
      if ( "prod".equals(urlStr) ) {
        urlStr = "https://prod.updates.example/pcbe/autoupdate.cfm";
      }

      if ( !urlStr.startsWith("http") ) {
        throw new RuntimeException( "Ilegal protocol:" + urlStr );
      }
      System.out.println( "Writing new URL: " + urlStr );
      content.put(KEY, urlStr);
      // a pending update found via the old URL no longer applies
      if (content.containsKey(KEY_UPDATE_ALREADY_AVAIL) || content.containsKey(KEY_UPDATE_ALREADY_AVAIL2)) {
        System.out.println( "Removing alrady available update" );
        content.remove(KEY_UPDATE_ALREADY_AVAIL);
        content.remove(KEY_UPDATE_ALREADY_AVAIL2);
      }
      // Permission is checked before FileOutputStream is opened, because opening it truncates the
      // file.
      if (!cfgFile.canWrite()) {
        throw new RuntimeException( "File " + cfgFile +" is not writeable, check permission !" );
      }
      // The map is rewritten in full, so every entry other than the changed ones is kept.
      ObjectOutputStream oos = new ObjectOutputStream (new FileOutputStream(cfgFile));
      oos.writeObject(content);
      oos.close();
      System.out.println( "Configuration written to " + cfgFile );
    } else {
      throw new RuntimeException( "Can not read " + cfgFile );
    }
    
  }

}
