package com.cyvonia.blld.android.company.transfer.utils;

import java.util.concurrent.Executors;

/**
 * Uploads queued by id, run one after another on a single thread.
 */
public class SingleEsRunnableControl extends SimpleFileRunnableControl {
	public SingleEsRunnableControl() {
		super(Executors.newSingleThreadExecutor());
	}
}
