/*
 * A call controller whose answerCall does nothing; all other behaviour comes from
 * LegacyCallController.
 */
package com.renralia.watch.apps.incall;

import android.content.Context;

public class SilentCallAction extends LegacyCallController {

	public SilentCallAction(Context context) {
		super(context);
	}

	@Override
	public void answerCall() {
		//silent call do nothing
	}

}
