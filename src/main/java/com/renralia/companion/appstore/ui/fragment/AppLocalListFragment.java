/*
 * Lists local download entries beneath a header and acts as the controller's LocalAppView.
 * onViewCreated adds the header and the adapter. setApps replaces the items and attaches the
 * controller as action handler, and addApp and removeApp forward single entries to the adapter. A
 * second redraw is posted half a second after each setApps, and scroll positions are shifted by
 * one for the header before being stored in the adapter.
 */
package com.renralia.companion.appstore.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController.LocalAppView;
import com.renralia.companion.appstore.controllers.AppQueryType;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.ui.adapter.AppDownloadAdapter;

import java.util.List;

public class AppLocalListFragment extends LazyLoadFragment implements LocalAppView
{
    private AppDownloadAdapter downloadAdapter;
    boolean loaded = false;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the fragment,
     * normally the main thread.
     */
    private Handler handler = new Handler();
    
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
        View header=LayoutInflater.from(getActivity()).inflate(R.layout.list_head, null);
        // Added before setListAdapter, which ListView requires on older platform versions; passing
        // false makes the header unselectable, so tapping it fires no item click.
        getListView().addHeaderView(header, null, false);
        downloadAdapter = new AppDownloadAdapter( getActivity() );
        setListAdapter( downloadAdapter );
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
        return ( ListView )inflater.inflate( R.layout.appstore_view_list, null /* root */);
    }
    
    
    @Override
    public void onListItemClick( final ListView l, final View v, final int position, final long id )
    {
        // On a ListView with headers, getItemAtPosition resolves through the header-wrapping
        // adapter, so position 1 returns the first entry.
        final DownloadEntry appItem = ( DownloadEntry )l.getItemAtPosition( position );
        if ( hasController() && appItem.info != null ) getController().openAppDetail( appItem, null );
    }
    
    
    @Override
    public void setApps( final List<DownloadEntry> apps )
    {
        if ( apps == null || apps.size() == 0 )
        {
            setEmptyText( ( CharSequence )getString( R.string.install_app_go ) );
        }
        // Unlike the empty-text branch, the action handler is attached on every call, even for an
        // empty or null list.
        downloadAdapter.setActionHandler( getController() );
        downloadAdapter.setItems( apps );
        downloadAdapter.notifyDataSetChanged();
        restoreScrollPosition();
        
        // Refresh the list once more after a short delay
        handler.postDelayed( new Runnable()
        {
            
            @Override
            public void run()
            {
                // Runs on the main thread 500 ms after setApps and redraws from whatever items
                // the adapter holds then.
                downloadAdapter.notifyDataSetChanged();
            }
        }, 500 );
    }
    
    
    @Override
    public AppQueryType getQueryType()
    {
        return AppQueryType.APP_LOCAL_LIST;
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
        // Turns list positions into adapter indexes past the single header: firstVisibleItem 3
        // with 5 visible stores 2 and 7, and at 0 the header is on screen and 0 is kept.
        if ( firstVisibleItem > 0 ) realCount--;
        if ( downloadAdapter != null )
        {
            downloadAdapter.firstVisiblePosition = realCount;
            downloadAdapter.lastVisiblePosition = realCount + visibleItemCount;
        }
    }
    
    
    @Override
    public void addApp( final DownloadEntry update )
    {
        if ( downloadAdapter != null )//由于上面的有回调返回，所以这里此时可能adapter还没有初始化完成，会是null
        {
            downloadAdapter.refreshItem( update );
        }
    }
    
    
    @Override
    public void removeApp( final DownloadEntry app )
    {
        if ( downloadAdapter != null )
        {
            // The removal callback forwards the entry to updateDownloadProgress rather than
            // removing a row.
            downloadAdapter.updateDownloadProgress( app );
        }
    }
    
    
    @Override
    protected boolean ensureList()
    {
        return false;
    }
    
}
