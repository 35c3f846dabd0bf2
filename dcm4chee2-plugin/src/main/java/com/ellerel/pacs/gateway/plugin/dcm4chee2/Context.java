/*
 * Builds, once per instance, the shared services that the API classes reach through BaseAPI: the
 * configuration, a JPA entity manager factory, the DAO that uses it and a storage path mapper. The
 * constructor creates them in dependency order, and afterwards they are only read.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee2;

import com.ellerel.pacs.gateway.plugin.dcm4chee2.dao.PacsDao;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.util.StorageMapper;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application context POJO.
 */
public class Context
{
    private static final Logger LOG = LoggerFactory.getLogger(Context.class);
    
	private Config config;
	private EntityManagerFactory entityManagerFactory;
	private PacsDao pacsDao;
	private StorageMapper storageMapper;
	
	public Context(Config config)
	{
		// The password is logged only as yes or no, depending on whether it is non-null and
		// non-empty; a null config fails here with a NullPointerException before anything is
		// created.
		LOG.debug("Getting context instance. "
                + "storageId: {}, url: {}, username: {}, password: {}, "
                + "defaultStoragePath: {}, charset: {}, enableStatistics: {}, "
                + "mappedStorageLocations: {}, idleConnectionTestPeriod: {}",
                config.getStorageId(), config.getUrl(), config.getUsername(), 
                (config.getPassword() != null && !config.getPassword().isEmpty()) ? "yes" : "no",
                config.getDefaultStoragePath(), config.getCharset(), 
                config.isEnableStatistics(), config.getMappedStorageLocations(),
				config.getIdleConnectionTestPeriod());
        this.config = config;
		entityManagerFactory = JPAManager.createEntityManagerFactory(config);
		// The factory must already exist here because the DAO receives it together with the
		// config.
		pacsDao = new PacsDao(entityManagerFactory, config);
		storageMapper = new StorageMapper(config.getMappedStorageLocations());
	}

	public Config getConfig()
	{
		return config;
	}

	public PacsDao getPacsDao()
	{
		return pacsDao;
	}
    
    public StorageMapper getStorageMapper()
    {
        return storageMapper;
    }

	@Override
	protected void finalize() throws Throwable
	{
		// Runs when the context is garbage-collected and closes the factory if it is still open.
		if (entityManagerFactory != null && entityManagerFactory.isOpen()) {
			entityManagerFactory.close();
		}
		
		super.finalize();
	}
}
