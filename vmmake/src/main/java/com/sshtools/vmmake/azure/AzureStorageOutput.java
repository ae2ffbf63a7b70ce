/*
 * Settings for an output sent to Azure storage: account, access key and container, plus two flags.
 * The class holds properties only; no upload is done here.
 */
package com.sshtools.vmmake.azure;

import com.sshtools.vmmake.AbstractOutput;

public class AzureStorageOutput extends AbstractOutput {

	private String account;
	private String accessKey;
	private String container;
	/**
	 * Defaults to true, while makePublic defaults to false.
	 */
	private boolean createContainerIfNotExists = true;
	private boolean makePublic;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getContainer() {
		return container;
	}

	public void setContainer(String container) {
		this.container = container;
	}

	public boolean isCreateContainerIfNotExists() {
		return createContainerIfNotExists;
	}

	public void setCreateContainerIfNotExists(boolean createContainerIfNotExists) {
		this.createContainerIfNotExists = createContainerIfNotExists;
	}

	public boolean isMakePublic() {
		return makePublic;
	}

	public void setMakePublic(boolean makePublic) {
		this.makePublic = makePublic;
	}
}
