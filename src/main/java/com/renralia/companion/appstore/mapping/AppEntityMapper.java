/*
 * Turns an AppInfo into the DownloadEntry held in the AppListAdapter, found by the app's summary.
 * A missing entry is created from the info and stored. An existing entry has its old info merged
 * into the new info, which then replaces it.
 */
package com.renralia.companion.appstore.mapping;

import android.text.TextUtils;

import com.renralia.companion.appstore.entity.AppInfo;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.list.AppListAdapter;

public class AppEntityMapper extends AbstractMapper<AppInfo,DownloadEntry>{
	
	public AppEntityMapper(AppListAdapter appState){		
		super(appState);
	}
	
	@Override
	public DownloadEntry convert(AppInfo app) {
		DownloadEntry appEntity = findEntity(app.getSummary());
		if(appEntity == null){
			appEntity = new DownloadEntry(app);
			storeEntity(appEntity);
		}else{
			if(appEntity.info != null){
				app.merge(appEntity.info);
			}
			appEntity.info = app;			
			
			if(!TextUtils.isEmpty(appEntity.versionName)){
				// The flag is changed only when versionName is non-empty and the new info's
				// progress exceeds versionCode; otherwise the flag keeps its value.
				if(appEntity.info.getProgress() > appEntity.versionCode){
					appEntity.flag = 4; 
				}
			}
		}
		
		return appEntity;
	}
	
	DownloadEntry findEntity(String summary){
		return appState.getApp(summary);
	}
	
	void storeEntity(DownloadEntry appEntity){
		appState.putApp(appEntity);
	}
}
