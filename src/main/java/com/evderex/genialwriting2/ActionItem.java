/*
 * Holds an action's id, title and icon, set once by the constructor with no setters. The
 * no-argument form gives id -1 and a null title and icon.
 */
package com.evderex.genialwriting2;

import android.graphics.drawable.Drawable;

/**
 * Action item with an id, a title and an icon.
 */
public class ActionItem 
{
	private Drawable icon;
	private String title;
	private int actionId = -1;
	private boolean sticky;

  public ActionItem() 
  {
    this(-1, null, null);
  }

  public ActionItem(int actionId, String title, Drawable icon) 
  {
    this.title = title;
    this.icon = icon;
    this.actionId = actionId;
  }

  public int getActionId() 
  {
    return actionId;
  }

  public boolean isSticky() 
  {
    return sticky;
  }

  public Drawable getIcon() 
  {
    return icon;
  }

  public String getTitle() 
  {
    return title;
  }
}
