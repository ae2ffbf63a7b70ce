/*
 * Adds Amazon account settings to the jets3t upload settings: user id, region, private key and
 * certificate. All are plain properties that stay null until set.
 */
package com.sshtools.vmmake.amazon;

import com.sshtools.vmmake.AbstractJetS3tOutput;

public abstract class AbstractAmazonOutput extends AbstractJetS3tOutput {

	private String userid;
	/**
	 * Stored as given, because no check of the value is made here.
	 */
	private String region;
	private String privateKey;
	private String certificate;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}
}
