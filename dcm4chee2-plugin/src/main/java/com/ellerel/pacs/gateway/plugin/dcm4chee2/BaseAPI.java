package com.ellerel.pacs.gateway.plugin.dcm4chee2;

import com.ellerel.pacs.gateway.plugin.dcm4chee2.dao.PacsDao;

/**
 * The base class for the PACS plugin API implementation. 
 */
public abstract class BaseAPI
{
    /**
     * The application context instance.
     */
	protected Context context;
	
	/**
	 * Configuration getter.
	 */
	protected Config getConfig()
	{
		return getContext().getConfig();
	}
	
	/**
	 * PACS DAO instance getter.
	 */
	protected PacsDao getPacsDao()
	{
		return getContext().getPacsDao();
	}

	/**
	 * Application context getter.
	 */
	protected Context getContext()
	{
	    // The context is built once, on first use, and then reused. A context already set, as the
	    // Config constructors of subclasses do, is kept as it is.
	    if (context == null) {
	        context = createContext();
	        return context;
	    } else {
	        return context;
	    }
	}
	
	/**
	 * Factory method for the application context instance.
	 */
	protected abstract Context createContext();
}
