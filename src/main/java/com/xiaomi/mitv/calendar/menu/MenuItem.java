/*
 * A holder for one menu entry: its title, icon resource, id, an extra int and whether it starts
 * focused. All fields are public and mutable.
 */
package com.xiaomi.mitv.calendar.menu;

public class MenuItem {

    public String title;

    public int iconRes;

    /**
     * Also used as the Android view id and as the focus target, so it must be unique within one
     * menu.
     */
    public int id;

    /**
     * The constructor leaves this false, so a caller sets it after construction.
     */
    public boolean initiallyFocused = false;

    public int extra;

    public MenuItem(int iconRes, String title, int id, int extra) {
        this.iconRes = iconRes;
        this.title = title;
        this.id = id;
        this.extra = extra;
    }

}
