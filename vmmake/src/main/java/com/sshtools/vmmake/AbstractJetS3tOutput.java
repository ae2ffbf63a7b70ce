/*
 * Holds the settings shared by outputs uploaded through jets3t: bucket, access and secret keys, an
 * ACL and include and exclude lists. These sit on top of the rename pattern and enabled flag
 * inherited from AbstractOutput. All of them are plain properties with no checks.
 */
package com.sshtools.vmmake;

import java.util.List;

/**
 * Settings of outputs uploaded with jets3t. The bucket may carry a key prefix after its first
 * '/'.
 */
public abstract class AbstractJetS3tOutput extends AbstractOutput {

	private String bucket;
	private String accessKey;
	private String secretKey;
	/**
	 * Null until set, because no default ACL is chosen here.
	 */
	private JetS3tACL acl;
	/**
	 * Both lists stay null until set, since no empty list is created by default.
	 */
	private List<String> include;
	private List<String> exclude;

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public JetS3tACL getAcl() {
		return acl;
	}

	public void setAcl(JetS3tACL acl) {
		this.acl = acl;
	}

	public List<String> getInclude() {
		return include;
	}

	public void setInclude(List<String> include) {
		this.include = include;
	}

	public List<String> getExclude() {
		return exclude;
	}

	public void setExclude(List<String> exclude) {
		this.exclude = exclude;
	}
}
