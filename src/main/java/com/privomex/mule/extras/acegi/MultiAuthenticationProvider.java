package com.privomex.mule.extras.acegi;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * {@link AuthenticationProvider} that contains a list of AuthenticationProvider
 * objects and attempts to authenticate a user with each provider until it is
 * successful or the provider list is exhausted.
 * 
 */
public class MultiAuthenticationProvider implements
		AuthenticationProvider
{
	private static Log logger = LogFactory.getLog(MultiAuthenticationProvider.class);
	/**
	 * Must be set before authenticate or supports is called. The list order decides which provider
	 * is asked first.
	 */
	private List<AuthenticationProvider> providers;

	/**
	 * {@inheritDoc}
	 */
	public Authentication authenticate(Authentication auth)
			throws AuthenticationException
	{
		// Attempt to authenticate with the list of authenticator objects...
		for (AuthenticationProvider provider : providers)
		{
			// Any Throwable, including a provider's own BadCredentialsException or an Error, is
			// only logged, so every provider gets its turn.
			try
			{
				// A provider that has no answer for this token returns null; the next one is tried.
				Authentication result = provider.authenticate(auth);
				if (result != null)
				{
					return result;
				}
			}
			catch (Throwable t)
			{
				logger.error("Could not authenticate user using " + provider.getClass().getName() + ": ", t);
			}
		}

		// If we made it here, then we were not able to authenticate...
		throw new BadCredentialsException("Authentication Failed");
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean supports(Class clazz)
	{
		// True if at least one provider supports the class; an empty list gives false.
		for (AuthenticationProvider provider : providers)
		{
			if (provider.supports(clazz))
			{
				return true;
			}
		}

		// If we make it here, then no provider supports it...
		return false;
	}

	/**
	 * @param providers
	 *            the providers to set
	 */
	public void setProviders(List<AuthenticationProvider> providers)
	{
		this.providers = providers;
	}
}
