package com.quadevia.tabridge.listeners;

import android.os.Bundle;

/**
 * The defaults report nothing consumed and no action mode. A subclass must supply recreate() and
 * can override only the handlers it needs.
 */
public abstract class TaFragmentDelegate {
     //recreate view
    public abstract void recreate();
    //close the view
    //return true if it was consumed false otherwise
    public boolean handleClose(){ return false; }
    //open a url
    //return true if it was consumed false otherwise
    public boolean handleOpenUrl(String url){ return false; }
    //track data
    //return true if it was consumed false otherwise
    public boolean handleTrackAction(Bundle data){ return false; }
    //user has an expired token
    //return true if it was consumed false otherwise
    public boolean handleTokenExpired(){return false; }
    //check if the action mode is running
    public boolean isActionModeVisible(){ return false; }



}
