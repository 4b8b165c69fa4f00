/*
 * Names the two download lists, unfinished and finished. Each constant returns a fixed key through
 * getTypeName and a Chinese display label through getTypeShowName.
 */
package com.renralia.companion.appstore.entity;

public enum ListType {

	LIST_APP_DOWNLOAD_UNFINISHED {
		@Override
		public String getTypeName() {
			return LIST_NAME_DOWNLOAD_UNFINIST;
		}

		@Override
		public String getTypeShowName() {
			return "正在下载";
		}
	},

	LIST_APP_DOWNLOAD_FINISHED {
		@Override
		public String getTypeName() {
			return LIST_NAME_DOWNLOAD_FINIST;
		}

		@Override
		public String getTypeShowName() {
			return "已下载";
		}
	};

	/**
	 * These are compile-time constants, so the constant bodies above can return them even though
	 * they are declared later.
	 */
	public static final String LIST_NAME_DOWNLOAD_UNFINIST = "app.download.unfinish";
	public static final String LIST_NAME_DOWNLOAD_FINIST = "app.download.finish";
	public abstract String getTypeName();
	public abstract String getTypeShowName();
}
