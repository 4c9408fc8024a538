/*
 * Checked exception that carries an HTTP status code and builds its message from that code.
 */
package com.yy.myuko.shared.presentation.theme;

import androidx.compose.runtime.internal.StabilityInferred;

/** 单次 URL 请求非 2xx（如 404 资源缺失）。 */
@StabilityInferred(parameters = 0)
public final class RemoteFontHttpException extends Exception {

	private final int status;

	public RemoteFontHttpException(int status)
	{
		// A status of 404 yields the message "remote font http 404".
		super("remote font http " + status);
		this.status = status;
	}

	public final int getStatus()
	{
		return this.status;
	}
}
