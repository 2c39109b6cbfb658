/*
 * AlertDialog subclass that only passes a theme resource to its constructor.
 */
package com.renvovio.huaxingqiang.view;

import android.app.AlertDialog;
import android.content.Context;

public class ThemedDialog extends AlertDialog {

  public ThemedDialog(Context context, int theme) {
    super(context, theme);
  }

}
