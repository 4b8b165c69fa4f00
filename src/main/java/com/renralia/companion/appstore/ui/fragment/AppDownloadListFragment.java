/*
 * Shows download entries in a lazily registered list and receives the controller's UpdateView
 * callbacks. onViewCreated builds the adapter; after that, setApps replaces the adapter's whole
 * list while addApp and removeApp push single entries into it. Scroll callbacks copy the visible
 * window into the adapter's position fields.
 */
package com.renralia.companion.appstore.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController.UpdateView;
import com.renralia.companion.appstore.controllers.AppQueryType;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.ui.adapter.AppListAdapter;

import java.util.List;

public class AppDownloadListFragment extends LazyLoadFragment implements UpdateView
{
    private AppListAdapter appListAdapter;
    boolean loaded = false;
    
    
    @Override
    protected ListView createListView(final Context context, final LayoutInflater inflater)
    {
        return inflateListView( context, inflater );
    }
    
    
    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }
    
    
    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        // Built after super returns, so until then appListAdapter is null, which onScroll and the
        // update callbacks check for.
        appListAdapter = new AppListAdapter( getActivity(), this );
        setListAdapter( appListAdapter );
    }
    
    
    @Override
    public AppQueryType getQueryType()
    {
        return AppQueryType.APP_DOWNLOAD_LIST;
    }
    
    
    /**
     * Inflate the view for showing a ListView.
     * 
     * @param context
     * @param inflater
     * @return the inflated {@link ListView}
     */
    protected ListView inflateListView( final Context context,
                                        final LayoutInflater inflater )
    {
        // Inflated with no parent, so the layout's root view must itself be a ListView or this
        // cast throws ClassCastException.
        return ( ListView )inflater.inflate( R.layout.appstore_view_list, null /* root */);
    }
    
    
    @Override
    public void onListItemClick( final ListView l, final View v, final int position, final long id )
    {
        final DownloadEntry appItem = ( DownloadEntry )l.getItemAtPosition( position );
        // Entries whose info is null are ignored, as are all clicks while no controller is
        // attached.
        if ( hasController() && appItem.info != null ) getController().openAppDetail( appItem, null );
    }
    
    
    @Override
    public void setApps( final List<DownloadEntry> apps )
    {
        // Empty text is set only for a null or empty list; the adapter still receives that null or
        // empty value below.
        if ( apps == null || apps.size() == 0 )
        {
            setEmptyText( ( CharSequence )getString( R.string.no_installing_app ) );
        }
        
        if ( apps != null && apps.size() > 0 )
        {
            // The controller becomes the adapter's action listener only once a non-empty list
            // arrives.
            appListAdapter.setActionListener( getController() );
        }
        
        appListAdapter.setItems( apps );
        appListAdapter.notifyDataSetChanged();
        restoreScrollPosition();
    }
    
    
    public boolean shouldShowHeader()
    {
        return false;
    }
    
    
    @Override
    public void onScroll( final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                          final int totalItemCount )
    {
        super.onScroll( view, firstVisibleItem, visibleItemCount, totalItemCount );
        
        int realCount = firstVisibleItem;
        // Lowers every position above zero by one: firstVisibleItem 5 with 4 visible gives
        // selectedPosition 4 and focusedPosition 8, while 0 stays 0.
        if ( firstVisibleItem > 0 ) realCount--;
        if ( appListAdapter != null )
        {
            appListAdapter.selectedPosition = realCount;
            appListAdapter.focusedPosition = realCount + visibleItemCount;
        }
    }
    
    
    @Override
    public void addApp( final DownloadEntry update )
    {
        if ( appListAdapter != null )//由于上面的有回调返回，所以这里此时可能adapter还没有初始化完成，会是null
        {
            appListAdapter.refreshItem( update );
        }
    }
    
    
    @Override
    public void removeApp( final DownloadEntry app )
    {
        // The removal callback does not drop a row; it passes the entry to the adapter's
        // updateProgress.
        if ( appListAdapter != null ) appListAdapter.updateProgress( app );
    }
    
    
    @Override
    protected boolean ensureList()
    {
        return false;
    }
    
}
