/*
 * Callbacks from SearchTask: setup, background search whose boolean selects success or failure.
 */
package com.cyneno.utils;

public interface SearchBGAsyncInterface {
	public void onPreExecute(SearchTask search);

	public boolean searchBack(SearchTask search);
	
	public void searchSuccessful(SearchTask search);

	public void searchFail(SearchTask search);
}
