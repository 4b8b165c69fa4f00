/*
 * Base for converters from one type to another that keep a required AppListAdapter for subclasses
 * to use; convertList builds the output by calling convert once per element.
 */
package com.renralia.companion.appstore.mapping;

import com.renralia.companion.appstore.list.AppListAdapter;
import com.renralia.watch.common.Checks;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMapper<T,R> {
	final AppListAdapter appState;
	
	public AbstractMapper(AppListAdapter appState){
		this.appState = Checks.checkNotNull(appState,"appState cannot be null");
	}
	
	public abstract R convert(T obj);
	
	/**
	 * The result keeps the input order and has one element per input element.
	 */
	public List<R> convertList(List<T> objs){
		List<R> results = new ArrayList<R>(objs.size());
		for(T obj : objs){
			 results.add(convert(obj));
			
		}
		
		return results;
	}
}
