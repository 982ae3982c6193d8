/*
 * Plain holder for one menu entry's icon and title; desc is never set by either constructor.
 */
package net.elnovik.faketime.menu;

import android.graphics.drawable.Drawable;

public class MenuInfo {
    public Drawable icon;
    public String titleString;
    public String desc;

    public MenuInfo() {
    }

    public MenuInfo(Drawable icon, String title) {
        this.icon = icon;
        this.titleString = title;
    }
}
