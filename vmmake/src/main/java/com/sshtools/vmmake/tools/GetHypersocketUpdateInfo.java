/*
 * Fetches a JSON document from a fixed update service address and returns the version recorded for
 * the named repository.
 */
package com.sshtools.vmmake.tools;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetHypersocketUpdateInfo {
	public static String getVersion(String repository) throws Exception {
		URL url = new URL("https://updates.example/updates/api/store/private");
		try (InputStream in = url.openStream()) {
			ObjectMapper objectMapper = new ObjectMapper();
			@SuppressWarnings("unchecked")
			Map<String, Object> response = objectMapper.readValue(in, HashMap.class);
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> resources = (List<Map<String, Object>>) response.get("resources");
			// The first resource whose name equals the repository wins; its version is cast to
			// String.
			for (Map<String, Object> resource : resources) {
				if (repository.equals(resource.get("name"))) {
					return (String) resource.get("version");
				}
			}
		}
		// Reached only when no resource name matches the repository.
		throw new IllegalArgumentException(String.format("Could not find version for %s", repository));
	}
}
