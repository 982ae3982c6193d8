/*
 * Callback that receives an app theme once it is chosen.
 */
package net.elnovik.faketime.setting;

import net.elnovik.faketime.dao.AppTheme;

/**
 * Listener
 * 
 */
public interface ContactAppThemeListener {
	public void appThemeChanged(AppTheme appTheme);
}
