package com.ellerel.pacs.gateway.dcm4chee5.service;

import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a storage id of the archive to the root of its filesystem. The archive keeps its storages
 * in its configuration, not in the database, so they come from the fsUriList setting.
 */
public class FsUriService {
	private final Map<String, String> fsUris = new HashMap<>();

	/**
	 * @param fsUriList "storageId=uri" pairs separated by commas, e.g.
	 *                  "fs1=file:///var/local/dcm4chee-arc/fs1,fs2=/mnt/archive"
	 */
	public FsUriService(String fsUriList) {
		for (String pair : fsUriList.split(",")) {
			int pos = pair.indexOf('=');
			if (pos > 0) {
				// a file: URI becomes a plain path; a trailing "/" is dropped, since callers add one
				fsUris.put(pair.substring(0, pos).trim(),
						DataUtils.stripUriPrefix(pair.substring(pos + 1).trim()).replaceAll("/+$", ""));
			}
		}
	}

	/**
	 * The root of the storage, or "" for a storage that fsUriList does not name.
	 */
	public String getFsUriByStorageId(String storageId) {
		return fsUris.getOrDefault(storageId, "");
	}
}
