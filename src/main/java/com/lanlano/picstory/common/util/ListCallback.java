/*
 * The list is untyped, so callers cast its elements to what their manager loads.
 */
package com.lanlano.picstory.common.util;

import java.util.List;

/**
 * Answer of the managers that load a list (frame, sticker and venue categories or items), either
 * at once from their cache or after the network request.
 */
public interface ListCallback {

	public void onComplete(List<?> data);

	public void onError(String message);
}
