/*
 * Runnable that hands its Uri to the activity's loadImage, on whatever thread runs it.
 */
package com.evderex.genialwriting2;

import android.net.Uri;

class LoadUriTask implements Runnable
{
  final PaperActivity activity;
  final Uri uri;
  
  LoadUriTask(PaperActivity activity, Uri uri)
  {
    this.activity = activity;
    this.uri = uri;
  }
  
  @Override
  public void run()
  {
    activity.loadImage(uri);
  }
}
