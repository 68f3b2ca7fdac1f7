package com.privomex.example;

import com.privomex.mule.transformers.StaticRecipientListTransformer;

import org.mule.api.MuleMessage;

/**
 * Sends every message to the recipients of its configured url, a comma-separated list.
 */
public class ConfiguredRecipientListTransformer extends StaticRecipientListTransformer {

	private String url;

	/**
	 * The message is ignored, so every message goes to the same configured url, which stays null
	 * until setUrl is called.
	 */
	@Override
	protected String getUrl(MuleMessage message) {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
