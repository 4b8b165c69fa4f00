/*
 * Registers the controller only while three conditions hold together: the view exists, the
 * fragment is marked visible through setUserVisible, and it is not already registered. onResume
 * and becoming visible try to register, while onPause and hiding unregister. The started flag
 * makes repeated calls of either kind no-ops.
 */
package com.renralia.companion.appstore.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * List fragment that registers its controller only while the view is created
 * and the fragment is visible to the user.
 * 
 */
public abstract class LazyLoadFragment extends AbsListFragment<ListView>
{
    private boolean viewCreated = false;
    
    private boolean userVisible = false;
    
    private boolean started = false;
    
    
    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState )
    {
        // Set before delegating, so the flag is already true during the parent's view setup.
        viewCreated = true;
        super.onViewCreated( view, savedInstanceState );
    }
    
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        registerController();
    }
    
    
    @Override
    public void onPause()
    {
        unregisterController();
        
        super.onPause();
    }
    
    
    @Override
    public void registerController()
    {
        // Example: a fragment that is resumed but not yet marked visible does nothing here; a
        // later setUserVisible(true) then registers once.
        if ( userVisible && viewCreated && !started )
        {
            super.registerController();
            started = true;
        }
    }
    
    
    @Override
    public void unregisterController()
    {
        if ( started )
        {
            super.unregisterController();
            started = false;
        }
    }
    
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        viewCreated = false;
    }
    
    
    public final void setUserVisible( boolean visible )
    {
        // Repeated calls with the same value skip the callback.
        if ( userVisible != visible )
        {
            this.userVisible = visible;
            onUserVisibleChanged( visible );
        }
    }
    
    
    protected void onUserVisibleChanged( boolean visible )
    {
        if ( visible )
        {
            registerController();
        }
        else
        {
            unregisterController();
        }
    }
    
}
