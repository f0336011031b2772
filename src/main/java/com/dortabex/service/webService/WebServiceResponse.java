/*
 * Callback contract: onSuccess receives raw response text, onFailure an optional message.
 */
package com.dortabex.service.webService;

public interface WebServiceResponse {
	public void onSuccess(String response);

	public void onFailure(String message);

}
