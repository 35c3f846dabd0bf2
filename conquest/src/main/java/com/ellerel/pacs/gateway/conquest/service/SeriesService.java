package com.ellerel.pacs.gateway.conquest.service;

import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;

import java.util.Map;

/**
 * getSeriesPksByStudy returns an empty map when the study has no series, otherwise the list under
 * "uids".
 */
public interface SeriesService {

	/**
	 * Find series metadata by series unique identifier
	 * @param uid series unique identifier
	 * @return SeriesMetadata object
	 */
	public SeriesMetadata getMetadata(String uid);

	/**
	 * Find series uids by study uid
	 * @param studyUid study unique identifier
	 * @return map containing series uids
	 */
	public Map<String, Object> getSeriesPksByStudy(String studyUid);

}
